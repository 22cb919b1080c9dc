/*
 * Requests are queued to the schedule thread, which starts on first use; the thread parses the
 * body, looks the row up and calls the listener. The database helper is created there on the first
 * query that has both keys, and later queries reuse it. Any parse or query failure is logged and
 * reaches the listener as null.
 */
package com.draronex.appcore.ibm;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.DatabaseManager;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

/**
 * Answers the IDM control of a diagnosis screen (code 40, body {"msgType":..,"data":{"packName":..,
 * "idm":..}}): on the schedule thread it looks the package's model up in the _IBM table and hands
 * the row, or null when the model is not there, to the listener.
 */
public class IDMManager extends ScheduleMachine {

    private static final String TAG = "IDMManager";
    /**
     * The only message handled; other codes are ignored.
     */
    private static final int MSG_QUERY = 1;

    public interface INoticeQueryIbm {
        void onCallback(IDMMappingModel ibmMappingModel);
    }

    private final Context context;
    private final INoticeQueryIbm listener;
    private IDMDatabase database;

    public IDMManager(ApplicationContext applicationContext, INoticeQueryIbm listener) {
        super(TAG);
        this.context = applicationContext.getContext();
        this.listener = listener;
    }

    public void selectIBMURI(String body) {
        // The machine is started lazily, so callers need not start it before the first query.
        if (!isRunning())
            start();
        android.os.Handler handler = getScheduleHandlerIfAvailable();
        // Without a handler the request is dropped and the listener hears nothing.
        if (handler == null)
            return;
        handler.obtainMessage(MSG_QUERY, body).sendToTarget();
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what != MSG_QUERY)
            return;
        IDMMappingModel model = null;
        try {
            // Any failure here, such as a body that is not JSON, lands in the catch and leaves
            // model null.
            JSONObject data = JSON.parseObject((String) msg.obj).getJSONObject("data");
            if (data != null)
                model = find(data.getString("packName"), data.getString("idm"));
        } catch (Exception e) {
            Log.e(TAG, "idm query failed: " + e.getMessage());
        }
        // Runs after the catch, so a failed query still gets a null answer.
        if (listener != null)
            listener.onCallback(model);
    }

    private IDMMappingModel find(String packid, String idm) {
        // An empty package or model key skips the database.
        if (TextUtils.isEmpty(packid) || TextUtils.isEmpty(idm))
            return null;
        if (database == null)
            database = new IDMDatabase(context);
        return database.find(packid, idm);
    }

    private static class IDMDatabase extends DatabaseManager {

        IDMDatabase(Context context) {
            super(context);
        }

        IDMMappingModel find(String packid, String idm) {
            // Both keys are bound as arguments; only the first matching row is used.
            Cursor cursor = rawQuery("SELECT idm, packid FROM _IBM WHERE packid = ? AND idm = ?",
                    new String[]{packid, idm});
            if (cursor == null)
                return null;
            try {
                if (!cursor.moveToFirst())
                    return null;
                IDMMappingModel model = new IDMMappingModel();
                model.idm = cursor.getString(0);
                model.packid = cursor.getString(1);
                return model;
            } finally {
                // Closed in finally, so the cursor is also closed when no row matched.
                cursor.close();
            }
        }
    }
}
