/*
 * Collects the app's shared literals as static fields: the preferences file name and keys, date
 * patterns, intent and broadcast strings, notification IDs, request codes, and numeric mode and
 * submission codes. There are no methods and no instance state, so other code just reads the
 * fields. Nearly every field is a compile-time constant, so code that uses it gets the value
 * copied in at compile time. Changing a value therefore needs those users recompiled too.
 */
package net.brilazo.yottaguard.utils;

public class YottaConstants {

    /**
     * Saved data lives under this file name, so changing the string leaves earlier values in the
     * old file, where these keys no longer reach them.
     */
    public static final String PREFS_FILE_NAME = "YOTTA_TENNENT_PREFERENCES";

    // SharedPreferences Key
    public static final String IS_FIRST_TIME = "IS_FIRST_TIME";
    /**
     * The stored key is each string value, not the field name. A field can be renamed freely, but
     * editing a value hides anything saved under the old one. CLCOK_OUT_STATE must keep its
     * spelling for that reason.
     */
    public static final String TOKEN = "TOKEN";
    public static final String IS_LOGGED_IN = "IS_LOGGED_IN";
    public static final String USER_NAME = "USER_NAME";
    public static final String DEPT_NAME = "DEPT_NAME";
    public static final String SITE_NAME = "SITE_NAME";
    public static final String CLCOK_OUT_STATE = "CLCOK_OUT_STATE";
    public static final String PAY_PERIOD = "PAY_PERIOD";
    public static final String PAY_PERIOD_ID = "PAY_PERIOD_ID";
    public static final String CLOCK_DATE = "CLOCK_DATE";
    public static final String SITE_SHIFT_ID = "SITE_SHIFT_ID";
    public static final String APP_UPDATED = "APP_UPDATED";
    public static final String APP_ACTIVE = "APP_ACTIVE";

    /**
     * As a constant false, code guarded by if (DEBUG_MODE) never runs, and the language lets such
     * a block be left out when compiled.
     */
    public static final boolean DEBUG_MODE = false;

    public static final String VERSION_CODE = "VERSION_CODE";

    // Resource Refresh
    public static final String REFRESH_UI_ACTION = "Refresh";

    // Server configuration
    public static final String ALL_DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The pattern above has a quoted literal T and no zone or fractional seconds. This one starts
     * with a day name and a month name as text and ends with a numeric zone offset, so parsing it
     * depends on the formatter's locale.
     */
    public static final String LOGIN_DATEFORMAT = "E, dd MMM yyyy HH:mm:ss Z";
    public static final String ACCOUNT_KEY = "ACCOUNT_KEY";

    public static final String SERVICE_IN_USE = "SERVICE_IN_USE";

    public static final String IS_EDIT_MODE = "IS_EDIT_MODE";

    //Android Constants
    public static final String DEVICE_TYPE = "ANDROID";
    public static final int GCM_PLATFORM_TYPE = 1;

    // constants
    public static final int PROFILE_NAME_MIN = 0;
    public static final int PROFILE_NAME_MAX = 50;
    public static final int USER_PASS_MIN = 6;
    public static final int USER_PASS_MAX = 100;
    /**
     * 401 is the HTTP Unauthorized status code.
     */
    public static final int AUTHORIZATION_FAILED_CODE = 401;

    public static final int WATER_MARK_TEXT_SIZE = 50;

    // notification ids
    public static final int WORK_ORDER_TIMER_NOTIFICATION_ID = 101;
    /**
     * Notification IDs run from 101 to 105. Posting with an ID that is already showing replaces
     * that notification, so each kind needs its own number.
     */
    public static final int WORK_ORDER_SUBMIT_NOTIFICATION_ID = 102;
    public static final int INSPECTION_SUBMIT_NOTIFICATION_ID = 103;
    public static final int CLEANUP_NOTIFICATION_ID = 104;
    /**
     * Unlike the IDs around it, this field is not final. Any class can reassign it, and reads see
     * the current value rather than a copied constant.
     */
    public static int PUSH_NOTIFICATION_ID = 105;

    // Permission request codes
    public static final int PERMISSION_READ_STORAGE = 0x65;
    /**
     * In decimal these hex codes are 101, 102 and 103, and the two below are 600 and 500.
     */
    public static final int PERMISSION_WRITE_STORAGE = 0x66;
    public static final int PERMISSION_RECORD_AUDIO = 0x67;
    public static final int PLAY_VOICE = 0x258;
    public static final int RECORD_VOICE = 0x1F4;

