package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 用户反馈; Imgs are the URLs of the uploaded pictures.
 */
public class FeedBackParameter extends PadCloudWebServiceParameter implements Serializable {

    public String BackType;

    public String SNo;

    public String Content;

    public String[] Imgs;

    public String Contact;

    public String Model;

    public String AppVer;

    public String UiVer;

    public String Path;
}
