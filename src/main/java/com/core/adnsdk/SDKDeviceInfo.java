/*
 * Gathers device, app, network and advertising details for the SDK and hands them out through
 * getters. The constructor takes a snapshot (location, package and version, carrier codes,
 * language, screen metrics, telephony and Wi-Fi identifiers, tablet flag, a derived UUID and an IP
 * address). It also starts two background jobs: a thread that hashes the installed-app list and a
 * GetGAIdTask that fills in the advertising id and limit-ad-tracking flag. The context is held
 * only weakly, so getters needing live data re-read it while the context is alive and otherwise
 * fall back to cached fields. getLatestVersion stands apart and reports the newest release tag
 * through VersionListener.
 */
package com.core.adnsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDKDeviceInfo {
    private static final String TAG = "SDKDeviceInfo";
    private String packageName = null;
    private String appName = null;
    private String versionName = null;
    private String versionCode = null;
    private String networkOperatorName = null;
    private String networkOperatorMNC = null;
    private String networkOperatorMCC = null;
    /**
     * Seeded by the constructor and replaced by getLocation only when a fresh fix is found, so a
     * stale fix is still reported when no provider currently has one.
     */
    private Location lastKnownLocation = null;
    private String language = null;
    /**
     * Stays false until GetGAIdTask reports otherwise; getDnt exposes it as the text "true" or
     * "false".
     */
    private boolean isLimitAdTrackingEnabled = false;
    /**
     * Filled asynchronously by GetGAIdTask and forced back to null when the user has limited ad
     * tracking, so callers must expect null even after the task finishes.
     */
    private String advertisingInfoId = null;
    private android.net.ConnectivityManager connectivityManager = null;
    /**
     * Both screen fields start from resource DisplayMetrics in the constructor and are overwritten
     * with Display.getSize values whenever getCurrentScreenWidth or getCurrentScreenHeight runs
     * with a live context.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Only set by getResourceDisplayWidth/Height; each stays 0 until one of those runs with a live
     * context.
     */
    private int resourceDisplayWidth;
    private int resourceDisplayHeight;
    private float screenDensity;
    private int orientation;

    private float dpToPxRatio;

    private String imei = null;
    private String imsi = null;
    private String wifiMac = null;

    /**
     * Written by the constructor's background thread and by getChecksum, so it may still be null
     * right after construction.
     */
    private String checksum = null;

    /**
     * Weak so this object does not keep the context alive; every live lookup must check get() for
     * null and fall back to cached fields.
     */
    private WeakReference<Context> weakContext = null;

    private boolean isTablet = false;
    private String androidId = null;

    /**
     * UUID derived in the constructor from the hashes of the Android id, IMEI and Wi-Fi MAC; null
     * if any step before it throws.
     */
    private String uniqueId = null;
    private String ip = null;

    public SDKDeviceInfo(Context context) {
        this.weakContext = new WeakReference<Context>(context);
        // Location lookup sits in its own try so a missing service or permission only clears the
        // fix and does not skip the rest of the snapshot.
        try {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = locationManager.getBestProvider(new Criteria(), true);
            if (locationProvider != null) {
                this.lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
            }
        } catch (Exception e) {
            this.lastKnownLocation = null;
        }

        // Any exception in this block aborts every remaining step, leaving later fields
        // (identifiers, uniqueId, ip, checksum) at their defaults.
        try {
            this.connectivityManager = (android.net.ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            this.packageName = context.getPackageName();
            this.versionName = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(),0).versionName;
            this.versionCode = String.valueOf(context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            this.appName = getAppLabel(context);
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            this.networkOperatorName = manager.getNetworkOperatorName();
            String networkOperator = manager.getNetworkOperator();
            // Operator is an MCC+MNC digit string; e.g. "46692" gives MCC "466" and MNC "92". When
            // it is empty, as with no registered network, both codes stay null.
            if (!networkOperator.isEmpty()) {
                this.networkOperatorMCC = networkOperator.substring(0, 3);
                this.networkOperatorMNC = networkOperator.substring(3);
            }

            this.language = context.getResources().getConfiguration().locale.getLanguage();

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            screenDensity = displayMetrics.density;

            this.orientation = getOrientation(context);

            // densityDpi is relative to the 160 dpi baseline, so a 480 dpi screen gives a ratio of
            // 3.0.
            this.dpToPxRatio = context.getResources().getDisplayMetrics().densityDpi / 160f;

            // These private lookups return an empty string instead of null on missing permission
            // or failure, which the uniqueId hashing below relies on.
            imei = getIMEI(context);
            imsi = getIMSI(context);
            wifiMac = getWifiMac(context);

            isTablet = isTablet(context);

            androidId = getAndroidId(context);

            // The high 64 bits come from the Android id hash; the low 64 bits put the IMEI hash in
            // the upper 32 bits and OR in the Wi-Fi MAC hash, so the id changes whenever any of
            // the three changes.
            uniqueId = new UUID(androidId.hashCode(), (long) imei.hashCode() << 32 | wifiMac.hashCode()).toString();

            ip = getIPAddress(context);

            // Compute the installed-apps checksum off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // getChecksum() does not wait for this thread; it recomputes on the caller's
                    // thread, so this only pre-fills the field.
                    checksum = getChecksum(context);
                }
            }).start();


        } catch (Exception e) {
            VLog.e(TAG, "Constructor: error = " + Utils.getExceptionCallStack(e));
        }

        if (this.advertisingInfoId == null) {
            // The advertising id is never set at this point, so the lookup always starts here; its
            // results arrive later on the worker thread.
            new GetGAIdTask(context, null).execute();
        }
    }

    /**
     * Counts a device as a tablet when its physical diagonal is at least 7 inches or, failing
     * that, when its configuration is large or xlarge; any exception yields false.
     */
    @SuppressWarnings("deprecation")
    private boolean isTablet(Context context) {
        boolean isTablet = false;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Pixels divided by dots per inch gives physical inches; e.g. 1080x1920 at 480 dpi on
            // both axes is 2.25 by 4.0 inches, a diagonal near 4.59, so the size-class check
            // decides.
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double diagonalInches = Math.sqrt(Math.pow(widthInches, 2.0) + Math.pow(heightInches, 2.0));
            if (diagonalInches >= 7.0) {
                isTablet = true;
            } else {
                // Below 7 inches, a device still counts as a tablet when its configuration reports
                // the large or xlarge size class.
                boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
                boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
                isTablet = (xlarge || large);
            }
        } catch (Exception e) {
            VLog.e(TAG, "isTablet: error = " + Utils.getExceptionCallStack(e));
        }

        return isTablet;
    }

    /**
     * Joins the Build fields into a semicolon-separated "KEY/value" string after the "android"
     * prefix.
     */
    public String getUA() {
        String ua = "android";

        ua += ";MANUFACTURER/" + Build.MANUFACTURER;
        ua += ";MODEL/" + Build.MODEL;
        ua += ";BOARD/" + Build.BOARD;
        ua += ";BRAND/" + Build.BRAND;
        ua += ";DEVICE/" + Build.DEVICE;
        ua += ";HARDWARE/" + Build.HARDWARE;
        ua += ";PRODUCT/" + Build.PRODUCT;

        return ua;
    }

    /**
     * Return the hardware serial number
     */
    public String getSerial() {
       return Build.SERIAL;
    }

    /**
     * Returns (longitude, latitude) in that order, or null when the context is gone or no fix has
     * ever been seen.
     */
    public Pair<Double, Double> getLocation() {
        Pair<Double, Double> ret = null;
        if (weakContext.get() == null) {
            return ret;
        }

        try {
            Location location = null;
            LocationManager locationManager = (LocationManager)weakContext.get().getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = locationManager.getBestProvider(new Criteria(), true);
            if (locationProvider != null) {
                location = locationManager.getLastKnownLocation(locationProvider);
            }

            if (location != null) {
                lastKnownLocation = location;
            }
        } catch (Exception e) {
            // A failed refresh is only logged; the cached fix from earlier is still used below.
            VLog.e(TAG, "getLocationJSON: error = " + Utils.getExceptionCallStack(e));
        }

        try {
            if (lastKnownLocation != null) {
                ret = new Pair<Double, Double>(lastKnownLocation.getLongitude(), lastKnownLocation.getLatitude());
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Recomputes on every call. If the context has been collected, the private overload yields an
     * empty string and that empty string replaces the cached value.
     */
    public String getChecksum() {
        if (weakContext == null) {
            return this.checksum;
        }
        this.checksum = getChecksum(weakContext.get());
        return this.checksum;
    }

    /**
     * Hashes the JSON text of Utils.getInstalledApps with Utils.getMd5, so the value changes
     * whenever that list's content or order changes.
     */
    private String getChecksum(Context context) {
        if (context == null) {
            return "";
        }
        JSONArray installedApps = Utils.getInstalledApps(context);
        this.checksum = Utils.getMd5(installedApps.toString());
        return this.checksum;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public String getAndroidId() {
        return this.androidId;
    }

    public String getOSName() {
        return "android";
    }


    /**
     * A release string starting with a non-digit, as preview builds may report, is replaced by
     * "99.9" so it still sorts as a number; an empty string passes through unchanged.
     */
    public String getOSVersion() {
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion.length() >= 1 && !Character.isDigit(osVersion.charAt(0))) {
            osVersion = "99.9";
        }
        return osVersion;
    }

    /**
     * API level as a decimal string, e.g. "23".
     */
    public String getSDKVersion() {
        return String.format("%d", Build.VERSION.SDK_INT);
    }

    public String getCarrier() {
        return this.networkOperatorName;
    }

    /***
     * Mobile Network Code (MNC)
     */
    public String getCarrierMNC() {
        return this.networkOperatorMNC;
    }

    /***
     * Mobile Country Code (MCC)
     */
    public String getCarrierMCC() {
        return this.networkOperatorMCC;
    }

    /**
     * DNT (Do not track) from advertising profile
     */
    public String getDnt() {
        return String.valueOf(this.isLimitAdTrackingEnabled);
    }

    /**
     * Advertising ID from advertising profile
     */
    public String getAdvertisingId() {
        return this.advertisingInfoId;
    }

    public interface GAIdTaskListener {
        void onFinished();
    }

    /**
     * Starts a lookup only when the context is alive and no id is cached; otherwise the listener
     * runs at once on the calling thread. With ad tracking limited the id stays null, so each call
     * repeats the lookup.
     */
    public void getAdvertisingIdAsync(GAIdTaskListener listener) {
        Context context = this.weakContext.get();
        if (context != null && this.advertisingInfoId == null) {
            new GetGAIdTask(context, listener).execute();
        } else {
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    public String getLanguage() {
        return this.language;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public String getVersionCode() {
        return this.versionCode;
    }

    /**
     * Get the connection type name
     */
    public String getConnectionTypeName() {
        NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (activeNetworkInfo.getType() == android.net.ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }

            if (activeNetworkInfo.getType() == android.net.ConnectivityManager.TYPE_ETHERNET) {
                return "ethernet";
            }

            if (activeNetworkInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
                int networkType = activeNetworkInfo.getSubtype();
                VLog.d(TAG, "network subtype = " + networkType);
                // Subtypes are grouped by radio generation; LTE alone maps to "4G", and any
                // subtype not listed, including newer ones, falls to "Unknown".
                switch(networkType)
                {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "3G";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "4G";

                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "2G";

                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return "Unknown";
                }

            }
            return "Unknown";
        }
        return "Unavailable";
    }

    /**
     * Maps only portrait and landscape; undefined or other values, including the 0 returned once
     * the context is gone, give an empty string.
     */
    public String getOrientationText() {
        int ori = getOrientation();
        switch (ori) {
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            default:
                return "";
        }
    }

    /**
     * Reads the live configuration each time. Once the context is collected the private overload
     * returns 0, and that 0 is stored as the orientation.
     */
    public int getOrientation() {
        if (this.weakContext == null) {
            return this.orientation;
        }
        this.orientation = getOrientation(this.weakContext.get());
        return this.orientation;
    }

    private int getOrientation(Context context) {
        if (context == null) {
            return 0;
        }
        this.orientation = context.getResources().getConfiguration().orientation;
        return this.orientation;
    }

    public float getScreenDensity() {
        return this.screenDensity;
    }

    /**
     * Display.getSize can differ from resource DisplayMetrics (getScreenWidth's initial source).
     * Both dimensions are refreshed together, and with no live context the last cached value is
     * returned.
     */
    public int getCurrentScreenWidth() {
        if (this.weakContext != null && this.weakContext.get() != null) {
            WindowManager wm = (WindowManager) this.weakContext.get().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }

        return this.screenWidth;
    }
    public int getCurrentScreenHeight() {
        if (this.weakContext != null && this.weakContext.get() != null) {
            WindowManager wm = (WindowManager) this.weakContext.get().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        }

        return this.screenHeight;
    }

    /**
     * Refreshes both resource dimensions from DisplayMetrics; with no live context the cached
     * value, initially 0, is returned.
     */
    public int getResourceDisplayWidth() {
        if (this.weakContext != null && this.weakContext.get() != null) {
            DisplayMetrics displayMetrics = this.weakContext.get().getResources().getDisplayMetrics();
            this.resourceDisplayWidth = displayMetrics.widthPixels;
            this.resourceDisplayHeight = displayMetrics.heightPixels;
        }

        return this.resourceDisplayWidth;
    }

    public int getResourceDisplayHeight() {
        if (this.weakContext != null && this.weakContext.get() != null) {
            DisplayMetrics displayMetrics = this.weakContext.get().getResources().getDisplayMetrics();
            this.resourceDisplayWidth = displayMetrics.widthPixels;
            this.resourceDisplayHeight = displayMetrics.heightPixels;
        }

        return this.resourceDisplayHeight;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }
    public int getScreenHeight() {
        return this.screenHeight;
    }

    public float getDpToPxRatio() {
        return this.dpToPxRatio;
    }

    /** Returns the consumer friendly device name */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            if (manufacturer.equalsIgnoreCase("HTC")) {
                return "HTC " + model;
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
    }

    public String getDeviceManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return capitalize(manufacturer);
    }

    /**
     * Upper-cases the first letter of the string and the first letter after each whitespace,
     * leaving other characters alone; e.g. "samsung galaxy" gives "Samsung Galaxy" and "1abc"
     * gives "1Abc".
     */
    private String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;
        String phr = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phr += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phr += c;
        }
        return phr;
    }

    /**
     * Returns the cached value when non-empty; otherwise queries again, so a permission granted
     * after construction is picked up on a later call.
     */
    public String getIMSI() {
        if (weakContext.get() == null) return imsi;
        if (!TextUtils.isEmpty(imsi)) return imsi;
        return getIMSI(weakContext.get());
    }

    private String getIMSI(Context context) {
        if (context == null) {
            return "";
        }
        // Reset first so that a missing permission or a thrown exception leaves an empty string
        // rather than an older value.
        imsi = "";

        try {
            // Without READ_PHONE_STATE the telephony calls are skipped and the result stays empty.
            int perm = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                imsi = tm.getSubscriberId();
                if (TextUtils.isEmpty(imsi)) {
                    imsi = "";
                }
            }
        }catch(Exception e) {
            VLog.e(TAG, "getIMSI: error = " + Utils.getExceptionCallStack(e));
        }

        return imsi;
    }

    /**
     * Same caching rule as getIMSI: a non-empty cached IMEI is returned as is, an empty one
     * triggers a fresh query.
     */
    public String getIMEI() {
        if (weakContext == null) return imei;
        if (!TextUtils.isEmpty(imei)) return imei;

        return getIMEI(weakContext.get());
    }

    private String getIMEI(Context context) {
        if (context == null) {
            return "";
        }
        imei = "";
        try {
            int perm = context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
                if (TextUtils.isEmpty(imei)) {
                    imei = "";
                }
            }
        }catch(Exception e) {
            VLog.e(TAG, "getIMEI: error = " + Utils.getExceptionCallStack(e));
        }

        return imei;
    }

    public String getWifiMac() {
        if (weakContext.get() == null) return wifiMac;
        if (!TextUtils.isEmpty(wifiMac)) return wifiMac;

        return getWifiMac(weakContext.get());
    }

    /**
     * Requires ACCESS_WIFI_STATE; otherwise, or when the reported address is empty, it yields an
     * empty string.
     */
    private String getWifiMac(Context context) {
        if (context == null) {
            return "";
        }
        wifiMac = "";
        try {
            int perm = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                wifiMac = wm.getConnectionInfo().getMacAddress();
                if (TextUtils.isEmpty(wifiMac)) {
                    wifiMac = "";
                }
            }
        }catch(Exception e) {
            VLog.e(TAG, "getWifiMac: error = " + Utils.getExceptionCallStack(e));
        }

        return wifiMac;
    }

    public String getIPAddress() {
        if (weakContext.get() == null) return ip;
        if (!TextUtils.isEmpty(ip)) return ip;

        return getIPAddress(weakContext.get());
    }

    private String getIPAddress(Context context) {
        if (context == null) {
            return "0.0.0.0";
        }

        try {
            WifiManager wifiMan = (WifiManager) context.getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            long wifiIp = wifiInfo.getIpAddress();
            if (wifiIp != 0) {
                return String.format("%d.%d.%d.%d", wifiIp & 0xff, wifiIp >> 8 & 0xff, wifiIp >> 16 & 0xff, wifiIp >> 24 & 0xff);
            }
            // No Wi-Fi address: use the first non-loopback interface address
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
            return "0.0.0.0";
        } catch (Exception e) {
            VLog.e(TAG, "getIPAddress: error = " + Utils.getExceptionCallStack(e));
            return "0.0.0.0";
        }
    }

    /**
     * Returns the platform's per-device Android id; a null result makes the uniqueId step in the
     * constructor throw and stop the snapshot there.
     */
    private String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isTablet() {
        return this.isTablet;
    }

    public String getDeviceType() {
        return this.isTablet ? "tablet" : "phone";
    }

    /**
     * Queries telephony live on each call; a collected context or any exception reports not
     * roaming.
     */
    public boolean isNetworkRoaming() {
        if (weakContext.get() == null) return false;

        try {
            TelephonyManager tm = (TelephonyManager)weakContext.get().getSystemService(Context.TELEPHONY_SERVICE);
            return tm.isNetworkRoaming();
        } catch(Exception e) {
            VLog.e(TAG, "isNetworkRoaming: error = " + Utils.getExceptionCallStack(e));
            return false;
        }
    }

    //timezone offset from utc time
    public double getTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        // Standard time, in hours: a short display name ("GMT", "PST") may carry no offset to parse.
        return timeZone.getRawOffset() / 3600000.0;
    }

    /**
     * TimeUnit conversion truncates toward zero, so a 5.5-hour offset becomes 5 and a -3.5-hour
     * offset becomes -3.
     */
    public long getTimeZoneLong() {
        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        int gmtOffset = timeZone.getRawOffset();
        return TimeUnit.HOURS.convert(gmtOffset, TimeUnit.MILLISECONDS);
    }

    /**
     * Falls back to "Unknown" when the package cannot be resolved; the label is cast to String, so
     * a styled label would not fit that cast.
     */
    public String getAppLabel(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
    }

    /**
     * Runs the advertising-id query on a worker thread because the Play services client must not
     * be called on the main thread, then reports back on the main thread.
     */
    private class GetGAIdTask extends AsyncTask<Void, Void, Void> {
        Context mContext;
        final GAIdTaskListener mListener;

        GetGAIdTask(Context context, GAIdTaskListener listener) {
            mContext = context;
            mListener = listener;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                String advertisingInfoId = adInfo.getId();
                boolean isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
                // When tracking is limited, the id is dropped and only the flag is kept; on any
                // caught failure both fields keep their previous values.
                if (!isLimitAdTrackingEnabled) {
                    SDKDeviceInfo.this.advertisingInfoId = advertisingInfoId;
                    SDKDeviceInfo.this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
                } else {
                    SDKDeviceInfo.this.advertisingInfoId = null;
                    SDKDeviceInfo.this.isLimitAdTrackingEnabled = true;
                }
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
                VLog.e(TAG, "Failed to get the advertising Info: " + e.toString());
            } catch (GooglePlayServicesRepairableException e) {
                VLog.e(TAG, "Failed to initialize Google play Services: " + e.toString());
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                VLog.e(TAG, "Failed to initialize Google play Services: " + e.toString());
            } catch (IllegalStateException e) {
                VLog.e(TAG, "Failed to get the GAID: " + e.toString());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // Drops the context reference once the query is done, so the finished task no longer
            // holds it; the listener then runs on the main thread.
            mContext = null;
            if (mListener != null) {
                mListener.onFinished();
            }
        }
    }

    public interface VersionListener {
        void onFinished(String version);
        void onFailed(String error);
    }

    /**
     * Fetches the latest release JSON and reports its "tag_name". The endpoint can be overridden
     * by the "adn.release" system property.
     */
    public void getLatestVersion(Context context, final VersionListener listener) {
        String strUrl = System.getProperty("adn.release", "https://api.github.com/repos/example-vendor/android-sdk/releases/latest");
        RequestClient.get(context, strUrl, "ExampleAds", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString yields an empty string when "tag_name" is absent, so success can
                // report an empty version.
                String version = response.optString("tag_name");
                if (listener != null) {
                    listener.onFinished(version);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                if (listener != null) {
                    // Both failure overloads report null as the error, so the listener cannot tell
                    // failures apart.
                    listener.onFailed(null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (listener != null) {
                    listener.onFailed(null);
                }
            }
        });
    }
}
