package com.talletec.android.tsllib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps a growing list of items and asks the subclass for the next page when the last row is
 * drawn; it is its own PageLoadListener, so onPageLoaded appends that page.
 */
public abstract class PagingAdapter<ContentType> extends BaseAdapter implements PageLoadListener<ContentType> {

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<ContentType> items;

    private boolean loading = false;
    private boolean finished = false;
    private PagingStateListener listener;

    /**
     * Construct the paging adapter.
     */
    public PagingAdapter(final Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ContentType getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        // Only the final row can start a load, and never once setFinished(true) has been set.
        final boolean shouldLoadMore = (position == getCount()-1 && !finished);
        // The loading flag makes repeated draws of the last row start only one load until
        // onPageLoaded or dispatchLoading(false) clears it.
        if(shouldLoadMore && !loading) {
            loading = true;

            if(listener != null) {
                listener.onLoadingChanged(PagingAdapter.this, true);
            }

            // The offset is the current item count, so with 20 items loaded the next page is asked
            // for from offset 20.
            loadMore(getCount(), this);
        }

        // A recycled view is reused unless the subclass rejects it for this row's view type; by
        // default every view is accepted.
        if(convertView == null || !canReuse(convertView, getItemViewType(position))) {
            convertView = createView(inflater, parent, getItemViewType(position));
        }

        bindView(position, convertView, items.get(position));
        return convertView;
    }

    protected boolean canReuse(View convertView, int itemViewType){
        return true;
    }

    protected Context getContext(){
        return context;
    }

    /**
     * Set a paging state listener. This will be called whenever a loading state has changed.
     */
    public void setListener(PagingStateListener listener){ this.listener = listener; }

    /**
     * Add new items to the adapter.
     */
    public void addItems(Collection<ContentType> items, boolean dispatch){
        this.items.addAll(items);

        if(dispatch) {
            notifyDataSetChanged();
        }
    }

    /**
     * Clear all items from the adapter.
     */
    public void clearItems(){
        items.clear();
        notifyDataSetInvalidated();
    }

    public void removeItem(int position)
    {
        // A position at or past the end is ignored, but observers are still notified; a negative
        // position is not checked.
        if(position < items.size())
        {
            items.remove(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Set finished state. This is the indicator that all data has been retrieved and loaded.
     */
    public void setFinished(boolean finished){
        this.finished = finished;
    }

    /**
     * The finished flag is stored before the items are added, so the redraw from
     * notifyDataSetChanged already sees it and will not ask for another page.
     */
    @Override
    public void onPageLoaded(boolean fromCache, boolean finished, ArrayList<ContentType> newItems) {
        setFinished(finished);

        // A null list still ends the loading state; only the redraw is skipped.
        if(newItems != null) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        dispatchLoading(PagingAdapter.this, false);
    }

    /**
     * Call this to indicate that new content is loading (or any other long running asynchronous task).
     */
    protected void startLoading(){
        dispatchLoading(PagingAdapter.this, true);
    }

    /**
     * Dispatch a loading state to the listener (if configured). This sets the overall loading status
     * of the adapter.
     */
    protected void dispatchLoading(PagingAdapter adapter, boolean loading){
        this.loading = loading;

        if(listener != null) {
            listener.onLoadingChanged(adapter, loading);
        }
    }

    /**
     * Determine if the adapter is loading.
     */
    public boolean isLoading(){
        return loading;
    }

    /**
     * Create a paged list view item.
     */
    protected abstract View createView(final LayoutInflater inflater, final ViewGroup parent, final int type);

    /**
     * Bind data to a list view item.
     */
    protected abstract void bindView(final int position, final View view, final ContentType item);

    /**
     * Load the next page of data. When the load is complete, dispatch the data back to the provided page
     * load listener.
     */
    protected abstract void loadMore(final int offset, final PageLoadListener listener);
}
