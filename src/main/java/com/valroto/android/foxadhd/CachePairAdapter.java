/*
 * Turns pages of cache items into list rows. Consecutive gifs share a row two at a time, each
 * comment gets its own message row, and a tapped gif is shown alone in a detail row. loadPage
 * either requests a cache page directly or, under the FRIENDS filter, first asks Gigya for the
 * user's friends, stores their ids in the session and then requests the facebook cache list. Both
 * paths end in buildPairs, which records every received item by id and passes the built rows to
 * onPageLoaded. The selection fields are written by the click listener and read by getItemViewType
 * and bindView, and clearItems resets them together with the id map.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valroto.android.foxadhd.callbacks.CallbackDownloadJsonCache;
import com.valroto.android.foxadhd.callbacks.CallbackJsonCacheFacebook;
import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.ContentServiceManagement;
import com.valroto.android.foxadhd.data.TemporalVideoData;
import com.valroto.android.foxadhd.data.json.StandardizedDataCacheItemPair;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.valroto.android.foxadhd.data.json.StandardizedDataList;
import com.gigya.socialize.GSArray;
import com.gigya.socialize.GSKeyNotFoundException;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.talletec.android.tsllib.PageLoadListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Cache list adapter that displays 2 gifs per row.  Tapping one of them expands it into a single gif row.
 */
public class CachePairAdapter extends SortableListAdapter<StandardizedDataCacheItemPair> {
    private static final String TAG = CachePairAdapter.class.getName();

    /**
     * Row whose gif is expanded, or -1 when none is; getItemViewType compares each position with
     * it, so only one row can be expanded at a time.
     */
    private int selectedPosition = -1;
    /**
     * Which half of the selected pair is expanded: 0 shows item1 and any other value shows item2
     * in bindView.
     */
    private int selectedSlot = -1;
    /**
     * Every item received so far, keyed by id. Its size is the next server offset in loadMore, so
     * duplicate ids overwrite each other and are counted once.
     */
    private final SparseArray<StandardizedDataItem> itemsById = new SparseArray<StandardizedDataItem>();
    private final WidgetDetailWrapper.UserActionListener userActionListener;
    /**
     * Chooses the data source in loadPage; changed only through setFilter.
     */
    private ContentFilter filter = ContentFilter.ALL;

    /**
     * Creates a new list adapter for the cache pair data.
     *
     * @param context      the context.
     * @param groupIds the endpoint to populate the list with.
     */
    public CachePairAdapter(Context context, ContentServiceManagement.GroupIds groupIds, WidgetDetailWrapper.UserActionListener userActionListener) {
        super(context, groupIds, TemporalVideoData.AssociatedListViewId.NO_ASSOCIATED_LIST_ID);
        this.userActionListener = userActionListener;
        // The first page is requested as soon as the adapter is built; pause and resume are
        // no-ops, so this and clear are the ways loading starts.
        loadPage(0);
    }

    @Override
    public void pause() {
        // do nothing.
    }

    @Override
    public void resume() {
        // do nothing.
    }

    @Override
    public void clear() {
        // Drops the rows, the selection and the id map, then tells the list its old rows are gone
        // before the first page is fetched again.
        clearItems();
        notifyDataSetInvalidated();
        loadPage(0);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Type 0 is a gif pair, 1 an expanded gif and 2 a message. The tag set on each view is
        // what canReuse checks and what bindView reads back.
        View view;
        switch (viewType) {
            case 0: {
                view = inflater.inflate(R.layout.list_item_cache_pair, parent, false);
                PairViewHolder holder = new PairViewHolder((WidgetWebViewCustomClickable) view.findViewById(R.id.webview1), (WidgetWebViewCustomClickable) view.findViewById(R.id.webview2));
                // Each web view gets its own listener carrying its slot, so a tap knows which half
                // of the pair was chosen.
                holder.firstWebView.setOnClickListener(new ItemClickListener(holder, 0));
                holder.secondWebView.setOnClickListener(new ItemClickListener(holder, 1));
                holder.firstWebView.setBackgroundColor(Color.TRANSPARENT);
                holder.firstWebView.setBackgroundResource(R.drawable.empty_image_background);
                holder.secondWebView.setBackgroundColor(Color.TRANSPARENT);
                holder.secondWebView.setBackgroundResource(R.drawable.empty_image_background);
                view.setTag(holder);
            } break;
            case 1: {
                view = inflater.inflate(R.layout.list_item_gif, parent, false);
                WidgetDetailGif child = (WidgetDetailGif) view.findViewById(R.id.gif);
                child.setOnUserActionListener(userActionListener);
                // The detail gif forwards user actions to the listener given to the constructor.
                view.setTag(new GifViewHolder(child));
            } break;
            case 2: {
                view = inflater.inflate(R.layout.list_item_cache_message, parent, false);
                // For message rows the tag is the TextView itself rather than a holder object.
                view.setTag(view.findViewById(R.id.text));
            } break;
            default:
                throw new UnsupportedOperationException("View type not supported");
        }
        return view;
    }

