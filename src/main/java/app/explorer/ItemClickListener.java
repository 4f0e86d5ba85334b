/*
 * Forwards a click on a row's icon to the parent ListView as an item click at the stored position,
 * with row id -1. parent must be a ListView, or the cast throws ClassCastException.
 */
package app.explorer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public final class ItemClickListener implements android.view.View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		((ListView) parent).performItemClick(parent, position, -1L);
	}

	public final ViewGroup parent;
	public final int position;

	public ItemClickListener(ViewGroup parent, int position)
	{
		this.parent = parent;
		this.position = position;
	}
}
