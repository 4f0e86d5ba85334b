/*
 * Creates and upgrades dbconnections.db from raw SQL scripts, and copies the connections table to
 * and from a text file. Both the scripts and the export files hold one SQL statement per line,
 * because onCreate, onUpgrade and importFromFile each pass every line to execSQL on its own. For
 * that reason exportToFile writes each row as a single-line INSERT. importFromFile can replay such
 * a file, optionally after rebuilding the table through onCreate.
 */
package app.db2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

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

public class ConnectionsDbHelper extends SQLiteOpenHelper {
    public final Context context;

    public ConnectionsDbHelper(Context context) {
        // Version 2: raising it makes SQLiteOpenHelper call onUpgrade when an older database is
        // opened.
        super(context, "dbconnections.db", null,
                2);
        this.context = context;
    }

    public boolean exportToFile(String path) throws IOException {
        boolean exported = true;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("connections", new String[]{"*"}, null, null, null, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {

            File file = new File(path);

            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());

            // A directory path gets a timestamped name inside it, shaped
            // yyyy-MM-dd_HH-mm-ss_dbconnections.db; any other path is written as given, replacing
            // an existing file.
            if(file.isDirectory()){
                path = file.getAbsolutePath()+"/" + sdf.format(date) + "_" + "dbconnections.db";
                file = new File(path);
            }

            try (FileOutputStream fos = new FileOutputStream(file);
                 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
                do {
                    // The INSERT omits _id, so imported rows take ids assigned by the table;
                    // numeric columns are written bare, while text goes through sqlLiteral.
                    bw.write("INSERT INTO connections (name, hostname, port, user, password, sudo, info, password_type, certfile, certpassword)"
                            +" values (" + sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                            +" , "+ sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("hostname")))
                            +" , " + cursor.getInt(cursor.getColumnIndexOrThrow("port"))
                            +" , " + sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("user")))
                            +" , " + sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("password")))
                            +" , " + sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("sudo")))
                            +" , " + sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("info")))
                            +" , "+ (cursor.getInt(cursor.getColumnIndexOrThrow("password_type")))
                            +" , "+sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("certfile")))
                            +" , "+sqlLiteral(cursor.getString(cursor.getColumnIndexOrThrow("certpassword")))
                            +");\n");
                } while (cursor.moveToNext());
            } finally {
                cursor.close();
            }
        }else{
            // An empty table returns true without creating a file; false comes only from a cursor
            // that reports rows but cannot move to the first one.
            if(cursor != null && cursor.getCount() != 0){
                exported = false;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return exported;
    }

    /**
     * Returns NULL for null, and otherwise a quoted literal with apostrophes doubled by
     * sqlEscapeString. CR and LF are spliced out as char() calls so the statement stays on one
     * line: a\nb becomes 'a' || char(10) || 'b'.
     */
    public static String sqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        String literal = DatabaseUtils.sqlEscapeString(String.valueOf(value));
        return literal.replace("\r", "' || char(13) || '").replace("\n", "' || char(10) || '");
    }

    public boolean importFromFile(String path, boolean dropTable) throws IOException {
        File file = new File(path);
        SQLiteDatabase database = getWritableDatabase();
        // A missing file returns false without touching the table, though getWritableDatabase has
        // already opened or created the database.
        if (file.exists()) {
            String line;
            // Dropping the table and then rerunning onCreate recreates what the creation script
            // defines, so the file's rows replace the old ones instead of adding to them.
            if (dropTable) {
                database.execSQL("DROP TABLE IF EXISTS connections");
                onCreate(database);
            }
            try (FileInputStream fis = new FileInputStream(file);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
                // No transaction is opened, so a line that makes execSQL throw leaves the earlier
                // lines applied.
                while ((line = reader.readLine()) != null) {
                    database.execSQL(line);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.dbconnections)));
            String sql;
            // Open and read errors are logged and swallowed, so creation continues with only the
            // statements that ran before the error.
            while ((sql = reader.readLine()) != null) {
                sqLiteDatabase.execSQL(sql);
            }
            reader.close();
        } catch (FileNotFoundException e){
            Log.e("RASPMANAGER", "dbconnections ERROR: Error opening the BD: " + e.getMessage());
        } catch (IOException e){
            Log.e("RASPMANAGER", "dbconnections ERROR: Error reading the BD: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.dbconnections_update)));
            String sql;
            while ((sql = reader.readLine()) != null) {
                sqLiteDatabase.execSQL(sql);
            }
            reader.close();
        } catch (FileNotFoundException e){
            Log.e("RASPMANAGER", "dbconnections_update ERROR: Error opening the BD: " + e.getMessage());
        } catch (IOException e){
            Log.e("RASPMANAGER", "dbconnections_update ERROR: Error reading the BD: " + e.getMessage());
        }
    }

}
