/*
 * Reschedules all reminders through Alarms when the broadcast arrives, swallowing any exception
 * the rescheduling throws.
 */
package com.evnemex.mind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يجدّد التذكيرات بعد إعادة تشغيل الجهاز. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        try { Alarms.rescheduleAll(ctx); } catch (Exception e) {}
    }
}
