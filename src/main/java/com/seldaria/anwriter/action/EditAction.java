package com.seldaria.anwriter.action;

/**
 * One undoable edit of the editor text. Actions that share a seq were made in one batch and are
 * undone and redone together.
 */
public abstract class EditAction {
	public int seq;
	/**
	 * Positions are kept as line and column pairs, once plain and once in the abs fields.
	 */
	protected int startLine;
	protected int startPos;
	protected int endLine;
	protected int endPos;
	protected int absStartLine;
	protected int absStartPos;
	protected int absEndLine;
	protected int absEndPos;

	/**
	 * undo and redo are run for every action that shares a seq.
	 */
	public abstract void execute();

	public abstract void undo();

	public abstract void redo();
}
