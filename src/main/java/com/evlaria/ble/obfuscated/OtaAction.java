package com.evlaria.ble.obfuscated;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineProfile;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>Represents the action to perform the entire OTA progress.</p>
 * <p>A phase represents one step in an action, like querying the device information or
 * transferring the data.</p>
 */
public class OtaAction extends ActionBase {
	/**
	 * {@link TagUtils#makeClassTag(Class)}
	 */
	private static final String TAG = TagUtils.makeClassTag(OtaAction.class);

	private ShineProfile.OTACallback mOTACallback;
	/**
	 * The next chunk starts at mConfirmedOffset + mPendingBytes, so both must be reset together
	 * whenever the upload restarts.
	 */
	private long mResumeOffset;
	private long mSentOffset;
	private long mConfirmedOffset;
	private long mChunkSize;
	/**
	 * One counter shared by transfer failures, auth failures and EOF timeouts, and never reset.
	 * After 10 retries the action ends.
	 */
	private int mRetryCount;

	private float mProgress = 0;
	private OtaListener mOTAListener;
	private float mTransferSpeed = 48.75f;
	private byte[] mFirmwareData;

	/**
	 * When clear, an upload that is not a retry starts at the beginning instead of resuming.
	 */
	private boolean mResumeEnabled;

	/**
	 * Profile of the target device.
	 */
	private ShineProfile mProfile;

	private String mDeviceAddress;

	/**
	 * Keeps track of bytes sent but not confirmed.
	 */
	private long mPendingBytes;

	/**
	 * Task monitoring the response after the EOF of a chunk.
	 */
	private PhaseTimeoutTask mTimeoutTask;

	/**
	 * Flag set while a cancel request is pending before a retry.
	 */
	private volatile boolean mAwaitingRetry = false;

	/**
	 * Flag indicating if the upload is the first try
	 */
	private volatile boolean mFirstAttempt = true;

	/**
	 * Executor for OTA tasks
	 */
	private ScheduledExecutorService mScheduler;

	public OtaAction(ActionListener listener, ShineProfile.OTACallback OTACallback,
			  OtaListener otaListener,
			  byte[] firmwaredata,
			  ShineProfile profile,
			  String address,
			  boolean resumeEnabled) {
		super(ActionID.OTA, "ota", listener);
		mFirmwareData = firmwaredata;
		mOTACallback = OTACallback;
		mOTAListener = otaListener;
		mProfile = profile;
		mDeviceAddress = address;
		mResumeEnabled = resumeEnabled;
		// The chunk size in bytes: 2048 for each full 60000 bytes of firmware, at least 2048.
		long chunkBlocks = mFirmwareData.length / 60000;
		if (chunkBlocks < 1) {
			chunkBlocks = 1;
		}
		// For example, 150000 bytes gives 150000 / 60000 = 2, so 4096. 50000 bytes gives 0,
		// clamped to 1, so 2048.
		mChunkSize = chunkBlocks * 2048;
	}

	@Override
	public void start() {
		super.start();
		// Only device family 5 reads device info first, which supplies mTransferSpeed.
		if (mProfile.getDeviceFamily() == 5) {
			startPhase(createPhase(ReadDeviceInfoPhase.class));
		} else {
			startPhase(createPhase(ReadOtaVersionPhase.class));
		}
	}

	@Override
	public void stop() {
		finish(7);
	}

	/**
	 * A non-zero state is a transport failure. During a chunk this sends a cancel request, and its
	 * failure callback schedules the delayed restart.
	 */
	public void onTransferProgress(int state, int totalBytesToTransfer, int bytesTransferred) {
		if (state != 0) {
			if (currentPhase instanceof DataChunkPhase) {
				OtaUtils.backoff();
				if (mRetryCount < 10) {
					mAwaitingRetry = true;
					mRetryCount++;
					mOTAListener.onStep(this);
					startPhase(createPhase(CancelRequest.class));
				} else {
					mOTAListener.onStep(this);
					finish(8);
				}
			}
			/* for any other current commands we simply abort the action with a TX fail */
			else {
				mOTAListener.onStep(this);
				finish(8);
			}
			return;
		}
		// Report progress if there is a change of OTA transferred data.
		long bytesRemaining = mFirmwareData.length - mConfirmedOffset;
		if (bytesRemaining > 0) {
			// Progress should be reported against the entire file.
			long overallTransferredBytes = bytesTransferred + mPendingBytes;
			// For example, 100000 bytes with 40000 confirmed, 4096 pending and 1024 transferred
			// gives 45120 / 100000 = 0.4512.
			float otaProgress = ((overallTransferredBytes + mConfirmedOffset) * 1f)
					/ (mFirmwareData.length * 1f);
			boolean progressDiff = Math.abs(mProgress - otaProgress) > 0.001f;
			boolean withinBytesRemaining = overallTransferredBytes >= bytesRemaining;
			// The second condition ensures the final report is not suppressed by the 0.1%
			// threshold.
			if (progressDiff || withinBytesRemaining) {
				mProgress = otaProgress;
				mOTAListener.onProgress(this, otaProgress, mOTACallback);
			}
		}
		// Wait for a confirmation of EOF.
		if (bytesTransferred >= totalBytesToTransfer) {
			// Add some slack in case the response never comes.
			scheduleEofTimeout(currentPhase);
			// Notify the listener that the chunk has been sent.
			mOTAListener.onStep(this);
		}
	}

