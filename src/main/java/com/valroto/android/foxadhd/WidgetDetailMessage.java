/*
 * Shows a text message item in the shared detail wrapper and URL-decodes the message before
 * display. setTextBackgroundColor works on the text already shown. It therefore takes effect only
 * after setContent, and the next setContent replaces that text without the background.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.valroto.android.foxadhd.data.json.StandardizedDataItem;
import com.talletec.android.tsllib.CustomFontTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WidgetDetailMessage extends WidgetDetailWrapper {
    private CustomFontTextView messageText;

    public WidgetDetailMessage(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public WidgetDetailMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public WidgetDetailMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        // Inflated against the content frame for layout parameters but not attached;
        // setContentView adds it.
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_cache_message, getContentFrame(), false);

        messageText = (CustomFontTextView) contentView.findViewById(R.id.text);
        setContentView(contentView);
    }

    @Override
    public void setContent(StandardizedDataItem item) {
        super.setContent(item);

        String str;
        try {
            // URL decoding also turns '+' into spaces; if UTF-8 is reported unsupported, the
            // encoded text is shown as is.
            str = URLDecoder.decode(item.message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            str = item.message;
        }
        // An empty message is replaced by a fixed placeholder, so the view never shows blank text.
        str = str.length() == 0 ? "Really? An empty message. Who would do that?" : str;

        messageText.setText(str);
    }

    public void setTextBackgroundColor(int color) {
        String str = messageText.getText().toString();
        // Built from the plain string, so any spans already on the text are dropped, and one
        // background span then covers it from the first character to the last.
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        ssb.setSpan(new BackgroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageText.setText(ssb);
    }
}