    @Override
    protected void bindView(int position, View view, StandardizedDataCacheItemPair item) {
        switch (getItemViewType(position)) {
            case 0:
                PairViewHolder holder = (PairViewHolder) view.getTag();
                // Both views are blanked before the new URLs are set, so a reused row starts from
                // an empty page instead of the gifs it showed last.
                holder.firstWebView.loadBlankPage();
                holder.secondWebView.loadBlankPage();
                holder.firstWebView.setGifURL(item.item1.imageUrl);
                if (item.item2 != null) {
                    holder.secondWebView.setVisibility(View.VISIBLE);
                    holder.secondWebView.setGifURL(item.item2.imageUrl);
                } else {
                    // INVISIBLE rather than GONE keeps the second view's space in the layout for a
                    // row with a single gif.
                    holder.secondWebView.setVisibility(View.INVISIBLE);
                }
                // Stored on every bind because views are reused; the click listeners read it to
                // find the row they now belong to.
                holder.position = position;
                break;
            case 1:
                GifViewHolder gifHolder = (GifViewHolder) view.getTag();
                // The expanded row shows whichever half of the pair was tapped.
                StandardizedDataItem content = selectedSlot == 0 ? item.item1 : item.item2;
                gifHolder.gif.setContent(content);
                break;
            case 2:
                TextView messageHolder = (TextView) view.getTag();
                if (item.item1.message != null) {
                    String message;
                    try {
                        // Messages arrive URL-encoded. If decoding throws, the raw text is shown
                        // instead.
                        message = URLDecoder.decode(item.item1.message, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        message = item.item1.message;
                    }
                    if (message.length() > 0) {
                        SpannableStringBuilder styledMessage = new SpannableStringBuilder(message);
                        int backgroundColor;
                        // Even positions are blue, odd multiples of 3 are green, and everything
                        // else is pink. For example, 6 is blue because the even test comes first,
                        // 9 is green, and 1, 5 and 7 are pink.
                        if (position % 2 == 0) {
                            backgroundColor = getContext().getResources().getColor(R.color.cache_message_blue);
                        } else if (position % 3 == 0) {
                            backgroundColor = getContext().getResources().getColor(R.color.cache_message_green);
                        } else {
                            backgroundColor = getContext().getResources().getColor(R.color.cache_message_pink);
                        }
                        styledMessage.setSpan(new BackgroundColorSpan(backgroundColor), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        messageHolder.setText(styledMessage);
                    } else {
                        // A message that decodes to an empty string shows "...", while a null
                        // message shows "(^_^)".
                        messageHolder.setText("...");
                    }
                } else {
                    messageHolder.setText("(^_^)");
                }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values getItemViewType can return.
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // only rows showing a gif pair can be clicked.
        return getItemViewType(position) == 0;
    }

    @Override
    public int getItemViewType(int position) {
        StandardizedDataCacheItemPair item = getItem(position);
        // A gif row is type 0 unless it is the selected row. With selectedPosition 4, row 4
        // returns 1 and every other gif row returns 0. Comment rows are always 2.
        switch (item.itemType) {
            case CACHE_GIF:
                return selectedPosition != position ? 0 : 1;
            case CACHE_COMMENT:
                return 2;
            default:
                throw new UnsupportedOperationException("cache only support gifs or messages");
        }
    }

    @Override
    protected boolean canReuse(View view, int targetViewType) {
        // A row changes between types 0 and 1 when it is selected, so a recycled view is only
        // reused if its tag holder matches the target type.
        if (view == null) {
            return false;
        }
        Object holder = view.getTag();
        switch (targetViewType) {
            case 0: return holder instanceof PairViewHolder;
            case 1: return holder instanceof GifViewHolder;
            case 2: return holder instanceof TextView;
            // Types other than 0, 1 and 2 accept any view.
            default: return true;
        }
    }

    @Override
    protected void loadMore(int offset, PageLoadListener callback) {
        // Logs a warning whenever the row count is a multiple of 100.
        if (getCount() % 100 == 0) Log.w(TAG, "Large data list warning: " + getCount());
        // The server counts its offset in items, and paired gifs make rows fewer than items, so the
        // next offset is the number of items fetched (each is kept by id).
        loadPage(itemsById.size());
    }

    @Override
    public void clearItems() {
        // Besides the rows, the id map and the selection are cleared, so offsets restart at 0 and
        // no stale row stays expanded.
        super.clearItems();
        itemsById.clear();
        selectedPosition = -1;
        selectedSlot = -1;
    }

    @Override
    protected void loadPage(int offset) {
        // startLoading is only signalled for the first page; later pages come through loadMore.
        if (offset == 0) {
            startLoading();
        }
        if (filter == ContentFilter.FRIENDS) {
            // The friends path looks up the current session username with Gigya before any content
            // is requested.
            fetchFriends(UserSession.getInstance().getUsername(), offset);
        } else {
            // Asks for 10 cache items at the given item offset with the current sort; the reply
            // arrives in cacheCallback.
            ContentManagement.getJsonList(getContext(), getCallbacksManager(), ContentServiceManagement.RequestType.CACHE, ContentServiceManagement.GroupIds.CACHE, 0L, 10, getSortType(), offset, cacheCallback);
        }
    }

    /**
     * A success becomes rows through buildPairs. A failure and a cancellation are handled alike
     * and report a failed page with no rows.
     */
    final CallbackDownloadJsonCache cacheCallback = new CallbackDownloadJsonCache() {
        @Override
        public void onReceiveCacheSuccess(String url, int requestId, StandardizedDataList results) {
            buildPairs(results, false);
        }

        @Override
        public void onReceiveCacheFailed(String url, int requestId) {
            Log.v(TAG, "download cache json failed");
            onPageLoaded(false, false, null);
        }

        @Override
        public void onReceiveCacheCancelled(String url, int requestId) {
            Log.v(TAG, "download cache json failed");
            onPageLoaded(false, false, null);
        }
    };

    //region facebook friends
    private void fetchFriends(final String uid, final int offset) {
        // A new GSAPI is created for each lookup, using the API key from the app's string
        // resources.
        GSAPI gigya = new GSAPI(getContext().getString(R.string.gigya_api_key), getContext());
        GSObject params = new GSObject();
        params.put("UID", uid);
        // The friend list is requested for the given uid; the content request is only made inside
        // this response handler.
        gigya.sendRequest("socialize.getFriendsInfo", params, true, new GSResponseListener() {
            @Override
            public void onGSResponse(String method, GSResponse response, Object context) {
                if (response.getErrorCode() == 0) {
                    HashSet<String> uids = new HashSet<String>();
                    try {
                        // A missing "friends" array gives null here, and the loop's null check
                        // then leaves the id set empty.
                        GSArray friends = response.getArray("friends", null);
                        for (int i = 0; friends != null && i < friends.length(); i++) {
                            GSObject friend = friends.getObject(i);
                            GSArray identities = friend.getArray("identities");
                            // Every identity's providerUID is collected. The set merges ids
                            // repeated across friends.
                            for (int j = 0; j < identities.length(); j++) {
                                GSObject identity = identities.getObject(j);
                                uids.add(identity.getString("providerUID"));
                            }
                        }
                        UserSession session = UserSession.getInstance();
                        // only save if both data and login is the same.
                        if (session.isProfileLoaded() && session.getUsername().equals(uid)) {
                            session.setFriends(uids);
                        }
                    } catch (GSKeyNotFoundException e) {
                        // A parse failure is only logged; the facebook list is still requested
                        // below.
                        Log.e(TAG, "Failed to parse friends response. Response structure unknown.", e);
                    }
                } else {
                    Log.e(TAG, String.format("Failed to receive friends. %d %s. %s", response.getErrorCode(), response.getErrorMessage(), response.getErrorDetails()));
                }
                // Runs whether or not the friend lookup succeeded, asking for up to 100 items from
                // offset 0 with the current sort.
                ContentManagement.getFacebookCacheList(getContext(), getCallbacksManager(), ContentServiceManagement.GroupIds.CACHE, 0L, 100, getSortType(), 0, facebookCallback);
            }
        }, null);
    }

    final CallbackJsonCacheFacebook facebookCallback = new CallbackJsonCacheFacebook() {

        @Override
        public void onReceiveCacheSuccess(String url, int requestId, StandardizedDataList results) {
            // Facebook results are built with isFacebook set, which changes the flag passed to
            // onPageLoaded.
            buildPairs(results, true);
        }

        @Override
        public void onReceiveCacheFailed(String url, int requestId) {
            Log.v(TAG, "download cache json failed");
            onPageLoaded(false, false, null);
        }

        @Override
        public void onReceiveCacheCancelled(String url, int requestId) {
            Log.v(TAG, "download cache json failed");
            onPageLoaded(false, false, null);
        }

    };
    //endregion

    private void buildPairs(StandardizedDataList results, boolean isFacebook) {
        // Walks the results once, and each gif takes the next item as its partner when that item
        // is also a gif. For example, gif, gif, comment, gif gives three rows: [gif, gif],
        // [comment], [gif]. Likewise gif, comment, gif gives [gif], [comment], [gif].
        Log.v(TAG, "download cache " + results.size());
        ArrayList<StandardizedDataCacheItemPair> items = new ArrayList<StandardizedDataCacheItemPair>();
        final int resultsSize = results.size();
        for (int i = 0; i < resultsSize; ++i) {
            StandardizedDataItem result = results.get(i);
            itemsById.put(result.id, result);
            switch (result.contentType) {
                case CACHE_GIF:
                    StandardizedDataCacheItemPair pair = new StandardizedDataCacheItemPair();
                    pair.item1 = result;
                    pair.itemType = result.contentType;
                    if (i + 1 < resultsSize) {
                        StandardizedDataItem nextResult = results.get(i + 1);
                        // The next item is recorded here even when it is not paired; it is put
                        // again under the same id when the loop reaches it, so the map size is
                        // unchanged.
                        itemsById.put(nextResult.id, nextResult);
                        if (nextResult.contentType == StandardizedDataItem.ContentType.CACHE_GIF) {
                            pair.item2 = nextResult;
                            // Skips the partner so it does not also start a row of its own.
                            i++;
                        }
                    }
                    items.add(pair);
                    break;
                case CACHE_COMMENT:
                    pair = new StandardizedDataCacheItemPair();
                    pair.item1 = result;
                    pair.itemType = result.contentType;
                    items.add(pair);
                    break;
                default:
                    // Any content type other than gif or comment aborts the whole page.
                    throw new UnsupportedOperationException("unsupported content type specified in data");
            }
        }
        if (isFacebook) {
            // Facebook pages always pass true as the second argument. Cache pages pass true only
            // when the server returned no items.
            onPageLoaded(true, true, items);
        } else {
            onPageLoaded(true, results.size() == 0, items);
        }
    }

    /**
     * Sets the selected position and requests a reposition.
     */
    private class ItemClickListener implements View.OnClickListener {
        private final PairViewHolder holder;
        private final int slot;

        public ItemClickListener(PairViewHolder holder, int slot) {
            this.holder = holder;
            this.slot = slot;
        }

        @Override
        public void onClick(View view) {
            // holder.position was set by the last bindView of this view, so the tap applies to the
            // row the view is currently showing.
            StandardizedDataCacheItemPair item = getItem(holder.position);
            // ignore if no gif is there.
            if (slot == 0 && item.item1 == null || slot == 1 && item.item2 == null) {
                return;
            }
            selectedPosition = holder.position;
            selectedSlot = slot;
            // Re-running the adapter makes the tapped row report type 1 and be rebound as a detail
            // gif, while any previously expanded row goes back to type 0.
            notifyDataSetChanged();
            Log.v(TAG, String.format("count %d, reposition %d", getCount(), selectedPosition));
            // The newly expanded row is passed to requestReposition.
            requestReposition(selectedPosition);
        }
    }

    /**
     * Holds the two gif views of a pair row.
     */
    private class PairViewHolder {
        private final WidgetWebViewCustomClickable firstWebView;
        private final WidgetWebViewCustomClickable secondWebView;

        /**
         * Rewritten on each bind, so it always names the row currently shown by this reused view.
         */
        public int position;

        public PairViewHolder(WidgetWebViewCustomClickable firstWebView, WidgetWebViewCustomClickable secondWebView) {
            this.firstWebView = firstWebView;
            this.secondWebView = secondWebView;
        }
    }

    /**
     * Tag for type 1 views; canReuse tells it apart from the pair holder.
     */
    private static class GifViewHolder {
        final WidgetDetailGif gif;

        public GifViewHolder(WidgetDetailGif gif) {
            this.gif = gif;
        }
    }

    //region filter
    public void setFilter(ContentFilter filter) {
        // Switching the source drops the rows, the selection and the id map, then loads the first
        // page from the new source.
        this.filter = filter;
        clearItems();
        loadPage(0);
    }

    /**
     * ALL pages through the cache list; FRIENDS goes through the friend lookup and the facebook
     * cache list.
     */
    public enum ContentFilter {
        ALL,
        FRIENDS
    }
    //endregion
}
