/*
 * Decides whether a URL's host, or any parent domain of it, is in a static set, and builds an
 * empty plain-text WebResourceResponse.
 */
package app.net.util;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;

public class DomainFilter {

    private static final Set<String> domains = new HashSet<String>();


    public static boolean isAllowedUrl(String url) {
        try {
            return isDomainAllowed(HostParser.getHost(url));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static boolean isDomainAllowed(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }

        // Walks up the host one label at a time. "a.b.example.com" checks itself, then
        // "b.example.com", then "example.com", while "com" has no dot and returns false without a
        // check.
        int index = host.indexOf(".");
        if (index >= 0) {
            if (domains.contains(host)) {
                return true;
            }

            if (index + 1 < host.length()) {
                return isDomainAllowed(host.substring(index + 1));
            }
        }

        return false;
    }

    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream("".getBytes()));
    }


}
