/*
 * Tests small parts of the app apart from the full flow: the no-ad interstitial helper, the
 * interstitial base's state-change receiver, Glide's decode format and the root layout's recording
 * of texture size limits. Each works on a bare activity or the application and checks one piece of
 * static or library state.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.os.Looper;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void theInterstitialStandInRunsTheActionAtOnceAndOnceOnlyForEachTiming() {
        Audio252973 activity = Robolectric.buildActivity(Audio252973.class).get();
        for (int timing : new int[]{ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW, ActionTiming.ON_PAUSE, ActionTiming.ON_PAUSE_OR_RESUME}) {
            NoAdInterstitialHelper helper = new NoAdInterstitialHelper(timing);
            AtomicInteger runs = new AtomicInteger();
            // For each timing, show must return false and run the action right away, and the pause
            // and resume that follow must not run it a second time.
            assertFalse(helper.show(activity, runs::incrementAndGet));
            helper.onPause();
            helper.onResume();
            assertEquals("timing " + timing, 1, runs.get());
        }
    }

    @Test
    public void whileAwaitingAnItemTheReceiverKeepsTheFirstPausedItem() {
        InterstitialHelperBase.registerReceiver(RuntimeEnvironment.getApplication());
        assertEquals(Context.RECEIVER_NOT_EXPORTED, org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).flags);
        // With awaitingItem set, the first Paused broadcast should be kept as the resume item and
        // clear the flag, so the second item is ignored.
        InterstitialHelperBase.awaitingItem = true;
        AudioItem first = new AudioItem("a.wav", "A", "", "asset");
        for (AudioItem item : new AudioItem[]{first, new AudioItem("b.wav", "B", "", "asset")}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.taldenix.khansaabsongs.broadcast.STATE_CHANGED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.taldenix.khansaabsongs.extra.STATE", "Paused")
                    .putExtra("com.taldenix.khansaabsongs.extra.CURRENT_ITEM", item));
            // Idling the main looper delivers each broadcast to the receiver before the next one
            // is sent.
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(first, InterstitialHelperBase.resumeItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception {
        // decodeFormat is a private field of Glide, so reflection reads the value the configured
        // instance holds.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreensRootRecordsTheTextureLimitsOnItsFirstHardwareDraw() {
        AppHost host = new AppHost();
        Audio252973 activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof MaxTextureSizeLinearLayout);
        // Both limits are reset to zero so the assertions can tell whether a draw wrote them.
        TextureLimits.maximumWidth = 0;
        TextureLimits.maximumHeight = 0;
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A plain bitmap canvas is a software draw and must leave the width at zero.
        root.draw(new Canvas(bitmap));
        assertEquals(0, TextureLimits.maximumWidth);

        // willNotDraw is cleared before the hardware draw, and the final assertion expects it set
        // again once the limits are recorded.
        root.setWillNotDraw(false);
        RenderNode node = new RenderNode("screen");
        node.setPosition(0, 0, root.getWidth(), root.getHeight());
        RecordingCanvas canvas = node.beginRecording();
        root.draw(canvas);
        node.endRecording();
        // A recording canvas reports real maximum bitmap sizes, which must be copied into the
        // limits unchanged.
        assertTrue(canvas.getMaximumBitmapWidth() > 0);
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maximumWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maximumHeight);
        assertTrue(root.willNotDraw());
    }
}
