/*
 * Shared base activity for the device screens: it handles runtime permissions, connection checks,
 * error dialogs and the hand-off back to a calling app. The permission flow runs from
 * checkPermissions to onRequestPermissionsResult, then to an explanation dialog whose confirm
 * button calls checkPermissions again. checkAllConnections tests Bluetooth hardware, internet,
 * Bluetooth state and, for some devices, GPS, and opens ActivityConnectionManager for the first
 * check that fails. returnToUI and checkApplicationToLaunch restore caller data stored through
 * SPManager, merge in the measurement bundle and clear the stored copy. They then start the
 * caller's callback URI with the data as extras, or an installed companion package, or the Play
 * Store page. checkDataOnline and sendFavoriteDeviceData forward the same stored data to
 * MainService.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.manager.ActivityConnectionManager;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Abstract, so it is only used through subclasses; they inherit all dialogs and checks and take
 * part in the permission and connection flows through the standard activity callbacks.
 */
public abstract class ActivityBase extends AppCompatActivity {

    private static final String TAG = ActivityBase.class.getSimpleName();
    
    /**
     * Assigned in onCreate, so it is null until a subclass has called super.onCreate.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected static final String PARAMS_DEVICE = "?device=";

    /**
     * Request codes 2, 3 and 4 each have a case in onRequestPermissionsResult that checks a single
     * permission and reads only the first grant result.
     */
    protected static final int PERMISSION_REQUEST_FINE_LOCATION = 2;
    protected static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    protected static final int PERMISSION_REQUEST_READ_PHONE_STATE = 4;
    /**
     * The only request code this class passes to requestPermissions, from both checkPermissions
     * and openMissingPermissionDialog.
     */
    protected static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 234;
    /**
     * Set to true only when a multi-permission result grants all three permissions; nothing in
     * this class sets it back to false.
     */
    protected boolean ALL_PERMISSION_ENABLED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the activity is fully set up before the analytics
        // instance is bound to it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is treated as a denial and opens the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BPLogger.d(TAG, "Location permission granted");
                }
                else {
                    BPLogger.w(TAG, "Not allowed to location!");
                    // The dialog's confirm button runs checkPermissions again, and cancel finishes
                    // the activity, so a denial either retries or closes the screen.
                    openExplainPermissionsDialog(this.getString(R.string.explain_location_permission));
                }
                break;
            }

            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BPLogger.d(TAG, "Write and read external storage permission granted");
                }
                else {
                    BPLogger.w(TAG, "Not allowed to write and read data on memory!");
                    openExplainPermissionsDialog(this.getString(R.string.explain_write_permission));
                }
                break;
            }

            case PERMISSION_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    BPLogger.d(TAG, "Read phone info permission granted");
                }
                else {
                    BPLogger.w(TAG, "Not allowed to read phone info!");
                    openExplainPermissionsDialog(this.getString(R.string.explain_phone_permission));
                }
                break;
            }

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // initialize the map with all permissions
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Every permission starts as granted, so one that was already granted and left out
                // of the request still passes the check below. For example, if only
                // READ_PHONE_STATE was requested and granted, the other two keep their default and
                // the all-granted branch runs.
                perms.put(ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // Overwrites the defaults with the real outcomes; the loop indexes grantResults by
                // the position in permissions, so both arrays must be the same length, as the
                // framework supplies them.
                for (int i=0; i<permissions.length; i++){
                    perms.put(permissions[i], grantResults[i]);
                }

                // check for all permissions
                if (perms.get(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    BPLogger.v(TAG, "All permission were granted");
                    ALL_PERMISSION_ENABLED = true;
                }
                else{
                    BPLogger.v(TAG, "Some permissions were denied");
                    // A denial of any one of the three reaches this single dialog, which uses the
                    // combined explanation text.
                    openExplainPermissionsDialog(this.getString(R.string.explain_all_permission));
                }
                break;
            }

            default :
                // Codes not listed here go to the superclass, so results requested with other
                // codes are still delivered to fragments.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Updates status bar color.
     */
    protected void changeStatusBarColor(int color){
        // Window.setStatusBarColor exists only from API 21, so on older versions this method does
        // nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar colour is ignored while the translucent flag is set or the window
            // does not draw system bar backgrounds, so both flags must change first. The color
            // argument is a colour resource id, resolved through ContextCompat.getColor.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, color));
        }
    }

    /**
     * Check permissions at Runtime. (Starting for M on)
     */
    protected boolean checkPermissions(){
        // Holds readable names used only in the dialog text, while permissionsList holds the
        // manifest names that are actually requested.
        List<String> listPermissionsNeeded = new ArrayList<>();
        final List<String> permissionsList = new ArrayList<>();
        // addPermission returns false only for a missing permission for which the system says no
        // rationale is due, as before the first request or after "don't ask again". Only those
        // permissions get a name in the message, but every missing permission goes into
        // permissionsList.
        if (!addPermission(permissionsList, ACCESS_FINE_LOCATION))
            listPermissionsNeeded.add(getString(R.string.permission_location));
        if (!addPermission(permissionsList, WRITE_EXTERNAL_STORAGE))
            listPermissionsNeeded.add(getString(R.string.permission_write_storage));
        if (!addPermission(permissionsList, READ_PHONE_STATE))
            listPermissionsNeeded.add(getString(R.string.permission_phone));
        // A non-empty list means at least one permission is not granted.
        if (permissionsList.size() > 0) {
            if (listPermissionsNeeded.size() > 0) {

                // Need Rationale
                BPLogger.v(TAG, "checkPermissions - Need a rationale for permission");
                // Builds the base text followed by the names, separated by commas; two names A and
                // B give "base A, B".
                StringBuilder message = new StringBuilder(getString(R.string.permission_base) + " " + listPermissionsNeeded.get(0));
                for (int i=1; i < listPermissionsNeeded.size(); i++) {
                    message.append(", ").append(listPermissionsNeeded.get(i));
                }
                // The dialog requests the full permissionsList, including any permission that had
                // no name added to the message.
                openMissingPermissionDialog(permissionsList, message.toString());
                return false;
            }
            // Reached only when every missing permission has its rationale flag set, so the system
            // request is shown directly with no custom dialog.
            ActivityCompat.requestPermissions(ActivityBase.this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return false;
        }
        // Returns true only when all three are granted; both false paths finish asynchronously in
        // onRequestPermissionsResult.
        return true;
    }

    /**
     * Add permission for runtime control. (Starting for M on)
     * @return false if the permission is missing and no rationale has to be shown
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        // Permissions that are already granted are never added, so they are absent from the
        // request and from the result arrays.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    /**
     * Check permissions after Android M Rel.
     */
    protected boolean inspectPermissions(){
        // If starting Build Version is M (23), it needs runtime permissions control
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23, permissions are granted at install time, so no runtime check is made.
            return true;
        } else if(checkAllPermissions()){
            return true;
        } else{
            BPLogger.v(TAG, "startMeasure - One or more permission are missing, go back to main activity");
            // The dialog's only button calls returnToUI, and the dialog cannot be dismissed any
            // other way.
            openPermissionErrorDialog();
            return false;
        }
    }

    /**
     * Check if all permissions are granted.
     */
    protected boolean checkAllPermissions(){
        // Checks the same three permissions as checkPermissions; the && operator stops at the
        // first permission that is not granted.
        return (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if all connections are available.
     */
    public boolean checkAllConnections(Utils.Devices device){
        // The checks run in a fixed order: hardware, internet, Bluetooth switch, then GPS. Only
        // the first failure acts, so at most one dialog or screen opens per call.
        if (!isBluetoothAvailable()){
            BPLogger.w(TAG, "startScan - BT not available on device!");
            openBTNotAvailableDialog();
            return false;
        }else{
            if(!isInternetAvailable()){
                BPLogger.w(TAG, "startScan - Internet not available!");

                Intent mIntent = new Intent(this, ActivityConnectionManager.class);
                mIntent.putExtra("FragmentTag", "ActivateWiFiFragment");
                // Returning false here means the result comes back through onActivityResult with
                // Constants.REQUEST_CONNECTION. Only the FragmentTag value differs between the
                // three launches in this method.
                startActivityForResult(mIntent, Constants.REQUEST_CONNECTION);
                return false;
            } else{
                if(!isBluetoothEnabled()){
                    BPLogger.w(TAG, "startScan - BT not enabled!");

                    Intent mIntent = new Intent(this, ActivityConnectionManager.class);
                    mIntent.putExtra("FragmentTag", "ActivateBluetoothFragment");
                    startActivityForResult(mIntent, Constants.REQUEST_CONNECTION);
                    return false;
                } else{
                    // GPS is required only on API 23 and later, and only for po3, shine2, bp550bt
                    // and bp5; any other device passes once Bluetooth is on.
                    if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)&&
                            ((device.equals(Utils.Devices.po3))||(device.equals(Utils.Devices.shine2))||(device.equals(Utils.Devices.bp550bt))||device.equals(Utils.Devices.bp5))){
                        // GPS is needed for found this type of device!
                        if(!isGPSEnabled()){
                            BPLogger.v(TAG, "startScan - GPS not enabled and it is needed for found this type of device "+device.toString());

                            Intent mIntent = new Intent(this, ActivityConnectionManager.class);
                            mIntent.putExtra("FragmentTag", "ActivateGPSFragment");
                            startActivityForResult(mIntent, Constants.REQUEST_CONNECTION);
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when every required check passed and no dialog or activity was started.
        return true;
    }
    
    /**
     * Check Internet connection.
     */
    protected boolean isInternetAvailable(){
        // Uses the application context so the system service lookup does not hold onto this
        // activity.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network, which counts as not
        // connected; a network that is still connecting counts as available.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        // The Wi-Fi state is only logged, so mobile data alone is enough for a true result.
        boolean isWiFiAvailable = isWiFiEnabled();
        BPLogger.v(TAG, "isInternetAvailable - "+((isConnected)?"Connected to the net":"NOT connected to the net")
                +" with "+((isWiFiAvailable)?"WiFi enabled":"WiFi not enabled"));
        return isConnected;
    }
    /**
     * Check WiFi status.
     */
    protected boolean isWiFiEnabled(){
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled())
            BPLogger.v(TAG, "isWiFiEnabled - WiFi is enabled");
        else
            BPLogger.v(TAG, "isWiFiEnabled - WiFi is NOT enabled");

        // Queries the manager a second time instead of reusing the value that was logged.
        return wifiManager.isWifiEnabled();
    }
    /**
     * Check GPS Hardware status.
     */
	protected boolean isGPSEnabled() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the GPS provider is checked; network-based location being on does not count.
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
    /**
     * Check BT availability.
     */
    protected boolean isBluetoothAvailable(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which is how a missing
        // adapter is detected here.
        return mBluetoothAdapter != null;
    }
    /**
     * Check if BT is enable by user.
     */
    protected boolean isBluetoothEnabled(){
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // In checkAllConnections this runs only after isBluetoothAvailable has confirmed that an
        // adapter exists.
        return mBluetoothAdapter.isEnabled();
    }
    /**
     * Open dialog which warns user about permissions needed for his(her) actions
     */
    protected void openExplainPermissionsDialog(String explains){
        // The dialog is cancelable by default, so Back dismisses it without either retrying or
        // finishing.
        new AlertDialog.Builder(this)
                .setMessage(explains)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkPermissions();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }
    /**
     * Opens a dialog listing permissions that need a rationale; confirming requests the given
     * list, and cancel finishes the activity. The list is captured as final so the click listener
     * can use it later.
     */
    protected void openMissingPermissionDialog(final List<String> permissionsList, String explains){
        new AlertDialog.Builder(this)
                .setMessage(explains)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The outcome arrives in the REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS case of
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(ActivityBase.this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .show();
    }
    /**
     * Open dialog which warns user about BT status and closes the activity.
     */
    protected void openBTTurnedOffDialog(){
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle(R.string.manager_bluetooth_error);
        mAlertDialogBuilder.setMessage(R.string.manager_bluetooth_tips);
        mAlertDialogBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
        // Making the dialog non-cancelable leaves its button, which finishes the activity, as the
        // only way out.
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.show();
    }
    /**
     * Open dialog which warns user about permission status and returns to the caller UI.
     */
    protected void openPermissionErrorDialog(){
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setTitle(R.string.manager_permission_error);
        mAlertDialogBuilder.setMessage(R.string.manager_permission_tips);
        mAlertDialogBuilder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Goes through returnToUI, which may hand control to the caller app
                        // instead of just finishing.
                        ActivityBase.this.returnToUI();
                    }
                });
        mAlertDialogBuilder.setCancelable(false);
        mAlertDialogBuilder.show();
    }
    /** Opens a dialog which inform user that BT is not available
     */
    protected void openBTNotAvailableDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_bt_error);
        builder.setMessage(R.string.dialog_bt_not_available);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
        // This dialog stays cancelable, so Back closes it without finishing the activity.
        builder.show();
    }
    /** Opens a dialog which inform user that if there is a no connection problem
     */
    protected void openConnectionNotAvailableDialog(){
        AlertDialog.Builder builderConn = new AlertDialog.Builder(this);
        builderConn.setTitle(R.string.dialog_title_no_connection);
        builderConn.setMessage(R.string.dialog_no_connection_message);
        builderConn.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
        // As with the other dialogs, only the positive button finishes; dismissing the dialog
        // leaves the activity running.
        builderConn.show();
    }
    /** Opens a dialog which inform user that manufacturer SDK login failed
     */
    protected void openLoginToDeviceSDKFailedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_manufacturer_service_error);
        builder.setMessage(R.string.dialog_manufacturer_service_error);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
        builder.show();
    }
    /** Opens a dialog which inform user that updating the model list failed
     */
    protected void openUpdateModelListErrorDialog(){
        AlertDialog.Builder builderModelError = new AlertDialog.Builder(this);
        builderModelError.setTitle(R.string.dialog_update_model_list_error_title);
        builderModelError.setMessage(R.string.dialog_update_model_list_error_message);
        // Although labelled as closing the app, finish here ends only this activity.
        builderModelError.setPositiveButton( R.string.dialog_close_app,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
        builderModelError.show();
    }
    /** Opens a dialog which inform user that updating the instance failed
     */
    protected void openUpdateInstanceErrorDialog(){
        AlertDialog.Builder builderModelError = new AlertDialog.Builder(this);
        builderModelError.setTitle(R.string.dialog_update_instance_error_title);
        builderModelError.setMessage(R.string.dialog_update_instance_error_message);
        builderModelError.setPositiveButton( R.string.dialog_close_app,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Unlike the model-list dialog, this one returns through returnToUI, so a
                        // known caller app is relaunched.
                        ActivityBase.this.returnToUI();
                    }
                });
        builderModelError.show();
    }
    /**
     * Return to Caller APP or close app calling finish().
     */
    public void returnToUI(){
        // Both must be true: caller data stored by SPManager and the global launch flag. Otherwise
        // the activity just finishes.
        if (SPManager.checkCallerAppData(getApplicationContext()) &&
                Constants.LaunchFromBPApplication) {
            // With null arguments, only the stored caller data is used. The device name is
            // concatenated as null, so the callback URL ends in "?device=null".
            this.checkApplicationToLaunch(null, null);
        }else{
            finish();
        }
    }
    /**
     * Return to appCaller or another AppBepatient or Play Store with app data for href.
     * @param data  bundle with measure data.
     * @param device    device used for the measure.
     */
    public void checkApplicationToLaunch(Bundle data, String device){
        BPLogger.v(TAG, "checkApplicationToLaunch - Device "+device+" and bundle of measurement "+data);

        // Check if app on standBy
        Bundle onStandBy = SPManager.restoreCallerAppData(getApplicationContext());
        // If nothing is stored, data stays as passed in and may be null, which leads to the
        // package fallback.
        if(onStandBy!=null){
            if(data!=null)
                onStandBy.putAll(data);
            data = onStandBy;
        }

        BPLogger.v(TAG, "checkApplicationToLaunch - Bundle of data "+data);

        // Delete any stored app data
        SPManager.deleteUserData(getApplicationContext());
        SPManager.deleteReceivedData(getApplicationContext());

        String packageName;
        Intent mIntent = null;

        // Both keys are needed to return to a caller by URL; if either is missing, the fixed
        // package list is used instead.
        if(data!=null && data.containsKey("appURL") && data.containsKey("appPackageName")){
            // Application is launched from another  APP
            String mUrl = data.getString("appURL", null);
            packageName = data.getString("appPackageName", null);

            BPLogger.v(TAG, "checkApplicationToLaunch - Application is launched from another BEPATIENT APP : "+packageName);

            // If the caller package is not installed, or launchCallerApplication fails and
            // returns, execution falls through to the Play Store page. A successful launch ends
            // the process in ApplicationExit.
            if(isPackageInstalled(packageName, getPackageManager())){
                BPLogger.v(TAG, "checkApplicationToLaunch - BEPATIENT APP is installed, launching it");
                launchCallerApplication(data, device, mUrl, packageName);
            }
        }else{
            // Better to check before any application other than Caller APP has been opened
            packageName = getAppPackage();
            // getLaunchIntentForPackage returns null for a package with no launcher activity,
            // which also leads to the Play Store page.
            if (packageName != null)
                mIntent = getPackageManager().getLaunchIntentForPackage(packageName);

            BPLogger.v(TAG, "checkApplicationToLaunch - Found installed app " + packageName);

            if (packageName != null && mIntent != null){
                BPLogger.v(TAG, "checkApplicationToLaunch - Launching app " + packageName);
                startActivity(mIntent);
                finish();
                // Returning here skips the Play Store fallback below.
                return;
            }
        }

        BPLogger.v(TAG, "checkApplicationToLaunch - APP NOT installed or NOT found, opening Play Store");
        openPlayStorePage();
        // finish runs after the store page opens, whichever fallback was used.
        finish();
    }
    /**
     * Select BEPATIENT Application package which has to be launched.
     * @return package name of the installed application, or null
     */
    private String getAppPackage(){
        // Option 1
        if(isPackageInstalled("com.bepatient.ionic", getPackageManager())){
            BPLogger.v(TAG, "getAppPackage - BEPATIENT APP (with plugin) is installed, launching it");
            return "com.bepatient.ionic";
        }
        // Option 2
        if(isPackageInstalled("com.bepatient.app", getPackageManager())){
            BPLogger.v(TAG, "getAppPackage - BEPATIENT APP is installed, launching it");
            return "com.bepatient.app";
        }
        // Option 3
        if(isPackageInstalled("com.bepatient.popstation", getPackageManager())){
            BPLogger.v(TAG, "getAppPackage - POP APP is installed, launching it");
            return "com.bepatient.popstation";
        }
        // Option 4
        if(isPackageInstalled("com.bepatient.upsmartfu", getPackageManager())){
            BPLogger.v(TAG, "getAppPackage - UP APP is installed, launching it");
            return "com.bepatient.upsmartfu";
        }
        return null;
    }
    /**
     * Open Play Store page of the BEPATIENT app.
     */
    private void openPlayStorePage(){
        // The market scheme is tried first. If no app can handle it, ActivityNotFoundException
        // leads to the web page, and if that fails too, the activity finishes.
        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.bepatient.app")));
        } catch (ActivityNotFoundException e){
            BPLogger.w(TAG, "openPlayStorePage - Can't launch Play Store page, using URI market://details?id= " + e.toString());
            // Fall back to the web page of the Play Store
            try {
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.bepatient.app")));
            } catch (ActivityNotFoundException et) {
                BPLogger.w(TAG, "openPlayStorePage - Can't launch Play Store page, using URI https://play.google.com/store/apps/details?id= " + et.toString());
                finish();
            }
        }
    }
    /**
     * Launch Caller APP.
     */
    private void launchCallerApplication(Bundle bundleAppData, String device, String url, String packageName){
        // Every exception is caught and only logged, including a bad URI from parseUri and an
        // unknown deviceKey from extractDataFromBundle. After a failure the caller opens the Play
        // Store page.
        try{
            // Open APP-Caller with the account data and the measure data added to the intent
            Intent mIntentApp;

            BPLogger.v(TAG, "launchCallerApplication - Sending to app "+packageName+" callback URL " + url +" bundled data:\n"+bundleAppData.toString());

            // Set URL of the app
            mIntentApp = Intent.parseUri(url + PARAMS_DEVICE + device, Intent.URI_INTENT_SCHEME);
            mIntentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntentApp.setPackage(packageName);
            // Set FLAGS for identifying another application
            mIntentApp.addCategory(Intent.CATEGORY_BROWSABLE);
            mIntentApp.setComponent(null);
            mIntentApp.setSelector(null);

            // A key missing from the bundle is passed on as a null extra.
            mIntentApp.putExtra("callbackPath", bundleAppData.getString("callbackPath"));
            mIntentApp.putExtra("instanceId", bundleAppData.getString("instanceId"));
            mIntentApp.putExtra("token", bundleAppData.getString("token"));
            mIntentApp.putExtra("userLogin", bundleAppData.getString("userLogin"));
            mIntentApp.putExtra("userID", bundleAppData.getString("userID"));

            mIntentApp = extractDataFromBundle(mIntentApp, bundleAppData);

            // A request code of -1 asks for no result. The call returns false when no new activity
            // needs starting, and only a true result leads to exiting.
            if(startActivityIfNeeded(mIntentApp, -1)){
                // Return to the caller app and close this one
                ApplicationExit();
                BPLogger.v(TAG, "launchCallerApplication - Returning to app caller");
                BPLogger.v(TAG, "Kill compl app");
            }else
                BPLogger.w(TAG, "launchCallerApplication - Can't open app caller!");
        }catch (Exception e){
            BPLogger.e(TAG, "launchCallerApplication - Can't launch application "+e.toString());
        }
    }
    /**
     * Extract data of the devices from Bundle saved and add to intent for the caller App having received it.
     * @return intent
     */
    private Intent extractDataFromBundle(Intent mIntent, Bundle bundleAppData){
        // deviceKey must exactly match an enum constant name; anything else throws, and the
        // exception is handled by the catch in launchCallerApplication.
        Utils.Devices device = Utils.Devices.valueOf(bundleAppData.getString("deviceKey"));
        BPLogger.v(TAG, "extractDataFromBundle - Starting extracting data from bundle:\n"+bundleAppData.toString());
        // A device with no case here gets no measurement extras, only the account extras added
        // earlier.
        switch(device){
            case bp550bt:
            case bp5:
                // bp550bt and bp5 share the same three list keys.
                mIntent.putStringArrayListExtra("BP5HighMeasure", bundleAppData.getStringArrayList("BP5HighMeasure"));
                mIntent.putStringArrayListExtra("BP5LowMeasure", bundleAppData.getStringArrayList("BP5LowMeasure"));
                mIntent.putStringArrayListExtra("BP5Pulse", bundleAppData.getStringArrayList("BP5Pulse"));
                break;
            case po3:
                // Bundle.getInt returns 0 for a missing key, so a missing reading is passed on as
                // 0.
                mIntent.putExtra("PO3OxygenSaturation", bundleAppData.getInt("PO3OxygenSaturation"));
                mIntent.putExtra("PO3Pulse", bundleAppData.getInt("PO3Pulse"));
                break;
            case shine2:
                mIntent.putIntegerArrayListExtra("ShineSteps", bundleAppData.getIntegerArrayList("ShineSteps"));
                // Read as Serializable so the value is passed on with whatever type it was stored
                // as.
                mIntent.putExtra("ShineCalories", bundleAppData.getSerializable("ShineCalories"));
                mIntent.putExtra("ShineDistance", bundleAppData.getSerializable("ShineDistance"));
                break;
            case hs4s:
                // Bundle.getFloat returns 0.0f when the key is missing.
                mIntent.putExtra("HS4SMeasure", bundleAppData.getFloat("HS4SMeasure"));
                break;
            case hs3:
                mIntent.putExtra("HS3Measure", bundleAppData.getFloat("HS3Measure"));
                break;
        }
        return mIntent;
    }
    /**
     * Check if app is installed.
     */
    protected boolean isPackageInstalled(String myPackage, PackageManager pm) {
        try {
            // Flags 0 asks only for basic info; NameNotFoundException is treated as the package
            // not being installed.
            PackageInfo info = pm.getPackageInfo(myPackage, 0);
            BPLogger.v(TAG, "isPackageInstalled -  Application is installed\n"+info.toString());
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            BPLogger.w(TAG, "isPackageInstalled - Application not installed");
            return false;
        }
    }
    /**
     * Denied to search data online for a measure.
     */
    protected void denySearch(int textID){
        // The toast is shown first, so it stays visible after returnToUI finishes or leaves the
        // activity.
        Toast.makeText(this,textID, Toast.LENGTH_LONG).show();
        this.returnToUI();
    }
    /**
     * Check if measure is online and ask for the data.
     * @param searchText service action used for the search
     */
    protected void checkDataOnline(String searchText){
        Intent mIntentService = new Intent(this, MainService.class);
        // The stored caller bundle becomes the service's extras, and searchText becomes its
        // action, which MainService uses to pick the work.
        Bundle mBundledData = SPManager.restoreCallerAppData(this);
        if(mBundledData!=null){
            BPLogger.v(TAG, "checkDataOnline - Searching data ("+searchText+") with instance and account info:\n"+mBundledData.toString());
            // Get instance and DB info
            mIntentService.putExtras(mBundledData);
            mIntentService.setAction(searchText);
            startService(mIntentService);
        }else{
            BPLogger.w(TAG, "checkDataOnline - Can't search for data ("+searchText+"): restoring instance and account data failed!");
            // Without stored caller data the search cannot run, so the screen closes.
            finish();
        }
    }
    /**
     * Synch favorite device with DB.
     */
    protected void sendFavoriteDeviceData(){
        Intent mIntentService = new Intent(this, MainService.class);
        // The bundle is restored before the check; the service starts only if caller data exists
        // and the send-to-platform flag is set.
        Bundle mBundledData = SPManager.restoreCallerAppData(this);
        // Offline, the platform that keeps the device document is not used.
        if(SPManager.checkCallerAppData(this) && SPManager.getSendToPlatformFlag(this)){
            BPLogger.v(TAG, "sendFavoriteDeviceData - Sending favorite device data with instance and account info:\n"+mBundledData.toString());
            // Get instance and DB info
            mIntentService.putExtras(mBundledData);
            mIntentService.setAction("set_device_document");
            startService(mIntentService);
        }else{
            // When the check fails, only a warning is logged and the activity keeps running.
            BPLogger.w(TAG, "sendFavoriteDeviceData - Can't set device data: restoring instance and account data failed!");
        }
    }
    /**
     * Open dialog to ask if user wants to cancel action or not.
     */
    protected void openConfirmationCancelDialog(final int type){
        // When Constants.ENABLE_KILL_APP is false, nothing is cancelled and only a wait message is
        // shown.
        if(Constants.ENABLE_KILL_APP) {
            AlertDialog.Builder builderIsBusy = new AlertDialog.Builder(this);
            builderIsBusy.setTitle(R.string.dialog_title_cancel_current_action);
            builderIsBusy.setMessage(R.string.dialog_msg_cancel_current_action);
            builderIsBusy.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A type of 1 ends the process; any other value restarts at ActivitySplash.
                    if (type == 1) {
                        ActivityBase.this.ApplicationExit();
                    } else {
                        // The shared Constants.DataIntent object itself gets its target class set
                        // to ActivitySplash before being started.
                        Intent mIntent = Constants.DataIntent;
                        mIntent.setClass(getApplicationContext(), ActivitySplash.class);
                        startActivity(mIntent);
                        finish();
                    }
                }
            });
            // The empty listener lets the "no" button just dismiss the dialog.
            builderIsBusy.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builderIsBusy.show();
        }else{
            Toast.makeText(this, R.string.dialog_please_wait, Toast.LENGTH_LONG).show();
        }
    }

    public void ApplicationExit(){
        // finishAndRemoveTask, from API 21, also removes the task from recents; older versions
        // only finish the activity.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            this.finish();
        }
        // System.exit ends the whole process, so no code after a call to ApplicationExit runs.
        System.exit(0);
    }
}
