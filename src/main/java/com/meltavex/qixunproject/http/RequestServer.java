/*
 * Builds name/value parameter lists for calls to one server endpoint, passes them to a single
 * HttpConnectPost, and sends each response back to an IHttpURLs listener. Each request method
 * makes a new list, and most put the session hash from Constant.hash first. Each then calls
 * conn.setParams, usually with mode 1 and with mode 2 only in requestDictionary, and then
 * conn.start. The connection reports back through the IHttpListener callbacks. decode passes the
 * body to unmashal, which parses it as JSON and calls despatch when code is 0, or handleErrorInfo
 * otherwise, while handleError passes connection errors straight through.
 */
package com.meltavex.qixunproject.http;

import android.app.Activity;

import com.meltavex.qixunproject.http.request.HttpConnectPost;
import com.meltavex.qixunproject.http.request.IHttpListener;
import com.meltavex.qixunproject.ui.ImageGridActivity;
import com.meltavex.qixunproject.utils.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @Explain 封装服务器接口请求
 */
public class RequestServer implements URLs, IHttpListener {
	private String TAG = "login";
	/**
	 * Set to true by requestSmsCode. Nothing in this class resets it, so it stays true for the life
	 * of the instance.
	 */
	public boolean is_reg = false;
	/**
	 * Parameter names for the user name and password in requestLogin. Changing either field renames
	 * the key sent.
	 */
	public String login_type = "account";
	public String password_type = "password";
	/**
	 * Key under which requestSaveCard sends its type argument. With the default, the value goes out
	 * as group_id.
	 */
	public String id_type = "group_id";// 名片交换修改本地名片更新的ID的类型名字
	/**
	 * Receives every outcome, success or failure, through despatch or handleErrorInfo. handleError
	 * and unmashal call it without a null check, so the constructor must be given a non-null
	 * listener.
	 */
	private IHttpURLs listener;// 一个接口
	/**
	 * Created once in the constructor and shared by every request method. Each method except
	 * requestUpload passes a freshly built list to setParams just before calling start.
	 */
	private HttpConnectPost conn;// 一个链接类
	int flag = 0;

	/**
	 * Each instance owns one HttpConnectPost, fixed to requestURL, and receives its results as the
	 * IHttpListener. context is not kept. The caller must choose the request method whose
	 * parameters match that URL.
	 */
	public RequestServer(IHttpURLs listener, Activity context, String requestURL,
			int flag) {
		this.flag = flag;
		this.listener = listener;
		// Passing this makes the connection call back into decode and handleError on this object,
		// which then pass the results on to listener.
		conn = new HttpConnectPost(requestURL, this);
	}

	// 用户登录请求
	public void requestLogin(String imei, String check_str, String user_name,
			String password, String phone_model, String client_type_id,
			String ver) {
		// Pairs go in a fixed order: imei, check_str, user name, password, phone_model,
		// client_type_id, ver. Only the user name and password pairs use configurable keys.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imei", imei));
		params.add(new BasicNameValuePair("check_str", check_str));
		// Keys come from login_type and password_type, not literals.
		params.add(new BasicNameValuePair(login_type, user_name));
		params.add(new BasicNameValuePair(password_type, password));
		params.add(new BasicNameValuePair("phone_model", phone_model));
		params.add(new BasicNameValuePair("client_type_id", client_type_id));
		params.add(new BasicNameValuePair("ver", ver));
		conn.setParams(params, 1);
		// Only a fixed label is printed here, not params.toString() as in most other methods, so
		// the password in the list does not reach the log.
		System.err.println("登录账号发送的参数");
		conn.start();
	}

