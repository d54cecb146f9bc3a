/*
 * Exercises MainActivity under Robolectric through voice recording and speech-model downloads.
 * Each test starts a local HTTP server answering from the routes map, points the app's mirrors at
 * it, reports 2 GiB of free memory and launches the activity. Helpers lay down model files, feed a
 * tone to the shadow microphone, tap the mic and pick a model in the models dialog. Services do
 * not run by themselves here, so tests poll Device.until while calling Device.runStartedServices
 * until the status line reaches an expected prefix.
 */
package com.evnemex.mind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.RadioButton;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/** Recording by voice from the mic button and managing speech models from the menu, with the services started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class VoiceModelTest {
    /**
     * Request path mapped to {HTTP status, body bytes or null}; tests fill it before triggering a
     * download.
     */
    private final Map<String, Object[]> routes = new HashMap<>();
    private HttpServer server;
    private MainActivity a;

    @Before public void start() throws Exception {
        server = Device.serve(routes);
        Device.mirrorsAt(server);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 2048 MiB, reported by the shadow ActivityManager to any code that reads memory info.
        mi.availMem = 2048L * 1024 * 1024;
        shadowOf(Device.app().getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        a = Device.launch();
    }

    @After public void stop() { server.stop(0); }

    /** lays a model file down at its listed size (sparse) */
    private void present(String model, int i) throws Exception {
        File d = LocalAsr.dir(a, model);
        d.mkdirs();
        // setLength gives the file its listed length without writing any bytes.
        try (RandomAccessFile f = new RandomAccessFile(new File(d, LocalAsr.fileName(model, i)), "rw")) { f.setLength(LocalAsr.sizeOf(model, i)); }
    }

    /** the microphone hears a tone of this amplitude, in real time */
    private static void microphone(double amp) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n;
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Writes 16-bit little-endian samples of a 220 Hz sine at 16 kHz; n carries the
                // phase across reads, and the i + 1 bound leaves a trailing odd byte unwritten.
                for (int i = off; i + 1 < off + len; i += 2, n++) {
                    // amp scales full range: 0.3 peaks near 9830, and 0 gives all-zero samples.
                    short v = (short) (amp * 32767 * Math.sin(2 * Math.PI * 220 * n / 16000.0));
                    b[i] = (byte) v; b[i + 1] = (byte) (v >> 8);
                }
                // 16000 two-byte samples per second is 32 bytes per millisecond, so a 3200-byte
                // read sleeps 100 ms, pacing the source at real time.
                try { Thread.sleep(len / 32); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return len;
            }
        });
    }

    /** a tap on the mic (answering the permission request), a second of sound, a second tap */
    private void speak() throws Exception {
        a.mic.performClick();
        // When permission is missing, checks that RECORD_AUDIO was requested, grants it and
        // delivers the result with REQ_MIC as the system would.
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            a.onRequestPermissionsResult(MainActivity.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // At the real-time pace, about 16000 samples are recorded before the stopping tap.
        Thread.sleep(1000);
        a.mic.performClick();
    }

    private String status() { return a.status.getText().toString(); }

    @Test public void spokenWordsBecomeASavedTask() throws Exception {
        for (int i = 0; i < 3; i++) present(LocalAsr.TINY, i);
        microphone(0.3);
        OfflineRecognizer.HEARD = "فكرني اروح البنك بكره الساعه عشره";
        speak();
        Device.until(() -> { Device.runStartedServices(); return status().startsWith("اتسجلت مهمة"); });
        Db db = new Db(a);
        Db.Task t = db.tasks(false).get(0);
        db.close();
        // Only part of the heard sentence is stored as the task text, and a task-kind alarm must
        // exist for the new row's id.
        assertEquals("اروح البنك", t.text);
        assertTrue(Device.alarmFor(Alarms.KIND_TASK, t.id) != null);
    }

    @Test public void silenceSavesNothing() throws Exception {
        a.mic.performClick();
        // Tapping before any model file exists gives the no-model status without recording.
        assertEquals("مفيش موديل كلام جاهز — نزّل واحد من قائمة «موديلات الكلام»", status());
        for (int i = 0; i < 3; i++) present(LocalAsr.TINY, i);
        microphone(0);
        // HEARD is non-empty, so the failure status and empty list must come from the
        // zero-amplitude input, not from an empty engine result.
        OfflineRecognizer.HEARD = "فكرني اروح البنك";
        speak();
        Device.until(() -> { Device.runStartedServices(); return status().startsWith("التعرّف ما نفعش"); });
        assertTrue(status(), status().contains("مسجلش كلام واضح"));
        assertEquals(0, a.tasks.getChildCount());
    }

    /** chooses the model in the models menu and presses download */
    private void download(String model) {
        shadowOf(a).clickMenuItem(MainActivity.M_MODELS);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Radio buttons are tagged with model names; the click alone must store the choice, before
        // the positive button is pressed.
        RadioButton b = Device.dialogView().findViewWithTag(model);
        b.performClick();
        assertEquals(model, LocalAsr.selModel(a));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    @Test public void aMissingTokensFileComesFromTheNextMirrorThenTheEnginePrepares() throws Exception {
        // Files 0 and 1 exist, so only file 2, served under the tokens route, must be fetched.
        present(LocalAsr.TINY, 0);
        present(LocalAsr.TINY, 1);
        // The first mirror answers 404, so the download must fall back to the second, which serves
        // a body of the listed size.
        routes.put("/m/tiny/tokens", new Object[]{404, null});
        routes.put("/model/tiny/tokens", new Object[]{200, new byte[(int) LocalAsr.sizeOf(LocalAsr.TINY, 2)]});
        download(LocalAsr.TINY);
        Device.until(() -> { Device.runStartedServices(); return status().startsWith("المحرك جاهز") || status().startsWith("تجهيز"); });
        assertTrue(status(), status().startsWith("المحرك جاهز: بناء المحرك"));
        assertTrue(LocalAsr.ready(a, LocalAsr.TINY));
        assertTrue(Ulog.all(a).contains("HTTP 404"));
        assertEquals("ok", ModelDl.lastResult);
        // the final notice stays after the service has stopped
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(ModelDl.NID);
        assertEquals("الموديل جاهز", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void aFileWhoseHashDoesNotMatchIsRefused() throws Exception {
        present(LocalAsr.AR, 0);
        byte[] wrong = new byte[(int) LocalAsr.sizeOf(LocalAsr.AR, 1)];
        // Both routes serve zero-filled bytes of the listed size, so the refusal has to come from
        // the hash check rather than the length.
        routes.put("/m/ar/tokens", new Object[]{200, wrong});
        routes.put("/example-user/voice-fastconformer-ar-ctc-int8/resolve/main/tokens.txt", new Object[]{200, wrong});
        download(LocalAsr.AR);
        Device.until(() -> { Device.runStartedServices(); return status().startsWith("التنزيل ما كمّلش"); });
        assertTrue(status(), status().contains("البصمة مش مطابقة"));
        assertFalse(LocalAsr.ready(a, LocalAsr.AR));
        // The refused download must not be left in the model directory.
        assertFalse(new File(LocalAsr.dir(a, LocalAsr.AR), "tokens.txt").exists());
    }
}
