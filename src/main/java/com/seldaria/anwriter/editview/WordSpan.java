package com.seldaria.anwriter.editview;

/**
 * One word of a drawn row: its columns in the drawn piece, its offsets in the row and its spell
 * status (as SpellWord.status).
 */
public class WordSpan {
	public String text;
	public int startColumn;
	public int endColumn;
	public int startOffset;
	/**
	 * The constructor sets only text and the columns; the offsets and kind stay 0 until assigned.
	 */
	public int endOffset;
	public int kind;

	public WordSpan(String text, int startColumn, int endColumn) {
		this.text = text;
		this.startColumn = startColumn;
		this.endColumn = endColumn;
	}
}
