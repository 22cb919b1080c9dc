/*
 * Holds the login response for an account: its status code, profile details, notices, registered
 * devices and a per-device service set configuration. The nested ServiceSetInstance,
 * DevSvcSetConfig and Device classes are plain data holders. The one method,
 * isAuthorizationExpires, works out whether the trial period has run out by comparing the
 * registration time in ServiceSet with LastLogin. It is marked with JSONField so fastjson does not
 * read or write it as a property.
 */
package com.draronex.dcloud.models;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

public class LoginServiceResult extends PadCloudWebServiceResult implements Serializable{

    /**
     * Possible values of Status, from 0 to 4.
     */
    public static final int LOGIN_STATUS_NORMAL = 0;

    public static final int LOGIN_STATUS_ACCOUNT_NOT_ACTIVATED = 1;

    public static final int LOGIN_STATUS_ACCOUNT_NOT_MATCHED = 2;

    public static final int LOGIN_STATUS_ACCOUNT_EXCEPTION = 3;

    public static final int LOGIN_STATUS_UNKNOWN_EXCEPTION = 4;

    /**
     * 登录状态
     */
    public int Status;
    public String AccountName;
    public String SerialNo;
    public String NoticeTitle;
    public String[] NoticeContent;
    public String ServerCode;
    public String UpgradeServer;
    public long Timestamp;
    public Date CreateTime;
    public Date LastLogin;
    public Date LastLock;
    public Device[] AllDevices;
    public String NickName;
    public Boolean HasNotice;
    public String Phone;
    public String Email;
    public Boolean PhoneValid;
    public Boolean EmailValid;
    public String ProductCultureInfo;

    public static class ServiceSetInstance implements Serializable {
        public String Name;
        public Date Deadline;
        public String[] SFuncs;
        public String[] VehSofts;
        public String[] Zones;
        public Boolean IsSFuncsExcept;
        public Boolean IsVehSoftsExcept;
        public Boolean IsZonesExcept;
        public Date ActiveTime;
        public Boolean HaveSFunc;
        public Boolean HaveVehSoft;
        public Boolean HaveOBDII;
        public Boolean HaveZone;
    }

    /**
     * Service set configuration for one device, holding its registration time and trial length in
     * days.
     */
    public static class DevSvcSetConfig implements Serializable{
        public String DevID;
        public ServiceSetInstance[] SvcSets;
        public Date RegTime;
        public Integer TrialDays;
        /**
         * Stays at -1 unless some other value is assigned.
         */
        public long ExpireDate = -1;
    }

    public DevSvcSetConfig ServiceSet;

    /**
     * Any missing or non-positive input (ServiceSet, RegTime, Timestamp or LastLogin) leaves the
     * default, so the result is true (expired). Timestamp is only checked for being positive and
     * is not used in the calculation.
     */
    @JSONField(deserialize = false, serialize = false)
    public boolean isAuthorizationExpires() {
        boolean expires = true;

        if(ServiceSet != null
                && ServiceSet.RegTime != null
                && ServiceSet.RegTime.getTime() > 0
                && Timestamp > 0
                && LastLogin != null
                && LastLogin.getTime() > 0) {
            long loginTime = LastLogin.getTime();

            long activTimestamp = ServiceSet.RegTime.getTime();

            // 已使用的小时数
            long established = (loginTime - activTimestamp) / (1000 * 60 * 60);

            // TrialDays is unboxed here, so it must be set whenever the guard above passes.
            long trialDays = ServiceSet.TrialDays;

            // Expired when the used hours reach the trial hours. For example, with TrialDays 2 and
            // 50 hours used, 48 - 50 = -2, so it is expired. With 47.9 real hours, the integer
            // division gives 47, so it is not. A TrialDays value of exactly 30 is never reported
            // as expired by this branch.
            expires = (trialDays * 24 - established) <= 0 && trialDays != 30;
        }

        return expires;
    }

    /**
     * One device registered to the account, as listed in AllDevices.
     */
    public static class Device {
        public String PID;
        public String DeviceType;
        public String DeviceName;
        public String SerialNo;
        public String DeviceId;
        public String AccountName;
        public String AppVersion;
        public String OSVersion;
        public Boolean ServiceSet;
        public Boolean PCTool;
        public String ActiveCode;
        public String OrgID;
        public String Characters;
        public Date ActiveTime;
        public Date ProductTime;
    }
}
