/*
 * Forwards each broadcast it gets to YPYStreamService as a started-service intent that carries
 * only the same action string; extras are not copied.
 */
package com.obrovel.showgeniolucasreflexiones.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the notification's action taps on to YPYStreamService. */
public class YPYIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, YPYStreamService.class);
        service.setAction(intent.getAction());
        context.startService(service);
    }
}
