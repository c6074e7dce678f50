/*
 * Loads the saved speed, walk direction and dog type into the controls. Its one button either
 * stops a running overlay, or saves the choices, starts the overlay and then shows an interstitial
 * ad screen. The button label follows sticky running-state events from AppEnvironment, which the
 * screen receives only between onStart and onStop. Back never leaves directly; it opens the same
 * interstitial tagged with a different press key.
 */
package mineren.zombie.onscreen.activity_zombie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import mineren.zombie.onscreen.ActivityAdViewInterstitial_zombie;
import mineren.zombie.onscreen.R;
import mineren.zombie.onscreen.app_zombie.AppEnvironment;
import mineren.zombie.onscreen.event_zombie.OverlayServiceEvent;
import mineren.zombie.onscreen.service_zombie.DesignOverlayService;

/**
 * Chooses the dog's speed, walk and funny dog, and starts or stops the overlay.
 */
public class ActivitySettings_Dog extends Activity implements View.OnClickListener {

    public static Intent createIntent(Context context) {
        return new Intent(context, ActivitySettings_Dog.class);
    }

    SeekBar seek_speed;
    RadioGroup rg_walking, rg_funny;
    Button btn_start_stop;
    private Context mContext;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dog);
        mContext = this;
        // The names and defaults that DesignOverlayService reads.
        pref = getSharedPreferences("prefs_doggy", Context.MODE_PRIVATE);

        seek_speed = findViewById(R.id.seek_speed);
        rg_walking = findViewById(R.id.rg_walking);
        rg_funny = findViewById(R.id.rg_funny);
        btn_start_stop = findViewById(R.id.btn_start_stop);

        // The defaults apply when nothing is stored: speed 80, walk 0 for left to right, and dog 0
        // for the funny puppy. Any stored value other than 1 selects the first option.
        seek_speed.setProgress(pref.getInt("prank_speed", 80));
        rg_walking.check(pref.getInt("prank_walking", 0) == 1 ? R.id.rb_walk_right_to_left : R.id.rb_walk_left_to_right);
        rg_funny.check(pref.getInt("prank_funny", 0) == 1 ? R.id.rb_barking_dog : R.id.rb_funny_puppy);
        btn_start_stop.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers the last sticky OverlayServiceEvent at once, so the label is right
        // as soon as the screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread because it changes a view: isRunning true shows Stop, and false
     * shows Start.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOverlayServiceEvent(OverlayServiceEvent event) {
        btn_start_stop.setText(event.isRunning ? R.string.stop : R.string.start);
    }

    @Override
    public void onClick(View v) {
        // The running flag, not the button label, decides what a click does; a stop request saves
        // nothing and shows no ad.
        if (AppEnvironment.INSTANCE.isOverlayServiceRunning()) {
            stopService(DesignOverlayService.createIntent(mContext));
            return;
        }
        // Saved before the service starts so the service reads the new choices, and apply updates
        // the in-memory values at once even while the disk write is pending. For example, slider
        // 150 with right-to-left and barking dog stores 150, 1 and 1.
        pref.edit()
                .putInt("prank_speed", seek_speed.getProgress())
                .putInt("prank_walking", rg_walking.getCheckedRadioButtonId() == R.id.rb_walk_right_to_left ? 1 : 0)
                .putInt("prank_funny", rg_funny.getCheckedRadioButtonId() == R.id.rb_barking_dog ? 1 : 0)
                .apply();
        startService(DesignOverlayService.createIntent(mContext));
        openInterstitial("Start_Press");
    }

    @Override
    public void onBackPressed() {
        openInterstitial("Home_Press");
    }

    /**
     * The interstitial reads Key_Press to decide where closing leads: "Home_Press" goes to the
     * start screen, and "Start_Press" returns to this screen.
     */
    private void openInterstitial(String press) {
        Intent intent = new Intent(mContext, ActivityAdViewInterstitial_zombie.class);
        intent.putExtra("Key_Press", press);
        startActivity(intent);
    }
}
