package com.seldaria.anwriter.editview;

import android.graphics.Color;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.VelocityTrackerCompat;

import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.StartupFlags;
import com.seldaria.anwriter.action.EditAction;
import com.seldaria.anwriter.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyntaxEditText extends View
{


	protected List<EditAction> actions;
	protected int commandSeq=0;
	protected boolean modified=false;

	protected int tabWidth=4;

	protected int textSize=13;
	protected int textSize2=13;
	protected TextPaint paint;

	protected float lineHeight=16;
	protected float charWidth=16;

	int gutterWidth;

	protected int contentHeight=0;
	protected int contentWidth=0;

	protected int currentLine=0;
	protected int cursorPos=0;
	protected int leftScroll2=0;
	protected StringBuffer currentLine2=new StringBuffer();

	protected int textColor=Color.BLACK;
	protected int backgroundColor=Color.WHITE;
	protected int lineNumberColor=Color.DKGRAY;
	protected int gridColor=Color.GRAY;

	protected boolean changed=true;

	protected int leftScroll=0; // scroll position
	protected int topScroll=0; // scroll position
	protected int scrollMargin=3;

	protected float lastTouchX=0;
	protected float lastTouchY=0;
	protected float flingVelX=0;
	protected float flingVelY=0;
	protected float dragX=0;
	protected float dragY=0;
	protected float lastUpX=0;
	protected float lastUpY=0;
	protected long lastTouchTime=System.currentTimeMillis();

	protected int anchorLine=0;

	protected int anchorColumn=0;

	protected boolean batchEditing=false;


	public final int keyCodeA;


	protected int linesPerPage;


	boolean autoScroll;
	int gutterPadding;
	int dragOffset;
	int innerPadding;

	protected ArrayList<HtmlDocument> documents;

	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineValues;
	protected ArrayList<InsertText> textInserts;
	protected ArrayList<InsertText> lineInserts;
	protected ArrayList<InsertText> pendingInserts;

	protected EditorInputConnection inputConnection;

	public boolean focusPending;
	public boolean popupPending;
	VelocityTracker velocityTracker;

	@Override
	public boolean onGenericMotionEvent(MotionEvent event)
	{
		// Action 8 is ACTION_SCROLL. Over the completion popup the wheel scrolls the list:
		// negative values scroll by pixels, positive values by rows. For example, -1 with 40 px
		// items scrolls 40 px. Anywhere else it hides the popup and scrolls the text by
		// scrollValue lines.
		if (8 == event.getAction())
		{

			float scrollValue = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)event.getX()+gutterWidth,(int)event.getY()))
			{
				if (scrollValue < 0)
				{
					int scrollAmount = -Math.round(scrollValue * completionPopup.getItemHeight());
					completionPopup.scrollPixels(scrollAmount);
				}
				else
				{

					int scrollAmount = -Math.round(scrollValue * completionPopup.getItemHeight());
					completionPopup.scrollRows(scrollAmount);
				}
			}
			else
			{

				int totalScroll = (int) (scrollValue * lineHeight);
				completionPopup.hide();
				setTopScroll(getTopScroll() - totalScroll);

			}
			invalidate();
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		focusPending=false;
		if (inputConnection != null)
		{
			// The batch opened here must be closed by endBatchEdit on each return path below.
			inputConnection.beginBatchEdit();
		}
		
		
		int unicodeChar = event.getUnicodeChar(event.getMetaState());

        // Dead key detection
        if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0)
		{
            // Stocker le dead key
            deadKeyPending = true;
            deadKeyCode = unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK;
            return false;
        } 
		else if (deadKeyPending)
		{
            // Combiner avec la touche suivante
            int combinedChar = KeyEvent.getDeadChar(deadKeyCode, unicodeChar);
            if (combinedChar != 0)
			{
                unicodeChar = combinedChar;
            }
            deadKeyPending = false;
            deadKeyCode = 0;
        }
		
		if (keyCode==KeyEvent.KEYCODE_INSERT)
		{
			File[] roots=File.listRoots();
			long time=System.currentTimeMillis();
			String list="";
			for (int i=0;i<AppSettings.getInstance().getDocuments().size();i++)
			{
				list+=AppSettings.getInstance().getDocuments().get(i).getTitle() + " ";
			}
			
			
		}
		
		
		if ( keyCode==KeyEvent.KEYCODE_C && event.isCtrlPressed())
		{
			if (isSelecting())
			{
				copy();
				Toast.makeText(this.getContext(),this.getContext().getString(R.string.copied),Toast.LENGTH_SHORT).show();
			}
		} else if ( keyCode==KeyEvent.KEYCODE_X && event.isCtrlPressed())
		{
			if (isSelecting())
			{
				copy();
				deleteSelection();
				Toast.makeText(this.getContext(),this.getContext().getString(R.string.cutted),Toast.LENGTH_SHORT).show();
			}
		}
		
		// batchEditing marks an active selection. A plain navigation key drops it, while Shift
		// plus navigation starts one.
		if (batchEditing)
		{
			if (!event.isShiftPressed() && !completionPopup.isShown() && ((keyCode>=KeyEvent.KEYCODE_DPAD_UP && keyCode<=KeyEvent.KEYCODE_DPAD_RIGHT) || keyCode==KeyEvent.KEYCODE_MOVE_END || keyCode==KeyEvent.KEYCODE_MOVE_HOME || keyCode==KeyEvent.KEYCODE_PAGE_UP || keyCode==KeyEvent.KEYCODE_PAGE_DOWN))
			{
				clearSelection();
			}
		}
		else
		{
			if (event.isShiftPressed() && ((keyCode>=KeyEvent.KEYCODE_DPAD_UP && keyCode<=KeyEvent.KEYCODE_DPAD_RIGHT) || keyCode==KeyEvent.KEYCODE_MOVE_END || keyCode==KeyEvent.KEYCODE_MOVE_HOME || keyCode==KeyEvent.KEYCODE_PAGE_UP || keyCode==KeyEvent.KEYCODE_PAGE_DOWN))
			{
				beginSelection();
			}
		}

		if (keyCode==KeyEvent.KEYCODE_DPAD_UP)
		{
			moveToPreviousLine();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
		{
			moveToNextLine();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
		{
			moveUp();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			moveDown();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}

		else if (keyCode==KeyEvent.KEYCODE_PAGE_UP)
		{
			pageUp();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_PAGE_DOWN)
		{
			pageDown();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_MOVE_HOME)
		{
			resetState();
			setCursorPos(0);
			setCurrentLine(0);
			if (completionPopup.isShown()) completionPopup.hide();

			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_MOVE_HOME)
		{
			resetState();
			setCursorPos(0);
			if (completionPopup.isShown()) completionPopup.hide();
			invalidate();
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			};
			return true;
		}
		else if (event.isCtrlPressed() && keyCode==KeyEvent.KEYCODE_MOVE_END)
		{
			resetState();
			setCurrentLine(getLinesCount()-1);
			setCursorPos(0);
			if (completionPopup.isShown()) completionPopup.hide();
			invalidate();
		}
		else if (keyCode==KeyEvent.KEYCODE_MOVE_END)
		{
			resetState();
			setCursorPos(getCurrentLine().length());
			if (completionPopup.isShown()) completionPopup.hide();
			invalidate();
		}
		else if (keyCode==KeyEvent.KEYCODE_DEL)
		{
			beginBatch();
			if (batchEditing)
			{
				deleteSelection();
				
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return true;
			}
			// The action is executed and then recorded so undo can reverse it.
			DeleteAction c=new DeleteAction(getCurrentLineNum(),getCursorPos(),1);
			c.execute();
			addCommand(c);
			endBatch();
			// update / hide auto completion popup
			if (completionPopup.isShown()) completionPopup.updateItems();
		}
		else if (keyCode==KeyEvent.KEYCODE_FORWARD_DEL)
		{
			beginBatch();


			if (batchEditing)
			{
				deleteSelection();
			}
			else
			{
				// Inside the line this removes one character. At the end of the line it joins the
				// next line. At the end of the last line it does nothing.
				if (getCursorPos() < getCurrentLine().length())
				{
					RangeEdit c = new RangeEdit(getCurrentLineNum(), getCursorPos(), getCurrentLineNum(), getCursorPos() + 1);
					c.execute();
					addCommand(c);
				}
				else
				{
					if (getCurrentLineNum() < getLinesCount() - 1)
					{
						RangeEdit c = new RangeEdit(getCurrentLineNum(), getCursorPos(), getCurrentLineNum() + 1, 0);
						c.execute();
						addCommand(c);
					}
				}
			}

			endBatch();
		}
		else if (keyCode==KeyEvent.KEYCODE_ENTER)
		{
			// While the completion popup is shown, Enter accepts the suggestion instead of
			// inserting a line break.
			if (completionPopup.shown)
			{
				completionPopup.applySelection();
				
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return true;
			}
			beginBatch();

			if (batchEditing)
			{
				deleteSelection();
			}

			InsertText c=new InsertText(getCurrentLineNum(), getCursorPos(), ""+(char)unicodeChar);
			c.execute();
			addCommand(c);
			endBatch();
		}
		else if (keyCode==KeyEvent.KEYCODE_SPACE && event.isCtrlPressed())
		{
			if (inputConnection != null)
			{
				inputConnection.endBatchEdit();
			}
			
			// Returning false leaves Ctrl+Space unhandled.
			return false;
		}
		else if (keyCode==KeyEvent.KEYCODE_V && event.isCtrlPressed())
		{
			beginBatch();
			if (batchEditing)
			{
				deleteSelection();
			}
			paste();
			endBatch();
		}
		else if (keyCode==KeyEvent.KEYCODE_Z && event.isCtrlPressed())
		{
			if (batchEditing) clearSelection();
			undo();
		}
		
		else if (keyCode==KeyEvent.KEYCODE_P && event.isCtrlPressed() && event.isShiftPressed())
		{
			HtmlDocument doc=AppSettings.getInstance().getCurrentDocument();
			if (doc.getFileName().endsWith(".html") || doc.getFileName().endsWith(".htm")) openPreview(); 
			
		}
		else if (keyCode==KeyEvent.KEYCODE_P && event.isCtrlPressed())
		{
			((AppSettings)getContext()).onCtrlP();
		}
		else if (keyCode==KeyEvent.KEYCODE_S && event.isCtrlPressed() && !event.isShiftPressed())
		{
			((AppSettings)getContext()).onCtrlS();
		}
		else if (keyCode==KeyEvent.KEYCODE_T && event.isCtrlPressed() )
		{
			notifyHost();

		}
		else if (keyCode==KeyEvent.KEYCODE_O && event.isCtrlPressed())
		{
			((AppSettings)getContext()).onCtrlO();
		}
		else if (keyCode==KeyEvent.KEYCODE_N && event.isCtrlPressed())
		{
			// The editor state is saved before onCtrlN switches documents.
			AppSettings a=((AppSettings)getContext());
			a.saveEditorState();
			a.onCtrlN();
		}
		else if (keyCode==KeyEvent.KEYCODE_S && event.isCtrlPressed() && event.isShiftPressed())
		{
			HtmlDocument doc=AppSettings.getInstance().getCurrentDocument();
			((AppSettings)getContext()).onCtrlShiftS(doc);
		}
		else if (keyCode==KeyEvent.KEYCODE_D && event.isCtrlPressed())
		{
			((AppSettings)getContext()).onCtrlD();
		}
		else if (keyCode==KeyEvent.KEYCODE_W && event.isCtrlPressed())
		{

			((AppSettings)getContext()).onCtrlW(AppSettings.getInstance().getCurrentIndex(),AppSettings.getInstance().getCurrentIndex());
		}
		else if (keyCode==KeyEvent.KEYCODE_F && event.isCtrlPressed())
		{
			((AppSettings)getContext()).onCtrlF();
		}
		else if (keyCode==KeyEvent.KEYCODE_A && event.isCtrlPressed())
		{
			this.moveToEnd();
		}
		

		else if (keyCode==KeyEvent.KEYCODE_TAB && event.isShiftPressed())
		{
			Log.v("anWriter kb","Trying to call context menu");
			inputConnection.endBatchEdit();
			completionPopup.updating=false;
			toggleCursorPopup();
			return true;
		}
		else if (keyCode==KeyEvent.KEYCODE_TAB && event.isCtrlPressed())
		{
			nextTheme();
		}
		else if (event.getUnicodeChar() != 0)
		{
			beginBatch();
			if (batchEditing)
			{
				deleteSelection();
			}

			char typed=(char)unicodeChar;
			InsertText c=new InsertText(getCurrentLineNum(), getCursorPos(), ""+typed);
			c.execute();
			addCommand(c);
			endBatch();

			if (applyCompletion(""+typed))
			{
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return super.onKeyDown(keyCode, event);
			}
			if (completionPopup.shown)
			{
				completionPopup.updateItems();
			}
			
			

			// Tab returns here so the default handling does not also act on it.
			if (keyCode==KeyEvent.KEYCODE_TAB)
			{
				
				if (inputConnection != null)
				{
					inputConnection.endBatchEdit();
				}
				
				return true;
			}
		}

		if (inputConnection != null)
		{
			inputConnection.endBatchEdit();
		}

		return super.onKeyDown(keyCode, event);
	}



	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		// These up events are consumed because their down events were handled above.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
			keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
			keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
			keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
			keyCode == KeyEvent.KEYCODE_ENTER ||
			keyCode == KeyEvent.KEYCODE_DEL || 
			keyCode == KeyEvent.KEYCODE_TAB)
		{
			return true;
		}
		return super.onKeyUp(keyCode,event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Font metrics must be current because charWidth and lineHeight scale the content size.
		// For example, 80 characters at 8 px give 640 px of width. EXACTLY keeps the given size,
		// AT_MOST caps it at the content size, and UNSPECIFIED uses the content size.
		updateFontMetrics();

		// the widest line (in characters) gives the content width
		int maxLength = 0;
		for (int i = 0; i < lines.size(); i++)
		{
			if (lines.get(i).length() > maxLength)
			{
				maxLength = lines.get(i).length();
			}
		}
		int desiredWidth = (int)(maxLength * charWidth);
		int desiredHeight = (int)(lines.size() * lineHeight);
		contentWidth = desiredWidth;
		contentHeight = desiredHeight;

		if (widthMode != View.MeasureSpec.EXACTLY)
		{
			if (widthMode == View.MeasureSpec.AT_MOST)
			{
				width = Math.min(width, desiredWidth);
			}
			else
			{
				width = desiredWidth;
			}
		}
		if (heightMode != View.MeasureSpec.EXACTLY)
		{
			if (heightMode == View.MeasureSpec.AT_MOST)
			{
				height = Math.min(height, desiredHeight);
			}
			else
			{
				height = desiredHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if (completionPopup.isShown())
		{
			// cursorBottom is the cursor line's bottom edge in view pixels: with lineHeight 16,
			// line 9 and topScroll 0 it is 160. The popup is fitted to the space below, scrolled,
			// then fitted again because scrolling changed that space.
			int cursorBottom = (int)(lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
			int fitted = completionPopup.fitToView(h - cursorBottom, (int)(charWidth * 20), h);
			setTopScroll(fitted < cursorBottom ? getTopScroll() + fitted : (int)(getCurrentLineNum() * lineHeight));
			int newCursorBottom = (int)(lineHeight * (getCurrentLineNum() + 1)) - getTopScroll();
			completionPopup.fitToView(h - newCursorBottom, (int)(charWidth * 20), h);
			invalidate();
			updateCursorPopup();
		}
		((AppSettings)getContext()).saveEditorState();
		HtmlDocument doc = AppSettings.getInstance().getCurrentDocument();
		int line = doc.cursorLine;
		int column = doc.cursorColumn;
		doc.setText(getText());
		setDataFromDoc(AppSettings.getInstance().getCurrentDocument());
		// The cursor is captured from the document before the text is reloaded, then restored.
		setCurrentLine(passSecond(line, column));
		setCursorPos(passColumn(line, column));
		doc.setEditor(this);

		// keep the cursor line visible in the new height
		float cursorY = lineHeight * (getCurrentLineNum() + 1) - getTopScroll();
		float viewHeight = h;
		if (cursorY > viewHeight)
		{
			// This scrolls so the cursor line sits scrollMargin lines above the bottom. For line
			// 50, margin 3, lineHeight 16 and h 400, topScroll becomes 54*16-400=464.
			setTopScroll((int)((getCurrentLineNum() + scrollMargin + 1) * lineHeight) - h);
		}
		// For example, 400/16 gives 25 full lines per page.
		linesPerPage = (int)(viewHeight / lineHeight);
		updateGutterWidth();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void setCommands(List<EditAction> actions)
	{
		this.actions=actions;
	}


	public void setCurrentLine(int line)
	{

		// Requires lines to be non-empty: with an empty list the value passes through unchanged
		// and the lookup below fails. currentLine2 mirrors the current line's text.
		if (line < 0)
		{
			currentLine = 0;
		}
		else if (line >= lines.size() && !lines.isEmpty())
		{
			currentLine = lines.size() - 1;
		}
		else
		{
			currentLine = line;
		}

		clampCursorToLine();

		setScrollByLine(currentLine);

		currentLine2.replace(0,currentLine2.length(), lines.get(currentLine));

		invalidate();

	}

	/**
	 * Change uniquement la ligne courante, sans clampCursorToLine ni scroll.
	 */
	public void setCurrentLineOnly(int line)
	{
		if (line < 0) currentLine = 0;
		else if (line >= lines.size() && !lines.isEmpty()) currentLine = lines.size() - 1;
		else currentLine = line;
		currentLine2.replace(0, currentLine2.length(), lines.get(currentLine));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (((AppSettings)getContext()).isTouchBlocked()) return false;

		// The first touch after a key press only requests focus and is swallowed.
		if (focusPending)
		{
			popupPending=false;
			focusPending=false;
			requestFocus();
			return false;
		}
		popupPending=false;
		focusPending=false;

		// Action 1 is ACTION_UP, 2 is ACTION_MOVE and 8 is ACTION_SCROLL.
		if (1 == event.getAction())
		{

			// The tracker is released on every up. ACTION_DOWN obtains a new one, so it must be
			// null here and not reused.
			velocityTracker.recycle();
			velocityTracker = null;
			isDragging = false;

			// These flags end the gesture without a tap: a handle drag, a consumed drag, or a long
			// press that already selected.
			if (isReplacing)
			{
				isReplacing=false;
				return false;
			}
			if (dragConsumed)
			{
				dragConsumed = false;
				return false;
			}
			
			if (isScrolling)
			{
				isScrolling = false;
				return false;
			}

			float dx;
			float dy;
			dx = event.getX() - getLeftPadding();
			dy = event.getY();

			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)flingVelX +gutterWidth,(int)flingVelY))
			{
				int touchPadding=(int)(lastTouchY-dy);
				completionPopup.scrollRows(touchPadding);
				// This is a tap only if the finger moved less than half a character and half a
				// line from the down point. flingVelX and flingVelY hold that down position.
				if (Math.abs(flingVelX - dx) < charWidth / 2 && Math.abs(flingVelY - dy) < lineHeight / 2)
				{
					if (completionPopup.autoScroll)
					{
						int line=completionPopup.indexAt((int)dy);
						completionPopup.applySelection();
					}
					else
					{
						int line=completionPopup.indexAt((int)dy);
					}
					return false;
				}
			}
			else
			{
				if (handleTouch(event.getX(), event.getY())) return false;

				if (Math.abs(flingVelX - dx) < charWidth / 2 && Math.abs(flingVelY - dy) < lineHeight / 2)
				{

					if (batchEditing) clearSelection();

					int tapLine = lineAtY((int)event.getY() + getTopScroll());
					// The line changes without clamping or scrolling, so the column is computed
					// against the tapped line.
					setCurrentLineOnly(tapLine);
					beginSelectionHold();

					int line=columnToCharIndex((int)dx,tapLine,true);
					setCursorPos(line);
					// Click marge gauche de la ligne : commencer une selection
					if (innerPadding + dx < 0)
					{

						beginSelection();
						updateSelection(currentLine,getCurrentLine().length());
					}
					resetState();
					showKeyboard();

				}
				
				setLeftScroll(getLeftScroll() + (int)(lastTouchX - dx));
				setTopScroll(getTopScroll() + (int)(lastTouchY - dy));
			}
			long dura=lastAnimTime;
			// Averaging the last two MOVE samples smooths a jerky final sample before the fling
			// starts.
			flingVelocityX = (scrollOffsetX + prevVelocityX) / 2;
			flingVelocityY = (scrollVelY + prevVelocityY) / 2;

			if (Math.abs(flingVelocityX) > 1 || Math.abs(flingVelocityY) > 1)
			{
				// The fling swaps axes on purpose. flingVelocityX comes from the tracker's Y
				// velocity and moves topScroll, and flingVelocityY comes from X and moves
				// leftScroll. Each 50 ms step first multiplies by 0.91, then moves velocity*50 px.
				// For example, 2 px/ms gives a first step of 91 px and stops after about 15 steps,
				// once the speed drops below 0.5. Only the faster axis moves.
				postDelayed(new Runnable()
					{

						@Override
						public void run()
						{
							flingVelocityX *= 0.91;
							flingVelocityY *= 0.91;

							if (Math.abs(flingVelocityX) > Math.abs(flingVelocityY))
							{
								if (Math.abs(flingVelocityX) > 0.5)
								{
									setTopScroll((int)(getTopScroll() + flingVelocityX * 50));
								}
								else return;
							}
							else
							{
								if (Math.abs(flingVelocityY) > 0.5)
								{
									setLeftScroll((int)(getLeftScroll() + flingVelocityY * 50));
								}
								else return;
							}
							invalidate();
							postDelayed(this, 50);
						}
					}, 50);
			}

			lastAnimTime = 0;
			scrollOffsetX = 0;
			prevVelocityX = 0;
			lastTouchX = 0;
			lastTouchY = 0;
			flingVelX=lastTouchX;
			flingVelY=lastTouchY;
			lastUpX = dx;
			lastUpY = dy;
			lastTouchTime = System.currentTimeMillis();
			invalidate();
			return false;
		}
		else if (2 == event.getAction())
		{
			velocityTracker.addMovement(event);
			velocityTracker.computeCurrentVelocity(1000);
			float dx = event.getX() - getLeftPadding();
			float dy = event.getY();

			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)flingVelX + gutterWidth, (int)flingVelY))
			{
				// lastTouch only advances when rows actually scrolled, so small drags add up until
				// they reach a whole row.
				int i=completionPopup.scrollRows((int)(lastTouchY-dy));
				if (i!= 0)
				{
					lastTouchX = dx;
					lastTouchY = dy;
				}
			}
			else if (isReplacing)
			{
					inputConnection.resetComposition();
					resetState();
					inputConnection.beginBatchEdit();
					
					// The line is taken one line plus half of dragOffset above the finger, so the
					// dragged cursor is not hidden under the touch point.
					int line=lineAtY((int)(event.getY()+getTopScroll() - lineHeight - dragOffset/2));
					setCurrentLine(line);
					line=columnToCharIndex((int)dx,line,true);
					setCursorPos(line);
					beginSelectionHold();
					inputConnection.endBatchEdit();
			}
			else 
			{
				
				float f1 = Math.abs(lastTouchX - dx);
				float f2 = Math.abs(lastTouchY - dy);
				if (f1 > f2)
				{
					// Only the dominant axis scrolls. The offset is measured from the scroll value
					// and touch position captured at ACTION_DOWN, so small errors do not build up
					// across MOVE events.
					setLeftScroll((int)(dragX + flingVelX - dx));
				}
				else
				{
					setTopScroll((int)(dragY + flingVelY - dy));
				}
				prevVelocityX = scrollOffsetX;
				// The velocity is in px/s because of computeCurrentVelocity(1000), so dividing by
				// 1000 gives px/ms for the 50 ms fling steps. The sign is negated so the content
				// follows the finger.
				scrollOffsetX = -VelocityTrackerCompat.getYVelocity(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
				prevVelocityY = scrollVelY;
				scrollVelY = -VelocityTrackerCompat.getXVelocity(velocityTracker, event.getPointerId(event.getActionIndex())) / 1000;
				lastTouchX = dx;
				lastTouchY = dy;
				lastAnimTime = System.currentTimeMillis();
			}
			
			invalidate();
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// historyIndex counts gestures. A LongPressAction only acts if the gesture that posted
			// it is still the current one, so a delayed run from an earlier touch does nothing.
			historyIndex++;
			isDragging = true;
			isScrolling = false;
			flingVelocityX = 0;
			prevVelocityX = 0;
			flingVelocityY = 0;
			prevVelocityY = 0;
			if (velocityTracker == null)
			{
				velocityTracker = VelocityTracker.obtain();
			}
			else
			{
				velocityTracker.clear();
			}
			lastTouchX = event.getX() - getLeftPadding();
			lastTouchY = event.getY();
			flingVelX=lastTouchX;
			flingVelY=lastTouchY;
			dragX=getLeftScroll();
			dragY=getTopScroll();

			if (completionPopup.isShown() && completionPopup.getBounds().contains((int)flingVelX +gutterWidth,(int)flingVelY))
			{
				// do nothing
				return true;
			}
			if (completionPopup.isShown() && !completionPopup.getBounds().contains((int)flingVelX +gutterWidth,(int)flingVelY))
			{
				completionPopup.hide();
			}
			else if ((holdActive || isSelecting()) && isHandleHit((int)event.getX(),(int)lastTouchY, getCursorPos(), getCurrentLineNum()))
			{
				completionPopup.hide();
				isReplacing=true;
			}
			else if (isSelecting() && isHandleHit((int)event.getX(),(int)lastTouchY, anchorColumn, anchorLine))
			{
				completionPopup.hide();
				// Swap anchor and cursor to drag from anchor
				int tmpCol = cursorPos;
				int curLine = getCurrentLineNum();
				setCurrentLine(anchorLine);
				anchorLine = curLine;
				cursorPos = anchorColumn;
				anchorColumn = tmpCol;
				isReplacing = true;
			}
			else
			{
				class LongPressAction implements Runnable
				{
					int startTime = historyIndex;

					@Override
					public void run()
					{
						if (((AppSettings)getContext()).isTouchBlocked()) return;
						if (isDragging && startTime == historyIndex)
						{
							// A long press fires only if the finger is still down and has stayed
							// within one character and one line of the down point.
							if (Math.abs(flingVelX - lastTouchX) < charWidth && Math.abs(flingVelY - lastTouchY) < lineHeight)
							{

								// Long press : auto-selection du mot
								if (inputConnection != null)
								{
									inputConnection.resetComposition();
									inputConnection.beginBatchEdit();
								}

								int line=lineAtY((int)lastTouchY+getTopScroll());
								int col=columnToCharIndex((int)lastTouchX,line,true);
								setCurrentLine(line);

								// Trouver le mot partant de la colonne cliquee
								int start = currentLine2.lastIndexOf(" ", col);
								if (start == -1) start = currentLine2.lastIndexOf("\t", col);
								int end = currentLine2.indexOf(" ", col);

								// Ajuster : premier caractere du mot
								if (start == -1) start = 0;
								else start++;
								if (end == -1) end = currentLine2.length();

								// Selectionner le mot
								beginSelection();
								anchorColumn = end;
								setCursorPos(start);
								anchorLine = getCurrentLineNum();

								invalidate();
								// Marking the gesture as scrolling makes the following ACTION_UP
								// end without being treated as a tap.
								isScrolling = true;

								if (inputConnection != null)
								{
									inputConnection.endBatchEdit();
								}

							}
						}
					}
				}

				postDelayed(new LongPressAction(), blinkIntervalMs);
				return true;
			}
			return true;
		}
		else if (8 == event.getAction())
		{
			int v = (int) event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			if (getTopScroll() + v < 0)
			{
				setTopScroll(0);
			}
			else
			{
				setTopScroll(getTopScroll() + v);
			}
		}
		return true;
	}

	boolean isReplacing=false;

	boolean dragConsumed = false;

	boolean isScrolling=false;
	boolean isDragging=false;
	protected long lastAnimTime;
	protected double scrollOffsetX;
	protected double prevVelocityX;
	protected double flingVelocityX;
	protected double scrollVelY;
	protected double prevVelocityY;
	protected double flingVelocityY;
	protected int historyIndex;
	protected boolean deadKeyPending;
	protected int deadKeyCode;

	int autoSaveIntervalMs;
	int blinkIntervalMs;
	static int holdCount;
	boolean holdActive;

	public void beginSelectionHold()
	{
		holdActive = true;
		// holdCount counts pending hold timers. holdActive clears only when the last one fires and
		// no handle drag is running, so a newer hold is not cut short. The counter is static, so
		// all instances share it.
		holdCount++;
		postDelayed(new Runnable()
			{
				@Override public void run(){
					holdCount--;
					if (holdCount <= 0 && !isReplacing)
					{
						holdActive = false;
						invalidate();
					}
				}
			}, autoSaveIntervalMs);
	}



	public void hideCursor()
	{
		changed = false;
	}

	protected void updateGutterWidth()
	{
		AppSettings.getInstance();
		boolean ln = StartupFlags.showLineNumbers && autoScroll;
		// The gutter is one character wider than the digit count. For example, 1234 lines give
		// 5*charWidth.
		gutterWidth = ln ? (int)((countDigits(lines.size()) + 1) * charWidth) : 0;
	}
	
	protected void openPreview()
	{
		((AppSettings)getContext()).showPreview();
	}

	protected CompletionPopup completionPopup;

}
