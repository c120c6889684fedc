/*
 * Keeps one tracker's GATT link and runs its actions one at a time. connect opens GATT, and the
 * callbacks, re-posted to the main looper, lead to service discovery. enableNotifications then
 * queues one descriptor write per notifying characteristic, and onReady reports CONNECTED after
 * the last of them succeeds. A started action asks for phases through actionListener; sendCommand
 * writes each phase through the single write queue and makes it pendingCommand, which
 * onNotification feeds until the command is done or its timer fires. The state shared by all of
 * this is currentAction, pendingCommand and writing: release clears it, and each callback checks
 * it, so late events from an ended action or a closed link do nothing.
 */
package com.evlaria.ble.shine;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlaria.ble.obfuscated.ActionBase;
import com.evlaria.ble.obfuscated.ActionSequence;
import com.evlaria.ble.obfuscated.BatteryCommand;
import com.evlaria.ble.obfuscated.BleCommand;
import com.evlaria.ble.obfuscated.BleSyncManager;
import com.evlaria.ble.obfuscated.DataChunkPhase;
import com.evlaria.ble.obfuscated.DisplayPairAnimationCommand;
import com.evlaria.ble.obfuscated.GoalCommand;
import com.evlaria.ble.obfuscated.OtaAction;
import com.evlaria.ble.obfuscated.SetTimeCommand;
import com.evlaria.ble.obfuscated.ShineUuids;
import com.evlaria.ble.obfuscated.SyncAction;
import com.evlaria.ble.obfuscated.TagUtils;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.controller.ConfigurationSession;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.shine.sync.UserProfile;
import com.evlaria.ble.util.MutableBoolean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The link to one tracker: the GATT connection (connect, discover the service, enable its
 * notifications, one write at a time) and the runner of the actions (ActionSequence, SyncAction,
 * OtaAction) that talk to it. One action runs at a time.
 *
 * <p>Every GATT callback is handed to the main looper, so the link and the actions only ever run
 * there. The connection callback hears CONNECTED once the tracker takes commands, and CLOSED when
 * the link is lost; close() itself never calls back.</p>
 */
public class ShineProfile {
    private static final String TAG = TagUtils.makeClassTag(ShineProfile.class);

    /**
     * The standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the tracker send notifications on that characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public enum ActionResult {
        SUCCEEDED, FAILED, TIMED_OUT, UNSUPPORTED, INTERRUPTED, INTERNAL_ERROR
    }

    public enum State {
        CONNECTING, CONNECTED, CLOSED
    }

    public interface ConnectionCallback {
        void onConnectionStateChanged(ShineProfile profile, State state);
    }

    public interface ConfigurationCallback {
        void onConfigCompleted(ActionID actionID, ActionResult result, Hashtable<ShineProperty, Object> data);
    }

    public interface SyncCallback {
        void onSyncCompleted(SyncResult result, ActionResult resultCode);
    }

    public interface DataSyncCallback {
        void onPacketReceived(byte[] data, Bundle extra, MutableBoolean stop);

        void onDataSyncCompleted(ActionResult result);
    }

    public interface OTACallback {
        void onOTAProgressChanged(float progress);

        void onOTACompleted(ActionResult result);
    }

    public interface ResultCallback {
        void onResult(ActionResult result);
    }

    /**
     * Told the GATT status once a queued write has gone out.
     */
    interface WriteListener {
        void onWritten(int status);
    }

    /**
     * One queued write. The target is either a BluetoothGattDescriptor or a
     * BluetoothGattCharacteristic, and writeNext picks the GATT call by the target's type.
     */
    private static class Write {
        final Object target;
        final byte[] value;
        final WriteListener listener;

        Write(Object target, byte[] value, WriteListener listener) {
            this.target = target;
            this.value = value;
            this.listener = listener;
        }
    }

    /**
     * The configuration read from or written to the tracker.
     */
    private static class Session extends ConfigurationSession {
        /**
         * Lets the profile hand a ShineConfiguration back inside a ConfigurationSession.
         */
        Session(ShineConfiguration configuration) {
            mShineConfiguration = configuration;
        }
    }

