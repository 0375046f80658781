/*
 * Screen for entering a new PIN: on button press the trimmed text is checked, and if it is not
 * empty it is stored through Methods.storePin. The screen then returns RESULT_OK to the caller.
 * Leaving without saving returns no OK result and stores nothing.
 */
package com.ixneno.donottouch.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SetPinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_pin);

        final EditText setPinET = findViewById(R.id.setPinET);

        findViewById(R.id.setPinBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An entry of only spaces counts as empty and keeps the screen open with a toast.
                if(setPinET.getText().toString().trim().isEmpty())
                    Toast.makeText(SetPinActivity.this, "Please Enter Pin", Toast.LENGTH_SHORT).show();
                else{
                    Methods.storePin(SetPinActivity.this, setPinET.getText().toString().trim());
                    Intent returnIntent = new Intent();
                    // MainActivity rebuilds its menu for any result under REQUEST_FOR_PIN, so the
                    // lock item then reflects the PIN just stored.
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        });
    }
}
