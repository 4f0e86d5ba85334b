/*
 * Serves the commands SQLite table through content URIs. The UriMatcher separates the whole-table
 * URI from a single-row URI whose last segment is the numeric _id. query, update and delete act on
 * that id. insert ignores the URI and returns a new URI with the inserted row id appended. The
 * database object lives in a CommandsDbAdapter opened in onCreate, and query and delete reassign
 * its database field before using it.
 */
package com.pelnenia.raspmanager.command.customcmds;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.commands.CommandsDbAdapter;

/**
 * Content provider over Commands Database, using as storage system SQLite
 */
public class CommandsProvider extends ContentProvider {

    /**
     * Uses the same authority and path that the matcher registers, so CONTENT_URI matches
     * COMMANDS.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.pelnenia.raspmanager.providers/commands");

    //Ids for directory and item URIs
    private static final int COMMANDS = 10;
    private static final int COMMAND_ID = 20;

    public static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.pelnenia.raspmanager.providers", "commands", COMMANDS);
        // # matches one numeric segment. For example, .../commands/7 matches COMMAND_ID, while
        // .../commands/abc matches nothing.
        uriMatcher.addURI("com.pelnenia.raspmanager.providers", "commands/#", COMMAND_ID);
    }

    //Helper Manager for holding the database object only during the execution of the content provider
    public CommandsDbAdapter databaseHolder;

    @Override
    public boolean onCreate() {
        databaseHolder = new CommandsDbAdapter(getContext());
        databaseHolder.open();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // An unmatched URI gives a null type.
        String type = null;
        switch (uriMatcher.match(uri)) {
            case COMMANDS:
                type = ContentResolver.CURSOR_DIR_BASE_TYPE + "/command";
                break;
            case COMMAND_ID:
                type = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/command";
                break;
            default:
                //nothing to do
                break;
        }
        return type;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The id is parsed without matching the URI, so a URI whose last segment is not a number
        // throws NumberFormatException. selection and selectionArgs are not used.
        long commandId = Long.parseLong(uri.getLastPathSegment());
        int affected;
        //From the database
        databaseHolder.database = databaseHolder.dbHelper.getWritableDatabase();
        String whereClause = "_id=" + commandId;
        // Returns the number of rows removed, which is 0 when no row has that id.
        affected = databaseHolder.database.delete("commands", whereClause, null);
        return affected;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in -1;
        // NewCommandActivity reads this as a failed save.
        long inserted = databaseHolder.database.insert("commands", null,values);
        return ContentUris.withAppendedId(CONTENT_URI, inserted);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        //If uri points to all commands
        if (uriMatcher.match(uri) == COMMANDS) {
            // The caller's projection, selection and sort order are ignored; the table is read
            // with fixed columns in storage order.
            databaseHolder.database = databaseHolder.dbHelper.getReadableDatabase();

            //Query
            cursor = databaseHolder.database.query("commands",
                    new String[]{"_id", "name", "command"},
                    null, null, null, null, null, null);

            // moveToFirst returns false on an empty result, and the cursor is still returned.
            if (cursor != null)
                cursor.moveToFirst();
        }
        else if (uriMatcher.match(uri) == COMMAND_ID) {
            long commandId = Long.parseLong(uri.getLastPathSegment());
            databaseHolder.database = databaseHolder.dbHelper.getReadableDatabase();

            //Query
            cursor = databaseHolder.database.query("commands",
                    new String[]{"_id", "name", "command", "num_params", "info"},
                    "_id="+commandId, null, null, null, null, null);

            if (cursor != null) cursor.moveToFirst();
        }
        // A URI matching neither pattern returns null.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long commandId = Long.parseLong(uri.getLastPathSegment());
        String whereClause = "_id=" + commandId;
        // Returns the number of rows changed; 0 means no row had that id.
        return databaseHolder.database.update("commands", values, whereClause, null);
    }
}
