/*
 * Converts each deserialized wrapper into a flat list of StandardizedDataItem, or of
 * StandardizedDataSerial for series, with one output element per source element in source order.
 * Each overload allocates a fresh list and hands the field mapping to the matching constructor.
 */
package com.valroto.android.foxadhd.data.json;

public class StandardizeMapper {
    public static StandardizedDataList map(DataGifs src){
        StandardizedDataList destList = new StandardizedDataList();
        for(DataGif srcItem : src.gifs){
            destList.add(new StandardizedDataItem(srcItem));
        }
        return destList;
    }

    public static StandardizedDataList map(DataShorts src){
        StandardizedDataList destList = new StandardizedDataList();
        for(DataShort srcItem : src.shorts){
            destList.add(new StandardizedDataItem(srcItem));
        }
        return destList;
    }

    public static StandardizedDataList map(DataCache src){
        StandardizedDataList destList = new StandardizedDataList();
        // Only this overload tolerates a null collection, returning an empty list; the other
        // overloads require their collection to be non-null.
        if(src.cache != null){
            for(DataCacheItem srcItem : src.cache){
                destList.add(new StandardizedDataItem(srcItem));
            }
        }
        return destList;
    }

    public static StandardizedDataSerialList map(DataSeries src){
        StandardizedDataSerialList destList = new StandardizedDataSerialList();
        for(DataSerial srcSerial : src.shows){
            destList.add(new StandardizedDataSerial(srcSerial));
        }
        return destList;
    }

    /**
     * As with the cache and favorite overloads, each element's itemType goes through
     * ContentType.convertFromMediaType. A single unrecognised value throws
     * IllegalArgumentException, and then no list is returned.
     */
    public static StandardizedDataList map(DataContributions src){
        StandardizedDataList destList = new StandardizedDataList();
        for(DataContribution srcItem : src.contributions){
            destList.add(new StandardizedDataItem(srcItem));
        }
        return destList;
    }

    public static StandardizedDataList map(DataFavorites src){
        StandardizedDataList destList = new StandardizedDataList();
        for(DataFavorite srcItem : src.favorites){
            destList.add(new StandardizedDataItem(srcItem));
        }
        return destList;
    }
}
