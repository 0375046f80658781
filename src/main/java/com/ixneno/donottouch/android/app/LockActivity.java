package com.ixneno.donottouch.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Shown over everything when the alarm goes off and a PIN is stored. The stored PIN stops
 * ShakeDetectorService, and with it the alarm, and closes the screen.
 */
public class LockActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_set_pin);

        final EditText setPinET = findViewById(R.id.setPinET);

        findViewById(R.id.setPinBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Methods.isStoredPinEntered(LockActivity.this, setPinET)){
                    stopService(new Intent(LockActivity.this, ShakeDetectorService.class));
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not pass the lock: only the stored PIN closes this screen.
    }
}
