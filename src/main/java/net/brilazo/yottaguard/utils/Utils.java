/*
 * Static helpers used across the app. They format and parse dates in GMT or device time, turn
 * rights objects into on/off flags, and check whether a login token has expired. Others decode
 * downscaled bitmaps, save JPEGs with a text watermark, copy and delete files, and schedule a
 * network-bound work-order update task. Several helpers read or write values through PrefManager,
 * and date parsing falls back to the current time rather than failing.
 */
package net.brilazo.yottaguard.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.enums.YottaServicesAvailable;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionRights;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaguard.pwo.model.ProjectRights;
import net.brilazo.yottaguard.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.services.UpdateWorkOrderService;
import net.brilazo.yottaguard.workorder.model.WorkOrderRights;

/**
 * Utility class happens to have some utility methods
 */
public class Utils {

    /**
     * Gson serializes the source to JSON and reads it back as destType, so only fields Gson
     * handles are copied. The result is typed Object, so callers must cast it.
     */
    public static <T> Object deepCopy(Object source, Class<T> destType){
        Gson gson = new Gson();
        String jsonString = gson.toJson(source);
        return gson.fromJson(jsonString, destType);
    }

    /**
     * Gives GMT time with milliseconds. Digits follow the device locale, because the formatter
     * uses Locale.getDefault.
     */
    public static String getCurrentTime(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * The same as the no-argument overload, but with a caller-supplied pattern. A bad pattern
     * throws IllegalArgumentException from SimpleDateFormat.
     */
    public static String getCurrentTime(String format){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Unlike getCurrentTime, no zone is set, so the result is in the device's time zone.
     */
    public static String getLocalTime(String format){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Uses the default locale's medium date-time style in the device zone. markWaterMark uses this
     * for the stamp it draws on images.
     */
    public static String getCurrentTimeAMFM(){
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Expects the yyyy-MM-dd'T'HH:mm:ss layout and reads it as GMT.
     */
    public static Date getDateFromString(String dateString) {
        return getDateFromString(dateString, true);
    }

    public static Date getDateFromString(String dateString, boolean useGmt) {
        SimpleDateFormat sdQFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        if (useGmt){
            sdQFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        // Starts as the current time, so an unparsable string returns "now" instead of throwing or
        // returning null.
        Date tempDate = new Date();
        try {
            tempDate = sdQFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tempDate;
    }

    public static Date getDateFromString(String dateString, String format) {
        return getDateFromString(dateString, format, true);
    }

    /**
     * Falls back to the current time the same way when the string does not match format.
     */
    public static Date getDateFromString(String dateString, String format, boolean useGmt) {
        SimpleDateFormat sdQFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        if (useGmt){
            sdQFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        Date tempDate = new Date();
        try {
            tempDate = sdQFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tempDate;
    }

    /**
     * Formats the output in GMT. Parsing still uses the device zone, as the documented overload
     * describes.
     */
    public static String getFormatedDate(String date, String commonFormat, String inputFormat) {
        return getFormatedDate(date, commonFormat, inputFormat, true);
    }

    /**
     * An unparsable input is formatted as the current time. useGmt only affects the output zone,
     * while input is parsed in the device zone.
     */
    public static String getFormatedDate(String date, String commonFormat, String inputFormat, boolean useGmt) {
        SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
        Date newDay = new Date();
        try {
            newDay = sdf.parse(date);
            if (newDay == null)
                newDay = new Date();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        //recreate formatter with date format required to return date in common format
        sdf = new SimpleDateFormat(commonFormat, Locale.ENGLISH);

        // With useGmt false, output uses the device zone.
        if (useGmt){
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return sdf.format(newDay);
    }

    /**
     * Splits seconds into hours, minutes and seconds with dot separators. For 3725 seconds,
     * minutes = 62, mins = 2 and secs = 5, giving "01.02.05". Hours are not capped, so 360000
     * seconds gives "100.00.00".
     */
    public static String getDurationString(long seconds) {
        long minutes = seconds / 60;
        long mins = minutes % 60;
        long secs = seconds % 60;
        return String.format("%s.%s.%s", twoDigitString(minutes / 60), twoDigitString(mins), twoDigitString(secs));
    }

    /**
     * Pads 0 to 9 with a leading zero, for example 7 -> "07", and returns larger values unchanged.
     */
    public static String twoDigitString(long number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }

    /**
     * Draws each text line, then the current date-time line, onto a copy of src. The source bitmap
     * is left untouched.
     */
    private static Bitmap markWaterMark(Bitmap src, String[] text) {
        int w = src.getWidth();
        int h = src.getHeight();
        // The copy keeps src's size and pixel config, so the text goes on a full-size image.
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(0xff1976D2);
        paint.setTextSize(50);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        int x = 20;
        // Text starts 200 px above the bottom edge. Each later line moves down by the font's
        // ascent plus descent, so lines at text size 50 do not overlap. Many lines can run past
        // the bottom edge.
        int y = h - 200;
        for (String line : text) {
            canvas.drawText(line, x, y, paint);
            y += -paint.ascent() + paint.descent();
        }

        String month_date_year = getCurrentTimeAMFM();
        canvas.drawText(month_date_year, 20, y, paint);
        return result;
    }

    /**
     * Writes the bitmap to path as a JPEG at quality 100, watermarked first when text is non-null.
     * A null or empty path does nothing. Any exception is caught and passed to YLog.
     */
    public static void saveMarkedImage(String path, Bitmap b, boolean isStorageWriteAllowed, String[] text) {
        try {
            if ((path != null) && (path.length() > 0)) {
                File f = new File(path);

                if (text != null) {
                    b = markWaterMark(b, text);
                }
                // Any existing file is deleted first, so the new image replaces it completely.
                if (f.exists()) {
                    f.delete();
                }

                FileOutputStream fOut = new FileOutputStream(f);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                try {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    // Closing the buffered stream also closes fOut. The finally block only makes
                    // sure the file stream is closed if compress or flush throws.
                    bos.close();
                    fOut.flush();
                } finally {
                    fOut.close();
                }
                // The bitmap recycled here is the watermarked copy when text was given. Without
                // text, it is the caller's own bitmap, which can no longer be drawn afterwards.
                b.recycle();
            }
        } catch (Exception e) {
            YLog.e("Utils.java", e.getMessage() + "");
        }
    }

    /**
     * Returns true when rights is non-null and at least one listed flag is non-zero. The other
     * rights checks below follow the same rule with their own flags.
     */
    public static boolean inspectionsEnabled(InspectionRights rights){
        if (rights != null && (rights.admin != 0
                || rights.submit != 0
                || rights.approved != 0
                || rights.reInspection != 0
                || rights.pending  != 0)){
            return true;
        }
        return false;
    }

    public static boolean workOrderRightsEnabled(WorkOrderRights rights){
        if (rights != null && (rights.submit != 0
                || rights.approve != 0
                || rights.assigned != 0)){
            return true;
        }
        return false;
    }


    public static boolean templateWORightsEnabled(TemplateWorkOrderRights rights){
        if (rights != null && (rights.submit != 0
                || rights.approve != 0
                || rights.assigned != 0
                || rights.review != 0
                || rights.admin != 0)){
            return true;
        }
        return false;
    }

    public static boolean projectWORightsEnabled(ProjectRights rights){
        if (rights != null && (rights.create != 0
                || rights.view != 0
                || rights.submit != 0
                || rights.approve != 0
                || rights.assigned != 0
                || rights.review != 0
                || rights.admin != 0)){
            return true;
        }
        return false;
    }

    public static boolean projectInspectionsEnabled(ProjectInspectionRights rights){
        if (rights != null && (rights.create != 0
                || rights.view != 0
                || rights.submit != 0
                || rights.approved != 0
                || rights.reInspection != 0
                || rights.pending  != 0)){
            return true;
        }
        return false;
    }

    /**
     * The output uses the same pattern that hasUserTokenExpired parses, for example "Mon, 05 Feb
     * ... 14:03:09 +0000".
     */
    public static String getUTCdatetimeAsString() {
        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z",Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * A null result counts as not expired. Otherwise the token has expired when the current time
     * is at or after tokenExpires, which is parsed in GMT.
     */
    public static boolean hasUserTokenExpired(LoginResult result){
        if (result != null){
            Date currentDate = new Date(System.currentTimeMillis());
            Date expireDate = getDateFromString(result.tokenExpires, "E, dd MMM yyyy HH:mm:ss Z");
            return (currentDate.compareTo(expireDate) >= 0);
        }
        return false;
    }

    /**
     * Parses the ISO-like layout in GMT, but formats in the device zone because no zone is set on
     * the output formatter.
     */
    public static String getFormatedDate(String date, String commonFormat) {
        Date newDay = getDateFromString(date);
        //recreate formatter with date format required to return date in common format
        SimpleDateFormat sdf = new SimpleDateFormat(commonFormat, Locale.ENGLISH);
        return sdf.format(newDay);
    }

    /**
     * Parses MM/dd/yyyy HH:mm as GMT and reads the fields from a GMT calendar, so the clock values
     * match the input text. Unparsable input shows the current time in GMT.
     */
    public static String getDateStringForList(String date, boolean addYear, boolean addTime) {
        Date newDay = getDateFromString(date, "MM/dd/yyyy HH:mm");
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(newDay);
        StringBuffer time = new StringBuffer();
        // Calendar months start at 0, hence the + 1. For example, month index 2 plus day 9 gives
        // "03/09".
        time.append(String.format("%s/%s", twoDigitString(cal.get(Calendar.MONTH) + 1), twoDigitString(cal.get(Calendar.DAY_OF_MONTH))));
        if (addYear) {
            // twoDigitString leaves four-digit years as they are, so the year appears in full.
            time.append(String.format("/%s", twoDigitString(cal.get(Calendar.YEAR))));
        }
        if (addTime) {
            time.append(String.format(" %s:%s", twoDigitString(cal.get(Calendar.HOUR_OF_DAY)), twoDigitString(cal.get(Calendar.MINUTE))));
        }
        return time.toString();
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still exceed the
     * request. For 4000x3000 and a request of 1000x750, halves are 2000 and 1500. Step 1 passes
     * and gives 2, then 750 > 750 fails, so the result is 2 and the decode is 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within both limits decode at full size with 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes twice. The first pass reads only the dimensions into options, and the second decodes
     * pixels at the computed sample size. It returns null if the file cannot be decoded.
     */
    public static Bitmap decodeScaledDownBitmap(String file, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * Defaults to the inspection service index when no choice is stored.
     */
    public static int getServiceInUse(Context context){
        return PrefManager.getInt(context, "SERVICE_IN_USE",
                YottaServicesAvailable.YOTTA_INSPECTION.getIndex());
    }

    public static void dumpInspection(Context context, Inspection inspection, String fileName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
    }

    public static void dumpWorkOrder(Context context, WorkOrder workOrder, String fileName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
    }

    /**
     * FileOutputStream truncates dst, and transferFrom copies the whole source from position 0.
     * The finally block closes whichever channels were opened, even if the copy throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()){
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Schedules a one-off UpdateWorkOrderService run within 0 to 30 seconds, once a network
     * connection is available. Scheduling again with the same tag targets the same task identity.
     */
    public static void scheduleWOUpdateJob(Context context, String tag){
        OneoffTask task = new OneoffTask.Builder()
                .setService(UpdateWorkOrderService.class)
                .setTag(tag)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setExecutionWindow(0, 30)
                .build();
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(context);
        gcmNetworkManager.schedule(task);

        // Records the scheduled state in preferences through PrefManager after the task is handed
        // to GcmNetworkManager.
        PrefManager.saveBool(context, "JOB_SCHEDULED", true);
    }

    /**
     * The authority string must match a FileProvider declared with that authority in the manifest,
     * or getUriForFile throws IllegalArgumentException.
     */
    public static Uri getContentUriFromFilePath(Context context, File file){
        return FileProvider.getUriForFile(context, "net.brilazo.yottaguard", file);
    }

    /**
     * Null or empty paths and missing files are skipped. The result of delete is not checked.
     */
    public static void deleteFile(String filePath){
        if (!TextUtils.isEmpty(filePath)){
            File file = new File(filePath);
            if (file.exists()){
                file.delete();
            }
        }
    }

    /**
     * Uses the device zone with no milliseconds. To read it back as the same instant, pass useGmt
     * false to getDateFromString.
     */
    public static String getCurrentClockTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));

    }

    /**
     * Only appId 1 enables the time clock.
     */
    public static boolean timeClockEnabled(int appId){
        return appId == 1;
    }

}
