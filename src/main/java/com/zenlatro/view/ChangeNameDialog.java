/*
 * Lets the user rename a device while hiding a fixed name suffix: the suffix is cut off for
 * editing and added back on OK, before the new name goes to the Callback.
 */
package com.zenlatro.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.zenlatro.notti.R;
import com.zenlatro.utils.Utils;
import com.zenlatro.widget.BaseDialog;

public class ChangeNameDialog extends BaseDialog implements View.OnClickListener {
    private EditText nameText;
    
    private Callback callback;
   
    
    public ChangeNameDialog(Context context, String deviceName, Callback callback) {
        super(context, R.layout.edit_name_dlg, 100, 200);
        this.callback = callback;
                
        // Strips the 6-character suffix, so a stored name ending in it is shown without it.
        if (deviceName.endsWith("-Notti")) {
            deviceName = deviceName.substring(0, deviceName.length() - 6);
        }
        nameText.setText(deviceName);
    }
    
    public void show() {
        showDialog(Utils.getRootView((Activity)context));
    }

    @Override
    protected void onCreateView(View v) {
        nameText = (EditText)findViewById(R.id.name);
        
        v.findViewById(R.id.cancelbtn).setOnClickListener(this);
        v.findViewById(R.id.okbtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        closeDialog();
        if (v.getId() == R.id.okbtn) {
            changeName();
        }
    }
    
    private void changeName() {
        String name = nameText.getText().toString();
        // The one bare name compared here is kept as is. Any other text, even empty text, gets the
        // suffix appended, so empty input returns just the suffix.
        if (!name.equals("Notti")) name += "-Notti";
        if (callback != null) {
            callback.onChangeName(name);
        }
    }
    
    public interface Callback {
        void onChangeName(String name);
    }
}
