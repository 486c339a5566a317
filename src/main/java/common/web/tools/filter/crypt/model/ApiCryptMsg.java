/*
 * Response envelope with header, time, version, message and signature fields; only the message can
 * be read back.
 */
package common.web.tools.filter.crypt.model;

/**
 * The test expects JSON keys in field order h, t, v, m, s.
 */
public class ApiCryptMsg {
	private String h;
	private long t;
	private String v;
	private String m;
	private String s;

	public void setH(String h) {
		this.h = h;
	}

	public void setT(long t) {
		this.t = t;
	}

	public void setV(String v) {
		this.v = v;
	}

	public String getM() {
		return m;
	}

	public void setM(String m) {
		this.m = m;
	}

	public void setS(String s) {
		this.s = s;
	}
}
