/*
 * Hashes the local hostname with MD5 and returns it as hex.
 */
package common.base.tools.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.util.DigestUtils;

public class SystemTools {
	// 本机主机名的 MD5 (十六进制)
	public static String getHostnameMD5() {
		try {
			return DigestUtils.md5DigestAsHex(InetAddress.getLocalHost().getHostName().getBytes());
		} catch (UnknownHostException e) {
			// An empty string stands for an unresolvable hostname.
			return "";
		}
	}
}
