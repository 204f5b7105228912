/*
 * Holds two standardized items and a content type, all null until a caller assigns them.
 */
package com.valroto.android.foxadhd.data.json;

public class StandardizedDataCacheItemPair {
    public StandardizedDataItem item1;
    public StandardizedDataItem item2;

    public StandardizedDataItem.ContentType itemType;
}
