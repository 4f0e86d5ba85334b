/*
 * Gets and sets a view's text through ViewSupport.CharSequenceViewTagHelper, with a minimum and a
 * deprecated API level. Changes are detected with TextUtils.equals, so two nulls or equal-content
 * sequences count as unchanged.
 */
package app.view;

import android.text.TextUtils;
import android.view.View;

public class CharSequenceViewTagApi extends ViewSupport.ViewTagSpec {
  public CharSequenceViewTagApi(int key, Class type, int minApi, int deprecatedApi) {
    super(key, type, minApi, deprecatedApi);
  }

  @Override
  public Object getValue(View view) {
    return ViewSupport.CharSequenceViewTagHelper.getText(view);
  }

  @Override
  public void setValue(View view, Object value) {
    ViewSupport.CharSequenceViewTagHelper.setText(view, (CharSequence) value);
  }

  @Override
  public boolean hasChanged(Object first, Object second) {
    return !TextUtils.equals((CharSequence) first, (CharSequence) second);
  }
}
