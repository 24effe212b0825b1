/*
 * Stand-in for AppsFlyer's deep-link resolver (the internal `s` that AppsFlyerLib$1 listens to):
 * reads the attribution parameters out of a deep link.
 */
package com.appsflyer;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

final class s {

    interface b {
        void ॱ(Map<String, String> map);

        void ॱ(String error);
    }

    /** Hands the link and its query parameters to the listener, or an error when it has none. */
    static void resolve(Uri link, b listener) {
        try {
            Map<String, String> map = new HashMap<>();
            for (String name : link.getQueryParameterNames()) {
                map.put(name, link.getQueryParameter(name));
            }
            if (map.isEmpty()) {
                listener.ॱ("no attribution data in " + link);
                return;
            }
            map.put("link", link.toString());
            listener.ॱ(map);
        } catch (Exception e) {
            listener.ॱ(String.valueOf(e.getMessage()));
        }
    }
}
