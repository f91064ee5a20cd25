/*
 * Uploads images, audio and video to Amazon S3 and returns URLs that point at the stored objects.
 * The constructor loads ApplicationEssentials through ProfileController and picks a service folder
 * from the SERVICE_IN_USE preference. Each upload then calls initializeS3, builds a key from the
 * account key, that folder and a name from the caller, puts the object in the bucket, and formats
 * a matching URL behind BASE_URL. getPreSignedUrl goes the other way: it cuts a stored URL down to
 * its key and asks S3 for a link that lasts three minutes. The S3 client is static, so all
 * instances share it.
 */
package net.brilazo.yottaguard.aws;

import android.content.Context;
import android.graphics.Bitmap;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

import net.brilazo.yottaguard.controller.ProfileController;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.model.ApplicationEssentials;
import net.brilazo.yottaguard.utils.PrefManager;

public class YottaStorageService {

    /**
     * The client is static and created only on first use, so it keeps the credentials of whichever
     * instance initialized it first; later calls only reset the endpoint.
     */
    private static AmazonS3Client s3Client = null;
    /**
     * Read from the yotta.s3.url system property, with the public S3 endpoint as the default. It
     * serves as the client endpoint and as the prefix of every returned URL. The URL patterns add
     * no separator after it, so the default's trailing slash is what splits the host from the
     * bucket.
     */
    private final String BASE_URL = System.getProperty("yotta.s3.url", "https://s3.amazonaws.com/");
    protected File tempFile;
    private Context mContext;

    private ApplicationEssentials applicationEssentials;
    /**
     * Second key segment, either Inspection or workorders, fixed at construction.
     */
    private String serviceType ;