    public static final int VOICE_BEFORE = 9;
    public static final int VOICE_AFTER = 10;

    // Geo fencing strings
    public static final String PACKAGE_NAME = "net.brilazo.yottaguard.location.Geofence";

    /**
     * Constant concatenation makes this net.brilazo.yottaguard.location.Geofence.GEOFENCE_OUT, and
     * it stays a compile-time constant usable as a switch case label.
     */
    public static final String GEOFENCE_OUT = PACKAGE_NAME + ".GEOFENCE_OUT";
    public static final String GEOFENCE_IN = PACKAGE_NAME + ".GEOFENCE_IN";
    public static final String GEO_FENCE_LIST = PACKAGE_NAME + ".GEO_FENCE_LIST";

    public static final String SERVICE_MODE = "SERVICE_MODE";

    public static final String INSPECTION_RECEIVER = "SUBMIT_RECEIVER";
    public static final String WORK_ORDER_SUBMISSION_TYPE = "WORK_ORDER_SUBMISSION";
    public static final String INSPECTION_SUBMISSION_TYPE = "INSPECTION_SUBMISSION";

    public static final String STOP_TIMER = "STOP_TIMER";
    public static final String WORK_ORDER_STOPPED = "WORK_ORDER_FORCE_STOPPED";

    public static final String INSPECTION_LOCAL_UPDATE = "UPDATE_LOCAL_DATA";

    /**
     * The block from 1801 to 1807 is shared by INSPECTION_MODE, WORKORDER_MODE, MEDIA_EDITMODE,
     * these two and the two TABLE_MAP codes. Each number is used once, so a new code in this range
     * must take a value outside it.
     */
    public static final int WORKORDER_TABLE_MODE = 1805;
    public static final int INSPECTION_TABLE_MODE = 1804;

    public static final String INSPECTION_PUSHMESSAGE_CHANNEL="message_inspection";
    public static final String INSPECTION_SUBMISSION_CHANNEL="submit_inspection";

    public static final String WORKORDER_LOCAL_UPDATE = "UPDATE_WO_LOCAL_DATA";
    public static final String WORK_ORDER_COMMENTS = "WORK_ORDER_COMMENTS";
    public static final String INSPECTION_MEDIA_MODE = "INSPECTION_MEDIA_MODE";
    public static final String WORK_ORDER_MEDIA_MODE = "WORK_ORDER_MEDIA_MODE";
    public static final String INSPECTION_MEDIA_FLOW = "INSPECTION_MEDIA_FLOW";
    public static final String WORK_ORDER_MEDIA_FLOW = "INSPECTION_MEDIA_FLOW";
    public static final String CLEANUP_TEXT = "net.brilazo.yottaguard.USER_LOGOUT";
    public static final String GCM_TOKEN = "gcm_token";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String UPDATE_JOB_SCHEDULE = "JOB_SCHEDULED";
    /**
     * Inspection and work order media modes share the values 0, 1 and 2, so the number alone does
     * not say which flow it came from.
     */
    public static final int INSPECTION_MEDIA_MODE_PICTURE = 0;
    public static final int INSPECTION_MEDIA_MODE_VIDEO = 1;
    public static final int INSPECTION_MEDIA_MODE_VOICE = 2;
    public static final int WORK_ORDER_MEDIA_MODE_PICTURE = 0;
    public static final int WORK_ORDER_MEDIA_MODE_VIDEO = 1;
    public static final int WORK_ORDER_MEDIA_MODE_VOICE = 2;

    public static final int VIDEO_CAPTURE_QUALITY = 0;
    /**
     * Evaluates to 16 × 1024 × 1024 = 16,777,216, well within int range.
     */
    public static final int VIDEO_CAPTURE_FILE_SIZE = 16 * 1024 * 1024;
    public static final int VIDEO_CAPTURE_DURATION_LIMIT = 120;

    public static final String ESSENTIALS_SYNC = "SYNC_ESSENTIALS";
    public static final String DATA_SYNC_ID = "USER_DATA_SYNC";
    public static final String MAP_SELECTION_MODE = "MAP_SELECTION_MODE";

