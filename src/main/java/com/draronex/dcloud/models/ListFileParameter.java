package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Lists one folder of the ECU data store.
 */
public class ListFileParameter implements Serializable {

    public String parent_abs_path;

    public String toJsonHttpGetParameter() {
        return JSON.toJSONString(this);
    }
}
