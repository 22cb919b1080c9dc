package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 第三方联网激活参数 (also stored as the third-party activation profile)
 */
public class ThirdActivateAccountParameter extends PadCloudWebServiceParameter implements Serializable {

    public String AType;

    public String SerialNo;

    public String ThirdCode;

    public String Station;

    public String StationName;
}
