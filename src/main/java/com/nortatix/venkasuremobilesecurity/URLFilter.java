/*
 * A single check box that shows and sets the SDK's web filter: checked means MANUAL_BLOCKING,
 * unchecked means DISABLED.
 */
package com.nortatix.venkasuremobilesecurity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.WebFilteringMode;

/**
 * One box that shows and switches the SDK's web filter.
 */
public class URLFilter extends Activity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.url_filter);
        CheckBox webFilter = (CheckBox) findViewById(R.id.web_filter);
        // The listener is attached before the first setChecked. When the mode is MANUAL_BLOCKING,
        // the box turning on writes that same mode back. Any other mode shows as unchecked, and a
        // tap then sets only one of these two modes.
        webFilter.setOnCheckedChangeListener(this);
        webFilter.setChecked(IkarusMalwareDetection.getWebFilteringMode() == WebFilteringMode.MANUAL_BLOCKING);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        IkarusMalwareDetection.setWebFilteringMode(isChecked ? WebFilteringMode.MANUAL_BLOCKING : WebFilteringMode.DISABLED);
    }
}
