/*
 * Wraps API responses in a JSON envelope, encrypting and signing the body when the request carries
 * a "v" (or else "prot") parameter and the URL is not excluded by CryptACL. The downstream chain
 * writes into a WebResponseWrapper buffer, and getData turns that buffer into the bytes sent on
 * the real output stream. Bodies may be cached through ResponseCacheTool under the request
 * attributes CacheKey and UseCache, which earlier code must set. In the finally block, a visit is
 * recorded in ApiQpsStatisticsTools whenever a RequestArrivalTime attribute holds a Long, even if
 * the chain threw.
 */
package common.web.tools.filter.crypt.filter;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import common.base.tools.statistics.ApiQpsStatisticsTools;
import common.base.tools.sys.SystemTools;
import common.web.tools.filter.common.WebResponseWrapper;
import common.web.tools.filter.crypt.CryptACL;
import common.web.tools.filter.crypt.CryptMsgTools;
import common.web.tools.filter.crypt.ResponseCacheTool;
import common.web.tools.filter.crypt.model.ApiCryptMsg;
import common.web.tools.filter.crypt.model.ApiCryptMsg4Live;
import common.web.tools.http.HttpTools;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 响应加密过滤器
 */
public class ResponseCryptFilter extends OncePerRequestFilter {
	private static final Logger logger = LoggerFactory.getLogger(ResponseCryptFilter.class);
	private Gson gson = new Gson();

