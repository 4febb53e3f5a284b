/*
 * Checks the device's license off the UI thread, started by MainActivity.checkLicense with the
 * dashed Bluetooth address. With a network it POSTs {"mac": ...} as JSON and stores the returned
 * flag and expiry date in the activity's preferences. A false flag posts a not-activated notice
 * and a true flag with a past date posts an expired notice, both through runOnUiThread. Without a
 * network it repeats that decision from the stored values, but only when they were saved for the
 * same MAC. The notices call owner.showLicenseDialog, which closes the activity on OK.
 */
package com.example.locator;

import android.content.Context;
import android.util.Log;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

class LicenseCheckTask implements Runnable {
    final MainActivity owner; final String mac;
    LicenseCheckTask(MainActivity activity, String macAddress) {owner=activity; mac=macAddress;}
    @Override public void run() {
        final MediaType JSON;
        JSON = MediaType.get("application/json; charset=utf-8");
        JSONObject jsonBody = new JSONObject();
        try {jsonBody.put("mac", mac);} catch (JSONException e) {e.printStackTrace();}
        // The activity's preferences and editor fields are assigned here from this background
        // thread; both branches below read or write through them.
        owner.preferences = owner.getPreferences(Context.MODE_PRIVATE);
        owner.preferencesEditor = owner.preferences.edit();
        if(owner.isNetworkAvailable()==true){
            OkHttpClient talkedToServerClient = new OkHttpClient();
            RequestBody body = RequestBody.create(jsonBody.toString(), JSON
            );
            Request request = new Request.Builder().url(System.getProperty("locator.activation.url", "https://activation.example/"))
                    .post(body)
                    .build();
            try (Response response = talkedToServerClient.newCall(request).execute()) {
                // A non-2xx reply becomes an IOException that the empty handler below absorbs, so
                // nothing is stored and no dialog appears.
                if (!response.isSuccessful()) {throw new IOException(response.code() + " " + response.message()
                );
                }
                String responseClient = response.body().string();
                Log.e("LIC", responseClient);
                JSONObject jsonLicense = new JSONObject(responseClient);
                // getBoolean and getString throw JSONException when a key is missing; that is
                // rethrown below as a RuntimeException on this thread.
                boolean deviceLicense = jsonLicense.getBoolean("device_license");
                String dateString = jsonLicense.getString("device_license_expiry_date");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date date;
                Date currentDate;
                boolean expiredLicense;
                try { date = dateFormat.parse(dateString);
                    currentDate = new Date();
                    // The parsed date is midnight at the start of that day, so any moment on the
                    // expiry day itself already counts as expired.
                    expiredLicense = currentDate.after(date);
                    // Stored before the decision, so a later offline check repeats this answer.
                    owner.preferencesEditor.putString("mac", mac);
                    owner.preferencesEditor.putBoolean("dev_lic", deviceLicense);
                    owner.preferencesEditor.putString("exp_date", dateString);
                    owner.preferencesEditor.apply();
                    // A true flag with a date not yet passed posts nothing.
                    if(deviceLicense==true){
                        if(expiredLicense==true) {owner.runOnUiThread(new ExpiredLicenseNotice(this,dateString));}}else{owner.runOnUiThread(new InactiveLicenseNotice(this,dateString));}}catch (ParseException e) {e.printStackTrace();}} catch (
                    IOException e)
            {
            }catch (
                    JSONException e)
            {throw new RuntimeException(e);}
        }else{
            Log.d("LIC","NO internet");
            String macValue = owner.preferences.getString("mac","00-00-00-00-00-00");
            // Values stored for another device are ignored, so an unknown MAC shows no dialog
            // offline.
            if(Objects.equals(mac,macValue)) {
                boolean deviceLicenseValue = owner.preferences.getBoolean("dev_lic",false);
                String expDateValue = owner.preferences.getString("exp_date","2023-08-23");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = dateFormat.parse(expDateValue);
                    Date currentDate = new Date();
                    boolean expired_d = currentDate.after(date);
                    if(deviceLicenseValue==true){
                        if(expired_d==true){
                            owner.runOnUiThread(new ExpiredOfflineNotice(this,expDateValue));
                        }
                    }else{
                        owner.runOnUiThread(new InactiveOfflineNotice(this,expDateValue));
                    }
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
