/*
 * Static helpers for the ads code. They supply device and locale facts for requests (advertising
 * ID, OS version, network type, language), convert dp to pixels, size interstitial images, decode
 * bitmaps from Base64 or raw bytes, build SHA-1 and MD5 hex digests, and check for or launch
 * installed apps. Most methods are stateless. The two static fields are the only shared state:
 * advertisingId caches the first advertising ID that is found, and checkInstall is set to "1" when
 * launchApplication opens an installed app.
 */
package com.caldaza.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {
    /**
     * Package-visible flag; this class only ever writes "1" to it, in launchApplication, and never
     * resets it.
     */
    static String checkInstall = "";
    /**
     * Cache for getAdvertisingID; it stays empty until a lookup succeeds, so a failed lookup is
     * tried again on the next call.
     */
    private static String advertisingId = "";

    /**
     * Returns the cached ID when present; otherwise runs the lookup on a new thread and joins it,
     * so the caller still blocks until the lookup ends. The lookup runs off the calling thread
     * because the Play services client refuses calls on the main thread. If the lookup throws or
     * the join is interrupted, the current cached value, usually "", is returned.
     */
    public static String getAdvertisingID(final Context context) {
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    Log.i("Google Advertising id:", "GA ID :" + id);
                    advertisingId = id;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return advertisingId;
    }

    /**
     * Prefixes the release string, so a device reporting "13" yields "android-13".
     */
    public static String getVersionOS(Context context) {
        final String version = Build.VERSION.RELEASE;
        Log.d("version OS :", "version OS :" + version);
        return "android-" + version;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density against the 160 dpi baseline. For example, at 320 dpi, 10 dp
        // gives 20 px.
        return Math.round(dp * ((float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns the active network's type name in lower case, such as "wifi" or "mobile", or "" when
     * no network is active; Locale.ROOT keeps the lowercasing the same under every device locale.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) return activeNetwork.getTypeName().toLowerCase(Locale.ROOT);
        return "";
    }

    /**
     * Returns only the language code of the default locale, such as "en"; the country part is
     * dropped.
     */
    public static String getLanguage(Context context) {
        String language =  Locale.getDefault().getLanguage();
        Log.d("language device :", "language device :" + language);
        return language;
    }

    public static Bitmap decodeBase64(String input) {
        // The result is null when the decoded bytes are not an image.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Hashes the bytes of input in the platform default charset with SHA-1 and returns 40
     * lowercase hex characters, or null when SHA-1 is unavailable.
     */
    public static String getSHACheckSum(String input) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA1");
            byte[] result = sha.digest(input.getBytes());

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < result.length; i++) {
                // Adding 0x100 forces three hex digits so substring(1) keeps two, leading zero
                // included: byte 0x0a gives 10 + 256 = 266, then "10a", then "0a".
                hexString.append(Integer.toString((result[i] & 0xff)
                        + 0x100, 16).substring(1));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the MD5 of the whole array as 32 lowercase hex characters, or null when
     * unhashedBytes is null or MD5 is unavailable.
     */
    public static String getMD5CheckSumFromByteArray(byte[] unhashedBytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(unhashedBytes, 0, unhashedBytes.length);
            byte[] hashedBytes = digest.digest();
            // Signum 1 reads the hash as a positive number, so a first byte with its high bit set
            // does not make the value negative.
            BigInteger bigInt = new BigInteger(1, hashedBytes);
            // The second digest() call hashes nothing after the reset, and only its length, 16, is
            // used: 16 << 1 builds the format "%032x", which pads with leading zeros to a full 32
            // digits.
            return String.format("%0" + (digest.digest().length << 1) + "x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Returns {width, height} in pixels that fit the bitmap, with its aspect ratio kept, into the
     * screen minus 52 dp at top and at bottom; in portrait a further 30 dp per side comes off the
     * binding dimension.
     */
    public static float[] getProperSizeForIntertitialImage(Context context, Bitmap bitmap) {
        float[] results = new float[2];
        float density = DeviceUtils.getDensity(context);
        float screenWidthInPixel = DeviceUtils.getScreenWidthInPixels(context);
        float screenHeightInPixel = DeviceUtils.getScreenHeightInPixels(context)
                - (52.0f * 2.0f * density);

        final float screenRatio = screenWidthInPixel / screenHeightInPixel;
        final float imageRatio = (float) bitmap.getWidth() / bitmap.getHeight();

        if (DeviceUtils.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("portrait", "portrait");
            // An image narrower than the area is bound by height: with density 2 on a 1080x1920
            // screen the area is 1080x1712, ratio about 0.63, so a 500x1000 image (0.5) gets
            // height 1712 - 120 = 1592 and width 796.
            if (imageRatio < screenRatio) {
                final float displayImageHeight = screenHeightInPixel - (30.0f * 2.0f * density);
                float displayImageWidth = imageRatio * displayImageHeight;
                results[0] = displayImageWidth;
                results[1] = displayImageHeight;
            } else {
                // Otherwise width binds: the same screen with a 1000x500 image gives width 1080 -
                // 120 = 960 and height 480.
                float displayImageWidth = screenWidthInPixel - (30.0f * 2.0f * density);
                float displayImageHeight = displayImageWidth / imageRatio;
                results[0] = displayImageWidth;
                results[1] = displayImageHeight;
            }
        } else {
            Log.d("landscape", "landscape");
            // Landscape uses the same ratio test but fills the area edge to edge, with no side
            // margin.
            if (imageRatio < screenRatio) {
                float displayImageHeight = screenHeightInPixel;
                float displayImageWidth = imageRatio * displayImageHeight;
                results[0] = displayImageWidth;
                results[1] = displayImageHeight;
            } else {
                float displayImageWidth = screenWidthInPixel;
                float displayImageHeight = displayImageWidth / imageRatio;
                results[0] = displayImageWidth;
                results[1] = displayImageHeight;
            }
        }
        return results;
    }

    /**
     * Only NameNotFoundException means not installed; any other exception from the package manager
     * goes to the caller.
     */
    public static boolean isPackageInstalled(Context context, String appPackage) {
        boolean install = true;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            install = false;
        }
        return install;
    }

    public static String getPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Opens the installed app directly when it has a launch intent; otherwise opens the link with
     * ACTION_VIEW.
     */
    public static void launchApplication(Activity context, String packageName, String link) {
        // Both checks are needed because an installed package may have no launcher activity, and
        // then the link is opened instead.
        if (Utils.isPackageInstalled(context, packageName)
                && context.getPackageManager().getLaunchIntentForPackage(packageName) != null) { //neu co package
            checkInstall = "1"; // co package

            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));// khong vao dc store ma mo thang ung dung
        } else {
            // Some installed app must handle the parsed link, or startActivity throws
            // ActivityNotFoundException.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
            context.startActivity(intent);
        }
    }

    /**
     * Returns null when the bytes are not a decodable image; imagedata must not be null because
     * its length is read.
     */
    public static Bitmap getBitmapfromBytes(byte[] imagedata) {
        return BitmapFactory.decodeByteArray(imagedata, 0, imagedata.length);
    }
}
