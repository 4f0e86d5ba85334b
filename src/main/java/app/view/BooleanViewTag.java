/*
 * Reads and writes a view's Boolean value through ViewSupport.ViewTagApi. hasChanged reports a
 * change whenever the inherited booleansEqual returns false for the two values.
 */
package app.view;

import android.view.View;

public class BooleanViewTag extends ViewSupport.ViewTagSpec {
  public BooleanViewTag(int key, Class type, int minApi) {
    super(key, type, minApi);
  }

  @Override
  public Object getValue(View view) {
    return ViewSupport.ViewTagApi.getBooleanValue(view);
  }

  @Override
  public void setValue(View view, Object value) {
    ViewSupport.ViewTagApi.setBooleanValue(view, (Boolean) value);
  }

  @Override
  public boolean hasChanged(Object first, Object second) {
    return !booleansEqual((Boolean) first, (Boolean) second);
  }
}
