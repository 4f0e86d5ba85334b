/*
 * Reads and writes a view's text value through ViewSupport.ViewTagApi. hasChanged uses
 * TextUtils.equals, which treats two nulls as equal and otherwise compares content rather than
 * identity.
 */
package app.view;

import android.text.TextUtils;
import android.view.View;

public class CharSequenceViewTag extends ViewSupport.ViewTagSpec {
  public CharSequenceViewTag(int key, Class type, int minApi, int deprecatedApi) {
    super(key, type, minApi, deprecatedApi);
  }

  @Override
  public Object getValue(View view) {
    return ViewSupport.ViewTagApi.getTextValue(view);
  }

  @Override
  public void setValue(View view, Object value) {
    ViewSupport.ViewTagApi.setTextValue(view, (CharSequence) value);
  }

  @Override
  public boolean hasChanged(Object first, Object second) {
    return !TextUtils.equals((CharSequence) first, (CharSequence) second);
  }
}
