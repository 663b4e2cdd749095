/*
 * Stores one organization contact as a LitePal DataSupport record, so its private string fields
 * map to table columns and instances can be saved and queried through the inherited methods. It is
 * also Serializable, so a member can be put into an Intent extra or Bundle as one object. Every
 * field is a String, identifiers included, so callers compare them with equals.
 */
package com.meltavex.qixunproject.bean.database;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

/**
 * 组织通讯录里的一名成员，字段与通讯录接口返回的键一致
 */
public class CompanyMember extends DataSupport implements Serializable {

    /**
     * user_id is kept as text exactly as received; this class checks neither its format nor its
     * uniqueness.
     */
    private String user_id;
    /**
     * group_id links a member to a group by value only. No object relation is declared, so LitePal
     * stores it as a plain column.
     */
    private String group_id;
    private String true_name;
    private String avatar;
    private String signature;
    private String position;
    private String mobile_phone;
    private String address;
    private String marry;
    private String email;
    private String card_html_url;

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setTrue_name(String true_name) {
        this.true_name = true_name;
    }

    public String getTrue_name() {
        return true_name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }

    public void setMobile_phone(String mobile_phone) {
        this.mobile_phone = mobile_phone;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setMarry(String marry) {
        this.marry = marry;
    }

    public String getMarry() {
        return marry;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setCard_html_url(String card_html_url) {
        this.card_html_url = card_html_url;
    }

    public String getCard_html_url() {
        return card_html_url;
    }

}