	/**
	 * 请求短信验证码(手机号注册专用)
	 * 
	 * @param mobile_phone
	 */
	public void requestSmsCode(String mobile_phone) {
		// The flag is set before the request goes out, so it is already true even if the request
		// then fails or returns a non-zero code.
		is_reg = true;// 注册请求
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile_phone", mobile_phone));
		conn.setParams(params, 1);
		System.err.println("请求短信验证码发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 验证短信验证码(手机号注册专用)
	 * 
	 * @param mobile_phone
	 * @param verify_code
	 */
	public void requestCheckSmsCode(String mobile_phone, String verify_code) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile_phone", mobile_phone));
		params.add(new BasicNameValuePair("verify_code", verify_code));
		conn.setParams(params, 1);
		System.err.println("验证短信验证码发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 上传文件默认方法
	 */
	public void requestUpload() {
		// No parameter list is built and setParams is not called. The only change made to conn
		// before start is writing 2 into its public flag field.
		System.err.println("sendRequest3上传附件开始请求服务器");
		// 设置需要上传的文件
		conn.flag = 2;
		conn.start();
	}

	/**
	 * 注册方法/用户资料修改
	 * 
	 * @param avartar
	 * @param hash
	 * @param gender
	 * @param position
	 * @param address
	 * @param marry
	 * @param signature
	 * @param password
	 * @param user_name
	 * @param email
	 * @param type_name
	 */
	public void requestSaveProfile(String avartar, String hash, String gender,
							 String position, String address, String marry, String signature,
							 String password, String user_name, String email, String type_name) {

		// Unlike most methods, the hash is taken from the argument rather than Constant.hash. Some
		// keys also differ from the parameter names: avartar is sent as avatar and user_name as
		// true_name. type_name is never sent and only labels the log line.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("avatar", avartar));
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("position", position));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("marry", marry));
		params.add(new BasicNameValuePair("signature", signature));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("true_name", user_name));
		params.add(new BasicNameValuePair("email", email));
		conn.setParams(params, 1);
		// Only type_name and a fixed label are printed. The list holds the password, so it is not
		// printed.
		System.err.println(type_name + "提交的参数");
		conn.start();
	}

