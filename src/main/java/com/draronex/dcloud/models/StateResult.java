package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Result of the state-style cloud services: <code>{"code": 0, "msg": "...", "data": ...}</code>.
 * code 0 means success.
 *
 * @param <T> type of data
 */
public class StateResult<T> implements Serializable {

    public int code;

    public String msg;

    public T data;
}
