/*
 * Builds an untitled Dialog whose content is the loading_dialog layout, with msg in its
 * loading_msg text; the caller shows and dismisses it.
 */
package com.briritra.skydream.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.briritra.skydream.R;

public class LoadingDialog {

    /**
     * 加载中对话框
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
        TextView tvMsg = (TextView) view.findViewById(R.id.loading_msg);
        tvMsg.setText(msg);

        Dialog dialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }
}
