/*
 * Screen with two checkboxes that mirror the library's app-monitoring and
 * external-storage-monitoring switches. The boxes start from the library's current state, and each
 * change is forwarded when a database exists; without one, turning a box on shows a dialog and
 * unchecks it again.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.nortatix.venkasuremobilesecurity.utils.Utils;

/**
 * Activity which demonstrates implementation of realtime file monitoring and app's monitoring.
 */
public class Monitoring extends Activity implements CompoundButton.OnCheckedChangeListener
{
    private CheckBox mAppsMonitoring, mFilesMonitoring;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitoring);

        mAppsMonitoring = (CheckBox) findViewById(R.id.apps_monitoring);
        mFilesMonitoring = (CheckBox) findViewById(R.id.files_monitoring);

        // The listeners are attached before setChecked, so a restored true state also passes
        // through onCheckedChanged, which re-enables monitoring or, without a database, shows the
        // dialog and unchecks the box.
        mAppsMonitoring.setOnCheckedChangeListener(this);
        mFilesMonitoring.setOnCheckedChangeListener(this);

        mAppsMonitoring.setChecked(IkarusMalwareDetection.isAppMonitoringEnabled());
        mFilesMonitoring.setChecked(IkarusMalwareDetection.isExternalStorageMonitoringEnabled());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (IkarusMalwareDetection.hasDatabase())
        {
            switch (buttonView.getId())
            {
                case R.id.apps_monitoring:
                    IkarusMalwareDetection.enableAppMonitoring(isChecked);
                    break;
                case R.id.files_monitoring:
                    IkarusMalwareDetection.enableExternalStorageMonitoring(isChecked);
                    break;
            }
        }
        else if (isChecked)
        {
            Utils.showNeutralDialog(this, "Download a database first!");
            buttonView.setChecked(false);
        }
    }
}
