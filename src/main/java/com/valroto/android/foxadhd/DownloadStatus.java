/*
 * Lists the stages of a download, from not downloaded to downloaded.
 */
package com.valroto.android.foxadhd;

public enum DownloadStatus {
    NOT_DOWNLOADED, QUEUED, IN_PROGRESS, DOWNLOADED   
}
