/*
 * Carries out a user's actions on one content item. Like and comment changes are applied to the
 * item's own fields, likes are also sent to ContentManagement.setLike, and sharing picks a GIF
 * dialog or plain text by content type. Both permission checks pass only when UserSession has a
 * loaded profile; otherwise they show a login prompt popup at the anchor view, wired to the given
 * click listener, and return false.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.valroto.android.foxadhd.data.ContentManagement;
import com.valroto.android.foxadhd.data.json.DataComment;
import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

/** Implements a simple WidgetDetailWrapper.UserActionListener for updating local data model and
 * widget contents */
class ItemActionHandler implements WidgetDetailWrapper.UserActionListener
{
	private final Context context;
	private final FragmentManager fragmentManager;
	private final View.OnClickListener clickListener;
	private final View anchorView;

	public ItemActionHandler(Context context, FragmentManager fragmentManager, View anchorView,
			View.OnClickListener clickListener)
	{
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.anchorView = anchorView;
		this.clickListener = clickListener;
	}

	@Override
	public void setLiked(StandardizedDataItem data, boolean liked)
	{
		// The count never drops below zero: unliking at 0 leaves it at 0, though setLike is still
		// called with false.
		if (liked) {
			data.likes++;
		} else if (data.likes > 0) {
			data.likes--;
		}
		ContentManagement.setLike(context, data.contentType, data.id, liked);
	}

	/**
	 * Determines whether the user can toggle likes on this content
	 * @param data the content
	 * @return true if user can manage likes
	 */
	@Override
	public boolean canToggleLike(StandardizedDataItem data)
	{
		boolean can = UserSession.getInstance().isProfileLoaded();
		if (!can) {
			FoxAdhdUtils.showPopup(context, anchorView, context.getString(R.string.login_first_like), clickListener);
		}

		return can;
	}

	@Override
	public boolean canComment(StandardizedDataItem data)
	{
		boolean can = UserSession.getInstance().isProfileLoaded();
		if (!can) {
			FoxAdhdUtils.showPopup(context, anchorView, context.getString(R.string.login_first_comment), clickListener);
		}

		return can;
	}

	@Override
	public void onCommentPosted(StandardizedDataItem data, String comment)
	{
		UserSession session = UserSession.getInstance();
		// The new comment is only appended to the item's local list, stamped with the current
		// session's display name, user id and avatar id.
		data.comments.add(new DataComment(data.id, session.getDisplayName(), session.getUserId(), session.getAvatarId(), comment));
	}

	@Override
	public void onShare(StandardizedDataItem data)
	{
		// GIF and CACHE_GIF items share their image URL and bitlyUrl through a dialog; all other
		// types share just bitlyUrl as text.
		switch (data.contentType) {
			case CACHE_GIF:
			case GIF:
				FoxAdhdUtils.showShareGifDialog(context, fragmentManager, data.imageUrl, data.bitlyUrl);
				break;

			default:
				FoxAdhdUtils.shareText(context, data.bitlyUrl);
		}
	}
}
