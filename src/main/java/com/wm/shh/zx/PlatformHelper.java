/*
 * Serves as the native-facing bridge of a game activity, answering named requests with strings
 * about the device, memory, network, brightness, build configuration and notification state.
 * jniCall maps a request name to a method of the lazily created single instance, and most of those
 * methods read the Activity stored by init. So init must run before any request that uses the
 * activity, resources, version parts or loaded properties. Brightness changes are posted to the UI
 * thread, while the notification and permission helpers reach system services by reflection or
 * report outcomes to SDKService.
 */
package com.wm.shh.zx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brimemex.ymvn.R;
import com.tencent.yunmeng.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Holds the single shared instance; its activity, version and properties fields stay unset until
 * init assigns them.
 */
@SuppressLint("NewApi")
public class PlatformHelper {

    /**
     * Request code for a location permission prompt.
     */
    public static final int MY_PERMISSION_ACCESS_COURSE_LOCATION = 1000;
    private static final String TAG = "SDK";
    /**
     * Set only by init; nearly every instance method dereferences it, so any call before init
     * throws a NullPointerException.
     */
    private Activity activity = null;

    /**
     * Created on first getInstance call and kept for the life of the process.
     */
    private static PlatformHelper instance;


    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private PlatformHelper() {

    }


    /**
     * Dispatches by exact name, except the three SDK names matched with endsWith and getValue
     * matched ignoring case. param is used only by GetMemorySize, setBrightness and getValue; an
     * unmatched name returns "Miss Match". A null function passes every equals test as false and
     * then throws at the first endsWith.
     */
    public static String jniCall(String function, String param) {

        Log.d(TAG, "----jniCall " + function + " " + param);

        if ("getBattaryLevel".equals(function)) {
            return getInstance().getBattaryLevel();
        } else if ("getNetworkState".equals(function)) {
            return getInstance().getNetworkState();
        } else if ("getDeviceUDID".equals(function)) {
            return getInstance().getDeviceUDID();
        } else if ("getGameVersion".equals(function)) {
            return getInstance().getGameVersion();
        } else if ("getProgramVersion".equals(function)) {
            return getInstance().getProgramVersion();
        } else if ("getBuildVersion".equals(function)) {
            return getInstance().getBuildVersion();
        } else if ("GetavailMem".equals(function)) {
            return getInstance().GetavailMem();
        } else if ("GetMemorySize".equals(function)) {
            return getInstance().GetMemorySize(param);
        } else if ("GetPss".equals(function)) {
            return getInstance().GetPss();
        } else if ("getBrightness".equals(function)) {
            return getInstance().getBrightness();
        } else if ("setBrightness".equals(function)) {
            return getInstance().setBrightness(param);
        } else if ("followSysBrightness".equals(function)) {
            return getInstance().followSysBrightness();
        }
        else if ("isEnableDebugMode".equals(function)) {
            return getInstance().isEnableDebugMode();
        } else if ("isEnableUpdate".equals(function)) {
            return getInstance().isEnableUpdate();
        } else if ("getServerListPath".equals(function)) {
            return getInstance().getServerListPath();
        } else if ("getResFolderPath".equals(function)) {
            return getInstance().getResFolderPath();
        } else if ("isLogToScreen".equals(function)) {
            return getInstance().isLogToScreen();
        } else if ("getCDNUrlList".equals(function)) {
            return getInstance().getCDNUrlList();
        } else if ("getCDNIP".equals(function)) {
            return getInstance().getCDNIP();
        } else if ("getServerStopTipPath".equals(function)) {
            return getInstance().getServerStopTipPath();
        } else if ("IsMsdk".equals(function)) {
            return getInstance().IsMsdk();
        }  else if ("getResErrorTipPath".equals(function)) {
            return getInstance().getResErrorTipPath();
        }
        else if("reqSource".equals(function)){
            // Index 0 returns the processor description and index 1 a field from the second
            // cpuinfo line.
            return getInstance().reqSource(0);  // CPU 信息
        }
        else if("reqOption".equals(function)){
            return getInstance().reqSource(1);  // CPU 信息
        }
        else if("reqContent".equals(function)){
            return Build.getRadioVersion(); // 基频版本
        }
        else if("reqSubType".equals(function)){
            return Build.VERSION.RELEASE;
        }
        else if("getModle".equals(function)){
            return Build.MODEL;
        } else if ("IsOpenAudit".equals(function)) {
            return getInstance().isOpenAudit();
        } else if ("isPandoraProductEnvironment".equals(function)) {
            return getInstance().isPandoraProductEnvironment();
        } else if ("getSIMName".equals(function)) {
            return getInstance().getSIMName();
        } else if ("getDeviceIMEI".equals(function)) {
            return getInstance().getDeviceIMEI();
        } else if ("isOpenNotification".equals(function)) {
            return getInstance().isOpenNotification();
        } else if ("gotoSetNotification".equals(function)) {
            return getInstance().gotoSetNotification();
        } else if ("getAppStoreUrl".equals(function)) {
            return getInstance().getAppStoreUrl();
        } else if(function.endsWith("LoginWithPwrdSdk")){
            SDKService.instance.LoginWithPwrdSDK();
            return "LoginWithPwrdSdk";
        } else if (function.endsWith("LogoutWithPwrdSdk")){
            SDKService.instance.LogoutWithPwrdSDK();
            return "LogoutWithPwrdSdk";
        } else if (function.endsWith("InitPwrdSdk")){
            return "InitPwrdSdk";
        } else if ("getValue".equalsIgnoreCase(function)) {
            // Empty or null keys short-circuit to "" so getValue is never called with them.
            if (param == null || "".equals(param)) {
                return "";
            }
            return getInstance().getValue(param);
        }
        return "Miss Match";
    }
    /**
     * Builds both strings from /proc/cpuinfo and returns the one picked by idx, so each call reads
     * the file again. If reading fails, both entries stay "" and that is returned.
     */
    private String reqSource(int idx)
    {
        String [] info={"",""};
        try{

            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fileReader, 8192);

            String line=reader.readLine();
            // Splits on whitespace and keeps tokens from index 2 on, skipping the label and colon.
            // "Processor : ARMv7 rev 4" becomes "ARMv7 rev 4 " with a trailing space.
            String tokens[]  = line.split("\\s+");
            for(int i= 2;i<tokens.length;i++)
            {
                info[0]+=(tokens[i]+" ");
            }
            line=reader.readLine();
            tokens = line.split("\\s+");
            // Only the third token of the second line is kept, so "processor : 0" yields "0".
            info[1]+=(tokens[2]);

            reader.close();

        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        Log.e(TAG, "cpuinfo :" + info[0]+" "+info[1]);
        return info[idx];
    }
    /**
     * Each of these getters returns a string resource unchanged. Flags such as isEnableDebugMode
     * come back as text, not booleans, and all of them need init to have set activity.
     */
    private String getResErrorTipPath() {
        return activity.getResources().getString(R.string.getResErrorTipPath);
    }

