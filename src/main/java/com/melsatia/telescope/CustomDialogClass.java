/*
 * A yes-or-no dialog shown before leaving an activity. Both buttons close the dialog, and Yes then
 * finishes the activity that was passed to the constructor.
 */
package com.melsatia.telescope;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Asks whether to leave the app: Yes finishes the activity, No only closes the dialog.
 */
public class CustomDialogClass extends Dialog implements View.OnClickListener {
    private final Activity activity;

    public CustomDialogClass(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.btnYes).setOnClickListener(this);
        findViewById(R.id.btnNo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btnYes) {
            activity.finish();
        }
    }
}
