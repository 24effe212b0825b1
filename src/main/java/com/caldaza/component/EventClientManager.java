/*
 * A process-wide singleton that holds the app key, role and area set by the game, plus a static
 * user id. saveEventClient puts these into a JSON object with the event, device and time, encrypts
 * it with Blowfish, encodes it as Base64, and sends it with a blocking Retrofit call.
 */
package com.caldaza.component;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.caldaza.api.RestfulApi;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.EncryptionUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends client events (launch, login, logout, purchase...) to the platform as encrypted JSON,
 * tagged with the app key, user, role and area. Callers run it off the main thread.
 */
public class EventClientManager {
    private static final String TAG = EventClientManager.class.getSimpleName();
    private static EventClientManager INSTANCE;
    /**
     * Static, so it is shared and set with no instance needed.
     */
    private static String userId;

    private Context context;
    private String caldazaAppkey;
    private String caldazaRoleId;
    private String caldazaRoleName;
    private String caldazaAreaId;
    private String caldazaAreaName;

    /**
     * synchronized, so concurrent first calls create only one instance. Every non-null context
     * replaces the stored one with its application context, so no activity is kept.
     */
    public static synchronized EventClientManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EventClientManager();
        }
        if (context != null) {
            INSTANCE.context = context.getApplicationContext();
        }
        return INSTANCE;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public void setCaldazaAppkey(String appKey) {
        caldazaAppkey = appKey;
    }

    public void setCaldazaRoleId(String roleId) {
        caldazaRoleId = roleId;
    }

    public void setCaldazaRoleName(String roleName) {
        caldazaRoleName = roleName;
    }

    public void setCaldazaAreaId(String areaId) {
        caldazaAreaId = areaId;
    }

    public void setCaldazaAreaName(String areaName) {
        caldazaAreaName = areaName;
    }

    /** type is "start", "normal" or "end"; blocks until the server answers. */
    public void saveEventClient(String type, String eventName, Map<String, Object> values) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("event", eventName);
            // A null map becomes an empty object, so "values" is always present.
            json.put("values", values == null ? new JSONObject() : new JSONObject(values));
            json.put("app_key", caldazaAppkey);
            // org.json's put with a null value removes the key, so fields that were never set are
            // left out of the JSON.
            json.put("user_id", userId);
            json.put("role_id", caldazaRoleId);
            json.put("role_name", caldazaRoleName);
            json.put("area_id", caldazaAreaId);
            json.put("area_name", caldazaAreaName);
            json.put("device", DeviceUtils.getDevice());
            // Seconds, not milliseconds: 1,500 ms becomes 1.
            json.put("time", System.currentTimeMillis() / 1000L);
            // NO_WRAP gives a Base64 string without line breaks.
            String data = Base64.encodeToString(EncryptionUtils.encryptionDataBlowfish(json.toString()), Base64.NO_WRAP);
            RestfulApi.removeInstance();
            // execute() is synchronous, so this blocks the calling thread. Failures are only
            // printed, and the event is not retried.
            Log.d(TAG, "saveEventClient " + type + " " + eventName + ": " + RestfulApi.getInstance().saveEventClient(data).execute().code());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