    private String getServerStopTipPath() {
        return activity.getResources().getString(R.string.getServerStopTipPath);
    }


    public String isEnableDebugMode() {
        return activity.getResources().getString(R.string.isEnableDebugMode);
    }

    public String isEnableUpdate() {
        return activity.getResources().getString(R.string.isEnableUpdate);
    }

    public String isOpenAudit() {
        return activity.getResources().getString(R.string.isOpenAudit);
    }

    public String isPandoraProductEnvironment() {
        return activity.getResources().getString(R.string.isPandoraProductEnvironment);
    }

    public String getServerListPath() {
        return activity.getResources().getString(R.string.getServerListPath);
    }

    public String getResFolderPath() {
        return activity.getResources().getString(R.string.getResFolderPath);
    }

    public String isLogToScreen() {
        return activity.getResources().getString(R.string.isLogToScreen);
    }

    public String getCDNUrlList() {
        return activity.getResources().getString(R.string.getCDNUrlList);
    }

    public String getCDNIP() {
        return activity.getResources().getString(R.string.getCDNIP);
    }

    public String getAppStoreUrl() {
        return activity.getResources().getString(R.string.app_store_url);
    }

    public String IsMsdk() {
        return activity.getResources().getString(R.string.IsMsdk);
    }

    /**
     * availMem is in bytes, and shifting right by 10 converts to KiB: 2147483648 >> 10 gives
     * "2097152".
     */
    private String GetavailMem()
    {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return String.valueOf(mi.availMem >> 10);
    }
    /**
     * Selects availMem, threshold or totalMem by an exact, case-sensitive name and returns it in
     * KiB. Any other name returns "0", and a null name throws at the first equals.
     */
    private String GetMemorySize(String fieldStr)
    {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        if(fieldStr.equals("AvailableMemory"))
        {
            //mi.availMem; 当前系统的可用内存
            Log.i("unity", "系统剩余内存:" + (mi.availMem >> 10) + "k");
            return String.valueOf(mi.availMem >> 10);
        }
        else if(fieldStr.equals("Threshold"))
        {
            //mi.threshold;只读字段，系统内存不足时的临界值
            Log.i("unity", "内存临界值：" + (mi.threshold >> 10) + "k");
            return String.valueOf(mi.threshold >> 10);
        }
        else if(fieldStr.equals("TotalMemory"))
        {
            //mi.totalMem;系统的总内存
            Log.i("unity", "系统内存：" + (mi.totalMem >> 10) + "k");
            return String.valueOf(mi.totalMem >> 10);
        }
        return "0";
    }
    /**
     * Debug.getPss reports the process's proportional set size in KiB.
     */
    private String GetPss()
    {
        long pss = Debug.getPss();
        return String.valueOf(pss);
    }


