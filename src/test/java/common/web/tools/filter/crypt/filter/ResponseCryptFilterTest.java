/*
 * Runs ResponseCryptFilter on Spring mock requests with a lambda chain that writes a given body,
 * then checks the output against AES/GCM decryption and SHA-256 signatures computed here. Each
 * helper call uses the shared request field and then replaces it, so parameters, headers and
 * attributes must be set before every call.
 */
package common.web.tools.filter.crypt.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.hash.Hashing;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ResponseCryptFilterTest {
	/**
	 * BODY has a non-ASCII name to check UTF-8 handling and a time field that the cache test
	 * expects to be replaced; KEY is 16 ASCII bytes, an AES-128 key.
	 */
	private static final String BODY = "{\"name\":\"张三\",\"time\":0}", KEY = "0123456789abcdef", JSON = "application/json";
	private MockHttpServletRequest request = new MockHttpServletRequest();
	private MockHttpServletResponse response;

	// 运行过滤器, 之后换新请求
	private String run(String uri, String v, String contentType, String body) throws Exception {
		// A fresh response per call keeps earlier output and headers from leaking into the next
		// assertion.
		request.setRequestURI(uri);
		request.setParameter("v", v);
		response = new MockHttpServletResponse();
		// The chain stands in for the servlet, setting the content type the filter decides on.
		new ResponseCryptFilter().doFilter(request, response, (req, res) -> {
			res.setContentType(contentType);
			res.getWriter().write(body);
		});
		// The fresh request is swapped in before returning, so the finished response stays
		// readable through the field.
		request = new MockHttpServletRequest();
		return response.getContentAsString(UTF_8);
	}

	/**
	 * Parses the filter's output as a JSON object envelope.
	 */
	private JsonObject envelope(String uri, String v, String body) throws Exception {
		return JsonParser.parseString(run(uri, v, JSON, body)).getAsJsonObject();
	}

	private static String decrypt(String key, String msg) throws Exception {
		byte[] data = Base64.getDecoder().decode(msg);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The first 12 bytes of the decoded message are the IV, and the tag is 128 bits.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new GCMParameterSpec(128, data, 0, 12));
		// Decrypts only the bytes after the IV.
		return new String(cipher.doFinal(data, 12, data.length - 12), UTF_8);
	}

	@Test
	public void encryptsAndSigns() throws Exception {
		JsonObject msg = envelope("/api", "1", BODY);
		// Key order is checked as well as key names.
		assertEquals("[h, t, v, m, s]", msg.keySet().toString());
		String m = msg.get("m").getAsString();
		assertEquals(BODY, decrypt(KEY, m));
		// The signature covers the Base64 text of m, not the plaintext.
		assertEquals(Hashing.sha256().hashString(m + KEY, UTF_8).toString(), msg.get("s").getAsString());
		// A fresh random IV means two encryptions of the same body must differ.
		assertNotEquals(m, envelope("/api", "1", BODY).get("m").getAsString());
		// Set on the new request; with prot=2 and no v, a live envelope is expected, encrypted
		// with a different key.
		request.setParameter("prot", "2");
		assertEquals(BODY, decrypt("fedcba9876543210", envelope("/api", null, BODY).get("payload").getAsString()));
	}

	@Test
	public void plainWhereCryptDisabledOrNoKey() throws Exception {
		// The prefix /public/a is expected to leave m as plain text.
		assertEquals(BODY, envelope("/public/a", "1", BODY).get("m").getAsString());
		// A version with no configured key is expected to come back as v "0".
		assertEquals("0", envelope("/api", "9", BODY).get("v").getAsString());
	}

	@Test
	public void passesThrough() throws Exception {
		// Output should be untouched with no v, on a URL outside encryption, or for a content type
		// not listed.
		assertEquals("x", run("/api", null, JSON, "x"));
		assertEquals("x", run("/health", "1", JSON, "x"));
		assertEquals("x", run("/api", "1", "application/octet-stream", "x"));
	}

	@Test
	public void answersTimeHeaders() throws Exception {
		// Asking for server time should add ServerTimeMS, and ClientTimeMS should be echoed back.
		request.addHeader("GetServerTime", "true");
		request.addHeader("ClientTimeMS", "123");
		envelope("/api", "1", BODY);
		assertTrue(response.containsHeader("ServerTimeMS"));
		assertEquals("123", response.getHeader("ClientTimeMS"));
	}

	@Test
	public void reusesCacheWithServerTime() throws Exception {
		String m = null;
		for (String name : new String[] { "first", "second" }) {
			// Attributes are set inside the loop because each run replaces the request.
			request.setAttribute("CacheKey", "k");
			request.setAttribute("UseCache", true);
			request.setAttribute("serverTimeField", "time");
			// Both requests share cache key "k", so the second should get the first body back.
			m = envelope("/public/a", "1", "{\"name\":\"" + name + "\",\"time\":0}").get("m").getAsString();
		}
		// The cached "first" body must come back with time changed to a number of at least two
		// digits, not 0.
		assertTrue(m, m.matches("\\{\"name\":\"first\",\"time\":[1-9]\\d+}"));
	}

	@Test
	public void countsVisits() throws Exception {
		// Log output is captured from System.err and the stream restored before asserting.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		for (int i = 0; i < 2; i++) {
			// An arrival time gives the filter a start for the logged duration.
			request.setAttribute("RequestArrivalTime", 0L);
			run("/visits", null, JSON, "x");
		}
		System.setErr(err);
		// Two runs must yield count=2 for the key path, local address-host-port, server host-port
		// and status.
		assertTrue(log.toString(), log.toString().contains("/visits 127.0.0.1-localhost-80 localhost-80 200 count=2"));
	}
}