	/**
	 * 开通企业提交方法
	 * 
	 * @param name
	 * @param district
	 * @param tel
	 * @param email
	 */
	public void requestOpenEnterprise(String name, String district, String tel,
							 String email) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Constant.hash is read anew on each call, so a value stored there later is picked up by
		// the next request from the same instance.
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("district", district));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("email", email));
		conn.setParams(params, 1);
		System.err.println("开通企业提交的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 获取账号资料和二维码和注销登陆提交方法
	 */
	public void requestWithHash() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		conn.setParams(params, 1);
		System.err.println("获取账号资料和二维码和注销登陆提交的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 获取列表动态提交方法
	 * 
	 * @param start
	 */
	public void requestFeeds(String start) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("start", start));
		// Page size is fixed at 20 here, while requestFollowedGroups and others take it as an argument.
		params.add(new BasicNameValuePair("page_size", "20"));
		conn.setParams(params, 1);
		System.err.println("获取列表动态提交的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 列举我关注的组织发送方法
	 * 
	 * @param start
	 * @param page_size
	 */
	public void requestFollowedGroups(String start, String page_size) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("page_size", page_size));
		conn.setParams(params, 1);
		System.err.println("列举我关注的组织发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * search搜索名片发送方法
	 * 
	 * @param key
	 * @param page_size
	 * @param start
	 */
	public void requestSearchCards(String key, String page_size, String start) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("page_size", page_size));
		conn.setParams(params, 1);
		System.err.println("搜索名片发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 获取编辑名片信息和名片交换发起和删除名片发送的参数
	 * 
	 * @param card_id
	 */
	public void requestWithCardId(String card_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("card_id", card_id));
		// The third pair comes from the static ImageGridActivity.my_card_id as it stands at call
		// time, not from an argument. Whatever that field holds then is sent as
		// my_exchange_card_id, even if it was never set.
		params.add(new BasicNameValuePair("my_exchange_card_id", ImageGridActivity.my_card_id));
		conn.setParams(params, 1);
		System.err.println("获取编辑名片信息和");
		System.err.println("发起名片交换和删除名片发送的参数:" + params.toString());
		conn.start();

	}

	/**
	 * 搜索组织发送方法
	 * 
	 * @param key
	 * @param start
	 * @param page_size
	 * @param district
	 * @param industry_category
	 * @param authentication
	 */
	public void requestSearchGroups(String key, String start, String page_size,
							  String district, String industry_category, String authentication) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("start", start));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("district", district));
		params.add(new BasicNameValuePair("industry_category", industry_category));
		params.add(new BasicNameValuePair("authentication", authentication));
		// Mode 1 as in most methods. The six arguments go through unchanged as strings, so the
		// caller formats any empty filter.
		conn.setParams(params, 1);
		System.err.println("搜索组织发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 添加关注组织和取消关注组织和企业、组织栏目内容发送方法
	 * 
	 * @param group_id
	 */
	public void requestWithGroupId(String group_id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("group_id", group_id));
		conn.setParams(params, 1);
		System.err.println("添加关注组织和取消关注组织和企业、组织栏目内容发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 列举我所有的名片的发送方法
	 * 
	 * @param page_size
	 * @param start
	 */
	public void requestCardFolder(String page_size, String start) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("start", start));
		conn.setParams(params, 1);
		System.err.println("列举我所有的名片发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * Sends an empty parameter list with mode 2. name only labels the log line.
	 */
	public void requestDictionary(String name) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		conn.setParams(params, 2);
		System.err.println("开始请求" + name + "服务器接口");
		conn.start();

	}

	/**
	 * 填写组织资料发送方法
	 * 
	 * @param group_id
	 * @param enterprise_property
	 * @param industry_category
	 * @param employees_number
	 * @param register_date
	 * @param register_capital
	 * @param contact
	 * @param web_site
	 * @param detail_address
	 * @param business_scope
	 * @param enterprise_profile
	 */
	public void requestFillGroupInfo(String group_id, String enterprise_property, String industry_category,
							  String employees_number, String register_date, String register_capital, String contact,
							  String web_site, String detail_address, String business_scope, String enterprise_profile) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("group_id", group_id));
		params.add(new BasicNameValuePair("enterprise_property", enterprise_property));
		params.add(new BasicNameValuePair("industry_category", industry_category));
		params.add(new BasicNameValuePair("employees_number", employees_number));
		params.add(new BasicNameValuePair("register_date", register_date));
		params.add(new BasicNameValuePair("register_capital", register_capital));
		params.add(new BasicNameValuePair("contact", contact));
		params.add(new BasicNameValuePair("web_site", web_site));
		params.add(new BasicNameValuePair("detail_address", detail_address));
		params.add(new BasicNameValuePair("business_scope", business_scope));
		params.add(new BasicNameValuePair("enterprise_profile", enterprise_profile));
		conn.setParams(params, 1);
		System.err.println("填写组织资料发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 获取名片交换申请列表发送方法
	 * 
	 * @param page_size
	 * @param start
	 */
	public void requestExchangeList(String page_size, String start) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("start", start));
		conn.setParams(params, 1);
		System.err.println("获取名片交换申请列表发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 获取地区-省市区发送方法
	 * 
	 * @param country_code
	 * @param pid
	 */
	public void requestAreas(String country_code, String pid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Only the two arguments are sent, with no hash pair, unlike most methods here.
		params.add(new BasicNameValuePair("country_code", country_code));
		params.add(new BasicNameValuePair("pid", pid));
		conn.setParams(params, 1);
		System.err.println("获取地区-省市区发送的参数:" + params.toString());
		conn.start();

	}

	/**
	 * 获取组织架构发送方法
	 * 
	 * @param group_id
	 * @param last_update_time
	 */
	public void requestGroupStructure(String group_id, String last_update_time) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("group_id", group_id));
		params.add(new BasicNameValuePair("last_update_time", last_update_time));
		conn.setParams(params, 1);
		System.err.println("获取组织架构发送的参数:" + params.toString());
		conn.start();
	}

	/**
	 * Sends mobile_phone, verify_code and new_password without any hash pair. The log line below
	 * prints only a label, so none of the three values is written out.
	 */
	public void requestResetPassword(String mobile_phone, String verify_code, String new_password) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile_phone", mobile_phone));
		params.add(new BasicNameValuePair("verify_code", verify_code));
		params.add(new BasicNameValuePair("new_password", new_password));
		conn.setParams(params, 1);
		System.err.println("通过手机验证码重置密码发送的参数");
		conn.start();
	}

	/**
	 * 热点与行业发送方法
	 * 
	 * @param class_type
	 * @param type_id
	 * @param page_size
	 * @param start
	 * @param msg
	 */
	public void requestColumnContent(String class_type, String type_id, String page_size,
							  String start, String msg) {
		// msg is never sent. It only prefixes the log line, so callers can share this method
		// across content types and still tell the requests apart in the log.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("class_type", class_type));
		params.add(new BasicNameValuePair("type_id", type_id));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("start", start));
		conn.setParams(params, 1);
		System.err.println(msg + "发送的参数+" + params.toString());
		conn.start();

	}

	/**
	 * 附近的名片发送方法
	 * 
	 * @param longitude
	 * @param latitude
	 * @param page_size
	 * @param start
	 */
	public void requestNearbyCards(String longitude, String latitude, String page_size,
							  String start) {
		// Both coordinates are passed as the caller's strings, unparsed. Paging uses page_size and
		// start like the other list requests, while nearbyCard sends the coordinates without
		// paging.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("longitude", longitude));
		params.add(new BasicNameValuePair("latitude", latitude));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("start", start));
		conn.setParams(params, 1);
		System.err.println("附近的名片发送的参数+" + params.toString());
		conn.start();

	}

	/**
	 * 列举我的所有名片和列举名片商城模板发送方法
	 * 
	 * @param start
	 * @param page_size
	 */
	public void requestCardsOrTemplates(String start, String page_size) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("start", start));
		conn.setParams(params, 1);
		System.err.println("列举我的所有名片和列举名片商城模板发送的参数+" + params.toString());
		conn.start();
	}

	/**
	 * 提交编辑名片信息方法
	 * 
	 * @param type
	 * @param true_name
	 * @param en_true_name
	 * @param org_name
	 * @param en_org_name
	 * @param position
	 * @param en_position
	 * @param tel
	 * @param mobile_phone
	 * @param fax
	 * @param email
	 * @param address
	 * @param en_address
	 * @param avatar_url
	 * @param web_site
	 * @param icon_url
	 * @param business_scope
	 * @param template_id
	 * @param is_default
	 * @param message
	 */
	public void requestSaveCard(String type, String true_name, String en_true_name,
							  String org_name, String en_org_name, String position, String en_position,
							  String tel, String mobile_phone, String fax, String email,
							  String address, String en_address, String avatar_url, String web_site,
							  String icon_url, String business_scope, String template_id, String is_default,
							  String message) {
		// Of the twenty arguments, nineteen are sent and message only labels the log line. With
		// the hash that makes twenty pairs. The first argument's key is id_type rather than a
		// literal, so with the default it is sent as group_id.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair(id_type, type));
		params.add(new BasicNameValuePair("true_name", true_name));
		params.add(new BasicNameValuePair("en_true_name", en_true_name));
		params.add(new BasicNameValuePair("org_name", org_name));
		params.add(new BasicNameValuePair("en_org_name", en_org_name));
		params.add(new BasicNameValuePair("position", position));
		params.add(new BasicNameValuePair("en_position", en_position));
		params.add(new BasicNameValuePair("tel", tel));
		params.add(new BasicNameValuePair("mobile_phone", mobile_phone));
		params.add(new BasicNameValuePair("fax", fax));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("en_address", en_address));
		params.add(new BasicNameValuePair("avatar_url", avatar_url));
		params.add(new BasicNameValuePair("web_site", web_site));
		params.add(new BasicNameValuePair("icon_url", icon_url));
		params.add(new BasicNameValuePair("business_scope", business_scope));
		params.add(new BasicNameValuePair("template_id", template_id));
		params.add(new BasicNameValuePair("is_default", is_default));
		conn.setParams(params, 1);
		System.err.println(message + "发送的参数+" + params.toString());
		conn.start();

	}

	/**
	 * 举报名片发送方法
	 * 
	 * @param card_id
	 * @param content
	 */
	public void requestReportCard(String card_id, String content) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("card_id", card_id));
		params.add(new BasicNameValuePair("content", content));
		conn.setParams(params, 1);
		System.err.println("举报名片发送的参数+" + params.toString());
		conn.start();

	}

	/**
	 * 设置名片隐私发送方法
	 * 
	 * @param permission
	 * @param is_public
	 */
	public void requestSetCardPrivacy(String permission, String is_public) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		// The card id is not an argument. It is read from the static ImageGridActivity.my_card_id
		// at call time, so that field must already hold the user's card before this is called.
		params.add(new BasicNameValuePair("card_id", ImageGridActivity.my_card_id));
		params.add(new BasicNameValuePair("permission", permission));
		params.add(new BasicNameValuePair("is_public", is_public));
		conn.setParams(params, 1);
		System.err.println("设置名片隐私发送的参数+" + params.toString());
		conn.start();

	}

	/**
	 * 发布留言和反馈发送方法
	 * 
	 * @param group_id
	 * @param content
	 */
	public void requestPostMessage(String group_id, String content) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("group_id", group_id));
		params.add(new BasicNameValuePair("content", content));
		conn.setParams(params, 1);
		System.err.println("发布留言和反馈发送的参数+" + params.toString());
		conn.start();

	}

	/**
	 * 设置名片交换权限和设置是否可以通过手机号查询到名片 提交的参数
	 */
	public void requestSetAccountPrivacy(String flag) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		// Both keys take the same flag argument. For example, flag "1" sends need_confirm=1 and
		// can_search_by_mobile=1, so one call cannot set the two to different values.
		params.add(new BasicNameValuePair("need_confirm", flag));
		params.add(new BasicNameValuePair("can_search_by_mobile", flag));
		conn.setParams(params, 1);
		System.err.println("设置名片交换权限和设置是否可以通过手机号查询到名片提交的参数:" + params.toString());
		conn.start();

	}

	/**
	 * 修改密码提交的参数
	 */
	public void requestChangePassword(String old_password, String new_password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("old_password", old_password));
		params.add(new BasicNameValuePair("new_password", new_password));
		// confirm_password is filled from new_password, so the two always match in what is sent.
		// The log line prints no values.
		params.add(new BasicNameValuePair("confirm_password", new_password));
		conn.setParams(params, 1);
		System.err.println("修改密码提交的参数");
		conn.start();

	}

	/**
	 * 检查新版本提交的参数
	 */
	public void requestCheckVersion(String version) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("version", version));
		conn.setParams(params, 1);
		System.err.println("检查新版本提交的参数:" + params.toString());
		conn.start();
	}

	/**
	 * 列举留言发送的参数
	 */
	public void requestMessageList(String group_id, String page_size, String start) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("group_id", group_id));
		params.add(new BasicNameValuePair("page_size", page_size));
		params.add(new BasicNameValuePair("start", start));
		conn.setParams(params, 1);
		System.err.println("列举留言发送的参数:" + params.toString());
		conn.start();

	}

	/**
	 * 请求失败
	 */
	@Override
	public void handleError(String err) throws IOException {
		// Passes the error text on unchanged, without parsing. Server-side errors arrive instead
		// through decode and unmashal.
		listener.handleErrorInfo(err);
	}

	/**
	 * 请求成功
	 */
	@Override
	public void decode(String in) throws IOException {
		// unmashal catches every Exception, so this method never throws the IOException in its
		// signature.
		unmashal(in);
	}

	private void unmashal(String in) {
		try {
			String temp = in;
			// A null or empty body is reported as a parse failure without attempting to build a
			// JSONObject.
			if (temp != null && !temp.equals("")) {
				System.err.println("请求到的JSON数据是:" + temp);
				// Text that is not a JSON object makes this constructor throw JSONException, which
				// the catch below turns into the server-data error message.
				JSONObject obj = new JSONObject(temp);
				// optInt returns 0 when code is missing or not a number, so a body such as
				// {"msg":"x"} with no code is treated as success. optString gives an empty string
				// when msg is missing.
				int code = obj.optInt("code");
				String err = obj.optString("msg");
				// Example: {"code":0,"data":[]} goes to despatch, while {"code":5,"msg":"x"} goes
				// to handleErrorInfo("x").
				if (code == 0) {
					// Only the one-argument despatch is used here, and it receives the raw
					// response string rather than obj, so the listener parses the JSON again
					// itself.
					listener.despatch(temp);
				} else {
					System.err.println("到unmashal(String in) else " + err);
					listener.handleErrorInfo(err);
				}

			} else {
				listener.handleErrorInfo("数据解析异常");
			}
		} catch (Exception e) {
			System.err.println("到unmashal(String in)异常" + e.toString());
			listener.handleErrorInfo("服务器异常，返回数据错误");
			e.printStackTrace();
		}
	}

	/**
	 * 附近好友发送的参数填入longitude和latitude
	 */
	public void nearbyCard(String longitude, String latitude) {
		// Sends the hash and the two coordinates. gps_address is sent as an empty string on every
		// call, whatever the location.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		params.add(new BasicNameValuePair("longitude",longitude));
		params.add(new BasicNameValuePair("latitude", latitude));
		params.add( new BasicNameValuePair("gps_address", ""));
		conn.setParams(params, 1);
		conn.start();
	}

	/**
	 * 不再查找附近的人,只需给予 hash 参数
	 */
	public void dontNearbyCard() {
		// Sends only the hash. What the server does with it depends on the URL given to the
		// constructor, since that fixes the endpoint.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("hash", Constant.hash));
		conn.setParams(params, 1);
		conn.start();

	}

}
