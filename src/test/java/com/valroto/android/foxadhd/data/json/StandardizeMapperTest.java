/*
 * Parses feed JSON with a plain Jackson ObjectMapper into the response classes, then checks what
 * StandardizeMapper.map turns them into. It covers field renaming, item types chosen by a tag, and
 * what happens when the list is missing or an item type is unknown.
 */
package com.valroto.android.foxadhd.data.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

/** The feed JSON as the content tasks parse it, mapped into the items the adapters show. */
public class StandardizeMapperTest {
    private final ObjectMapper mapper = new ObjectMapper();

    private <T> T parse(String json, Class<T> type) throws Exception {
        // Every single quote becomes a double quote, so the test JSON cannot contain a literal
        // apostrophe.
        return mapper.readValue(json.replace('\'', '"'), type);
    }

    @Test
    public void showsWithEpisodesAndCacheItemsBecomeStandardizedItems() throws Exception {
        // The show carries an extra 'unknown' key, which the test expects to parse without error.
        StandardizedDataSerialList shows = StandardizeMapper.map(parse(
                "{'shows':[{'id':7,'title':'Show A','background_url':'http://h/bg.png','unknown':1,"
                        + "'episodes':[{'id':70,'show':'Show A','season':2,'episode':3,'pin_to_top':1,"
                        + "'num_frames':240,'title':{'firstLine':'One','secondLine':'Two'},"
                        + "'media_url':'http://h/e.png','release_url':'http://h/e.smil','hash':'k',"
                        + "'download_only':true,'platform_media_id':12345678901,'likes':4,'comments':[]}]}]}",
                DataSeries.class));
        assertEquals(1, shows.size());
        StandardizedDataSerial show = shows.get(0);
        assertEquals(7, show.id);
        assertEquals("Show A", show.title);
        // The show's background_url becomes imageUrl. For the episode, media_url becomes imageUrl
        // and release_url becomes videoUrl.
        assertEquals("http://h/bg.png", show.imageUrl);
        StandardizedDataItem episode = show.episodes.get(0);
        assertEquals(StandardizedDataItem.ContentType.EPISODE_VIDEO, episode.contentType);
        assertEquals("http://h/e.png", episode.imageUrl);
        assertEquals("http://h/e.smil", episode.videoUrl);
        // Season 2 and episode 3 must land in episodeSeason and episodeNum without being swapped.
        assertEquals(3, episode.episodeNum);
        assertEquals(2, episode.episodeSeason);
        assertEquals("One", episode.title.firstLine);
        assertEquals("k", episode.downloadHashKey);
        assertTrue(episode.downloadOnly);
        assertEquals(1, episode.pinToTop);
        // 12345678901 is larger than the int maximum of 2147483647, so the field must hold a long.
        assertEquals(12345678901L, episode.platformMediaId);

        // Cache items are typed by itemType: cache_gif maps to CACHE_GIF and cacheText maps to
        // CACHE_COMMENT.
        StandardizedDataList cache = StandardizeMapper.map(parse(
                "{'cache':[{'id':1,'itemType':'cache_gif','mediaUrl':'http://h/a.gif','likes':2},"
                        + "{'id':2,'itemType':'cacheText','text':'hi%20there','userId':5}]}",
                DataCache.class));
        assertEquals(StandardizedDataItem.ContentType.CACHE_GIF, cache.get(0).contentType);
        assertEquals("http://h/a.gif", cache.get(0).imageUrl);
        assertEquals(StandardizedDataItem.ContentType.CACHE_COMMENT, cache.get(1).contentType);
        // The text stays percent-encoded exactly as the feed sent it.
        assertEquals("hi%20there", cache.get(1).message);
        assertEquals(5, cache.get(1).userId);
    }

    @Test
    public void aMissingListIsEmptyForTheCacheAndFailsForOtherFeeds() throws Exception {
        // A response without its list gives an empty result for the cache feed but a
        // NullPointerException for the gifs feed.
        assertTrue(StandardizeMapper.map(parse("{'error':'none'}", DataCache.class)).isEmpty());
        try {
            StandardizeMapper.map(parse("{}", DataGifs.class));
            // This is reached only if map returns normally. An AssertionError is not caught by the
            // NullPointerException clause below.
            throw new AssertionError("a gifs response without gifs maps");
        } catch (NullPointerException expected) {
            // the content task turns this into a failed result
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownCacheItemTypeFailsTheList() throws Exception {
        // A single item of an unknown type, here 'video', fails the whole list with
        // IllegalArgumentException.
        StandardizeMapper.map(parse("{'cache':[{'id':1,'itemType':'video'}]}", DataCache.class));
    }
}
