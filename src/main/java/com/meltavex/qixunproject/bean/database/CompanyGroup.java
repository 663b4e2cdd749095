/*
 * Stores one company group as a LitePal row with fastjson key mapping. pid and cur_level are kept
 * as text, and nothing here checks that pid names an existing group.
 */
package com.meltavex.qixunproject.bean.database;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class CompanyGroup extends DataSupport implements Serializable {

    /**
     * The JSON key id fills mid, which reads 0 until set.
     */
    @JSONField(name = "id")
    private int mid;
    private String pid;
    private String cur_level;
    private String name;

    public void setMid(int mid) {
        this.mid = mid;
    }

    public int getMid() {
        return mid;
    }
    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getPid() {
        return pid;
    }

    public void setCur_level(String cur_level) {
        this.cur_level = cur_level;
    }

    public String getCur_level() {
        return cur_level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
