/*
 * Extends the syntax editor with an undo cursor, wrap-aware line mapping, on-screen buttons and a
 * preview launcher. Edits go through addCommand, which drops any redo tail and moves undoPos. Undo
 * and redo walk the actions list from undoPos, treating actions that share a seq as one step, and
 * Ctrl+Y or Ctrl+Shift+Z reach them from the keyboard. While lineWrap is on, lineStarts ties
 * screen lines to logical lines for the offset, column, indent and outdent methods. The host
 * context must be a MainActivityPro, because it is cast to one.
 */
package com.seldaria.anwriter.pro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerSession;
import android.view.textservice.SuggestionsInfo;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.EditorSettings;
import com.seldaria.anwriter.TraceLog;
import com.seldaria.anwriter.action.EditAction;
import com.seldaria.anwriter.editview.SyntaxEditText;

import java.util.ArrayList;

public class SyntaxEditTextPro extends SyntaxEditText implements SpellCheckerSession.SpellCheckerSessionListener {
 
		
	
	
	/**
	 * Index of the last applied action in actions; -1 means nothing is left to undo.
	 */
	protected int undoPos=-1;
	

	

	

	
	
	
	
	public SyntaxEditTextPro(Context context,AttributeSet attrs) {
		super(context, attrs);
	}
	
	//redo last action
	public void redo() {
		resetState();
		// With seqs 1,2,2,3,3 and undoPos 0, redo replays indices 1 and 2 and stops there, because
		// index 3 has seq 3.
		if (undoPos < actions.size()-1) {
			undoPos++;
			EditAction action = actions.get(undoPos);
			int opid = action.seq;
			action.redo();

			// Actions that share an seq form one user step, so redo keeps replaying until the
			// next action has a different seq.
			while (undoPos < actions.size()-1 && actions.get(undoPos+1).seq == opid) {
				undoPos++;
				action = actions.get(undoPos);
				action.redo();
			}
		}		
	}
	
	@Override
	public int mapOffset(int offset) {
		// With wrap on, offset is a screen line index and lineStarts gives its logical line; an
		// index past the end maps to 0.
		if ((EditorActivity.getState().lineWrap)) {
			if (lineStarts.size()>offset) {
				return lineStarts.get(offset);
			}
			return 0;
		}
		return offset;
	}

	@Override
	public void drawButtons(Canvas canvas) {
		// Buttons are drawn only while markerModel.insertions is non-empty, inside a 96 by 96
		// density-scaled square at the bottom right: swap at top right, overflow at bottom right,
		// and play at bottom left.
		if (markerModel.insertions.size() > 0) {
			canvas.save();
			canvas.clipRect(getWidth()-96*density, getHeight()-96*density, getWidth(),
					getHeight());

			Bitmap overflowIcon = BitmapFactory.decodeResource(getContext()
					.getResources(), EditorActivity.getState().iconOverflow);
			Bitmap playIcon = BitmapFactory.decodeResource(getContext()
					.getResources(), EditorActivity.getState().iconPlay);
			Bitmap swapIcon = BitmapFactory.decodeResource(getContext()
					.getResources(), EditorActivity.getState().iconSwap);
			TraceLog.getInstance().log("" + markerModel.syntaxIndex);
			EditorActivity.getState();
			if (EditorSettings.swapEnabled
					&& EditorActivity.getState().showSwitch) {
				canvas.drawBitmap(swapIcon, getWidth() - 48 
						* density, getHeight() - 96 * density , paint);
			}
			canvas.drawBitmap(overflowIcon, getWidth() - 48 * density, getHeight() - 48
					* density , paint);
			if (EditorActivity.getState().showPreview) {
				canvas.drawBitmap(playIcon, getWidth() - 96 * density, getHeight()
						- 48 * density , paint);
			}
			canvas.restore();
		}
	}

	
	@Override
	public void addCommand(EditAction action) {
		// Drops the redo tail before recording: with 5 actions and undoPos 2, indices 4 and 3 are
		// removed and undoPos becomes 3, the next free index, before the superclass records the
		// action.
		if (undoPos < actions.size()) {
			for (int i=actions.size()-1; i>undoPos && i>=0; i--) {			
				actions.remove(i);			
			}
		}
		// An undoPos at or past the list end, as one set through setUndoPos can be, is pulled back
		// to the last index.
		if (undoPos >= actions.size()) {
			undoPos = actions.size()-1;
		}
		undoPos++;

		super.addCommand(action);
	}

	
	
