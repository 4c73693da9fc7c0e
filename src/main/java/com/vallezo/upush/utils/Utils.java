package com.vallezo.upush.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.vallezo.upush.model.Campain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Some utils functions for the project
 */

public class Utils {

    private final static String TAG = "Utils";
    private final static String PREFS_NAME_DAILY_LIMITS = "UPush.prefsDailyLimits";
    private final static String PREF_LAST_DAY_DAILY_LIMITS = "UPush.prefLastDayDailyLimits";


    /**
     * Check if the resetting of the daily limits is necessary
     * @param context application context
     * @return true if daily limits need to be reset, false otherwise
     */
    public static boolean dailyLimitsNeedReset(Context context){
        // Days are compared as calendar-day strings in the device's default time zone, not as
        // 24-hour spans.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date today = new Date();
        SharedPreferences prefsDailyLimits = prefs(context, PREFS_NAME_DAILY_LIMITS);
        // With no stored day the default 0 is the epoch, so the first call reports a reset is
        // needed.
        Date lastDay = new Date(prefsDailyLimits.getLong(PREF_LAST_DAY_DAILY_LIMITS, 0));

        return !dateFormat.format(today).equals(dateFormat.format(lastDay));
    }

    /**
     * Reset the daily limits
     * This function should usually be called when we are certain daily limits need to be reset.
     * @param context application context
     */
    private static void resetDailyLimits(Context context){
        SharedPreferences prefsDailyLimits = prefs(context, PREFS_NAME_DAILY_LIMITS);
        SharedPreferences.Editor editor = prefsDailyLimits.edit();
        // Every campaign counter lives in this file, so clearing it zeroes all of them at once.
        for(String key : prefsDailyLimits.getAll().keySet()) {
            editor.remove(key);
        }
        // This put replaces the pending removal of the same key, so the new day survives the
        // clear.
        editor.putLong(PREF_LAST_DAY_DAILY_LIMITS, new Date().getTime());
        // commit writes synchronously, so the read right after a reset sees zeroed counters.
        editor.commit();
    }

    /**
     * Check of a campaign has exceeded its daily notification limit
     * @param context application context
     * @return True if limit is exceeded else false
     */
    public static boolean campaignHasExceededDailyLimit(Context context, Campain campaign){
        // Reset before reading so that a counter from a previous day is not used.
        if (dailyLimitsNeedReset(context))
            resetDailyLimits(context);
        SharedPreferences prefsDailyLimits = prefs(context, PREFS_NAME_DAILY_LIMITS);
        int counter = prefsDailyLimits.getInt(campaign.getIdentifiant(), 0);
        // Strictly greater: with a maximum of 3, counters 0 to 3 give false and only 4 gives true.
        if (counter > campaign.getMaxDailyNotification())
            return  true;
        return false;
    }

    /**
     * Increment the daily limit of the given campaign by one.
     * @param campaign campaign
     */
    public static void incrementDailyLimitOfCampaign(Context context, Campain campaign){
        SharedPreferences prefsDailyLimits = prefs(context, PREFS_NAME_DAILY_LIMITS);
        String campaignId = campaign.getIdentifiant();
        // Counters are keyed by campaign identifier in the daily-limits file; a missing key counts
        // as 0.
        int counter = prefsDailyLimits.getInt(campaignId, 0);
        SharedPreferences.Editor editor = edit(context, PREFS_NAME_DAILY_LIMITS);
        // apply writes asynchronously, and nothing here resets a stale day first.
        editor.putInt(campaignId, counter += 1).apply();
    }

    /**
     * Get the chosen shared preference.
     * @param context An application context
     * @param preferenceName Preference file name
     * @return Preference file
     */
    private static SharedPreferences prefs(Context context, String preferenceName) {
        return context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
    }

    /**
     * Edit the preference file
     * @param context An application context
     * @param preferenceName Preference file name
     * @return Editor
     */
    private static SharedPreferences.Editor edit(Context context, String preferenceName) {
        return prefs(context, preferenceName).edit();
    }

    /**
     * Save a java object in shared preference
     *
     * @param object object to save
     * @param key        Preference key for retrieving
     * @param mContext   Application context
     * @return true if the value was written
     * @throws java.io.IOException Serialization exception
     */
    public static boolean save(Object object, String key,
                               Context mContext) throws IOException {
        // Objects go to the default preferences, apart from the daily-limits file.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(mContext).edit();

        // The object must be Serializable or writeObject throws; load decodes with the same
        // URL_SAFE flag.
        String string = Base64.encodeToString(getBytes(object), Base64.URL_SAFE);

        return editor.putString(key, string).commit();

    }

    /**
     * Load the object from the SharedPreference as defined by the key value
     * @param key      Preference key for retrieving
     * @param mContext Application context
     * @return the object or null if failed to load
     * @throws java.io.IOException            Deserialization exception
     * @throws ClassNotFoundException
     */
    public static Object load(String key, Context mContext)
            throws IOException, ClassNotFoundException {
        String string = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(key, null);

        // A missing key yields null rather than an exception.
        if (string == null) {
            Log.e(TAG, "Chargement de " + key + " échoué !");
            return null;
        }

        byte[] bytes;
        Object object = null;

        try {
            bytes = Base64.decode(string, Base64.URL_SAFE);
            if (bytes != null && bytes.length != 0) {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInput input = new ObjectInputStream(bais);

                // On map notre objet T sur le flux de donnée désérialisé
                object = input.readObject();
                bais.close();
                input.close();
                Log.i(TAG, "Chargement de " + key + " terminé !");
            } else {
                Log.e(TAG, "Chargement de " + key + " échoué !");
            }

        } catch (Exception e) {
            Log.e(TAG, "Chargement de " + key + " échoué !");
        }

        return object;

    }

    /**
     * Convert the Object into byte array
     *
     * @param object object to serialize
     * @return byte array of an object
     * @throws java.io.IOException
     */
    private static byte[] getBytes(Object object) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);

        // On map notre objet T sur le flux de donnée sérialisé
        oos.writeObject(object);

        // On ferme les flux
        oos.flush();
        // Closing flushes all buffered bytes into bos before they are copied out.
        oos.close();
        bos.close();

        // A closed ByteArrayOutputStream still returns its bytes.
        return bos.toByteArray();

    }


}
