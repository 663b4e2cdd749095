/*
 * Plain data bean for one banner advertisement: the image to show, its title and the web page to
 * open on a tap, each kept as a string with a getter and a setter.
 */
package com.meltavex.qixunproject.bean;

/**
 * 企业主页广告栏的一条广告
 */
public class Enterprise_Home_Entity {

	private String img_url; // 图片地址
	private String title; // 标题
	private String href; // 点击后打开的网页

	public String getImg_url() {
		return img_url;
	}

	public void setImg_url(String img_url) {
		this.img_url = img_url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}
}
