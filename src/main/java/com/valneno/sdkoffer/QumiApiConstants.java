/*
 * Holds fixed strings for an ad-offer SDK: a service base URL, request path fragments, query
 * parameter key names, preference store and key names, and a library version label. Everything is
 * a compile-time constant, so there is no state or call order.
 */
package com.valneno.sdkoffer;

public class QumiApiConstants {
    public static final String QM_SERVICE_URL = "http://exp.adsdk.example/api/sdk/";


    //===========================用户积分===================
    public static final String POINTS_PREFS = "qumiPointsPrefrences";
    public static final String OFFER_POINTS_PREF = "qumiOfferPoints";
    public static final String OFFER_NEED_ANNOUNCE_PREF = "qumiOfPNeedtoann";
    public static final String POINT_USER_ID = "point_user_id"; 
    
    public static final String PACKAGE_NAME = "package_name"; 
    /**
     * Each path fragment ends in "?" so query pairs can follow at once, e.g.
     * "wallboard/point/get?" followed by a "package_name=..." pair.
     */
    public static final String WALLBOARD_POINT_GET_PATH = "wallboard/point/get?"; 
    public static final String WALLBOARD_POINT_SPEND_PATH = "wallboard/point/spend?"; 
    public static final String WALLBOARD_POINT_AWARD_PATH = "wallboard/point/award?"; 



    public static final String APP_VERSION_CODE = "app_version_code"; 
    public static final String LIBRARY_VERSION = "library_version"; 
    public static final String SCREEN_DENSITY = "screen_density"; 
    public static final String SCREEN_LAYOUT_SIZE = "screen_layout_size"; 
    public static final String CONNECTION_TYPE = "connection_type"; 
    public static final String PLATFORM = "platform"; 
    public static final String DISPLAY_MULTIPLIER = "display_multiplier"; 
    public static final String CARRIER_NAME = "carrier_name"; 
    public static final String APP_SECRET_KEY = "app_secretkey"; 
    public static final String CARRIER_COUNTRY_CODE = "carrier_country_code";



    public static final String CONNECT_PATH = "connect?";
    public static final String MOBILE_COUNTRY_CODE = "mobile_country_code";
    public static final String EXP_SERVICE_URL = "http://exp.adsdk.example/api/sdk/";
    /**
     * Declared as CharSequence rather than String, so it fits APIs that take a CharSequence, such
     * as String.contains.
     */
    public static final CharSequence EXP_HOST = "exp.adsdk.example";

    public static final String URL_PARAMS_KEY = "URL_PARAMS";


    /**
     * A Boolean wrapper that is always true; it auto-unboxes where a boolean is needed.
     */
    public static final Boolean CONNECT_FLAG = true;
    public static final String INCLUDE_URL = "includeUrl";
    public static final String WALLBOARD_PATH = "wallboard?";
    public static final String IMSI = "imsi";

    public static final String WALLBOARD_STAT_DOWNLOADED_PATH = "wallboard/stat/downloaded?";
    public static final String GET_POINTS_PATH = "getpoints?";
    public static final String  WALLBOARD_STAT_ACTIVED_PATH = "wallboard/stat/actived?";
    public static final String  WALLBOARD_STAT_INSTALLED_PATH = "wallboard/stat/installed?";

    public static final String COUNTRY_CODE = "country_code";
    public static final String EMULATOR = "emulator";
    public static final String INSTALL_REFERRAL = "InstallReferral";
    public static final String APP_CODE = "app_code";
    public static final String UDID = "udid";
    public static final String CHANNEL_ID = "channel_id";
    public static final String IMEI = "imei";
    public static final String LANGUAGE_CODE = "language_code";
    public static final String DEVICE_MANUFACTURER = "device_manufacturer";
    public static final String DEVICE_NAME = "device_name";
    public static final String OS_VERSION = "os_version";
    /**
     * Unlike its neighbours, this is a value sent with a request rather than a parameter key name.
     */
    public static final String PLATFORM_ID = "1";
    public static final String DEVICE_TYPE = "device_type";
    /**
     * A version value, whereas LIBRARY_VERSION holds the parameter key.
     */
    public static final String LIBRARY_VERSION_NAME = "5.5.4.1";
    public static final String PREFS_NAME = "qumiPrefrences";
    public static final String TIMESTAMP = "timestamp";
    public static final String VERIFIER = "verifier";
    public static final String IMSI_ENCODED = "imsied";
    public static final String SCREEN_HEIGHT = "screen_height";
    public static final String SCREEN_WIDTH = "screen_width";

}
