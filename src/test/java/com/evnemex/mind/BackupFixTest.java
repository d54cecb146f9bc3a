/*
 * Drives MainActivity's menu under Robolectric: backup hands a content URI to a share chooser,
 * restore answers the document picker with a chosen file and rebuilds entries and alarms, and the
 * corrections dialog stores word pairs and names that later change what a typed task saves. The
 * restore helper must click the menu first so that a picker request is pending for the result to
 * answer. After the result it idles the main looper so the restore's posted UI updates land before
 * the asserts.
 */
package com.evnemex.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** From the menu: back up, restore a picked file, teach corrections. */
@RunWith(RobolectricTestRunner.class)
public class BackupFixTest {

    /** picks the file in the document picker that the restore item opened */
    private static void restore(MainActivity a, Uri file) {
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(MainActivity.M_RESTORE);
        // Pops the picker request that the restore item started; the same intent is handed back to
        // receiveResult so the shadow can match it to its request code.
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        Device.idle();
    }

    @Test public void aBackupRestoresEveryEntryIntoAFreshDatabase() {
        MainActivity a = Device.launch();
        Device.type(a, "فكرني اروح البنك بعد بكره الساعه 10");
        Db db = new Db(a);
        // 301 expenses, each one minute further in the past than the last (i × 60000 ms). With the
        // one typed task that makes 302 entries, the count the restore status reports later.
        for (int i = 1; i <= 301; i++) db.addExpense(i, "أكل", "مصروف " + i, System.currentTimeMillis() - i * 60000L);
        db.close();

        shadowOf(a).clickMenuItem(MainActivity.M_BACKUP);
        // The backup goes out wrapped in a chooser: the real send intent is its EXTRA_INTENT, and
        // the file is that intent's EXTRA_STREAM.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // the app that gets it reads the file through the app's provider, not by its path
        assertEquals("content", file.getScheme());
        assertTrue(a.status.getText().toString().contains("آخر نسخة"));
        db = new Db(a);
        assertTrue(db.lastSync() > 0);
        db.close();

        // Dropping the database and every alarm stands for a fresh install, so the task, its list
        // row and its alarm can only come back from the restore.
        a.deleteDatabase(Db.NAME);
        Device.clearAlarms();
        restore(a, file);
        // 301 expenses plus the one task give the 302 in the status line.
        assertEquals("رجع من النسخة ٣٠٢ عنصر", a.status.getText().toString());
        db = new Db(a);
        assertEquals(301, db.expenses(-1).size());
        Db.Task t = db.tasks(false).get(0);
        db.close();
        assertEquals(1, a.tasks.getChildCount());
        // The restored task's id must have an armed task alarm, so restore re-arms reminders as
        // well as rows.
        assertNotNull(Device.alarmFor(Alarms.KIND_TASK, t.id));
    }

    @Test public void aFileThatIsNotABackupBringsNothing() throws Exception {
        MainActivity a = Device.launch();
        File f = new File(a.getCacheDir(), "notes.txt");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write("مش نسخة".getBytes("UTF-8")); }
        // Uri.fromFile gives a file-scheme URI to plain text, unlike the content URI that a backup
        // produces.
        restore(a, Uri.fromFile(f));
        assertEquals("الملف ده مش نسخة احتياطية — مرجعش منه حاجة", a.status.getText().toString());
        // Both lists are summed, so neither a task nor an expense may appear.
        assertEquals(0, a.tasks.getChildCount() + a.exps.getChildCount());
    }

    @Test public void taughtCorrectionsChangeWhatIsSaved() {
        MainActivity a = Device.launch();
        shadowOf(a).clickMenuItem(MainActivity.M_FIX);
        View d = Device.dialogView();
        EditText wrong = Device.find(d, "الكلمة الغلط"), right = Device.find(d, "الكلمة الصح"), name = Device.find(d, "اسم");
        wrong.setText("البنق"); right.setText("البنك");
        Device.find(d, "ضيف التصحيح").performClick();
        name.setText("محمود");
        Device.find(d, "ضيف الاسم").performClick();
        assertNotNull(Device.find(d, "البنق ← البنك"));
        assertNotNull(Device.find(d, "اسم: محمود"));
        // Two words against one must be refused, and the refusal is shown inside the dialog, not
        // saved.
        wrong.setText("كلمتين هنا"); right.setText("واحده");
        Device.find(d, "ضيف التصحيح").performClick();
        assertNotNull(Device.find(d, "التصحيح ما اتحفظش: لازم كلمة قصاد كلمة، كل واحدة ٣ حروف على الأقل، ومختلفين"));

        // The sentence holds the taught wrong word and a name one letter short of the taught name,
        // so both corrections must show in the saved text.
        Device.type(a, "فكرني اروح البنق مع محمد بكره");
        Db db = new Db(a);
        String saved = db.tasks(false).get(0).text;
        db.close();
        assertTrue(saved, saved.contains("البنك") && saved.contains("محمود"));

        ((TextView) Device.find(d, "البنق ← البنك")).performClick();
        assertTrue(Fix.pairs(a).isEmpty());
        // The clear button empties the stored names as well.
        Device.find(d, "امسح الكل").performClick();
        assertTrue(Fix.names(a).isEmpty());
    }
}
