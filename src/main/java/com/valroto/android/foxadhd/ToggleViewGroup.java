/*
 * Keeps a group of views in which a click on a selectable member selects that member alone. An
 * optional toggle view shows or hides every member at once. Registered click listeners hear every
 * member click, selectable or not.
 */
package com.valroto.android.foxadhd;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.HashSet;

public class ToggleViewGroup implements OnClickListener {
	private final ArrayList<View> views = new ArrayList<View>();
	private final HashSet<OnClickListener> clickListeners = new HashSet<OnClickListener>();
	private View toggleView;
	private boolean expanded = true;
	private final SparseBooleanArray selectableById = new SparseBooleanArray();

	public void addView(View view)
	{
		addSelectableView(view, true);
	}

	/**
	 * The group becomes the view's click listener, replacing any earlier one, and the view is
	 * shown or hidden to match the current expanded state.
	 */
	public void addSelectableView(View view, boolean selectable)
	{
		views.add(view);
		// Selectability is keyed by view id, so views sharing an id share one flag, the last one
		// set.
		selectableById.put(view.getId(), selectable);
		view.setOnClickListener(this);
		setExpanded(expanded);
	}

	@Override
	public void onClick(View v)
	{
		int clickedId = v.getId();
		// Ids never added read as not selectable, leaving the selection unchanged.
		if (selectableById.get(clickedId)) {
			for (View view : views) {
				view.setSelected(view.getId() == clickedId);
			}
		}
		for (OnClickListener l : clickListeners) {
			l.onClick(v);
		}
	}

	public void addClickListener(OnClickListener l)
	{
		clickListeners.add(l);
	}

	public void setExpanded(boolean expanded)
	{
		for (View view : views) {
			view.setVisibility(expanded ? View.VISIBLE : View.GONE);
			view.invalidate();
		}
		this.expanded = expanded;
		if (toggleView != null) {
			toggleView.setSelected(expanded);
		}
	}

	public void setToggleView(View toggleView)
	{
		this.toggleView = toggleView;
		toggleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setExpanded(!expanded);
				v.setSelected(expanded);
			}
		});
		toggleView.setSelected(expanded);
	}

	public void selectView(int viewId)
	{
		for (View view : views) {
			view.setSelected(view.getId() == viewId);
		}
	}

	/**
	 * Returns the first selected member in the order added, or -1 when none is selected.
	 */
	public int getSelectedId()
	{
		for (View view : views) {
			if (view.isSelected()) {
				return view.getId();
			}
		}
		return -1;
	}

	public boolean isExpanded()
	{
		// With no toggle view the group counts as expanded; otherwise the toggle view's selected
		// state is read.
		return toggleView == null || toggleView.isSelected();
	}
}
