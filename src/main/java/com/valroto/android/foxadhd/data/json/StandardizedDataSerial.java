/*
 * Flattens one series into its id, title and background image, plus its episodes, converted
 * eagerly and in source order to StandardizedDataItem.
 */
package com.valroto.android.foxadhd.data.json;

import java.io.Serializable;
import java.util.ArrayList;

// uses StandardizedDataItem
public class StandardizedDataSerial implements Serializable {
    public final int id;
    public final String title;
    public String imageUrl;
    public final ArrayList<StandardizedDataItem> episodes;

    public StandardizedDataSerial(DataSerial src){
        id = src.id;
        title = src.title;
        imageUrl = src.background_url;

        episodes = new ArrayList<StandardizedDataItem>();
        // src.episodes must be non-null, since the loop iterates it without a check.
        for(DataEpisode episode : src.episodes){
            episodes.add( new StandardizedDataItem(episode) );
        }
    }
}
