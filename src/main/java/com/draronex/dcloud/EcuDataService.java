/*
 * Client for the ECU data endpoints. Each method resolves an endpoint name (filelist, userScore,
 * downfile, getUploadUrl or submit) through the inherited fetchServiceUri and posts the request.
 * The reply is decoded into a StateResult of the matching type through a fastjson TypeReference.
 * listFile sends a JSON body, while the others send form-style strings built by their parameter
 * objects. Every call passes 0 and 10000 as the last two arguments of the inherited post helper.
 */
package com.draronex.dcloud;

import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.fwcom.net.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * ECU数据服务
 */
public class EcuDataService extends StateCloudService {

    public EcuDataService(String cloudServiceUri) {
        super(cloudServiceUri);
        Log.d("=========","EcuDataService...fucking.....:"+cloudServiceUri);
    }

    public StateResult<ListFileResult> listFile(ListFileParameter parameter)
    {
        String serviceUri=fetchServiceUri("filelist");
        Log.d("======","fucking.....:"+serviceUri);
        // Only listFile uses the JSON post helper and toJsonHttpGetParameter; the other methods
        // use httpPostForStateResult.
        return httpPostjsonForStateResult(serviceUri, parameter.toJsonHttpGetParameter(), new TypeReference<StateResult<ListFileResult>>() {},0,10000);
    }

    public StateResult<UserScoreResult> userScore(UserScoreParameter parameter)
    {
        return httpPostForStateResult(fetchServiceUri("userScore"),parameter.toHttpGetParameter(),new TypeReference<StateResult<UserScoreResult>>() {},0,10000);
    }

    public  StateResult<String> downloadFile(String keyPath)
    {
        String serviceUri=fetchServiceUri("downfile");
        try {
            // keyPath is URL-encoded as UTF-8 into a single "key" form field, so "a/b c" is sent
            // as "key=a%2Fb+c".
            return httpPostForStateResult(serviceUri,"key="+ URLEncoder.encode(keyPath, "UTF-8"),new TypeReference<StateResult<String>>() {},0,10000);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when the encoder throws UnsupportedEncodingException; the caller then gets
        // null instead of a StateResult.
        return null;
    }

    public StateResult<GetUploadUrlResult> getUploadUrl(ReqUploadUrlParmeter parmeter)
    {
        return httpPostForStateResult(fetchServiceUri("getUploadUrl"),parmeter.toHttpGetParameter(),new TypeReference<StateResult<GetUploadUrlResult>>() {},0,10000);
    }

    public StateResult<String> uploadFile(UploadFileParmeter.PostUploadFileParmeter parmeter) throws  HttpHelper.HttpException
    {
        return httpPostForStateResult(fetchServiceUri("submit"),parmeter.toHttpGetParameter(),new TypeReference<StateResult<String>>() {},0,10000);
    }

    @Override
    protected String getTestServiceUri() {
        return "http://203.0.113.10:7777/ECUData/";
    }
}
