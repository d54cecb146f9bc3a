package com.evnemex.mind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs for each planned reminder. It shows the reminder unless the item is already done, then arms
 * the next one.
 */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        int kind = intent.getIntExtra("kind", 0);
        long rowId = intent.getLongExtra("row_id", 0);
        long at = intent.getLongExtra("due", 0);
        String text = intent.getStringExtra("text");
        boolean speak = intent.getBooleanExtra("speak", true); // الافتراضي نتكلم
        if (text == null || text.isEmpty()) text = "معاد مهمة";

        // لو المهمة اتعلمت خلصت في أي وقت — ما نزعجكش
        boolean done = false;
        Db db = new Db(ctx);
        try {
            // An expense is checked as an expense and any other kind as a task. A failed lookup
            // counts as not done, so the reminder still shows.
            done = kind == Alarms.KIND_EXPENSE ? db.expDone(rowId) : db.taskDone(rowId);
        } catch (Exception ignored) {
        } finally {
            try { db.close(); } catch (Exception ignored) {}
        }
        if (done) {
            Alarms.cancel(ctx, kind, rowId);
            return;
        }

        Notifier.show(ctx, kind, rowId, at, text, speak);
        Alarms.schedule(ctx, kind, rowId, at, text, speak); // يذكّر بعدها لو ما اتعلمش "خلص"
    }
}
