package com.draronex.appcore.vsearch;

import android.text.TextUtils;

/**
 * A row of the vehicles table: the package code, its category and the vehicle name in simplified
 * Chinese (cn), traditional Chinese (tw) and English (en). A name may carry its diagnosis type in
 * front of the vehicle, separated by '/' ("Type/Vehicle").
 */
public class VehicleModel {
    public String codeNo;
    public String categoryName;
    public String cn;
    public String tw;
    public String en;
    public String cnType;
    public String twType;
    public String enType;
    public String cnVehicleName;
    public String twVehicleName;
    public String enVehicleName;

    /**
     * The name for the culture: zh-TW, zh-HK and zh-Hant give tw, other zh cultures cn, the rest
     * en. English stands in for an empty name.
     */
    public String getVehicleName(String culture) {
        String name = en;
        if (!TextUtils.isEmpty(culture)) {
            String c = culture.toLowerCase();
            if (c.startsWith("zh")) {
                name = (c.contains("tw") || c.contains("hk") || c.contains("hant")) ? tw : cn;
            }
        }
        return TextUtils.isEmpty(name) ? en : name;
    }

    /**
     * The diagnosis type part of a name ("" when the name has none).
     */
    public String getVehicleDiagnosisType(String name) {
        if (TextUtils.isEmpty(name) || name.lastIndexOf('/') < 0) {
            return "";
        }
        return name.substring(0, name.lastIndexOf('/')).trim();
    }

    /**
     * The vehicle part of a name.
     */
    public String getVehicleDiagnosisVehicle(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        return name.substring(name.lastIndexOf('/') + 1).trim();
    }
}
