/*
 * Runs a fixed list of commands one after another as one action. Each outcome goes both to the
 * ActionListener and, together with the whole command list, to a SequenceListener. start launches
 * the first command. Each response or failure that matches the current phase then either advances
 * through runNextAction or ends the sequence with a result code and an ActionResult. actionCount
 * is read once, so later changes to the list's length are not seen.
 */
package com.evlaria.ble.obfuscated;

import android.util.Log;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;

import java.util.List;

public class ActionSequence extends ActionBase {
    private static final String TAG = TagUtils.makeClassTag(ActionSequence.class);

    public interface SequenceListener {
        public void onSequenceResult(ActionBase action, List<BleCommand> resultCommands, ShineProfile.ActionResult result);
    }

    private List<BleCommand> actions;
    /**
     * Index of the next command to start, not of the one running, because runNextAction increments
     * it after startPhase.
     */
    private int actionIndex;
    private int actionCount;
    private SequenceListener sequenceListener;

    public ActionSequence(
            ActionID actionID, String actionName, List<BleCommand> actionList,
            ActionListener listener, SequenceListener sequenceListener) {
        super(actionID, actionName, listener);
        actions = actionList;
        actionCount = actions.size();
        actionIndex = 0;
        this.sequenceListener = sequenceListener;
    }

    @Override
    public void start() {
        super.start();
        runNextAction();
    }

    @Override
    public void stop() {
        // The base class sets result 7 and reports the abort; this adds INTERRUPTED for the
        // sequence listener.
        super.stop();
        sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.INTERRUPTED);
    }

    @Override
    public void onPhaseFailed(BleCommand command, int error) {
        // Callbacks for any other command, such as stale ones after stop cleared currentPhase, are
        // ignored.
        if (command == null || !command.equals(currentPhase)) {
            return;
        }
        super.onPhaseFailed(command, error);
        // Failure error 1 gives result 1 (FAILED), 2 gives 3 (TIMED_OUT) and 3 gives 9
        // (UNSUPPORTED). Any other error is not fatal.
        if (error == 1) {
            resultCode = 1;
            listener.onActionAborted(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.FAILED);
        } else if (error == 2) {
            resultCode = 3;
            listener.onActionAborted(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.TIMED_OUT);
        } else if (error == 3) {
            resultCode = 9;
            listener.onActionAborted(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.UNSUPPORTED);
        } else {
            // Don't run the next action if the phase has a pending response.
            if (!command.isPending()) {
                runNextAction();
            }
        }
    }

    @Override
    public void onResponseReceived(BleCommand command, int error) {
        if (command == null || !command.equals(currentPhase)) {
            return;
        }
        super.onResponseReceived(command, error);
        // A response carrying error 1 gives result 2, not the 1 used for phase failures.
        if (error == 1) {
            resultCode = 2;
            listener.onActionAborted(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.FAILED);
        } else if (error == 2) {
            resultCode = 3;
            listener.onActionAborted(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.TIMED_OUT);
        } else {
            BleCommand.Callback callback = command.getCallback();
            if (callback == null) {
                Log.e(TAG, "onResponseReceivedResult called but response is NULL.");
            }
            // Only a callback with resultCode 0 advances. A missing callback or a non-zero code
            // ends the sequence with result 4 and FAILED.
            if (callback != null && callback.resultCode == 0) {
                runNextAction();
            } else {
                resultCode = 4;
                listener.onActionAborted(this);
                sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.FAILED);
            }
        }
    }

    /**
     * With two commands, calls with index 0 and 1 start them and leave the index at 2. The next
     * call then equals actionCount and succeeds. An empty list succeeds on start.
     */
    private void runNextAction() {
        if (actionIndex < actionCount) {
            startPhase(actions.get(actionIndex));
            actionIndex++;
        } else if (actionIndex == actionCount) {
            setResultCode(0);
            getListener().onActionSucceeded(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.SUCCEEDED);
        } else {
            resultCode = 6;
            listener.onActionAborted(this);
            sequenceListener.onSequenceResult(this, actions, ShineProfile.ActionResult.INTERNAL_ERROR);
        }
    }
}
