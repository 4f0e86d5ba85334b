package app.ui2;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public final class ToastHelper
{
    /**
     * messageId is resolved through the view's resources, and the toast is shown on context.
     */
    public static void showToast (final View view, final int messageId, final Context context, final int msgLength)
    {
        Toast.makeText (context, view
                .getResources ().getString (messageId), msgLength).show ();
    }
}
