package com.draronex.dcloud.models;

/**
 * 诊断配置文件
 */
public class DiagConfigModel {

    /**
     * 配置编号
     */
    public int id;

    /**
     * 配置名称
     */
    public String config_name;

    /**
     * 配置描述
     */
    public String config_desc;

    /**
     * 操作类型
     */
    public String oper_type;

    /**
     * 软件号
     */
    public String soft_code;

    /**
     * 创建时间
     */
    public String cre_time;

    /**
     * 创建用户
     */
    public String cre_user;

}
