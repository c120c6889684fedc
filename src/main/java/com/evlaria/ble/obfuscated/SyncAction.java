/*
 * Runs a device data sync as a chain of BLE command phases. A status request reports packet and
 * byte counts, then each packet is read in turn and handed to the SyncCallback, then one
 * acknowledgement is sent per packet, and finish and end requests close the session.
 * onResponseReceived drives the chain, ignoring callbacks from any phase other than currentPhase,
 * while SyncState carries the counters between phases. Outcomes that end the action go through
 * finish, which maps a result code to listener and ResultCallback notifications; start must run
 * first because it creates the SyncState that read requests depend on.
 */
package com.evlaria.ble.obfuscated;

import android.os.Bundle;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.util.MutableBoolean;

public class SyncAction extends ActionBase {
	/**
	 * onDataReceived gets each packet's bytes with a Bundle holding progress, and setting
	 * mutableAbort stops the sync as INTERRUPTED; onNoData fires when a read returns null data.
	 */
	public interface SyncCallback {
		void onDataReceived(SyncAction sync, byte[] data, Bundle additionalSyncResultData, MutableBoolean mutableAbort, ShineProfile.ResultCallback resultCallback);
		void onNoData();
	}
	
	/**
	 * Counters for one sync run: packetIndex counts reads and ackIndex counts acknowledgements,
	 * and both are reset to 0 when the status response arrives.
	 */
	public class SyncState {
		public short packetCount;
		public short ackIndex;
		public short packetIndex;
		public long byteCount;
	}
	
	private ShineProfile.ResultCallback resultCallback;
	private SyncAction.SyncCallback syncCallback;
	private SyncAction.SyncState syncState;

	public SyncAction(ActionBase.ActionListener actionListener, ShineProfile.ResultCallback resultCallback, SyncAction.SyncCallback syncCallback) {
		super(ActionID.SYNC, "sync", actionListener);
		this.resultCallback = resultCallback;
		this.syncCallback = syncCallback;
	}

	@Override
	public void start() {
		super.start();
		// A fresh SyncState for each run keeps counters from a previous sync from carrying over.
		syncState = new SyncState();
		startPhase(createRequest(SyncStatusRequest.class));
	}

	@Override
	public void stop() {
		// Dropping the current phase means responses to it no longer match currentPhase and are
		// ignored; code 7 is reported as INTERRUPTED.
		if (currentPhase != null) {
			currentPhase = null;
		}
		finish(7);
	}
	
	@Override
	public void onPhaseFailed(BleCommand phase, int failReason) {
		// A failure from a phase that is no longer current is ignored, so a late callback cannot
		// end a newer phase.
		if (phase == null || !phase.equals(this.currentPhase)) {
			return;
		}
		
		super.onPhaseFailed(phase, failReason);
		// Fail reason 1 finishes with code 1 (FAILED), 2 with 3 (TIMED_OUT) and 3 with 6 (FAILED);
		// any other reason does not call finish.
		if (failReason == 1) {
			finish(1);
		} else if (failReason == 2) {
			finish(3);
		} else if (failReason == 3) {
			finish(6);
		}
	}

	@Override
	public void onResponseReceived(BleCommand phase, int errorCode) {
		if (phase == null || !phase.equals(this.currentPhase)) {
			return;
		}
		
		super.onResponseReceived(phase, errorCode);
		// Error codes 1 and 2 end the sync for any phase, as FAILED and TIMED_OUT, before the
		// phase's own result is examined.
		if (errorCode == 1) {
			finish(2);
			return;
		} else if (errorCode == 2) {
			finish(3);
			return;
		} else if (phase instanceof SyncStatusRequest) {
			SyncStatusRequest.SyncStatusResult result = ((SyncStatusRequest) phase).getStatusResult();
			if (result.status != 0) {
				finish(4);
				return;
			}
			
			this.syncState.packetCount = result.packetCount;
			this.syncState.packetIndex = 0;
			this.syncState.ackIndex = 0;
			this.syncState.byteCount = result.byteCount;
			
			// With no packets the read and acknowledgement phases are skipped and the session goes
			// straight to FinishSyncRequest.
			if (this.syncState.packetCount > 0) {
				startPhase(createRequest(ReadDataRequest.class));
				return;
			} else {
				startPhase(createRequest(FinishSyncRequest.class));
				return;
			}
		} else if (phase instanceof ReadDataRequest) {
			ReadDataRequest.ReadDataResult result = ((ReadDataRequest) phase).getReadResult();
			if (result.status != 0) {
				finish(4);
				return;
			}
			
			float progress = 0.0F;
			if (this.syncState.packetCount != 0) {
				// packetIndex is zero-based, so with packetCount 4 the first packet reports 0.25
				// and the last 1.0.
				progress = (this.syncState.packetIndex + 1) * 1.0F / this.syncState.packetCount;
			}
			
			// Null data is treated as no data: onNoData runs, then code 5 is reported as FAILED.
			if (result.data == null) {
				notifyNoData();
				finish(5);
				return;
			}
			
			Bundle additionalSyncResultData = new Bundle();
			additionalSyncResultData.putFloat(
					"com.evlaria.ble.Shine.ShineProfile.syncProgressDataKey",
					progress);
			
			MutableBoolean mutableAbort = new MutableBoolean(false);
			// The callback runs synchronously, so mutableAbort is read right after it returns:
			// false moves on to the next packet, true finishes with code 7.
			syncCallback.onDataReceived(this, result.data, additionalSyncResultData, mutableAbort, resultCallback);
			if (!mutableAbort.getValue()) {
				nextSyncPacket();
				return;
			} else {
				finish(7);
				return;
			}
		} else if (phase instanceof AckDataRequest) {
			if (((AckDataRequest) phase).getAckResult().status != 0) {
				finish(4);
				return;
			}
			
			nextAckPacket();
			return;
		} else if (phase instanceof FinishSyncRequest) {
			if (((FinishSyncRequest) phase).getFinishResult().status != 0) {
				finish(4);
				return;
			}
			
			startPhase(createRequest(EndSyncRequest.class));
			return;
		} else if (phase instanceof EndSyncRequest) {
			if (((EndSyncRequest) phase).getEndResult().status != 0) {
				finish(4);
				return;
			}
			
			finish(0);
			return;
		}
	}

