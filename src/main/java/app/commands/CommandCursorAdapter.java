/*
 * Binds rows of a cursor with name and command columns into list rows, showing both texts and a
 * terminal icon button. Each button's click listener carries that row's command text. newView only
 * inflates the layout given to the constructor, and bindView then fills it in. A recycled row
 * therefore gets fresh texts and a fresh listener on every bind.
 */
package app.commands;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.pelnenia.raspmanager.R;

import app.ui.ActionClickListener;

public class CommandCursorAdapter extends SimpleCursorAdapter {
    public final Context context;
    public final int layoutResId;

    public CommandCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, null, from, to, flags);
        this.context = context;
        this.layoutResId = layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView txtCmdName = view.findViewById(R.id.txtCmdName);
        TextView txtCmdCommand = view.findViewById(R.id.txtCmdCommand);
        ImageButton btnCmdSendTerminal = view.findViewById(R.id.btnCmdSendTerminal);

        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks a "name" or
        // "command" column.
        String cmdName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String cmdCommand = cursor.getString(cursor.getColumnIndexOrThrow("command"));

        txtCmdName.setText(cmdName);
        txtCmdCommand.setText(cmdCommand);
        btnCmdSendTerminal.setImageResource(R.drawable.drawer_terminal);

        // The command string is captured now, so the listener keeps this row's value even after
        // the view is rebound.
        btnCmdSendTerminal.setOnClickListener(new ActionClickListener(this, cmdCommand));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the list attaches the row itself; parent is still passed
        // so the layout params resolve.
        return inflater.inflate(layoutResId, parent, false);
    }
}
