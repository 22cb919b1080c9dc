package com.draronex.diagnostic.fwcom.json;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of the app's objects (fastjson).
 */
public class DraronexJson {
    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
