package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 激活账户参数 (read from the page's JSON)
 */
public class ActivateParameter extends PadCloudWebServiceParameter implements Serializable {

    public String SerialNo;

    public String Phone;
}
