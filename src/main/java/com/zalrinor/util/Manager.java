/*
 * Central singleton for an Android app. Construction runs init, which loads or saves a device
 * identity in SharedPreferences, starts a five-thread pool, picks and creates a cache directory
 * tree, sorts the active network, and builds an HTTP client whose default headers carry identity
 * and version values. Most state is static and shared by every caller, so the static cache-path
 * getters only work after a constructor has stored the Context. shutDown saves the identity, stops
 * the pool and clears the singleton, so the next getInstance runs init again.
 */
package com.zalrinor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.zalrinor.appInfo.Identify;
import com.zalrinor.net.ApacheClient;
import com.zalrinor.net.HttpClient;
import com.zalrinor.net.NetConstant;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicHeader;

public class Manager {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; below this free space on external storage,
     * getCACHE_HOME_PATH falls back to internal locations.
     */
    private static final long LOW_STORAGE_THRESHOLD = 5 * 1024 * 1024;
    /**
     * Set by getInstance and reset to null by shutDown.
     */
    public static Manager instance;
    /**
     * Set to false by initCacheFile when the cache home directory cannot be created; nothing here
     * sets it back to true.
     */
    public static boolean useNetCache = true;
    public static boolean useProxy = false;
    public static String netProxy = "";
    public static String CACHE_HOME_PATH = "";
    public static SharedPreferences fileSp;
    public static SharedPreferences.Editor fileSpEditor;
    /**
     * Holds the "identify" and "version_mini" entries; the editor below is shared by every method
     * that writes them.
     */
    public static SharedPreferences appInfoSp;
    public static SharedPreferences.Editor appInfoSpEditor;
    public static Identify identify;
    /**
     * A fixed pool of five threads created in init, not a single thread.
     */
    public static ExecutorService singleThread;
    @SuppressWarnings("static-access")
    public String APPSERRET;

    /**
     * Static, so each construction replaces it for all static helpers.
     */
    private static Context context;
    private int netWork = -1; // -1:none; otherwise the network type, for mobile
                              // refined by APN: 3:cmnet;4:cmwap;5:3gnet;
                              // 6:3gwap;7:ctnet;8:ctwap; 0:other net
    private long thisOpen = System.currentTimeMillis();

    /**
     * Names relative to the cache home, joined to it by the getCACHE_*_DIR getters.
     */
    private static String CACHE_IMAGE_DIR = "/image/";
    private static String CACHE_APK_DIR = "/apk/";
    private static String CACHE_DATA_DIR = "/data/";

    public Manager(Context ctx) {
        context = ctx;
        init();
    }

    /**
     * Storing a non-empty path before init makes getCACHE_HOME_PATH use it as given instead of
     * choosing one.
     */
    public Manager(Context ctx, String cacheHomePath) {
        context = ctx;
        CACHE_HOME_PATH = cacheHomePath;
        init();
    }

    /**
     * ctx is only used on the first call; later calls return the existing instance whatever
     * Context is passed.
     */
    public static Manager getInstance(Context ctx) {
        if (instance == null)
            instance = new Manager(ctx);
        return instance;
    }

    /**
     * cacheHomePath is ignored once an instance exists.
     */
    public static Manager getInstance(Context ctx, String cacheHomePath) {
        if (instance == null) {
            instance = new Manager(ctx, cacheHomePath);
        }
        return instance;
    }

    /**
     * Order matters: the preferences must exist before checkIdentify reads them, and identify must
     * be restored before initHttpClient copies its values into headers.
     */
    private void init() {
        MLog.e("init", "init");
        fileSp = context
                .getSharedPreferences("sp_fileCache", Context.MODE_PRIVATE);
        fileSpEditor = fileSp.edit();
        appInfoSp = context.getSharedPreferences("sp_appInfo",
                Context.MODE_PRIVATE);
        appInfoSpEditor = appInfoSp.edit();
        identify = new Identify(context);

        singleThread = Executors.newFixedThreadPool(5);
        checkIdentify();
        initCacheFile();
        checkNetWork();
        // The client built here is discarded; getClient builds a new one on each call.
        initHttpClient();
    }

