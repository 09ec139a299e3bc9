package net.dorrovel.meepo.api;

/**
 * Who calls: the user id and the UMT (passport) token, which is exchanged for a MeePo session.
 */
public class PanAcl {
	private String uid;
	private String umtToken;

	public PanAcl() {
	}

	public PanAcl(String uid, String umtToken) {
		this.uid = uid;
		this.umtToken = umtToken;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUmtToken() {
		return umtToken;
	}

	public void setUmtToken(String umtToken) {
		this.umtToken = umtToken;
	}

	@Override
	public String toString() {
		return "PanAcl{uid=" + uid + ", umtToken=" + umtToken + "}";
	}
}
