/*
 * Fetches the signed post-login data, decodes it, applies it to app state and then tells a
 * Listener the outcome. Notifications go to NotificationUtils; menu, popup, unread and ad flags go
 * to the GameConfigManager singleton; dashboard and ad flags go to Preference. As in the other
 * tasks, doInBackground only enqueues the call and returns. The outcome arrives later as onSuccess
 * with the parsed UserInfo, as forceLogout on HTTP 403, or as onFailure. Sections are applied one
 * by one, so a failure partway through keeps whatever was already stored.
 */
package com.caldaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.MobMenu;
import com.caldaza.model.MobPopup;
import com.caldaza.model.NtfModel;
import com.caldaza.model.TimerData;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.EncryptionUtils;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = GetInfoAfterAuthenTask.class.getName();
    private Listener callback;

    public GetInfoAfterAuthenTask(Listener callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The signed string is built before the shared API instance is reset and the request
        // enqueued.
        final String signedString = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
        RestfulApi.removeInstance();
        RestfulApi.getInstance().getInfoAfterAuthen(signedString).enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, Response<EncodedResponse> response) {
                try {
                    Context context = CaldaZaSDK.getApplicationContext();
                    Log.d("TAG", "code : " + response.code());
                    UserInfo userInfo = null;
                    // Only status 200 with a body is parsed; other 2xx codes fall to the final
                    // branch and report onFailure.
                    if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                        String responseString = response.body().getDecodedData();
                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            Log.d(TAG, "onResponse: " + responseJson);
                            // Nothing is applied unless saveLogin reads "true" or "1"; getString
                            // also turns a JSON boolean true or the number 1 into those strings.
                            // When saveLogin is missing or false, onSuccess still runs, with a
                            // null userInfo.
                            if (responseJson.has("saveLogin")) {
                                String saveLogin = responseJson.getString("saveLogin");
                                boolean checkSaveLogin = saveLogin.equals("true") || saveLogin.equals("1");

                                if (checkSaveLogin) {
                                    // userInfo stays null when this key is missing, and the
                                    // listener then receives null.
                                    if (responseJson.has("userInfo")) {
                                        String userInfoString = responseJson.getString("userInfo");
                                        userInfo = UserInfo.parse(userInfoString);
                                    }
                                    if (responseJson.has("ntf")) {
                                        String ntfString = responseJson.getString("ntf");
                                        JSONArray jsonArray = new JSONArray(ntfString);
                                        List<NtfModel> ntfModels = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject ntfJson = jsonArray.getJSONObject(i);
                                            boolean noti;
                                            // Entries without id or noti, or with noti false, are
                                            // skipped; a kept entry also needs title, or getString
                                            // throws and the whole response ends in onFailure.
                                            if (ntfJson.has("id") && ntfJson.has("noti")) {
                                                noti = ntfJson.getBoolean("noti");
                                                if (noti) {
                                                    NtfModel ntfModel = new NtfModel();
                                                    ntfModel.setId(ntfJson.getInt("id"));
                                                    ntfModel.setTitle(ntfJson.getString("title"));
                                                    ntfModel.setNoti(ntfJson.getBoolean("noti"));
                                                    ntfModels.add(ntfModel);
                                                    NotificationUtils.addNtf(context, ntfModel);
                                                    GameConfigManager.getInstance().setHasUnreadNotifications(true);
                                                }
                                            }
                                        }
                                        // The unread flag is also set when notifications stored
                                        // earlier exist, even if this response added none; it is
                                        // never cleared here.
                                        ArrayList<NtfModel> savedNtfs = NotificationUtils.getNtfs(context);
                                        if (savedNtfs.size() > 0) {
                                            GameConfigManager.getInstance().setHasUnreadNotifications(true);
                                        }
                                        NotificationUtils.setListNtfFromAfterAuth(savedNtfs);
                                    }
                                    // A missing menu clears the stored one rather than keeping the
                                    // previous menu.
                                    if (responseJson.has("menu")) {
                                        String menu = responseJson.getString("menu");
                                        MobMenu mobMenu = MobMenu.parse(menu);
                                        GameConfigManager.getInstance().setMobMenu(mobMenu);
                                    } else {
                                        GameConfigManager.getInstance().clearMobMenu();
                                    }
                                    // A missing key removes the saved preference rather than
                                    // keeping an old value.
                                    if (responseJson.has("enable_dashboard")) {
                                        boolean isEnableDashboard = responseJson.getBoolean("enable_dashboard");
                                        Preference.save(context, "shared_pref_db_enabled", isEnableDashboard);
                                    } else {
                                        Preference.remove(context, "shared_pref_db_enabled");
                                    }
                                    if (responseJson.has("show_qc")) {
                                        // Any nonzero show_qc means show ads, so 2 also counts as
                                        // true. When the key is missing only the preference is
                                        // removed, and the GameConfigManager value keeps whatever
                                        // it held.
                                        int checkShowADs = responseJson.getInt("show_qc");
                                        Preference.save(context, "shared_pref_show_ads",
                                                checkShowADs != 0);
                                        GameConfigManager.getInstance().setShow_qc(checkShowADs != 0);

                                    } else {
                                        Preference.remove(context, "shared_pref_show_ads");
                                    }
                                    // This branch dereferences userInfo, so it relies on the
                                    // userInfo key being present; otherwise the null pointer
                                    // reaches the outer catch and onFailure. optBoolean yields
                                    // false for a value that is neither a boolean nor a
                                    // "true"/"false" string.
                                    if (responseJson.has("enable_timer")) {
                                        boolean isEnableTimer = responseJson.optBoolean("enable_timer");
                                        userInfo.setEnableTimer(isEnableTimer);
                                        if (isEnableTimer) {
                                            TimerData timerData = TimerData.parse(responseJson.optJSONArray("timer"));
                                            userInfo.setTimerData(timerData);
                                        }
                                    }
                                    // A pop object missing is_show or link falls back to a hidden
                                    // popup with an empty link; a missing pop key leaves the
                                    // previous popup in place.
                                    if (responseJson.has("pop")) {
                                        try {
                                            JSONObject jsonPop = responseJson.getJSONObject("pop");
                                            boolean isShow = jsonPop.getBoolean("is_show");
                                            String link = jsonPop.getString("link");
                                            Log.d(TAG, "is_show: " + isShow);
                                            Log.d(TAG, "link: " + link);
                                            MobPopup mobPopup = new MobPopup(link, isShow);
                                            GameConfigManager.getInstance().setMobPopup(mobPopup);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            MobPopup mobPopup = new MobPopup("", false);
                                            GameConfigManager.getInstance().setMobPopup(mobPopup);
                                        }

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Parsing stops here and only onFailure is reported.
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                            return;
                        }
                        // onSuccess runs inside the outer try, so an exception thrown by the
                        // listener itself is caught below and followed by onFailure.
                        if (callback != null) {
                            callback.onSuccess(userInfo);
                        }
                    } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN && response.errorBody() != null) {
                        if (callback != null) {
                            callback.forceLogout();
                        }
                    } else {
                        if (callback != null) {
                            Log.d(TAG, "ERROR when " + response.code());
                            callback.onFailure(new Exception());
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });

        return null;
    }

    public interface Listener {
        void onSuccess(UserInfo userInfo);

        void onFailure(Throwable t);

        void forceLogout();
    }
}
