/*
 * Wraps a response so the servlet's output is held in memory for later reading, with the writer
 * encoding forced to UTF-8.
 */
package common.web.tools.filter.common;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * 响应包装: 内容留在内存, writer 用 UTF-8
 */
public class WebResponseWrapper extends ContentCachingResponseWrapper {
	public WebResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public String getCharacterEncoding() {
		// Ignores any charset the servlet sets, so later reads of the cached bytes can decode them
		// as UTF-8.
		return "UTF-8";
	}

	public byte[] getData() {
		return getContentAsByteArray();
	}
}
