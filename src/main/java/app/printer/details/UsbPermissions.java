/*
 * Requests USB permission for a device and blocks the calling thread until the result broadcast
 * arrives, then unregisters the receiver.
 */
package app.printer.details;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import app.log.AnalyticsTracker;

import java.util.concurrent.CountDownLatch;

public class UsbPermissions {
    public static void requestUsbPermission(Context context, UsbManager manager, UsbDevice device) {
        final CountDownLatch latch = new CountDownLatch(1);

        // Any result counts down the latch; whether permission was granted is not read here.
        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("action.request.usb.permission.result".equals(action)) {
                    latch.countDown();
                }
            }
        };
        context.registerReceiver(permissionReceiver, new IntentFilter("action.request.usb.permission.result"));
        int flags = 0x08000000;
        // On API 23 and above, a further flag is added to the pending intent.
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= 0x04000000;
        }
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                context, 0, new Intent("action.request.usb.permission.result"), flags);
        manager.requestPermission(device, permissionIntent);
        try {
            // Waits without a timeout. The receiver is registered without a handler, so it runs on
            // the main thread, and a call made from that thread would never return.
            latch.await();
        } catch (InterruptedException e) {
            AnalyticsTracker.logError(e);
        }
        context.unregisterReceiver(permissionReceiver);
    }
}
