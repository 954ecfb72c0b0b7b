package com.seldaria.anwriter.editview;

import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.actions.EditAction;
import java.util.ArrayList;
import java.util.List;

public class SyntaxEditText extends View {
	
	protected CompletionPopup completionPopup;	
	protected TextPaint paint;
	protected ArrayList<HtmlDocument> documents; 
	protected int commandSeq = 0;
	protected List<EditAction> actions;
	protected boolean modified = false;
	
	protected int tabWidth = 4;
	public final int keyCodeN;
	protected int textSize = 13;
	protected int textSize2 = 13;
	protected float textOffset = 0.0F;
	protected boolean composing;
	protected int innerPadding = 0;
	protected StringBuffer currentLine2 = new StringBuffer();
	protected int lastLineNum = -1;
	protected ArrayList<String> lines;
	/**
	 * For each row in lines, the logical line it belongs to; with word wrap, consecutive rows with
	 * equal values are wrapped pieces of one logical line.
	 */
	protected ArrayList<Integer> lineStarts;
	protected ArrayList<TextSpan> spans;
	protected ArrayList<TextSpan> cachedSpans;
	protected ArrayList<TextSpan> visibleSpans;
	int backgroundColor;
	protected int batchDepth = 0;
	protected boolean batchEditing = false;
	
	/**
	 * Input-method connection that maps composing offsets to rows and columns of the editor.
	 */
	protected class EditInputConnection extends BaseInputConnection{
		protected EditAction lastAction;
		protected boolean batchEdit = false;
		protected boolean batching = false;
		protected int anchor =0;
		protected boolean pendingCursorMove;
		protected int composingStart = 0;
		protected int composingEnd = 0;
		protected int composeLine = -1;
		protected int composeEndLine = -1;
		protected boolean committing = false;
		protected boolean finishing = false;
		protected int composeCount = 0;

