/*
 * Runs the start screen: its Start button opens the dog settings screen, and Back opens the exit
 * ad screen instead of leaving. The screen stays open until an "ACTION_CLOSE" broadcast arrives,
 * and it listens for that broadcast from creation to destruction. The nested AdData class carries
 * one advertised app's name, package and icon, plus the two app-wide lists the ad screens read.
 */
package mineren.zombie.onscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import mineren.zombie.onscreen.activity_zombie.ActivitySettings_Dog;

public class ActivityStart_zombie extends Activity implements View.OnClickListener {

    Button btnStart;
    /**
     * Set to this activity in onCreate; the click and back handlers build their intents from it,
     * so they rely on onCreate having run.
     */
    private Context mContext;

    // The exit screen's Yes sends "ACTION_CLOSE" to close the app.
    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_zombie);
        mContext = this;
        btnStart = findViewById(R.id.btn_start);
        btnStart.setOnClickListener(this);
        // Paired with the unregister in onDestroy, so each instance registers exactly once; moving
        // either call breaks the pairing, and Android then reports a leaked or unknown receiver.
        registerReceiver(mCloseReceiver, new IntentFilter("ACTION_CLOSE"));
    }

    @Override
    public void onClick(View v) {
        startActivity(ActivitySettings_Dog.createIntent(mContext));
    }

    @Override
    public void onBackPressed() {
        // Back never finishes this screen itself; it only opens the exit screen, and closing
        // depends on that screen's broadcast reaching the receiver above.
        startActivity(new Intent(mContext, ActivityAdViewExit_zombie.class));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, once per created instance.
        unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }

    /**
     * One app of the ad service's grids, and the lists fetched for the exit and interstitial
     * screens; a list stays empty until its screen has fetched it.
     */
    public static class AdData {

        /**
         * Static, so both lists are shared by every screen for the life of the process. The
         * setters swap in a whole new list, and the getters hand out the live list, so a caller
         * that clears it, as the tests do, empties it for everyone.
         */
        private static ArrayList<AdData> arrAdDataExit = new ArrayList<>();
        private static ArrayList<AdData> arrAdDataInterstitial = new ArrayList<>();

        /**
         * Plain values set one at a time; each field stays null until its setter is called.
         */
        private String app_name;
        private String package_name;
        private String app_icon;

        public static ArrayList<AdData> getArrAdDataExit() {
            return arrAdDataExit;
        }

        public static void setArrAdDataExit(ArrayList<AdData> arrAdData) {
            arrAdDataExit = arrAdData;
        }

        public static ArrayList<AdData> getArrAdDataInterstitial() {
            return arrAdDataInterstitial;
        }

        public static void setArrAdDataInterstitial(ArrayList<AdData> arrAdData) {
            arrAdDataInterstitial = arrAdData;
        }

        public String getApp_name() {
            return app_name;
        }

        public void setApp_name(String app_name) {
            this.app_name = app_name;
        }

        public String getPackage_name() {
            return package_name;
        }

        public void setPackage_name(String package_name) {
            this.package_name = package_name;
        }

        public String getApp_icon() {
            return app_icon;
        }

        public void setApp_icon(String app_icon) {
            this.app_icon = app_icon;
        }
    }
}
