/*
 * Holds String.format patterns for S3 object keys and their public URLs. The photo, audio, video
 * and signature keys take an account key, a service folder and a file name, and their URL patterns
 * put a base URL and a bucket in front of that same path.
 */
package net.brilazo.yottaguard.aws;

public class YottaStorageConstants {

    public static final String SERVICE_INSPECTION = "Inspection";
    public static final String SERVICE_WORK_ORDER = "workorders";

    public static final String USER_PHOTOS_END_URL = "%s%s/%s/%s/photos/%s.png";
    public static final String USER_PHOTOS_NAME = "%s/%s/photos/%s.png";

    public static final String USER_AUDIO_END_URL = "%s%s/%s/%s/audio/%s.m4a";
    public static final String USER_AUDIO_NAME = "%s/%s/audio/%s.m4a";


    public static final String USER_VIDEO_END_URL = "%s%s/%s/%s/video/%s.mp4";
    public static final String USER_VIDEO_NAME = "%s/%s/video/%s.mp4";

    /**
     * Unlike the other URL patterns, this one takes a base URL, a bucket and a full object key
     * that was already built from USER_PROFILE_PHOTO_NAME.
     */
    public static final String USER_PROFILE_END_URL = "%s%s/%s";
    public static final String USER_PROFILE_PHOTO_NAME = "%s/profile/%s.png";


    public static final String INSPECTION_SIGNATURE_END_URL = "%s%s/%s/%s/signature/%s.png";
    public static final String INSPECTION_SIGNATURE_NAME = "%s/%s/signature/%s.png";
}
