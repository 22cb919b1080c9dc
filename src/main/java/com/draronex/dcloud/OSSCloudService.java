package com.draronex.dcloud;

import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.util.HashMap;

/**
 * 文件存储服务客户端: uploads a file to the store, which keeps it under its key.
 */
public class OSSCloudService extends StateCloudService {
    private static final String TAG = "OSSCloudService";

    public OSSCloudService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    /**
     * Uploads a file as a multipart form (fields key and baseUrl, the file as "file").
     *
     * @param key       path of the file in the store, e.g. "DiagnosisLogs/SN1/trace.txt"
     * @param localPath the file to upload
     * @param baseUrl   public base address of the store; the file is then reachable at baseUrl + key
     * @return true when the store answered with code 0
     */
    public boolean uploadFile(String key, String localPath, String baseUrl) {
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("key", key);
        fields.put("baseUrl", baseUrl);
        try {
            String answer = HttpHelper.uploadFile(localPath, fetchServiceUri("upload"), fields, null);
            StateResult<String> result = parse(answer, new TypeReference<StateResult<String>>() {
            });
            return result != null && result.code == 0;
        } catch (Exception e) {
            Log.w(TAG, "upload of " + localPath + " failed: " + e);
            return false;
        }
    }

    @Override
    protected String getTestServiceUri() {
        return null;
    }
}