	/**
	 * The restart runs 1 s later on a separate single-thread scheduler, not on the caller's
	 * thread. Clearing mFirstAttempt makes the next start use the device's resume offset.
	 */
	private void scheduleRetry() {
		if (mScheduler == null) {
			mScheduler = Executors.newSingleThreadScheduledExecutor();
		}
		mScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				mFirstAttempt = false;
				startPhase(createPhase(OtaStartPhase.class));
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onPhaseFailed(BleCommand command, int error) {
		// Make sure the callback is still valid.
		if (command == null || !command.equals(currentPhase)) {
			return;
		}
		super.onPhaseFailed(command, error);
		// Checked before the error codes, so an accepted command ends the OTA as success whatever
		// the error.
		if (FirmwareCompatibility.isSupportedByProfile(command, mProfile, mDeviceAddress)) {
			finish(0);
		} else if (error == 1) {
			finish(1);
		} else if (error == 2) {
			finish(3);
		} else if (error == 3) {
			finish(9);
		} else if (command instanceof OtaEndPhase) {
			// A failed end phase still completes the OTA.
			finish(0);
		} else if (command instanceof CancelRequest) {
			// A cancel failure only matters while a retry is pending. Otherwise it is ignored.
			if (mAwaitingRetry) {
				mAwaitingRetry = false;
				scheduleRetry();
			}
		}
	}

	@Override
	public void onResponseReceived(BleCommand command, int error) {
		// Make sure this action belongs to the response.
		if (command == null || !command.equals(currentPhase)) {
			return;
		}
		super.onResponseReceived(command, error);

		if (error == 1) {
			finish(2);
		} else if (error == 2) {
			finish(3);
		} else if (command instanceof ReadDeviceInfoPhase) {
			ReadDeviceInfoPhase.Result deviceInfo =
					((ReadDeviceInfoPhase)command).getResult();
			// On a failed read the speed keeps its default and the OTA continues.
			if (deviceInfo.resultCode == 0) {
				mTransferSpeed = deviceInfo.speed;
			}
			startPhase(createPhase(ReadOtaVersionPhase.class));
		}
		// Read the OTA version from the device.
		else if (command instanceof ReadOtaVersionPhase) {
			ReadOtaVersionPhase.Result result =
					((ReadOtaVersionPhase)command).getResult();
			if (result.resultCode != 0) {
				finish(4);
				return;
			}
			startPhase(createPhase(OtaStartPhase.class));
		}
		// Query the device to resume OTA.
		else if (command instanceof OtaStartPhase) {
			OtaStartPhase.Result result = ((OtaStartPhase)command).getResult();
			if (result.resultCode != 0) {
				finish(4);
				return;
			}
			// Reset the pending and confirmed offset whenever starting OTA again.
			mSentOffset = mConfirmedOffset = mPendingBytes = 0;
			// Without resume enabled, don't resume on the first upload attempt.
			if (mResumeEnabled || mFirstAttempt == false) {
				mResumeOffset = result.resumeOffset;
			} else {
				mResumeOffset = 0;
			}
			Class<? extends BleCommand> phase;
			// An offset outside 1..length-1 is handled in one of two ways. Out of range means
			// sending from zero, because the offsets were just reset. Exactly the length skips to
			// verification.
			if (mResumeOffset > mFirmwareData.length) {
				phase = DataChunkPhase.class;
			} else if (mResumeOffset <= 0) {
				phase = DataChunkPhase.class;
			} else if (mResumeOffset == mFirmwareData.length) {
				phase = OtaVerifyPhase.class;
			} else {
				mSentOffset = mResumeOffset;
				phase = SeekPhase.class;
			}
			// Restored so that, without resume enabled, only the start directly after a retry uses
			// the device's offset.
			mFirstAttempt = true;
			startPhase(createPhase(phase));
		} else if (command instanceof SeekPhase) {
			SeekPhase.Result result = ((SeekPhase)command).getResult();
			if (result.resultCode != 0 && result.resultCode != 3) {
				finish(4);
				return;
			}
			// Status 3 steps back one chunk and seeks again. For example, with a 2048-byte chunk:
			// 5000, then 2952, then 904, then 0, which sends from the beginning.
			if (result.resultCode == 3) {
				mSentOffset = Math.max(0, mSentOffset - mChunkSize);
				// If we have not sent anything yet, start from the beginning
				if (mSentOffset <= 0) {
					mConfirmedOffset = 0;
					startPhase(createPhase(DataChunkPhase.class));
				} else {
					startPhase(createPhase(SeekPhase.class));
				}
			} else {
				mConfirmedOffset = mSentOffset;
				if (mResumeOffset == mConfirmedOffset) {
					startPhase(createPhase(DataChunkPhase.class));
				} else {
					// Otherwise query the resume offset.
					startPhase(createPhase(ResumePhase.class));
				}
			}
		} else if (command instanceof ResumePhase) {
			ResumePhase.Result result = ((ResumePhase)command).getResult();
			if (result.resultCode != 0) {
				finish(4);
				return;
			}
			mResumeOffset = result.offset;
			// Query again until the device reports an offset no greater than what is confirmed.
			// Each query asks for 4 bytes before the last reported offset.
			if (mConfirmedOffset >= mResumeOffset) {
				mConfirmedOffset = mResumeOffset;
				startPhase(createPhase(DataChunkPhase.class));
			} else {
				startPhase(createPhase(ResumePhase.class));
			}
		}
		// >>> SEND CHUNK RESPONSE <<<<
		else if (command instanceof DataChunkPhase) {
			DataChunkPhase commandPhase = (DataChunkPhase)command;
			DataChunkPhase.Result result = commandPhase.getResult();
			if (result.resultCode != 0) {
				// Only status 4 is retried, after a backoff and within the shared limit. Any other
				// non-zero result ends with code 4.
				final boolean authFailed = result.status == 4;
				if (authFailed) {
					OtaUtils.backoff();
				}
				if (authFailed && mRetryCount < 10) {
					mRetryCount++;
					mOTAListener.onStep(this);
					scheduleRetry();
				} else {
					mOTAListener.onStep(this);
					finish(4);
				}
				return;
			}
			// Send new chunk.
			if (commandPhase.chunkSent == false) {
				long offset = commandPhase.getChunkOffset();
				long size = commandPhase.getChunkLength();
				// Prevent another copy if the full chunk requested.
				byte[] firmwareBytes = offset == 0 && size == mFirmwareData.length ?
						mFirmwareData : Arrays.copyOfRange(mFirmwareData,
						ByteUtils.toUnsignedInt(offset),
						Math.min(mFirmwareData.length, ByteUtils.toUnsignedInt(offset + size)));
				mOTAListener.onChunkReady(this, firmwareBytes, OtaUtils.scaleSpeed(mTransferSpeed));
			} else {
				// Confirmation a chunk was sent successfully.
				OtaUtils.markChunkAccepted();
				// mConfirmedOffset is not advanced here. Accepted bytes accumulate in
				// mPendingBytes, which moves the next chunk offset.
				mPendingBytes += commandPhase.getChunkLength();
				// Confirm upload has finished.
				if (mConfirmedOffset + mPendingBytes >= mFirmwareData.length) {
					mPendingBytes = 0;
					startPhase(createPhase(OtaVerifyPhase.class));
				}
				// Otherwise send a new OTA chunk.
				else {
					startPhase(createPhase(DataChunkPhase.class));
				}
			}
		}
		// Verify the OTA upload.
		else if (command instanceof OtaVerifyPhase) {
			OtaVerifyPhase.Result result = ((OtaVerifyPhase)command).getResult();
			// Status 5 is accepted even with a non-zero result. It seeks to the full length
			// instead of ending.
			if (result.resultCode != 0 && result.status != 5) {
				finish(4);
				return;
			}
			if (result.status == 5) {
				mSentOffset = mResumeOffset = mFirmwareData.length;
				startPhase(createPhase(SeekPhase.class));
			} else {
				// Verify upload was successful, end the OTA.
				startPhase(createPhase(OtaEndPhase.class));
			}
		}
	}

	/**
	 * An unlisted type returns null, which startPhase turns into an abort with code 6.
	 */
	private BleCommand createPhase(Class<? extends BleCommand> phaseType) {
		BleCommand phase = null;
		if (phaseType.equals(ReadDeviceInfoPhase.class)) {
			phase = new ReadDeviceInfoPhase();
			((ReadDeviceInfoPhase)phase).encodeRequest();
		} else if (phaseType.equals(ReadOtaVersionPhase.class)) {
			phase = new ReadOtaVersionPhase();
			((ReadOtaVersionPhase)phase).encodeRequest();
		} else if (phaseType.equals(DataChunkPhase.class)) {
			long offset = mConfirmedOffset + mPendingBytes;
			// For example, 40960 confirmed, 8192 pending, chunk 4096 and 50000 bytes of firmware
			// give offset 49152 and length 848.
			long length = Math.min(mChunkSize, mFirmwareData.length - offset);
			phase = new DataChunkPhase();
			((DataChunkPhase)phase).configure(offset, length, mFirmwareData.length);
		} else if (phaseType.equals(OtaVerifyPhase.class)) {
			phase = new OtaVerifyPhase();
			((OtaVerifyPhase)phase).encodeRequest();
		} else if (phaseType.equals(OtaEndPhase.class)) {
			phase = new OtaEndPhase();
			((OtaEndPhase)phase).encodeRequest();
		} else if (phaseType.equals(OtaStartPhase.class)) {
			phase = new OtaStartPhase();
			((OtaStartPhase)phase).encodeRequest();
		} else if (phaseType.equals(ResumePhase.class)) {
			// Resume slightly before the known offset.
			long resumeOffset = Math.max(0, mResumeOffset - 4);
			phase = new ResumePhase();
			((ResumePhase)phase).configure(resumeOffset);
		} else if (phaseType.equals(SeekPhase.class)) {
			phase = new SeekPhase();
			((SeekPhase)phase).configure(mFirmwareData, 0, mSentOffset, mFirmwareData.length);
		} else if (phaseType.equals(CancelRequest.class)) {
			phase = new CancelRequest();
			((CancelRequest)phase).configure((short) 23131);
		}
		return phase;
	}

	private void finish(int error) {
		// Notify the listener if a chunk transfer was in progress.
		if (currentPhase instanceof DataChunkPhase) {
			mOTAListener.onStep(this);
		}
		// A failing finish sends a cancel request before reporting. Success skips the cancel.
		if (error != 0) {
			startPhase(createPhase(CancelRequest.class));
		}
		if (mScheduler != null) {
			mScheduler.shutdown();
		}
		resultCode = error;
		if (resultCode == 0) {
			listener.onActionSucceeded(this);
			listener.onActionCompleted(this);
			mOTACallback.onOTACompleted(ShineProfile.ActionResult.SUCCEEDED);
		} else {
			if (resultCode == -1) {
				Log.e(TAG, "onPhaseControllerFinish - UNKNOWN RESULT CODE");
			}
			listener.onActionAborted(this);
			mOTACallback.onOTACompleted(ShineProfile.ActionResult.FAILED);
		}
	}

	private void scheduleEofTimeout(BleCommand command) {
		// Invalidate and reset any pending timeouts.
		if (mTimeoutTask != null) {
			// Only the most recent EOF timeout can fire.
			mTimeoutTask.invalidate();
			mTimeoutTask = null;
		}
		mTimeoutTask = new PhaseTimeoutTask(command);
		Handler handler = new Handler(Looper.getMainLooper());
		// Add some slack in case the response is never sent to the mobile app.
		handler.postDelayed(mTimeoutTask, 5000L);
	}

	private void onEofTimeout(BleCommand command) {
		// This does nothing unless the same phase is still current, still pending and the action
		// has not finished.
		if (currentPhase != null &&
				currentPhase.equals(command) &&
				currentPhase.isPending() &&
				resultCode == -1) {
			Log.w(TAG, "onEOFTimeoutTimerFired");
			// Retry while the chunk stays unconfirmed.
			if (mRetryCount < 10) {
				mRetryCount++;
				scheduleRetry();
			} else {
				finish(3);
			}
		}
	}

	/**
	 * Runnable that reports an EOF timeout for a phase unless it has been invalidated.
	 */
	class PhaseTimeoutTask implements Runnable {

		/**
		 * The phase being tracked.
		 */
		private BleCommand phase;

		/**
		 * When this monitor is no longer valid it should be invalidated.
		 */
		private boolean valid;

		/**
		 * Creates a new monitor for the given phase.
		 */
		public PhaseTimeoutTask(BleCommand phase) {
			this.phase = phase;
			valid = true;
		}

		/**
		 * Indicates the timeout is no longer valid and should not be considered further.
		 */
		public void invalidate() {
			valid = false;
		}

		@Override
		public void run() {
			if (!valid)
				return;

			onEofTimeout(phase);
		}
	}

	/**
	 * Listener which executes the OTA steps.
	 */
	public interface OtaListener {

		public void onStep(OtaAction action);

		public void onProgress(OtaAction action, float value, ShineProfile.OTACallback callback);

		public void onChunkReady(OtaAction action, byte[] bytes, float speed);
	}
}
