/*
 * Shows whether the device counts as optimized, meaning Bluetooth is off and screen brightness is
 * at or below 105, and lets the user apply those settings with an image button. A Timer re-runs
 * shouldYouOptimize on the UI thread. Each result goes to the status label and to a field that the
 * button's click handler reads. If the app may write system settings, a dialog shows for two
 * seconds. Then brightness and Bluetooth are changed, an "Optimized" flag is saved in default
 * shared preferences, and an interstitial ad is shown if it has loaded. Otherwise the user is sent
 * to grant that permission. A rightward swipe or firstButton opens MainActivity.
 */
package bapp.com.batteryapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryOptimization extends AppCompatActivity {

    /**
     * Horizontal distance in pixels that a touch must exceed between press and release to count as
     * a swipe. For example, a press at x 100 released at x 350 moves 250, which passes.
     */
    public static final int MIN_DISTANCE = 200;
    private static final int REQUEST_PERMISSION_CODE = 1;

    private ImageButton optimizeImgButton;
    private Button firstButton;
    private Button optimizeButton;
    private RingProgressBar optimizeBar;
    private RelativeLayout relativeLayout;
    private int progress = 0;
    /**
     * x1 holds the X of ACTION_DOWN and x2 the X of ACTION_UP for the swipe check.
     */
    private float x1, x2;
    private Window window;
    private ContentResolver cr;
    /**
     * Serves two roles: the value changeBrightness writes, and the threshold shouldYouOptimize
     * compares the live brightness against.
     */
    private int brightness = 105;
    private boolean optimized = false;
    private TextView batteryOptimizeText;
    private AdView adView;
    /**
     * Latest result of the periodic check. It starts false, so a tap before the first check runs
     * reports the battery as already optimized.
     */
    private boolean shouldYouOptimize = false;
    private InterstitialAd intAd;
    private Timer timer;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_optimize);
        optimizeImgButton = (ImageButton) findViewById(R.id.optimizeButtonImg);
        firstButton = (Button) findViewById(R.id.firstButton);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        batteryOptimizeText = (TextView) findViewById(R.id.batteryOptimizeStatus);
        cr = getContentResolver();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        // The interstitial is only loaded when an optimization starts, and it is shown after the
        // two-second wait if the load has finished by then.
        intAd = new InterstitialAd(this);
        intAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        intAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                // The confirmation appears only after an interstitial has been shown and closed,
                // not when no ad was loaded.
                Snackbar.make(relativeLayout, "Battery optimized!", Snackbar.LENGTH_SHORT).show();

            }
        });


        // Periodically re-checks whether the current settings still need optimizing
        class RefreshSettings extends TimerTask{

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the settings check and label
                // updates are posted to the UI thread, where views may be changed.
                BatteryOptimization.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // Stores the result for the optimize button's handler as well as driving
                        // the label.
                        shouldYouOptimize = shouldYouOptimize();
                        if(shouldYouOptimize){
                            batteryOptimizeText.setText("Not Optimized");
                            batteryOptimizeText.setTextColor(getResources().getColor(R.color.red));
                        }
                        else{
                            batteryOptimizeText.setText("Optimized");
                            batteryOptimizeText.setTextColor(getResources().getColor(R.color.green));
                        }
                    }
                });
            }
        }

        timer = new Timer();
        // The first check runs immediately and then every 400 ms until onDestroy, so the label soon
        // shows the live settings rather than the saved "Optimized" flag.
        timer.schedule(new RefreshSettings(), 0, 400);



        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        // The stored flag falls back to the field's initial false. This label is soon replaced by
        // the timer's live check.
        if(preferences.getBoolean("Optimized", optimized)){
            batteryOptimizeText.setText("Optimized");
            batteryOptimizeText.setTextColor(getResources().getColor(R.color.green));
            optimizeImgButton.setClickable(false);
            optimized = true;
        }
        else{
            batteryOptimizeText.setText("Not Optimized");
            optimized = false;
            batteryOptimizeText.setTextColor(getResources().getColor(R.color.red));
        }
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BatteryOptimization.this, MainActivity.class);
                startActivity(intent);
            }
        });
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();

                        // The absolute distance lets swipes in either direction pass the
                        // threshold, and the direction test below keeps only left-to-right ones.
                        float deltaX = Math.abs(x2 - x1);

                        if (deltaX > MIN_DISTANCE) {
                            if (x2 > x1) // Left to right swipe action
                            {
                                Intent intent = new Intent(BatteryOptimization.this, MainActivity.class);
                                startActivity(intent);
                            }
                        }
                        break;
                }

                // Returning true consumes the touch, so the ACTION_UP that ends the swipe reaches
                // this listener.
                return true;
            }
        });
        optimizeImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. It is shown only when the write-settings
                // permission is already granted.
                final Dialog dialog = new Dialog(BatteryOptimization.this);
                dialog.setContentView(R.layout.optimizing_dialog);
                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
                dialog.setCancelable(true);
                // The decision uses the last timer result rather than reading the settings again
                // at tap time.
                if(!shouldYouOptimize){
                        Toast.makeText(BatteryOptimization.this, "Battery is already optimized!", Toast.LENGTH_SHORT).show();
                } else {
                    // The ad starts loading before the two-second wait, which gives it time to be
                    // ready when onFinish checks isLoaded.
                    intAd.loadAd(new AdRequest.Builder().build());
                    // Writing screen brightness needs the special write-settings permission, which
                    // can only be granted on the system settings screen and not through a runtime
                    // request.
                    if (!Settings.System.canWrite(BatteryOptimization.this)) {
                        final AlertDialog dialogSettings = new AlertDialog.Builder(BatteryOptimization.this)
                                .setTitle("Write Settings required")
                                .setMessage("On the Settings page allow our app to write system settings so that we can optimize your battery!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After granting access, the user has to tap the optimize
                                        // button again; nothing resumes on return.
                                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        startActivity(i);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        // Colors are set in the show listener, once the dialog's buttons are
                        // available.
                        dialogSettings.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                dialogSettings.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.green));
                                dialogSettings.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.green));
                            }
                        });
                        dialogSettings.show();

                    } else {
                        // Dims the activity behind the dialog to 70 percent while it shows.
                        WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
                        wl.dimAmount = 0.7f;
                        dialog.getWindow().setAttributes(wl);
                        dialog.show();
                        // With an empty onTick, this timer acts only as a two-second delay before
                        // the settings are applied.
                        new CountDownTimer(2000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                dialog.dismiss();
                                // Brightness and Bluetooth are changed after the dialog closes,
                                // then the label is set at once instead of waiting for the next
                                // timer check.
                                optimized = true;
                                changeBrightness();
                                stopBluetooth();

                                batteryOptimizeText.setText("Optimized");
                                batteryOptimizeText.setTextColor(getResources().getColor(R.color.green));

                                // apply() writes the flag in the background. It is read again only
                                // on the next onCreate.
                                editor.putBoolean("Optimized", optimized);
                                editor.apply();
                                if (intAd.isLoaded()) {
                                    intAd.show();
                                }

                            }
                        }.start();
                    }
                }
            }
            });
        }

        private void changeBrightness(){
            // Writes the system-wide brightness, not just this window's, so it stays after the app
            // closes.
            Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, brightness);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating check. Otherwise the task would keep posting label updates for a
        // destroyed activity.
        timer.cancel();
    }

    private void stopBluetooth(){
        // getDefaultAdapter returns null on a device without Bluetooth.
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is disabled only when the device has it and it is currently on.
        if(myBluetoothAdapter != null && myBluetoothAdapter.isEnabled()){
            myBluetoothAdapter.disable();
        }
    }
    private boolean shouldYouOptimize(){
        BluetoothAdapter myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The fallback of -1 is used when the setting cannot be read. It is never above the
        // threshold, so it alone does not call for optimizing.
        int currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        // Either condition means optimizing is needed. For example, Bluetooth off with brightness
        // 200 returns true, and Bluetooth off with brightness 105 returns false. A device without
        // Bluetooth counts as Bluetooth off.
        if((myBluetoothAdapter != null && myBluetoothAdapter.isEnabled()) || (currentBrightness > brightness)){
            return true;
        }
        else{
            return false;
        }
    }
    }
