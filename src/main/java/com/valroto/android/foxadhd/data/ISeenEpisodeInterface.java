/*
 * Reports whether the episode with a given id has been seen.
 */
package com.valroto.android.foxadhd.data;

public interface ISeenEpisodeInterface
{
    boolean hasSeenEpisode(int episodeId);
}
