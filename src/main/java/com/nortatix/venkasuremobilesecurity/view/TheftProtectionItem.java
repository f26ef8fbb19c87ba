/*
 * A labelled checkbox row whose checked state is stored in the "msecure_preferences" file. The key
 * is the view's resource entry name, so each instance needs an android:id, and two rows with the
 * same id name share one stored value. The constructor sets the texts and then restores the saved
 * state. Each setChecked call writes the state back, and isChecked reads the checkbox rather than
 * the stored value.
 */
package com.nortatix.venkasuremobilesecurity.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortatix.venkasuremobilesecurity.R;

public class TheftProtectionItem extends LinearLayout {
    /**
     * Kept so that later setChecked calls can reach the preferences file.
     */
    private Context context;

    public TheftProtectionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.theft_protection_item, this);

        int description = attrs.getAttributeResourceValue(null, "description", -1);
        int label = attrs.getAttributeResourceValue(null, "label", -1);
        attrs.getAttributeResourceValue(null, "imgId", -1);

        // The description becomes the checkbox text, and the label goes to the separate TextView.
        if (description != -1) {
            CheckBox checkBox = (CheckBox) findViewById(R.id.reject_messages);
            checkBox.setText(context.getText(description));
        }

        if (label != -1) {
            TextView tv = (TextView) findViewById(R.id.tv);
            tv.setText(context.getText(label));
        }

        // This runs after inflation because it needs the checkbox, and after super so that getId
        // already holds the id from XML.
        initPreference();
    }

    private void initPreference() {
        SharedPreferences pref = context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE);

        // getResourceEntryName throws when the view has no id, so an instance declared without
        // android:id fails here.
        boolean isChecked = pref.getBoolean(getResources().getResourceEntryName(getId()), false);

        // Restoring goes through setChecked, so the stored value is rewritten with itself. A
        // missing key is saved as false.
        setChecked(isChecked);
    }

    //*** set check box state
    public void setChecked(boolean isChecked) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.reject_messages);
        checkBox.setChecked(isChecked);
        SharedPreferences pref = context.getSharedPreferences("msecure_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getResources().getResourceEntryName(getId()), isChecked);
        editor.apply();
    }
    //** set check box state

    //*** get check box state
    public boolean isChecked() {
        CheckBox checkBox = (CheckBox) findViewById(R.id.reject_messages);
        return checkBox.isChecked();
    }
    //*** get check box state

}
