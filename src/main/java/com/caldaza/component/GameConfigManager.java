/*
 * Holds the session state the SDK gets from the platform. Game config, user info, menu, popup,
 * flags and character details live only in memory, while the access token and app key are written
 * to preferences. The app key is cached in memory after its first read, but the token is read from
 * preferences on every call through the SDK's application context. clearSession removes the token
 * and resets the in-memory user state, and leaves the app key and game config as they are.
 */
package com.caldaza.component;

import android.content.Context;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.Game;
import com.caldaza.model.MobMenu;
import com.caldaza.model.MobPopup;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Preference;

/**
 * What the platform told the SDK for this session. The access token and app key live in
 * preferences, so a restart logs in again and logout (which removes the token) ends it.
 */
public class GameConfigManager {
    /**
     * Preference keys. Changing them would leave values already saved on devices unreadable.
     */
    private static final String KEY_ACCESS_TOKEN = "shared_pref_maccess_token";
    private static final String KEY_APP_KEY = "shared_pref_app_key";
    private static GameConfigManager INSTANCE;

    private Game gameConfig;
    private UserInfo userInfo;
    /**
     * The menu and popup start as empty objects rather than null, so callers can read them before
     * the platform sends any.
     */
    private MobMenu mobMenu = new MobMenu();
    private MobPopup mobPopup = new MobPopup("", false);
    private boolean show_qc;
    private boolean hasUnreadNotifications;
    private String appKey;
    private CharacterInfo characterInfo = new CharacterInfo();

    public static GameConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GameConfigManager();
        }
        return INSTANCE;
    }

    /**
     * Reads from preferences on every call. Returns null if the read throws.
     */
    public String getAccessToken() {
        try {
            return Preference.getString(CaldaZaSDK.getApplicationContext(), KEY_ACCESS_TOKEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setAccessToken(Context context, String accessToken) {
        Preference.save(context, KEY_ACCESS_TOKEN, accessToken);
    }

    /**
     * Loads from preferences on the first call that has a context, then serves the cached value.
     * Returns "" rather than null when nothing is saved or no context is given.
     */
    public String getAppKey(Context context) {
        if (appKey == null && context != null) {
            appKey = Preference.getString(context, KEY_APP_KEY);
        }
        return appKey == null ? "" : appKey;
    }

    /**
     * Updates the cache and preferences together, so later getAppKey calls agree whether or not
     * they pass a context.
     */
    public void setAppKey(Context context, String appKey) {
        this.appKey = appKey;
        Preference.save(context, KEY_APP_KEY, appKey);
    }

    public Game getGameConfig() {
        return gameConfig;
    }

    public void setGameConfig(Game gameConfig) {
        this.gameConfig = gameConfig;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public MobMenu getMobMenu() {
        return mobMenu;
    }

    public void setMobMenu(MobMenu mobMenu) {
        this.mobMenu = mobMenu;
    }

    public void clearMobMenu() {
        mobMenu = new MobMenu();
    }

    public MobPopup getMobPopup() {
        return mobPopup;
    }

    public void setMobPopup(MobPopup mobPopup) {
        this.mobPopup = mobPopup;
    }

    public boolean getShow_qc() {
        return show_qc;
    }

    public void setShow_qc(boolean show_qc) {
        this.show_qc = show_qc;
    }

    public boolean isHasUnreadNotifications() {
        return hasUnreadNotifications;
    }

    public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
        this.hasUnreadNotifications = hasUnreadNotifications;
    }

    /** Never null; its fields are null until setUserConfig. */
    public CharacterInfo getCharacterInfo() {
        return characterInfo;
    }

    public void setCharacterInfo(CharacterInfo characterInfo) {
        this.characterInfo = characterInfo;
    }

    /** Ends the session's data on this device (logout). */
    public void clearSession(Context context) {
        // Only the token leaves preferences, so the saved app key survives logout.
        Preference.remove(context, KEY_ACCESS_TOKEN);
        userInfo = null;
        // The menu, popup and character info are replaced with empty objects rather than nulled,
        // so their getters still return non-null after logout.
        clearMobMenu();
        mobPopup = new MobPopup("", false);
        show_qc = false;
        hasUnreadNotifications = false;
        characterInfo = new CharacterInfo();
    }

    /**
     * Area and role of the player's character. Only the four-argument constructor sets the fields,
     * and there are no setters, so a built instance never changes.
     */
    public static class CharacterInfo {
        private String areaId;
        private String areaName;
        private String roleId;
        private String roleName;

        public CharacterInfo() {
        }

        public CharacterInfo(String areaId, String areaName, String roleId, String roleName) {
            this.areaId = areaId;
            this.areaName = areaName;
            this.roleId = roleId;
            this.roleName = roleName;
        }

        public String getAreaId() {
            return areaId;
        }

        public String getAreaName() {
            return areaName;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getRoleName() {
            return roleName;
        }
    }
}