	/**
	 * Builds the command for a phase and prepares it; a read request gets its packet index from
	 * SyncState instead, the cancel request is configured with the activity file handle, and an
	 * unmatched class gives null.
	 */
	private BleCommand createRequest(Class<? extends BleCommand> requestClass) {
		BleCommand command = null;

		if (requestClass.equals(SyncStatusRequest.class)) {
			SyncStatusRequest syncStatusRequest = new SyncStatusRequest();
			syncStatusRequest.prepare();
			command = syncStatusRequest;
		} else if (requestClass.equals(ReadDataRequest.class)) {
			ReadDataRequest readDataRequest = new ReadDataRequest();
			// the request argument is the packet index offset by 257
			readDataRequest.setPacketIndex((short) (this.syncState.packetIndex + SyncRequest.ACTIVITY_FILE_HANDLE + 1));
			command = readDataRequest;
		} else if (requestClass.equals(AckDataRequest.class)) {
			AckDataRequest ackDataRequest = new AckDataRequest();
			ackDataRequest.prepare();
			command = ackDataRequest;
		} else if (requestClass.equals(FinishSyncRequest.class)) {
			FinishSyncRequest finishSyncRequest = new FinishSyncRequest();
			finishSyncRequest.prepare();
			command = finishSyncRequest;
		} else if (requestClass.equals(EndSyncRequest.class)) {
			EndSyncRequest endSyncRequest = new EndSyncRequest();
			endSyncRequest.prepare();
			command = endSyncRequest;
		} else if (requestClass.equals(CancelRequest.class)) {
			CancelRequest cancelRequest = new CancelRequest();
			cancelRequest.configure(SyncRequest.ACTIVITY_FILE_HANDLE);
			command = cancelRequest;
		}

		return command;
	}
	
	private void nextSyncPacket() {
		// With packetCount 3, reads run at indexes 0, 1 and 2; after the third the index becomes
		// 3, which is not below 3, so the acknowledgement phase starts.
		this.syncState.packetIndex = (short)(this.syncState.packetIndex + 1);
		if (this.syncState.packetIndex < this.syncState.packetCount) {
			startPhase(createRequest(ReadDataRequest.class));
			return;
		} else {
			startPhase(createRequest(AckDataRequest.class));
			return;
		}
	}
		
	private void nextAckPacket() {
		// The first acknowledgement is sent from nextSyncPacket with ackIndex 0, so with
		// packetCount 3 acknowledgements go out at 0, 1 and 2 before FinishSyncRequest.
		this.syncState.ackIndex = (short)(this.syncState.ackIndex + 1);
		if (this.syncState.ackIndex < this.syncState.packetCount) {
			startPhase(createRequest(AckDataRequest.class));
			return;
		} else {
			startPhase(createRequest(FinishSyncRequest.class));
			return;
		}
	}

	/**
	 * Any non-zero code starts a CancelRequest phase before the outcome is reported; 0 maps to
	 * SUCCEEDED, 7 to INTERRUPTED, 3 to TIMED_OUT, 9 to UNSUPPORTED and all others to FAILED, and
	 * onActionEvent is always sent last.
	 */
	private void finish(int resultCode) {
		if (resultCode != 0) {
			startPhase(createRequest(CancelRequest.class));
		}
		
		this.resultCode = resultCode;
		if (this.resultCode == 0) {
			listener.onActionSucceeded(this);
			resultCallback.onResult(ShineProfile.ActionResult.SUCCEEDED);
		} else if (this.resultCode == 7) {
			listener.onActionAborted(this);
			resultCallback.onResult(ShineProfile.ActionResult.INTERRUPTED);
		} else if (this.resultCode == 3) {
			listener.onActionAborted(this);
			resultCallback.onResult(ShineProfile.ActionResult.TIMED_OUT);
		} else if (this.resultCode == 9) {
			listener.onActionAborted(this);
			resultCallback.onResult(ShineProfile.ActionResult.UNSUPPORTED);
		} else {
			listener.onActionAborted(this);
			resultCallback.onResult(ShineProfile.ActionResult.FAILED);
		}
		
		listener.onActionEvent(this);
	}
	
	private void notifyNoData() {
		syncCallback.onNoData();
	}
}
