/*
 * Stores voice-entered tasks and expenses in a local SQLite database. It also keeps a one-row sync
 * record and turns the two data tables to and from a JSON snapshot. onCreate builds three tables
 * and onUpgrade adds expenses.done for databases created at version 1. exportJson reads every task
 * through tasks(false) and every expense through expenses(-1). mergeJson writes a snapshot back
 * row by row, keyed on id. Every method opens the database through the helper on each call, so
 * callers never manage connections.
 */
package com.evnemex.mind;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Db extends SQLiteOpenHelper {
    /**
     * Plain row holder filled by tasks(); done and speak are read as true only when the stored
     * integer is exactly 1.
     */
    public static class Task { public long id; public String text; public long dueAt; public boolean done; public boolean speak; }
    /**
     * Plain row holder filled by expenses(int); cat maps to the category column and at is the
     * expense time used for ordering and monthly sums.
     */
    public static class Exp  { public long id; public double amount; public String cat; public String note; public long at; public boolean done; }

    public static final String NAME = "mind.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each schema step
     * must be guarded by its own old-version check.
     */
    private static final int VERSION = 2;

    public Db(Context c) { super(c, NAME, null, VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tasks(id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT, due_at INTEGER, done INTEGER DEFAULT 0, speak INTEGER DEFAULT 1, created_at INTEGER)");
        db.execSQL("CREATE TABLE expenses(id INTEGER PRIMARY KEY AUTOINCREMENT, amount REAL, category TEXT, note TEXT, at INTEGER, created_at INTEGER, done INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE sync(id INTEGER PRIMARY KEY, last_at INTEGER, last_rev TEXT)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {
        // Version 1 databases lacked expenses.done. Any failure of the ALTER, such as the column
        // already existing, is swallowed so the upgrade still completes.
        if (o < 2) { try { db.execSQL("ALTER TABLE expenses ADD COLUMN done INTEGER DEFAULT 0"); } catch (Exception ignore) {} }
    }

    // ---- tasks & expenses ----
    public long addTask(String text, long dueAt, boolean speak) {
        ContentValues v = new ContentValues();
        v.put("text", text); v.put("due_at", dueAt); v.put("speak", speak ? 1 : 0);
        v.put("created_at", System.currentTimeMillis());
        // insert returns the new row id, or -1 if the insert fails; done is left to its column
        // default of 0.
        return getWritableDatabase().insert("tasks", null, v);
    }
    public long addExpense(double amount, String cat, String note, long at) {
        ContentValues v = new ContentValues();
        v.put("amount", amount); v.put("category", cat); v.put("note", note); v.put("at", at);
        v.put("created_at", System.currentTimeMillis());
        return getWritableDatabase().insert("expenses", null, v);
    }
    public void markDone(long id) {
        // Updating a missing id changes no rows and raises no error.
        ContentValues v = new ContentValues(); v.put("done", 1);
        getWritableDatabase().update("tasks", v, "id=?", new String[]{ String.valueOf(id) });
    }
    public void markExpDone(long id) {
        ContentValues v = new ContentValues(); v.put("done", 1);
        getWritableDatabase().update("expenses", v, "id=?", new String[]{ String.valueOf(id) });
    }
    /** whether the task with this id is marked done */
    public boolean taskDone(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT done FROM tasks WHERE id=?", new String[]{ String.valueOf(id) });
        // A missing id leaves the cursor empty, so moveToFirst is false and the result is false.
        boolean d = c.moveToFirst() && c.getInt(0) == 1; c.close(); return d;
    }
    public boolean expDone(long id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT done FROM expenses WHERE id=?", new String[]{ String.valueOf(id) });
        boolean d = c.moveToFirst() && c.getInt(0) == 1; c.close(); return d;
    }
    public void deleteTask(long id) { getWritableDatabase().delete("tasks", "id=?", new String[]{ String.valueOf(id) }); }
    public void deleteExpense(long id) { getWritableDatabase().delete("expenses", "id=?", new String[]{ String.valueOf(id) }); }

    public List<Task> tasks(boolean pendingOnly) {
        List<Task> out = new ArrayList<>();
        String where = pendingOnly ? " WHERE done=0" : "";
        // (done>0) sorts to 0 for pending rows, putting them before finished ones. Within each
        // group the earliest due_at comes first, and equal due times show the newest id first.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,text,due_at,done,speak FROM tasks" + where + " ORDER BY (done>0), due_at ASC, id DESC", null);
        while (c.moveToNext()) { Task t = new Task(); t.id=c.getLong(0); t.text=c.getString(1); t.dueAt=c.getLong(2); t.done=c.getInt(3)==1; t.speak=c.getInt(4)==1; out.add(t); }
        c.close();
        return out;
    }
    public List<Exp> expenses() { return expenses(300); }
    /** Capped at the limit most recent by at; -1 gives every expense, as exportJson needs. */
    List<Exp> expenses(int limit) {
        List<Exp> out = new ArrayList<>();
        // The limit is bound as a string; SQLite treats a negative LIMIT as no limit, and the
        // default of 300 keeps only the latest rows.
        Cursor c = getReadableDatabase().rawQuery("SELECT id,amount,category,note,at,done FROM expenses ORDER BY at DESC, id DESC LIMIT ?", new String[]{ String.valueOf(limit) });
        while (c.moveToNext()) { Exp e = new Exp(); e.id=c.getLong(0); e.amount=c.getDouble(1); e.cat=c.getString(2); e.note=c.getString(3); e.at=c.getLong(4); e.done=c.getInt(5)==1; out.add(e); }
        c.close();
        return out;
    }
    /** monthly total + top category */
    public double[] monthTotal(long from, long to, String[] topCatOut) {
        // The range is half-open: a row with at equal to to falls in the next period. Sums are
        // grouped per category and the largest sum is read first.
        Cursor c = getReadableDatabase().rawQuery("SELECT category, SUM(amount) s FROM expenses WHERE at>=? AND at<? GROUP BY category ORDER BY s DESC", new String[]{ String.valueOf(from), String.valueOf(to) });
        double total = 0, top = 0;
        while (c.moveToNext()) {
            double s = c.getDouble(1); total += s;
            // top starts at 0 and the test is strict. With food 120 and rent 80 the result is
            // {200, 120} and topCatOut[0] becomes food. If every sum is zero or negative, top
            // stays 0 and topCatOut is left untouched.
            if (s > top) { if (topCatOut != null && topCatOut.length > 0) topCatOut[0] = c.getString(0); top = s; }
        }
        c.close();
        return new double[]{ total, top };
    }

    // ---- sync ----
    public String exportJson() {
        // Any JSON error yields the literal {} instead of a partial document; created_at is not
        // exported.
        try {
            JSONObject root = new JSONObject();
            root.put("app", "mind"); root.put("version", 1); root.put("exported_at", System.currentTimeMillis());
            JSONArray ts = new JSONArray();
            for (Task t : tasks(false)) {
                JSONObject o = new JSONObject(); o.put("id", t.id); o.put("text", t.text); o.put("due_at", t.dueAt); o.put("done", t.done); o.put("speak", t.speak); ts.put(o);
            }
            JSONArray es = new JSONArray();
            for (Exp e : expenses(-1)) {
                JSONObject o = new JSONObject(); o.put("id", e.id); o.put("amount", e.amount); o.put("category", e.cat); o.put("note", e.note); o.put("at", e.at); o.put("done", e.done); es.put(o);
            }
            root.put("tasks", ts); root.put("expenses", es);
            return root.toString();
        } catch (Exception e) { return "{}"; }
    }

    /** merge last wins by id */
    public int mergeJson(String json) {
        // Counts one per record written, whether it was updated or inserted. There is no
        // transaction, so an exception stops the loop and keeps the rows already written while
        // returning the count reached so far.
        int n = 0;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray ts = root.optJSONArray("tasks");
            JSONArray es = root.optJSONArray("expenses");
            SQLiteDatabase db = getWritableDatabase();
            if (ts != null) for (int i=0;i<ts.length();i++) {
                JSONObject o = ts.getJSONObject(i);
                ContentValues v = new ContentValues();
                // Snapshots from exportJson carry no created_at, so imported tasks take the
                // current time; speak defaults to true when absent.
                v.put("text", o.optString("text")); v.put("due_at", o.optLong("due_at")); v.put("done", o.optBoolean("done")?1:0); v.put("speak", o.optBoolean("speak",true)?1:0); v.put("created_at", o.optLong("created_at", System.currentTimeMillis()));
                long id = o.optLong("id", 0);
                // Update-then-insert makes the incoming record replace any local row with the same
                // id. A record without an id uses 0.
                int up = db.update("tasks", v, "id=?", new String[]{ String.valueOf(id) });
                // The insert keeps the snapshot's id so later merges of the same record hit the
                // update path.
                if (up == 0) { v.put("id", id); db.insert("tasks", null, v); up = 1; }
                n += up;
            }
            if (es != null) for (int i=0;i<es.length();i++) {
                JSONObject o = es.getJSONObject(i);
                ContentValues v = new ContentValues();
                // Unlike tasks, expenses always get the current time as created_at, even when they
                // update an existing row.
                v.put("amount", o.optDouble("amount")); v.put("category", o.optString("category")); v.put("note", o.optString("note")); v.put("at", o.optLong("at")); v.put("done", o.optBoolean("done")?1:0); v.put("created_at", System.currentTimeMillis());
                long id = o.optLong("id", 0);
                int up = db.update("expenses", v, "id=?", new String[]{ String.valueOf(id) });
                if (up == 0) { v.put("id", id); db.insert("expenses", null, v); up = 1; }
                n += up;
            }
        } catch (Exception ignore) {}
        return n;
    }
    public long lastSync() {
        Cursor c = getReadableDatabase().rawQuery("SELECT last_at FROM sync WHERE id=1", null);
        // Only row id 1 is used; before setLastSync is first called there is no row and 0 is
        // returned.
        long v = c.moveToFirst() ? c.getLong(0) : 0; c.close(); return v;
    }
    /**
     * INSERT OR REPLACE rewrites the whole row with id 1, so the first call creates it and later
     * calls overwrite it.
     */
    public void setLastSync(long t) { getWritableDatabase().execSQL("INSERT OR REPLACE INTO sync(id,last_at) VALUES(1,?)", new Object[]{ t }); }
}
