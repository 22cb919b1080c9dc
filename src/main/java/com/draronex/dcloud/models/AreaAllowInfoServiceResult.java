package com.draronex.dcloud.models;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * Answer of the area rule service (<code>{"code":0,"data":{"state":true,"serverNow":...}}</code>),
 * its request and the locally kept allow state.
 */
public class AreaAllowInfoServiceResult implements Serializable {

    public AllowInfo data;

    /**
     * Form body of the area rule request.
     */
    public static class RequestParams implements Serializable {

        public String devid;

        public String position;

        public String toFormString() {
            return FormEncoder.encode("devid", devid, "position", position);
        }
    }

    /**
     * Whether the device may be used in its area, as last told by the server.
     */
    public static class AllowInfo implements Serializable {

        public boolean state;

        public long serverNow;

        public int usableTimes;

        public String sno;

        /**
         * @return null when the text is not an allow info
         */
        public static AllowInfo fromJson(String json) {
            try {
                return JSON.parseObject(json, AllowInfo.class);
            } catch (RuntimeException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }
}
