/*
 * Holds the SDK's Retrofit gateway to its HTTP endpoints. One static instance is kept at a time,
 * and its host is fixed when it is created: either the push-service host with generic device
 * headers, or the main API host with caldaza-prefixed headers and character details. Both OkHttp
 * clients run three interceptors in order: add identifying headers, attach stored cookies, then
 * merge Set-Cookie values back into the "shared_pref_cookies" preference set, so both hosts read
 * and write one cookie store. The public methods return unexecuted Call objects from the private
 * PlfRestService, leaving execute or enqueue to the caller.
 */
package com.caldaza.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.ForceLogoutResponse;
import com.caldaza.model.LoginResponse;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.EncryptionUtils;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashSet;
import java.util.Iterator;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RestfulApi {

    /**
     * Both base URLs can be overridden with JVM system properties and are read once, when the
     * class loads.
     */
    private static final String API_BASE_URL = System.getProperty("caldaza.api.url", "https://api-gateway.example");
    private static final String API_BASE_NOTI_TOKEN_URL = System.getProperty("caldaza.push.url", "https://push-service.example");

    /**
     * Reassigned on each constructor call; only the constructor reads it.
     */
    private static Retrofit retrofit;
    /**
     * One instance is shared by every caller and is kept until removeInstance clears it.
     */
    private static RestfulApi INSTANCE;

    private PlfRestService restService;

    /**
     * Returns whatever instance exists, whichever host it was built for; only a missing instance
     * is created, and then as a main API one.
     */
    public static RestfulApi getInstance() {
        if(INSTANCE == null)
            INSTANCE = new RestfulApi(false);
        return INSTANCE;
    }

    /**
     * The flag is read only when no instance exists. For example, after getInstance(true),
     * getInstance(false) still returns the push-service instance until removeInstance is called.
     */
    public static RestfulApi getInstance(boolean isFCM) {
        if(INSTANCE == null)
            INSTANCE = new RestfulApi(isFCM);
        return INSTANCE;
    }

    /**
     * The next getInstance call then builds a new OkHttp client and Retrofit, choosing the host
     * from its own flag.
     */
    public static void removeInstance(){
        if(INSTANCE !=null){
            INSTANCE=null;
        }
    }

    /**
     * The flag picks the OkHttp client and the base URL together. If building throws, the
     * exception is only printed and restService stays null.
     */
    private RestfulApi(boolean isFCM) {
        try {
            OkHttpClient okHttpClient;
            if(isFCM) {
                okHttpClient = getCommonClientForSendTokenFCM(); }
            else {
                okHttpClient = getCommonClient(); }
            retrofit = new Retrofit.Builder()
                    .baseUrl(isFCM ? API_BASE_NOTI_TOKEN_URL : API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            // create turns the annotated PlfRestService interface into the object that every
            // wrapper method below delegates to.
            restService = retrofit.create(PlfRestService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     /**
      * Builds the client for the push-service host. Interceptors run in the order they are added.
      * The header step's proceed passes to the cookie step, whose proceed passes to the Set-Cookie
      * step. That last step sends the request and is the first to see the response on the way
      * back.
      */
     static OkHttpClient getCommonClientForSendTokenFCM() {
         CookieManager cookieManager = new CookieManager();
         cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

         OkHttpClient okHttpClient = new OkHttpClient.Builder()
                 .addInterceptor(new Interceptor() {
                     @Override
                     public Response intercept(Chain chain) throws IOException {
                         // These values are read on each request, not when the client is built, so
                         // the headers follow the current activity, app key and login state.
                         Activity activity = CaldaZaSDK.activity;
                         Context context = CaldaZaSDK.getApplicationContext();
                         GameConfigManager gameConfig = GameConfigManager.getInstance();
                         Request.Builder builder = chain.request().newBuilder();
                         builder.addHeader("device-name", DeviceUtils.getDevice())
                                 .addHeader("device-os", DeviceUtils.getOSInfo())
                                 .addHeader("sdk-locale", DeviceUtils.getLanguage())
                                 .addHeader("device-resolution", DeviceUtils.getResolution(context))
                                 .addHeader("sdk-version", Utils.getSDKVersion(context))
                                 .addHeader("X-Request", GameConfigManager.getInstance().getAppKey(activity))
                                 .addHeader("app-version", Utils.getGameVersion(context))
                                 .addHeader("network-type", Utils.getNetwork(context))
                                 .addHeader("device-scale", "" + DeviceUtils.getScreenOrientation(context))
                                 .addHeader("advertising-id", DeviceUtils.getAdvertisingID(context));

                         // access-token is left out entirely while no token is held, rather than
                         // sent empty.
                         if (gameConfig.getAccessToken() != null) {
                             builder.addHeader("access-token", gameConfig.getAccessToken());
                         }
                         return chain.proceed(builder.build());
                     }
                 })
                 .addInterceptor(new Interceptor() {
                     @Override
                     public Response intercept(Chain chain) throws IOException {
                         Context context = CaldaZaSDK.getApplicationContext();
                         Request.Builder builder = chain.request().newBuilder();
                         // Each stored name=value becomes its own Cookie header, since addHeader
                         // keeps repeats. For example, stored {a=1, b=2} gives two Cookie headers,
                         // and an empty set adds none.
                         HashSet<String> preferences = (HashSet<String>) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
                         for (String cookie : preferences) {
                             builder.addHeader("Cookie", cookie);
                         }
                         return chain.proceed(builder.build());
                     }
                 })
                 .addInterceptor(new Interceptor() {
                     @Override
                     public Response intercept(Chain chain) throws IOException {
                         Response originalResponse = chain.proceed(chain.request());
                         // A response without Set-Cookie leaves the stored set untouched.
                         // Otherwise each new cookie replaces the stored one of the same name and
                         // the others stay. Example: stored {a, b}, response sets c, stored
                         // becomes {a, b, c}.
                         if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                             Context context = CaldaZaSDK.getApplicationContext();
                             HashSet<String> cookies = (HashSet<String>) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
                             // Only name=value is stored, without the attributes, as a Cookie
                             // header sends it back.
                             for (String header : originalResponse.headers("Set-Cookie")) {
                                 // For example, "sid=abc; Path=/; HttpOnly" gives cookie "sid=abc"
                                 // and name "sid=". The trailing "=" keeps a stored "sid2=..."
                                 // from matching, which a bare "sid" prefix would do.
                                 String cookie = header.split(";")[0];
                                 String name = cookie.split("=")[0] + "=";
                                 for (Iterator<String> it = cookies.iterator(); it.hasNext(); ) {
                                     if (it.next().startsWith(name)) it.remove();
                                 }
                                 cookies.add(cookie);
                             }
                             // The merged set is written back under the key the cookie step reads,
                             // so the next request from either client sends it.
                             Preference.save(context, "shared_pref_cookies", cookies);
                         }
                         // The response is passed on unchanged; storing cookies does not alter
                         // what the caller sees.
                         return originalResponse;
                     }
                 })
                 .build();
         return okHttpClient;
     }

     /**
      * Client for the main API base URL. It uses the same three-step interceptor order as the push
      * client, with caldaza-prefixed headers and character details.
      */
     static OkHttpClient getCommonClient() {
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Read per request as in the push client. In addition, the version code,
                        // the caldaza-distributor referrer and the caldaza-appsflyer-id are sent.
                        Activity activity = CaldaZaSDK.activity;
                        Context context = CaldaZaSDK.getApplicationContext();
                        GameConfigManager gameConfig = GameConfigManager.getInstance();
                        Request.Builder builder = chain.request().newBuilder();
                        builder.addHeader("caldaza-device", DeviceUtils.getDevice())
                                .addHeader("caldaza-os", DeviceUtils.getOSInfo())
                                .addHeader("caldaza-resolution", DeviceUtils.getResolution(context))
                                .addHeader("caldaza-sdk-version", Utils.getSDKVersion(context))
                                .addHeader("caldaza-appkey", GameConfigManager.getInstance().getAppKey(activity))
                                .addHeader("caldaza-app-version", Utils.getGameVersion(context))
                                .addHeader("caldaza-app-version-code", Utils.getGameVersionCode(context))
                                .addHeader("caldaza-network", Utils.getNetwork(context))
                                .addHeader("caldaza-orientation", "" + DeviceUtils.getScreenOrientation(context))
                                .addHeader("caldaza-distributor", Utils.getReferrer(context))
                                .addHeader("caldaza_lang", DeviceUtils.getLanguage())
                                .addHeader("caldaza-advertising-id", DeviceUtils.getAdvertisingID(context))
                                .addHeader("caldaza-appsflyer-id", DeviceUtils.getAppsflyerUID(context));

                        // caldaza-token is added only while a token exists.
                        if (gameConfig.getAccessToken() != null) {
                            builder.addHeader("caldaza-token", gameConfig.getAccessToken());
                        }
                        // getCharacterInfo() is dereferenced without a check, so it must never
                        // return null while this client is in use. Only its fields may be null.
                        // The game's names may hold non-ASCII letters, which addHeader rejects, so
                        // these four are added as given and sent as UTF-8.
                        Headers.Builder headers = builder.build().headers().newBuilder();
                        // Each character field is sent only when non-null, so a missing role or
                        // area just omits its header.
                        if (gameConfig.getCharacterInfo().getRoleId() != null) {
                            headers.addUnsafeNonAscii("caldaza-role-id", gameConfig.getCharacterInfo().getRoleId());
                        }
                        if (gameConfig.getCharacterInfo().getAreaId() != null) {
                            headers.addUnsafeNonAscii("caldaza-area-id", gameConfig.getCharacterInfo().getAreaId());
                        }
                        if (gameConfig.getCharacterInfo().getRoleName() != null) {
                            headers.addUnsafeNonAscii("caldaza-role-name", gameConfig.getCharacterInfo().getRoleName());
                        }
                        if (gameConfig.getCharacterInfo().getAreaName() != null) {
                            headers.addUnsafeNonAscii("caldaza-area-name", gameConfig.getCharacterInfo().getAreaName());
                        }
                        builder.headers(headers.build());

                        // header replaces, so when this id is present it stands in place of the
                        // DeviceUtils one above and the request carries one caldaza-appsflyer-id.
                        if (FunTrackingUtil.getInstance().getAppsflyerId(context) != null) {
                            builder.header("caldaza-appsflyer-id", FunTrackingUtil.getInstance().getAppsflyerId(context));
                        }

                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Context context = CaldaZaSDK.getApplicationContext();
                        Request.Builder builder = chain.request().newBuilder();
                        // Attaches cookies the same way as the push client and reads the same key,
                        // so cookies set by one host are also sent to the other.
                        HashSet<String> preferences = (HashSet) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
                        for (String cookie : preferences) {
                            builder.addHeader("Cookie", cookie);
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        // Same merge rule as the push client.
                        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                            Context context = CaldaZaSDK.getApplicationContext();
                            HashSet<String> cookies = (HashSet) Preference.getStringSet(context, "shared_pref_cookies", new HashSet<String>());
                            for (String header : originalResponse.headers("Set-Cookie")) {
                                String cookie = header.split(";")[0];
                                String name = cookie.split("=")[0] + "=";
                                for (Iterator<String> it = cookies.iterator(); it.hasNext(); ) {
                                    if (it.next().startsWith(name)) it.remove();
                                }
                                cookies.add(cookie);
                            }
                            // Saved to the key that both clients read and write.
                            Preference.save(context, "shared_pref_cookies", cookies);
                        }
                        return originalResponse;
                    }
                })
                .build();
        return okHttpClient;
    }

    /**
     * Unwraps an encoded JSON envelope by Base64-decoding its "data" string and decrypting it with
     * EncryptionUtils' Blowfish routine. It returns null when "data" is absent or the text is not
     * valid JSON; for example, "{}" gives null.
     */
    static String decode(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.has("data")) {
                return EncryptionUtils.decryptionDataBlowfish(Base64.decode(json.getString("data"), Base64.DEFAULT));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Each wrapper returns a Call that has not run yet; the caller chooses execute on a worker
     * thread or enqueue.
     */
    public Call<ResponseBody> saveEventClient(String jsonEncrypted) {
        return restService.saveEventClient(jsonEncrypted);
    }

    /**
     * sign is sent as a query parameter, not in a body.
     */
    public Call<EncodedResponse> getPayItem(String sign) {
        return restService.getPayItem(sign);
    }
    //Check force logout
    public Call<ForceLogoutResponse> getCheckForceLogout(){
        return restService.getCheckForceLogout();
    }

    /**
     * The encrypted JSON travels in the sign query parameter.
     */
    public Call<EncodedResponse> getInfoBeforeAuthen(String jsonEncrypted) {
        return restService.getInfoBeforeAuthen(jsonEncrypted);
    }

    /**
     * A POST whose only data is the sign query parameter; there is no form body.
     */
    public Call<EncodedResponse> getInfoAfterAuthen(String jsonEncrypted) {
        return restService.getInfoAfterAuthen(jsonEncrypted);
    }

    /**
     * The path belongs to the push-service host, so this is meant for an instance from
     * getInstance(true); on a main API instance the same path is sent to the main host.
     */
    public Call<ResponseBody> saveFCM(String uid, String regId) {
        return restService.saveFCM(uid, regId);
    }
    /**
     * The older registration endpoint on the main API host, sent with the token alone.
     */
    public Call<ResponseBody> saveFCMOld(String regId) {
        return restService.saveFCMOld(regId);
    }

    public Call<ResponseBody> saveCharacter(String roleId, String areaId, String roleName, String areaName) {
        return restService.saveCharacter(roleId, areaId, roleName, areaName);
    }

    /**
     * Posts the Google Play receipt as the transaction_receipt form field.
     */
    public Call<ResponseBody> processGooglePayment(String receipt) {
        return restService.googleRetrieveReceipt(receipt);
    }

    /**
     * Maps the receipt, area id and role id to the form fields transaction_receipt, game_area_id
     * and game_role_id.
     */
    public Call<ResponseBody> processPaypalPayment(String receipt, String areaId, String roleId) {
        return restService.paypalRetrieveReceipt(receipt, areaId, roleId);
    }

    //Upgrade FB
    public Call<LoginResponse> upgradeToFacebook(String token) {
        // The native field is always sent as the string "true".
        return restService.upgradeToFacebook(token,"true");
    }

    //Ingame noti
    public Call<EncodedResponse> getIngameNotiList(int isPad) {
        // isPad is sent as given in the tablet query; the in-game notification task passes 1 or 0.
        return restService.getIngameNoti(isPad);
    }
    //Save read
    public Call<ResponseBody> saveRead() {
        // A POST with no body and no parameters.
        return restService.saveRead();
    }

    /**
     * Every path starts with "/", which Retrofit resolves from the host root, so any path part of
     * a base URL set by property is dropped. Gson converts the EncodedResponse, LoginResponse and
     * ForceLogoutResponse bodies, while ResponseBody comes back raw.
     */
    private interface PlfRestService {
        @GET("/plf/games/push_ms.json")
        Call<EncodedResponse> getIngameNoti(@Query("tablet") int isPad);

        @FormUrlEncoded
        @POST("/plf/Oauthv3/saveEventClient.json")
        Call<ResponseBody> saveEventClient(@Field("data") String data);

        @GET("/plf/Games/infocf.json")
        Call<EncodedResponse> getPayItem(@Query("sign") String sign);

        // check if status force logout or not
        @GET("/plf/users/check")
        Call<ForceLogoutResponse> getCheckForceLogout();

        @GET("/plf/Oauthv3/getInfoBeforeAuthFor3.json")
        Call<EncodedResponse> getInfoBeforeAuthen(@Query("sign") String jsonEncrypted);

        @POST("/plf/Oauthv3/getInfoAfterAuthFor3.json")
        Call<EncodedResponse> getInfoAfterAuthen(@Query("sign") String jsonEncrypted);

        @FormUrlEncoded
        @POST("/sdk/device-tokens/fcm")
        Call<ResponseBody> saveFCM(@Field("user_id") String userId, @Field("regid") String regId);

        @FormUrlEncoded
        @POST("/plf/Oauthv2/saveFCM.json")
        Call<ResponseBody> saveFCMOld(@Field("regid") String regId);

        @FormUrlEncoded
        @POST("/plf/Oauthv2/saveCharacter.json")
        Call<ResponseBody> saveCharacter(@Field("roleid") String roleId, @Field("areaid") String areaId, @Field("rolename") String roleName, @Field("areaname") String areaName);

        @FormUrlEncoded
        @POST("/plf/payments/googleRetrieveReceipt.json")
        Call<ResponseBody> googleRetrieveReceipt(@Field("transaction_receipt") String receipt);

        @FormUrlEncoded
        @POST("/plf/payments/paypalRetrieveReceipt.json")
        Call<ResponseBody> paypalRetrieveReceipt(@Field("transaction_receipt") String receipt, @Field("game_area_id") String areaId, @Field("game_role_id") String roleId);

        //API Upgrade FB
        @FormUrlEncoded
        @POST("/plf/users/updateFromFacebookV2")
        Call<LoginResponse> upgradeToFacebook(@Field("token") String token,@Field("native") String isNative);
        //Save read
        @POST("/plf/Oauthv3/saveReaded.json")
        Call<ResponseBody> saveRead();
    }
}
