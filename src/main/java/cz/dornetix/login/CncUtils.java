/*
 * Static helpers for the login flow: modal alert dialogs, a network check, a reversible
 * XOR-and-Base64 encoding, null-aware string helpers for data streams and JSON, and the device's
 * Android ID. None of them keep state between calls.
 */
package cz.dornetix.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

abstract class CncUtils {

    /**
     * Shows a single button with the platform's localized OK text and no negative button.
     */
    public static void showDialog(String title, String message, final View.OnClickListener okClick, Context context) {
        showDialogWithButtons(title, message, context.getString(android.R.string.ok), okClick, null, null, context);
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so the user must press a
     * button. A null button text omits that button, and if both are null nothing closes the
     * dialog.
     */
    public static void showDialogWithButtons(String title, String message, String buttonText, final View.OnClickListener okClick, String negativeText, final View.OnClickListener negativeClick, Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, R.style.a);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        if (buttonText != null) {
            alertBuilder.setPositiveButton(buttonText, (dialog, which) -> {
                CncUtils.dispatchOkClick(okClick, dialog, which);
            });
        }
        if (negativeText != null) {
            alertBuilder.setNegativeButton(negativeText, (dialog, which) -> {
                CncUtils.dispatchNegativeClick(negativeClick, dialog, which);
            });
        }

        Dialog dialog = alertBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The listener receives null instead of a View, so it must not use its argument.
     */
    private static void dispatchOkClick(final View.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(null);
        }
    }

    private static void dispatchNegativeClick(final View.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(null);
        }
    }

    /**
     * True when the active network is connected or connecting; actual internet reachability is not
     * tested.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }
        return false;
    }

    /**
     * XORs each byte of data with a key character picked by the byte's index, then Base64-encodes
     * the result. decodeXor reverses this with the same key.
     */
    public static String encodeXor(String data, String key) {
        byte[] dataBytes = data.getBytes();
        byte[] encodedDataBytes = new byte[dataBytes.length];

        for (int i = 0; i < dataBytes.length; i++)
            encodedDataBytes[i] = (byte) ((dataBytes[i] & 0xFF) ^ key.charAt(i % (key.length() - 1)));

        return Base64.encodeToString(encodedDataBytes, Base64.DEFAULT);
    }

    /**
     * Any failure, such as invalid Base64, returns null instead of throwing.
     */
    public static String decodeXor(String encodedData, String key) {
        try {
            byte[] encodedDataBytes = Base64.decode(encodedData, Base64.DEFAULT);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            for (int i = 0; i < encodedDataBytes.length; i++)
                result.write((encodedDataBytes[i] & 0xFF) ^ key.charAt(i % (key.length() - 1)));

            result.close();
            return result.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes a presence byte before the value so that readOptionalString can restore null. Writes
     * and reads must be paired, in the same order.
     */
    public static void writeOptionalString(String value, DataOutputStream stream) throws IOException {
        if (value != null) {
            stream.writeByte(1);
            stream.writeUTF(value);
        } else {
            stream.writeByte(0);
        }
    }

    public static String readOptionalString(DataInputStream stream) throws IOException {
        // Any flag other than 1 means null, and then no string is read.
        return stream.readByte()==1 ? stream.readUTF() : null;
    }

    /**
     * Missing keys and JSON null both give null; non-string values come back as text.
     */
    public static String optString(JSONObject json, String key) {
        return !json.isNull(key) ? json.optString(key, null) : null;
    }

    /**
     * Like optString, but returns fallback where optString would give null.
     */
    public static String optStringOr(JSONObject json, String key, String fallback) {
        return !json.isNull(key) ? json.optString(key, fallback) : fallback;
    }

    /**
     * Supplies the "cid" extra when CNCSession launches the login and logout activities.
     */
    public static String getAndroidId(Context context) {
        // read app unique ID
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
