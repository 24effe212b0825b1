package com.caldaza.api;

import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.component.GameConfigManager;

/**
 * Keeps the player's character for later requests (headers, PayPal receipts) and saves it on the
 * platform.
 */
public class SaveCharacterTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = SaveCharacterTask.class.getSimpleName();
    private String areaID;
    private String areaName;
    private String roleID;
    private String roleName;

    public SaveCharacterTask(String areaID, String areaName, String roleID, String roleName) {
        this.areaID = areaID;
        this.areaName = areaName;
        this.roleID = roleID;
        this.roleName = roleName;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            GameConfigManager.getInstance().setCharacterInfo(new GameConfigManager.CharacterInfo(areaID, areaName, roleID, roleName));
            RestfulApi.removeInstance();
            // RestfulApi takes role id, area id, role name, area name
            Log.d(TAG, "saveCharacter: " + RestfulApi.getInstance().saveCharacter(roleID, areaID, roleName, areaName).execute().code());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
