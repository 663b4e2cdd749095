/*
 * Describes one banner entry read from an org.json object, and is Serializable so it can be passed
 * in serialized form. The constructor copies each field from its JSON key, and getEntityList turns
 * a whole array into a list of these objects.
 */
package com.meltavex.qixunproject.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserADEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	private int banner_id;
	private String title;
	private String img;
	private String href;
	private String address_id;
	public int getBanner_id() {
		return banner_id;
	}
	public void setBanner_id(int banner_id) {
		this.banner_id = banner_id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getHref() {
		return href;
	}
	public void setHref(String href) {
		this.href = href;
	}
	public String getAddress_id() {
		return address_id;
	}
	public void setAddress_id(String address_id) {
		this.address_id = address_id;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public UserADEntity(JSONObject jsonObject){
		try{
			this.banner_id = jsonObject.optInt("banner_id");
			this.title = jsonObject.optString("title");
			// The JSON key is img_url although the field is img. optString returns an empty string
			// for a missing key, and optInt above returns 0.
			this.img = jsonObject.optString("img_url");
			this.href = jsonObject.optString("href");
			this.address_id = jsonObject.optString("address_id");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static List<UserADEntity> getEntityList(JSONArray jsonArray){
		List<UserADEntity> userADList = new ArrayList<UserADEntity>();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				userADList.add(new UserADEntity(jsonObject));
			} catch (JSONException e) {
				e.printStackTrace();
				// An element that is not an object ends the loop, so the list holds only the
				// entries before it. An empty array gives an empty list.
				break;
			}
		}
		
		
		return userADList;
	}
	
}
