/*
 * Gives a TextView weighted TableRow layout params and a gravity in one call, so table cells stay
 * alike.
 */
package app.status;

import android.widget.TableRow;
import android.widget.TextView;

public final class TableCells {
  public static void applyLayoutParams(int width, int height, float weight, TextView view, int gravity) {
    view.setLayoutParams(new TableRow.LayoutParams(width, height, weight));
    view.setGravity(gravity);
  }
}
