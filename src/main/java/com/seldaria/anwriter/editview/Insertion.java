package com.seldaria.anwriter.editview;

/**
 * A text insertion of the syntax file: label shown in the menu, the text put before and after the
 * cursor, and whether it is offered on its own while typing.
 */
public class Insertion {
	public String label;
	/**
	 * The cursor ends up between begin and end.
	 */
	public String begin;
	public String end;
	public boolean auto;
}
