/*
 * Shows the privacy policy by inflating its layout; the screen has no other behaviour.
 */
package mineren.zombie.onscreen;

import android.app.Activity;
import android.os.Bundle;

public class ActivityPrivacyPolicy_zombie extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy_zombie);
    }
}
