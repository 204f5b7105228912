package com.valroto.android.foxadhd;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.talletec.android.tsllib.PagingAdapter;
import com.telly.groundy.CallbacksManager;

/**
 * Paging adapter tied to a set of group ids and a list view id; subclasses supply pause, resume
 * and clear.
 */
public abstract class AbstractContentList<ContentType> extends PagingAdapter<ContentType>
{
	private static final String TAG = AbstractContentList.class.getName();

	private final ContentServiceManagement.GroupIds groupIds;
	private CallbacksManager callbacksManager;
	private final TemporalVideoData.AssociatedListViewId associatedListViewId;
	private RepositionRequestListener repositionListener;
	private ListView listView;

	public AbstractContentList(Context context, ContentServiceManagement.GroupIds groupIds, TemporalVideoData.AssociatedListViewId associatedListViewId)
	{
		super(context);
		this.groupIds = groupIds;
		this.associatedListViewId = associatedListViewId;
	}

	/**
	 * Attaches a CallbacksManager to this list.
	 *
	 * @param manager the callback object
	 */
	public void setCallbacksManager(CallbacksManager manager)
	{
		this.callbacksManager = manager;
	}

	public CallbacksManager getCallbacksManager()
	{
		return this.callbacksManager;
	}

	/**
	 * Gets the group ids of this list.
	 *
	 * @return the group ids of this list
	 */
	public ContentServiceManagement.GroupIds getGroupIds()
	{
		return this.groupIds;
	}

	/**
	 * Asks the attached listener to move the list to position; with none attached it only logs an
	 * error.
	 */
	protected void requestReposition(int position)
	{
		if (repositionListener != null) {
			repositionListener.onReposition(position);
		} else {
			Log.e(TAG, "No RepositionRequestListener attached!!!");
		}
	}

	/**
	 * Sets the object which wants to know when the list wants to be repositioned in the parent layout.
	 *
	 * @param listener the listener to notify
	 */
	public void setRepositionListener(RepositionRequestListener listener)
	{
		this.repositionListener = listener;
	}


	/**
	 * Empty by default for subclasses to override.
	 */
	public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}


	/**
	 * Returns null until setListView is called.
	 */
	public ListView getListView2()
	{
		return listView;
	}

	public void setListView(ListView view)
	{
		this.listView = view;
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onContentChanged()
	{
	}

	abstract public void pause();

	abstract public void resume();

	abstract public void clear();

	/**
	 * An interface to be implemented by clients that want to know when the list wants to be repositioned in the parent layout.
	 */
	public interface RepositionRequestListener
	{
		void onReposition(int position);
	}

	public TemporalVideoData.AssociatedListViewId getAssociatedListViewId()
	{
		return this.associatedListViewId;
	}
}
