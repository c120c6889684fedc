/*
 * Holds the identity, listener and result code shared by multi-step actions. Subclasses move
 * forward by calling startPhase, which records the current phase and asks the listener to run it.
 * They then react in onResponseReceived and onPhaseFailed, which do nothing here. A result code of
 * -1 means unfinished, and any other value makes hasFinished true.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ActionID;

public abstract class ActionBase {
    private ActionID actionId = null;
    private String name = null;
    protected ActionListener listener = null;
    protected int resultCode;
    protected BleCommand currentPhase;

    /**
     * Interface which communicates progress and results from and actions to its creator.
     */
    public interface ActionListener {
        public void onPhaseRequested(ActionBase action, BleCommand command);

        public void onActionSucceeded(ActionBase action);

        public void onActionAborted(ActionBase action);

        public void onActionCompleted(ActionBase action);

        public void onActionEvent(ActionBase action);
    }

    protected ActionBase(ActionID actionID, String actionName, ActionListener listener) {
        actionId = actionID;
        name = actionName;
        this.listener = listener;

        // Initialize to not-finished.
        resultCode = -1;
    }

    public void start() {
    }

    /**
     * Result 7 is reported through onActionAborted before currentPhase is cleared. Subclasses then
     * see a null current phase, so a late response no longer matches it.
     */
    public void stop() {
        resultCode = 7;
        listener.onActionAborted(this);
        currentPhase = null;
    }

    public void onResponseReceived(BleCommand command, int error) {

    }

    public void onPhaseFailed(BleCommand command, int error) {

    }

    /**
     * A null command cannot be run, so the action aborts with result 6 instead.
     */
    public void startPhase(BleCommand command) {
        if (command != null) {
            currentPhase = command;
            listener.onPhaseRequested(this, command);
        } else {
            resultCode = 6;
            listener.onActionAborted(this);
        }
    }

    public ActionID getActionId() {
        return actionId;
    }

    public String getName() {
        return name;
    }

    public ActionListener getListener() {
        return listener;
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Only the constructor's -1 counts as unfinished, so setResultCode(-1) would mark the action
     * as running again.
     */
    public boolean hasFinished() {
        return resultCode != -1;
    }
}
