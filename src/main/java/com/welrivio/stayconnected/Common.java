/*
 * Static helpers shared across the app. They read and write values in the default
 * SharedPreferences, load the selected district, build image URLs from that district's base URL,
 * format event dates and times with Joda-Time, hash text with SHA-1, and refresh the stored
 * district from the web service at most once a day. In custom builds the district comes from a
 * bundled settings.json asset; in other builds it comes from preferences. The preferences are
 * shared state: setSelectedDistrict writes the key that getSelectedDistrict and getBaseWebsiteUrl
 * read, and updateDistrictInfo overwrites it. Most methods go through App.getAppContext(), so they
 * rely on it returning a context.
 */
package com.welrivio.stayconnected;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.EventData;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.fragments.PreferencesFragment;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Common {

    /**
     * Joda formatters are immutable, so these static instances can be shared. "h:mm a" prints
     * times such as 3:05 PM, with the AM/PM text taken from the default locale.
     */
    private static DateTimeFormatter TimeFormatter = DateTimeFormat.forPattern("h:mm a");
    public static DateTimeFormatter DateFormatter = DateTimeFormat.forPattern("MM/dd/yyyy");
    /**
     * This field has the same name as the Joda class. In expressions the field wins, so
     * DateTimeFormatter.withZone in formatDateTimeToLocalFromUtc calls this field's pattern.
     */
    private static DateTimeFormatter DateTimeFormatter = DateTimeFormat.forPattern("MM/dd/yyyy h:mm a");

    /**
     * Key names in the default SharedPreferences. District holds the serialized selected district,
     * and DistrictLastUpdate holds a millisecond timestamp.
     */
    public static class PreferenceKeys {
        public static String District = "selected-district";
        static String AllDistricts = "all-districts";
        public static String GCMRegistrationId = "gcm-registration-id";
        public static String GCMRegistrationComplete = "gcm-registration-complete";
        static String UpdatedToV2Notifications = "updated-to-v2-notifications";
        static String DistrictLastUpdate = "district-last-update";

    }

    /**
     * A null value removes the key instead of storing null, so a later readPreference returns its
     * default. apply() writes to disk asynchronously, but reads in the same process see the change
     * at once.
     */
    public static void savePreference(String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = sp.edit();

        if(value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public static String readPreference(String key, String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        return sp.getString(key, defaultValue);
    }

    /**
     * The long overload is private and is used only for the DistrictLastUpdate timestamp.
     */
    private static void savePreference(String key, long value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private static long readPreference(String key, long defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        return sp.getLong(key, defaultValue);
    }

    public static void setSelectedDistrict(District d) {
        String s = d.serialize();
        savePreference(PreferenceKeys.District, s);
    }

    /**
     * Custom builds try the settings.json asset first. If the asset is missing or unreadable,
     * loadSettingsFromAssets returns null and the code falls back to the stored preference, as for
     * any other build. Returns null when neither source has a value.
     */
    public static District getSelectedDistrict() {
        String customSettings = null;
        if (isCustom()) {
            customSettings = loadSettingsFromAssets();
        }
        if (customSettings == null) {
            customSettings = readPreference(PreferenceKeys.District, null);
        }
        return customSettings != null ? District.create(customSettings) : null;
    }

    //region ****** JSON STUFF *********

    private static String loadSettingsFromAssets() {
        // Returns the whole asset decoded as UTF-8, or null on any IOException, including a
        // missing file.
        String s = null;
        try {
            String filename = "settings.json";
            InputStream is = App.getAppContext().getAssets().open(filename);

            // The buffer is sized from available() and filled by a single read() call.
            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            s = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            return s;
        }
        return s;
    }

    //endregion

    public static String getBaseWebsiteUrl() {
        District d = getSelectedDistrict();
        if (d != null) {
            return d.getUrl();
        }
        return null;
    }

    /**
     * The replace runs on the whole URL, base included, and escapes only spaces. For example, with
     * base B and photoUrl "a b.jpg" the result is B/docs/_full_a%20b.jpg.
     */
    public static String getNewsImageUrl(String photoUrl) {
        return (getBaseWebsiteUrl() + "/docs/_full_" +  photoUrl).replace(" ", "%20");
    }

    /**
     * Returns null for a null photo. Otherwise photo is appended straight to the base URL with no
     * separator, so it needs its own leading slash.
     */
    public static String getSchoolImageUrl(String photo) {
        if(photo == null) {
            return null;
        }

        return (getBaseWebsiteUrl() +  photo).replace(" ", "%20");
    }

    public static String formatDate(DateTime date) {
        return date.toString(DateFormatter);
    }

    /**
     * withZone moves the instant into the device's default zone before formatting, so a UTC value
     * is shown in local time.
     */
    public static String formatDateTimeToLocalFromUtc(DateTime date) {
        return date.toString(DateTimeFormatter.withZone(DateTimeZone.getDefault()));
    }

    /**
     * Same rule as getSchoolImageUrl: null stays null, and the path is joined to the base with
     * spaces escaped.
     */
    public static String getStaffImageUrl(String photo) {
        if(photo == null) {
            return null;
        }

        return (getBaseWebsiteUrl() +  photo).replace(" ", "%20");
    }

    /**
     * a is darkness on a 0 to 1 scale, from the weighted luminance of the 0-255 channels; alpha is
     * ignored. For pure red (255,0,0), a = 1 - 0.299 = 0.701, which is at least 0.5, so the text
     * is white. The result is always opaque black or opaque white.
     */
    public static int getContrastingColor(int bgColor) {
        double a = 1 - (0.299 * Color.red(bgColor) + 0.587 * Color.green(bgColor) + 0.114 * Color.blue(bgColor)) / 255;

        int d;
        if (a < 0.5){
            d = 0; // bright colors - black font
        } else {
            d = 255; // dark colors - white font
        }

        return Color.argb(255, d, d, d);
    }

    /**
     * A midnight time means "no time given". Branch order matters: the two all-day tests run
     * first, so two midnight times never reach the equal-times branch. An all-day one-day event
     * has endDate exactly one day after startDate. If the dates are equal and both times are
     * midnight, the range branch prints the same date twice.
     */
    public static String formatEventDateTime(LocalDate startDate, LocalDate endDate, LocalTime startTime, LocalTime endTime) {

        String formatted;

        // Single day
        if(startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT) && endDate.minusDays(1).equals(startDate)) {
            formatted = "All Day";
        }
        // Multiple day, all day event
        else if(startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("%s - %s", startDate.toString(DateFormatter), endDate.toString(DateFormatter));
        }
        // Single day, single time
        else if(startTime.equals(endTime)) {
            formatted = String.format("%s", startTime.toString(TimeFormatter));
        }
        // Just start time
        else if(!startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("%s", startTime.toString(TimeFormatter));
        }
        // Just end time
        else if(startTime.equals(LocalTime.MIDNIGHT) && !endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("Ends @ %s", endTime.toString(TimeFormatter));
        }
        // Start and end time
        else{
            formatted = String.format("%s - %s", startTime.toString(TimeFormatter), endTime.toString(TimeFormatter));
        }

        return formatted;
    }

    /**
     * A missing start or end time becomes midnight, and a missing end date becomes the start date.
     * getStartDate() must not be null. For example, a start time of 18:00 with no end time is
     * formatted as the start date followed by 6:00 PM.
     */
    public static String formatEventDateTimeIncludeDate(EventData event) {
        boolean hasStartTime = event.getStartTime() != null;
        boolean hasEndDate = event.getEndDate() != null;
        boolean hasEndTime = event.getEndTime() != null;

        LocalDate startDate = event.getStartDate().toLocalDate();
        LocalTime startTime = hasStartTime ? event.getStartTime().toLocalTime() : LocalTime.MIDNIGHT;
        LocalDate endDate = hasEndDate ? event.getEndDate().toLocalDate() : startDate;
        LocalTime endTime = hasEndTime ? event.getEndTime().toLocalTime() : LocalTime.MIDNIGHT;
        return formatEventDateTimeIncludeDate(startDate, endDate, startTime, endTime);
    }

    /**
     * Uses the same branch order as formatEventDateTime, but every result begins with the start
     * date. Only the final branch shows the end date. For example, an event from 22:00 one day to
     * 02:00 the next has different dates and neither time is midnight, so it prints "D1 10:00 PM -
     * D2 2:00 AM".
     */
    private static String formatEventDateTimeIncludeDate(LocalDate startDate, LocalDate endDate, LocalTime startTime, LocalTime endTime) {

        String formatted;

        // Single day
        if(startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT) && endDate.minusDays(1).equals(startDate)) {
            formatted = String.format("%s All Day", startDate.toString(DateFormatter));
        }
        // Multiple day, all day event
        else if(startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("%s - %s", startDate.toString(DateFormatter), endDate.toString(DateFormatter));
        }
        // Single day, single time
        else if(startTime.equals(endTime)) {
            formatted = String.format("%s %s", startDate.toString(DateFormatter), startTime.toString(TimeFormatter));
        }
        // Just start time
        else if(!startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("%s %s", startDate.toString(DateFormatter), startTime.toString(TimeFormatter));
        }
        // Just end time
        else if(startTime.equals(LocalTime.MIDNIGHT) && !endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("%s Ends @ %s", startDate.toString(DateFormatter), endTime.toString(TimeFormatter));
        }
        // Single day with start and end time
        else if(startDate.equals(endDate) && !startTime.equals(LocalTime.MIDNIGHT) && !endTime.equals(LocalTime.MIDNIGHT)) {
            formatted = String.format("%s %s - %s", startDate.toString(DateFormatter), startTime.toString(TimeFormatter), endTime.toString(TimeFormatter));
        }
        // Multiple day, individual times or times that span overnight.
        else{
            formatted = String.format("%s %s - %s %s", startDate.toString(DateFormatter), startTime.toString(TimeFormatter), endDate.toString(DateFormatter), endTime.toString(TimeFormatter));
        }

        return formatted;
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
     * twice per byte. The >>> on a negative byte sign-extends, but & 0x0F keeps only the nibble,
     * so byte 0xA5 gives "a5".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 gives one byte per character; each character outside Latin-1 (a surrogate
        // pair counts as one) is encoded as '?'. The result is 40 lowercase hex chars.
        byte[] bytes = text.getBytes("iso-8859-1");
        md.update(bytes, 0, bytes.length);
        byte[] sha1hash = md.digest();
        return convertToHex(sha1hash);
    }

    /**
     * Stores the whole map as JSON under AllDistricts. It uses a plain Gson, without the DateTime
     * adapter that Cache registers.
     */
    public static void setDistricts(Map<String, District> districtMap){
        Gson gson = new Gson();
        String s = gson.toJson(districtMap);
        savePreference(PreferenceKeys.AllDistricts, s);
    }

    /**
     * Each notification id gets its own key, with the flag stored as the text "true" or "false".
     * Ids never written read back as false.
     */
    public static void setNotificationRead(int notificationId, boolean isRead) {
        Common.savePreference("notification-" + Integer.toString(notificationId), Boolean.toString(isRead));
    }

    public static boolean getNotificationRead(int notificationId) {
        return Boolean.parseBoolean(Common.readPreference("notification-" + Integer.toString(notificationId), "false"));
    }

    /**
     * Boolean.valueOf returns true only for "true", ignoring case; any other resource text gives
     * false.
     */
    public static boolean isCustom() {
        String isCustomString = App.getAppContext().getResources().getString(R.string.is_custom);
        return Boolean.valueOf(isCustomString);
    }

    /**
     * Replaces the whole stored list under ALL_SCHOOLS_PREFS_KEY; nothing is merged.
     */
    public static void saveAllSchoolList(ArrayList<School> schools){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(schools);
        editor.putString(PreferencesFragment.ALL_SCHOOLS_PREFS_KEY, json);
        editor.apply();
    }

    public static List<School> getAllSchools() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        //Gets the saved list of schools (if none exists it returns an empty list
        List<School> all;
        String strSub = preferences.getString(PreferencesFragment.ALL_SCHOOLS_PREFS_KEY, null);

        // With nothing stored, the method returns a new empty list. A stored JSON null would make
        // Gson return null instead.
        if(strSub == null) {
            all = new ArrayList<School>();
        }
        else {
            Type listType = new TypeToken<ArrayList<School>>(){}.getType();
            Gson gson = new Gson();
            all =  gson.fromJson(strSub, listType);
        }
        return all;

    }

    /**
     * Same storage scheme as saveAllSchoolList, under SCHOOLS_PREFS_KEY, so the selected list and
     * the full list are kept apart.
     */
    public static void saveSelectedSchools(ArrayList<School> schools){
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(schools);
        editor.putString(PreferencesFragment.SCHOOLS_PREFS_KEY, json);
        editor.apply();
    }

    public static List<School> getSelectedSchools() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        List<School> selected;
        String strSub = preferences.getString(PreferencesFragment.SCHOOLS_PREFS_KEY, null);

        if(strSub == null) {
            selected = new ArrayList<School>();
        }
        else {
            Type listType = new TypeToken<ArrayList<School>>(){}.getType();
            Gson gson = new Gson();
            selected =  gson.fromJson(strSub, listType);
        }

        return selected;
    }

    /**
     * Returns false when the flag has never been set.
     */
    public static boolean isUpdatedToV2Notifications() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        return sp.getBoolean(Common.PreferenceKeys.UpdatedToV2Notifications, false);
    }

    public static void setIsUpdatedToV2Notifications(boolean b) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        editor.putBoolean(Common.PreferenceKeys.UpdatedToV2Notifications, b);
        editor.apply();
    }

    /**
     * Does nothing for custom or missing districts, or when less than 24 hours have passed since
     * the last successful refresh. The timestamp is saved only when the response contains the
     * selected district's id. After an error, an empty response or no match, the next call fetches
     * again.
     */
    public static void updateDistrictInfo() {
        final District district = getSelectedDistrict();

        if(district == null || district.isCustom()) {
            // No need to get districts for custom apps.
            return;
        }

        long now = System.currentTimeMillis();
        long lastUpdate = Common.readPreference(PreferenceKeys.DistrictLastUpdate, 0);
        long rawDiff = now - lastUpdate;
        // A stored 0, meaning never updated, gives a very large number of hours and forces a
        // fetch. A gap of 36,000,000 ms gives 10.0 hours, so the method returns early.
        double lastUpdateHours = (double) rawDiff / DateTimeConstants.MILLIS_PER_HOUR;
        Log.d(App.getTag(), lastUpdateHours + " hours since last update.");
        if(lastUpdateHours < 24){
            return;
        }

        WebService.getDistricts(new IWebServiceCallback<District[]>() {
            @Override
            public void onResponse(District[] response) {
                if(response != null && response.length > 0) {
                    // Look for the selected district in the list.
                    for (District d : response) {
                        // The district is matched by id, and the first match replaces the stored
                        // district with the fresh copy.
                        if(d.getId().equals(district.getId())) {
                            Log.d(App.getTag(), "District updated to: " + district.getName());
                            Common.setSelectedDistrict(d); // Found the district and updated it.
                            Common.savePreference(PreferenceKeys.DistrictLastUpdate, System.currentTimeMillis());
                            return;
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse() {
                // Do nothing the old district will remain selected.
            }

            @Override
            public Button getRetryButton() {
                return null;
            }

            @Override
            public ProgressBar getProgressbar() {
                return null;
            }
        });

    }

    /**
     * True for null, for the empty string, and for strings made only of characters that trim()
     * removes (code points up to U+0020).
     */
    public static boolean isNullOrWhitespace(String s) {
        return s == null || s.trim().equals("");
    }
}
