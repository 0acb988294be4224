/*
 * Static helpers around one private SharedPreferences file holding flags, counters, timestamps,
 * the Firebase token and the saved-places list as Gson JSON. Saved places are read through
 * loadSavedItems, which drops entries without coordinates and writes the filtered list back.
 * clearHistory trims the list in HomeActivity.savedPlaces to its home and work entries and stores
 * that. The directions and places URLs carry a key from computeSignature, built from a position, a
 * time string and the city name, while buildSignedUrl appends a checksum of a city key and a
 * timestamp. The rest are small UI and file helpers: dialogs, the app settings screen, time
 * formats and an in-place XOR of a file's first bytes.
 */
package com.drarenor.transitworld.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.safedk.android.utils.Logger;
import com.drarenor.transitworld.parisp.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import cn.pedant.SweetAlert.SweetAlertDialog;
import saved.places.PlaceType;
import saved.places.RoutePlaces;
import saved.places.SavedItem;
import saved.places.SavedItemList;
import saved.places.SavedPlace;
import app.timetable.DepartureHelper;

public class AppPrefs {
    /**
     * Returns the empty default until fetchFirebaseToken has stored a token; fetchTokenIfMissing
     * checks for that default to decide whether to fetch.
     */
    static String getFirebaseToken(Context context) {
        return getPrefs(context).getString("firebase_token", "");
    }

