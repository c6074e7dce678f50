/*
 * Tests the settings screen's start/stop button. A start saves the three choices under the keys
 * the service reads, starts the service and opens the interstitial with Start_Press. The label
 * follows the running flag, and a stop only stops the service. Back must open the interstitial
 * with Home_Press. chooseOnSettings is also used by the overlay tests.
 */
package mineren.zombie.onscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mineren.zombie.onscreen.activity_zombie.ActivitySettings_Dog;
import mineren.zombie.onscreen.app_zombie.AppEnvironment;
import mineren.zombie.onscreen.service_zombie.DesignOverlayService;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** Opens the settings screen with the overlay stopped and makes the given choices. */
    static ActivitySettings_Dog chooseOnSettings(int speed, int walkId, int dogId) {
        // Reset first because the flag is process-wide and the click reads it; a true left over
        // from another test would make the click stop instead of start.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
        // setup registers the screen with the event bus, so the sticky false event sets the label
        // to Start.
        ActivitySettings_Dog settings = Robolectric.buildActivity(ActivitySettings_Dog.class).setup().get();
        ((SeekBar) settings.findViewById(R.id.seek_speed)).setProgress(speed);
        ((RadioGroup) settings.findViewById(R.id.rg_walking)).check(walkId);
        ((RadioGroup) settings.findViewById(R.id.rg_funny)).check(dogId);
        return settings;
    }

    @Test
    public void startSavesTheChoicesStartsTheOverlayAndTheButtonFollowsTheRunningFlag() {
        ActivitySettings_Dog settings = chooseOnSettings(150, R.id.rb_walk_right_to_left, R.id.rb_barking_dog);
        Button button = settings.findViewById(R.id.btn_start_stop);
        assertEquals("Start", button.getText().toString());
        button.performClick();

        SharedPreferences pref = settings.getSharedPreferences("prefs_doggy", Context.MODE_PRIVATE);
        // Right-to-left and barking dog each store 1, and the slider stores its raw value.
        assertEquals(150, pref.getInt("prank_speed", -1));
        assertEquals(1, pref.getInt("prank_walking", -1));
        assertEquals(1, pref.getInt("prank_funny", -1));
        assertEquals(DesignOverlayService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        assertInterstitial("Start_Press", shadowOf(settings).getNextStartedActivity());

        // The flag is set by hand because no service actually runs in this test; only the sticky
        // event changes the label.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(true);
        assertEquals("Stop", button.getText().toString());
        // With the flag true, the click only stops the service and returns before anything is
        // saved.
        button.performClick();
        assertEquals(DesignOverlayService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);
        assertEquals("Start", button.getText().toString());

        settings.onBackPressed();
        assertInterstitial("Home_Press", shadowOf(settings).getNextStartedActivity());
    }

    private static void assertInterstitial(String press, Intent intent) {
        assertEquals(ActivityAdViewInterstitial_zombie.class.getName(), intent.getComponent().getClassName());
        assertEquals(press, intent.getStringExtra("Key_Press"));
    }
}
