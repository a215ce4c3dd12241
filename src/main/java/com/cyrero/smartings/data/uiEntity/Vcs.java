/*
 * Holds five String fields for a verification code exchange, each stored and returned as given,
 * with no check or trimming.
 */
package com.cyrero.smartings.data.uiEntity;

/**
 * A verification code request and its session id; the same fields as VcsEntity.
 */
public class Vcs extends BaseUiEntity {

	/**
	 * All five fields start as null, so a Vcs that was never filled returns null from every
	 * getter.
	 */
	private String sid;
	private String vcode;
	private String to;
	private String from;
	private String language;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getVcode() {
		return vcode;
	}

	public void setVcode(String vcode) {
		this.vcode = vcode;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
