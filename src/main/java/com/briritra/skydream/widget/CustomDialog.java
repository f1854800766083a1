/*
 * Dialog with a title, a message and up to two buttons, built through the nested Builder. The
 * setters record texts and listeners. create inflates custom_dialog and hides every text view
 * whose text was never set. It wires each button to call its listener with this dialog and
 * BUTTON_POSITIVE or BUTTON_NEGATIVE. A click does not dismiss the dialog by itself; that is left
 * to the listener.
 */
package com.briritra.skydream.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.briritra.skydream.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder for chaining. Values are read only when create runs, so a
     * setter called later affects only dialogs created after that call.
     */
    public static class Builder {
        private Context context;
        private String title, message, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            // The title bar is removed before setContentView, as the platform requires.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null);
            setText((TextView) layout.findViewById(R.id.dialog_title), title);
            setText((TextView) layout.findViewById(R.id.dialog_message), message);
            setButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        private void setText(TextView view, String text) {
            // Only null hides the view; an empty string still shows it.
            if (text == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setText(text);
            }
        }

        private void setButton(final CustomDialog dialog, Button button, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            // A button with no text is hidden but still gets its click handler.
            setText(button, text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the dialog and the which code given for this button.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
