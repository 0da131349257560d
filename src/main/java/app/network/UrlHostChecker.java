package app.network;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlHostChecker {

	/**
	 * Compares only the hosts, case-sensitively, ignoring scheme and port. Any exception other
	 * than a malformed URL returns false.
	 */
	public static boolean isSameHost(String from, String to) {
		String src = "src";
		String target = "target";

		try {
			URL from_ = new URL(from);
			URL to_ = new URL(to);
			src = from_.getHost();
			target = to_.getHost();
		} catch (MalformedURLException e) {
			// hosts keep their differing defaults, so the result is false
		} catch (Exception e) {
			return false;
		}

		return target.equals(src);
	}
}
