package app.ui;

import android.database.Cursor;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.pelnenia.raspmanager.MainActivity;

/**
 * The toolbar spinner's list of stored connections: one row per connection, showing its name.
 */
public class ConnectionsCursorAdapter extends SimpleCursorAdapter {

    public ConnectionsCursorAdapter(MainActivity activity, Cursor cursor) {
        super(activity, android.R.layout.simple_spinner_item, cursor, new String[]{"name"},
                new int[]{android.R.id.text1}, 0);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
