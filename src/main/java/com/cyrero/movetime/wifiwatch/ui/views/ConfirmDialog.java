/*
 * Wraps a platform Dialog whose views are looked up once in the constructor and held in final
 * fields. Every later setter only changes text, listener and visibility on those same views, and
 * show, dismiss and isShowing pass straight through to the Dialog.
 */
package com.cyrero.movetime.wifiwatch.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

/**
 * A title, a message and up to two buttons. The setters return the dialog so calls can be
 * chained; a button stays hidden until it is given a label. A button's listener decides itself
 * whether the dialog closes.
 */
public class ConfirmDialog {
    private final Dialog dialog;
    private final TextView titleText;
    private final TextView messageText;
    private final Button positiveButton;
    private final Button negativeButton;

    public ConfirmDialog(Activity activity) {
        dialog = new Dialog(activity);
        // The no-title feature has to be requested before setContentView, because Android throws
        // when a window feature is requested after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        titleText = (TextView) dialog.findViewById(R.id.confirm_dialog_title);
        messageText = (TextView) dialog.findViewById(R.id.confirm_dialog_message);
        positiveButton = (Button) dialog.findViewById(R.id.confirm_dialog_positive);
        negativeButton = (Button) dialog.findViewById(R.id.confirm_dialog_negative);
        // Both buttons start gone, so a dialog given one action shows a single button.
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }

    public ConfirmDialog setTitle(int resId) {
        titleText.setText(resId);
        // Only the setters make the title and message visible, and nothing hides them again, so a
        // text once set stays shown for the dialog's life.
        titleText.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setTitle(String title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setPositiveButton(int resId, View.OnClickListener listener) {
        positiveButton.setText(resId);
        // Calling this again replaces both the label and the listener rather than adding a second
        // action.
        positiveButton.setOnClickListener(listener);
        positiveButton.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setNegativeButton(int resId, View.OnClickListener listener) {
        negativeButton.setText(resId);
        negativeButton.setOnClickListener(listener);
        negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * The value is passed straight to the Dialog. With false, the back key no longer closes it, so
     * a dialog with no buttons can then only be closed by dismiss.
     */
    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
