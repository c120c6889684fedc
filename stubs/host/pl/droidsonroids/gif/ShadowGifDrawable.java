/*
 * Stand-in, for the tests and the start run, for the frame scheduling of android-gif-drawable 1.2.28's
 * GifDrawable: the library renders each next frame on a background executor, where the native decoder
 * (see ShadowGifInfoHandle) would run, and asks for the frame after it when the drawable is invalidated or
 * drawn. This Robolectric shadow runs the library's own render task on the main looper instead, at the time
 * the library computes from each frame's delay, and asks for the next frame itself after each one, since
 * Robolectric shows no window (an ImageView's drawable stays invisible there, so nothing would ask).
 * Everything else stays the library's: a drawable plays from its creation (start() and stop() as the
 * library has them), and at the end of each loop its InvalidationHandler calls each
 * AnimationListener.onAnimationCompleted(loop) on the main looper.
 */
package pl.droidsonroids.gif;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDrawable;

@Implements(value = GifDrawable.class, isInAndroidSdk = false)
public class ShadowGifDrawable extends ShadowDrawable {

    /** InvalidationHandler's message for "invalidate the drawable". */
    private static final int MSG_TYPE_INVALIDATION = -1;

    @RealObject
    private GifDrawable gifDrawable;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RenderTask renderTask;
    private final Runnable renderAndAskNext = () -> {
        renderTask.run();
        scheduleNextRender();
    };

    /** As the library's, with the render task posted to the main looper instead of the executor. */
    @Implementation
    protected void scheduleNextRender() {
        if (gifDrawable.mIsRenderingTriggeredOnDraw && gifDrawable.mIsRunning
                && gifDrawable.mNextFrameRenderTime != Long.MIN_VALUE) {
            long renderTime = Math.max(gifDrawable.mNextFrameRenderTime, SystemClock.uptimeMillis());
            gifDrawable.mNextFrameRenderTime = Long.MIN_VALUE;
            if (renderTask == null) {
                renderTask = new RenderTask(gifDrawable);
            }
            mainHandler.removeCallbacks(renderAndAskNext);
            mainHandler.postAtTime(renderAndAskNext, renderTime);
        }
    }

    @Implementation
    protected void cancelPendingRenderTask() {
        mainHandler.removeCallbacks(renderAndAskNext);
        gifDrawable.mInvalidationHandler.removeMessages(MSG_TYPE_INVALIDATION);
    }
}
