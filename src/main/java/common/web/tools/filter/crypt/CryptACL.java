/*
 * Reads URL and content-type rules from the crypt resource bundle, which is loaded once when the
 * class initialises, and matches inputs against comma-separated prefix lists.
 */
package common.web.tools.filter.crypt;

import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * 加密规则, 读自 crypt.properties
 */
public class CryptACL {
	private static final ResourceBundle config = ResourceBundle.getBundle("crypt");

	static String get(String name) {
		// A missing key yields "" rather than an exception.
		return config.containsKey(name) ? config.getString(name) : "";
	}

	// 逗号分隔的配置项
	static String[] list(String name) {
		// Splits on commas and spaces; an empty value gives an empty array, so no prefix matches
		// and isCryptEnable returns true for every URL.
		return StringUtils.split(get(name), ", ");
	}

	public static boolean isResponseCryptDisable(String url) {
		return StringUtils.startsWithAny(url, list("response.crypt.disable"));
	}

	public static boolean isCryptEnable(String url) {
		return !StringUtils.startsWithAny(url, list("crypt.disable"));
	}

	public static boolean isContentTypeCrypt(String contentType) {
		return StringUtils.startsWithAny(contentType, list("crypt.content.types"));
	}
}
