/*
 * Returns a URL's host via java.net.URL, throwing on unparsable text.
 */
package app.net.util;

import java.net.MalformedURLException;
import java.net.URL;

public class HostParser {

   public static String getHost(String url) throws MalformedURLException {
		return new URL(url).getHost();
	}

}
