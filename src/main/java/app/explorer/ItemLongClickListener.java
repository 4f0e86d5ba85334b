/*
 * Routes a long press on an explorer row to ExplorerFragment: id 0 toggles the local selection at
 * that position, and any other id toggles the remote one.
 */
package app.explorer;

import android.view.View;
import android.widget.AdapterView;

// Long click selects and deselects items
public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{

	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long rowId)
	{
		  // Returning true marks the long press as consumed, so the list does not also treat it as
		  // an ordinary click.
		  switch (id) 
	      {
	        // Local long click
	        case 0: 
	        	explorer.toggleLocalSelection(position);
	        
	        	return true;

	        // Remote long click
	        default: 
	          	explorer.toggleRemoteSelection(position);
	          
	          	return true;
	      }
	}
	  
    public final int id;
    public final ExplorerFragment explorer;

	public ItemLongClickListener(ExplorerFragment explorerFragment, int id)
	{
		this.id = id;
		explorer = explorerFragment;
	}
}
