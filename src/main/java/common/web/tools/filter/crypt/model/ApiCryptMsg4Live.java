/*
 * Live-protocol envelope carrying protocol, payload and signature; only the payload is readable.
 */
package common.web.tools.filter.crypt.model;

/**
 * 直播协议的响应信封
 */
public class ApiCryptMsg4Live {
	private String prot;
	private String payload;
	private String signature;

	public void setProt(String prot) {
		this.prot = prot;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
