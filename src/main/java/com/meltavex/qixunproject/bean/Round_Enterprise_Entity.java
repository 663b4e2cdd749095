/*
 * Holds one enterprise record as plain fields with a getter and setter for each, and no logic of
 * its own. Setters store whatever they are given, null included, without checks. Accessor names
 * keep each field's snake_case spelling, so JavaBean-style mapping sees properties such as user_id
 * and detail_address.
 */
package com.meltavex.qixunproject.bean;

public class Round_Enterprise_Entity {

    private String id;
    private String user_id;
    private String name;
    private String icon_url;
    private String detail_address;
    private String qr_code_url;
    private String description;
    /**
     * is_follow and join_status are Strings, not booleans or enums, so any test against them is a
     * plain string comparison.
     */
    private String is_follow;
    private String join_status;
    /**
     * This is the only numeric field, so it reads 0 until set, while every String field reads
     * null.
     */
    private int authentication;
    private String my_relate_status;
    /**
     * The distance and both coordinates are kept as text. Callers must parse them before doing any
     * arithmetic, and a malformed value only shows up at that point.
     */
    private String distance;
    private String longitude;
    private String latitude;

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

    public void setDetail_address(String detail_address) {
        this.detail_address = detail_address;
    }

    public String getDetail_address() {
        return detail_address;
    }

    public void setQr_code_url(String qr_code_url) {
        this.qr_code_url = qr_code_url;
    }

    public String getQr_code_url() {
        return qr_code_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setIs_follow(String is_follow) {
        this.is_follow = is_follow;
    }

    public String getIs_follow() {
        return is_follow;
    }

    public void setJoin_status(String join_status) {
        this.join_status = join_status;
    }

    public String getJoin_status() {
        return join_status;
    }

    public void setAuthentication(int authentication) {
        this.authentication = authentication;
    }

    public int getAuthentication() {
        return authentication;
    }

    public void setMy_relate_status(String my_relate_status) {
        this.my_relate_status = my_relate_status;
    }

    public String getMy_relate_status() {
        return my_relate_status;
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
