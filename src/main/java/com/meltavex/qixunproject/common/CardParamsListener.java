package com.meltavex.qixunproject.common;

import java.util.Map;

/**
 * 名片编辑页(my_card_activity)把填好的名片内容交给请求方的回调，由 serverRequest 的 7 号请求注册
 */
public interface CardParamsListener {

	/**
	 * 以逐项参数交出名片内容
	 * 
	 * @param type_flag 1 生成名片；其他 编辑名片
	 */
	void params(String avatar_url, String true_name, String position,
			String mobile_phone, String email, String gs_name, String gs_address,
			String gs_tel, String web_site, String business_scope,
			String template_id, String is_default, int type_flag);

	/**
	 * 以键值表交出名片内容并发出请求。键：type_flag("1" 生成名片，其他 编辑名片)、true_name、
	 * gs_name、position、gs_tel、mobile_phone、email、gs_address、imageURL、web_site、
	 * business_scope、template_id、is_default
	 */
	void params(Map<String, String> map);
}
