/*
 * Maps one business card both to a LitePal table, through DataSupport, and to fastjson. The
 * annotation binds the JSON key id to the field mid, so that key fills mid rather than any field
 * named id. toString serialises the object with fastjson, which gives a readable log form that
 * uses the same key mapping.
 */
package com.meltavex.qixunproject.bean.database;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class All_Business_Card extends DataSupport implements Serializable {

    /**
     * fastjson sets this from the JSON key id when it parses a card, and toString writes it back
     * under that key. It defaults to 0.
     */
    @JSONField(name = "id")
    private int mid;
    private String user_id;
    private String true_name;
    private String org_name;
    private String position;
    private String avatar_url;
    private String qr_code_url;
    private String pic_url;
    private String update_time;
    /**
     * status is a String here, so comparisons must use string equality.
     */
    private String status;
    private String card_html_url;

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getMid() {
        return mid;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setTrue_name(String true_name) {
        this.true_name = true_name;
    }

    public String getTrue_name() {
        return true_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPosition() {
        return position;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setQr_code_url(String qr_code_url) {
        this.qr_code_url = qr_code_url;
    }

    public String getQr_code_url() {
        return qr_code_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setCard_html_url(String card_html_url) {
        this.card_html_url = card_html_url;
    }

    public String getCard_html_url() {
        return card_html_url;
    }

    @Override
    public String toString() {
        // The output uses the JSONField name, so mid appears as id in the text.
        return JSONObject.toJSONString(this);
    }
}
