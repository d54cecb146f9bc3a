/*
 * Handles the two notification buttons for a task or expense entry. DONE marks the row finished in
 * the table chosen by kind, cancels its alarm and clears its notification. SNOOZE re-arms the
 * alarm SNOOZE_MS from now, keeps the entry's due time, and clears the notification.
 */
package com.evnemex.mind;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    public static final String ACTION_DONE = "com.evnemex.mind.DONE";
    public static final String ACTION_SNOOZE = "com.evnemex.mind.SNOOZE";
    private static final long SNOOZE_MS = 30 * Plan.MIN;

    @Override public void onReceive(Context c, Intent in) {
        String action = in.getAction();
        int kind = in.getIntExtra("kind", 0);
        long id = in.getLongExtra("row_id", 0L);
        long due = in.getLongExtra("due", 0L);
        String text = in.getStringExtra("text");
        boolean voice = in.getBooleanExtra("speak", true);

        // A fresh database handle is opened for each broadcast and closed in finally, even when a
        // step throws. Exceptions are swallowed so a failing step does not crash the receiver.
        Db db = new Db(c);
        try {
            if (ACTION_DONE.equals(action)) {
                if (kind == Alarms.KIND_EXPENSE) db.markExpDone(id);
                else db.markDone(id);
                Alarms.cancel(c, kind, id);
                NotificationManager nm = (NotificationManager)
                        c.getSystemService(Context.NOTIFICATION_SERVICE);
                // The id must match the one Notifier used when posting, so both branches compute
                // it from the same kind and id.
                if (nm != null) nm.cancel(Notifier.notifId(kind, id));
            } else if (ACTION_SNOOZE.equals(action)) {
                Alarms.scheduleAt(c, kind, id,
                        System.currentTimeMillis() + SNOOZE_MS, due, text, voice);
                NotificationManager nm = (NotificationManager)
                        c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(Notifier.notifId(kind, id));
            }
        } catch (Exception ignored) {
        } finally {
            try { db.close(); } catch (Exception ignored) {}
        }
    }
}