    private final Context context;
    private final ShineDevice device;
    private final ConnectionCallback connectionCallback;
    /**
     * Bound to the main looper. GATT callbacks, phase timeouts, posted failures and chunk packets
     * all run through it, which keeps the link's state changes on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    /**
     * Starts at CONNECTING and moves to CONNECTED at most once, in onReady. release sets CLOSED,
     * and nothing moves it back.
     */
    private State state = State.CONNECTING;
    /**
     * Filled in enableNotifications and keyed by UUID.toString(), which is lowercase. enqueueWrite
     * looks characteristics up by that same string form.
     */
    private final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private final LinkedList<Write> writeQueue = new LinkedList<>();
    /**
     * At most one GATT write is in flight. writing holds it until onWriteCompleted runs, and later
     * writes wait in writeQueue in order.
     */
    private Write writing;

    /**
     * currentAction is the one running action. pendingCommand is the phase waiting for its
     * answering notifications, and pendingTimeout is the timer that bounds that wait.
     */
    private ActionBase currentAction;
    private BleCommand pendingCommand;
    private Runnable pendingTimeout;

    ShineProfile(Context context, ShineDevice device, ConnectionCallback connectionCallback) {
        this.context = context;
        this.device = device;
        this.connectionCallback = connectionCallback;
    }

    /**
     * Opens the link. The result comes later, through the connection callback.
     */
    boolean connect(BluetoothDevice remote, boolean autoConnect) {
        // TRANSPORT_LE forces an LE link. A null return means the request was not made, so no
        // callback will follow and connectProfile returns null.
        gatt = remote.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        return gatt != null;
    }

