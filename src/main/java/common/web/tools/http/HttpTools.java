/*
 * Returns the request path relative to the webapp.
 */
package common.web.tools.http;

import javax.servlet.http.HttpServletRequest;

public class HttpTools {
	// URI 去掉 context path
	public static String getRequestURI(HttpServletRequest request) {
		// With context "/app" and URI "/app/api", this returns "/api".
		return request.getRequestURI().substring(request.getContextPath().length());
	}
}
