/*
 * Activity that shows the activity_compat_smssend_to layout and calls SmsReceiver.disable with
 * itself as context every time it is created.
 */
package com.obnenor.bkrestore.compat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnenor.bkrestore.R;

public class CompatSMSSendToActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat_smssend_to);
        SmsReceiver.disable(this);
    }

}
