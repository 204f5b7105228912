package com.talletec.android.tsllib;

import java.net.MalformedURLException;

import org.junit.Test;

/** A URL string the normalizer cannot read ends in the one exception it promises. */
public class UrlNormalizerTest {

    @Test(expected = MalformedURLException.class)
    public void aHostAndPathWithoutSchemeIsMalformed() throws Exception {
        // Without a scheme the string is not a URL, and the call throws MalformedURLException.
        UrlNormalizer.normalizeUrl("h/captions/short.srt");
    }
}
