/*
 * Posts a high-importance reminder notification for a task or expense row and, when asked, reads
 * its text aloud in Arabic. show makes sure the channel exists and picks the title by testing the
 * due time against now with Plan.overdue. It then builds three PendingIntents: a tap opens
 * MainActivity, and two buttons send done and snooze broadcasts to ActionReceiver carrying the
 * row's kind, id and due time, with snooze also carrying the text and speak flag. notifId reuses
 * Alarms.reqCode, so the notification id and the request codes derived from it follow the same
 * per-row key as the alarm.
 */
package com.evnemex.mind;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class Notifier {
    /**
     * Channel id shared by ensureChannel and the builder in show; both must use the same value or
     * the notification is posted to a channel that was never created.
     */
    public static final String CH = "reminders";

    /** رقم الإشعار بتاع التذكير ده */
    public static int notifId(int kind, long rowId) {
        // نفس دالة التفرد بتاعة الـ alarm عشان ما يحصلش تصادم
        return Alarms.reqCode(kind, rowId);
    }

    /**
     * Runs on every show so the channel exists before notify. Creating a channel whose id already
     * exists does not reset the importance the user has chosen for it.
     */
    public static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CH, "تذكيرات", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("تذكير بالمهام والمصاريف في وقتها");
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    public static void show(Context ctx, int kind, long rowId, long at, String text, boolean speak) {
        ensureChannel(ctx);
        // Plan.overdue allows one minute of grace. For a due time of 10:00, a firing at 10:00:45
        // is titled as a plain reminder, while one at 10:01:30 is titled as overdue.
        boolean overdue = Plan.overdue(at, System.currentTimeMillis());
        String title = overdue ? "متأخرة" : "تذكير";

        // لمس الإشعار يفتح البرنامج
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is per row, so each reminder keeps its own open intent.
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same code instead of creating a
        // second.
        PendingIntent openPi = PendingIntent.getActivity(ctx, notifId(kind, rowId), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // زر "تم"
        Intent done = new Intent(ctx, ActionReceiver.class);
        done.setAction(ActionReceiver.ACTION_DONE);
        done.putExtra("kind", kind);
        done.putExtra("row_id", rowId);
        done.putExtra("due", at);
        // زر "فكرني بعدين"
        Intent snooze = new Intent(ctx, ActionReceiver.class);
        snooze.setAction(ActionReceiver.ACTION_SNOOZE);
        snooze.putExtra("kind", kind);
        snooze.putExtra("row_id", rowId);
        snooze.putExtra("due", at);
        snooze.putExtra("text", text);
        snooze.putExtra("speak", speak);

        // Doubling the id and adding 1 or 2 gives done an odd code and snooze an even one, so they
        // never collide across rows. For example, id 7 gives 15 and 16, and id 8 gives 17 and 18.
        PendingIntent donePi = PendingIntent.getBroadcast(ctx, notifId(kind, rowId) * 2 + 1, done,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent snoozePi = PendingIntent.getBroadcast(ctx, notifId(kind, rowId) * 2 + 2, snooze,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder must name the same channel id that ensureChannel created.
        Notification.Builder b = new Notification.Builder(ctx, CH)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openPi)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .addAction(android.R.drawable.checkbox_on_background, "تم", donePi)
                .addAction(android.R.drawable.ic_popup_reminder, "فكرني بعدين", snoozePi);
        // Priority only governs older systems that have no channels; on channel-based systems the
        // channel's high importance decides how the notification is shown.
        b.setCategory(Notification.CATEGORY_REMINDER).setPriority(Notification.PRIORITY_HIGH);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the row's id replaces any earlier notification for the same row, so
        // repeated reminders update in place instead of stacking.
        nm.notify(notifId(kind, rowId), b.build());

        // صوت عربي لو التذكير ده مطلوب ينطق
        if (speak) {
            // The spoken text gets the overdue word in front only when the title also says
            // overdue.
            speak(ctx, (overdue ? "متأخرة. " : "") + text);
        }
    }

    /**
     * Builds a new engine on every call. Setup is asynchronous, so speaking happens in onInit, and
     * every failure is silent. The engine is shut down once the message is spoken or fails, which
     * releases its bound speech service.
     */
    public static void speak(final Context ctx, final String msg) {
        try {
            // A one-element array lets the anonymous listener reach the engine, which is only
            // assigned after the constructor returns and may still be in use when onInit runs.
            final TextToSpeech[] tts = new TextToSpeech[1];
            tts[0] = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    if (status != TextToSpeech.SUCCESS) { tts[0].shutdown(); return; }
                    try {
                        // Egyptian Arabic is tried first and plain Arabic is the fallback when its
                        // data is missing or unsupported. The fallback's result is not checked.
                        int r = tts[0].setLanguage(new Locale("ar", "EG"));
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                            tts[0].setLanguage(new Locale("ar"));
                        }
                        // A rate of 0.95 is slightly slower than the normal rate of 1.0.
                        tts[0].setSpeechRate(0.95f);
                        tts[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String id) {}
                            // Shutting down in both onDone and onError releases the engine
                            // whichever way the utterance ends.
                            @Override public void onDone(String id) { tts[0].shutdown(); }
                            @Override public void onError(String id) { tts[0].shutdown(); }
                        });
                        // The utterance id "mind" is what lets the progress listener receive
                        // callbacks. QUEUE_FLUSH drops anything already queued on this engine.
                        if (tts[0].speak(msg, TextToSpeech.QUEUE_FLUSH, null, "mind") != TextToSpeech.SUCCESS) tts[0].shutdown();
                    } catch (Exception ignored) { tts[0].shutdown(); }
                }
            });
        } catch (Exception ignored) {}
    }
}
