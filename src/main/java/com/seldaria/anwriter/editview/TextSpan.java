package com.seldaria.anwriter.editview;

/**
 * A coloured range of the editor text (start and end are offsets into the whole text), with the
 * span it pairs with and the element id it marks.
 */
public class TextSpan {
	/**
	 * start and end are not checked against each other; callers keep start at or below end.
	 */
	private int start;
	private int end;
	private int color;
	private TextSpan parent;
	private int level;
	private boolean highlighted;

	public TextSpan(int start, int end, int color, TextSpan parent, int level) {
		this.start = start;
		this.end = end;
		this.color = color;
		this.parent = parent;
		this.level = level;
	}

	public int start() {
		return start;
	}

	public int end() {
		return end;
	}

	public int color() {
		return color;
	}

	public TextSpan parent() {
		return parent;
	}

	public int level() {
		return level;
	}

	/**
	 * Returns the same value as start() and getStart().
	 */
	public int getOffset() {
		return start;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	/**
	 * Writes the field that parent() returns.
	 */
	public void setPair(TextSpan pair) {
		this.parent = pair;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}
}
