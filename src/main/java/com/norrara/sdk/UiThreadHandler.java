package com.norrara.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Runs the SDK's UI work on the main looper; message 0 tells the user that the SDK runs in test
 * mode.
 */
public class UiThreadHandler extends Handler {

    private final Context context;

    public UiThreadHandler(Context context) {
        // Bound to the main looper, so the Toast below is shown on the UI thread whichever thread
        // sends the message.
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every other message code is ignored.
        if (msg.what == 0) {
            Toast.makeText(context, "Norrara SDK runs in test mode", Toast.LENGTH_LONG).show();
        }
    }
}
