package com.callabex.world.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.callabex.world.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends one text SMS through Android's SmsManager and tells the listener, on the main thread,
 * whether the phone reported it sent (through the sent PendingIntent of each part).
 */
public class MySMSManager {

    /**
     * Action of the sent PendingIntents; a number is appended per message.
     */
    public static final String ACTION_SMS_SENT = "com.callabex.world.SMS_SENT_";

    private static final AtomicInteger counter = new AtomicInteger();

    public interface SMSListener {
        /**
         * @param isSuccess whether every part was sent
         * @param error     the error text when not sent, else null
         */
        void onSent(boolean isSuccess, String error);
    }

    @SuppressWarnings("deprecation")
    public void sendSMS(String number, String text, Context context, final SMSListener listener) {
        final Context appContext = context.getApplicationContext();
        final int requestCode = counter.incrementAndGet();
        String action = ACTION_SMS_SENT + requestCode;
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts;
        try {
            parts = smsManager.divideMessage(text);
        } catch (RuntimeException e) {
            // Without a telephony stack to split the text, it goes as one part.
            parts = new ArrayList<>();
            parts.add(text);
        }
        final int partCount = Math.max(parts.size(), 1);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            private int received = 0;
            private boolean done = false;

            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (done) {
                    return;
                }
                received++;
                int resultCode = getResultCode();
                if (resultCode != Activity.RESULT_OK) {
                    report(false, appContext.getString(R.string.sms_not_sent, resultCode));
                } else if (received >= partCount) {
                    report(true, null);
                }
            }

            private void report(boolean success, String error) {
                done = true;
                try {
                    appContext.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.onSent(success, error);
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }

        Intent sentIntent = new Intent(action).setPackage(appContext.getPackageName());
        PendingIntent sentPI = PendingIntent.getBroadcast(appContext, requestCode, sentIntent, PendingIntent.FLAG_IMMUTABLE);
        try {
            if (parts.size() > 1) {
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentPI);
                }
                smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
            } else {
                smsManager.sendTextMessage(number, null, text, sentPI, null);
            }
        } catch (Exception e) {
            // e.g. no number, no text or no permission: reported as not sent at once.
            try {
                appContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            }
            if (listener != null) {
                listener.onSent(false, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }
}
