package com.calveria.originalscanner.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 加载中提示框. Only back cancels it (not a touch outside), and cancelling interrupts the
 * thread it was shown for.
 */
public class LoadingDialog {

    private ProgressDialog dialog;

    public void show(Context context, String message, final Thread thread) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                thread.interrupt();
            }
        });
        dialog.show();
    }

    /**
     * Safe to call before show: ActiveDeviceActivity's handler dismisses on every message.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