	@Override
	protected boolean handleTouch(float x, float y) {
	
		
		return super.handleTouch(x, y);	}
	
	
	@Override
	public int toCharOffset(int elementIndex,int lineIndex) {
		if (EditorActivity.getState().lineWrap) {
			int offset=elementIndex;
			int i;
			for (i=lineIndex; i>0; i--) {
				if (lineStarts.get(i-1).intValue() == lineStarts.get(lineIndex).intValue()) {
					offset+=lines.get(i-1).length();
				} else {
					break;
				}
			}			
			return offset;
		}
		
		
		
		
		return elementIndex;
	}
	
	@Override
	public int passColumn(int elementIndex, int lineIndex) {
		if (EditorActivity.getState().lineWrap) {
			int i=0;
			for (i=0; i<lineStarts.size(); i++) {
				// Finds the first screen line belonging to the logical line lineIndex.
				if (lineStarts.get(i) == lineIndex) {
					break;
				}
			}
			// no screen line starts this logical line: start from the line index itself
			if (i >= lineStarts.size()) {
				i = lineIndex;
			}
			while (i<lineStarts.size()-1 && elementIndex> lines.get(i).length() && lineIndex==lineStarts.get(i+1)) {
				elementIndex-=lines.get(i).length();
				i++;
			}
			
			
			return elementIndex;
		}			
		return elementIndex;
	}	
	
	
	@Override
	public int passSecond(int elementIndexIn,int lineIndex) {
		int elementIndex;
		int i;
		if (EditorActivity.getState().lineWrap) {
			
			for (i=0; i<lineStarts.size(); i++) {
				if (lineStarts.get(i) == lineIndex) {
					break;
				}
			}
			// no screen line starts this logical line: start from the line index itself
			if (i >= lineStarts.size()) {
				i = lineIndex;
			}
			elementIndex = elementIndexIn;
			// Walks the wrapped pieces of one logical line to find the piece holding the column;
			// the walk may end on the last screen line.
			while (i<lineStarts.size()-1 ) {
				if (elementIndex> lines.get(i).length() && lineIndex==lineStarts.get(i+1)) {
					elementIndex-=lines.get(i).length();
					i++;
				} else {
					return i;
				}
			}
			
			return i;
		}			
		// Without wrap, each logical line is one screen line.
		return lineIndex;
	}
	
	
	//undo last action	

	@Override
	public void undo() {
		// Undo walks backwards through one seq group, then reprocesses the text so highlighting
		// matches the restored content.
		if (actions.size() > 0 && undoPos >= 0) {
			// With seqs 1,2,2 and undoPos 2, indices 2 and 1 are undone and undoPos ends at 0.
			if (isSelecting()) clearSelection();
			
			EditAction action = actions.get(undoPos);

			action.undo();
			undoPos--;		
		
			int opid = action.seq;

			while (undoPos >= 0 && actions.get(undoPos).seq == opid) {

				actions.get(undoPos).undo();
				undoPos--;
			}
			
			markerModel.runTask(getTextLinesArray(), this);
		}
	
	}
	
	public int getUndoPos() {
			return undoPos;
	}
			

