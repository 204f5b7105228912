/*
 * Unifies the app's various JSON item shapes into one flat, Serializable record. Each
 * source-specific constructor sets contentType and copies only the fields that source has, leaving
 * the rest at their defaults, and the copy constructor duplicates an existing item. ContentType
 * ties each kind to its wire string, and convertFromMediaType turns an itemType string into a
 * kind, throwing for anything unknown. Java serialization also writes title and comments, so their
 * types must be serializable for it to succeed.
 */
package com.valroto.android.foxadhd.data.json;

import java.io.Serializable;

public class StandardizedDataItem implements Serializable {
    /////////////////////////////////////////////////////////////
    // VARIABLES
    /////////////////////////////////////////////////////////////
    public ContentType contentType;

    /**
     * Stays -1 when a constructor never assigns it: the GIF, short and episode constructors leave
     * userId at -1, and the no-arg constructor leaves both fields at -1.
     */
    public int id = -1;
    public int userId = -1;
    public String username;

    public String message;

    public DataTitle title;
    public String imageUrl;
    public String videoUrl;

    public String description;

    // actions
    public String bitlyUrl;
    /**
     * The short constructor never sets this, so short items report 0 unless it is assigned later.
     */
    public int likes;
    public int episodeNum;
    public int episodeSeason;
    public String episodeShowName;
    public DataComments comments;

    public String downloadUrl;
    public String downloadExpires;

    public long platformMediaId;
    public String downloadHashKey;
    public boolean downloadOnly;
    public String frameset;
    public String frameType;
    public int numFrames;
    public int pinToTop;

    ////////////////////////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////////////////////////
    public StandardizedDataItem() {

    }
    /**
     * GIF items get no title, video URL or download data; they carry only the media URL, short
     * link, likes, comments and description.
     */
    public StandardizedDataItem(DataGif src) {
        this.contentType = ContentType.GIF;

        this.id = src.id;
        imageUrl = src.media_url;
        bitlyUrl = src.bitly_url;
        likes = src.likes;
        comments = src.comments;

        description = src.description;
    }

    public StandardizedDataItem(DataShort src) {
        this.contentType = ContentType.SHORTS_VIDEO;

        this.id = src.id;

        comments = src.comments;
        title = src.title;
        imageUrl = src.media_url;
        videoUrl = src.releaseURL;
        bitlyUrl = src.bitly_url;
        description = src.description;

        downloadUrl = src.download_url;
        downloadExpires = src.download_expires;
        downloadHashKey = src.hash;

        platformMediaId = src.platform_media_id;
        frameset = src.frameset;
        frameType = src.frame_type;
        numFrames = src.num_frames;
    }

    /**
     * The fullest mapping, and the only source constructor that sets season, show name,
     * downloadOnly and pinToTop.
     */
    public StandardizedDataItem(DataEpisode src) {
        this.contentType = ContentType.EPISODE_VIDEO;

        this.id = src.id;
        comments = src.comments;
        likes = src.likes;
        title = src.title;
        episodeNum = src.episode;
        episodeSeason = src.season;
        episodeShowName = src.show;
        imageUrl = src.media_url;
        videoUrl = src.release_url;
        bitlyUrl = src.bitly_url;
        description = src.description;

        downloadUrl = src.download_url;
        downloadExpires = src.download_expires;
        downloadHashKey = src.hash;

        platformMediaId = src.platform_media_id;
        frameset = src.frameset;
        frameType = src.frame_type;
        numFrames = src.num_frames;
        downloadOnly = src.download_only;
        pinToTop = src.pin_to_top;
    }

    /**
     * The cache item's text becomes message, and its itemType decides contentType, so an unknown
     * itemType throws before any field is copied.
     */
    public StandardizedDataItem(DataCacheItem src) {
        this.contentType = ContentType.convertFromMediaType(src.itemType);

        this.id = src.id;
        this.userId = src.userId;
        this.username = src.username;

        this.message = src.text;

        this.imageUrl = src.mediaUrl;

        this.likes = src.likes;
        this.comments = src.comments;
        this.bitlyUrl = src.bitly_url;
    }

