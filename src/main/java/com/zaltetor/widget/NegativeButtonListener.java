package com.zaltetor.widget;

import android.content.DialogInterface;
import android.view.View;

class NegativeButtonListener implements View.OnClickListener {
    private final DefineDialog dialog;
    final DefineDialog.Builder builder;

    NegativeButtonListener(DefineDialog.Builder builder, DefineDialog dialog){
        this.builder=builder;
        this.dialog=dialog;
    }
    @Override
    public void onClick(View v) {
        // Reads negativeListener at click time and passes DialogInterface.BUTTON2 as the button
        // id; the dialog stays open.
        builder.negativeListener.onClick(dialog, DialogInterface.BUTTON2);
    }
}