    /**
     * The 1901 and 1902 codes sit apart from the 1801–1807 block, and UPDATE_INSPECTION_DATA below
     * uses 1991.
     */
    public static final int CLEANUP_REQUESTCODE = 1901;
    public static final int CHANGE_REQUESTCODE = 1902;
    public static final String MULTI_MAP_SELECTION = "MAP_MULTI_LOCATIONS";
    public static final String UPDATE_TIME_SLOTS = "UPDATE_TIME";
    public static final String UPDATE_WORKORDER_STATUS = "UPDATE_STATUS";
    public static final int MEDIA_EDITMODE = 1803;
    public static final String VOICE_OPERATION_MODE = "VOICE_OPERATION_MODE";
    public static final String MEDIA_MODE = "MEDIA_MODE";
    public static final String MEDIA_BEFORE = "MEDIA_BEFORE";
    public static final String MEDIA_AFTER = "MEDIA_AFTER";
    public static final String VOICE_PATH = "VOICE_PATH";
    public static final String IMAGE_PREVIEW_LIST = "IMAGE_PREVIEW_LIST";
    public static final String IMAGE_WARTER_MARK_DETAILS = "IMAGE_WARTER_MARK_DETAILS";
    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String VIDEO_PATH = "VIDEO_PATH";
    public static final String IMAGE_POSITION = "PREVIEW_PAGE";
    public static final String MEDIA_NAME = "MEDIA_NAME";
    public static final String SIGN_PATH = "sign_path";
    /**
     * 2000 does not clash with the request codes in this class, which are 1001–1006, 1801–1807 and
     * 1901–1991.
     */
    public static final int MEDIA_VOICE_RECORDING_INTERRUPTED = 2000;

    public static final String WORK_ORDER_ID = "WORK_ORDER_ID";

    //Activity Request codes
    public static final int LOAD_PROFILE = 1001;
    public static final int WORK_ORDER_TEMPLATES = 1003;
    public static final int WORK_ORDER_ESSENTIALS = 1004;
    public static final int WORK_ORDER_SITES = 1005;
    public static final int INSPECTION_ESSENTIALS = 1006;

    public static final int INSPECTION_MODE = 1801;
    public static final int WORKORDER_MODE = 1802;

    public static final String LOCATION_LATITUDE = "LOCATION_LATITUDE";
    public static final String LOCATION_LONGITUDE = "LOCATION_LONGITUDE";


    /**
     * Work order submission codes span 10001 to 10007. The in-progress update code is listed first
     * but holds the highest value, so order here does not follow value.
     */
    public static final int WORK_ORDER_UPDATE_IN_PROGRESS = 10007;
    public static final int WORK_ORDER_NEW_SUBMIT = 10001;
    public static final int WORK_ORDER_INPROGRESS_SUBMIT = 10002;
    public static final int WORK_ORDER_RE_SUBMIT = 10003;
    public static final int WORK_ORDER_APPROVAL_SUBMIT = 10004;
    public static final int WORK_ORDER_REASSIGNED_SUBMIT = 10005;
    public static final int WORK_ORDER_REVIEWER_SUBMIT = 10006;


    /**
     * Inspection codes continue the same scheme in the 11001 range, one step per action.
     */
    public static final int INSPECTION_SUBMIT = 11001;
    public static final int INSPECTION_UPDATE = 11002;
    public static final int INSPECTION_APPROVE = 11003;

    public static final int WORKORDER_TABLE_MAP = 1807;
    public static final int INSPECTION_TABLE_MAP = 1806;
    /**
     * The signature and location codes alternate between inspection and work order, running from
     * 12005 to 12008.
     */
    public static final int INSPECTION_TABLE_SIGNATURE = 12005;
    public static final int WORKORDER_TABLE_SIGNATURE = 12006;
    public static final int INSPECTION_TABLE_LOCATION = 12007;
    public static final int WORKORDER_TABLE_LOCATION = 12008;



    /**
     * The two type values tell an email send apart from a failed one, while SEND_MAIL below is a
     * string key, not one of these numbers.
     */
    public static final int SEND_EMAIL_TYPE = 1;
    public static final int SEND_FAILED_TYPE = 2;
    public static final String SEND_MAIL = "SEND_EMAIL";
    public static final int UPDATE_INSPECTION_DATA = 1991;
}
