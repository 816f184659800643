/*
 * A plain mutable record of four strings, set together by the constructor and read directly
 * through its public fields.
 */
package net.valsarex.onlinegame.util;

/**
 * One language version of the game: its language code, the title shown in the list and on the
 * offer's button, the language name put into the offer message, and its package in the store.
 */
public class LangVersion {
	public String lang;
	public String title;
	public String msgTitle;
	public String packageId;

	public LangVersion(String lang, String title, String msgTitle, String packageId) {
		this.lang = lang;
		this.title = title;
		this.msgTitle = msgTitle;
		this.packageId = packageId;
	}
}
