package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import app.explorer.ExplorerEntry;

/**
 * Shared helpers: file names and opening, explorer selection, the ad request. The app's hidden
 * strings (byteTable, encodedKey) are not part of this build: their helpers return null.
 */
public final class FileUtils {

    public static final byte[] byteTable = new byte[0];
    public static final byte[] encodedKey = new byte[0];

    /** Hidden string helper: its data is not part of this build, so it returns null. */
    public static String xorBytes(byte[] table, String key) {
        return null;
    }

    /** Hidden key helper: its data is not part of this build, so it returns null. */
    public static String decodeKey(byte[] data, String passphrase) throws IOException {
        return null;
    }

    public static AdRequest buildRequestConfiguration() {
        return new AdRequest.Builder().build();
    }

    /** Unselects every entry. */
    public static void clearFlags(Vector<ExplorerEntry> entries) {
        for (ExplorerEntry entry : entries) {
            entry.selected = false;
        }
    }

    /** The lower-case text after the last dot of a file name, or "" when it has none. */
    public static String getFileExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Opens a local file in the app the system picks for its type. */
    public static void openFile(Context context, File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(file.getName()));
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("RASPMANAGER", "No application opens " + file.getName());
        }
    }
}
