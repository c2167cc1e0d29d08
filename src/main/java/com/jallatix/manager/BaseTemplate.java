package com.jallatix.manager;

import com.jallatix.base.template.PlaceholderFiller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template's data parameters, filled by the default-params hook and by put, and the filling of
 * {#...#} placeholders.
 */
public class BaseTemplate {
	/**
	 * Group 1 is the key: word characters or hyphens. Dots are not allowed, so the {#data.key#}
	 * forms are left for the prefixed pass.
	 */
	private static final Pattern PLAIN_PLACEHOLDER = Pattern.compile("\\{#([\\w-]+)#\\}");

	private final HashMap<String, Object> params = new HashMap<String, Object>();

	public BaseTemplate() {
		// The hook runs from the constructor, before any subclass fields are assigned.
		addDefaultParams();
	}

	protected void addDefaultParams() {
	}

	public final void put(String key, Object value) {
		params.put(key, value);
	}

	public final void putParams(Map<String, Object> values) {
		params.putAll(values);
	}

	public final HashMap<String, Object> getParams() {
		return params;
	}

	/** Fills the {#prefix.key#} placeholders of content from params. */
	public static String fillPlaceholders(String content, String prefix, Map<String, Object> params,
			boolean urlEncode) {
		return PlaceholderFiller.fillPlaceholders(content, prefix, params, urlEncode);
	}

	/**
	 * Fills a tracker URL: each {#key#} from data, else from the device values; then the
	 * {#data.key#} and {#dev.key#} forms. An unknown key becomes empty.
	 */
	public static String fillPlaceholders(String url, Map<String, Object> data, Map<String, Object> dev,
			boolean urlEncode) {
		Matcher m = PLAIN_PLACEHOLDER.matcher(url);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			// A key that data holds with a null value becomes empty. It is not taken from dev.
			Object value = data.containsKey(key) ? data.get(key) : dev.get(key);
			String text = value == null ? "" : value.toString();
			if (urlEncode) {
				try {
					text = URLEncoder.encode(text, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			// quoteReplacement keeps any $ or \ in a value literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		// Prefixed forms are filled after the plain ones, from the same two maps.
		return fillPlaceholders(fillPlaceholders(sb.toString(), "data", data, urlEncode), "dev", dev, urlEncode);
	}
}
