package bapp.com.batteryapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen that BatteryOptimization opens from its first button and from a left-to-right swipe.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
