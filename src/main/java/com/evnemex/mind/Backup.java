package com.evnemex.mind;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** تصدير واستعادة النسخة الاحتياطية (ملف JSON يتشارك عبر شاشة المشاركة). */
public final class Backup {

    /** يكتب ملف نسخة احتياطية في مجلد الملفات ويرجّع الملف. */
    public static File writeFile(Context ctx) throws Exception {
        Db db = new Db(ctx);
        String json = db.exportJson();
        db.close();
        File dir = new File(ctx.getFilesDir(), "backup");
        if (!dir.exists()) dir.mkdirs();
        // The name changes only once a minute, so two backups in the same minute overwrite one
        // another. Locale.US keeps the digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
        File out = new File(dir, "mind-" + f.format(new Date()) + ".json");
        FileOutputStream fos = new FileOutputStream(out);
        fos.write(json.getBytes("UTF-8"));
        fos.close();
        return out;
    }

    /** يفتح شاشة المشاركة ليختار المستخدم Google Drive (أو أي وجهة). */
    public static void share(Context ctx, File file) {
        // A content:// address from Files: a file:// one is refused from Android 7 on, and the
        // target app could not read the private file anyway.
        Uri uri = Uri.parse("content://" + Files.AUTH + "/" + Uri.encode(file.getName()));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/json");
        i.putExtra(Intent.EXTRA_STREAM, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, "نسخة تسجيل المصروفات والمهام");
        // Lets the chosen app read the file it is sent.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(i, "ارفع النسخة على درايف"));
    }

    /** يقرأ ملف مختار من المستخدم ويرجّع نصه. */
    public static String readUri(Context ctx, Uri uri) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(ctx.getContentResolver().openInputStream(uri), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) sb.append(line);
        r.close();
        return sb.toString();
    }

    /** يدّي التطبيق اللي اختاره المستخدم ملف النسخة للقراءة بس، بالإذن اللي في شاشة المشاركة. */
    public static class Files extends ContentProvider {
        static final String AUTH = "com.evnemex.mind.backup";

        /** Only the name is taken from the address, so nothing outside the backup folder is served. */
        private File file(Uri u) { return new File(new File(getContext().getFilesDir(), "backup"), new File(u.getLastPathSegment()).getName()); }

        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return "application/json"; }
        @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
            File f = file(u);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String sel, String[] args) { return 0; }
        @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
    }
}
