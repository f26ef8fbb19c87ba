package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;

/**
 * One persisted box that switches the web filter.
 */
public class URLFilter extends Activity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_filter);
        CheckBox webFilter = (CheckBox) findViewById(R.id.web_filter);
        webFilter.setOnCheckedChangeListener(this);
        SharedPreferences prefs = getSharedPreferences("msecure_preferences", MODE_PRIVATE);
        webFilter.setChecked(prefs.getBoolean(String.valueOf(R.id.web_filter), false));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        getSharedPreferences("msecure_preferences", MODE_PRIVATE).edit()
                .putBoolean(String.valueOf(R.id.web_filter), isChecked).apply();
        IkarusMalwareDetection.setWebFilteringMode(isChecked ? WebFilteringMode.MANUAL_BLOCKING : WebFilteringMode.DISABLED);
    }
}