		public EditInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition)
		{
			beginBatchEdit();
			int oldcp = getCursorPos();
			int ocs = getCurrentLineNum();

			boolean wasComposing = composing;
			// While a batch edit is running, drop the composition and the selection without
			// inserting anything.
			if(batchEditing) {
				resetComposition();
				deleteSelection();
				resetState();
				return true;
			}
			
			if(toColumn(getCurrentLineNum()) >0) {
				if(composingStart >0) {
				composingStart--;
				}
				
				if(composingEnd >0) {
					composingEnd--;
				}
			}

			
			if((composingEnd - composingStart) > 0) {

				EditAction v;
				
				if(AppSettings.getInstance().wordWrap) {
					int currstart = getCurrentLineNum();
					int ccStart = composingStart;
					int ccEnd = composingEnd;
					
					// go back to the first wrapped piece of the logical line
					while(currstart > 0 && lineStarts.get(currstart-1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()) {
						currstart--;	 
					}
					
					int currend = currstart;
					// Turn logical offsets back into a piece index and a column; with pieces of 10
					// and 10, offset 15 maps to the second piece, column 5. An offset equal to a
					// piece's length stays on that piece.
					for(;currstart <=getCurrentLineNum() && ccStart > lines.get(currstart).length();) {
						ccStart-=
								lines.get(currstart).length();
						currstart++;
						
					}
					
					for(;currend <=getCurrentLineNum() && ccEnd > lines.get(currend).length();) {
						ccEnd-=
								lines.get(currend).length();
						currend++;
					}
					
					v = new RangeEdit(currstart,ccStart, currend,ccEnd);
					
					// An empty replacement with both offsets at 0 becomes a one-character delete
					// at the start of the piece.
					if(text.equals("") && ccStart ==0 && ccEnd == 0) {
						v = new DeleteAction(currstart,ccStart,1);
					}
					
					v.execute();
					// Only a committing call puts the edit in the undo history; the flag is
					// cleared so one commit records one action.
					if(this.committing) {
					addCommand(v);
					this.committing = false;
					}
				}else {
					if(getCurrentLine().length() < composingEnd && composingStart == 0) {
						v = new DeleteAction(getCurrentLineNum(),composingStart,composingEnd);
	
						
						if(composingStart ==0 && composingEnd ==0 && text.equals("")) {
							v= new DeleteAction(getCurrentLineNum(),composingStart,1);
						}
						v.execute();
						if(this.committing) {
						addCommand(v);
						this.committing = false;
						}

					}
					else {
						v = new RangeEdit(getCurrentLineNum(),composingStart,getCurrentLineNum(),composingEnd);
						v.execute();
						if(this.committing) {
						addCommand(v);
						this.committing = false;
						}
					
					}
				}
			
				
			}

			
			// The new composing range covers the text about to be inserted; cursor 5 and text
			// "abc" give 5..8 before the line adjustment below.
			composingStart = getCursorPos();
			composingEnd = getCursorPos() + text.length();
			String txt;
			
			if(AppSettings.getInstance().wordWrap) {
				int currstart = getCurrentLineNum();
				int ccStart = composingStart;
				int ccEnd = composingEnd;
				
				txt = getCurrentLine().substring(0, getCursorPos());

				// composing offsets are counted over the whole logical line
				while(currstart > 0 && lineStarts.get(currstart-1).intValue() == lineStarts.get(getCurrentLineNum()).intValue()) {
					currstart--;
					composingStart += lines.get(currstart).length();
					composingEnd +=lines.get(currstart).length();
				}
				
				Log.v("anWriter","composing coords:"+composingStart + " "+composingEnd);
				if(currstart > 0) {
					composingStart++;
					composingEnd++;
				}
			}else {
				// Lines after the first get one extra position; setSelection subtracts the same 1
				// for lines after the first, so the two offsets stay in step.
				if(getCurrentLineNum() > 0) {
				composingStart++;
				composingEnd++;
				}
			}
			this.composeLine = composingStart;
			this.composeEndLine = composingEnd;
			
			if(!text.equals("")) {
				EditAction v = new AddTextAction(getCurrentLineNum(),getCursorPos(),text.toString());
				v.execute();
				this.lastAction = v;
				
				if(pendingCursorMove && !AppSettings.getInstance().wordWrap){
					setCursorPos(oldcp + newCursorPosition);
					pendingCursorMove = false;
				}
				
				// When the insertion wrapped onto a later piece, the cursor is placed relative to
				// that piece by removing the old piece's length.
				if(AppSettings.getInstance().wordWrap && ocs < getCurrentLineNum()) {
					int removed = oldcp  - lines.get(ocs).length();
					setCursorPos(removed + newCursorPosition);
				}
			}else {
				// Empty text clears the composing range to -1..-1, so on the next call end minus
				// start is 0 and no old composition is replaced.
				this.composingStart = -1;
				this.composingEnd = -1;
				this.lastAction = null;
				
			}
			if(completionPopup.shown) {
				completionPopup.updateItems();
			}
			int xpos = getCursorPos();
			
			endBatchEdit();
			return true;
		}
		
		@Override
		public boolean setSelection(int start,int end) {
			// A collapsed selection finishes composing and moves the cursor; a real range is left
			// to BaseInputConnection.
			if(start == end) {
				this.finishComposingText();
				if(!AppSettings.getInstance().wordWrap) {
					setCursorPos(getCurrentLineNum() > 0 ?start-1:start);
				}else {
					int orig = getCurrentLineNum();
					int origLS = lineStarts.get(orig);
					int dec = 0;
					// offset of the current wrapped piece inside its logical line
					for(int c=orig;c >=0 && lineStarts.get(c).intValue() == lineStarts.get(orig).intValue();c--) {
						if(c == orig) {
							continue;
						}
						else {
							dec += lines.get(c).length();
						}

					}
					setCursorPos(lineStarts.get(orig) > 0?start-dec -1:start -dec);
				}
				return true;
			}else {
				return super.setSelection(start, end);
			}
			
		}
		
	}
	
	
	/**
	 * Undoable text insert; execute records the inserted range, which undo and redo rely on.
	 */
	public class AddTextAction extends EditAction {
		
		protected String text;
		protected boolean autoIndent = false;
		/**
		 * This form always turns on auto-indent.
		 */
		public AddTextAction(int line, int spos, String text2) {
			this.actionLine = line;
			this.actionPos = spos;
			this.text = text2;
			autoIndent = true;
		}

