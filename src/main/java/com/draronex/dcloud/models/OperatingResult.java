package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 服务端返回的操作结果
 * 结构为 <code>
 * {
 *     "code": 200,
 *     "msg": "操作结果描述",
 *     "data": {数据内容}
 * }
 * </code>
 * @param <T> 返回的数据类型
 * @see JSONField */
public class OperatingResult<T> implements Serializable {

    /**
     * 错误码
     */
    @JSONField(alternateNames="code")
    public int ErrorCode;

    /**
     * 提示消息
     */
    @JSONField(alternateNames="msg")
    public String Message;

    /**
     * 数据结果
     */
    @JSONField(alternateNames="data")
    public T Result;

    public OperatingResult() {
    }

    public OperatingResult(int errorCode) {
        this.ErrorCode = errorCode;
    }
}
