/*
 * Wraps the connections table of the SQLite database managed by ConnectionsDbHelper. open()
 * creates the helper and a writable database, and the query, count and delete methods then run
 * against that handle. database stays null until open() runs, so every method except
 * buildConnectionValues needs open() to be called first.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ConnectionsDbAdapter {
    public SQLiteDatabase database;
    public ConnectionsDbHelper dbHelper;
    public final Context context;

    public ConnectionsDbAdapter(Context context)
    {
        this.context = context;
    }

    /** Apertura de la BD */
    public void open() {
        dbHelper = new ConnectionsDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Keys match the table's column names, so the result can be passed straight to an insert or
     * update; password_type is the boolean that ConnectionsDbHelper's export reads back with
     * getInt.
     */
    public final ContentValues buildConnectionValues(String name, String host, int port, String user, String password, String sudo, String info, boolean password_type, String cert_file, String cert_pass) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("hostname", host);
        values.put("port", port);
        values.put("user", user);
        values.put("password", password);
        values.put("sudo", sudo);
        values.put("info", info);
        values.put("password_type", password_type);
        values.put("certfile", cert_file);
        values.put("certpassword", cert_pass);
        return values;
    }

    public Cursor getConnection(long id)
    {
        try {
            String[] columns = {"_id", "name", "hostname", "port", "user", "password", "sudo", "info", "password_type", "certfile", "certpassword"};
            // The cursor is moved to its first row; when no row has this id the cursor is empty
            // and moveToFirst fails, so callers must check before reading. An
            // IllegalStateException, such as one from a closed database, is logged and turned into
            // null.
            Cursor cursor = database.query("connections", columns, "_id"  + "=" + id, null, null, null, null, null);
            if(cursor != null)
            {
                cursor.moveToFirst();
            }
            return cursor;
        }catch(IllegalStateException ex)
        {
            Log.e("RASPMANAGER", "ConnectionsDBAdapter getConnection(). Error!");
        }
        return null;
    }


    public Cursor getConnectionNames()
    {
        try {
            String[] columns = {"_id", "name", "hostname"};
            Cursor cursor = database.query("connections", columns, null, null, null, null, null, null);
            if(cursor != null)
            {
                cursor.moveToFirst();
            }
            return cursor;
        }catch(IllegalStateException ex)
        {
            Log.e("RASPMANAGER", "ConnectionsDBAdapter getConnectionNames(). Error!");
        }
        return null;
    }

    /** The number of stored connections, counted without a cursor. */
    public long countConnections() {
        return DatabaseUtils.queryNumEntries(database, "connections");
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public boolean deleteConnection(long id) {
        // The id is bound as a parameter; false means no row had it.
        return database.delete("connections", "_id=?", new String[]{String.valueOf(id)}) > 0;
    }




}
