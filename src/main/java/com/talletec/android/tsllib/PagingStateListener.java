/*
 * Callback told when a paging adapter starts or stops loading.
 */
package com.talletec.android.tsllib;

public interface PagingStateListener {

    public void onLoadingChanged(PagingAdapter adapter, boolean loading);
}
