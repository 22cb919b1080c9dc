/*
 * Describes one installable software package: its code, version, category, product serial, file
 * location and deadline. toString and toJsonString serialize the whole object through
 * DraronexJson. toShortString serializes only a few identifying fields from a map. The private
 * checkParam overloads turn possibly null values into JSON text fragments or defaults: 0, false,
 * the current time, a quoted string or a bracketed list of quoted strings.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.json.DraronexJson;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateSoftWithSecurity implements Serializable {

    public UpdateSoftWithSecurity() {
    }

    /**
     * 软件编码
     */
    public String CodeNo;

    public String[] Desc;

    // 当前已安装版本号
    public String Version;

    // 添加时间
    public Date AddTime;

    public Integer CID;

    // 软件类别ID
    public Integer CCID;

    public String CategoryName;

    public Integer TypeId;// 软件大类

    public Boolean IsCheck;

    public String SelName;

    public String ProductSN;
    public String ProductSNFixed;
    public String ProKeyword;
    public String LanguageCode;

    public Integer SNID;

    public String FileName;

    public String FilePath;

    public Date Deadline;

    @Override
    public String toString() {
        return DraronexJson.toJsonString(this);
    }

    /**
     * Builds a small map of identifying fields and serializes it instead of the whole object.
     */
    public String toShortString() {
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("CodeNo", CodeNo);
        obj.put("", SelName);
        obj.put("Version", Version);
        obj.put("AddTime", AddTime);
        obj.put("Desc", Desc);
        return DraronexJson.toJsonString( obj);
    }

    public String toJsonString() {
        return DraronexJson.toJsonString(this);
    }

    /**
     * 检查数值类型参数
     *
     * @param param 处理的数据
     * @return 如果空返回 0，否则返回原值
     */
    private int checkParam(Integer param) {
        // Unboxes the value, so a null Integer becomes 0 rather than throwing.
        return param == null ? 0 : param;
    }

    /**
     * 检查布尔类型
     *
     * @param param 处理的数据
     * @return 如果空返回 false，否则返回原值
     */
    private boolean checkParam(Boolean param) {
        // A null Boolean is treated as false.
        return param != null && param;
    }

    /**
     * 检查日期类型
     *
     * @param param 处理的数据
     * @return 如果空返回当前日期，否则返回原值
     */
    private long checkParam(Date param) {
        // Returns epoch milliseconds. A null date falls back to the moment of the call, so
        // repeated calls give different values.
        return param == null ? System.currentTimeMillis() : param.getTime();
    }

    /**
     * 检查字符串类型
     *
     * @param param 处理的数据
     * @return 如果空返回双引号，否则返回加双引号的原值
     */
    private String checkParam(String param) {
        // Wraps the value in double quotes with no escaping. Null and empty input both give a pair
        // of quotes.
        return TextUtils.isEmpty(param) ? "\"\"" : "\"" + param + "\"";
    }

    /**
     * 检查字符串数组型
     *
     * @param param 处理的数据
     * @return 如果空返回 []，否则返回 ["param1","param2" ...]
     */
    private String checkParam(String[] param) {
        // Every element is written as quote, value, quote, comma. For example, {"a","b"} builds
        // ["a","b",] before the trailing comma is trimmed.
        StringBuilder content = new StringBuilder();
        content.append("[");
        if (param != null && param.length != 0) {
            int index = 0;
            for (; index < param.length; index++) {
                content.append("\"");
                content.append(param[index]);
                content.append("\"");
                content.append(",");
            }
            // Removes the final comma. This only runs when at least one element was appended, so
            // an empty or null array gives [].
            content.replace(content.length() - 1, content.length(), "");
        }
        content.append("]");
        String data = content.toString();
        // Clearing the builder does not change data, which was already copied out by toString.
        content.delete(0, content.length());
        return data;
    }
}
