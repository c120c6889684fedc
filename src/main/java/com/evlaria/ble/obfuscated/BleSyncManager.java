/*
 * Runs one device sync and reports the outcome through the sync callback. start clears the shared
 * packet list and sends a configuration that carries the current time, and a data sync begins only
 * when that configuration succeeds. Incoming packets are deduplicated into the static list. A
 * successful sync parses them into per-minute activities and sleep sessions. INTERRUPTED or
 * UNSUPPORTED ends the sync at once, and other failures restart the data sync while retries
 * remain.
 */
package com.evlaria.ble.obfuscated;

import android.os.Bundle;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.shine.ShineProperty;
import com.evlaria.ble.shine.controller.ConfigurationSession;
import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.shine.sync.UserProfile;
import com.evlaria.ble.shine.sync.result.MinuteData;
import com.evlaria.ble.shine.sync.result.SessionTimestamp;
import com.evlaria.ble.shine.sync.result.SleepData;
import com.evlaria.ble.shine.sync.result.SleepSession;
import com.evlaria.ble.util.MutableBoolean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class BleSyncManager
{
    /**
     * Static, so every BleSyncManager adds to and clears the same list. Packets stay here across
     * retries and are cleared when a sync starts and after a successful parse.
     */
    private static List<byte []> packets = new ArrayList<byte []>();

    /**
     * Receives the built SyncResult with SUCCEEDED, or null with the failing ActionResult.
     */
    private ShineProfile.SyncCallback syncCallback;

    private ShineProfile profile;

    private UserProfile userProfile;

    /**
     * Read once from the profile in the constructor and passed to the parser.
     */
    private int deviceFamily;

    private UserIdentity userIdentity;

    /**
     * Epoch seconds, reset on every data sync attempt including retries, and handed to the parser.
     */
    private long syncStartTime;

    /**
     * Counts down across the instance's lifetime and start does not reset it, so a manager gets at
     * most five retries in total.
     */
    private int retriesLeft;

    public BleSyncManager(ShineProfile.SyncCallback callback, ShineProfile profile,
                          UserProfile userProfile, UserIdentity identity)
    {
        this.syncCallback = callback;
        this.profile = profile;
        this.userProfile = userProfile;
        // The profile must be non-null here, because it is dereferenced immediately.
        this.deviceFamily = this.profile.getDeviceFamily();
        this.userIdentity = identity;
        retriesLeft = 5;
    }

    /**
     * Starts a sync session: the device is configured first, then its data is read.
     * The result is delivered to the sync callback.
     *
     * @return the result of starting the device configuration
     */
    public boolean start()
    {
        // The list is static, so leftovers from an earlier or failed sync would otherwise be
        // parsed with this one.
        clearPackets();
        return configureDevice();
    }

    private boolean configureDevice()
    {
        ConfigSession configSession = new ConfigSession(new ShineConfiguration());
        // Must run before the session is sent so the device receives the current time.
        configSession.fillTimestamps();

        return profile
                .setDeviceConfiguration(configSession, new ShineProfile.ConfigurationCallback()
                {
                    @Override
                    public void onConfigCompleted(
                            ActionID actionID,
                            ShineProfile.ActionResult result,
                            Hashtable<ShineProperty, Object> readValues)
                    {
                        // Only success moves on to reading data; any other configuration result
                        // ends the sync without a retry.
                        if(result == ShineProfile.ActionResult.SUCCEEDED)
                        {
                            requestSyncData();
                        }
                        else
                        {
                            syncCallback.onSyncCompleted(null, result);
                        }
                    }

                });
    }

    private void requestSyncData()
    {
        // Integer division truncates, e.g. 1234567 ms becomes 1234 s.
        syncStartTime =  System.currentTimeMillis() / 1000;

        if (!profile.startDataSync(new ShineProfile.DataSyncCallback()
        {
            @Override
            public void onPacketReceived(byte[] data, Bundle extra, MutableBoolean stop)
            {
                addPacket(data);
            }

            @Override
            public void onDataSyncCompleted(ShineProfile.ActionResult result)
            {
                if(result == ShineProfile.ActionResult.SUCCEEDED)
                {
                    // Packets collected so far, including those kept from earlier failed attempts,
                    // are parsed together.
                    processSyncData();
                }
                else if(result == ShineProfile.ActionResult.INTERRUPTED || result == ShineProfile.ActionResult.UNSUPPORTED)
                {
                    syncCallback.onSyncCompleted(null, result);
                }
                else
                {
                    retryOrComplete(result);
                }
            }

        }))
        {
            // If startDataSync refuses to start, that counts as a FAILED attempt and is retried
            // like any other failure.
            retryOrComplete(ShineProfile.ActionResult.FAILED);
        }
    }

    private void retryOrComplete(ShineProfile.ActionResult result)
    {
        // With retriesLeft at 5 there are five more attempts, and the sixth failure overall
        // delivers its result to the callback.
        if (retriesLeft > 0)
        {
            retriesLeft--;
            // A retry calls back into requestSyncData, so repeated refusals from startDataSync
            // nest up to five calls deep.
            requestSyncData();
            return;
        }

        syncCallback.onSyncCompleted(null, result);
    }

    private void addPacket(byte[] packet)
    {
        // filter duplicated packet
        for(byte[] temp : packets)
        {
            // Linear scan of every stored packet, so each add costs time proportional to the list
            // size.
            if(isEqual(temp, packet))
            {
                return;
            }
        }
        packets.add(packet);
    }

    private void clearPackets()
    {
        packets.clear();
    }

    private void processSyncData()
    {
        try
        {
            SyncDataSet dataSet = SyncDataParser.parse(packets, userProfile, userIdentity.getId(), deviceFamily, syncStartTime);

            if(dataSet == null || packets == null)
            {
                // A null data set is reported as FAILED, and the packets stay in the list.
                syncCallback.onSyncCompleted(null, ShineProfile.ActionResult.FAILED);
                return;
            }

            SyncResult result = new SyncResult();


            List<MinuteData> rawMinuteArray =  dataSet.getMinuteData();
            if (rawMinuteArray != null)
            {
                float calories, distance;

                for(MinuteData minuteData: rawMinuteArray){
                    //need this to calculate distance and calories
                    if( userProfile == null )
                    {
                        // Without a user profile, calories and distance are marked with -1 rather
                        // than computed.
                        calories = distance = -1;
                    }
                    else
                    {
                        // Each minute is wrapped in a one-element list, so calories and distance
                        // are computed for that minute alone.
                        List<MinuteData> minuteDataList = new ArrayList<MinuteData>(Arrays.asList(minuteData));
                        calories = ActivityCalculator.calories(userProfile, minuteDataList);
                        distance = ActivityCalculator.distance(userProfile, minuteDataList);
                    }
                    // The end time is the start plus 59 seconds, e.g. start 600 gives end 659,
                    // spanning one minute.
                    Activity activity = new Activity(minuteData.getStartTime(), minuteData.getStartTime() + 59, minuteData.getStep(),
                            minuteData.getPoint(), calories ,distance );
                    result.activities.add(activity);
                }
            }

            // sleep data is read with an empty session timestamp and no further inputs
            SessionTimestamp emptyTimestamp = new SessionTimestamp();

            SleepData sleepData = dataSet.getSleepData(null,null,null,
                    emptyTimestamp, null);
            // Null sleep data or a null session list leaves result.sleepSessions as SyncResult set
            // it.
            if(sleepData != null)
            {
                List<SleepSession> sleepSessions = sleepData.sleepSessions;
                if (sleepSessions != null)
                {
                    List<com.evlaria.ble.shine.result.SleepSession> sessions = new ArrayList<com.evlaria.ble.shine.result.SleepSession>();
                    for (SleepSession session : sleepSessions)
                    {
                        // Copies each parser session field by field into the public result type.
                        com.evlaria.ble.shine.result.SleepSession sleepSession = new com.evlaria.ble.shine.result.SleepSession(session.getStartTime(),
                                session.getDuration(), session.getSleepMinute(), session.getDeepSleepMinute(), session.getSleepQuality(),
                                session.getTimezoneOffsetInSecond(), session.getSleepStateChanges());
                        sessions.add(sleepSession);
                    }
                    result.sleepSessions = sessions;
                }
            }

            // The callback runs before cleanup, so the packets are still held while it executes.
            syncCallback.onSyncCompleted(result, ShineProfile.ActionResult.SUCCEEDED);

            dataSet.cleanUp();
            clearPackets();

        }
        catch (IllegalStateException e)
        {
            // Only IllegalStateException is turned into FAILED here, and the packets are not
            // cleared.
            syncCallback.onSyncCompleted(null, ShineProfile.ActionResult.FAILED);
        }
    }


    // two packets are equal when bytes 0-1 and 8-15 match
    private boolean isEqual(byte[] b1, byte[] b2)
    {
        // copyOfRange zero-pads past the end, so packets of 8 to 15 bytes compare as if padded
        // with zeros, and shorter ones throw.
        byte[] header1 = Arrays.copyOfRange(b1, 0, 2);
        byte[] tail1 = Arrays.copyOfRange(b1, 8, 16);
        byte[] header2 = Arrays.copyOfRange(b2, 0, 2);
        byte[] tail2 = Arrays.copyOfRange(b2, 8, 16);

        // Bytes 2 through 7 take no part, so packets differing only there count as duplicates.
        if(Arrays.equals(tail1, tail2) && Arrays.equals(header1, header2)) return true;
        else return false;
    }

    /**
     * Subclassed so the sync manager can fill the inherited configuration, time and offset fields
     * directly.
     */
    class ConfigSession extends ConfigurationSession
    {
        public ConfigSession(ShineConfiguration mShineConfiguration)
        {
           this.mShineConfiguration = mShineConfiguration;
        }

        // current time as seconds, remaining milliseconds and time zone offset in minutes
        private void fillTimestamps(){
            long millis = System.currentTimeMillis();
            mTimestamp = (millis/1000L);
            // The milliseconds left over after whole seconds, e.g. 1234567 ms gives mTimestamp
            // 1234 and mPartialSecond 567.
            mPartialSecond = (short)(millis - (mTimestamp*1000L));
            // getOffset gives milliseconds including daylight saving at that instant, e.g. 3600000
            // becomes 60.
            mTimeZoneOffset = (short)(TimeZone.getDefault().getOffset(millis)/1000/60);
        }
    }
}
