/*
 * Keeps the chosen zip paths in a single list shared with StringListAdapter. The private
 * constructor passes that list to super and keeps the same reference, so addPath and removePath
 * change exactly what the rows show and then ask for a redraw.
 */
package com.obnenor.bkrestore.adp;

import java.util.ArrayList;
import java.util.List;

/**
 * The zip files chosen for flashing through recovery, one row per path, in the order added.
 */
public class FlashZipsAdapter extends StringListAdapter
{
	private List<String> paths;

	public FlashZipsAdapter()
	{
		this(new ArrayList<String>());
	}

	private FlashZipsAdapter(List<String> paths)
	{
		super(paths);
		this.paths = paths;
	}

	public void addPath(String path)
	{
		paths.add(path);
		notifyDataSetChanged();
	}

	public void removePath(int position)
	{
		// Removes by index, so a position outside the list throws IndexOutOfBoundsException.
		paths.remove(position);
		notifyDataSetChanged();
	}

	public List<String> getPaths()
	{
		// Returns the live list, not a copy; changes made through it do not notify the adapter.
		return paths;
	}
}