	  @Override
	  public void indentLines() {
		  // With wrap on, only screen lines that begin a logical line get a tab, so a wrapped line
		  // is indented once; each tab is recorded as its own action.
		  if (EditorActivity.getState().lineWrap) {				
				int currLineNum = getCurrentLineNum();
				int cursorPos= getCursorPos();
				if (isSelecting()) {
					int start = getStartSelLine();
					int end = getCurrentLineNum();
					if (start > end) {
						
						int tmp=start;
						start = end;
						end=tmp;
					}

					int pos=start;
					
					// Steps back to the first screen line of the logical line, since the tab goes
					// before its first piece.
					while (pos>0 && getTextLineNums().get(pos-1).intValue() == getTextLineNums().get(pos).intValue()) {
						pos--;
					}
					
					while (pos <= end) {
						if (pos==0 || getTextLineNums().get(pos-1).intValue() != getTextLineNums().get(pos).intValue()) {
							
						AddTextAction action = new AddTextAction(pos, 0, "\t");					
						action.execute();
						addCommand(action);
						}
						pos++;
					}
				}				
				else {	
					int pos=getCurrentLineNum();
					
					while (pos>0 && getTextLineNums().get(pos-1).intValue() == getTextLineNums().get(pos).intValue()) {
						pos--;
					}
					
					AddTextAction action = new AddTextAction(pos, 0, "\t");					
					action.execute();
					
					addCommand(action);					
				}
				int shift = 0;
				// The cursor moves right by one for the tab unless it sat at column 0, where it
				// stays before the tab.
				if (cursorPos > 0)
					shift=1;
			
				setCurrentLine(currLineNum);
				setCursorPos(cursorPos+shift);
			
			
			
		
		  } else {
			  super.indentLines();

		  }
			
		}
	  
	  
	  @Override
	  public void outdentLines() {
		  if (EditorActivity.getState().lineWrap) {
				int currLineNum = getCurrentLineNum();
				int cursorPos= getCursorPos();
				int offset = 0;
				if (!isSelecting()) {
					int pos=getCurrentLineNum();
					
					while (pos>0 && getTextLineNums().get(pos-1).intValue() == getTextLineNums().get(pos).intValue()) {
						pos--;
					}

					String line = getTextLines().get(pos);

					int count = 0;
					for (int i = 0; i < line.length(); i++) {
						// Counts the indent to strip: leading spaces or tabs within the first
						// tabWidth characters, stopping after the first tab. With tabWidth 4, two
						// spaces then a tab count 3, six spaces count 4, and two tabs count 1.
						if (i < tabWidth && (line.charAt(i) == ' ' || line
								.charAt(i) == '\t')) {
							count++;
							if (line.charAt(i) == '\t')
								break;
						} else
							break;
					}
					// The cursor moves left by the stripped indent but not past column 0: cursor 5
					// with count 3 ends at 2, and cursor 2 with count 3 ends at 0.
					offset=cursorPos;
					if (cursorPos>count) offset=count;
					if (count!=0) {
						
						RemoveRange action = new RemoveRange(pos, 0, pos,
								count);
						action.execute();
						addCommand(action);
						}
					} else {
					int start = getStartSelLine();
					int end = getCurrentLineNum();
					if (start > end) {
						int tmp=start;
						start = end;
						end=tmp;
					}
				
					int count = 0;
					int pos=start;
					// The caret moves by the indent removed from its own line only.
					int caretLine = getTextLineNums().get(currLineNum).intValue();
					
					while (pos>0 && getTextLineNums().get(pos-1).intValue() == getTextLineNums().get(pos).intValue()) {
						pos--;
					}
				
					while (pos <= end) {

						// As in indentLines, only screen lines that start a logical line are
						// stripped, each by its own count.
						if (pos==0 || getTextLineNums().get(pos-1).intValue() != getTextLineNums().get(pos).intValue()) {


							String line = getTextLines().get(pos);

							count = 0;
							for (int i = 0; i < line.length(); i++) {
								if (i < tabWidth
										&& (line.charAt(i) == ' ' || line
												.charAt(i) == '\t')) {
									count++;
									if (line.charAt(i) == '\t')
										break;
								} else
									break;
							}
							if (getTextLineNums().get(pos).intValue() == caretLine) {
								offset=cursorPos;
								if (cursorPos>count) offset=count;
							}
							if (count!=0) {
							RemoveRange action = new RemoveRange(pos, 0, pos,
									count);
							action.execute();
							addCommand(action);
						}
						}
						pos++;
					}
			  }
				setCurrentLine(currLineNum);
				setCursorPos(cursorPos-offset);
		  } else {
			  super.outdentLines();
		  }
	  }
		    
		    
		    /**
		     * No range check is done here; addCommand later pulls an index past the list end back.
		     */
		    public void setUndoPos(int undoPos) {
		  	this.undoPos = undoPos;
		    }
		    @Override
		    public void setDataFromDoc(Document doc) {
		    	super.setDataFromDoc(doc);
			  	// Restores the undo cursor kept in the document.
			  	this.setUndoPos(doc.getUndoPos());	
			  	
		    }

