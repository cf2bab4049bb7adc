/*
 * Persists device settings (name, UUID, room name, stream port, authorization token and client
 * info) as key-value pairs in one private SharedPreferences file named by preference_name. Each
 * commit method opens that file, writes one key through an Editor and calls commit. The matching
 * getter reads the same key back, with a fallback when nothing is stored. The methods keep no
 * in-memory state and go through the preferences file instead, so a value written by a commit
 * method is seen by every later getter.
 */
package com.sylavik.metotv.datastore;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylavik.metotv.GlobalProxy;

public class LocalConfigSharePreference {


    /**
     * Key strings under which each setting is stored. The constant meto_roomname maps to the
     * stored key "dev_roomname", so changing either the constant or its value changes which stored
     * entry is read.
     */
    public static final String dev_name = "dev_name";
    public static final String dev_uuid = "dev_uuid";
    public static final String meto_roomname = "dev_roomname";
    public static final String stream_port = "stream_port";
    public static final String authorization_token = "authorization_token";
    public static final String meto_client_info = "meto_client_info";

    /**
     * Name of the single preferences file that every method here opens.
     */
    public static final String preference_name = "LocalConfigSharePreference";


    public static boolean commitDevName(Context context, String devName) {

        // MODE_PRIVATE: only this app can read the file.
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mshared_preferences.edit();
        editor.putString(dev_name, devName);
        // commit writes synchronously, so the new name is on disk when this method returns; the
        // caller gets true regardless of commit's own result.
        editor.commit();

        return true;

    }

    public static String getDevName(Context context) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        // When no name has been stored, the default from GlobalProxy.getDefaultDeviceName is
        // returned instead of null.
        return mshared_preferences.getString(dev_name, GlobalProxy.getDefaultDeviceName(context));
    }

    public static boolean commitDevUUID(Context context, String uuid) {

        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mshared_preferences.edit();
        editor.putString(dev_uuid, uuid);
        editor.commit();

        return true;

    }

    public static String getDevUUID(Context context) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        // Falls back to the GlobalProxy default device name when no UUID has been committed yet.
        return mshared_preferences.getString(dev_uuid, GlobalProxy.getDefaultDeviceName(context));
    }


    public static boolean commitStreamPort(Context context, int port) {

        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mshared_preferences.edit();
        editor.putInt(stream_port, port);
        editor.commit();

        return true;

    }

    public static int getStreamPort(Context context) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        // Returns 0 when no port has been stored, so callers see 0 until commitStreamPort runs.
        return mshared_preferences.getInt(stream_port, 0);
    }


    public static boolean commitAuthToken(Context context, String token) {

        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mshared_preferences.edit();
        editor.putString(authorization_token, token);
        editor.commit();

        return true;

    }

    public static String getAuthToken(Context context) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        // An empty string, not null, means no token has been stored.
        return mshared_preferences.getString(authorization_token, "");
    }

    public static boolean commitMetoClientInfo(Context context, String clientInfo) {

        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mshared_preferences.edit();
        editor.putString(meto_client_info, clientInfo);
        editor.commit();

        return true;

    }

    public static String getMetoClientInfo(Context context) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        return mshared_preferences.getString(meto_client_info, "");
    }


    /**
     * Stores roomNo under the dev_roomname key; getRoomName returns it, or an empty string when it
     * is unset.
     */
    public static boolean commitRoomName(Context context, String roomNo) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mshared_preferences.edit();
        editor.putString(meto_roomname, roomNo);
        editor.commit();
        return true;
    }

    public static String getRoomName(Context context) {
        SharedPreferences mshared_preferences = context.
                getSharedPreferences(preference_name, Context.MODE_PRIVATE);

        return mshared_preferences.getString(meto_roomname, "");
    }


}