    // --------- Link ---------

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            // GATT callbacks arrive on a Binder thread; posting them moves the work onto the main
            // looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An event that comes after close or linkLost is ignored.
                    if (state == State.CLOSED) {
                        return;
                    }
                    // Only a successful connection starts discovery. A disconnect at any stage,
                    // including during a running action, goes to linkLost.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            linkLost();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        linkLost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == State.CLOSED) {
                        return;
                    }
                    // A failed discovery closes the link. A successful one goes on to turning on
                    // notifications, and only after that does the profile report CONNECTED.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        linkLost();
                    } else {
                        enableNotifications();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both write callbacks complete whichever write is in flight. The
                    // characteristic is not checked, because only one write is ever outstanding.
                    onWriteCompleted(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWriteCompleted(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The UUID and a copy of the value are taken on the callback thread. The posted work
            // then keeps this notification's bytes even if the characteristic's value changes
            // before it runs. A null value becomes an empty array, so onNotify never sees null.
            final String uuid = characteristic.getUuid().toString();
            final byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onNotification(uuid, value);
                }
            });
        }
    };

    /**
     * Turns on the notifications of every notifying characteristic of the tracker's service, then
     * reports CONNECTED.
     */
    private void enableNotifications() {
        // The tracker's service is the first entry of SERVICE_UUIDS; a tracker without it cannot
        // be used, so the link is closed.
        BluetoothGattService service = gatt.getService(ShineUuids.SERVICE_UUIDS[0]);
        if (service == null) {
            Log.w(TAG, "enableNotifications - the tracker's service is missing");
            linkLost();
            return;
        }
        List<BluetoothGattDescriptor> descriptors = new ArrayList<>();
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            // Every characteristic of the service is recorded, not only the notifying ones, so the
            // control and file characteristics can both be written later.
            characteristics.put(characteristic.getUuid().toString(), characteristic);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // A characteristic needs both the notify property and the CCC descriptor.
            // setCharacteristicNotification only turns on local delivery; the descriptor write
            // that follows is what asks the tracker to notify.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && descriptor != null) {
                if (!gatt.setCharacteristicNotification(characteristic, true)) {
                    linkLost();
                    return;
                }
                descriptors.add(descriptor);
            }
        }
        for (int i = 0; i < descriptors.size(); i++) {
            // The writes run in queue order, and any failure calls linkLost, which clears the
            // queue. So the last write succeeding means all earlier ones succeeded too. With two
            // notifying characteristics, only the listener of index 1 calls onReady.
            final boolean last = i == descriptors.size() - 1;
            enqueue(new Write(descriptors.get(i), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, new WriteListener() {
                @Override
                public void onWritten(int status) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        linkLost();
                    } else if (last) {
                        onReady();
                    }
                }
            }));
        }
        // With no notifying characteristic there is nothing to write, so the profile reports ready
        // at once.
        if (descriptors.isEmpty()) {
            onReady();
        }
    }

    private void onReady() {
        // CONNECTED is reported once only, and never after the link has closed.
        if (state != State.CONNECTING) {
            return;
        }
        state = State.CONNECTED;
        connectionCallback.onConnectionStateChanged(this, State.CONNECTED);
    }

    /**
     * The link went down, or could not be set up: release it and report CLOSED. The running action,
     * if any, is dropped without a result.
     */
    private void linkLost() {
        // Makes sure CLOSED is reported at most once, however many failure paths reach this
        // method.
        if (state == State.CLOSED) {
            return;
        }
        release();
        connectionCallback.onConnectionStateChanged(this, State.CLOSED);
    }

    private void release() {
        // state is set first, so that writeNext and the GATT handlers stop at once.
        state = State.CLOSED;
        currentAction = null;
        clearPendingCommand();
        writeQueue.clear();
        writing = null;
        // Drops everything posted on this handler: queued GATT events, phase timers, posted
        // failures and scheduled chunk packets.
        handler.removeCallbacksAndMessages(null);
        if (gatt != null) {
            gatt.disconnect();
            // After close the platform sends no more callbacks for this link, and the profile
            // cannot be reconnected.
            gatt.close();
        }
    }

    /**
     * Writes value to the characteristic with the given UUID after the writes queued before it.
     * The listener hears the GATT status.
     */
    boolean enqueueWrite(String characteristicUuid, byte[] value, WriteListener listener) {
        BluetoothGattCharacteristic characteristic = characteristics.get(characteristicUuid);
        // Writes are refused before CONNECTED. This is why enableNotifications queues its
        // descriptor writes through enqueue directly.
        if (state != State.CONNECTED || characteristic == null || value == null) {
            return false;
        }
        enqueue(new Write(characteristic, value, listener));
        return true;
    }

    private void enqueue(Write write) {
        writeQueue.add(write);
        writeNext();
    }

    private void writeNext() {
        // Returns while a write is in flight; its completion calls writeNext again.
        if (writing != null || writeQueue.isEmpty() || state == State.CLOSED) {
            return;
        }
        writing = writeQueue.removeFirst();
        boolean started;
        if (writing.target instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) writing.target;
            // The value is set on the shared descriptor or characteristic object just before the
            // write, because the platform writes the object's current value.
            descriptor.setValue(writing.value);
            started = gatt.writeDescriptor(descriptor);
        } else {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) writing.target;
            characteristic.setValue(writing.value);
            started = gatt.writeCharacteristic(characteristic);
        }
        // A write the platform refuses to start is reported as GATT_FAILURE through the handler,
        // not inline. writing stays set until then, so the queue waits for this failure to be
        // handled.
        if (!started) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onWriteCompleted(BluetoothGatt.GATT_FAILURE);
                }
            });
        }
    }

    private void onWriteCompleted(int status) {
        Write done = writing;
        // A completion with nothing in flight, such as one arriving after release, is ignored.
        if (done == null) {
            return;
        }
        // writing is cleared before the listener runs. A write queued from inside the listener can
        // therefore start at once, and the writeNext below then returns.
        writing = null;
        done.listener.onWritten(status);
        writeNext();
    }

    // --------- Actions ---------

    private final ActionBase.ActionListener actionListener = new ActionBase.ActionListener() {
        // All four ending calls go to onActionEnded, so an action that ends by any route frees the
        // profile.
        @Override
        public void onPhaseRequested(ActionBase action, BleCommand command) {
            sendCommand(action, command);
        }

        @Override
        public void onActionSucceeded(ActionBase action) {
            onActionEnded(action);
        }

        @Override
        public void onActionAborted(ActionBase action) {
            onActionEnded(action);
        }

        @Override
        public void onActionCompleted(ActionBase action) {
            onActionEnded(action);
        }

        @Override
        public void onActionEvent(ActionBase action) {
            onActionEnded(action);
        }
    };

    /**
     * Cleared before the action's result callback runs, so that callback may start the next action.
     * Late calls from an action that has already ended leave a newer one alone.
     */
    private void onActionEnded(ActionBase action) {
        if (action == currentAction) {
            currentAction = null;
            clearPendingCommand();
        }
    }

    private boolean startAction(ActionBase action) {
        // An action is refused while the link is not CONNECTED, or while another action is
        // running.
        if (state != State.CONNECTED || currentAction != null) {
            Log.w(TAG, "startAction - " + action.getName() + " refused, state " + state + ", busy " + (currentAction != null));
            return false;
        }
        // Set before start, because start may request its first phase at once, and sendCommand
        // drops phases from any action other than currentAction.
        currentAction = action;
        action.start();
        return true;
    }

    /**
     * Sends a phase of the current action: the write, then either the end of a phase that has no
     * answer (timeout 0) or the wait for the answering notifications, which a timer bounds.
     */
    private void sendCommand(final ActionBase action, final BleCommand command) {
        // Phases requested by an action that has already ended are ignored.
        if (action != currentAction) {
            return;
        }
        // A new phase replaces the previous phase's pending answer and timer.
        clearPendingCommand();
        final int timeout = command.getTimeout();
        boolean queued = enqueueWrite(command.getCharacteristicUuid(), command.getData(), new WriteListener() {
            @Override
            public void onWritten(int status) {
                if (action != currentAction) {
                    return;
                }
                // The command is told the write status whether or not it succeeded.
                command.onResult(status);
                // A failed write ends the phase with code 1. A phase with timeout 0 has no answer,
                // so it ends with code 0 as soon as its write succeeds. A missed answer ends with
                // code 2, from the timer below.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // By the time the write completes, a pending answer has usually been set; it
                    // is cleared only if it still belongs to this command.
                    if (command == pendingCommand) {
                        clearPendingCommand();
                    }
                    action.onPhaseFailed(command, 1);
                } else if (timeout == 0) {
                    action.onPhaseFailed(command, 0);
                }
            }
        });
        if (!queued) {
            // A write that cannot be queued fails with code 1, posted so the failure reaches the
            // action after its own phase request has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (action == currentAction) {
                        action.onPhaseFailed(command, 1);
                    }
                }
            });
            return;
        }
        // pendingCommand is set after enqueueWrite. Write completions are always handled later on
        // the looper, so the listener above still finds it. The timer starts when the write is
        // queued, so it also covers time spent waiting in the queue. postDelayed counts the
        // timeout in milliseconds.
        if (timeout > 0) {
            pendingCommand = command;
            pendingTimeout = new Runnable() {
                @Override
                public void run() {
                    // The timer does nothing if the action has ended or a different phase is now
                    // pending.
                    if (action == currentAction && command == pendingCommand) {
                        Log.w(TAG, "sendCommand - no answer to " + command.getName());
                        clearPendingCommand();
                        action.onPhaseFailed(command, 2);
                    }
                }
            };
            handler.postDelayed(pendingTimeout, timeout);
        }
    }

    private void onNotification(String uuid, byte[] value) {
        BleCommand command = pendingCommand;
        ActionBase action = currentAction;
        // Notifications that come with no phase waiting are dropped: for example after a timeout,
        // or during a phase without an answer.
        if (command == null || action == null || state == State.CLOSED) {
            return;
        }
        // Each notification, from either characteristic, goes to the pending command with its
        // UUID, and the command decides when its answer is complete. A packet read, for example,
        // takes its 82 header and then 8E notifications until the stated length has come.
        command.onNotify(uuid, value);
        if (command.isDone()) {
            // The pending answer is cleared before the action hears of it, so the action can
            // request its next phase from inside onResponseReceived.
            clearPendingCommand();
            action.onResponseReceived(command, 0);
        }
    }

    private void clearPendingCommand() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
        pendingCommand = null;
    }

    /**
     * The callback's data holds the session under the single key SHINE_CONFIGURATION_SESSION.
     */
    private static Hashtable<ShineProperty, Object> configurationTable(ConfigurationSession session) {
        Hashtable<ShineProperty, Object> table = new Hashtable<>();
        table.put(ShineProperty.SHINE_CONFIGURATION_SESSION, session);
        return table;
    }

    // --------- Jobs ---------

    /**
     * Plays the pairing animation on the tracker.
     */
    public boolean playAnimation(final ConfigurationCallback callback) {
        DisplayPairAnimationCommand animation = new DisplayPairAnimationCommand();
        // The command's bytes are built before the sequence starts; the sequence has this one
        // command.
        animation.buildData();
        List<BleCommand> commands = new ArrayList<>();
        commands.add(animation);
        return startAction(new ActionSequence(ActionID.PLAY_ANIMATION, "playAnimation", commands, actionListener,
                new ActionSequence.SequenceListener() {
                    @Override
                    public void onSequenceResult(ActionBase action, List<BleCommand> resultCommands, ActionResult result) {
                        // No values are read, so the callback gets a configuration with every
                        // field at -1.
                        callback.onConfigCompleted(ActionID.PLAY_ANIMATION, result,
                                configurationTable(new Session(new ShineConfiguration())));
                    }
                }));
    }

    /**
     * Reads the battery level and the goal. Values not read stay -1.
     */
    public boolean getDeviceConfiguration(final ConfigurationCallback callback) {
        // Both requests are encoded up front and run in list order: battery first, then goal.
        final BatteryCommand battery = new BatteryCommand();
        battery.encodeRequest();
        final GoalCommand goal = new GoalCommand();
        goal.encodeRequest();
        List<BleCommand> commands = new ArrayList<>();
        commands.add(battery);
        commands.add(goal);
        return startAction(new ActionSequence(ActionID.GET_CONFIGURATION, "getConfiguration", commands, actionListener,
                new ActionSequence.SequenceListener() {
                    @Override
                    public void onSequenceResult(ActionBase action, List<BleCommand> resultCommands, ActionResult result) {
                        ShineConfiguration configuration = new ShineConfiguration();
                        // A value is copied only from a command that got an answer with resultCode
                        // 0. Otherwise the field stays -1, whatever the overall result is.
                        if (battery.getBatteryResult() != null && battery.getBatteryResult().resultCode == 0) {
                            configuration.mBatteryLevel = battery.getBatteryResult().batteryLevel;
                        }
                        if (goal.getGoalResult() != null && goal.getGoalResult().resultCode == 0) {
                            configuration.mGoalValue = goal.getGoalResult().goal;
                        }
                        callback.onConfigCompleted(ActionID.GET_CONFIGURATION, result, configurationTable(new Session(configuration)));
                    }
                }));
    }

    /**
     * Writes the session to the tracker. Only the clock can be set: a session without a timestamp
     * succeeds with nothing sent.
     */
    public boolean setDeviceConfiguration(final ConfigurationSession session, final ConfigurationCallback callback) {
        List<BleCommand> commands = new ArrayList<>();
        // DEFAULT_TIMESTAMP marks an unset clock. The sequence then runs with an empty command
        // list.
        if (session.mTimestamp != ConfigurationSession.DEFAULT_TIMESTAMP) {
            SetTimeCommand setTime = new SetTimeCommand();
            setTime.configure(session.mTimestamp, session.mPartialSecond, session.mTimeZoneOffset);
            commands.add(setTime);
        }
        return startAction(new ActionSequence(ActionID.SET_CONFIGURATION, "setConfiguration", commands, actionListener,
                new ActionSequence.SequenceListener() {
                    @Override
                    public void onSequenceResult(ActionBase action, List<BleCommand> resultCommands, ActionResult result) {
                        // The caller's own session object is handed back unchanged.
                        callback.onConfigCompleted(ActionID.SET_CONFIGURATION, result, configurationTable(session));
                    }
                }));
    }

    /**
     * Reads the activity file packet by packet; each one goes to the callback as it comes.
     */
    public boolean startDataSync(final DataSyncCallback callback) {
        // SyncAction gets one callback for its final result and one for each packet.
        return startAction(new SyncAction(actionListener, new ResultCallback() {
            @Override
            public void onResult(ActionResult result) {
                callback.onDataSyncCompleted(result);
            }
        }, new SyncAction.SyncCallback() {
            @Override
            public void onDataReceived(SyncAction sync, byte[] data, Bundle additionalSyncResultData,
                                       MutableBoolean mutableAbort, ResultCallback resultCallback) {
                // The abort flag SyncAction supplies is passed to the caller as stop;
                // resultCallback is not used here.
                callback.onPacketReceived(data, additionalSyncResultData, mutableAbort);
            }

            @Override
            public void onNoData() {
                // A packet without data is only logged; the caller hears nothing of it.
                Log.w(TAG, "startDataSync - a packet came without data");
            }
        }));
    }

    /**
     * Sets the tracker's clock, reads its activity and turns it into results for this user.
     */
    public boolean sync(UserProfile userProfile, SyncCallback callback) {
        // Goes to BleSyncManager with this profile and the user from SDKSetting, which is null if
        // setUp has not run. The manager's start result is returned.
        return new BleSyncManager(callback, this, userProfile, SDKSetting.getUserIdentity()).start();
    }

    /**
     * Writes a new firmware to the tracker.
     */
    public boolean ota(byte[] firmware, OTACallback callback) {
        // OtaAction gets otaActionListener instead of actionListener, so each phase it requests is
        // recorded in otaPhase. It also gets otaListener, which streams the chunks.
        return startAction(new OtaAction(otaActionListener, callback, otaListener, firmware, this, device.getAddress(), true));
    }

    /**
     * The OTA phase last requested, the chunk the streamer sends.
     */
    private BleCommand otaPhase;
    /**
     * The streamer of the chunk being sent, or null when no chunk is being streamed.
     */
    private ChunkStreamer chunkStreamer;

    /**
     * Passes the OTA's calls on to actionListener, keeping the phase requested. A phase requested
     * from OtaAction's retry thread is sent from the main looper.
     */
    private final ActionBase.ActionListener otaActionListener = new ActionBase.ActionListener() {
        @Override
        public void onPhaseRequested(final ActionBase action, final BleCommand command) {
            // A request from another thread is re-posted, and the same method runs again on the
            // main looper, so the profile's fields are changed there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPhaseRequested(action, command);
                    }
                });
                return;
            }
            // Recorded before sending, so onChunkReady can find the chunk phase that its ready
            // answer belongs to.
            otaPhase = command;
            actionListener.onPhaseRequested(action, command);
        }

        @Override
        public void onActionSucceeded(ActionBase action) {
            actionListener.onActionSucceeded(action);
        }

        @Override
        public void onActionAborted(ActionBase action) {
            actionListener.onActionAborted(action);
        }

        @Override
        public void onActionCompleted(ActionBase action) {
            actionListener.onActionCompleted(action);
        }

        @Override
        public void onActionEvent(ActionBase action) {
            actionListener.onActionEvent(action);
        }
    };

    private final OtaAction.OtaListener otaListener = new OtaAction.OtaListener() {
        /**
         * The chunk is sent, or its upload is given up: no more packets.
         */
        @Override
        public void onStep(OtaAction action) {
            if (chunkStreamer != null) {
                // Both steps are needed. stopped keeps a write listener already queued from
                // scheduling another packet, and removeCallbacks drops a packet that is already
                // scheduled.
                chunkStreamer.stopped = true;
                handler.removeCallbacks(chunkStreamer);
                chunkStreamer = null;
            }
        }

        @Override
        public void onProgress(OtaAction action, float value, OTACallback callback) {
            callback.onOTAProgressChanged(value);
        }

        /**
         * The tracker is ready for the chunk: stream it, then wait for the same phase's EOF
         * acknowledgement, which OtaAction times out itself.
         */
        @Override
        public void onChunkReady(OtaAction action, byte[] bytes, float speed) {
            // The last phase requested is the chunk request (0A 06) that has just got its ready
            // answer.
            DataChunkPhase chunk = (DataChunkPhase) otaPhase;
            chunk.chunkSent = true;
            // The chunk phase is made pending again, with no timer here, so the 8A 07 end-of-chunk
            // notification reaches it through onNotification.
            pendingCommand = chunk;
            // speed is taken as packets per second. For example, 20 gives 50 ms between packets,
            // and 30 gives 33 ms after the long cast truncates.
            chunkStreamer = new ChunkStreamer(action, chunk.getCharacteristicUuid(), bytes, (long) (1000 / speed));
            // The first packet is written at once; each later one is scheduled from the previous
            // write's confirmation.
            chunkStreamer.run();
        }
    };

    /**
     * Writes one chunk as data packets (0C, then at most 19 bytes), one at a time and interval ms
     * apart, reporting the bytes written to the action after each packet.
     */
    private class ChunkStreamer implements Runnable {
        private final OtaAction action;
        private final String characteristicUuid;
        private final byte[] bytes;
        private final long interval;
        private int sent;
        private boolean stopped;

        ChunkStreamer(OtaAction action, String characteristicUuid, byte[] bytes, long interval) {
            this.action = action;
            this.characteristicUuid = characteristicUuid;
            this.bytes = bytes;
            this.interval = interval;
        }

        @Override
        public void run() {
            // Stops once the upload has been given up, or when the action is no longer the running
            // one.
            if (stopped || action != currentAction) {
                return;
            }
            // A 45-byte chunk goes out as 19, 19 and 7 bytes, with sent at 19, 38 and 45. Each
            // packet is 0C plus at most 19 bytes, 20 in all.
            final int length = Math.min(19, bytes.length - sent);
            byte[] packet = new byte[length + 1];
            packet[0] = 0x0C;
            System.arraycopy(bytes, sent, packet, 1, length);
            boolean queued = enqueueWrite(characteristicUuid, packet, new WriteListener() {
                @Override
                public void onWritten(int status) {
                    if (stopped || action != currentAction) {
                        return;
                    }
                    // A failed write stops the chunk and passes the GATT status to the action,
                    // with the bytes confirmed so far.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        stopped = true;
                        action.onTransferProgress(status, bytes.length, sent);
                        return;
                    }
                    // sent advances only after the write is confirmed. So only one packet is
                    // queued at a time, and the interval is counted from each confirmation.
                    sent += length;
                    action.onTransferProgress(0, bytes.length, sent);
                    // When sent reaches the chunk length nothing more is scheduled, and the chunk
                    // waits for the tracker's end-of-chunk answer.
                    if (sent < bytes.length && !stopped) {
                        handler.postDelayed(ChunkStreamer.this, interval);
                    }
                }
            });
            // A packet that cannot be queued, for example once the link has left CONNECTED, is
            // reported as GATT_FAILURE.
            if (!queued) {
                stopped = true;
                action.onTransferProgress(BluetoothGatt.GATT_FAILURE, bytes.length, sent);
            }
        }
    }

    /**
     * Stops the running action, which reports its own result.
     */
    public void interrupt() {
        if (currentAction != null) {
            // The action reports its result itself; when it ends through the listener,
            // onActionEnded frees the profile.
            currentAction.stop();
        }
    }

    /**
     * Closes the link. Safe to call more than once; the connection callback is not called.
     */
    public void close() {
        // close after the link is already CLOSED does nothing. Unlike linkLost, close never
        // reports CLOSED to the connection callback.
        if (state == State.CLOSED) {
            return;
        }
        release();
    }

    public State getState() {
        return state;
    }

    public ShineDevice getDevice() {
        return device;
    }

    /**
     * The running action, or null when idle.
     */
    public ActionID getCurrentAction() {
        // The ID of the running action, or null when no action is running.
        return currentAction == null ? null : currentAction.getActionId();
    }

    public int getDeviceFamily() {
        return device.getDeviceFamily();
    }
}
