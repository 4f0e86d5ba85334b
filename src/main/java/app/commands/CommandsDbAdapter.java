/*
 * Keeps the context until open() is called, which builds the CommandsDbHelper and opens the
 * writable database; database and dbHelper stay null before that call.
 */
package app.commands;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the custom commands database for CommandsProvider.
 */
public class CommandsDbAdapter {
    public SQLiteDatabase database;
    public CommandsDbHelper dbHelper;
    public final Context context;

    public CommandsDbAdapter(Context context) {
        this.context = context;
    }

    public void open() {
        dbHelper = new CommandsDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }
}
