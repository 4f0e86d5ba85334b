/*
 * Owns the SQLite database holding the commands table and builds it by running each line of a raw
 * resource as one SQL statement. Backups use the same one-statement-per-line format. exportToFile
 * writes one INSERT per row, and importFromFile replays a file's lines through execSQL, optionally
 * after dropping and recreating the table. Both go through getReadableDatabase or
 * getWritableDatabase, which call onCreate or onUpgrade on first open or after a version change.
 */
package app.commands;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.db2.ConnectionsDbHelper;

import com.pelnenia.raspmanager.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommandsDbHelper extends SQLiteOpenHelper {

    /**
     * This file name is also reused as the suffix of exported backup names.
     */
    private static final String DATABASE_NAME = "dbcommands.db";
    /**
     * Raising this makes the next open call onUpgrade, which drops the table along with any
     * commands the user added.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String TABLE_NAME = "commands";
    public final Context context;

    public CommandsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        this.context = context;
    }

    /**
     * Runs when the database is first created. Every resource line must be one complete statement,
     * since execSQL runs exactly one per call. A read error is only logged, so statements already
     * run stay applied.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.dbcommands)));

            String line;
            while ((line = reader.readLine()) != null) {
                db.execSQL(line);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            Log.e("RASPMANAGER", "dbcommands ERROR: Error opening the BD: " + e.getMessage());
        } catch (IOException e) {
            Log.e("RASPMANAGER", "dbcommands ERROR: Error reading the BD: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public boolean exportToFile(String outFile)
            throws IOException {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursorCmds = db.query(TABLE_NAME, new String[]{"*"}, null, null, null, null, null, null);

        // Counted before moveToFirst so the else branch can tell an empty table apart from other
        // cases.
        int numRows = cursorCmds != null ? cursorCmds.getCount() : 0;

        if (cursorCmds != null && cursorCmds.moveToFirst()) {

            File file = new File(outFile);

            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());

            // A directory target gets a file named <yyyy-MM-dd_HH-mm-ss>_dbcommands.db inside it.
            // Any other path is used as given, and an existing file there is overwritten.
            if (file.isDirectory()) {
                outFile = file.getAbsolutePath() + "/" + df.format(date) + "_" + DATABASE_NAME;
                file = new File(outFile);
            }

            // Resources close in reverse order, so the BufferedWriter flushes its buffered rows
            // before the stream closes.
            try (FileOutputStream fout = new FileOutputStream(file);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fout))) {
                do {
                    // One statement per line, as the import reads them: line breaks in a value become char(10)/char(13)
                    writer.write("INSERT INTO commands (name, command, num_params, info) values ("
                            + ConnectionsDbHelper.sqlLiteral(cursorCmds.getString(cursorCmds.getColumnIndexOrThrow("name"))) + " , "
                            + ConnectionsDbHelper.sqlLiteral(cursorCmds.getString(cursorCmds.getColumnIndexOrThrow("command"))) + " , "
                            + cursorCmds.getInt(cursorCmds.getColumnIndexOrThrow("num_params")) + " , "
                            + ConnectionsDbHelper.sqlLiteral(cursorCmds.getString(cursorCmds.getColumnIndexOrThrow("info"))) + ");" + "\n"
                    );
                } while (cursorCmds.moveToNext());
            } finally {
                cursorCmds.close();
            }

            return true;
        } else {
            if (cursorCmds != null) {
                cursorCmds.close();
            }
            // No file is written here. An empty table or a null cursor returns true, meaning there
            // was nothing to export.
            return numRows == 0;
        }
    }

    // Doubles quotes so a value stays a single quoted literal when the file is imported
    private static String escapeQuotes(String value) {
        return value != null ? value.replace("\"", "\"\"") : null;
    }

    /**
     * Returns false without touching the table when the file is missing. Lines run outside a
     * transaction, so a failing statement throws with the earlier lines already applied.
     */
    public boolean importFromFile(String inFile, boolean deleteTable) throws IOException {

        File file = new File(inFile);
        SQLiteDatabase db = this.getWritableDatabase();

        if (file.exists()) {
            String line;

            if (deleteTable) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
                onCreate(db);
                // onCreate also seeds the default commands: replace keeps only the file's rows
                db.delete(TABLE_NAME, null, null);
            }

            try (FileInputStream inputStream = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                while ((line = reader.readLine()) != null) {
                    db.execSQL(line);
                }
            }

            return true;
        } else return false;
    }
}
