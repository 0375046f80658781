package com.ixneno.donottouch.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Removes the stored PIN once it is entered and returns RESULT_OK. Leaving by back keeps it.
 */
public class DeactivatePinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_pin);

        final EditText setPinET = findViewById(R.id.setPinET);

        findViewById(R.id.setPinBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Methods.isStoredPinEntered(DeactivatePinActivity.this, setPinET)){
                    // An empty stored PIN means no lock is set.
                    Methods.storePin(DeactivatePinActivity.this, "");
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        });
    }
}
