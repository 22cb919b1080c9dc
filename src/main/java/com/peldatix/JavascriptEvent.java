/*
 * Event object sent to the JavaScript front end, carrying a code, a payload and a source name,
 * with setters that return this so calls can be chained. toString serializes the object with
 * fastjson. toStringJson builds JSON by hand: it quotes code and from but inserts data as raw
 * text. The nested static classes are Serializable payload shapes used as data; several define
 * string constants, and VinVehicleInfo writes its own JSON.
 */
package com.peldatix;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fs.manager.iNode;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 事件通知回调
 *
 */
@SuppressWarnings({"rawtypes", "unused"})
public class JavascriptEvent<DType> implements Serializable {

    //返回给前端的错误码
    private String code;
    // toStringJson casts this to String, so that method needs a String or null payload; toString
    // accepts any type fastjson can serialize.
    private DType data;
    private String from;

    public String getCode() {
        return code;
    }

    public JavascriptEvent<DType> setCode(String code) {
        this.code = code;
        return this;
    }

    // Code and from end up equal; for example, setCodeAndFrom("X") gives both fields the value
    // "X".
    public JavascriptEvent<DType> setCodeAndFrom(String value) {
        this.code = value;
        this.from = value;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public JavascriptEvent<DType> setFrom(String from) {
        this.from = from;
        return this;
    }

    public DType getData() {
        return data;
    }

    public JavascriptEvent<DType> setData(DType data) {
        this.data = data;
        return this;
    }

    public String toStringJson() {
        // Example: code "A", data "{\"k\":1}" and from null give
        // {"code":"A","data":{"k":1},"from":""}. data must already be valid JSON text, and code
        // and from are copied without escaping, so they must not contain quotes or backslashes.
        return "{\"code\":" + checkParam(code) + ",\"data\":" + checkParam(data) + ",\"from\":" + checkParam(from) + "}";
    }

    // An empty or null payload becomes the JSON literal null; anything else is inserted verbatim,
    // without quotes.
    private String checkParam(DType value) {
        if (value == null || TextUtils.isEmpty((String) value)) {
            return "null";
        } else {
            return (String) value;
        }
    }

    // Null or empty gives the empty JSON string "", unlike data, which becomes null.
    private String checkParam(String value) {
        if (TextUtils.isEmpty(value)) {
            return "\"\"";
        } else {
            return "\"" + value + "\"";
        }
    }

    @Override
    public String toString() {
        // By default fastjson leaves out null fields, so this output can lack keys that
        // toStringJson always writes.
        return JSON.toJSONString(this);
    }

    public static class RestApiResult implements Serializable {
        public String url;
        public String data;
        public int errorCode;
        public String errorText;
    }

    /**
     * ecu数据上传成功返回值
     */
    public static class ECUDataUpdataResult implements Serializable {
        public String data;
        public int errorCode;
        public String errorText;
    }

    public static class SelfTestItemResult implements Serializable {
        public boolean state;
        public int item;
    }

    public static class ApplicationMessage implements Serializable {
        public final static String MESSAGE_TYPE_EXITING = "EXITING";
        public final static String MESSAGE_TYPE_TOAST = "TOAST";
        public String msgType;
        public String toastText;
    }

    public static class UserDownloadState implements Serializable {
        public final static String STATE_START = "START";
        public final static String STATE_PROGRESS = "PROGRESS";
        public final static String STATE_TASK_END = "TASK_END";
        public final static String STATE_COMPLETED = "COMPLETED";
        public String url;
        public String targetFile;
        public String state;
        public boolean canceled;
        public boolean hasError;
        public int canceledNum;
        public int failedNum;
        public int successNum;
        public long totalSize;
        public long currentSize;
        public int errorCode;
        public String errorText;
    }

    public static class PackageInstallResult implements Serializable {
        /**
         * Boxed, unlike the int errorCode fields elsewhere, so it can be null and then be left out
         * of fastjson output.
         */
        public Integer errorCode;
        public String path;
        public boolean success;
        public String errorText;
    }

    public static class SendMailResult implements Serializable {
        public boolean state;

        public int errorCode;

        public String errorText;
    }

    // Adds no fields; it reuses state, errorCode and errorText under its own type.
    public static class UploadVinResult extends SendMailResult implements Serializable {

    }

    public static class PrintPdfState implements Serializable {
        public boolean state;
        public String filePath;
    }

    public static class DownloadProgressResult implements Serializable {
        public int progress;
        public String url;
        /**
         * Boxed Long sizes may be null, unlike the primitive long sizes in UserDownloadState.
         */
        public Long totalSize;
        public Long currentSize;
        public String owner;
    }

    public static class StorageOperationResult implements Serializable {
        public final static String OPERATION_ADD_NODE = "ADD_NODE";
        public final static String OPERATION_DEL_NODE = "DEL_NODE";
        public final static String OPERATION_COPY_NODE = "COPY_NODE";
        public final static String OPERATION_LIST_NODE = "LIST_NODE";
        public String optCode;
        public boolean state;
        public String fromPath;
        public String toPath;
        public iNode[] list;
    }

    public static class VINDatabaseState implements Serializable {
        public final static String OPERATION_DOWNLOAD = "DOWNLOAD";
        public final static String OPERATION_INSTALL = "INSTALL";
        public final static String OPERATION_UNINSTALL = "UNINSTALL";
        public final static String OPERATION_LOCAL_CHECK = "LOCAL_CHECK";
        public final static String OPERATION_REMOTE_CHECK = "REMOTE_CHECK";
        public final static String OPERATION_STATE_BEGIN = "BEGIN";
        public final static String OPERATION_STATE_END = "END";

        public String optCode;
        public JavascriptEvent.DownloadProgressResult downloadState;
        public boolean state;
        public String optStat;
    }

    public static class DataStreamExporterState implements Serializable {
        public final static String OPERATION_START = "START";
        public final static String OPERATION_STOP = "STOP";
        public String optCode;
        public boolean state;
        public String exportPath;
        public String exportFilePath;
    }

    public static class DataStreamRecorderState implements Serializable {
        public final static String OPERATION_START = "START";
        public final static String OPERATION_STOP = "STOP";
        public String optCode;
        public boolean state;
    }

    public static class DataStreamPlayerState implements Serializable {
        public final static String OPERATION_START = "START";
        public final static String OPERATION_PAUSE = "PAUSE";
        public final static String OPERATION_RESUME = "RESUME";
        public final static String OPERATION_STOP = "STOP";
        public final static String OPERATION_FRAME = "FRAME";
        public String optCode;
        public boolean state;
        public DataStreamPlayerNotification notification;
    }

    public static class VinVehicleInfo implements Serializable {
        public String vin;
        public List<VinVehicleInfoItem> items;
        public int errorCode;

        /**
         * Builds JSON by hand from vin and items only; errorCode is not written. A vin of "X" with
         * an empty list gives {"vin":"X","items":[]}, while a null vin becomes the quoted text
         * "null".
         */
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "{\"vin\":\"%s\",\"items\":%s}",
                    this.vin, VinVehicleInfoItem.toJsonArrayString(this.items));
        }