    /**
     * The three version getters read parts 0, 1 and 2 of versionName split on dots. "1.4.27"
     * yields "1", "4" and "27", and a missing part yields "0". version is null until init
     * succeeds.
     */
    public String getGameVersion(){

        if(version.length>0)
            return version[0];
        return "0";
    }
    public String getProgramVersion(){

        if(version.length>1)
            return version[1];
        return "0";
    }

    private String getBuildVersion(){
        if(version.length>2)
            return version[2];
        return "0";
    }
    /**
     * Filled by init from the package's versionName; it stays null if the package lookup fails.
     */
    String version [] ;

    /**
     * activity must be assigned first because the brightness read, the asset loading and the
     * package lookup all go through it.
     */
    public void init(Activity activity) {
        this.activity = activity;

        // Only reads the brightness mode through getScreenMode; the value is dropped and no
        // setting changes.
        setScreenBrightnessManualMode();
        initProperties();


        try {
            // String.valueOf turns a null versionName into "null", which splits into a single
            // part. The log line below reads the parts through the getters, so a missing part
            // shows as "0".
            version=String.valueOf(activity.getPackageManager().getPackageInfo
                (activity.getPackageName(), 0).versionName).split("\\.");
            Log.e(TAG, "version = " + getGameVersion()+getProgramVersion());


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loaded from assets by initProperties; both stay null if loading fails before they are
     * assigned.
     */
    Properties gamecommonProp = null;
    Properties prop = null;

    /**
     * Loads gamecommon.properties first and then config.properties. If the first open or load
     * throws, control skips to the catch block, so prop is never loaded either.
     */
    private void initProperties() {
        InputStream commonStream = null, configStream = null;
        try {
            commonStream = activity.getResources().getAssets()
                    .open("gamecommon.properties");
            Properties commonProperties = new Properties();
            commonProperties.load(commonStream);
            gamecommonProp = commonProperties;

            Log.d(TAG, gamecommonProp.toString());

            configStream = activity.getResources().getAssets().open("config.properties");
            Properties configProperties = new Properties();
            configProperties.load(configStream);
            prop = configProperties;
            Log.d(TAG, prop.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try block so a failure closing one does not keep
            // the other open.
            try {
                if(commonStream != null) {
                    commonStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(configStream != null) {
                    configStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lazy creation without locking: the first caller creates the instance and later callers reuse
     * it.
     */
    public static PlatformHelper getInstance() {
        if (instance == null) {
            instance = new PlatformHelper();
        }
        return instance;
    }

    /**
     * Keys in gamecommon.properties take precedence over config.properties. A key in neither
     * returns null from prop, and a null gamecommonProp throws.
     */
    public String getValue(String key) {
        if(gamecommonProp.containsKey(key)) {
        	return gamecommonProp.getProperty(key);
        }
        return prop.getProperty(key);
    }

    /**
     * current is cast to float before dividing, so 45 / 100 gives "0.45" rather than integer 0. A
     * total of 0 yields Infinity or NaN instead of an exception.
     */
    public String getBattaryLevel() {
        float battary = (float) UnityPlayerActivity.current
                / UnityPlayerActivity.total;
        return battary + "";
    }

    /**
     * Returns 0 for no active network, 1 to 3 from getTelephonyType for mobile types, 4 for Wi-Fi
     * or WiMAX and 5 for anything else.
     */
    public String getNetworkState() {

        // Every branch below overwrites this starting value.
        int type = 4;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        if (ni == null) {
            type = 0; // none
        } else {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    // Mobile connections are graded by their radio subtype, so an LTE link reports
                    // 3.
                    type = getTelephonyType(ni.getSubtype());
                    break;
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    type = 4;
                    break;
                default:
                    type = 5;
                    break;
            }
        }
        return type + "";
    }

    public String getDeviceType() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    public String getDeviceVersion() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    /**
     * Counts entries of /sys/devices/system/cpu named cpu plus exactly one digit. Any exception,
     * including a null listing, falls back to 1.
     */
    private int getNumCores() {
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // The pattern must match the whole name, so cpu0 through cpu9 count, while
                    // cpu10 and cpufreq do not.
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception ex) {
            return 1;
        }

    }

    /**
     * Parses the first line of /proc/meminfo, "MemTotal: 3875876 kB". The text between ':' and 'k'
     * is 3875876 KiB, which becomes 3785 MiB after dividing by 1024. If nothing was read, firstLine is
     * null and the parse throws uncaught.
     */
    private int getTotalMem() {

        String path = "/proc/meminfo";
        String firstLine = null;
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(path);
            reader = new BufferedReader(fileReader, 8);
            String line = reader.readLine();
            if (line != null) {
                firstLine = line;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int size = Integer
                .parseInt(firstLine.substring(firstLine.indexOf(':') + 1, firstLine.indexOf('k')).trim());
        return size / 1024;
    }


    /**
     * Returns "1" for one core or at most 512 MiB, "2" for exactly two cores, and otherwise "0".
     * Four cores with 3785 MiB give "0", and two cores with 400 MiB give "1".
     */
    public String shouldShowWarnning() {
        int numCore = getNumCores();
        // total memory is only read when there is more than one core
        if (numCore <= 1 || getTotalMem() <= 512) {
            return "1";
        }

        if (numCore == 2) {
            return "2";
        }
        return "0";
    }

    /**
     * Goes through the application context's Wi-Fi service and returns whatever getMacAddress
     * reports for the current connection.
     */
    String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }


    /**
     * Maps mobile subtypes to 1 for GPRS, EDGE and CDMA, and to 3 for LTE. Every other value,
     * including unknown, maps to 2.
     */
    private int getTelephonyType(int type) {

        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 1;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;

            default:
                break;
        }

        return 2;
    }


    private void setScreenBrightnessManualMode() {
        getScreenMode();
    }

    /**
     * Reads the system brightness mode and returns 0 if the read throws.
     */
    private int getScreenMode() {
        int screenMode = 0;
        try {
            screenMode = Settings.System.getInt(
                    activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
        }
        return screenMode;
    }

    /**
     * Starts from 125 but overwrites it with the system brightness setting. If reading that
     * setting throws, 255 is reported instead.
     */
    private String getBrightness() {
        int brightness = 125;
        try {
            brightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            brightness = 255;
        }
        try {
            int screenMode = getScreenMode();
            // In automatic mode a reading below 125 is raised to 125 and applied through
            // setBrightness. A reading of 80 therefore returns "125", while the window update
            // happens later on the UI thread.
            if (screenMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (brightness < 125) {

                    brightness = 125;
                    setBrightness(String.valueOf(125));
                }
            }

        } catch (Exception e) {
        }
        return brightness + "";
    }


    /**
     * Writes the system brightness mode; a failure, such as a missing settings-write permission,
     * is only printed.
     */
    private void setScreenMode(int mode) {
        try {
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value as the system brightness setting and prints any failure without rethrowing.
     */
    private void saveScreenBrightness(int brightness) {
        try {
            Settings.System.putInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null right away. Parsing and applying happen later in the posted runnable, so a bad
     * value throws on the UI thread, not in the caller.
     */
    private String setBrightness(final String value) {
        setScreenBrightnessManualMode();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fractions are truncated by intValue, so "100.7" becomes 100.
                Float fValue = Float.parseFloat(value);
                int brightValue;
                // A value that truncates to 0 is raised to 1, so "0.4" never blacks out the
                // window.
                if (fValue.intValue() == 0)
                    brightValue = 1;
                else
                    brightValue = fValue.intValue();
                WindowManager.LayoutParams lp = activity.getWindow()
                        .getAttributes();
                // Window brightness is a 0 to 1 fraction, so 100 becomes 100 / 255.0, about 0.392.
                lp.screenBrightness = brightValue / 255.0F;

                activity.getWindow().setAttributes(lp);
                saveScreenBrightness(brightValue);
            }
        };
        // Window attributes must be changed on the UI thread, so the work is posted rather than
        // run here.
        activity.runOnUiThread(runnable);
        return null;
    }

    /**
     * Clears the window override so brightness follows the system again; returns null before the
     * runnable runs.
     */
    private String followSysBrightness() {
        setScreenBrightnessManualMode();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity
                        .getWindow().getAttributes();
                // A negative screenBrightness means no override, so the window uses the system
                // brightness.
                lp.screenBrightness = -1.0F;
                activity.getWindow().setAttributes(lp);

            }
        };
        activity.runOnUiThread(runnable);
        return null;
    }

    /**
     * Returns true only when Build.SERIAL is "unknown" or "android", ignoring case.
     */
    private static boolean isEmulator1() {
        String serial = Build.SERIAL;
        if (serial.equalsIgnoreCase("unknown")
                || serial.equalsIgnoreCase("android"))
            return true;
        else
            return false;
    }
    /**
     * Delegates to isTestEmulator on the shared instance, so it needs init to have set activity.
     */
    private static boolean isEmulator(){
        return getInstance().isTestEmulator();
    }
    /**
     * Returns true if any single build, operator-name or telephony heuristic matches.
     */
    public boolean isTestEmulator() {
        Intent dialIntent = new Intent();
        dialIntent.setData(Uri.parse("tel:123456"));
        dialIntent.setAction(Intent.ACTION_DIAL);
        Context context = activity.getBaseContext();
        // True when some installed activity can handle a dial intent; a device with none counts as
        // an emulator.
        boolean telephonyEnable = dialIntent.resolveActivity(context.getPackageManager()) != null;
        // Build heuristic
        if ((Build.FINGERPRINT.startsWith("generic")) ||
                (Build.FINGERPRINT.toLowerCase().contains("vbox")) ||
                (Build.FINGERPRINT.toLowerCase().contains("test-keys")) ||
                (Build.MODEL.contains("google_sdk")) ||
                (Build.MODEL.contains("Emulator")) ||
                (Build.SERIAL.equalsIgnoreCase("unknown")) ||
                (Build.SERIAL.equalsIgnoreCase("android")) ||
                (Build.MODEL.contains("Android SDK built for x86")) ||
                (Build.MANUFACTURER.contains("Genymotion")) ||
                ((Build.BRAND.startsWith("generic")) && (Build.DEVICE.startsWith("generic"))) ||
                ("google_sdk".equals(Build.PRODUCT)) ||
                // Provider heuristic
                ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName().toLowerCase().equals("android") ||
                // Telephony enable heuristic
                !telephonyEnable)
            return true;

        return false;
    }


    /**
     * Always returns a single space.
     */
    private String getDeviceUDID() {
        return " ";
    }

    /**
     * The permission request is asynchronous, so this call still reads the ID at once. A
     * SecurityException or any other failure is swallowed and "" is returned.
     */
    private String getDeviceIMEI(){
        //校验操作getDeviceId
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    103);//自定义的code
        }

        Log.d("unity", "GetDeviceIMEI");
        TelephonyManager telephonyManager;
        String imei = "";
        try {
            telephonyManager = (TelephonyManager)activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
            // When the default ID is null or empty on API 23 or later, slot 0 is queried; below 23
            // the result stays "".
            if( telephonyManager.getDeviceId() == null || telephonyManager.getDeviceId().equals("") ){
                if (Build.VERSION.SDK_INT >= 23){
                    imei = telephonyManager.getDeviceId(0);
                }
            }
            else
                imei = telephonyManager.getDeviceId();
        } catch (Exception e) {

        }
        Log.d("debug","IMEI = "+imei);
        return imei;
    }



    /**
     * 获得所在运营商：
     * 返回：中国联通、中国移动、中国电信、中国铁通、Unknown
     */
    private String getSIMName() {
        // A null activity or telephony service short-circuits to "Unknown".
        if (activity == null) {
            return "Unknown";
        }
        final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "Unknown";
        }
        // Compares the SIM operator code against fixed lists; a null code or one in no list gives
        // "Unknown".
        String operator = tm.getSimOperator();
        if (operator != null) {
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004") || operator.equals("46007"))
                return "中国移动";
            if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009"))
                return "中国联通";
            if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011"))
                return "中国电信";
            if (operator.equals("46020"))
                return "中国铁通";
        }
        return "Unknown";
    }

    /**
     * Name of the field read and of the method invoked on AppOpsManager by
     * isNotificationEnabledV19.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /**
     * With no activity, notifications are reported as enabled ("1"). From API 26 on, the result
     * comes from the notification manager, and below it from app ops.
     */
    public String isOpenNotification() {
        if (activity == null) {
            Log.e(TAG, "++++++activity null");
            return "1";
        }
        int nVersion = Build.VERSION.SDK_INT;
        // isNotificationEnabledV26 runs twice here, once for the log and once for the returned
        // value.
        if (nVersion >= 26) { // 8.0版本
            Log.e("unity", "+++++++"+isNotificationEnabledV26(activity));
            return isNotificationEnabledV26(activity) ? "1" : "0";
        }
        return isNotificationEnabledV19(activity) ? "1" : "0";
    }

    /**
     * Reads the OP_POST_NOTIFICATION code by reflection and asks checkOpNoThrow about this uid and
     * package. The result is true only for MODE_ALLOWED, and any of the caught reflection
     * exceptions leaves it false.
     */
    @SuppressLint("NewApi")
    public boolean isNotificationEnabledV19(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService
                (Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        boolean bRet = false;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer
                    .TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass
                    .getDeclaredField(OP_POST_NOTIFICATION);
            // The field is static, so the object passed to get is ignored.
            int value = (Integer) opPostNotificationValue.get(Integer.class);
            bRet = ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        } catch(NoSuchMethodException e) {
            e.printStackTrace();
        } catch(NoSuchFieldException e) {
            e.printStackTrace();
        } catch(InvocationTargetException e) {
            e.printStackTrace();
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Invokes the hidden getService on NotificationManager and then
     * areNotificationsEnabledForPackage on the returned binder object. Any failure along the way,
     * including a missing method, returns false.
     */
    public boolean isNotificationEnabledV26(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService
                    (Context.NOTIFICATION_SERVICE);
            Class<?> clazz = notificationManager.getClass();
            // getDeclaredMethod plus setAccessible is needed because getService is not public.
            Method m_getService = clazz.getDeclaredMethod("getService");
            m_getService.setAccessible(true);
            Object iNotificationManager = m_getService.invoke(notificationManager);

            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            Method areNotificationsEnabledForPackageMethod = iNotificationManager.getClass()
                    .getDeclaredMethod("areNotificationsEnabledForPackage", String.class, Integer
                            .TYPE);
            areNotificationsEnabledForPackageMethod.setAccessible(true);
            return (boolean) areNotificationsEnabledForPackageMethod.invoke
                    (iNotificationManager, pkg, uid);
        }
        catch (Exception e) {
            Log.e(TAG, "isEnableV26 Exception");
            return false;
        }
    }
    
    /**
     * Shows a two-button dialog from the calling thread and returns null before the user answers.
     */
    public String gotoSetNotification(){
        String title = activity.getResources().getString(R.string.GotoSetting_title);
        String info = activity.getResources().getString(R.string.GotoSetting_info);
        String str_ok = activity.getResources().getString(R.string.GotoSetting_ok);
        String str_cancel = activity.getResources().getString(R.string.GotoSetting_cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(info);

        //点击取消
        builder.setPositiveButton(str_cancel, new DialogInterface.OnClickListener() {
            // This button carries the cancel label and only dismisses the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "GotoSetting_ok OnClick!!!!!");
                dialog.dismiss();
            }
        });

        //点击确定
        builder.setNegativeButton(str_ok, new DialogInterface.OnClickListener() {
            // This button carries the OK label; it dismisses the dialog, then opens the general
            // settings screen.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int currentapiVersion = Build.VERSION.SDK_INT;
                // SDK_INT is at least 1 on every device, so this branch always runs and both
                // branches send the same intent.
                if(currentapiVersion >= 1) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    activity.startActivity(intent);
                } else if (currentapiVersion >= 21) {
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    activity.startActivity(intent);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return null;
    }
    /**
     * Checks one of five permission names. An unrecognised name leaves the result true, and a
     * missing instance or activity returns false.
     */
    private static boolean IsAccessPermission(String permission){
        Log.e(TAG, "IsAccessPermission" + permission);
        // 这里只针对相机、定位、麦克风、文件读写etc功能
        if (instance != null && instance.activity != null) {
            PackageManager pm = instance.activity.getPackageManager();
            if (pm == null) {
                return true;
            }
            boolean vResult = true;
            // Uses PackageManager.checkPermission on the app's own package rather than a runtime
            // context check.
            if (permission.equals("CAMERA")) {
                if (pm.checkPermission(Manifest.permission.CAMERA, instance.activity.getPackageName()) != PackageManager.PERMISSION_GRANTED){
                    vResult = false;
                }
            }
            else if (permission.equals("LOCATION")) {
                boolean bLoc = isLocServiceEnable(instance.activity);
                // On API 26 and later, fine or coarse permission is enough and the location
                // service state is ignored. Below 26, only the service state counts.
                if (Build.VERSION.SDK_INT >= 26) {
                    boolean bFine = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, instance.activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                    boolean bCoarse = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, instance.activity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                    if (!bFine && !bCoarse) {
                        vResult = false;
                    }
                }
                else {
                    vResult = bLoc;
                }
            }
            else if (permission.equals("RECORD_AUDIO")) {
                if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, instance.activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    vResult = false;
                }
            }
            else if (permission.equals("WRITE_EXTERNAL_STORAGE")) {
                if (pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, instance.activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    vResult = false;
                }
            }
            else if (permission.equals("READ_PHONE_STATE")) {
                if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, instance.activity.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    vResult = false;
                }
            }
            // Any denied check starts a permission trace through SDKService.
            if (!vResult) {
                // 如果没有被授权，这里发起埋点
                SDKService.instance.OnTraceRequestPermissionStart();
            }

            return vResult;
        }
        Log.e(TAG, "curr instance or activity is null.check it!");
        return false;
    }

    /**
     * 判断定位服务是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public static boolean isLocServiceEnable(Context context) {
        // Returns true if either the GPS or the network provider is enabled.
        LocationManager locationManager
                = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gps || network) {
            return true;
        }

        return false;
    }

    /**
     * Records the end of the permission trace, then opens the app's own details page in settings.
     */
    private static void JumpToSettingsPage() {
        if (instance != null && instance.activity != null) {
            // 发起权限埋点
            SDKService.instance.OnTraceRequestPermissionFinish();
            // 如果没有授权，打开settings，请求授权
            Intent intent = new Intent();
            // NEW_TASK is added so the settings screen opens as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // API 9 and later use the app details settings action with a package URI; older levels
            // name the settings component directly.
            if (Build.VERSION.SDK_INT >= 9) {
                intent
                        .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package",
                        instance.activity.getPackageName(), null));
            } else if (Build.VERSION.SDK_INT <= 8) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.android.settings",
                        "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName",
                        instance.activity.getPackageName());
            }
            instance.activity.startActivity(intent);
        } else {
            Log.e(TAG, "curr instance or activity is null.check it!");
        }
    }


    /**
     * Always returns an empty string.
     */
    private String getMyUUID(){
        return "";
    }

}
