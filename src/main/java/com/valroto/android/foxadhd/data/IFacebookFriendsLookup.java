package com.valroto.android.foxadhd.data;

import java.util.ArrayList;

/**
 * Implement this interface to create an interface to receive facebook friend
 * information.
 *
 */
public interface IFacebookFriendsLookup {
    /**
     * Called when the friend lookup finishes.
     */
    void success(ArrayList<String> friends);

    /**
     * loginErrorId is a numeric error code; errorMessage is the readable text.
     */
    void failed(int loginErrorId, String errorMessage);
}
