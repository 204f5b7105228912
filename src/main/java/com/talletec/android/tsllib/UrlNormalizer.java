package com.talletec.android.tsllib;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * UrlNormalizer is a static class for standardizing arbitrary URLs.
 * The goals of this class are:
 * <ul>
 * <li>Remove query parameters that have no effect on the content of the page</li>
 * <li>Remove an excessively empty query string</li>
 * <li>Strip off a trailing slash in the path</li>
 * <li>Sort the remaining query parameters</li>
 * </ul>
 *
 */
public class UrlNormalizer {
    /**
     * Using the operations listed above, we'll generate and return the normalized URL.
     *
     * @return The normalized URL.
     */
    public static String normalizeUrl(String url) throws MalformedURLException {

        // First break down what we can into a URI.
        URL theURL;
        try {
            // An unparseable or relative string is rethrown as MalformedURLException, so callers
            // handle only one exception type.
            URI inputUrl = new URI(url);

            // Normalize the input URL.
            inputUrl = inputUrl.normalize();

            // Now turn it into a URL.
            theURL = inputUrl.toURL();
        } catch (URISyntaxException | IllegalArgumentException exception) {
            throw new MalformedURLException(exception.getMessage());
        }

        // Now get that path and remove the trailing slash.
        String path = theURL.getPath().replaceAll("/$", "");

        // Next, let's get the query and clean it up.
        SortedMap<String, String> queryParams = parseQuery(theURL.getQuery());

        // Now get the port and build the URL
        int port = theURL.getPort();

        // Do we have any query parameters to work with?
        String queryString = "";
        if (queryParams != null)
        {
            Iterator<String> keyIterator = queryParams.keySet().iterator();
            while(keyIterator.hasNext()) {
                String key = keyIterator.next();

                // Remove any utm query parameters
                if (key.startsWith("utm_")) {
                    // Removing through the iterator keeps iteration over the sorted map valid
                    // while entries are dropped.
                    keyIterator.remove();
                    continue;
                }

                // Let's delete session related ones as well.
                if (key.contains("session")) {
                    keyIterator.remove();
                }
            }

            // Do we still have some parameters?
            String builtQuery = buildQuery(queryParams);
            // If every parameter was removed, the "?" is left off entirely.
            if (!builtQuery.isEmpty()) {
                queryString = "?" + builtQuery;
            }
        }

        // User info and fragment are always dropped. Port 80 is left out for http, and -1 means
        // no explicit port.
        return theURL.getProtocol() + "://" + theURL.getHost() +
                ((port != -1 && (port != 80 || !"http".equals(theURL.getProtocol()))) ? ":" + port : "") +
                path + queryString;
    }

    /**
     * Parse the query string into individual parameter values.
     *
     * @param query The string containing the query parameters.
     * @return A TreeMap (sorted) containing the individual parameters, or null for a null or empty query.
     */
    private static SortedMap<String, String> parseQuery(final String query) {
        SortedMap<String, String> map = null;
        if (query != null && !query.isEmpty()) {
            // First break the query into separate parameters.
            String[] queryParams = query.split("&");
            Map<String, String> parameters = new HashMap<>(queryParams.length);
            for (String param : queryParams) {
                // Let's prevent an exception in the case where we possibly have an extra & character.
                if (param.length() < 1) {
                    continue;
                }

                // The limit of 2 keeps any further '=' in the value, e.g. "a=b=c" gives key "a"
                // and value "b=c".
                String[] entry = param.split("=", 2);
                for (int i = 0; i < entry.length; i++) {
                    try {
                        // On a decoding failure the raw text is kept and parsing continues.
                        entry[i] = URLDecoder.decode(entry[i], "UTF-8");
                    } catch (UnsupportedEncodingException uee) {
                        uee.printStackTrace();
                    }
                }

                switch (entry.length)
                {
                    case 1:
                        // Did we have an '=' in the original string? If so, then the 0th element holds the empty
                        // parameter.
                        // "=x" splits into an empty first element plus "x", so that case arrives
                        // as length 2; this branch sees a leading '=' only for a bare "=", and
                        // then the key is empty. Splitting "a=" also drops the trailing empty
                        // string, so "a" maps to "".
                        if (param.charAt(0) == '=') {
                            parameters.put("", entry[0]);
                        } else {
                            // Otherwise, store the empty parameter from the query.
                            parameters.put(entry[0], "");
                        }
                        break;

                    case 2:
                        // Most common case: we have a key = value mapping.
                        // If a key repeats, the last value wins.
                        parameters.put(entry[0], entry[1]);
                        break;

                    default:
                        // Ignore this parameter.
                        break;
                }
            }

            // Storing our entries into a TreeMap will sort our parameters.
            map = new TreeMap<String, String>(parameters);
        }

        return map;
    }

    /**
     * Builds a percent-encoded string of the query parameters.
     */
    private static String buildQuery(final SortedMap<String, String> params) {
        String query = "";
        if (params != null && !params.isEmpty()) {
            // Get the entry set iterator so we can cycle through the parameters.
            StringBuffer queryBuffer = new StringBuffer(350);
            Iterator<Map.Entry<String, String>> entryIterator = params.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> param = entryIterator.next();
                queryBuffer.append(encodeComponent(param.getKey()));
                queryBuffer.append('=');
                queryBuffer.append(encodeComponent(param.getValue()));
                if (entryIterator.hasNext()) {
                    queryBuffer.append('&');
                }
            }

            // We now have a complete, encoded, sorted query.
            query = queryBuffer.toString();
        }

        return query;
    }

    /**
     * Encode a string as per RFC 3986, section 2.1.
     *
     * @param s String we need to modify with region replacements of %xx.
     */
    private static String encodeComponent(final String s) {
        String result = s;

        try {
            // URLEncoder does form encoding, so it is adjusted to RFC 3986: spaces become %20, '*'
            // is escaped and '~' is left unescaped.
            result = URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Squelch any exception.
        }

        return result;
    }
}
