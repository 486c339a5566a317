/*
 * Encrypts and signs messages with a per-protocol key read from the crypt config, and checks
 * whether a protocol has a key or is listed as a live protocol.
 */
package common.web.tools.filter.crypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

import com.google.common.hash.Hashing;

public class CryptMsgTools {
	// 密钥为 crypt.key.<协议>
	public static boolean isSupportCrypt(String protocol) {
		// A protocol counts as supported whenever any key text is configured for it.
		return !CryptACL.get("crypt.key." + protocol).isEmpty();
	}

	public static boolean isLiveMsg(String protocol) {
		return ArrayUtils.contains(CryptACL.list("crypt.live"), protocol);
	}

	// AES/GCM, 随机 IV (12 字节) 在密文前, Base64
	public static String encryptMsg(String protocol, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is passed in, so the cipher makes a random one; the key's UTF-8 bytes must be
			// 16, 24 or 32 long, e.g. a 16-character ASCII key gives AES-128.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CryptACL.get("crypt.key." + protocol).getBytes(StandardCharsets.UTF_8), "AES"));
			// Output is IV followed by ciphertext and tag; a reader splits off the first 12 bytes
			// as the IV.
			return Base64.getEncoder().encodeToString(ArrayUtils.addAll(cipher.getIV(), cipher.doFinal(data)));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	// SHA-256(消息 + 密钥)
	public static String sign(String protocol, String msg) {
		// Signs the text as given, e.g. the Base64 ciphertext, with the key appended, returning
		// lowercase hex.
		return Hashing.sha256().hashString(msg + CryptACL.get("crypt.key." + protocol), StandardCharsets.UTF_8).toString();
	}
}