        public static class VinVehicleInfoItem implements Serializable {
            public String packageCode;
            public String vehicleName;
            public String category;
            public int isRemote;

            @Override
            public String toString() {
                // isRemote is written unquoted as a number; null string fields become the quoted
                // text "null".
                return String.format(Locale.ENGLISH, "{\"packageCode\":\"%s\",\"vehicleName\":\"%s\",\"category\":\"%s\", \"isRemote\":%d}",
                        this.packageCode, this.vehicleName, this.category, this.isRemote);
            }

            /**
             * A null list gives the literal null and an empty list gives []. Otherwise each item's
             * toString is followed by a comma; for two items the result is [{...},{...}] once the
             * trailing comma is cut.
             */
            public static String toJsonArrayString(List<VinVehicleInfoItem> items) {
                if (items == null) {
                    return "null";
                }
                if (items.size() == 0) {
                    return "[]";
                }
                String rs = "[";
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    rs += ((VinVehicleInfoItem) iterator.next()).toString() + ",";
                }
                // This always holds at this point, because the empty list returned earlier and at
                // least one item plus its comma were appended.
                if (rs.length() > 1) {
                    rs = rs.substring(0, rs.length() - 1);
                }
                rs += "]";
                return rs;
            }
        }
    }

    // This and the next three classes each extend a cloud or local model and add the errorCode and
    // errorText pair.
    public static class EcuDataLocalResult extends EcuDataLocalModel {
        public int errorCode;
        public String errorText;
    }

    public static class ECUDataListFileResult extends ListFileResult {
        public int errorCode;
        public String errorText;
    }

    public static class ECUQCDataListFileResult extends ECUDataListResult {
        public int errorCode;
        public String errorText;
    }

    public static class ECUDataUserScoreResult extends UserScoreResult {
        public int errorCode;
        public String errorText;
    }
    public static class UpdateResult implements Serializable{
        public int errorCode;
        public String errorText;
    }
    public static class ActivateResult implements Serializable{
        public int errorCode;
        public String errorText;
    }

	public static class ExternalApp implements Serializable{
		public String url;
		public String packageName;
		public String appId;
	}
}
