/*
 * Checks that the launcher opens the start screen, that Start leads to settings and Back to the
 * exit screen without finishing, and that the close broadcast finishes the screen.
 */
package mineren.zombie.onscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mineren.zombie.onscreen.activity_zombie.ActivitySettings_Dog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void launcherOpensStartScreenWhoseStartAndBackLeadOnAndCloseBroadcastFinishesIt() throws Exception {
        Activity start = StartApp.launch();
        assertTrue(start instanceof ActivityStart_zombie);

        start.findViewById(R.id.btn_start).performClick();
        assertEquals(ActivitySettings_Dog.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onBackPressed();
        assertEquals(ActivityAdViewExit_zombie.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Back only opens the exit screen; the start screen stays open.
        assertFalse(start.isFinishing());

        // Idling the main looper delivers the broadcast to the receiver registered in onCreate,
        // which finishes the screen.
        start.sendBroadcast(new Intent("ACTION_CLOSE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
    }
}