    public StandardizedDataItem(DataContribution src) {
        this.contentType = ContentType.convertFromMediaType(src.itemType);

        this.id = src.id;
        this.userId = src.userId;
        this.username = src.username;

        this.imageUrl = src.mediaUrl;

        this.comments = src.comments;

        this.bitlyUrl = src.bitly_url;
        this.likes = src.likes;

        this.message = src.text;
    }

    public StandardizedDataItem(DataFavorite src) {
        this.contentType = ContentType.convertFromMediaType(src.itemType);

        id = src.id;
        this.likes = src.likes;
        this.comments = src.comments;
        this.numFrames = src.numFrames;
        this.bitlyUrl = src.bitly_url;

        this.imageUrl = src.mediaUrl;

        this.videoUrl = src.releaseURL;
        this.username = src.username;
        this.userId = src.userId;

        downloadHashKey = src.hash;

        episodeNum = src.episode;
        title = src.title;
        message = src.text;
        description = src.description;

        // Frame data arrives under a key that depends on the type: itemType "short" maps to
        // SHORTS_VIDEO and reads frames, while "gif" or "episode" reads frameSet.
        if (contentType == ContentType.SHORTS_VIDEO) {
            frameset = src.frames;
        } else {
            frameset = src.frameSet;  // different tag names for the same thing
        }

        frameType = src.frame_type;
    }

    // duplicate object
    public StandardizedDataItem(StandardizedDataItem src) {
        // Copies all 24 fields. title and comments are object references, so the copy and the
        // source share them. Any new field must be added here too.
        this.contentType = src.contentType;
        this.id = src.id;
        this.userId = src.userId;
        this.username = src.username;
        this.title = src.title;
        this.imageUrl = src.imageUrl;
        this.videoUrl = src.videoUrl;
        this.bitlyUrl = src.bitlyUrl;

        this.downloadUrl = src.downloadUrl;
        this.downloadExpires = src.downloadExpires;
        this.episodeNum = src.episodeNum;

        this.downloadHashKey = src.downloadHashKey;
        this.downloadOnly = src.downloadOnly;

        this.frameset = src.frameset;
        this.frameType = src.frameType;
        this.numFrames = src.numFrames;

        this.comments = src.comments;
        this.likes = src.likes;

        this.pinToTop = src.pinToTop;
        this.message = src.message;

        this.description = src.description;
        this.episodeSeason = src.episodeSeason;
        this.episodeShowName = src.episodeShowName;
        this.platformMediaId = src.platformMediaId;
    }

    /////////////////////////////////////////////////////
    // NESTED CLASSES/ENUMS
    /////////////////////////////////////////////////////
    public static enum ContentType {
        GIF ("gif"),
        SHORTS_VIDEO ("short"),
        EPISODE_VIDEO ("episode"),
        CACHE_GIF ("cache_gif"),
        CACHE_COMMENT ("cache_comment");

        /**
         * The exact wire string matched by convertFromMediaType; the same strings name the sets in
         * ResponseProfile.Likes.
         */
        public final String value;

        private ContentType(String s) {
            value = s;
        }

        public static ContentType convertFromMediaType(String src) {
            // Checked before the loop because "cacheText" matches no value; "cache_comment" also
            // yields CACHE_COMMENT, through the loop.
            if ("cacheText".equals(src)) {
                return CACHE_COMMENT;
            } else {
                // The match is exact and case-sensitive: "gif" gives GIF, while "GIF" throws.
                for (ContentType ct : ContentType.values()) {
                    if (ct.value.equals(src)) {
                        return ct;
                    }
                }
                // Also reached for null, because equals(null) is false for every value; the
                // message then ends in "null".
                throw new IllegalArgumentException("Unsupported itemType: " + src);
            }
        }
    }

}
