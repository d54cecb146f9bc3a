package com.evnemex.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/** Typed entries saved from the screen, then settled from its lists. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void oneSentenceSavesATaskAndAnExpense() {
        MainActivity a = Device.launch();
        Device.type(a, "فكرني اكلم احمد بعد بكره الساعه 5 وصرفت خمسين جنيه اكل");

        Db db = new Db(a);
        List<Db.Task> ts = db.tasks(false);
        List<Db.Exp> es = db.expenses();
        db.close();
        assertEquals(1, ts.size());
        assertEquals(1, es.size());
        Db.Task t = ts.get(0);
        assertTrue(t.text.contains("اكلم احمد"));
        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(t.dueAt);
        assertEquals(17, due.get(Calendar.HOUR_OF_DAY));
        ShadowAlarmManager.ScheduledAlarm al = Device.alarmFor(Alarms.KIND_TASK, t.id);
        assertNotNull(al);
        assertEquals(t.dueAt - 24 * Plan.HOUR, al.triggerAtTime);
        assertEquals(50.0, es.get(0).amount, 0);
        assertEquals("أكل", es.get(0).cat);
        assertEquals(1, a.tasks.getChildCount());
        assertEquals(1, a.exps.getChildCount());
        assertTrue(a.status.getText().toString().contains("اكلم احمد"));
    }

    @Test public void doneAndDeleteFromTheListsAndTheMonthsTotal() {
        MainActivity a = Device.launch();
        Device.type(a, "فكرني اروح البنك بكره الساعه 10 وفكرني اشوف الدكتور بعد بكره الساعه 11");
        Device.type(a, "صرفت 70 جنيه اكل ودفعت 30 جنيه تاكسي");
        Device.type(a, "ادفع 500 جنيه ايجار بعد ساعتين");
        Db db = new Db(a);
        Db.Task bank = db.tasks(false).get(0), doctor = db.tasks(false).get(1);
        Db.Exp rent = db.expenses().get(0);
        assertNotNull(Device.alarmFor(Alarms.KIND_EXPENSE, rent.id));

        Device.rows(a.tasks, "البنك").get(0).performClick();
        assertTrue(db.taskDone(bank.id));
        assertNull(Device.alarmFor(Alarms.KIND_TASK, bank.id));
        Device.rows(a.tasks, "الدكتور").get(0).performLongClick();
        assertEquals(1, db.tasks(false).size());
        assertNull(Device.alarmFor(Alarms.KIND_TASK, doctor.id));
        // the done task stays listed, marked
        assertEquals(1, Device.rows(a.tasks, "✓ ").size());

        Device.rows(a.exps, "إيجار").get(0).performClick();
        assertTrue(db.expDone(rent.id));
        assertNull(Device.alarmFor(Alarms.KIND_EXPENSE, rent.id));
        Device.rows(a.exps, "إيجار").get(0).performLongClick();
        assertEquals(2, db.expenses().size());
        db.close();
        // a past expense is not "ahead": a tap does nothing
        Device.rows(a.exps, "تاكسي").get(0).performClick();
        assertEquals("مصاريف الشهر: ١٠٠ جنيه — أكتر بند: أكل", a.month.getText().toString());
    }

    @Test public void anEmptyFieldSavesNothing() {
        MainActivity a = Device.launch();
        Device.type(a, "   ");
        Db db = new Db(a);
        assertTrue(db.tasks(false).isEmpty());
        assertTrue(db.expenses().isEmpty());
        db.close();
        assertEquals("اكتب حاجة الأول — مفيش حاجة اتسجلت", a.status.getText().toString());
        assertTrue(Device.alarms().getScheduledAlarms().isEmpty());
    }
}
