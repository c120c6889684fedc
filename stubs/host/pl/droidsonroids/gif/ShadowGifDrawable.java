/*
 * Stand-in, for the tests and the start run, for the animation of android-gif-drawable 1.2.28's
 * GifDrawable, whose frames are rendered by the native decoder on a background executor that does not
 * exist off-device. This Robolectric shadow plays the frames on the main looper instead: start()
 * schedules each next frame after the current frame's delay (read from the GIF by ShadowGifInfoHandle),
 * draws it into the drawable's buffer, and when a loop ends calls each AnimationListener's
 * onAnimationCompleted(loop). stop() cancels what is scheduled. Drawing, size and listeners stay the
 * library's own.
 */
package pl.droidsonroids.gif;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDrawable;

@Implements(value = GifDrawable.class, isInAndroidSdk = false)
public class ShadowGifDrawable extends ShadowDrawable {

    @RealObject
    private GifDrawable gifDrawable;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::showNextFrame;
    private boolean running;

    @Implementation
    protected void start() {
        if (running) {
            return;
        }
        running = true;
        GifInfoHandle info = gifDrawable.mNativeInfoHandle;
        handler.postDelayed(nextFrame, info.getFrameDuration(Math.max(info.getCurrentFrameIndex(), 0)));
    }

    @Implementation
    protected void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }

    @Implementation
    protected boolean isRunning() {
        return running;
    }

    private void showNextFrame() {
        GifInfoHandle info = gifDrawable.mNativeInfoHandle;
        boolean loopEnds = info.getCurrentFrameIndex() == info.getNumberOfFrames() - 1;
        int loop = info.getCurrentLoop();
        long delay = info.renderFrame(gifDrawable.mBuffer);
        gifDrawable.invalidateSelf();
        if (loopEnds) {
            for (AnimationListener listener : gifDrawable.mListeners) {
                listener.onAnimationCompleted(loop);
            }
        }
        if (delay < 0) {
            running = false;
        } else if (running) {
            handler.postDelayed(nextFrame, delay);
        }
    }
}
