/*
 * Sends device registration, unregistration and position updates to a JSON-RPC 2.0 service on new
 * background threads, and reports the outcome in a broadcast with a status code under
 * STATUS_EXTRA. registerWithServer stores the registration id in Prefs under deviceRegistrationID
 * once the server returns an object. unregisterWithServer clears it whatever the outcome, and
 * sendPosition needs it to be present. Registration calls share one static client that makeRequest
 * rebuilds under the class lock, while position calls build a fresh client each time.
 */
package com.lannoren.rpandbfuneralhome.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.lannoren.rpandbfuneralhome.R;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegistrar {
    /**
     * Status codes placed in STATUS_EXTRA.
     */
    public final static int REGISTERED_STATUS = 1;
    public final static int AUTH_ERROR_STATUS = 2;
    public final static int UNREGISTERED_STATUS = 3;
    public final static int ERROR_STATUS = 4;
    public final static String SERVICE_URL = "http://service.example";
    public final static String SENDER_ID = "c2dm-sender@example.com";

    /**
     * Extra key carrying the status in the UI update broadcast.
     */
    public final static String STATUS_EXTRA = "Status";
    private static final String REGISTER_PATH = SERVICE_URL + "/pm_api/c2dm_registration";

    private static final String UNREGISTER_PATH = SERVICE_URL + "/pm_api/c2dm_unregistration";

    private static final String TAG = "DeviceRegistrar";

    /**
     * Used as both connect and read timeout: 3 * 1000 = 3000 ms.
     */
    public static final int REGISTRATION_TIMEOUT = 3 * 1000; // ms

    /**
     * Replaced by createHttpClient on each makeRequest, and used only inside that synchronized
     * method.
     */
    private static JSONRPCClient mHttpClient;

    private static final String LOCATION_PATH = SERVICE_URL + "/pm_api/positions_c2dm/";
    
    /**
     * Returns at once, and the request runs on a new thread. A non-null reply commits the id to
     * Prefs and broadcasts REGISTERED_STATUS. A null reply or an RPC failure broadcasts
     * ERROR_STATUS. A JSON error is only logged, with no broadcast.
     */
    public static void registerWithServer(final Context context,
            final String deviceRegistrationID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {
                    JSONObject res = makeRequest(context, deviceRegistrationID,
                        getC2DMUrl(context, REGISTER_PATH));
                    if (res != null) {
                        final SharedPreferences settings = Prefs.get(context);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("deviceRegistrationID",
                            deviceRegistrationID);
                        // commit writes synchronously, which is acceptable here because this runs
                        // off the main thread.
                        editor.commit();
                        updateUIIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
                        Log.d(TAG, "registerWithServer resp: " + res.toString());
                    } else {
                        Log.w(TAG, "Registration error");
                        updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    }
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Registration error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONException e) {
                    Log.w(TAG, "Registration JSON error " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Broadcasts UNREGISTERED_STATUS whether the request succeeds, returns null or throws an
     * Exception, because the finally block clears the stored id and account name first.
     */
    public static void unregisterWithServer(final Context context,
            final String deviceRegistrationID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {
                    JSONObject res = makeRequest(context, deviceRegistrationID,
                        getC2DMUrl(context, UNREGISTER_PATH));
                    if (res == null) {
                        Log.w(TAG, "Unregistration error");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unregistration error " + e.getMessage());
                } finally {
                    // we have to delete the ID no matter the request result
                    final SharedPreferences settings = Prefs.get(context);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("deviceRegistrationID");
                    editor.remove("accountName");
                    editor.commit();
                    updateUIIntent.putExtra(STATUS_EXTRA, UNREGISTERED_STATUS);
                }
                context.sendBroadcast(updateUIIntent);
            }
        }).start();
    }

    /**
     * Reads the stored id first; without one, the locally caught IllegalStateException yields
     * ERROR_STATUS with no network call. Coordinates travel as Double.toString text, so 2.35 is
     * sent as "2.35". Success is reported as REGISTERED_STATUS. A reply lacking a message field
     * throws JSONException, which is logged with no broadcast.
     */
    public static void sendPosition(final Context context, final Double lon, final Double lat) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
                try {
                    String deviceRegistrationID =
                            Prefs.get(context).getString("deviceRegistrationID", null);
                    if (deviceRegistrationID == null) {
                        throw new IllegalStateException("Device haven't proceed server registration yet");
                    }
                    JSONObject res = makePositionRequest(context, deviceRegistrationID, lon.toString(), lat.toString());
                    if (res != null) {
                        updateUIIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
                        Log.i(TAG, res.getString("message"));
                        Log.d(TAG, "responce: " + res.toString());
                    } else {
                        Log.e(TAG, "Send position error");
                        updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    }
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONRPCException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Send position error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                } catch (JSONException e) {
                    Log.e(TAG, "Send position JSON error " + e.getMessage());
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Send position error " + e.getMessage());
                    updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
                    context.sendBroadcast(updateUIIntent);
                }
            }
        }).start();
    }

    /**
     * Sends registration_id, viewuid from resources, and udid only when ANDROID_ID is available.
     * Both registration and unregistration call the RPC method register, and only the endpoint
     * path tells them apart. The lock stops one thread from sending through a client that another
     * thread just rebuilt for a different path.
     */
    private static synchronized JSONObject makeRequest(Context context, String deviceRegistrationID,
            String urlPath)
        throws JSONRPCException, JSONException {
        JSONObject params = new JSONObject();

        params.put("registration_id", deviceRegistrationID);
        params.put("viewuid", context.getString(R.string.viewuid));
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            params.put("udid", deviceId);
        }

        createHttpClient(context, urlPath);

        return mHttpClient.callJSONObject("register", params);
    }

    /**
     * Same parameter shape as makeRequest, but with latitude and longitude strings in place of
     * viewuid. It sends new_position to LOCATION_PATH through a client local to this call, so no
     * lock is needed.
     */
    private static JSONObject makePositionRequest(Context context, String deviceRegistrationID,
            String lon, String lat) throws JSONRPCException, JSONException {
        JSONObject params = new JSONObject();

        params.put("registration_id", deviceRegistrationID);
        params.put("latitude", lat);
        params.put("longitude", lon);
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId != null) {
            params.put("udid", deviceId);
        }

        JSONRPCClient httpClient = JSONRPCClient.create(LOCATION_PATH, JSONRPCClient.Versions.VERSION_2);
        httpClient.setConnectionTimeout(REGISTRATION_TIMEOUT);
        httpClient.setSoTimeout(REGISTRATION_TIMEOUT);
        return httpClient.callJSONObject("new_position", params);
    }

    private static void createHttpClient(Context context, String urlPath) {
        mHttpClient = JSONRPCClient.create(urlPath,
                JSONRPCClient.Versions.VERSION_2);
        mHttpClient.setConnectionTimeout(REGISTRATION_TIMEOUT);
        mHttpClient.setSoTimeout(REGISTRATION_TIMEOUT);
    }

    /**
     * Formats registerPath with viewuid as the argument; the path constants contain no format
     * specifier, so they come back unchanged.
     */
    private static String getC2DMUrl(Context context, String registerPath) {
        return String.format(registerPath, context.getString(R.string.viewuid));
    }
}
