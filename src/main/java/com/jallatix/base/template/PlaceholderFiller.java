/*
 * Replaces placeholders written as {#prefix.key#} in a text with values from a map, optionally
 * URL-encoding each value as UTF-8.
 */
package com.jallatix.base.template;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderFiller {
	public static String fillPlaceholders(String content, String prefix,
			Map<String, Object> params, boolean urlEncode) {
		// Matches '{#', then any run of word characters, '|', '-' or '.', then '#}'. Only matches
		// with exactly two dot-separated parts whose first part equals prefix, ignoring case, are
		// filled; all others stay as written.
		Pattern p = Pattern.compile("\\{#[\\w|\\-|.]*#\\}");
		Matcher m = p.matcher(content);
		// The matcher scans the original text, so replacing into content does not shift its
		// positions, and replace swaps every copy of a placeholder at once.
		while (m.find()) {
			String placeholder = m.group();
			String placeholderContent = placeholder.replace("{#", "").replace(
					"#}", "");
			StringTokenizer st = new StringTokenizer(placeholderContent, ".");
			if (st.countTokens() == 2) {
				String preToken = st.nextToken();
				String sufToken = st.nextToken();
				if (preToken.equalsIgnoreCase(prefix)) {
					Object obj = params.get(sufToken);
					try {
						// A missing key gives an empty string; with urlEncode, a value of 'Ann
						// Lee' for {#user.name#} under prefix 'user' becomes 'Ann+Lee'.
						content = content.replace(placeholder,  obj == null ? "" : urlEncode ? URLEncoder.encode(obj.toString(), "UTF-8") : obj.toString());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return content;
	}
}