		public AddTextAction(int line, int spos, String text2, boolean autoInd) {
			this.actionLine = line;
			this.actionPos = spos;
			this.text = text2;
			autoIndent = autoInd;
		}
		
		/**
		 * With t set and word wrap on, line is a logical line number and spos an offset in it;
		 * both are mapped to a row and a column.
		 */
		public AddTextAction(int line, int spos, String text2, boolean autoInd, boolean t) {
			this(line,spos,text2,autoInd);
			if(t) {
				if(AppSettings.getInstance().wordWrap) {
					// map a logical line and position to a wrapped line and position
					int currstart = line;
					int tagStart = spos;
				  for(int i=0;i < lineStarts.size();i++) {
					  if(lineStarts.get(i) == line) {
						  currstart = i;
						  break;
					  }
				  }
				  
				  int currend = currstart;
				  int previous = currstart;
				  while(true) {
					  // Reaching the last row falls back to the previous piece.
					  if(currend >= lineStarts.size() - 1) {
						  currend = previous;
						  break;
					  }
					  if(tagStart <= lines.get(currend).length() || line != lineStarts.get(currend + 1)) {
						  break;
					  }
					  tagStart-=
								lines.get(currend).length();
					  previous = currend;
					  currend++;
				  }

				  this.actionLine = currend;
				  this.actionPos = tagStart;
				  
				}
				
			}
		}
		
		
		@Override
		public void execute() {
			long start = System.currentTimeMillis();
			long start2 = System.currentTimeMillis();
			long start3 = System.currentTimeMillis();
			System.currentTimeMillis();
			long start5 = System.currentTimeMillis();
			boolean isBlock = AppSettings.getInstance().wordWrap;
			setCurrentLine(actionLine);
			setCursorPos(actionPos);
			int ol = text.length();
			// Each zero-width space becomes one space, so the length ol taken before stays valid.
			text = text.replace("\u200B",  " ");
			
			// A position past the end of the line inserts nothing, but status, toolbar and the
			// unsaved flag are still updated.
			if(actionPos > currentLine2.length() || text == null) {
			}

			else {
						if(text.indexOf("\n") != -1) {
							try {
								// Limit -1 keeps trailing empty strings, so text ending in "\n"
								// still produces an empty last line.
								String[] lines= text.split("\\n",-1);
								boolean sameParagraph = false;
								
								boolean normalize = false;
								String bfirst = "";
								String betweenLine = "";
								int shifted;
								int newPos;
								
								if(this.autoIndent){
									bfirst = getIndentOf(getCurrentLine());
									if(actionPos < bfirst.length()) {
										actionPos = bfirst.length();
										setCursorPos(actionPos);
									}
									// If the first pasted line doesn't begin with the current
									// indent, every line loses its own indent; otherwise the first
									// line's indent is stripped from lines that start with it.
									// Each new line then gets bfirst.
									normalize = !lines[0].startsWith(bfirst);

									betweenLine = getIndentOf(lines[0]);
									sameParagraph = betweenLine.startsWith(bfirst) && betweenLine.length() >= bfirst.length();
								}
								 
								if(normalize) {
								for(int j=0;j < lines.length;j++) {
									 String s5a = getIndentOf(lines[j]);
									 lines[j] = lines[j].substring(s5a.length());
									 ol -= s5a.length();
								}
								}else if(sameParagraph) {
									for(int j=0;j < lines.length;j++) {
										if(lines[j].startsWith(betweenLine)) {
									 lines[j] = lines[j].substring(betweenLine.length());
									ol-=betweenLine.length();
										}
									}
								}
								
								if(isBlock) {
								// join the wrapped pieces of the logical line
								String tb = "";
								int currst2 = actionLine;
								int currend = actionLine;
								int spos2 = actionPos;
								// Each rewrapped block gets the next logical line number: before,
								// every middle line, then after.
								int line = lineStarts.get(actionLine);
								
								int c = actionLine;
								for(;c >=0 && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue();) {
									 tb = SyntaxEditText.this.lines.get(c) + tb;

									 if(c != actionLine) {
										 spos2+=SyntaxEditText.this.lines.get(c).length();
										 currst2--;
									 }
									 c--;
								}
								c = actionLine+1;
								while(c < lineStarts.size() && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue()) {
									 tb = tb + SyntaxEditText.this.lines.get(c);
									c++;
									 currend++;
								}
								
								String before = tb.substring(0,spos2) + lines[0];
								String after = bfirst + lines[lines.length - 1] +tb.substring(spos2);
								
								shifted = ol + bfirst.length();
								
								for(;currend >= currst2;currend--) {
									SyntaxEditText.this.lines.remove(currend);
									lineStarts.remove(currend);
								}
								
								List<String> list = wrapLine(before);
								for(int i=0;i < list.size();i++) {
									SyntaxEditText.this.lines.add(i + currst2,list.get(i));
									lineStarts.add(i + currst2,line);
								}
								line++;
								int insertAt = currst2 + list.size();
								
								for(int k=1;k < lines.length - 1;k++) {
									List<String> middle = wrapLine(bfirst + lines[k]);
									for(int i=0;i < middle.size();i++) {
										SyntaxEditText.this.lines.add(i + insertAt,middle.get(i));
										lineStarts.add(i + insertAt,line);
									}
									middle.get(middle.size() - 1).length();
									line++;
									insertAt += middle.size();
								}
								
								int afterPos = (bfirst + lines[lines.length-1]).length();
								List<String> last = wrapLine(after);
								for(int i=0;i < last.size();i++) {
									SyntaxEditText.this.lines.add(i + insertAt,last.get(i));
									lineStarts.add(i + insertAt,line);
								}
								int lastIndex = insertAt + last.size() - 1;
								// following logical lines move down by the number of inserted lines
								for(int i=lastIndex + 1;i < lineStarts.size();i++) {
									lineStarts.set(i, lineStarts.get(i) + lines.length - 1);
								}

								this.setCurrentLine(lastIndex - last.size() + 1);
								this.setCursorPos(afterPos);
								this.resultLine = getCurrentLineNum();
								this.resultPos = getCursorPos();
								this.rangeStartLine = lineStarts.get(this.actionLine);
								this.rangeStartPos = spos2;
								rangeEndLine = lineStarts.get(getCurrentLineNum());
								newPos = (bfirst + lines[lines.length-1]).length();
								
								}else {
				
									 String before = getCurrentLine().substring(0, getCursorPos()) + lines[0];
									 String after = bfirst + lines[lines.length-1] + getCurrentLine().substring(getCursorPos());

									shifted = ol + bfirst.length();
										
										// Inserting in reverse at the same index leaves the new
										// lines in their original order.
										for(int i=lines.length-1;i > 0;i--) {
										 SyntaxEditText.this.lines.add(getCurrentLineNum() + 1,bfirst + lines[i]);
										 shifted +=bfirst.length();
									 }
										
										SyntaxEditText.this.lines.set(getCurrentLineNum(), before);
										SyntaxEditText.this.lines.set(getCurrentLineNum()+lines.length-1, after);
										
										setCurrentLine(getCurrentLineNum()+lines.length-1);
										setCursorPos((bfirst + lines[lines.length-1]).length());
										this.resultLine = getCurrentLineNum();
										this.resultPos = getCursorPos();
										this.rangeStartLine = this.actionLine;
										this.rangeStartPos = actionPos;
										rangeEndLine = resultLine;
										newPos = resultPos;
								}
								rangeEndPos = newPos;
								start3 = System.currentTimeMillis();
								AppSettings.getInstance().getCurrentDocument().updateFrom(SyntaxEditText.this);
								updateGutterWidth();
								start2 = System.currentTimeMillis();
								shiftPositions(shifted - 1);
							}
							catch(Exception e) {
							}
							
							resetState();
						}
					else {
						try {
							if(isBlock) {

								// join the wrapped pieces of the logical line
								StringBuilder builder = new StringBuilder("");
								int currst2 = actionLine;
								int currend = actionLine;
								int line = lineStarts.get(actionLine);
								int cursorP = actionPos;
								int offset = 0;
								int c = actionLine;
								
								for(;c >=0 && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue();) {
									 builder.insert(0, SyntaxEditText.this.lines.get(c));

									 if(c != actionLine) {
										 offset+=SyntaxEditText.this.lines.get(c).length();
										 currst2--;
									 }
									 c--;
								}
								
								c = actionLine+1;
								while(c < lineStarts.size() && lineStarts.get(c).intValue() == lineStarts.get(actionLine).intValue()) {
									 builder.append(SyntaxEditText.this.lines.get(c));
									c++;
									 currend++;
								}
								// cursorP becomes the cursor offset in the joined logical line
								// after the insert.
								cursorP += text.length() + offset;

							 builder.insert(actionPos + offset, text);
							 
								for(;currend >= currst2;currend--) {
									SyntaxEditText.this.lines.remove(currend);
									lineStarts.remove(currend);
								}
								
							 int targetLine = actionLine;

							 boolean bt = true;

								List<String> list = wrapLine(builder.toString());
								 for(int i=0;i < list.size();i++) {
									 SyntaxEditText.this.lines.add( i + currst2,list.get(i));
									 lineStarts.add( i + currst2,line);
	 
									 if(bt) {
										 // Walk the new pieces to find the one holding the cursor;
										 // pieces 10 and 10 with cursorP 13 give the second piece,
										 // column 3.
										 if(cursorP > list.get(i).length()) {
											 cursorP-=list.get(i).length();
										 }else {
											 targetLine = i + currst2;
											 bt = false;
										 }
									 }
								 }
								 
								setCurrentLineOnly(targetLine);
								setCursorPos(cursorP);
								start3 = System.currentTimeMillis();
								shiftPositions(text.length());
								this.resultLine = getCurrentLineNum();
								 this.resultPos = getCursorPos();
								 // With word wrap the range is stored as logical line and offset,
								 // so it stays valid after rewrapping.
								 rangeStartLine = lineStarts.get(actionLine);
								 rangeStartPos = offset + actionPos;
								 rangeEndLine = rangeStartLine;
								 rangeEndPos = rangeStartPos +text.length();
							}
							else {

							currentLine2.insert(actionPos, text);
							setCurrentLineText(currentLine2.toString());
							Log.v("anWriter","start shift time:"+(System.currentTimeMillis() - start5));
							Log.v("anWriter","start highlight:"+(System.currentTimeMillis() - start5));
							setCursorPos(getCursorPos()+text.length());

							start3 = System.currentTimeMillis();
							shiftPositions(text.length());
							 resultLine = getCurrentLineNum();
							 resultPos = getCursorPos();
							 rangeStartLine = actionLine;
							 rangeStartPos = actionPos;
							 rangeEndLine = resultLine;
							 rangeEndPos = resultPos;
						}

						HtmlDocument doc = AppSettings.getInstance().getCurrentDocument();
						start2 = System.currentTimeMillis();
						doc.updateFrom(SyntaxEditText.this);
						((AppSettings)getContext()).refreshToolbar();
						}
						catch(NumberFormatException e) {
						}
				}
			}
			
			((AppSettings)getContext()).refreshStatus();
			// Every call marks the document unsaved, even when nothing was inserted.
			AppSettings.getInstance().getCurrentDocument().setSaved(false);
			((AppSettings)getContext()).refreshToolbar();
			Log.v("anWriter","AddText perf:"+(start3 - start)+" "+(start2-start3) + " "+(System.currentTimeMillis() - start2));
		}
		
		@Override
		public void undo() {
			
			// Undo removes exactly the range recorded by the last execute.
			new RangeEdit(rangeStartLine, rangeStartPos, rangeEndLine, rangeEndPos,true).execute();
		}
		
		@Override
		public void redo() {
			// Row indices may change after wrapping, so the row and column are recomputed from the
			// logical start stored by execute.
			if(AppSettings.getInstance().wordWrap) {
				actionLine = passSecond(rangeStartPos,rangeStartLine);
				actionPos = passColumn(rangeStartPos,rangeStartLine);

			}
			this.execute();
		}
		
		@Override
		public String toString() {
			

			return "\naddtext spos:"+actionPos+" sline:"+actionLine +"text:\"" + text + "\" real pos:" + rangeStartPos + " line:"+rangeStartLine;
		}
		 

	}

	
}
