/*
 * Checks whether the installed app meets a minimum version published as JSON, and if it doesn't,
 * blocks the user with an update prompt. The constructor shows a non-cancelable progress dialog
 * and sets the Constants flag. doInBackground posts to the configured address and returns the
 * response text. onPostExecute dismisses the dialog and hands that text to getMinVersion.
 * getMinVersion reads "min_version_extra_android", checkVersion compares it with the installed
 * versionName through compareVersionNames, and a result of -1 opens the update dialog. The Context
 * passed in must implement AsyncTaskListener.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersion extends AsyncTask<String, Void, String> {

    /**
     * Serves both as the host for the dialogs and as the AsyncTaskListener that
     * compareVersionNames reports to.
     */
    Context ctx;
    JSONObject jsonObject;
    /**
     * Holds the last line read in doInBackground; after an exception, its trimmed value is what
     * the task returns.
     */
    String data = "";
    ProgressDialog loading;
    private AsyncTaskListener listener;


    public CheckAppVersion(Context context) {
        this.ctx = context;
        // The cast throws ClassCastException at construction if the context doesn't implement
        // AsyncTaskListener.
        listener = (AsyncTaskListener) this.ctx;
        // Shown when the task is created rather than in onPreExecute; onPostExecute is the only
        // place it is dismissed.
        loading = ProgressDialog.show(ctx, "", ctx.getString(R.string.dialog_please_wait), true, true);
        loading.setCancelable(false);
        // Set here at construction, so the flag is true even if the request later fails.
        Constants.AppVersionChecked = true;
    }

    @Override
    protected String doInBackground(String... params) {

        HttpURLConnection conn = null;
        try {
            // The default preference "versionURL" names another address for the version JSON.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(ctx).getString("versionURL", "https://apps.vendor.example/extra.json"));
            conn = (HttpURLConnection) url.openConnection();
            // The request body is empty: the writer is flushed and closed without anything being
            // written to it.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();
            // Each line gets a "\n" appended; the loop ends with data null, but the success path
            // returns before data is read again.
            while ((data = bufferedReader.readLine()) != null) {
                stringBuilder.append(data + "\n");
            }
            bufferedReader.close();
            inputStream.close();
            conn.disconnect();
            return stringBuilder.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also on a failure, so the connection and its streams are released.
            if (conn != null) conn.disconnect();
        }
        // Reached only after a caught exception. getMinVersion fails to parse this value unless it
        // is valid JSON, and then no prompt is shown.
        return data.trim();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        // Runs on the UI thread after doInBackground, which is why the dialogs can be touched
        // here.
        loading.dismiss();
        getMinVersion(s);
    }

    public void getMinVersion(String data) {
        try {
            // A missing key or non-JSON text throws JSONException, which is logged and ends the
            // check without prompting.
            jsonObject = new JSONObject(data);
            String version_min = jsonObject.getString("min_version_extra_android");
            checkVersion(version_min);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkVersion(String version_min) {
        Log.d("version_min", version_min);

        PackageInfo pinfo = null;
        try {
            pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String appVersionName = pinfo.versionName;
            // Only -1 triggers the prompt. Installed "1.4" against a minimum of "1.5" gives -1,
            // while equal or newer names give 0 or 1.
            if (compareVersionNames(appVersionName, version_min) == -1) {
                open_app_googleStore();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    public void open_app_googleStore() {
        Log.d("update_up", "the app must be updated");
        // Not cancelable, so the user must choose between updating and exiting.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.popup_update_app_title)
                .setMessage(R.string.popup_update_app_message)
                .setPositiveButton(R.string.popup_update_app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appName = ctx.getPackageName();
                        try {
                            // Tries the store app's market scheme first; if no activity handles
                            // it, the catch opens the store's web page for the same package.
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                        } catch (ActivityNotFoundException anfe) {
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName)));
                        }
                    }
                })
                .setNegativeButton(R.string.popup_update_app_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process rather than just closing the dialog.
                        System.exit(0);
                    }
                })
                .setIcon(android.R.drawable.ic_menu_upload)
                .setCancelable(false)
                .show();
    }

    /**
     * Compares dot-separated numeric parts left to right. For example, "1.2.9" vs "1.2.10" gives
     * -1. When the shared parts are equal, the longer name is greater, so "1.2" vs "1.2.0" gives
     * -1. Each part counts by its leading digits, so "2-beta" reads as 2 and "beta" as 0.
     */
    public int compareVersionNames(String oldVersionName, String newVersionName) {
        int res = 0;
        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");
        int minIndex = Math.min(oldNumbers.length, newNumbers.length);
        for (int i = 0; i < minIndex; i++) {
            // Everything from the first non-digit onward is dropped and a "0" is prefixed. So
            // "10b" becomes "010" and parses to 10, and an empty part parses to 0. A digit run
            // beyond int range throws NumberFormatException from here.
            int oldVersionPart = Integer.valueOf("0" + oldNumbers[i].replaceAll("\\D.*", ""));
            int newVersionPart = Integer.valueOf("0" + newNumbers[i].replaceAll("\\D.*", ""));

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }

        }
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            res = (oldNumbers.length > newNumbers.length) ? 1 : -1;
        }

        // Every call reports its result to the listener, including the call made from
        // checkVersion.
        listener.updateResult(res);
        return res;
    }
}