    /**
     * Read back by isOnlineMode, which returns true when this has never been called.
     */
    static void setOnlineMode(Context context, boolean onlineMode) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("onlineMode", onlineMode);
        ed.apply();
    }

    public static void setPromotionShown(Context context, boolean value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("PROMOTION_SHOWN", value);
        ed.apply();
    }

    public static boolean isPromotionShown(Context context) {
        return getPrefs(context).getBoolean("PROMOTION_SHOWN", false);
    }

    /**
     * Stores the value exactly as the caller gives it; getLastDbUpdateTime returns 0 until the
     * first call.
     */
    public static void setLastDbUpdateTime(Context context, long value) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("last_db_update_time", value);
        ed.apply();
    }

    public static long getLastDbUpdateTime(Context context) {
        return getPrefs(context).getLong("last_db_update_time", 0L);
    }

    /**
     * Replaces the shared HomeActivity.savedPlaces list with only its home and work entries,
     * stores that list, then shows a confirmation. The context must be an Activity, because it is
     * cast to one to check isFinishing. If the activity is finishing, the dialog is skipped but
     * the history is still cleared.
     */
    static void clearHistory(final Context context) {
        SavedItemList savedItemList = HomeActivity.savedPlaces;
        HomeActivity.savedPlaces = keepHomeAndWork(context, savedItemList);
        Dialog dlg = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE).setTitleText(context.getString(R.string.clear_history)).setContentText(context.getString(R.string.history_cleared)).setConfirmText(context.getString(R.string.ok)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
            }
        });
        dlg.setCanceledOnTouchOutside(true);
        if (!((Activity) context).isFinishing()) {
            dlg.show();
        }
    }

    static boolean isOnlineMode(Context context) {
        return getPrefs(context).getBoolean("onlineMode", true);
    }

    public static void logResponse(String tag, String response) {
    }

    // Drops saved places and routes whose places have no location
    private static SavedItemList removeInvalidItems(Context context, SavedItemList list) {
        // Type 0 items are read as single places and type 1 items as routes; an item of any other
        // type is dropped as well.
        SavedItemList filtered = new SavedItemList();
        Iterator<SavedItem> it = list.iterator();
        while (it.hasNext()) {
            SavedItem item = it.next();
            if (item.getType() == 0) {
                if (item.getPlace().getGeoCoordinate() != null) {
                    filtered.add(item);
                }
            } else if (item.getType() == 1) {
                RoutePlaces route = item.getRoute();
                SavedPlace start = route.getStart();
                SavedPlace destination = route.getDestination();
                // A route is kept only if both its start and its destination have coordinates.
                if (start.getGeoCoordinate() != null && destination.getGeoCoordinate() != null) {
                    filtered.add(item);
                }
            }
        }
        // The filtered list is written back, so every load also cleans the stored data.
        saveSavedItems(context, filtered);
        return filtered;
    }

    /**
     * Overwrites the whole stored list with its JSON under the same key that loadSavedItems and
     * keepHomeAndWork use.
     */
    public static void saveSavedItems(Context context, SavedItemList savedItems) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("StoredSavedObjectData", new Gson().toJson(savedItems));
        ed.apply();
    }

    /**
     * Turns seconds into text such as "1 day 2 hr 5 mins", leaving out zero parts; both -1 and 0
     * give an empty string. For 3599 the parts are 0 hr and 59 mins with 59 s left over, so mins
     * becomes 60 and carries into the hours, giving "1 hr " with its trailing space.
     */
    public static String formatDuration(int duration) {
        String format = "";
        if (duration == -1) {
            return format;
        }
        int days = duration / 86400;
        int hours = (duration % 86400) / 3600;
        int mins = ((duration % 86400) % 3600) / 60;
        // Only more than 30 leftover seconds rounds up, so exactly 30 rounds down: 90 gives "1
        // mins".
        if (((duration % 86400) % 3600) % 60 > 30) {
            mins++;
        }
        // A minute rounded up to 60 carries into the hours, and 24 hours into the days.
        if (mins == 60) {
            mins = 0;
            hours++;
            if (hours == 24) {
                hours = 0;
                days++;
            }
        }
        return (days > 0 ? days + " day " : format) + (hours > 0 ? hours + " hr " : format) + (mins > 0 ? mins + " mins" : format);
    }

    public static void fetchTokenIfMissing(Context context) {
        if (getFirebaseToken(context).isEmpty()) {
            fetchFirebaseToken(context);
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds; getAdDisplayTime returns 0 if no ad was
     * ever recorded.
     */
    public static void recordAdDisplayTime(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("adDisplayTime", new Date().getTime());
        ed.apply();
    }

    public static Long getAdDisplayTime(Context context) {
        return getPrefs(context).getLong("adDisplayTime", 0L);
    }

    /**
     * Home is recognised only as the first item, and only when that item is a single place of type
     * HOME. A null or empty list gives null.
     */
    static SavedPlace getHomePlace(SavedItemList savedItems) {
        if (savedItems == null || savedItems.size() <= 0 || savedItems.get(0).getType() != 0 || savedItems.get(0).getPlace().getSavedPlaceType() != PlaceType.HOME) {
            return null;
        }
        return savedItems.get(0).getPlace();
    }

    /**
     * Opens the system details screen for this app's own package; FLAG_ACTIVITY_NEW_TASK lets the
     * screen start from a non-Activity context.
     */
    static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        safeStartActivity(context, intent);
    }

    /**
     * Returns without starting anything when the intent is null.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Work may be the first item, or the second one behind home; in either position it must be a
     * single place of type WORK.
     */
    static SavedPlace getWorkPlace(SavedItemList savedItems) {
        if (savedItems != null && savedItems.size() > 0 && savedItems.get(0).getType() == 0 && savedItems.get(0).getPlace().getSavedPlaceType() == PlaceType.WORK) {
            return savedItems.get(0).getPlace();
        }
        if (savedItems == null || savedItems.size() <= 1 || savedItems.get(1).getType() != 0 || savedItems.get(1).getPlace().getSavedPlaceType() != PlaceType.WORK) {
            return null;
        }
        return savedItems.get(1).getPlace();
    }

    /**
     * Builds a new list of at most two items, home first and then work, stores it as the saved
     * data and returns it. Every other item is discarded.
     */
    private static SavedItemList keepHomeAndWork(Context context, SavedItemList savedItems) {
        SavedPlace home = getHomePlace(savedItems);
        SavedPlace work = getWorkPlace(savedItems);
        SavedItemList homeWorkItems = new SavedItemList();
        if (home != null) {
            homeWorkItems.add(SavedItem.fromPlace(home));
        }
        if (work != null) {
            homeWorkItems.add(SavedItem.fromPlace(work));
        }
        Gson gson = new Gson();
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("StoredSavedObjectData", gson.toJson(homeWorkItems));
        ed.apply();
        return homeWorkItems;
    }

    /**
     * With nothing stored, Gson parses the empty default to null, and a fresh empty list is
     * returned without writing anything. Otherwise the parsed list passes through
     * removeInvalidItems.
     */
    static SavedItemList loadSavedItems(Context context, Gson gson) {
        SharedPreferences prefs = getPrefs(context);
        SavedItemList savedItemList = gson.fromJson(prefs.getString("StoredSavedObjectData", ""), SavedItemList.class);
        if (savedItemList != null) {
            return removeInvalidItems(context, savedItemList);
        }
        return new SavedItemList();
    }

    /**
     * The key is computeSignature of the start point and this same date string, followed by an
     * underscore and the time's epoch milliseconds. timeMode is sent as the arrival flag, and the
     * language comes from the device locale.
     */
    public static String buildDirectionsUrl(String serverUrl, LatLng from, LatLng to, Date time, int timeMode) {
        String date = DepartureHelper.formatDate(time);
        return serverUrl + "lat=" + from.latitude + "&" + "lon" + "=" + from.longitude + "&" + "lat1" + "=" + to.latitude + "&" + "lon1" + "=" + to.longitude + "&" + "time" + "=" + date + "&" + "key" + "=" + computeSignature(from.latitude, from.longitude, date) + "_" + time.getTime() + "&" + "city" + "=" + "paris" + "&" + "lang" + "=" + Locale.getDefault().getLanguage() + "&" + "arrival" + "=" + timeMode;
    }

    /**
     * Signs the device location with the current UTC time, written in the same pattern that
     * computeSignature parses back. Only the query is URI-encoded.
     */
    public static String buildPlacesUrl(String serverUrl, CharSequence query, LatLng location) {
        String date = createIsoFormat().format(new Date());
        return serverUrl + "lat=" + location.latitude + "&" + "lon" + "=" + location.longitude + "&" + "time" + "=" + date + "&" + "key" + "=" + computeSignature(location.latitude, location.longitude, date) + "&" + "city" + "=" + "paris" + "&" + "query" + "=" + Uri.encode(String.valueOf(query));
    }

    /**
     * tripUrl must already contain a query string, because every part is appended with "&".
     */
    public static String buildSignedUrl(String tripUrl, String cityKey, int timestamp) {
        return tripUrl + "&" + "time" + "=" + timestamp + "&" + "key" + "=" + computeChecksum(cityKey, timestamp) + "&" + "city" + "=" + cityKey;
    }

    // One plus the sum of the key's characters, times the timestamp
    public static long computeChecksum(String cityKey, int timestamp) {
        // For key "ab" and timestamp 10 the sum is 1 + 97 + 98 = 196, and 196 times 10 gives 1960.
        long nChecksum = 1;
        for (char s : cityKey.toCharArray()) {
            nChecksum += (long) s;
        }
        // The timestamp is widened to long first, so the product is computed in long.
        return ((long) timestamp) * nChecksum;
    }

    // Request key built from the time, the position and the city name; 1 if the time can't be parsed
    public static long computeSignature(double latitude, double longitude, String time) {
        long nChecksum = 1;
        Date now = new Date();
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        today.clear(Calendar.MILLISECOND);
        today.getTime();
        try {
            // Parses the time string as UTC into epoch milliseconds. A string that does not match
            // yyyy-MM-dd'T'HH:mm:ss throws, and the method returns 1.
            time = "" + createIsoFormat().parse(time).getTime();
            long nTime = Long.parseLong(time);
            // Coordinates are scaled to units of 1e-7 degree and truncated toward zero, so 48.8566
            // becomes 488566000.
            long nLat = (long) (10000000.0d * latitude);
            long nLong = (long) (10000000.0d * longitude);
            for (char s : "paris".toCharArray()) {
                nChecksum += (long) s;
            }
            // A longitude that truncates to 0 causes a division by zero, which the catch also
            // turns into 1.
            return (nChecksum * nTime) * nLat / nLong;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Creates a new formatter on every call, pinned to UTC, so formatting in buildPlacesUrl and
     * parsing in computeSignature agree whatever the device's time zone.
     */
    private static DateFormat createIsoFormat() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    /**
     * If the setting cannot be read, the mode stays 0, which equals LOCATION_MODE_OFF, so the
     * result is false.
     */
    static boolean isLocationEnabled(Context context) {
        boolean enabled = false;
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
            enabled = true;
        }
        return enabled;
    }

    /**
     * Reads the current count and writes it back plus one, so the first call stores 1.
     */
    public static void incrementSessionCount(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("session_count", getSessionCount(context) + 1);
        ed.apply();
    }

    public static int getSessionCount(Context context) {
        return getPrefs(context).getInt("session_count", 0);
    }

    /**
     * Runs asynchronously. The listener stores the token only when the task succeeds with a
     * result; otherwise it logs a warning and leaves the stored token unchanged.
     */
    private static void fetchFirebaseToken(Context context) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Log.w("NOTIFICATIONS", "getInstanceId failed", task.getException());
                    return;
                }
                SharedPreferences prefs = AppPrefs.getPrefs(context);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("firebase_token", task.getResult().getToken());
                ed.apply();
            }
        });
    }

    private static boolean hasAmPmFormat(String timeFormat) {
        // Any "a" or "p" in the pattern, in either case, counts as a 12-hour clock; null counts as
        // a 24-hour clock.
        return timeFormat != null && (timeFormat.toLowerCase().contains("a") || timeFormat.toLowerCase().contains("p"));
    }

    /**
     * A 12-hour pattern that contains a space anywhere selects "hh:mm a", and one without a space
     * selects "hh:mma". All other input, including null, gives "HH:mm".
     */
    public static SimpleDateFormat getTimeFormat(String format) {
        if (hasAmPmFormat(format)) {
            if (format.contains(" ")) {
                return new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
            return new SimpleDateFormat("hh:mma", Locale.getDefault());
        }
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    public static File getAppFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName);
    }

    // XORs the first 100 bytes of the file in place, so calling it twice restores the file
    public static boolean obfuscateFile(String key, File file) {
        // The key is extended with the city name. Byte i is XORed with character i of this string
        // while i is within its length, and with i itself after that.
        String password = key + "paris";
        try {
            if (file.exists()) {
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                long length = randomAccessFile.length();
                // At most the first 100 bytes change; a shorter file is limited to its own length.
                int limit = 100;
                if (length < 100) {
                    limit = (int) length;
                }
                FileChannel fileChannel = randomAccessFile.getChannel();
                MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, 100);
                for (int position = 0; position < limit; position++) {
                    int byteValue = buffer.get(position);
                    if (position <= password.length() - 1) {
                        byteValue ^= password.charAt(position);
                    } else {
                        byteValue ^= position;
                    }
                    buffer.put(position, (byte) byteValue);
                }
                // force writes the mapped changes to the file before the channel and the file are
                // closed.
                buffer.force();
                buffer.clear();
                fileChannel.close();
                randomAccessFile.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false when the file does not exist or any step throws.
        return false;
    }

    // Values kept for this run only, such as the unpacked timetable file's info
    private static final Map<String, String> storedValues = new HashMap<>();

    /**
     * Replaces any earlier value stored under the same key.
     */
    public static void storeValue(String key, String value) {
        storedValues.put(key, value);
    }

    // Name, size and modification time of a file in the files dir
    public static String getFileInfo(Context context, String fileName) {
        // For a missing file, File.length and lastModified both return 0, which gives "name:0:0".
        File file = getAppFile(context, fileName);
        return fileName + ":" + file.length() + ":" + file.lastModified();
    }

    /**
     * Every setting in this class lives in this one private preferences file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("drarenor", Context.MODE_PRIVATE);
    }

    /**
     * The context must be an Activity, because it is cast to one before the dialog is shown. Send
     * with any text passes the trimmed text to EventTracker.sendFeedback, closes the dialog and
     * shows a thanks alert. Send with no text only closes the dialog, and the close icon cancels
     * it.
     */
    static void showFeedbackDialog(final Context context) {
        View dialogView = View.inflate(context, R.layout.feedback_dialog, null);
        final EditText editText = dialogView.findViewById(R.id.feedbackMessage);
        ImageView closeButton = dialogView.findViewById(R.id.closeButton);
        Button sendButton = dialogView.findViewById(R.id.sendButton);
        sendButton.setBackgroundResource(R.drawable.blue_button_background);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editText.getText().length() > 0) {
                    EventTracker.sendFeedback(context, editText.getText().toString().trim());
                    dialog.dismiss();
                    new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE).setTitleText(context.getString(R.string.thanks)).setConfirmText(context.getString(R.string.close)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                        }
                    }).show();
                    return;
                }
                dialog.dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }
}