		  	@Override
			public void openPreview() {
				((MainActivityPro) this.getContext()).prepareForPreview();
				
				// Previews the current document straight away when there is one and it is
				// previewable, sending its path as filepath and waiting for a result under
				// previewRequestCode.
				if (MainActivityPro.getInstance().getCurrentDocument()!=null && MainActivityPro.getInstance().isPreviewable(
							MainActivityPro.getInstance().getCurrentDocument())) {
					Intent intent = new Intent(getContext(),
							PreviewHTMLActivityPro.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("filepath", MainActivityPro.getInstance().getCurrentDocument().getPath());
					((MainActivityPro) this.getContext()).startActivityForResult(intent,
								previewRequestCode);
				} else {
					  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					  builder.setTitle(R.string.preview_dialog_head);
					  
					  // Otherwise the user picks from the open documents whose
					  // textBuffer.syntaxIndex is 1. previewDocs keeps them in the same order as
					  // names, so the chosen list index maps back to its document.
					  previewDocs = new ArrayList<Document>();
					  for (int i=0; i<MainActivityPro.getInstance().getDocuments().size(); i++) {
						  Document d = MainActivityPro.getInstance().getDocuments().get(i);
						  if (d.textBuffer.syntaxIndex==1) previewDocs.add(d);
					  }
					  
					  String[] names = new String[previewDocs.size()];
					  for (int i=0; i<names.length; i++) {
						  names[i]=previewDocs.get(i).getFileName();
					  }
					  
							  
					  builder.setSingleChoiceItems(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names),0,new OpenPreviewDialogListener(this));
					  builder.setNegativeButton(R.string.cancel_button, new CancelDialogListener(this));
				  
					  
					  builder.show();			
			}

		  	}
		    @Override
			protected void notifyHost() {
				((MainActivityPro) this.getContext()).refreshUi();
			}
			
		    @Override
			public void onGetSuggestions(SuggestionsInfo[] results) {
				
			}
		    @Override

			public void onGetSentenceSuggestions(SentenceSuggestionsInfo[] results) {
				
			}

		    @Override
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		    	// The superclass handles the key first, and a matched shortcut then reports the
		    	// key as consumed whatever the superclass returned.
		    	boolean consumed=super.onKeyDown(keyCode, event);
				// Ctrl+Y redoes; Ctrl+Shift+Z undoes one step, as Ctrl+Z does.
				if (keyCode==KeyEvent.KEYCODE_Y && event.isCtrlPressed()) {
					if (selecting) clearSelection();                                                                              
					redo();
					consumed=true;
				} else if (keyCode == KeyEvent.KEYCODE_Z && event.isCtrlPressed() && event.isShiftPressed()) {
					// Redo calls resetState itself; undo does not, so it is called here first.
					resetState();
					if (selecting) clearSelection();
					undo();
					consumed=true;
				}
				return consumed;
		    }
		    
	
}
