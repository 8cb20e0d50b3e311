/*
 * Stateless helpers the SDK shares: request signing and key sorting, time stamps, version
 * comparison, unit conversion, keyboard and link handling, and device and app facts read from
 * Android services. Many helpers that touch the system catch failures and fall back to an empty
 * string or a default instead of throwing. The one persisted value is a random device UUID kept in
 * the nb_utils_sp preferences.
 */
package com.belsano.helper.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import com.belsano.ui.toast.ToastUtil;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDK 工具方法
 */
public class NBUtils {
    /**
     * Preferences file that getSPUuid uses to keep the generated uuid.
     */
    private static final String SP_NAME = "nb_utils_sp";

    public static void log(String tag, String msg) {
        // Tags are prefixed with NB, so log("Passport", ...) logs under NBPassport.
        Log.d("NB" + tag, msg);
    }

    /**
     * HMAC-MD5 签名，返回小写十六进制
     */
    public static String HmacMd5(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes("UTF-8"))) {
                // b & 0xff turns the signed byte into 0..255 so %02x prints exactly two digits,
                // e.g. byte -1 becomes ff; a 16-byte MD5 tag therefore gives 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a null or empty key or a null data string, yields an empty
            // string instead of an exception.
            return "";
        }
    }

    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        // TreeMap orders keys by natural String order, so {b=2, a=1} iterates as a then b; a null
        // key makes the constructor throw NullPointerException.
        return new TreeMap<>(map);
    }

    public static long currentTimeStampSec() {
        return System.currentTimeMillis() / 1000;
    }

    public static String currentTimeStampFormatDay_() {
        // Eight digits, year then month then day, in the device's default time zone; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * 比较版本号，v1 较新返回正数，相同返回0
     */
    public static int compareVersion(String v1, String v2) {
        // Missing parts count as 0, so "1.0" equals "1"; "1.2" against "1.10" compares 2 with 10
        // and returns -1.
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseIntOrZero(a[i]) : 0;
            int y = i < b.length ? parseIntOrZero(b[i]) : 0;
            if (x != y) {
                // Only the first differing part decides, and the result here is always exactly 1
                // or -1.
                return x > y ? 1 : -1;
            }
        }
        return 0;
    }

    private static int parseIntOrZero(String s) {
        try {
            // Whitespace is trimmed first, so " 3 " parses to 3, while "3a" or an empty part falls
            // back to 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Every value becomes a string through optString, so nested objects are stored as their JSON
     * text; invalid or null input yields an empty Bundle.
     */
    public static Bundle parseJsonStringBundle(String json) {
        Bundle bundle = new Bundle();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, object.optString(key));
            }
        } catch (Exception ignored) {
        }
        return bundle;
    }

    public static float px2dp(int px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2px(float dp) {
        // Uses the system display density, not the app's; adding 0.5 before truncating rounds,
        // e.g. 10dp at density 2.75 is 27.5 + 0.5 = 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isPhoneNumber(String s) {
        // Accepts exactly eleven digits with a leading 1; null returns false.
        return s != null && s.matches("^1\\d{10}$");
    }

    /**
     * 隐藏手机号中间四位
     */
    public static String hidePhone4(String phone) {
        // Expects at least seven characters, or substring throws; for an eleven-digit number it
        // keeps the first three and last four digits and puts four asterisks in between.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public static void editTextGetFocus(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public static void hiddenKeyboard(Context context) {
        // Only an Activity with a focused view has a window token to hide the keyboard from; any
        // other context is ignored.
        if (context instanceof Activity && ((Activity) context).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void jumpUrl(Context context, String url) {
        // The url itself doubles as the toast text when nothing can open it.
        jumpUrl(context, url, url);
    }

    public static void jumpUrl(Context context, String url, String errMsg) {
        try {
            // A missing handler or any other start failure becomes a short centered toast instead
            // of a crash.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            ToastUtil.showShortToastCenter(errMsg);
        }
    }

    public static void openApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer; any start
        // failure is only logged.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            log("NBUtils", "openApk:" + e.getMessage());
        }
    }

    public static boolean isApkInDebug(Context context) {
        // True only when the app's ApplicationInfo carries the debuggable flag.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void webViewSet(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No service, no active network or a disconnected one all give none; every connected type
        // other than Wi-Fi reports mobile.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getBundleID(Context context) {
        return context.getPackageName();
    }

    public static String getVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing versionName and a lookup failure both return an empty string.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 渠道号：应用 meta-data 中的 NB_CHID
     */
    public static String getCHID(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA, without which metaData is not filled; a numeric
            // NB_CHID value comes back through toString.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128);
            Object chid = info.metaData == null ? null : info.metaData.get("NB_CHID");
            return chid == null ? "" : chid.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * meid selects getMeid and ignores slot; otherwise slot picks the SIM slot passed to getImei.
     * A missing permission, an unsupported API level, a null id or any other failure gives an
     * empty string.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getDeviceId(Context context, int slot, boolean meid) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = meid ? tm.getMeid() : tm.getImei(slot);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImei1(Context context) {
        return getDeviceId(context, 0, false);
    }

    public static String getImei2(Context context) {
        return getDeviceId(context, 1, false);
    }

    public static String getMeid(Context context) {
        return getDeviceId(context, 0, true);
    }

    /**
     * Android 6 起系统不再向应用提供真实MAC
     */
    public static String getMAC(Context context) {
        return "";
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // A null from Settings becomes an empty string.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 首次生成后保存的设备UUID
     */
    public static String getSPUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // The first call stores a random UUID and later calls return the stored one, so the value
        // stays the same until the app's data is cleared.
        if (uuid.isEmpty()) {
            uuid = getUUID();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getUa(Context context) {
        String ua = System.getProperty("http.agent");
        // When the http.agent system property is unset, the fallback is Android followed by the
        // release string.
        return ua == null ? "Android " + Build.VERSION.RELEASE : ua;
    }
}
