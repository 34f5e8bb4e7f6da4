package com.zaltetor.widget;

import android.content.DialogInterface;
import android.view.View;

class PositiveButtonListener implements View.OnClickListener {
    private final DefineDialog dialog;
    final DefineDialog.Builder builder;

    PositiveButtonListener(DefineDialog.Builder builder,DefineDialog dialog){
        this.builder=builder;
        this.dialog=dialog;
    }
    @Override
    public void onClick(View v) {
        // Reads positiveListener at click time and passes DialogInterface.BUTTON1 as the button
        // id; the dialog stays open.
        builder.positiveListener.onClick(dialog, DialogInterface.BUTTON1);
    }

}
