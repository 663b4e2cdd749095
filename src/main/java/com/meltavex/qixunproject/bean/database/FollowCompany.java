/*
 * Keeps one followed company as a LitePal-backed row that fastjson can read and write, holding
 * only text fields apart from the numeric mid. The annotation binds the JSON key id to mid, and
 * toString prints the object as fastjson JSON using those same keys.
 */
package com.meltavex.qixunproject.bean.database;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * 关注企业 详情
 */

public class FollowCompany extends DataSupport implements Serializable {

    /**
     * Defaults to 0 when the JSON carries no id key.
     */
    @JSONField(name = "id")
    private int mid;
    private String name;
    private String icon_url;
    private String qr_code_url;
    private String web_site;
    private String detail_url;

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getMid() {
        return mid;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setQr_code_url(String qr_code_url) {
        this.qr_code_url = qr_code_url;
    }

    public String getQr_code_url() {
        return qr_code_url;
    }

    public void setWeb_site(String web_site) {
        this.web_site = web_site;
    }

    public String getWeb_site() {
        return web_site;
    }

    public void setDetail_url(String detail_url) {
        this.detail_url = detail_url;
    }

    public String getDetail_url() {
        return detail_url;
    }

    @Override
    public String toString() {
        // Prints mid under the key id, following the annotation above.
        return JSONObject.toJSONString(this);
    }
}
