/*
 * Looks up vehicle records in a SQLite database at a fixed path. A search text is first mapped to
 * a codeNo through the vinsearch table, and that codeNo is then read from the vehicles table into
 * a VehicleModel. Each public query starts the MachineBase if it is not running, which opens the
 * database in onStart. It stops the machine before returning, which closes the database in onStop,
 * so the database is normally open only while a query runs. Empty input or a missing row yields
 * null, and for the list query an empty list or null.
 */
package com.draronex.appcore.vsearch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.ArrayList;
import java.util.List;

/** 根据车型信息搜索系统
 */
public class VehicleSearcher extends MachineBase {

    private Context context;
    private String databasePath;
    private SQLiteDatabase vehicleDatabase;

    public VehicleSearcher(Context context, String databasePath) {
        this.context = context;
        this.databasePath = databasePath;
    }

    /** 获取指定车型的车辆编码
     *
     * @param vehicle 车型
     * @return 编码
     */
    public VehicleModel queryCodeNoByVehicle(String vehicle) {
        // Fills only codeNo, categoryName and the three language names; unlike queryVehicle, the
        // diagnosis type and vehicle name fields are left unset.
        do {
            if (!isRunning()) {
                start();
            }

            String packCode = getPackageCodeByVehicle(vehicle);
            if (TextUtils.isEmpty(packCode)) {
                break;
            }

            String sql = "select * from vehicles where codeNo = ?";
            Cursor cursor = vehicleDatabase.rawQuery(sql, new String[]{packCode});
            // With no matching row, the cursor is closed here and control falls through to the
            // shared stop and null return.
            if (!cursor.moveToFirst()) {
                cursor.close();
                break;
            }

            VehicleModel model = new VehicleModel();
            model.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
            model.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
            model.cn = cursor.getString(cursor.getColumnIndex("cn"));
            model.tw = cursor.getString(cursor.getColumnIndex("tw"));
            model.en = cursor.getString(cursor.getColumnIndex("en"));

            cursor.close();

            // Both exits stop the machine, so the database is closed whether or not a record was
            // found.
            stop();

            return model;
        } while (false);

        stop();

        return null;
    }

    /**
     * Results follow the order of the input array; texts without a code and codes without a
     * vehicles row are skipped, so the list can be shorter than the input or empty. A code matched
     * twice yields two models.
     */
    public List<VehicleModel> queryCodeNosByVehicles(String[] vehicle) {
        do {
            if (!isRunning()) {
                start();
            }

            List<String> packCodes = getPackageCodesByVehicles(vehicle);
            // Returns null both for null or empty input and when no text matched any code.
            if (packCodes == null || packCodes.size() == 0) {
                break;
            }

            List<VehicleModel> models = new ArrayList<VehicleModel>();
            for (int i = 0; i < packCodes.size(); i++) {
                String sql = "select * from vehicles where codeNo = ?";
                Cursor cursor = vehicleDatabase.rawQuery(sql, new String[]{packCodes.get(i)});
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    continue;
                }

                VehicleModel model = new VehicleModel();
                model.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
                model.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
                model.cn = cursor.getString(cursor.getColumnIndex("cn"));
                model.tw = cursor.getString(cursor.getColumnIndex("tw"));
                model.en = cursor.getString(cursor.getColumnIndex("en"));
                cursor.close();
                models.add (model);
            }

            stop();

            return models;
        } while (false);

        stop();

        return null;
    }

    @Override
    protected void onStart() throws Exception {
        // Reopens only when there is no open handle, so calling start on an already open database
        // does not open it a second time.
        if (vehicleDatabase == null || !vehicleDatabase.isOpen()) {
            vehicleDatabase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    @Override
    protected void onStop() {
        // The check avoids closing a database that was never opened or is already closed.
        if (vehicleDatabase != null && vehicleDatabase.isOpen()) {
            vehicleDatabase.close();
        }
    }

    private String getPackageCodeByVehicle(String vehicle) {
        if (TextUtils.isEmpty(vehicle)) {
            return null;
        }
        // Exact match on searchText, and only the first matching row is used.
        String sql = "select codeNo from vinsearch where searchText=?;";
        Cursor cursor = vehicleDatabase.rawQuery(sql, new String[]{vehicle});
        if (cursor.moveToFirst()) {
            String code = cursor.getString(cursor.getColumnIndex("codeNo"));
            // Embedded NUL characters are stripped, so a stored "ABC\0\0" is returned as "ABC".
            if (!TextUtils.isEmpty(code) && code.contains("\0")) {
                code = code.replace("\0", "");
            }
            cursor.close();
            return code;
        }

        cursor.close();
        return null;
    }

    private List<String> getPackageCodesByVehicles(String[] vehicles) {
        if (vehicles == null || vehicles.length == 0) {
            return null;
        }

        // Relies on the caller having started the machine, since getPackageCodeByVehicle uses
        // vehicleDatabase directly.
        List<String> packageCodes = new ArrayList<String>();
        for (int i=0; i<vehicles.length; i++) {
            String packageCode = getPackageCodeByVehicle(vehicles[i]);
            if (TextUtils.isEmpty(packageCode)) {
                continue;
            }

            packageCodes.add (packageCode);
        }
        return packageCodes;
    }

    /**
     *
     * @param packID
     * @return 返回车型信息包括车型中英文名称、车型诊断类型信息
     */
    public VehicleModel queryVehicle(String packID) {
        // model stays null unless a row is read, so an empty packID or an unknown code returns
        // null after stopping.
        VehicleModel model = null;
        do {
            if (!isRunning()) {
                start();
            }

            if (TextUtils.isEmpty(packID)) {
                break;
            }

            String sql = "select * from vehicles where codeNo = ?";
            // try-with-resources closes the cursor even when the no-row break leaves the block
            // early.
            try (Cursor cursor = vehicleDatabase.rawQuery(sql, new String[]{packID})) {
                if (!cursor.moveToFirst()) {
                    break;
                }

                model = new VehicleModel();
                model.codeNo = cursor.getString(cursor.getColumnIndex("codeNo"));
                model.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
                model.cn = cursor.getString(cursor.getColumnIndex("cn"));
                model.tw = cursor.getString(cursor.getColumnIndex("tw"));
                model.en = cursor.getString(cursor.getColumnIndex("en"));
                // The type and vehicle name fields are derived from each language's name string by
                // VehicleModel's own helper methods.
                model.cnType = model.getVehicleDiagnosisType(model.cn);
                model.twType = model.getVehicleDiagnosisType(model.tw);
                model.enType = model.getVehicleDiagnosisType(model.en);
                model.cnVehicleName = model.getVehicleDiagnosisVehicle(model.cn);
                model.twVehicleName = model.getVehicleDiagnosisVehicle(model.tw);
                model.enVehicleName = model.getVehicleDiagnosisVehicle(model.en);
            }
            catch (Exception e) {
                // An exception is only printed, and execution still reaches stop() so the database
                // is closed.
                e.printStackTrace();
            }
        } while (false);
        stop();
        return model;
    }
}