    /**
     * The essentials and the service folder are fixed when the instance is built, so a later
     * change to SERVICE_IN_USE takes effect only in a new instance.
     */
    public YottaStorageService(Context context) {
        mContext = context;
        ProfileController profileController = new ProfileController(mContext);
        applicationEssentials = profileController.getEssentials();

        // A missing preference defaults to inspection; any other stored index maps to the
        // work-order folder.
        int pos = PrefManager.getInt(mContext, "SERVICE_IN_USE", YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
        if(pos == YottaServicesAvailable.YOTTA_INSPECTION.getIndex()){

            serviceType = YottaStorageConstants.SERVICE_INSPECTION  ;
        }else {
            serviceType = YottaStorageConstants.SERVICE_WORK_ORDER;
        }


    }

    /**
     * Initialize the AmazonS3Client with the ACCESS and SECRET keys from the application essentials
     */
    private void initializeS3() {
        BasicAWSCredentials awsCredentials = new BasicAWSCredentials(applicationEssentials.awsAccessKey, applicationEssentials.awsSecretKey);
        if (s3Client == null) {
            s3Client = new AmazonS3Client(awsCredentials, Region.getRegion(Regions.US_EAST_1));
        }
        // The endpoint is set on every call, so BASE_URL applies even when another instance built
        // the client.
        s3Client.setEndpoint(BASE_URL);
    }

    /**
     * @return the prefix for organizing the AWS S3 storage amongst accounts
     */
    private String getAccountKey() {
        // Falls back to TEST_ACCOUNT when ACCOUNT_KEY is unset.
        return PrefManager.getString(mContext, "ACCOUNT_KEY", "TEST_ACCOUNT");
    }

    /**
     * Uploads the bitmap as JPEG and returns its URL, or an empty string if anything throws. For
     * example, account ACME, inspection service and folder 42 give the key
     * ACME/Inspection/photos/42.png and the URL BASE_URL + bucket +
     * /ACME/Inspection/photos/42.png.
     */
    public String uploadImageFile(Bitmap imageBitmap, String folderName) {
        String imageName = String.format(YottaStorageConstants.USER_PHOTOS_NAME, getAccountKey(), serviceType, folderName);
        try {
            uploadFile(imageBitmap, imageName, "image/jpeg");

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return getPhotosUrl(folderName);
    }

    public String uploadAudioFile(String filePath, String folderName) {
        return uploadAudioVideo(filePath, folderName, MediaType.VOICE);
    }

    public String uploadVideoFile(String filePath, String folderName) {
        return uploadAudioVideo(filePath, folderName, MediaType.VIDEO);
    }

    /**
     * Shared path for audio and video. It picks the content type and key pattern from mediaType,
     * uploads the file from disk, and returns the matching URL, or an empty string on any
     * exception. Only the two public wrappers call it, so IMAGE never reaches it; IMAGE would
     * leave the type and pattern empty.
     */
    private String uploadAudioVideo(String filePath, String folderName, MediaType mediaType) {

        String ext = "";
        String storagePattern = "";
        if (mediaType == MediaType.VIDEO) {
            ext = "video/mp4";
            storagePattern = YottaStorageConstants.USER_VIDEO_NAME;
        } else if (mediaType == MediaType.VOICE) {
            ext = "audio/mp4";
            storagePattern = YottaStorageConstants.USER_AUDIO_NAME;
        }
        initializeS3();

        String imageName = String.format(storagePattern, getAccountKey(), serviceType, folderName);
        File file = new File(filePath);
        try {
            // The file is read in full only to learn its length for the metadata, because the put
            // itself is given the File. A file of 2 GB or more throws IOException here, and the
            // method returns an empty string.
            byte[] bytes = readFile(file);

            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setContentLength(bytes.length);
            objectMetadata.setContentType(ext);

            PutObjectRequest putObjectRequest = new PutObjectRequest(getAWSBucket(), imageName, file);
            putObjectRequest.setMetadata(objectMetadata);
            s3Client.putObject(putObjectRequest);

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }

        if (mediaType == MediaType.VOICE) {
            return getAudioUrl(folderName);

        } else if (mediaType == MediaType.VIDEO) {
            return getVideoUrl(folderName);
        }

        return "";
    }


    /**
     * Returns the bucket from ApplicationEssentials, or yottaguard when the essentials are null.
     */
    private String getAWSBucket(){
        if(applicationEssentials != null)
            return applicationEssentials.bucketName;
        else return "yottaguard";
    }


    /**
     * These URL builders repeat the matching key pattern behind BASE_URL and the bucket, so they
     * must stay in step with the *_NAME patterns used to upload.
     */
    private String getPhotosUrl(String folderName) {
        return String.format(YottaStorageConstants.USER_PHOTOS_END_URL, BASE_URL,getAWSBucket(), getAccountKey(), serviceType, folderName);
    }

    private String getAudioUrl(String folderName) {
        return String.format(YottaStorageConstants.USER_AUDIO_END_URL, BASE_URL,getAWSBucket(), getAccountKey(), serviceType,folderName);
    }

    private String getVideoUrl(String folderName) {
        return String.format(YottaStorageConstants.USER_VIDEO_END_URL, BASE_URL, getAWSBucket(), getAccountKey(),serviceType, folderName);
    }


    /**
     * Takes the already-built key, for example ACME/profile/bob.png, and puts BASE_URL and the
     * bucket in front of it with one slash between.
     */
    private String getProfileUrl(String imageKey) {
        return String.format(YottaStorageConstants.USER_PROFILE_END_URL, BASE_URL, getAWSBucket(), imageKey);
    }


    private String getSignatureUrl(String folderName) {
        return String.format(YottaStorageConstants.INSPECTION_SIGNATURE_END_URL, BASE_URL, getAWSBucket(), getAccountKey(), serviceType, folderName);
    }


    /**
     * Reads the whole file into one array, and the finally block closes the file whether the read
     * succeeds or throws.
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // The cast wraps for sizes that do not fit an int. For example, 3,000,000,000 bytes
            // becomes a negative int, the comparison fails, and the method throws before
            // allocating.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Compresses the bitmap in memory and puts the bytes with an explicit content length.
     * Exceptions propagate from here: uploadImageFile catches them, while uploadProfileFile and
     * uploadSignature pass them on to their callers.
     */
    private void uploadFile(Bitmap bitmap, String fullImageKey, String imageExtension) {
        initializeS3();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The bytes are always JPEG at quality 50; imageExtension only sets the Content-Type.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        byte[] bitmapData = bos.toByteArray();

        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setContentLength(bitmapData.length);

        objectMetadata.setContentType(imageExtension);
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapData);

        PutObjectRequest putObjectRequest = new PutObjectRequest(getAWSBucket(), fullImageKey, bs, objectMetadata);
        s3Client.putObject(putObjectRequest);
    }


    /**
     * Uploads to account/profile/username.png with no service folder and returns the profile URL
     * without catching failures.
     */
    public String uploadProfileFile(Bitmap imageBitmap, String username) {
        String fullImageKey = String.format(YottaStorageConstants.USER_PROFILE_PHOTO_NAME, getAccountKey(), username);
        uploadFile(imageBitmap, fullImageKey, "image/jpeg");
        return getProfileUrl(fullImageKey);
    }

    /**
     * Keys the signature by account, service folder and fileName, and like uploadProfileFile lets
     * upload exceptions reach the caller.
     */
    public String uploadSignature(Bitmap imageBitmap, String fileName) {
        String fullImageKey = String.format(YottaStorageConstants.INSPECTION_SIGNATURE_NAME, getAccountKey(), serviceType, fileName);
        uploadFile(imageBitmap, fullImageKey, "image/jpeg");
        return getSignatureUrl(fileName);
    }

    /**
     * Returns everything after the first occurrence of bucketName and the slash that follows it.
     * For example, .../yg/ACME/Inspection/photos/42.png with bucket yg gives
     * ACME/Inspection/photos/42.png. If the bucket name is absent, indexOf returns -1 and the
     * substring starts at bucketName.length().
     */
    private String getUrlTrail(String url, String bucketName) {

        int index = url.indexOf(bucketName);
        return url.substring(index + bucketName.length() + 1);

    }

    private String getUrlExtension(String url) {
        int index = url.lastIndexOf(".");
        return url.substring(index);
    }

    /**
     * Turns a stored URL back into its object key and signs a GET link that expires 180000 ms, or
     * three minutes, from now. It reads the bucket from the essentials directly, not through
     * getAWSBucket.
     */
    public URL getPreSignedUrl(String url) {
        initializeS3();
        String subString = getUrlTrail(url, applicationEssentials.bucketName);
        java.util.Date expiration = new java.util.Date();
        long msec = expiration.getTime() + 180000;
        expiration.setTime(msec);

        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest(applicationEssentials.bucketName, subString);
        generatePresignedUrlRequest.setExpiration(expiration);

        return s3Client.generatePresignedUrl(generatePresignedUrlRequest);

    }


    /**
     * Selects the content type, key pattern and returned URL in uploadAudioVideo, which has no
     * branch for IMAGE.
     */
    private enum MediaType {
        IMAGE, VIDEO, VOICE
    }
}
