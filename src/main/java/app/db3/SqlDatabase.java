/*
 * Adapts an Android SQLiteDatabase to the app's SqlConnection interface. query passes a
 * SqlSource's SQL text to rawQueryWithFactory and binds the source's parameters inside the cursor
 * factory, where the compiled SQLiteQuery is first available. rawQuery takes the same path with
 * plain SQL wrapped in a RawSqlSource.
 */
package app.db3;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import app.database.SqlConnection;
import app.database.SqlSource;
import app.query.RawSqlSource;

public class SqlDatabase implements SqlConnection {
    public final SQLiteDatabase database;

    public SqlDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public String getPath() {
        return database.getPath();
    }

    public Cursor rawQuery(String sql) {
        return query(new RawSqlSource(sql));
    }

    public Cursor query(final SqlSource source) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                // EMPTY_ARGS gives the framework no selection arguments, so every parameter value
                // comes from source.bind here.
                source.bind(new SqliteBinder(query));
                return new SQLiteCursor(driver, editTable, query);
            }
        }, source.getSql(), EMPTY_ARGS, null);
    }

    @Override
    public void close() {
        database.close();
    }

    public static final String[] EMPTY_ARGS = new String[0];
}
