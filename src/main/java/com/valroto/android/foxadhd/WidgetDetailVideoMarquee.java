package com.valroto.android.foxadhd;

import android.content.Context;
import android.util.AttributeSet;

import com.valroto.android.foxadhd.data.json.StandardizedDataItem;

/**
 * Detail frame holding a video marquee; a new marquee is built each time content is set.
 */
public class WidgetDetailVideoMarquee extends WidgetDetailWrapper {
    private WidgetListItemVideoMarquee marquee;
    private OnClickListener clickListener;

    public WidgetDetailVideoMarquee(Context context) {
        super(context);
    }

    public WidgetDetailVideoMarquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetDetailVideoMarquee(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the listener to be called when the image or the play button is clicked
     */
    public void setListeners(OnClickListener listener) {
        this.clickListener = listener;

        // Before any content is set there is no marquee yet; the stored listener is applied when
        // one is created.
        if (marquee != null) {
            marquee.setOnImageClickListener(this.clickListener);
            marquee.setOverlaidPlayButtonOnClickListener(this.clickListener);
        }
    }

    /**
     * Create a new marquee for the item and show it as content
     */
    @Override
    public void setContent(StandardizedDataItem item) {
        super.setContent(item);

        marquee = new WidgetListItemVideoMarquee(getContext());
        // A stored listener is attached to the image and the play button of the new marquee.
        marquee.setOnImageClickListener(this.clickListener);
        marquee.setOverlaidPlayButtonOnClickListener(this.clickListener);
        marquee.setTitle(FoxAdhdUtils.formatTitle(item.title));
        setContentView(marquee);
    }

    public WidgetListItemVideoMarquee getMarquee() {
        return marquee;
    }


}
