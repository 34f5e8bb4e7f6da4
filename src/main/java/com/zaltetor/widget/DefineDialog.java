/*
 * Builds a custom two-button message dialog from a layout resource. The caller puts title, message
 * and button texts and listeners on a Builder, then calls create(). create() inflates the layout,
 * shows or hides the title row and each button, and sets the button colors. Taps go through
 * NegativeButtonListener and PositiveButtonListener, which read the Builder's listeners back when
 * a button is tapped.
 */
package com.zaltetor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltetor.client.book.R;

public class DefineDialog extends Dialog{

    public DefineDialog(Context context, int theme) {
        super(context, theme);
    }
    /**
     * Holds the settings until create(). Each setter returns the Builder so calls chain, and only
     * the two listeners are still read after create(), by the button wrappers.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private String positiveText;
        private String negativeText;
        private View contentView;
        /**
         * Package-private so the two button wrapper classes in this package can read them on each
         * tap.
         */
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        private Boolean showTitle=true;
        private Boolean highlightCancel=true;
        /**
         * showTitle and highlightCancel are unboxed in create(), so passing null for either throws
         * a NullPointerException there.
         */
        public Builder(Context context,Boolean showTitle,Boolean highlightCancel){
            this.context=context;
            this.showTitle=showTitle;
            this.highlightCancel=highlightCancel;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public DefineDialog create() {
            final DefineDialog dialog = new DefineDialog(context, R.style.DefineDialog);
            // Neither the back key nor an outside touch closes this dialog, and the button
            // wrappers do not dismiss it. Closing is left to the passed listeners or other caller
            // code.
            dialog.setCancelable(false);
            View layout = LayoutInflater.from(context).inflate(R.layout.definedialog, null);
            dialog.addContentView(layout,new ViewGroup.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
            LinearLayout ll_title= (LinearLayout) layout.findViewById(R.id.ll_layout_title);
            TextView tv_title= (TextView) layout.findViewById(R.id.tv_title);
            ImageView iv_line= (ImageView) layout.findViewById(R.id.iv_line_dialog);
            TextView tv_cancel=(TextView)layout.findViewById(R.id.btn_cancel);
            TextView tv_confirm=(TextView)layout.findViewById(R.id.btn_confirm);
            // With showTitle false, the title row and the line image are both hidden and title is
            // ignored.
            if(showTitle){
                ll_title.setVisibility(View.VISIBLE);
                iv_line.setVisibility(View.VISIBLE);
                tv_title.setText(title);
            }else{
                ll_title.setVisibility(View.GONE);
                iv_line.setVisibility(View.GONE);
            }
            // The two buttons swap the btn_filter_cancel and pay_switch_tip colors. True gives
            // confirm btn_filter_cancel and cancel pay_switch_tip; false does the reverse.
            if(highlightCancel){
                tv_confirm.setTextColor(context.getResources().getColor(R.color.btn_filter_cancel));
                tv_cancel.setTextColor(context.getResources().getColor(R.color.pay_switch_tip));
            }else{
                tv_confirm.setTextColor(context.getResources().getColor(R.color.pay_switch_tip));
                tv_cancel.setTextColor(context.getResources().getColor(R.color.btn_filter_cancel));
            }
            // A button with no text is hidden. A button with text but no listener is shown with no
            // click handler, so tapping it does nothing.
            if (negativeText != null) {
                ((TextView) layout.findViewById(R.id.btn_cancel)).setText(negativeText);
                // The wrapper is attached only if a listener exists when create() runs. It reads
                // the Builder's field again on each tap, so a later setNegativeButton call swaps
                // the callback, and setting it to null then makes a tap throw.
                if (negativeListener != null) {
                    ((TextView) layout.findViewById(R.id.btn_cancel)).setOnClickListener(new NegativeButtonListener(Builder.this,dialog));
                }
            } else {
                layout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            }
            if (positiveText != null) {
                ((TextView) layout.findViewById(R.id.btn_confirm)).setText(positiveText);
                if (positiveListener != null) {
                    ((TextView) layout.findViewById(R.id.btn_confirm))
                            .setOnClickListener(new PositiveButtonListener(Builder.this,dialog));
                }
            } else {
                layout.findViewById(R.id.btn_confirm).setVisibility(View.GONE);
            }
            // message wins over contentView: the custom view is placed only when message is null,
            // and it then replaces every child of the content container.
            if (message != null) {
                ((TextView) layout.findViewById(R.id.tv_content)).setText(message);
            } else {
                if (contentView != null) {
                    ((LinearLayout) layout.findViewById(R.id.content)).removeAllViews();
                    ((LinearLayout) layout.findViewById(R.id.content))
                            .addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                }
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
