/*
 * Holds app-wide values: the server base URL with endpoint paths appended, plus mutable static
 * state shared between screens. That state is the session hash read by ad requests, a file path
 * and a bitmap. Each endpoint string is a compile-time concatenation of URL and a path, so
 * changing URL changes every endpoint together.
 */
package com.meltavex.qixunproject.utils;

import android.graphics.Bitmap;

public class Constant {

	/**
	 * Fixed string equal to the app's package name.
	 */
	public final static String DESCRIPTOR = "com.meltavex.qixunproject";

	/**
	 * Starts null; nothing in this class assigns it.
	 */
	public static String FilePath;
	
	//域名
	public static final String URL = "https://app.example";
	
	//文件上传
	public static final String uploadUrl =URL+"/api/attach/upload";
	
	//检查更新
	public static final String check_updata =URL+"/api/client_version/get_latest_apk";
	
	//用户反馈意见
	public static final String feedback =URL+"/api/help/feedback";
	
	//用户服务条款
	public static final String service =URL+"/agreement/service.html";
	
	//隐私政策
	public static final String privacy =URL+"/agreement/privacy.html";
	
	//我的名片列表
	public static final String mine =URL+"/api/card/mine";
	
	//删除我的名片
	public static final String delete_my_card =URL+"/api/card/delete_my_card";
	
	//设置名片隐私权限
	public static final String set_is_public_to_group=URL+"/api/card/set_is_public_to_group";
	
	//获取模板列表
	public static final String list_template=URL+"/api/card/list_template";
	
	//删除公司名片
	public static final String delete_card=URL+"/api/card/delete";
	
	//获取名片内容
	public static final String get_edit_card_info=URL+"/api/card/detail";
	
	//增加名片
	public static final String add_card=URL+"/api/card/add";
	
	//编辑名片
	public static final String card_edit=URL+"/api/card/edit";
	
	//设置默认名片
	public static final String set_default=URL+"/api/card/set_default";
	
	//设置名片权限
	public static final String set_permission=URL+"/api/card/set_permission";
	
	//留言列表
	public static final String leave_msg_list=URL+"/api/leave_msg";
	
	//发送留言
	public static final String leave_msg=URL+"/api/leave_msg/add";
	
	//举报名片
	public static final String report=URL+"/api/card/report";
	
	//获取名片交换权限
	public static final String get_card_exchange_perm=URL+"/api/user/get_card_exchange_perm";
	
	//设置名片交换权限
	public static final String set_card_exchange_perm=URL+"/api/user/set_card_exchange_perm";
	//设置手机号是否允许被搜索
	public static final String set_search_by_mobile=URL+"/api/user/set_search_by_mobile";
	
	//判断该电话能否被搜索
	public static final String get_search_by_mobile=URL+"/api/user/get_search_by_mobile";
	
	//退出账号
	public static final String logout=URL+"/api/logout";
	
	/**
	 * Group follow, quit and cancel-join endpoints and the password-change endpoint, built on URL
	 * like the rest.
	 */
	public static final String unfollow=URL+"/api/group/unfollow";
	
	public static final String quit=URL+"/api/group/quit";
	
	public static final String cancel_apply_join=URL+"/api/group/cancel_apply_join";
	
	public static final String change_password=URL+"/api/user/change_password";
	
	
	/**
	 * Starts empty; GgListChangedActivity reads it when it requests ads, so any request made
	 * before it is assigned sends an empty hash.
	 */
	public static String hash = "";
	
	/**
	 * Static and shared by every screen that touches it; starts null.
	 */
	public static Bitmap bitmap=null;
}
