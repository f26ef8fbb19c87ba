/*
 * A compound view for one protection status row. It inflates its status bar layout into itself and
 * fills the status text and icon from the unprefixed "label" and "icon" attributes. Since it reads
 * attrs directly, it must be created from XML.
 */
package com.nortatix.venkasuremobilesecurity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortatix.venkasuremobilesecurity.R;

public class ProtectionStatus extends LinearLayout {

    public ProtectionStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.status_bar_normal, this);

        // A value of -1 means the attribute was not given, so that child keeps the content defined
        // in the inflated layout.
        int label = attrs.getAttributeResourceValue(null, "label", -1);
        int icon = attrs.getAttributeResourceValue(null, "icon", -1);

        if (label != -1) {
            TextView labelContainer = (TextView) findViewById(R.id.status_text);
            labelContainer.setText(context.getText(label));
        }

        if (icon != -1) {
            ImageView iconContainer = (ImageView) findViewById(R.id.status_icon);
            iconContainer.setImageResource(icon);
        }
    }
}
