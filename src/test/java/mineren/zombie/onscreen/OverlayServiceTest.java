/*
 * Tests DesignOverlayService end to end. The choices made on the settings screen pick the
 * overlay's frame animations, and the walk moves to a new height on each pass. A foreground
 * notification opens settings and offers a Dismiss action, and stopping the service removes the
 * window, the notification and the running flag. The overlay is found among the windows held by
 * the shadow window manager by looking for the walking image.
 */
package mineren.zombie.onscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import mineren.zombie.onscreen.activity_zombie.ActivitySettings_Dog;
import mineren.zombie.onscreen.app_zombie.AppEnvironment;
import mineren.zombie.onscreen.service_zombie.DesignOverlayService;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    // The overlay animates for ever: frames are drawn one at a time, or the main looper never idles.
    @Before
    public void drawFramesOneAtATime() {
        ShadowChoreographer.setPaused(true);
    }

    /** The window that shows the dog, or null. */
    private static View overlay(Context context) {
        // Every view added through the window manager is listed here, so all overlay windows are
        // searched; null means the service has removed its window.
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.img_walking) != null) {
                return view;
            }
        }
        return null;
    }

    private static void assertAnimated(View overlay, int viewId, int frames, int frameMillis) {
        // Checks the frame count, the duration of the last frame only, and that the animation is
        // running.
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) overlay.findViewById(viewId)).getDrawable();
        assertEquals(frames, animation.getNumberOfFrames());
        assertEquals(frameMillis, animation.getDuration(frames - 1));
        assertTrue(animation.isRunning());
    }

    @Test
    public void settingsStartRunsTheChosenOverlayWhoseNotificationOpensSettingsAndDismissStopsIt() throws Exception {
        // Speed 150, right-to-left walk and barking dog, which the click below saves.
        ActivitySettings_Dog settings = SettingsScreenTest.chooseOnSettings(150, R.id.rb_walk_right_to_left, R.id.rb_barking_dog);
        Button button = settings.findViewById(R.id.btn_start_stop);
        button.performClick();
        // The service is built from the intent the click started, then created and given one start
        // command, as the system would do.
        ServiceController<DesignOverlayService> host =
                Robolectric.buildService(DesignOverlayService.class, shadowOf(settings).getNextStartedService()).create().startCommand(0, 1);
        DesignOverlayService service = host.get();

        View overlay = overlay(service);
        // With these choices, the walking and dog animations have 13 and 18 frames of 50 ms each;
        // the defaults test expects 30 frames of 120 ms for both.
        assertAnimated(overlay, R.id.img_walking, 13, 50);
        assertAnimated(overlay, R.id.img_funny, 18, 50);
        assertTrue(AppEnvironment.INSTANCE.isOverlayServiceRunning());
        // The service set the running flag, and the sticky event then relabelled the settings
        // button.
        assertEquals("Stop", button.getText().toString());

        // Each pass of the right-to-left walk moves it to a new random height, never sideways.
        ImageView walking = overlay.findViewById(R.id.img_walking);
        // Each pass runs the walk animation from its start to just past its end, which triggers
        // its end handling. Up to three passes are allowed because a random height can come out as
        // zero.
        for (int pass = 0; pass < 3 && walking.getTranslationY() == 0; pass++) {
            Animation walk = walking.getAnimation();
            long now = SystemClock.uptimeMillis();
            walk.getTransformation(now, new Transformation());
            walk.getTransformation(now + walk.getDuration() + 1, new Transformation());
        }
        assertEquals(0f, walking.getTranslationX(), 0f);
        assertNotEquals(0f, walking.getTranslationY(), 0f);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is showing: the foreground one.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("A dog is on your screen", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tap to change its walk and speed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Dismiss", notification.actions[0].title.toString());

        // Tapping the notification body opens the settings screen.
        notification.contentIntent.send();
        assertEquals(ActivitySettings_Dog.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        notification.actions[0].actionIntent.send();
        // One frame runs the overlay's traversal, and with it the broadcast held behind it.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        // Dismiss makes the service stop itself; destroy then runs as the system would after that
        // stop.
        assertTrue(shadowOf(service).isStoppedBySelf());
        host.destroy();
        // Destroying removes the overlay window, cancels the notification and clears the running
        // flag, and the flag change turns the button back to Start.
        assertNull(overlay(service));
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(AppEnvironment.INSTANCE.isOverlayServiceRunning());
        assertEquals("Start", button.getText().toString());
    }

    @Test
    public void defaultChoicesWalkLeftToRightWithTheFunnyPuppyAt120MillisAFrame() {
        // Built with no start intent and with nothing saved, since each test begins with fresh app
        // state, so the service uses its defaults.
        ServiceController<DesignOverlayService> host = Robolectric.buildService(DesignOverlayService.class).create();
        View overlay = overlay(host.get());
        assertAnimated(overlay, R.id.img_walking, 30, 120);
        assertAnimated(overlay, R.id.img_funny, 30, 120);
        host.destroy();
    }
}