    /**
     * Needs identify set by init, or the header calls fail. The Key header is the StringUtil.MD5
     * of the device id followed by a fixed suffix.
     */
    private static HttpClient initHttpClient() {
        HttpClient httpClient = new ApacheClient();
        httpClient.setDefaultHeaders(
                new BasicHeader("uid", String.valueOf(NetConstant.VERSION
                        .getVersionId())),
                new BasicHeader("pid", String.valueOf(NetConstant.VERSION
                        .getPid())),
                new BasicHeader("ver", NetConstant.VERSION.getVer()),
                new BasicHeader("mid", String.valueOf(identify.getMid())),
                new BasicHeader("Did", identify.getDid()),
                new BasicHeader("sid", identify.getSid()),
                new BasicHeader("Key", StringUtil.MD5(identify.getDid()
                        + "KEY_SALT_PLACEHOLDER")), new BasicHeader("tripledes", "100"));
        ((ApacheClient) httpClient).init();
        return httpClient;
    }

    /**
     * For a mobile network, the APN text is lowercased and trimmed, then matched by prefix: "
     * CMWAP" becomes "cmwap", which gives NET_TYPE_CMWAP with the proxy on. Other network types
     * keep the ConnectivityManager type number.
     */
    private void checkNetWork() {
        ConnectivityManager ccm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, netWork keeps its previous value, which is -1 on a new instance.
        // The proxy is set again below only for a WAP network.
        useProxy = false;
        netProxy = "";
        NetworkInfo networkInfo = ccm.getActiveNetworkInfo();
        if (networkInfo != null) {
            netWork = networkInfo.getType();
            if (netWork == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = networkInfo.getExtraInfo();
                // Null extra info becomes "", which matches no prefix and ends in NET_TYPE_MOBILE.
                String apn = extraInfo == null ? "" : extraInfo.toLowerCase().trim();
                // Only the cmwap and 3gwap branches turn on useProxy; callers read it through
                // isUseProxy and getNetProxy.
                if (apn.startsWith("cmwap")) {
                    netWork = NetConstant.NET_TYPE_CMWAP;
                    useProxy = true;
                    netProxy = "http://10.0.0.172";
                } else if (apn.startsWith("cmnet")) {
                    netWork = NetConstant.NET_TYPE_CMNET;
                } else if (apn.startsWith("3gwap")) {
                    netWork = NetConstant.NET_TYPE_3GWAP;
                    useProxy = true;
                    netProxy = "http://10.0.0.172";
                } else if (apn.startsWith("3gnet")) {
                    netWork = NetConstant.NET_TYPE_3GNET;
                } else if (apn.startsWith("ctwap")) {
                    netWork = NetConstant.NET_TYPE_CTWAP;
                } else if (apn.startsWith("ctnet")) {
                    netWork = NetConstant.NET_TYPE_CTNET;
                } else {
                    netWork = NetConstant.NET_TYPE_MOBILE;
                }
            }
        }
    }

    /**
     * A stored identity is loaded into identify; otherwise the freshly built one is saved, so
     * later launches reuse its values.
     */
    public void checkIdentify() {
        String content = appInfoSp.getString("identify", null);
        if (content != null) {
            identify.fromString(content);
            return;
        }
        appInfoSpEditor.putString("identify", identify.toString());
        appInfoSpEditor.commit();
    }

    /**
     * If the home directory cannot be made, the net cache is turned off and the subdirectories and
     * the expiry sweep are skipped.
     */
    private void initCacheFile() {
        String cacheHomePath = getCACHE_HOME_PATH();

        MLog.e("initCacheFile", "cacheHomePath:" + cacheHomePath);
        File cacheHomeFileDir = new File(cacheHomePath);
        if (!cacheHomeFileDir.exists()) {
            boolean isSucc = cacheHomeFileDir.mkdir();
            if (!isSucc) {
                MLog.e("initCacheFile", "error!");
                useNetCache = false;
                return;
            }
            cacheHomeFileDir.mkdirs();
        }
        String cacheImagePath = getCACHE_IMAGE_DIR();
        File cacheImageFileDir = new File(cacheImagePath);
        if (!cacheImageFileDir.exists())
            cacheImageFileDir.mkdirs();
        String cacheApkPath = getCACHE_APK_DIR();
        File cacheApkFileDir = new File(cacheApkPath);
        if (!cacheApkFileDir.exists())
            cacheApkFileDir.mkdirs();
        String cacheDataFilePath = getCACHE_DATA_DIR();
        File cacheDataFileDir = new File(cacheDataFilePath);
        if (!cacheDataFileDir.exists())
            cacheDataFileDir.mkdirs();
        MLog.e("initCacheFile", "ok!");
        // The sweep runs only after the directories exist.
        deleteExpiredFileCache();
    }

