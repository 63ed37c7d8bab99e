/*
 * Builds a URL-encoded form body from an ordered list of name-value pairs.
 */
package com.bravimex.apps.library;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ApeMarketStatLogger {

    /**
     * Writes the pairs as a UTF-8 form body in list order, for example "am=1&apikey=k".
     */
    public static String getQuery(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Pair<String, String> pair : params) {
            // An ampersand goes only between pairs: an empty list gives an empty string, and one
            // pair gives no separator.
            if (result.length() > 0) {
                result.append("&");
            }
            // Names and values are both encoded, so a space becomes + and an ampersand inside a
            // value becomes %26 instead of splitting the pair.
            result.append(URLEncoder.encode(pair.first, "UTF-8")).append("=").append(URLEncoder.encode(pair.second, "UTF-8"));
        }

        return result.toString();
    }

}
