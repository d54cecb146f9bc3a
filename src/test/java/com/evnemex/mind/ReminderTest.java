/*
 * Walks the reminder cycle with Robolectric's alarm, notification and speech shadows. Entries
 * saved through MainActivity or Db arm alarms, and Device.fire delivers an alarm's intent to the
 * receiver. The receiver shows a notification, speaks unless the entry is silent, and arms the
 * next alarm from Plan.nextAt. Notification buttons mark an entry done or snooze it, and a boot
 * broadcast re-arms what is still pending. Alarms are found by their kind and row_id extras, and
 * the "due" extra carries the entry's due time apart from the trigger time.
 */
package com.evnemex.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Reminders: alarms delivered to ReminderReceiver, notification buttons to ActionReceiver, boot to BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * The newest task is at index 0 here; finally closes the database even when the list is empty
     * and get throws.
     */
    private static Db.Task lastTask(MainActivity a) {
        Db db = new Db(a);
        try { return db.tasks(false).get(0); } finally { db.close(); }
    }

    /**
     * The entry's due time as the alarm's intent carries it, or 0 when the extra is absent.
     */
    private static long dueExtra(ScheduledAlarm al) { return shadowOf(al.operation).getSavedIntent().getLongExtra("due", 0); }

    @Test public void aReminderShowsSpeaksAndArmsTheNextOne() {
        MainActivity a = Device.launch();
        Device.type(a, "فكرني اروح البنك بعد بكره الساعه 10");
        Db.Task t = lastTask(a);
        ScheduledAlarm first = Device.alarmFor(Alarms.KIND_TASK, t.id);
        // The first reminder of a task is set exactly 24 hours before it is due.
        assertEquals(t.dueAt - 24 * Plan.HOUR, first.triggerAtTime);

        Device.fire(first);
        Notification n = Device.notification(Alarms.KIND_TASK, t.id);
        assertNotNull(n);
        assertEquals("تذكير", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(t.text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("تم", n.actions[0].title.toString());
        assertEquals("فكرني بعدين", n.actions[1].title.toString());
        // Device.spoken completes the engine's init, so the text is only spoken once the engine
        // reports SUCCESS.
        assertEquals(t.text, Device.spoken());
        Device.idle();
        // After one more idle the receiver has shut the engine down, so no speech instance
        // outlives the reminder.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        ScheduledAlarm next = Device.alarmFor(Alarms.KIND_TASK, t.id);
        // The follow-up alarm keeps the same due time, and its trigger comes from Plan.nextAt with
        // the current clock.
        assertEquals(t.dueAt, dueExtra(next));
        assertEquals(Plan.nextAt(t.dueAt, System.currentTimeMillis()), next.triggerAtTime);
    }

    @Test public void thePlanGoesDayBeforeThenThreeHoursBeforeThenEveryHalfHour() throws Exception {
        Db db = new Db(Device.app());
        long now = System.currentTimeMillis();
        // each entry's reminder is due a few seconds from now, as when its alarm goes off
        long dayBefore = now + 24 * Plan.HOUR + 8000, threeBefore = now + 3 * Plan.HOUR + 8000, past = now - 10 * Plan.MIN;
        long[] ids = new long[3];
        long[] dues = {dayBefore, threeBefore, past};
        for (int i = 0; i < 3; i++) {
            ids[i] = db.addTask("مهمة " + i, dues[i], true);
            Alarms.schedule(Device.app(), Alarms.KIND_TASK, ids[i], dues[i], "مهمة " + i, true);
        }
        db.close();
        assertEquals(dayBefore - 24 * Plan.HOUR, Device.alarmFor(Alarms.KIND_TASK, ids[0]).triggerAtTime);
        assertEquals(threeBefore - 3 * Plan.HOUR, Device.alarmFor(Alarms.KIND_TASK, ids[1]).triggerAtTime);
        // Sleeping 3500 ms leaves each first mark 8000 − 3500 = 4500 ms ahead, under Plan's 5 s
        // lead, so firing must skip that mark and arm the following one.
        Thread.sleep(3500);
        for (long id : ids) Device.fire(Device.alarmFor(Alarms.KIND_TASK, id));

        // The day-before mark was skipped, so the next point is three hours before due.
        assertEquals(dayBefore - 3 * Plan.HOUR, Device.alarmFor(Alarms.KIND_TASK, ids[0]).triggerAtTime);
        // The three-hours mark was skipped, so the next is the first half-hour step after it.
        assertEquals(threeBefore - 3 * Plan.HOUR + Plan.STEP, Device.alarmFor(Alarms.KIND_TASK, ids[1]).triggerAtTime);
        long mark = Device.alarmFor(Alarms.KIND_TASK, ids[2]).triggerAtTime;
        // For an overdue entry the next mark stays on the half-hour grid counted from three hours
        // before due, and it is the first grid point more than 5 s ahead.
        assertEquals(0, (mark - (past - 3 * Plan.HOUR)) % Plan.STEP);
        assertTrue(mark > System.currentTimeMillis() && mark <= System.currentTimeMillis() + Plan.STEP + 5000);
        assertEquals("تذكير", Device.notification(Alarms.KIND_TASK, ids[1]).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("متأخرة", Device.notification(Alarms.KIND_TASK, ids[2]).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void silentTasksExpensesAndDoneEntries() {
        MainActivity a = Device.launch();
        // The silence phrase makes a task that still notifies but never creates a speech engine,
        // so the later null check covers the whole test.
        Device.type(a, "فكرني اكلم ماما بكره الساعه 8 بالليل بدون صوت");
        Db.Task quiet = lastTask(a);
        Device.fire(Device.alarmFor(Alarms.KIND_TASK, quiet.id));
        assertNotNull(Device.notification(Alarms.KIND_TASK, quiet.id));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        Device.type(a, "ادفع 300 جنيه كهربا بعد بكره");
        Db db = new Db(a);
        Db.Exp e = db.expenses().get(0);
        Device.fire(Device.alarmFor(Alarms.KIND_EXPENSE, e.id));
        // An expense's notification text and its spoken text both come from Alarms.expText.
        assertEquals(Alarms.expText(e), Device.notification(Alarms.KIND_EXPENSE, e.id).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Alarms.expText(e), Device.spoken());

        Device.type(a, "فكرني اروح الجيم بعد بكره");
        // Index 1 is only checked by its text, which guards the assumption about list order.
        Db.Task done = db.tasks(false).get(1);
        assertTrue(done.text.contains("الجيم"));
        ScheduledAlarm al = Device.alarmFor(Alarms.KIND_TASK, done.id);
        // Marked done after its alarm was armed but before it fires: the receiver must read the
        // database at fire time, post nothing and arm no follow-up.
        db.markDone(done.id);
        db.close();
        Device.fire(al);
        assertNull(Device.notification(Alarms.KIND_TASK, done.id));
        assertNull(Device.alarmFor(Alarms.KIND_TASK, done.id));
    }

    @Test public void doneAndSnoozeFromTheNotification() throws Exception {
        MainActivity a = Device.launch();
        Device.type(a, "فكرني اروح البنك بعد بكره الساعه 10 وفكرني اشتري دوا بعد بكره الساعه 11");
        Db db = new Db(a);
        Db.Task bank = db.tasks(false).get(0), pharmacy = db.tasks(false).get(1);
        Device.fire(Device.alarmFor(Alarms.KIND_TASK, bank.id));
        Device.fire(Device.alarmFor(Alarms.KIND_TASK, pharmacy.id));

        // actions[0] is the done button and actions[1] the snooze button, the order the first test
        // checks by title.
        Device.notification(Alarms.KIND_TASK, bank.id).actions[0].actionIntent.send();
        Device.idle();
        // The database opened earlier sees the receiver's write, so no reopen is needed.
        assertTrue(db.taskDone(bank.id));
        assertNull(Device.alarmFor(Alarms.KIND_TASK, bank.id));
        assertNull(Device.notification(Alarms.KIND_TASK, bank.id));

        long before = System.currentTimeMillis();
        Device.notification(Alarms.KIND_TASK, pharmacy.id).actions[1].actionIntent.send();
        Device.idle();
        ScheduledAlarm snoozed = Device.alarmFor(Alarms.KIND_TASK, pharmacy.id);
        // The snooze trigger must fall 30 minutes after some moment between the send and now,
        // while the due extra stays at the task's real due time.
        assertTrue(snoozed.triggerAtTime >= before + 30 * Plan.MIN && snoozed.triggerAtTime <= System.currentTimeMillis() + 30 * Plan.MIN);
        assertEquals(pharmacy.dueAt, dueExtra(snoozed));
        assertNull(Device.notification(Alarms.KIND_TASK, pharmacy.id));
        assertTrue(!db.taskDone(pharmacy.id));
        db.close();
    }

    @Test public void bootReArmsWhatIsPending() {
        MainActivity a = Device.launch();
        Device.type(a, "فكرني اروح البنك بعد بكره الساعه 10 وفكرني اروح الجيم بعد بكره الساعه 11");
        Device.type(a, "ادفع 300 جنيه كهربا بعد بكره");
        Device.type(a, "ادفع 100 جنيه نت بعد بكره");
        Device.type(a, "صرفت 50 جنيه اكل");
        Db db = new Db(a);
        Db.Task bank = db.tasks(false).get(0), gym = db.tasks(false).get(1);
        db.markDone(gym.id);
        Db.Exp light = null, net = null, food = null;
        // Splits the three expenses: the bills one of 300 is electricity, the 100 is the internet
        // bill, and anything else is the food already spent.
        for (Db.Exp e : db.expenses()) { if (e.cat.equals("فواتير") && e.amount == 300) light = e; else if (e.amount == 100) net = e; else food = e; }
        db.markExpDone(net.id);
        db.close();
        // With every alarm cleared, any alarm found afterwards was set by the boot receiver.
        Device.clearAlarms();

        // setPackage makes the boot broadcast go to this app's receivers.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Device.app().getPackageName()));
        Device.idle();
        assertEquals(bank.dueAt - 24 * Plan.HOUR, Device.alarmFor(Alarms.KIND_TASK, bank.id).triggerAtTime);
        assertEquals(light.at, dueExtra(Device.alarmFor(Alarms.KIND_EXPENSE, light.id)));
        assertNull(Device.alarmFor(Alarms.KIND_TASK, gym.id));
        assertNull(Device.alarmFor(Alarms.KIND_EXPENSE, net.id));
        assertNull(Device.alarmFor(Alarms.KIND_EXPENSE, food.id));
        // Exactly two alarms come back, the bank task and the electricity bill; done entries and
        // the already-spent food get none.
        assertEquals(2, Device.alarms().getScheduledAlarms().size());
    }
}
