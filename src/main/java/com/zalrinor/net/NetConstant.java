package com.zalrinor.net;

import com.zalrinor.appInfo.Version;

/**
 * Net fields.
 * 
 */
public class NetConstant {

    /**
     * The default content charset for guessing. RFC 2616 specifies the default as ISO-8859-1, however
     * many browsers use US-ASCII.
     */
    public final static String DEFAULT_CONTENT_CHARSET = "utf-8";

    public final static String ENCODING_GBK = "GBK";

    /**
     * Connection timeout (ms).
     * */
    public final static int CONNECTION_TIMEOUT = 10000;

    public final static int HTTP_READ_BUFFER = 8192; // http read buffer.

    public static final String PROXY_CMWAP = "http://10.0.0.172";
    public static final String PROXY_CTWAP = "http://10.0.0.200";
    public static final String PROXY_3GWAP = "http://10.0.0.172";

    /**
     * Connection type: MOBILE
     */
    public final static int NET_TYPE_MOBILE = 0;

    /**
     * Connection type: wifi
     */
    public final static int NET_TYPE_WIFI = 1;

    /**
     * Connection type: mobile 3G
     */
    public final static int NET_TYPE_3G = 2;

    /**
     * Connection type: CMNET
     */
    public final static int NET_TYPE_CMNET = 3;

    /**
     * Connection type: CMWAP
     */
    public final static int NET_TYPE_CMWAP = 4;

    /**
     * Connection type: mobile 3GNET
     */
    public final static int NET_TYPE_3GNET = 5;

    /**
     * Connection type: mobile 3GWAP
     */
    public final static int NET_TYPE_3GWAP = 6;

    public final static int NET_TYPE_CTNET = 7;// Radio type is network

    public final static int NET_TYPE_CTWAP = 8;// Radio type is wap

    public final static int NET_TYPE_UNKNOWN = -1;

    /********************************************************************************************
     * Session and orther fields.
     ********************************************************************************************/
    public static final String SHARED_PREFERENCES_APPINFOCACHE = "sp_appInfo";
    public static final String IDENTIFY_STORAGE_KEY = "identify";
    public static final String VERSION_MINI_STORAGE_KEY = "version_mini";
    public static final String SHARED_PREFERENCES_FILECACHE = "sp_fileCache";
    public static final long NET_CACHE_SECONDS = (60 /* s */* 60 /* 1 hour */* 2 /*
                                                                                 * 2 hour
                                                                                 */);

    public static final int FILE_READ_BUFFER = 8192; // file

    public final static Version VERSION = new Version(1000,
            1000, "dxttvandroidvip", 1, "1.0", 20121207L, 2012120701L);

    public static final char SPLITER = ',';
}
