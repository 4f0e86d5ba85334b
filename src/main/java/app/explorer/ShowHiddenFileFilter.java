package app.explorer;

import java.io.File;
import java.io.FileFilter;

public final class ShowHiddenFileFilter implements FileFilter
{

    // Only include the file if it isn't hidden or if the user wishes to display hidden files (boolean showHidden)
	@Override
	public final boolean accept(File file)
	{
		boolean include;
		// showHidden is read on each call, so toggling it changes the next listing without
		// building a new filter.
		if (!file.isHidden() || explorer.showHidden)
		{
			include = true;
		} else
		{
			include = false;
		}
		return include;
	}
	
    public final ExplorerFragment explorer;
	
	public ShowHiddenFileFilter(ExplorerFragment explorerFragment)
	{
		explorer = explorerFragment;
	}
}
