package com.evlaria.ble.obfuscated;

import android.text.TextUtils;

import com.evlaria.ble.shine.ShineProfile;

public class FirmwareCompatibility
{
    /**
     * This function will check against a list of min FW version needed for
     * a variety of feature and make sure that the current FW version is at least
     * this version number or greater.
     *
     * @return true if supported, false if update is needed
     */
    public static boolean isCompatible(String currentFWVersion, String latestFWVersion, BleCommand command)
    {
        String minFWVersion = null;
        boolean result      = true;

        // Null or empty input always counts as not compatible. This also keeps compareVersions
        // from getting null.
        if(TextUtils.isEmpty(currentFWVersion) || TextUtils.isEmpty(latestFWVersion) || command == null)
        {
            return false;
        }

        // Decide which minimum FW version we'll check for.
        if(command instanceof BatteryCommand)
        {
            minFWVersion = "0.0.50r";
        }
        else if(command instanceof Boot2FirmwareVersion)
        {
            minFWVersion = "0.0.28x.almost_press2.2";
        }
        else if(command instanceof ClockStateFirmwareVersion){
            if(((ClockStateFirmwareVersion)command).mClockState == 2){
                minFWVersion = "0.0.43r";
            }
            else {
                minFWVersion = "0.0.28x.almost_press2.2";
            }
        }

        // If we found a version number use it to
        // determine if the device can support this or not.
        if(null == minFWVersion)
        {
            result = true;
        }
        else
        {
            int compeResult = compareVersions(currentFWVersion, minFWVersion);
            // A version equal to the minimum counts as supported.
            result = compeResult < 0 ? false : true;
        }

        return result;
    }

    public static int compareVersions(String versionA, String versionB)
    {
        // Lexicographically, "boot2_prod" sorts after "almost_press2.2". These two cases force the
        // boot2 builds to rank below it instead.
        if((versionA.equalsIgnoreCase("0.0.28x.boot2_prod")  ||
            versionA.equalsIgnoreCase("0.0.28x.boot2_prod_ota")) &&
            versionB.equalsIgnoreCase("0.0.28x.almost_press2.2"))
        {
            return -1;
        }
        else if(versionA.equalsIgnoreCase("0.0.28x.almost_press2.2") && (versionB.equalsIgnoreCase("0.0.28x.boot2_prod")||versionB.equalsIgnoreCase("0.0.28x.boot2_prod_ota")))
        {
            return 1;
        }
        else
        {
            // This is a character-by-character comparison, not a numeric one. For example, "0.0.9"
            // ranks above "0.0.10".
            return versionA.compareToIgnoreCase(versionB);
        }
    }

    /**
     * This function will check if the specified command is supported by the specified profile
     *
     * @return true if the command is a Family5Device and the profile's device family is 5, false otherwise.
     */
    public static boolean isSupportedByProfile(BleCommand command, ShineProfile profile, String address)
    {
        boolean result = false;

        // Only a Family5Device on a family 5 profile is supported. Every other command returns
        // false.
        if(command instanceof Family5Device &&
           5 == profile.getDeviceFamily())
        {
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }
}
