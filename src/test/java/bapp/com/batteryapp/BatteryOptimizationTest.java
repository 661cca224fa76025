/*
 * Robolectric tests drive BatteryOptimization and check how its status label follows Bluetooth and
 * screen brightness, what its optimize button does, and which taps and swipes open MainActivity.
 * Tests set Bluetooth, the brightness setting and the shared preferences directly. They then open
 * a screen through build() or open(), which records its controller so destroyScreens can tear it
 * down afterwards. check() waits out the screen's 400 ms timer and idles the main looper, so the
 * status update the timer posted has run before a test asserts on the label.
 */
package bapp.com.batteryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationTest {

    /**
     * The default adapter, switched on or off in each test to steer the status.
     */
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    /**
     * Preferences holding the screen's "Optimized" flag, read to see whether a tap saved it.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Every controller made by build(), kept so the after-hook can destroy each screen.
     */
    private final List<ActivityController<BatteryOptimization>> controllers = new ArrayList<>();

    /** Each screen's 400 ms check runs until onDestroy; a live one would post into the next test. */
    @After
    public void destroyScreens() {
        for (ActivityController<BatteryOptimization> controller : controllers) {
            controller.destroy();
        }
    }

    @Test
    public void statusFollowsBluetoothAndBrightness() throws Exception {
        bluetooth.disable(); // the brightness setting is still missing
        BatteryOptimization activity = check(open());
        assertStatus(activity, "Optimized", R.color.green);
        bluetooth.enable();
        assertStatus(check(activity), "Not Optimized", R.color.red);
        bluetooth.disable();
        // 105 is the highest brightness counted as optimized: 105 gives green and 106 gives red.
        setBrightness(105);
        assertStatus(check(activity), "Optimized", R.color.green);
        setBrightness(106);
        assertStatus(check(activity), "Not Optimized", R.color.red);
    }

    @Test
    public void checkStopsWhenTheScreenIsDestroyed() throws Exception {
        bluetooth.disable();
        ActivityController<BatteryOptimization> controller = Robolectric.buildActivity(BatteryOptimization.class).setup();
        BatteryOptimization activity = check(controller.get());
        controller.pause().stop().destroy();
        check(activity); // runs a check that was posted before the destroy
        // Enabling Bluetooth after the destroy leaves the label at Optimized, which shows that no
        // later check ran.
        bluetooth.enable();
        assertStatus(check(activity), "Optimized", R.color.green);
    }

    @Test
    public void withoutBluetoothOnlyBrightnessIsOptimized() throws Exception {
        // With no adapter, only brightness decides: 200 reads Not Optimized, and a tap brings it
        // down to 105.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        setBrightness(200);
        BatteryOptimization activity = check(open());
        assertStatus(activity, "Not Optimized", R.color.red);
        activity.findViewById(R.id.optimizeButtonImg).performClick();
        // Two seconds of looper time let the delayed steps that the tap posted run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(105, brightness());
        assertStatus(check(activity), "Optimized", R.color.green);
    }

    @Test
    public void savedFlagSetsTheLabelOnStart() {
        bluetooth.disable();
        // Only create() runs and there is no check, so the label comes from the saved flag and not
        // from Bluetooth. With no flag and Bluetooth off it reads Not Optimized. With the flag
        // true and Bluetooth on it reads Optimized.
        assertStatus(build().create().get(), "Not Optimized", R.color.red);
        bluetooth.enable();
        preferences.edit().putBoolean("Optimized", true).commit();
        assertStatus(build().create().get(), "Optimized", R.color.green);
    }

    @Test
    public void optimizeLowersBrightnessAndTurnsBluetoothOff() throws Exception {
        bluetooth.enable();
        setBrightness(200);
        BatteryOptimization activity = check(open());
        activity.findViewById(R.id.optimizeButtonImg).performClick();
        // A dialog shows while the work runs and is gone once two seconds of looper time have
        // passed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertEquals(105, brightness());
        assertFalse(bluetooth.isEnabled());
        assertStatus(activity, "Optimized", R.color.green);
        assertTrue(preferences.getBoolean("Optimized", false));
        // The snackbar's text view uses the design support library's id.
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Battery optimized!", snackbar.getText().toString());
    }

    @Test
    public void tapWhenAlreadyOptimizedChangesNothing() throws Exception {
        bluetooth.disable();
        setBrightness(50);
        // Brightness 50 with Bluetooth off already counts as optimized, so the tap only shows a
        // toast. There is no dialog, no change to brightness and no saved flag.
        check(open()).findViewById(R.id.optimizeButtonImg).performClick();
        assertEquals("Battery is already optimized!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(50, brightness());
        assertFalse(preferences.contains("Optimized"));
    }

    @Test
    public void tapWithoutWriteSettingsAsksForThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED on the write-settings op leaves the app without permission to write system
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        bluetooth.enable();
        setBrightness(200);
        BatteryOptimization activity = check(open());
        activity.findViewById(R.id.optimizeButtonImg).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Write Settings required", shadowOf(dialog).getTitle().toString());
        // The positive button should open the system's manage-write-settings screen, and idling
        // lets that start go through.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Without the permission, nothing was written: brightness stays at 200 and Bluetooth stays
        // on.
        assertEquals(200, brightness());
        assertTrue(bluetooth.isEnabled());
    }

    @Test
    public void firstButtonOpensMainActivity() {
        BatteryOptimization activity = open();
        activity.findViewById(R.id.firstButton).performClick();
        assertOpensMainActivity(activity);
    }

    @Test
    public void longLeftToRightSwipeOpensMainActivity() {
        BatteryOptimization activity = open();
        swipe(activity, 10, 211);
        assertOpensMainActivity(activity);
    }

    @Test
    public void rightToLeftOrShortSwipeStartsNothing() {
        BatteryOptimization activity = open();
        // A right-to-left swipe starts nothing, however long it is.
        swipe(activity, 300, 10);
        swipe(activity, 10, 210);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private ActivityController<BatteryOptimization> build() {
        ActivityController<BatteryOptimization> controller = Robolectric.buildActivity(BatteryOptimization.class);
        controllers.add(controller);
        return controller;
    }

    private BatteryOptimization open() {
        // setup() takes the screen through create, start, resume and visible, so its views and
        // timer exist.
        return build().setup().get();
    }

    /** Waits for the 400 ms check to post from its timer thread, then runs it. */
    private static BatteryOptimization check(BatteryOptimization activity) throws InterruptedException {
        // 450 ms gives 50 ms of slack past the 400 ms timer. The idle then runs whatever the timer
        // posted to the main looper.
        Thread.sleep(450);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void setBrightness(int value) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    private static int brightness() {
        // Returns -1 when the brightness setting was never written.
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    private static void assertStatus(Activity activity, String text, int color) {
        TextView status = (TextView) activity.findViewById(R.id.batteryOptimizeStatus);
        assertEquals(text, status.getText().toString());
        // Resolves the color resource to an int so it can be compared with the label's current
        // text color.
        assertEquals(activity.getResources().getColor(color), status.getCurrentTextColor());
    }

    private static void assertOpensMainActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Launches MainActivity with the started intent, to show it sets up without error.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A touch that goes down and up at these x positions, through the activity's window, mid-screen. */
    private static void swipe(Activity activity, float fromX, float toX) {
        View layout = activity.findViewById(R.id.relativeLayout);
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        // Uses the vertical middle of relativeLayout in window coordinates, so both touches land
        // inside it.
        float y = at[1] + layout.getHeight() / 2f;
        // The arguments are downTime, eventTime, action, x, y and metaState. Only the action and x
        // differ between the two events.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
