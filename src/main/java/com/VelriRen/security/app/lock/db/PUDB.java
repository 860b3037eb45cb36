/*
 * Keeps two SQLite tables in the database "PUDB": Intruders holds one row per recorded wrong
 * entry, and Locked holds the package names to guard. Fragments add, list and mark intruders,
 * MainFragment toggles packages, and MonitorService calls isLocked when the foreground app
 * changes.
 */
package com.VelriRen.security.app.lock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.VelriRen.security.app.lock.model.Intruder;

import java.util.ArrayList;
import java.util.List;

/**
 * The intruders' records and the locked packages.
 */
public class PUDB extends SQLiteOpenHelper {

    public PUDB(Context context) {
        super(context, "PUDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Time holds epoch milliseconds as digit text, and IsSeen holds 0 or 1.
        db.execSQL("CREATE TABLE Intruders (Time TEXT, Path TEXT, Password TEXT, IsSeen INTEGER)");
        db.execSQL("CREATE TABLE Locked (Package TEXT PRIMARY KEY)");
    }

    /**
     * Only version 1 exists, so editing onCreate changes nothing in databases that were already
     * created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addIntruder(Intruder intruder) {
        ContentValues values = new ContentValues();
        values.put("Time", intruder.Time);
        values.put("Path", intruder.Path);
        values.put("Password", intruder.Password);
        values.put("IsSeen", intruder.IsSeen ? 1 : 0);
        getWritableDatabase().insert("Intruders", null, values);
    }

    /**
     * Newest first.
     */
    public List<Intruder> getIntruders() {
        List<Intruder> intruders = new ArrayList<Intruder>();
        // Time is cast because, compared as text, "999" would sort above "1000".
        Cursor c = getReadableDatabase().query("Intruders", null, null, null, null, null,
                "CAST(Time AS INTEGER) DESC");
        while (c.moveToNext()) {
            Intruder intruder = new Intruder();
            // Columns are read by position, which follows the CREATE order because all columns are
            // selected.
            intruder.Time = c.getString(0);
            intruder.Path = c.getString(1);
            intruder.Password = c.getString(2);
            intruder.IsSeen = c.getInt(3) == 1;
            intruders.add(intruder);
        }
        c.close();
        return intruders;
    }

    public long countUnseenIntruders() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Intruders", "IsSeen = ?", new String[]{"0"});
    }

    public void setIntrudersSeen() {
        ContentValues values = new ContentValues();
        values.put("IsSeen", 1);
        // With no where clause, every row is marked seen.
        getWritableDatabase().update("Intruders", values, null, null);
    }

    public void setLocked(String pkg, boolean locked) {
        if (locked) {
            ContentValues values = new ContentValues();
            values.put("Package", pkg);
            // The primary key together with CONFLICT_IGNORE makes locking an already locked
            // package a no-op.
            getWritableDatabase().insertWithOnConflict("Locked", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else
            getWritableDatabase().delete("Locked", "Package = ?", new String[]{pkg});
    }

    public boolean isLocked(String pkg) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "Locked", "Package = ?", new String[]{pkg}) > 0;
    }
}
