/*
 * Login request parameters that add a client ID and device alias to the base web service
 * parameters.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class LoginServiceParameter extends PadCloudWebServiceParameter implements Serializable {

    public String ClientID; // 机器码

    public String NetworkTag; // 设备别名
}
