/*
 * Keeps a small plain-text log of update attempts in the app's files directory, where it outlives
 * the process. add and all first run migrate, which copies the text from the older "updlog"
 * preferences into the file once, only while the file does not exist yet, and then clears those
 * preferences. add appends one timestamped line, syncs it to disk and trims the file to roughly
 * its last MAX_BYTES. all returns that same tail starting at a full line, and clear deletes the
 * file. Every I/O failure is swallowed, so logging never throws to its callers.
 */
package com.evnemex.mind;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** سجل محاولات التحديث — ملف داخل مجلد البرنامج بيفضل موجود بعد قفل البرنامج */
public final class Ulog {
    private static final String FILE_NAME = "ulog.txt";
    private static final int MAX_BYTES = 4000;
    /**
     * One static lock serialises add, all and clear, so an append from the download thread cannot
     * interleave with a trim or a read in the same process.
     */
    private static final Object LOCK = new Object();

    private static File file(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME);
    }

    /** ينقل السجل القديم (لو موجود في SharedPreferences) للملف الجديد مرة واحدة ويمسح القديم */
    private static void migrate(Context ctx) {
        FileOutputStream out = null;
        try {
            File f = file(ctx);
            // An existing file means logging has already moved to the file, so any text left in
            // the preferences is ignored.
            if (f.exists()) return;
            android.content.SharedPreferences sp = ctx.getSharedPreferences("updlog", Context.MODE_PRIVATE);
            String old = sp.getString("log", "");
            if (old == null || old.length() == 0) return;
            out = new FileOutputStream(f, false);
            out.write(old.getBytes("UTF-8"));
            // The preferences are cleared only after the write and close succeed. If either
            // throws, the catch skips the clear and the old text survives for a later attempt.
            out.close();
            sp.edit().clear().apply();
        } catch (Throwable ignored) {
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
        }
    }

    public static void add(Context ctx, String line) {
        if (line == null) return;
        synchronized (LOCK) {
            FileOutputStream out = null;
            try {
                migrate(ctx);
                // Day/month and 24-hour time with no year. Locale.US keeps the digits ASCII
                // whatever the device language is.
                String stamp = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date());
                File f = file(ctx);
                // فتح وكتابة لكل رسالة لحالها — لو فصل الكهربا جت قبل ما نكتب التانية، الأولى اتحفظت خلاص
                out = new FileOutputStream(f, true);
                out.write((stamp + "  " + line + "\n").getBytes("UTF-8"));
                out.flush();
                // Forces the line to storage. A failed sync is ignored because the line has
                // already been written.
                try { out.getFD().sync(); } catch (Throwable ignored) {}
                try { out.close(); } catch (Throwable ignored) {}
                // Nulling the stream stops the finally block from closing it a second time.
                out = null;
                // لو عدّى الحد نشيل من الأول: نسيب آخر MAX_BYTES بس
                trim(ctx);
            } catch (Throwable ignored) {
            } finally {
                if (out != null) try { out.close(); } catch (Throwable ignored) {}
            }
        }
    }

    private static void trim(Context ctx) {
        RandomAccessFile raf = null;
        try {
            File f = file(ctx);
            long len = f.length();
            if (len <= MAX_BYTES) return;
            raf = new RandomAccessFile(f, "rw");
            long keep = Math.max(0, len - MAX_BYTES);
            // The buffer is always MAX_BYTES long. For a file of 4100 bytes, keep is 100 and the
            // last 4000 bytes are read from offset 100.
            byte[] buf = new byte[(int) (len - keep)];
            raf.seek(keep);
            raf.readFully(buf);
            // The byte cut can fall inside a line or a multi-byte character. Dropping everything
            // up to the first newline discards that partial line.
            String txt = new String(buf, "UTF-8");
            // ما نقطعش من النص — نقف عند أول سطر كامل
            int nl = txt.indexOf('\n');
            // When there is no newline, or the only one is the last character, the text is kept
            // whole rather than emptied.
            if (nl >= 0 && nl + 1 < txt.length()) {
                txt = txt.substring(nl + 1);
            }
            // The file is truncated and rewritten in place, so after a trim it is at most
            // MAX_BYTES and usually a little less.
            raf.setLength(0);
            raf.seek(0);
            raf.write(txt.getBytes("UTF-8"));
            raf.close();
        } catch (Throwable ignored) {
        } finally {
            if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
        }
    }

    /** بيرجع آخر MAX_BYTES بايت من السجل عشان ميبقاش كبير جداً لو الملف كبر */
    public static String all(Context ctx) {
        synchronized (LOCK) {
            RandomAccessFile raf = null;
            try {
                migrate(ctx);
                File f = file(ctx);
                if (!f.exists() || f.length() == 0) return "(مفيش محاولات لسه)";
                raf = new RandomAccessFile(f, "r");
                long len = raf.length();
                long keep = Math.max(0, len - MAX_BYTES);
                byte[] buf = new byte[(int) (len - keep)];
                raf.seek(keep);
                raf.readFully(buf);
                raf.close();
                String txt = new String(buf, "UTF-8");
                // keep is positive only when the file is still over the limit, for example after a
                // failed trim.
                if (keep > 0) {
                    // لو اقتطعنا من البداية، نبدأ من أول سطر كامل
                    int nl = txt.indexOf('\n');
                    if (nl >= 0) txt = txt.substring(nl + 1);
                }
                return txt.length() == 0 ? "(مفيش محاولات لسه)" : txt;
            } catch (Throwable ignored) {
                // A read failure returns the same placeholder as an empty log, so callers always
                // get displayable text.
                return "(مفيش محاولات لسه)";
            } finally {
                if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
            }
        }
    }

    public static void clear(Context ctx) {
        synchronized (LOCK) {
            // Runs under the lock so a delete cannot land in the middle of an add or a read.
            try { file(ctx).delete(); } catch (Throwable ignored) {}
        }
    }
}
