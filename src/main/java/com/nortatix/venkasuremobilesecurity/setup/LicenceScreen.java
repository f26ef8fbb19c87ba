/*
 * First-launch screen. Accepting marks the setup done in Prefs, opens MSecureActivity and
 * finishes, so Back does not return here.
 */
package com.nortatix.venkasuremobilesecurity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.nortatix.venkasuremobilesecurity.MSecureActivity;
import com.nortatix.venkasuremobilesecurity.R;
import com.nortatix.venkasuremobilesecurity.utils.Prefs;

/**
 * Shown on the first launch. Accepting the licence ends the setup and opens the main menu.
 */
public class LicenceScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_screen);
        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The setup state is saved before the menu opens.
                Prefs.setSetupState(LicenceScreen.this, false);
                startActivity(new Intent(LicenceScreen.this, MSecureActivity.class));
                finish();
            }
        });
    }
}