	@Override
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
		Long requestArrivalTime = null;
		Object obj = request.getAttribute("RequestArrivalTime");
		try {
			// A missing attribute casts to null, and a value that is not a Long fails the cast and
			// leaves null, so in both cases no statistics are recorded.
			requestArrivalTime = (Long) obj;
		} catch (Throwable e) {
		}
		try {
			String v = request.getParameter("v");
			if (Strings.isNullOrEmpty(v)) {
				v = request.getParameter("prot");
			}
			boolean isGetServerTime = BooleanUtils.toBoolean(request.getHeader("GetServerTime"));
			if (isGetServerTime) {
				response.addHeader("ServerTimeMS", Long.toString(System.currentTimeMillis()));
			}
			long clientTime = NumberUtils.toLong(request.getHeader("ClientTimeMS"), 0);
			if (clientTime > 0) {
				response.addHeader("ClientTimeMS", Long.toString(clientTime));
			}
			String url = HttpTools.getRequestURI(request);
			if (Strings.isNullOrEmpty(v) || CryptACL.isResponseCryptDisable(url)) {
				filterChain.doFilter(request, response);
			} else {
				// The real stream is taken before wrapping, so the downstream output goes only
				// into the wrapper's buffer and this filter alone writes to the client.
				OutputStream out = response.getOutputStream();
				WebResponseWrapper wrapper = new WebResponseWrapper(response);
				filterChain.doFilter(request, wrapper);
				// Content types accepted by isContentTypeCrypt are copied through as buffered,
				// without an envelope or the cache.
				if (CryptACL.isContentTypeCrypt(wrapper.getContentType())) {
					out.write(wrapper.getData());
				} else {
					byte[] data = getData(wrapper, request, response, isGetServerTime, url, v);
					out.write(data);
				}
			}
		} finally {
			// 记录API QPS
			if (requestArrivalTime != null) {
				String apiName = request.getRequestURI();
				String local = String.format("%s-%s-%d", request.getLocalAddr(), request.getLocalName(), request.getLocalPort());
				String server = String.format("%s-%d", request.getServerName(), request.getServerPort());
				int status = response.getStatus();
				// The duration is measured from the arrival time stored by earlier code, so it
				// also includes work done before this filter.
				long duration = System.currentTimeMillis() - requestArrivalTime;
				ApiQpsStatisticsTools.addVisits(apiName, local, server, status, duration);
			}
		}
	}

	@Override
	public void destroy() {
	}

	private byte[] getData(WebResponseWrapper wrapper, HttpServletRequest request, HttpServletResponse response, boolean isGetServerTime, String url, String v) throws IOException {
		byte[] data;
		String key = getKey(request);
		// 缓存
		String msg = getCache(request, key);
		// The two branches cache different things. With GetServerTime the cache holds the finished
		// envelope and a hit is sent as it is. Without it the cache holds the plain body, which is
		// encrypted again on every request after its server time field is refreshed.
		if (isGetServerTime) {
			if (StringUtils.isNotEmpty(msg)) {
				data = msg.getBytes("utf-8");
			} else {
				data = wrapper.getData();
				// 加密
				String cryptMsg = encryptMsg(url, v, data);
				data = cryptMsg.getBytes();
				if (StringUtils.isNotEmpty(key)) {// 存入缓存
					ResponseCacheTool.put(key, cryptMsg);
				}
			}
		} else {
			// 缓存
			if (StringUtils.isEmpty(msg)) {
				data = wrapper.getData();
				msg = new String(data, "utf-8");
				if (StringUtils.isNotEmpty(key)) {// 存入缓存
					ResponseCacheTool.put(key, msg);
				}
			} else {
				msg = updateServerTime(request, msg); // 根据配置动态调整服务器时间
				data = msg.getBytes();
			}
			// 加密
			String cryptMsg = encryptMsg(url, v, data);
			data = cryptMsg.getBytes("utf-8");
		}
		return data;
	}

	private String getKey(HttpServletRequest request) {
		Object obj = request.getAttribute("CacheKey");
		return obj == null ? "" : obj.toString();
	}

	private String getCache(HttpServletRequest request, String key) {
		Object obj = request.getAttribute("UseCache");
		// Only a value whose text is "true", in any letter case, turns reading the cache on;
		// writing to it depends only on a non-empty key.
		boolean isUseCache = obj != null && Boolean.parseBoolean(obj.toString());
		String msg = "";
		if (isUseCache && !StringUtils.isEmpty(key)) {
			// A miss or a blank entry becomes "", which getData treats the same as no cache.
			msg = StringUtils.trimToEmpty(ResponseCacheTool.get(key));
		}
		return msg;
	}

	private String encryptMsg(String url, String v, byte[] data) throws IOException {
		String cryptMsg = "";
		// Live messages use the ApiCryptMsg4Live field names (prot, payload, signature) and carry
		// no host or time fields.
		if (CryptMsgTools.isLiveMsg(v)) {
			cryptMsg = getCryptMessage4Live(url, v, data);
		} else {
			cryptMsg = getCryptMessage(url, v, data);
		}
		return cryptMsg;
	}

	// 根据配置动态调整服务器时间
	private String updateServerTime(HttpServletRequest request, String msg) {
		Object obj = request.getAttribute("serverTimeField");
		String serverTimeField = obj == null ? "" : obj.toString();
		if (StringUtils.isNotEmpty(serverTimeField)) {
			return updateServerTime(msg, serverTimeField);
		}
		return msg;
	}

	/**
	 * Replaces the value after the first occurrence of fieldName with the current millis. For
	 * {"a":1,"ts":5,"b":2} and "ts", pos moves to the ':' and the text up to it is copied, then
	 * the new time is appended. The old 5 is skipped up to the ',' and the remainder ,"b":2} is
	 * appended.
	 */
	private String updateServerTime(String json, String fieldName) {
		int pos = StringUtils.indexOf(json, fieldName);
		if (pos < 0) {
			return json;
		}
		StringBuilder builder = new StringBuilder();
		while (json.charAt(pos) != ':') {
			pos++;
		}
		builder.append(json, 0, pos + 1);
		// 更新时间
		builder.append(System.currentTimeMillis());
		// 值结束于 ',' 或对象末尾的 '}'
		while (pos < json.length() && json.charAt(pos) != ',' && json.charAt(pos) != '}') {
			pos = pos + 1;
		}
		builder.append(json, pos, json.length());
		return builder.toString();
	}

	private String getCryptMessage(String url, String protocol, byte[] data) throws IOException {
		boolean cryptEnable = CryptACL.isCryptEnable(url); // 是否需要加密
		ApiCryptMsg msg = new ApiCryptMsg();
		// The envelope records an MD5 of the host name and the build time, so each response shows
		// which server produced it and when.
		msg.setH(SystemTools.getHostnameMD5());
		msg.setT(System.currentTimeMillis());
		if (cryptEnable && CryptMsgTools.isSupportCrypt(protocol)) {// 需要加密
			msg.setV(protocol);
			msg.setM(CryptMsgTools.encryptMsg(protocol, data));
		} else {
			// Version "0" marks a plain body: either the URL is not enabled for encryption or the
			// protocol is not supported.
			msg.setV("0");
			msg.setM(new String(data, "UTF-8"));
		}
		// The signature covers m as finally set, and it uses the requested protocol even when v
		// was set to "0".
		msg.setS(CryptMsgTools.sign(protocol, msg.getM()));
		return gson.toJson(msg);
	}

	private String getCryptMessage4Live(String url, String prot, byte[] data) throws IOException {
		boolean cryptEnable = CryptACL.isCryptEnable(url); // 是否需要加密
		ApiCryptMsg4Live msg = new ApiCryptMsg4Live();
		if (cryptEnable && CryptMsgTools.isSupportCrypt(prot)) {// 需要加密
			msg.setProt(prot);
			msg.setPayload(CryptMsgTools.encryptMsg(prot, data));
		} else {
			msg.setProt("0");
			msg.setPayload(new String(data, "UTF-8"));
		}
		msg.setSignature(CryptMsgTools.sign(prot, msg.getPayload()));
		return gson.toJson(msg);
	}
}
