/*
 * Runs as a foreground service that covers the screen with a window showing two looping frame
 * animations: one image walks across the screen and re-enters at a random height on each pass,
 * while another animates in place. onCreate reads the speed and mode settings from the
 * "prefs_doggy" preferences, builds the animations, adds the view to the WindowManager and posts
 * an ongoing notification. The notification's dismiss action sends a broadcast, which the
 * registered receiver answers with stopSelf. onDestroy then undoes those steps and clears the
 * running flag in AppEnvironment.
 */
package mineren.zombie.onscreen.service_zombie;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Random;

import mineren.zombie.onscreen.R;
import mineren.zombie.onscreen.activity_zombie.ActivitySettings_Dog;
import mineren.zombie.onscreen.app_zombie.AppEnvironment;

public class DesignOverlayService extends Service {

    /**
     * Shared by startForeground and cancel, so the notification that is posted and the one that is
     * removed are the same.
     */
    private static final int NOTIFICATION_ID = 10000;

    /**
     * Serves as the action of the broadcast behind the dismiss button and as the filter for
     * mReceiver; the two must match for dismissal to work.
     */
    private static final String ACTION_DISMISS = "planet.mouse.onscreen.ACTION_DISMISS";

    /**
     * Callers start the service with this explicit intent; no extras are read, since
     * onStartCommand ignores the intent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DesignOverlayService.class);
    }


    private NotificationManager mNotificationManager;
    private WindowManager mWindowManager;

    private View mRootView;
    private ImageView mDesignWalking;
    private ImageView mDesignFunny;


    /**
     * Milliseconds each animation frame is shown, derived from the stored speed in onCreate.
     */
    private int frame_duration;
    private int funny_mode;
    private int walking_mode;
    /**
     * Milliseconds for one horizontal crossing, proportional to frame_duration.
     */
    private long walk_duration;


    /**
     * Screen size in pixels, read once in onCreate; it sets the end points of the walk and the
     * range of random heights.
     */
    private int device_width;
    private int device_height;

    /**
     * Stops the service when the notification's dismiss broadcast arrives; stopSelf leads to
     * onDestroy, which removes the overlay and the notification.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_DISMISS:
                    stopSelf();
                    break;
            }
        }
    };

    /**
     * Drawable ids resolved by name for the frames of the current walking and in-place animations.
     */
    private int[] arr_walking;
    private int[] arr_funny;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the rest of setup so other code sees the service as running; onDestroy resets
        // it.
        AppEnvironment.INSTANCE.setOverlayServiceRunning(true);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        SharedPreferences pref = getSharedPreferences("prefs_doggy", Context.MODE_PRIVATE);
        // A higher speed gives shorter frames: the default 80 yields 200 - 80 = 120 ms per frame.
        frame_duration = 200 - pref.getInt("prank_speed", 80);

        funny_mode = pref.getInt("prank_funny", 0);
        walking_mode = pref.getInt("prank_walking", 0);

