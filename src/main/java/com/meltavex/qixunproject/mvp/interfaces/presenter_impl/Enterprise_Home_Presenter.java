/*
 * Presenter contract for two home-screen requests, one of them location-based and paged, each
 * labelled by a caller-supplied tag.
 */
package com.meltavex.qixunproject.mvp.interfaces.presenter_impl;

public interface Enterprise_Home_Presenter {
    void list_app_adv(String url ,String hash,String tag);

    void list_nearby(String url,String hash, String tag, String longitude, String latitude, String page_size, String start);
}
