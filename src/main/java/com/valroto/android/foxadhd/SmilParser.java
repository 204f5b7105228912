/*
 * Reads a SMIL XML stream into a VideoInfo holding the video URL, its size and any SubRip caption
 * tracks. parse sets up a pull parser with namespace processing off, moves to the first tag and
 * hands off to parseTags. parseTags walks every event to the end of the document and fills one
 * VideoInfo from the ref, textstream and param start tags. The input stream is closed whether
 * parsing succeeds or throws.
 */
package com.valroto.android.foxadhd;

import android.util.Log;
import android.util.Xml;

import com.talletec.android.tsllib.ForbiddenException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SmilParser {

	/**
	 * Passed as the namespace to getAttributeValue; with namespace processing off, attributes are
	 * looked up by their plain names.
	 */
	private static final String NO_NAMESPACE = null;

	private static final String TAG = SmilParser.class.getName();

	public static class VideoInfo {
		public String url;
		public int width;
		public int height;
		public List<CaptionInfo> captions = new ArrayList<SmilParser.CaptionInfo>();

		/**
		 * Replaces url and size and starts a fresh, empty caption list, so only captions read
		 * after the last sized ref remain.
		 */
		public void set(String url, int height, int width) {
			this.url = url;
			this.height = height;
			this.width = width;
			this.captions = new ArrayList<CaptionInfo>();
		}

		@Override
		public String toString() {
			return String.format("VideoInfo(\"%s\", %d, %d)", url, height, width);
		}

	}

	public static class CaptionInfo {
		public final String src;
		public final String type;

		public CaptionInfo(String src, String type) {
			this.src = src;
			this.type = type;
		}

		@Override
		public String toString() {
			return String.format("CaptionInfo(\"%s\", \"%s\")", src, type);
		}

	}

	public static VideoInfo parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			// Skips to the first start or end tag; nextTag throws XmlPullParserException if text
			// other than whitespace comes first.
			parser.nextTag();
			return parseTags(parser);
		} finally {
			in.close();
		}
	}

	private static VideoInfo parseTags(XmlPullParser parser) throws XmlPullParserException, IOException {
		VideoInfo info = new VideoInfo();

		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				try {
					String name = parser.getName();

					if ("ref".equals(name)) {
						String src = parser.getAttributeValue(NO_NAMESPACE, "src");
						String sHeight = parser.getAttributeValue(NO_NAMESPACE, "height");
						String sWidth = parser.getAttributeValue(NO_NAMESPACE, "width");
						// A ref is kept only with both height and width; e.g. height="360"
						// width="640" stores 360 and 640, while a missing width logs an error and
						// keeps any earlier values.
						if (sHeight != null && sWidth != null) {
							int height = Integer.valueOf(sHeight);
							int width = Integer.valueOf(sWidth);
							info.set(src, height, width);
							// This break leaves the switch, not the while loop, so the next event
							// is still read.
							break;
						}
						Log.e(TAG,
								String.format("received metadata for %s without dimension information",
										src != null ? src : "<src unknown>"));
					}

					if ("textstream".equals(name)) {
						String src = parser.getAttributeValue(NO_NAMESPACE, "src");
						String type = parser.getAttributeValue(NO_NAMESPACE, "type");

						// Only SubRip captions are kept, under either of the two accepted type
						// strings.
						if ("application/x-subrip".equals(type) || "text/srt".equals(type)) {
							info.captions.add(new CaptionInfo(src, type));
						}

						break;
					}

					if ("param".equals(name)) {
						String pName = parser.getAttributeValue(NO_NAMESPACE, "name");
						String pValue = parser.getAttributeValue(NO_NAMESPACE, "value");

						// A responseCode param, matched by name case-insensitively, with value 403
						// aborts parsing with ForbiddenException.
						if ("responseCode".equalsIgnoreCase(pName) && "403".equals(pValue)) {
							throw new ForbiddenException();
						}

						break;
					}

					if ("video".equals(name)) {
						break;
					}

				} catch (NumberFormatException e) {
					Log.w(TAG, "Error parsing tag in SMIL document", e);
				} catch (ClassCastException e) {
					Log.w(TAG, "Error parsing tag in SMIL document", e);
				} catch (IndexOutOfBoundsException e) {
					Log.w(TAG, "Error parsing tag in SMIL document", e);
				}
				catch (IllegalArgumentException e)
				{
					Log.w(TAG, "Error parsing tag in SMIL document", e);
				}
				catch (UnsupportedOperationException e)
				{
					Log.w(TAG, "Error parsing tag in SMIL document", e);
				}
				break;

			case XmlPullParser.END_TAG: {
				break;
			}
			}
			event = parser.next();
		}

		return info;
	}
}
