/*
 * Holds one person or card record as plain fields with paired accessors and no behaviour beyond
 * storing values. Setters copy the argument straight into the field with no checks, so null and
 * empty strings pass through unchanged. Accessor names mirror the snake_case fields, giving
 * JavaBean properties such as true_name and my_exchange_card_id. The accessor pairs are not in
 * field order, so search by name when editing.
 */
package com.meltavex.qixunproject.bean;

public class ScanPerson__Entity {

    /**
     * from_user_id and user_id are separate fields, each with its own accessors, and setting one
     * never changes the other.
     */
    private String from_user_id;
    private String org_name;
    private String user_id;
    private String position;
    private String true_name;
    private String permission;
    private String avatar_url;
    private String qr_code_url;
    /**
     * msg_func_type is free text, and no allowed set of values is enforced here.
     */
    private String msg_func_type;
    private String id;
    private String update_time;
    /**
     * status is the only int field and reads 0 until set; the other fields read null. The card
     * record in the database package keeps status as a String instead, so a value moved between
     * the two must be converted.
     */
    private int status;
    private String my_exchange_card_id;
    private String card_html_url;
    /**
     * The distance and coordinates are Strings that nothing here parses or range-checks, so
     * latitude and longitude may hold any text.
     */
    private String distance;
    private String pic_url;
    private String longitude;
    private String latitude;

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getMsg_func_type() {
        return msg_func_type;
    }

    public void setMsg_func_type(String msg_func_type) {
        this.msg_func_type = msg_func_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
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

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setMy_exchange_card_id(String my_exchange_card_id) {
        this.my_exchange_card_id = my_exchange_card_id;
    }

    public String getMy_exchange_card_id() {
        return my_exchange_card_id;
    }

    public void setCard_html_url(String card_html_url) {
        this.card_html_url = card_html_url;
    }

    public String getCard_html_url() {
        return card_html_url;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getDistance() {
        return distance;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