    /**
     * Deletes the plain files directly in the home directory, keeping its subdirectories, and
     * every entry in the image and data directories. The apk directory is left alone. It then
     * clears fileSp, and returns false if any step throws.
     */
    public static boolean deleteFileCache() {
        try {
            File homeFile = new File(getCACHE_HOME_PATH());
            File cacheImageFile = new File(getCACHE_IMAGE_DIR());
            File cacheDataFile = new File(getCACHE_DATA_DIR());
            if (homeFile.exists()) {
                File[] files = homeFile.listFiles();
                for (File file : files) {
                    if (file.isFile())
                        file.delete();
                }
            }
            if (cacheImageFile.exists()) {
                File[] files = cacheImageFile.listFiles();
                for (File file : files)
                    file.delete();
            }
            if (cacheDataFile.exists()) {
                File[] files = cacheDataFile.listFiles();
                for (File file : files)
                    file.delete();
            }
            MLog.e("Manager", "clear cache");
            fileSpEditor.clear();
            fileSpEditor.commit();
            System.gc();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Chosen once and then kept in the static field; an empty string counts as unset. With package
     * "a.b.demo" and at least 5 MiB free on mounted external storage, the path is the external
     * root plus "/demo". Otherwise it is the internal cache directory with a trailing slash, then
     * "system/app/demo". If none applies it stays "".
     */
    public static String getCACHE_HOME_PATH() {
        if (CACHE_HOME_PATH == null || CACHE_HOME_PATH.equals("")) {
            String strPackageName = context.getPackageName();
            if (strPackageName.contains("."))
                strPackageName = strPackageName.substring(strPackageName
                        .lastIndexOf(".") + 1);
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)
                    && checkAvailableStorage()) {
                CACHE_HOME_PATH = Environment.getExternalStorageDirectory()
                        .getPath()
                        + File.separator
                        + strPackageName;
            } else if (new File("data/data").canRead()) {
                CACHE_HOME_PATH = context.getCacheDir().getAbsolutePath()
                        + "/";
            } else if (new File("system/app").canRead()) {
                CACHE_HOME_PATH = "system/app/" + strPackageName;
            }
        }
        return CACHE_HOME_PATH;
    }

    public static boolean isUseProxy() {
        return useProxy;
    }

    public static String getNetProxy() {
        return netProxy;
    }

    /**
     * -1 until an active network has been seen, unless setNetWork overrides it.
     */
    public int getNetWork() {
        return netWork;
    }

    public void setNetWork(int netWork) {
        this.netWork = netWork;
    }

