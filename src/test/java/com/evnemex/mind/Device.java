package com.evnemex.mind;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Plays Android's part for the tests: launches, delivers, starts services, waits; and serves HTTP on loopback. */
final class Device {
    private Device() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static MainActivity launch() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** runs the main looper until the condition holds */
    static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 60000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle();
    }

    /** types text into the main field and presses save */
    static void type(MainActivity a, String text) {
        a.input.setText(text);
        a.save.performClick();
        idle();
    }

    /** the first view under root whose text or hint is label */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String label) {
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            if (label.contentEquals(t.getText()) || (t.getHint() != null && label.contentEquals(t.getHint()))) return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) { T v = find(g.getChildAt(i), label); if (v != null) return v; }
        }
        return null;
    }

    /** the rows of a list that contain part */
    static List<TextView> rows(ViewGroup list, String part) {
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i);
            if (t.getText().toString().contains(part)) out.add(t);
        }
        return out;
    }

    static View dialogView() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        return shadowOf(d).getView();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** every alarm gone, as after a reboot */
    static void clearAlarms() {
        AlarmManager am = app().getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm s : new ArrayList<>(alarms().getScheduledAlarms())) am.cancel(s.operation);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /** the alarm armed for this entry, or null */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(int kind, long id) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getIntExtra("kind", -1) == kind && i.getLongExtra("row_id", -1) == id) return a;
        }
        return null;
    }

    /** fires an alarm as AlarmManager would: its intent goes to the receiver */
    static void fire(ShadowAlarmManager.ScheduledAlarm a) {
        alarms().fireAlarm(a);
        idle();
    }

    /** the reminder notification of this entry, or null */
    static android.app.Notification notification(int kind, long id) {
        android.app.NotificationManager nm = (android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(Notifier.notifId(kind, id));
    }

    /** plays the speech engine starting up, then returns what the app had it say (null when it made none) */
    static String spoken() {
        android.speech.tts.TextToSpeech t = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (t == null) return null;
        shadowOf(t).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        return shadowOf(t).getLastSpokenText();
    }

    private static final List<ServiceController<?>> services = new ArrayList<>();

    /**
     * starts each service that the app asked for, with the intent that it sent, and destroys each
     * one that has stopped itself, as Android would
     */
    static void runStartedServices() {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            if (cls.equals(AsrService.class.getName())) services.add(Robolectric.buildService(AsrService.class, i).create().startCommand(0, 1));
            else if (cls.equals(ModelDl.Svc.class.getName())) services.add(Robolectric.buildService(ModelDl.Svc.class, i).create().startCommand(0, 1));
        }
        for (Iterator<ServiceController<?>> it = services.iterator(); it.hasNext(); ) {
            ServiceController<?> s = it.next();
            // a service of an earlier test is dropped as it is
            if (s.get().getApplication() != app()) it.remove();
            else if (shadowOf(s.get()).isStoppedBySelf()) { s.destroy(); it.remove(); }
        }
    }

    /** points every https address (the model mirrors that the code names) at the loopback server on this port */
    static void mirrorsAt(HttpServer s) {
        if (System.getProperty("mirrors.port") == null) {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("mirrors.port"), u.getFile()).openConnection();
                }
            });
        }
        System.setProperty("mirrors.port", String.valueOf(s.getAddress().getPort()));
    }

    /** a loopback HTTP server: each path answers with {code, body} */
    static HttpServer serve(Map<String, Object[]> routes) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            Object[] r = routes.get(ex.getRequestURI().getPath());
            byte[] body = r == null ? new byte[0] : (byte[]) r[1];
            int code = r == null ? 404 : (Integer) r[0];
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    static String base(HttpServer s) { return "http://127.0.0.1:" + s.getAddress().getPort(); }
}
