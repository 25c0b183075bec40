/*
 * Flattens sections of rows into one ListView sequence, each section led by a header when it has
 * rows or showHeaderForEmptySection allows one. locate maps a flat position to its section and row
 * by walking the sections, and getCount, view types, enabled state and getView all depend on it;
 * subclasses supply the counts and the views.
 */
package com.belratix.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class TableViewAdapter extends BaseAdapter {

	protected abstract int getSections();

	protected abstract int getRows(int section);

	protected abstract View getHeader(int section, View convertView, ViewGroup parent);

	protected abstract View getView(int section, int row, View convertView, ViewGroup parent);

	protected boolean showHeaderForEmptySection(int section) {
		return false;
	}

	protected boolean hasHeader(int section) {
		return getRows(section) > 0 || showHeaderForEmptySection(section);
	}

	// {section, row}; row -1 is the section's header, null when position is past the end
	protected int[] locate(int position) {
		// Sections with 2 and 0 rows, only the first with a header, give position 0 the header, 1
		// and 2 the rows, and 3 null.
		int sections = getSections();
		for (int section = 0; section < sections; section++) {
			if (hasHeader(section)) {
				if (position == 0) {
					return new int[] { section, -1 };
				}
				position--;
			}
			int rows = getRows(section);
			if (position < rows) {
				return new int[] { section, position };
			}
			position -= rows;
		}
		return null;
	}

	public int getCount() {
		int count = 0;
		int sections = getSections();
		for (int section = 0; section < sections; section++) {
			if (hasHeader(section)) {
				count++;
			}
			count += getRows(section);
		}
		return count;
	}

	public Object getItem(int position) {
		return locate(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// headers and rows of each section are recycled only among their own kind
	@Override
	public int getViewTypeCount() {
		// Two types per section, header and row; at least one for a table without sections.
		return Math.max(1, getSections() * 2);
	}

	@Override
	public int getItemViewType(int position) {
		int[] loc = locate(position);
		if (loc == null) {
			return IGNORE_ITEM_VIEW_TYPE;
		}
		// Section 1's header gets type 2 and its rows type 3.
		return loc[0] * 2 + (loc[1] < 0 ? 0 : 1);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		int[] loc = locate(position);
		// Headers are not clickable; only rows are enabled.
		return loc != null && loc[1] >= 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] loc = locate(position);
		// Expects a position below getCount, since locate returns null past the end.
		if (loc[1] < 0) {
			return getHeader(loc[0], convertView, parent);
		}
		return getView(loc[0], loc[1], convertView, parent);
	}
}