    /**
     * 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms; the l suffix makes the product a long. Only
     * top-level entries are checked, and File.delete removes a directory only when it is empty.
     */
    private void deleteExpiredFileCache() {
        long current = System.currentTimeMillis();
        File cacheDir = new File(getCACHE_HOME_PATH());
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            File[] caches = cacheDir.listFiles();
            for (File f : caches) {
                // entries older than ten days
                if (current - f.lastModified() > 10 * 24 * 60 * 60 * 1000l)
                    f.delete();
            }
        }
    }

    public static String getCACHE_IMAGE_DIR() {
        return getCACHE_HOME_PATH() + CACHE_IMAGE_DIR;
    }

    public static String getCACHE_APK_DIR() {
        return getCACHE_HOME_PATH() + CACHE_APK_DIR;
    }

    public static String getCACHE_DATA_DIR() {
        return getCACHE_HOME_PATH() + CACHE_DATA_DIR;
    }

    /**
     * Each call gives a new client whose headers reflect the current identify and VERSION values.
     */
    public static HttpClient getClient() {
        return initHttpClient();
    }

    /**
     * The stored value is "<versionMini>,<lastUpdate>", for example "3,42". A stored mini version
     * older than the current constant clears the file cache and saves the new one. Otherwise the
     * stored pair and the package version go into VERSION, with ver built as
     * "<versionId>/<versionCode>/<versionMini>", such as "7/12/3". A malformed entry throws
     * NumberFormatException out of this method.
     */
    public void checkVersion() {
        String content = appInfoSp.getString("version_mini", null);
        if (content != null) {
            String[] v = content.split(String.valueOf(','));
            long versionMini = Long.parseLong(v[0]);
            long lastUpdate = Long.parseLong(v[1]);
            if (versionMini < NetConstant.VERSION.getVersionMini()) {
                deleteFileCache();
                miniUpdate(NetConstant.VERSION.getVersionMini());
            } else {
                PackageInfo packageInfo;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
                    NetConstant.VERSION.setVersionMini(versionMini);
                    NetConstant.VERSION.setLastUpdate(lastUpdate);
                    NetConstant.VERSION.setVersionCode(packageInfo.versionCode);
                    NetConstant.VERSION.setVersionLab(packageInfo.versionName);
                    NetConstant.VERSION.setVer(NetConstant.VERSION
                            .getVersionId()
                            + "/"
                            + packageInfo.versionCode
                            + "/"
                            + versionMini);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else
            saveVersionMini();
    }

    /**
     * lastUpdate is set to now before saving, so the stored pair stays consistent.
     */
    public static void miniUpdate(long newVersionMini) {
        NetConstant.VERSION.setVersionMini(newVersionMini);
        NetConstant.VERSION.setLastUpdate(System.currentTimeMillis());
        saveVersionMini();
    }

    /**
     * Writes the comma-joined pair that checkVersion splits.
     */
    public static void saveVersionMini() {
        appInfoSpEditor.putString(
                "version_mini",
                new StringBuffer().append(NetConstant.VERSION.getVersionMini())
                        .append(new char[] { ',' })
                        .append(NetConstant.VERSION.getLastUpdate()).toString());
        appInfoSpEditor.commit();
    }

    /**
     * Saves this session's open and close times with the identity. shutdown stops the pool taking
     * new tasks while queued ones still run, and clearing instance lets getInstance build afresh.
     */
    @SuppressWarnings("static-access")
    public void shutDown() {
        identify.setLastOpen(thisOpen);
        identify.setLastClose(System.currentTimeMillis());
        appInfoSpEditor.putString("identify", identify.toString());
        appInfoSpEditor.commit();
        if (singleThread != null && !singleThread.isShutdown())
            singleThread.shutdown();
        instance = null;
    }

    /**
     * Both factors are cast to long before multiplying so the product cannot overflow int; 1000
     * blocks × 4096 bytes gives 4,096,000. A StatFs RuntimeException leaves 0, which
     * checkAvailableStorage treats as too little.
     */
    public static long getAvailableStorage() {
        String storageDirectory = Environment.getExternalStorageDirectory().toString();
        long available = 0;
        try {
            StatFs stat = new StatFs(storageDirectory);
            available = ((long) stat.getAvailableBlocks() * (long) stat
                    .getBlockSize());
        } catch (RuntimeException ex) {
        }
        return available;
    }

    public static boolean checkAvailableStorage() {
        if (getAvailableStorage() < LOW_STORAGE_THRESHOLD) {
            MLog.e("checkAvailableStorage", "no available storage");
            return false;
        }
        return true;
    }

    /**
     * Takes the first "busybox ifconfig" line containing "HWaddr". A null result means no such
     * line and returns a fixed message string; a failed exec yields "", which is returned as is.
     */
    public static String getMacAddress() {
        String result = callCmd("busybox ifconfig", "HWaddr");
        if (result == null) {
            return "网络出错，请检查网络";
        }
        if ((result.length() > 0) && (result.contains("HWaddr") == true)) {
            // Keeps the text after "HWaddr" minus its final character, then drops spaces and
            // colons, so six colon-separated pairs plus a trailing space become twelve hex digits
            // run together.
            String mac = result.substring(result.indexOf("HWaddr") + 6,
                    result.length() - 1);
            if (mac.length() > 1) {
                mac = mac.replaceAll(" ", "");
                result = "";
                String[] tmp = mac.split(":");
                for (int i = 0; i < tmp.length; i++) {
                    result += tmp[i];
                }
            }
        }
        return result;
    }

    /**
     * Scans stdout line by line and stops at the first line containing filter. If no line matches,
     * line is null at loop end and null is returned; if exec or reading throws first, the initial
     * "" is returned.
     */
    public static String callCmd(String cmd, String filter) {
        String result = "";
        String line = "";
        try {
            Process proc = Runtime.getRuntime().exec(cmd);
            InputStreamReader is = new InputStreamReader(proc.getInputStream());
            BufferedReader br = new BufferedReader(is);
            // first output line containing the filter, or null if none
            while ((line = br.readLine()) != null
                    && line.contains(filter) == false) {
            }
            result = line;
            br.close();
            // Ends the process without reading the rest of its output.
            proc.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
