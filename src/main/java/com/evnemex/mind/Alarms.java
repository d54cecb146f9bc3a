/*
 * Arms and disarms one-shot wake-up alarms that deliver an entry's kind, id, due time, text and
 * speak flag to ReminderReceiver. Each entry maps to one PendingIntent through reqCode, so
 * scheduling again replaces the earlier alarm and cancel finds it by the same code. schedule asks
 * Plan for the next firing time, and scheduleAt arms it exactly when allowed and inexactly
 * otherwise. rescheduleAll re-arms tasks and future unfinished expenses from the database.
 */
package com.evnemex.mind;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Schedules/cancels alarms for tasks (kind 0) and expenses (kind 1). */
public final class Alarms {
    public static final int KIND_TASK = 0;
    public static final int KIND_EXPENSE = 1;

    /** Stable per-kind/per-id request code. */
    public static int reqCode(int kind, long id) {
        // Kind 1 with id 42 gives 100042. Only the last five digits of the id count, and the kind
        // adds whole blocks of 100000.
        return (int) ((kind * 100000L + id % 100000L) % 2000000000L);
    }

    public static PendingIntent pi(Context c, int kind, long id, long due,
                                   String text, boolean voice) {
        Intent i = new Intent(c, ReminderReceiver.class);
        i.putExtra("kind", kind);
        i.putExtra("row_id", id);
        i.putExtra("due", due);
        i.putExtra("text", text);
        i.putExtra("speak", voice);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing intent with the same request
        // code, so re-scheduling carries the new text and due time.
        return PendingIntent.getBroadcast(c, reqCode(kind, id), i, flags);
    }

    public static boolean canExact(Context c) {
        // From Android 12 exact alarms need a user-granted permission; older versions allow them
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            return am != null && am.canScheduleExactAlarms();
        }
        return true;
    }

    /** Schedule at the next due time after now. */
    public static void schedule(Context c, int kind, long id, long due, String text, boolean voice) {
        long next = Plan.nextAt(due, System.currentTimeMillis());
        scheduleAt(c, kind, id, next, due, text, voice);
    }

    /** Schedule a one-shot alarm at an absolute time (used by snooze). */
    public static void scheduleAt(Context c, int kind, long id, long at, long due, String text, boolean voice) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The "due" extra carries the entry's due time, also after a snooze, not the firing time.
        PendingIntent pi = pi(c, kind, id, due, text, voice);
        try {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException se) {
            // The permission can be revoked between the check and the call, so this falls back to
            // an inexact alarm.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); }
            catch (Exception ignored) { }
        }
    }

    public static void cancel(Context c, int kind, long id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(c, ReminderReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Extras are ignored when PendingIntents are matched, so this bare intent with the same
        // request code finds the one built by pi.
        PendingIntent pi = PendingIntent.getBroadcast(c, reqCode(kind, id), i, flags);
        am.cancel(pi);
        pi.cancel();
    }

    /** Re-schedule all active tasks and pending expenses. */
    public static void rescheduleAll(Context c) {
        Db db = new Db(c);
        try {
            for (Db.Task t : db.tasks(true))
                schedule(c, KIND_TASK, t.id, t.dueAt, t.text, t.speak);
            long now = System.currentTimeMillis();
            for (Db.Exp e : db.expenses()) {
                // Expenses that are finished or already past are skipped. Tasks come from
                // db.tasks(true) and get their time from Plan.nextAt.
                if (!e.done && e.at > now)
                    schedule(c, KIND_EXPENSE, e.id, e.at, expText(e), true);
            }
        } catch (Exception ignored) {
        } finally { try { db.close(); } catch (Exception ignored) { } }
    }

    public static String expText(Db.Exp e) {
        // Whole amounts print without a fraction: 50.0 gives "50", while 12.5 stays "12.5".
        String amt = (e.amount == Math.rint(e.amount))
                ? String.valueOf((long) e.amount) : String.valueOf(e.amount);
        String s = "مصروف: " + amt + " جنيه";
        if (e.cat != null && !e.cat.isEmpty()) s += " — " + e.cat;
        if (e.note != null && !e.note.isEmpty()) s += " — " + e.note;
        return s;
    }
}
