package com.draronex.appcore.ibm;

import android.net.Uri;
import android.text.TextUtils;

/**
 * What the page gets for the IDM button of a diagnosis screen: whether to show it and the IDM
 * view address for the package's vehicle model.
 */
public class IDMModel {
    public boolean isDisplayIcon;
    public String sid;
    public String headUrl;
    public String idm;
    public String packid;
    public String url;

    /**
     * headUrl?packid=..&idm=..&sid=.. (values URL-encoded); null without headUrl.
     */
    public String toUrl() {
        if (TextUtils.isEmpty(headUrl))
            return null;
        StringBuilder sb = new StringBuilder(headUrl);
        sb.append(headUrl.contains("?") ? "&" : "?");
        sb.append("packid=").append(Uri.encode(packid == null ? "" : packid));
        sb.append("&idm=").append(Uri.encode(idm == null ? "" : idm));
        sb.append("&sid=").append(Uri.encode(sid == null ? "" : sid));
        return sb.toString();
    }

    /**
     * The button is shown once there is an address for a known model of a package.
     */
    public boolean toIconIsDisplay() {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(idm) && !TextUtils.isEmpty(packid);
    }
}
