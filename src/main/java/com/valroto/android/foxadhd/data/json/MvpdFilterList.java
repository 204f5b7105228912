/*
 * Holds three sets of provider names, one each for the dev, staging and prod environments.
 */
package com.valroto.android.foxadhd.data.json;

import java.util.HashSet;

public class MvpdFilterList {

    public MvpdProviders providers;

    public class MvpdProviders {
        public HashSet<String> dev;
        public HashSet<String> staging;
        public HashSet<String> prod;
    }
}
