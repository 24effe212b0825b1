/*
 * Builds the Retrofit service that the SDK's requests go through, with an OkHttp interceptor that
 * stamps every request with device, SDK and sign headers and can decrypt response bodies. A caller
 * sets encryptEnable first, then calls getRequestService, which copies that flag into a new
 * HttpInterceptor. With the flag on, the interceptor appends a sign query parameter and turns
 * bodies that don't parse as a JSON object from hex, then Base64, then Blowfish into plain text.
 * Each getRequestService call builds a new client and Retrofit instance.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.caldaza.ads.AdsManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public class NetService {
    private static NetService INSTANCE = null;
    private final Context context;
    private static final String BASE_URL = "https://base.adserver.example";
    private static String KEYSIGN = "IFW4Wh+qZx6Z7226dfhoVR+4MPC8Q37r";

    private boolean encryptEnable = false;

    public NetService(Context ctx) {
        this.context = ctx;
    }

    public static NetService getInstance(Context ctx) {
        if (INSTANCE == null)
            return new NetService(ctx);
        return INSTANCE;
    }

    /**
     * Reads time out after 20 seconds and connecting after 30.
     */
    public BaseService getRequestService() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS);

        HttpInterceptor httpInterceptor = new HttpInterceptor(context);
        // The flag is copied here, so calling encryptEnable after this has no effect on the
        // service returned.
        httpInterceptor.encryptEnable = this.encryptEnable;
        okHttpClientBuilder.addInterceptor(httpInterceptor);

        if (DebugConfigs.isDebugEnable(context)) {
            // create logging interceptor to log requests
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // This is added after HttpInterceptor, so the logger sees the headers and sign that
            // the interceptor added.
            okHttpClientBuilder.addInterceptor(logging);
        }

        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        // Retrofit requires BASE_URL, but each BaseService method takes an @Url that replaces it
        // when absolute, as the Constants URLs are. With no converter factory, only ResponseBody
        // results are supported.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .build();

        return retrofit.create(BaseService.class);
    }

    /**
     * Returns this so calls can chain; it must come before getRequestService.
     */
    public NetService encryptEnable(boolean enable) {
        this.encryptEnable = enable;
        return this;
    }

    static class HttpInterceptor implements Interceptor {
        private static final String TAG = "HttpInterceptor";
        private Context mContext;
        private boolean encryptEnable = false;

        public HttpInterceptor(Context ctx) {
            mContext = ctx;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder headerBuilder = addHeader(chain);
            //rebuild url
            if (encryptEnable) {
                String requestUrl = chain.request().url().toString();
                Uri uri = Uri.parse(requestUrl);
                // Keeps a sign the caller already supplied, so a URL never carries the parameter
                // twice.
                if (uri.getQueryParameter(Constants.MARS_SIGN) == null) { // add the sign to the URL if it is not there yet
                    String url = uri.buildUpon()
                            .appendQueryParameter(Constants.MARS_SIGN, EncryptionUtils.getSignString(mContext))
                            .build().toString();
                    headerBuilder.url(url);
                }
            }
            Request request = headerBuilder.build();

            Log.i(TAG, "Request URL: " + request.url());

            Response response = chain.proceed(request);
            // bytes() reads the whole body and closes it, which is why the response is rebuilt
            // with a new body below.
            byte[] raw = response.body().bytes();
            String valueEnc = new String(raw, "UTF-8");
            MediaType mediaType = response.body().contentType();

            // Bodies pass through untouched when they are empty, when encryption is off, or when
            // they parse as a JSON object. A JSON array fails that parse and is treated as
            // encrypted.
            boolean encrypted = !TextUtils.isEmpty(valueEnc) && encryptEnable && !isJsonString(valueEnc);
            if (encrypted) {
                try {
                    // The body text is hex whose ASCII form is Base64, which in turn decodes to
                    // the Blowfish ciphertext.
                    byte[] bytes = Base64.decode(EncryptionUtils.hexToASCII(valueEnc), Base64.DEFAULT);
                    valueEnc = EncryptionUtils.decrytionDataBlowfish(bytes);
                } catch (NumberFormatException ex) {
                    LogUtils.loge(mContext, ex);
                } catch (Exception e) {
                    LogUtils.loge(mContext, e);
                }
            }

            // the body was read above: hand on its bytes, or the decrypted text
            Response newResponse = response.newBuilder().body(ResponseBody.create(mediaType, raw)).build();
            // A failed decrypt returns null, so the raw bytes are kept; after a hex parse error,
            // valueEnc still holds the raw text.
            if (encrypted && !TextUtils.isEmpty(valueEnc)) {
                ResponseBody body = ResponseBody.create(mediaType, valueEnc);
                newResponse = response.newBuilder().body(body).build();
            }
            return newResponse;
        }

        private Request.Builder addHeader(Chain chain) {
            String advertisingId    = Utils.getAdvertisingID(mContext);
            // Seconds since the epoch, so 12,345,678 ms gives "12345".
            String timestamp        = (System.currentTimeMillis() / 1000) + "";
            String resolution       = DeviceUtils.getMarResolution(mContext);
            Log.d(TAG, "resolution : " + resolution);
            String key = EncryptionUtils.getKey(KEYSIGN);
            // A null key or advertising id enters this string as the text "null".
            String signHeader = key + advertisingId + resolution + timestamp;
            // Only the first 25 characters of this Base64 text are sent as the sign header. That
            // value is separate from the SHA-256 sign query parameter.
            signHeader = EncryptionUtils.encodeBase64(signHeader);

            Request.Builder headerBuilder = chain.request().newBuilder();
            if (advertisingId != null)// add adID
                headerBuilder.addHeader(Constants.ADVERTISING_ID, advertisingId);
            if (AdsManager.getApiKey() != null) {
                headerBuilder.addHeader(Constants.X_REQUEST, AdsManager.getApiKey());
            }
            //add OS
            String os = Utils.getVersionOS(mContext);
            // addHeader appends rather than replaces, so these headers sit alongside any
            // same-named ones already on the request.
            headerBuilder.addHeader(Constants.MARS_OS, os);
            //NetworkType
            String networkType = Utils.getNetworkType(mContext);
            headerBuilder.addHeader(Constants.MARS_NETWORK_TYPE, networkType);
            // add Lang
            String lang = Utils.getLanguage(mContext);
            headerBuilder.addHeader(Constants.MARS_LANG, lang);

            // add resolution
            headerBuilder.addHeader(Constants.MARS_RESOLUTION, resolution);
            //add SDK version
            headerBuilder.addHeader(Constants.MARS_SDK_VERSION, Constants.SDK_VERSION);
            //add sign
            headerBuilder.addHeader(Constants.MARS_SIGN, TextUtils.substring(signHeader, 0, 25));
            //add timeStamp
            headerBuilder.addHeader(Constants.MARS_TIMESTAMP, timestamp);
            //user id
            if (AdsManager.getUserId() != null) {
                headerBuilder.addHeader(Constants.MARS_USER_ID, AdsManager.getUserId());
            }

            if ("post".equalsIgnoreCase(chain.request().method())) {
                if (AdsManager.getUserId() != null && Utils.getPackageName(mContext) != null) {
                    // header() replaces the user-id header added above, so a POST still sends a
                    // single value. The package-name header is sent only on POST, and only when
                    // both values are non-null.
                    headerBuilder.header(Constants.MARS_USER_ID, AdsManager.getUserId());
                    headerBuilder.addHeader(Constants.MARS_PACKAGE_NAME, Utils.getPackageName(mContext));
                }
            }
            return headerBuilder;
        }

        private boolean isJsonString(String str) {
            try {
                // Parsing succeeds only for a JSON object; any exception means false.
                new JSONObject(str);
            } catch (Exception ex) {
                return false;
            }
            return true;
        }
    }

    interface BaseService {
        //Method GET
        @GET
        Call<ResponseBody> get(@Url String url);

        //Method PUT
        @PUT
        Call<ResponseBody> put(@Url String url, @QueryMap HashMap<String, String> parameters);

        //Method POST
        @POST
        Call<ResponseBody> post(@Url String url);

        @POST
        Call<ResponseBody> post(@Url String subPath, @QueryMap HashMap<String, String> parameters);
    }

}