        // In integer math this equals 100 frame lengths, so the default 120 ms frame gives a 12000
        // ms crossing.
        walk_duration = (8000 * frame_duration) / 80;


        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));

        showNotification();

        mRootView = LayoutInflater.from(this).inflate(R.layout.design_overlay_zombie, null, false);


        mDesignWalking = mRootView.findViewById(R.id.img_walking);
        mDesignFunny = mRootView.findViewById(R.id.img_funny);


        // Measured before showOverlay because the walk animations read device_width and
        // device_height when they are built.
        Display display = mWindowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        device_width = size.x;
        device_height = size.y;

        Log.v("width", device_width + "");
        Log.v("height", device_height + "");


        showOverlay();
        registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));

        showNotification();

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // All setup happens in onCreate, so repeated start requests add nothing, and the system
        // does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppEnvironment.INSTANCE.setOverlayServiceRunning(false);


        // Unregistered before the view is removed; the receiver is the notification's only path to
        // stopSelf.
        unregisterReceiver(mReceiver);

        dismissOverlay();
        cancelNotification();

        super.onDestroy();
    }

    // Looks up a generated resource id by its field name in the given R class
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            // For a static field the object argument to getInt is ignored, so passing the Field
            // itself reads the class constant; any lookup failure is rethrown as a
            // RuntimeException naming the resource and class.
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    /**
     * Picks one walking setup and one in-place setup from the stored modes, then adds the root
     * view; a mode other than 0 or 1 leaves that image without an animation.
     */
    private void showOverlay() {

        if (walking_mode == 0) setupLeftToRight();
        if (walking_mode == 1) setupRightToLeft();

        if (funny_mode == 0) setupFunnyPuppy();
        if (funny_mode == 1) setupBarkingDog();


        // Comes after the setups so the view is attached with its drawables already set.
        mWindowManager.addView(mRootView, createDefaultSystemWindowParams(true));
    }


    /**
     * Loads frames doggy_ltr1 to doggy_ltr30 and plays them in a loop while sliding the image from
     * just off the left edge to the right edge; the listener restarts the slide at a new height
     * each time it ends.
     */
    public void setupLeftToRight() {

        // The first frame's bitmap size serves as the image size for the start offset and the
        // height range.
        final BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.doggy_ltr1);
        final int img_width = bd.getBitmap().getWidth();
        final int img_height = bd.getBitmap().getHeight();

        arr_walking = new int[30];
        for (int i = 0; i < 30; i++) {
            try {
                // A failed lookup is only printed, leaving that slot at its default of 0.
                arr_walking[i] = getId("doggy_ltr" + String.format("%d", i + 1), R.drawable.class);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


        final AnimationDrawable animation = new AnimationDrawable();

        for (int j = 0; j < 30; j++) {
            animation.addFrame(getResources().getDrawable(arr_walking[j]), frame_duration);
        }
        // Not one-shot, so the frames cycle for as long as the drawable runs.
        animation.setOneShot(false);

        mDesignWalking.setImageDrawable(animation);

        animation.start();

        // X runs from minus the image width, so the image starts fully hidden, to device_width;
        // the Y deltas are zero, so vertical placement comes only from translationY.
        final TranslateAnimation anim_leftright = new TranslateAnimation(
                -(img_width), device_width, 0.0f, 0.0f
        );

        anim_leftright.setDuration(walk_duration);
        mDesignWalking.startAnimation(anim_leftright);


        anim_leftright.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Keeps the image's top between 0 and the screen height minus 1.5 image heights;
                // for example, a 1920 px screen and a 200 px image give max 1920 - 300 = 1620, and
                // nextInt(1621) draws 0 to 1620 inclusive.
                int max = device_height - (img_height + ((img_height / 2)));
                int min = 0;

                Random r = new Random();
                int randomNum = r.nextInt((max - min) + 1) + min;

                mDesignWalking.setTranslationY(randomNum);
                // Restarting the same animation from its own end callback makes the walk repeat
                // without end.
                mDesignWalking.startAnimation(anim_leftright);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Mirrors setupLeftToRight with 13 frames named ttob_doggy1 to ttob_doggy13, moving right to
     * left.
     */
    public void setupRightToLeft() {


        final BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.ttob_doggy1);
        final int img_width = bd.getBitmap().getWidth();
        final int img_height = bd.getBitmap().getHeight();

        arr_walking = new int[13];
        for (int i = 0; i < 13; i++) {
            try {
                arr_walking[i] = getId("ttob_doggy" + String.format("%d", i + 1), R.drawable.class);
                Log.v("-->>>>> ", "ttob_doggy" + String.format("%d", i + 1));
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


        final AnimationDrawable animation = new AnimationDrawable();

        for (int j = 0; j < 13; j++) {
            animation.addFrame(getResources().getDrawable(arr_walking[j]), frame_duration);
        }
        animation.setOneShot(false);

        mDesignWalking.setImageDrawable(animation);

        animation.start();

        // Starts at device_width, just past the right edge, and ends at minus the image width,
        // fully hidden on the left.
        final TranslateAnimation anim_rightleft = new TranslateAnimation(
                device_width, -(img_width), 0.0f, 0.0f
        );

        anim_rightleft.setDuration(walk_duration);
        mDesignWalking.startAnimation(anim_rightleft);


        anim_rightleft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                int max = device_height - (img_height + ((img_height / 2)));
                int min = 0;

                Random r = new Random();
                int randomNum = r.nextInt((max - min) + 1) + min;

                // Each new pass walks at a freshly drawn random height, as the left-to-right walk
                // does.
                mDesignWalking.setTranslationY(randomNum);
                mDesignWalking.startAnimation(anim_rightleft);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Plays frames funny_puppy1 to funny_puppy30 in place on the second image, with no movement
     * and no listener.
     */
    public void setupFunnyPuppy() {

        arr_funny = new int[30];
        for (int i = 0; i < 30; i++) {
            try {
                arr_funny[i] = getId("funny_puppy" + String.format("%d", i + 1), R.drawable.class);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


        final AnimationDrawable animation = new AnimationDrawable();

        for (int j = 0; j < 30; j++) {
            animation.addFrame(getResources().getDrawable(arr_funny[j]), frame_duration);
        }
        animation.setOneShot(false);

        mDesignFunny.setImageDrawable(animation);

        animation.start();
    }

    /**
     * Plays frames barkingdog1_1 to barkingdog1_18 in place, looping like setupFunnyPuppy.
     */
    public void setupBarkingDog() {

        arr_funny = new int[19];
        for (int i = 0; i < 18; i++) {
            try {
                arr_funny[i] = getId("barkingdog1_" + String.format("%d", i + 1), R.drawable.class);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }


        final AnimationDrawable animation = new AnimationDrawable();

        for (int j = 0; j < 18; j++) {
            animation.addFrame(getResources().getDrawable(arr_funny[j]), frame_duration);
        }
        animation.setOneShot(false);

        mDesignFunny.setImageDrawable(animation);

        animation.start();
    }


    private void dismissOverlay() {
        // Relies on showOverlay having added mRootView; the references are then nulled so the
        // views can be collected after the service ends.
        mWindowManager.removeView(mRootView);

        mRootView = null;

        mDesignWalking = null;
        mDesignFunny = null;

    }


    private void showNotification() {

        // Ongoing, so the user cannot swipe it away; tapping it opens the settings activity
        // through the null-action intent.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.notification_big_text)))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_small_text))
                .setContentIntent(getNotificationIntent(null));

        mBuilder.addAction(R.drawable.ic_action_clear,
                getString(R.string.notification_action_dismiss),
                getNotificationIntent(ACTION_DISMISS));

        // Posting through startForeground ties the notification to the service and runs the
        // service in the foreground.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    private void cancelNotification() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * A null action yields an intent that opens ActivitySettings_Dog; any other action yields a
     * broadcast, which mReceiver acts on when it is ACTION_DISMISS. FLAG_CANCEL_CURRENT cancels an
     * earlier matching pending intent before creating the new one.
     */
    private PendingIntent getNotificationIntent(final String action) {
        final PendingIntent pi;
        if (action == null) {

            final Intent mainActivityIntent = ActivitySettings_Dog.createIntent(this);
            pi = PendingIntent.getActivity(this, 0, mainActivityIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        } else {

            final Intent broadcastIntent = new Intent(action);
            pi = PendingIntent.getBroadcast(this, 0, broadcastIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pi;
    }

    /**
     * Builds a window that fills the screen above other apps; with isFullScreen set, the layout is
     * placed within the entire screen area.
     */
    private static WindowManager.LayoutParams createDefaultSystemWindowParams(final boolean isFullScreen) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                (isFullScreen ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN : 0),
                PixelFormat.TRANSLUCENT);


        // Replaces the TRANSLUCENT format given to the constructor with an explicit 32-bit format
        // that has an alpha channel.
        params.format = PixelFormat.RGBA_8888;

        return params;
    }

}
