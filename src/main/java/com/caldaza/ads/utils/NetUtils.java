/*
 * Fires asynchronous GET, POST and PUT requests through NetService, choosing per call whether the
 * encrypted path is on. Each method throws on an empty URL before any network work and swaps a
 * null callback for callbackDefault. It then chains encryptEnable, getRequestService and the call,
 * and enqueues it, so the result arrives later on Retrofit's callback executor.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetUtils {

    /**
     * Ignores both outcomes; it serves fire-and-forget calls.
     */
    static Callback<ResponseBody> callbackDefault = new Callback<ResponseBody>() {
        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {}
    };

    public static void postAsyc(Context ctx, String url, HashMap<String, String> params,
                                final Callback<ResponseBody> callback, boolean encrypt) throws Exception{
        if (TextUtils.isEmpty(url))
            throw new Exception("URL request is empty");
        Callback<ResponseBody> cb = callback != null ? callback : callbackDefault;
        // A null map selects the no-parameter post, since Retrofit refuses a null @QueryMap.
        if (params != null) {
            NetService.getInstance(ctx)
                    .encryptEnable(encrypt)
                    .getRequestService()
                    .post(url, params)
                    .enqueue(cb);
        } else {
            NetService.getInstance(ctx)
                    .encryptEnable(encrypt)
                    .getRequestService()
                    .post(url)
                    .enqueue(cb);
        }
    }

    /**
     * A fire-and-forget POST with no parameters, answered by callbackDefault.
     */
    public static void postAsyc(Context ctx, String url, boolean encrypt) throws Exception {
        postAsyc(ctx, url, null , null, encrypt);
    }

    public static void getAsyc(Context ctx, String url, final Callback<ResponseBody> callback, boolean encrypt) throws Exception {
        if (TextUtils.isEmpty(url))
            throw new Exception("URL request is empty");
        Callback<ResponseBody> cb = (callback != null) ? callback : callbackDefault;

        // encryptEnable must come before getRequestService, because the interceptor copies the
        // flag when the service is built.
        NetService.getInstance(ctx).encryptEnable(encrypt)
                .getRequestService()
                .get(url)
                .enqueue(cb);
    }

    public static void putAsyc(Context ctx, String url, HashMap<String, String> params,
                                final Callback<ResponseBody> callback, boolean encrypt) throws Exception{
        if (TextUtils.isEmpty(url))
            throw new Exception("URL request is empty");
        Callback<ResponseBody> cb = (callback != null) ? callback : callbackDefault;
        NetService.getInstance(ctx).encryptEnable(encrypt)
                .getRequestService()
                .put(url, params)
                .enqueue(cb);
    }
}
