package com.seldaria.anwriter.editview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Toast;

import com.seldaria.anwriter.AppSettings;
import com.seldaria.anwriter.HtmlDocument;
import com.seldaria.anwriter.Logger;
import com.seldaria.anwriter.action.EditAction;
import com.seldaria.anwriter.pro.R;
import com.seldaria.anwriter.syntax.CompletionItem;
import com.seldaria.anwriter.syntax.DocumentModel;
import com.seldaria.anwriter.syntax.EditorViewUtils;
import com.seldaria.anwriter.syntax.KeyHandler;
import com.seldaria.anwriter.syntax.TokenMatch;
import com.seldaria.anwriter.syntax.TokenRule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;

/**
 * Text editor view that keeps its own line buffer, undo and redo stacks, selection anchor and a
 * completion popup drawn over the text.
 */
public class SyntaxEditText extends View
{
	protected int commandSeq = 0;
	protected boolean modified = false;
	protected int textSize = 13;
	protected int textSize2 = 13;
	protected float scrollOffset = 0;
	protected float lineHeight = 16;
	protected float density;
	protected float charWidth = 16;
	protected TextPaint paint;
	protected int currentLine = 0;
	protected int cursorPos = 0;
	protected int leftScroll2 = 0;
	protected StringBuffer currentLine2 = new StringBuffer();

	protected int textColor = Color.BLACK;
	protected int backgroundColor = Color.WHITE;

	protected int batchDepth = 0;
	protected ArrayList<HtmlDocument> documents;
	protected ArrayList<InsertText> undoStack;
	protected ArrayList<InsertText> redoStack;
	protected ArrayList<InsertText> pendingEdits;
	protected ArrayList<String> lines;
	protected ArrayList<Integer> lineStarts;

	// selection
	protected int anchorLine = 0;
	protected int anchorColumn = 0;

	// syntax
	public DocumentModel markerModel;
	protected KeyHandler keyHandler;
	protected List<EditAction> actions;

	public final int keyCodeS;
	public final int gutterWidth2;
	public final int keyCodeDpadLeft;
	int caretWidth;
	int scrollbarColor;

	protected final Typeface commentTypeface;
	protected final Typeface boldMonospaceTypeface;

	protected EditInputConnection inputConnection;
	protected CompletionPopup completionPopup;




	/**
	 * Completion list drawn on the editor canvas. It does not use a separate window, so its
	 * position and size are in view pixels.
	 */
	protected class CompletionPopup
	{
		protected boolean shown = false;

		protected int selected;
		protected int firstVisible;
		protected int visibleCount;

		protected int top;
		protected int left;
		protected int width;
		protected int maxHeight; // max height of items list
		protected int contentHeight; // actual content height

		protected int paddingX = 30;
		protected int basePaddingX = 16;
		protected int paddingY = 8; // Padding in pixels (dp -> px conversion in constructor)
		protected int basePaddingY = 8;
		protected int textOffset = 30;
		protected int baseTextOffset = 16;
		protected int minItems = 2;
		protected int maxItems = 5;
		protected boolean autoScroll = true;

		protected float scaledTextSize = 16;
		protected int baseTextSize = 16;

		protected boolean updating = false;
		protected boolean preferTokens = false;

		protected ArrayList<CompletionItem> items = new ArrayList<>();
		protected ArrayList<CompletionItem> wordItems = new ArrayList<>();
		protected ArrayList<CompletionItem> functionItems = new ArrayList<>();
		protected ArrayList<CompletionItem> otherItems = new ArrayList<>();


		public CompletionPopup()
		{
			// Reads the outer view's density, so density must be set before the popup is created.
			// If density is 0, every padding and offset becomes 0.
			textOffset = (int) (baseTextOffset * density);
			paddingX = (int) (basePaddingX * density);
			paddingY = (int) (basePaddingY * density);
			scaledTextSize = (int) (baseTextSize * density);
		}

		/**
		 * Sizes the popup for the given free height. Returns how many pixels
		 * are still missing to show it, or 0 when it fits.
		 */
		public int layoutForSpace(int space, int newWidth, int viewHeight)
		{
			this.width = newWidth;

			// Compute visible items count
			if (space < maxItems * getItemHeight() + paddingX * 2 + lineHeight)
			{
				// Counts rows from the whole view height, capped at maxItems. Example: view 300,
				// paddingX 16, lineHeight 16, item 48 gives (300 - 32 - 16) / 48 = 5 rows.
				int fittingItems = Math.min((int) ((viewHeight - paddingX * 2 - lineHeight) / getItemHeight()), maxItems);

				// The popup always reserves at least minItems rows. The return value is that
				// height minus the free space.
				if (fittingItems <= this.minItems)
				{
					this.maxHeight = minItems * getItemHeight() + paddingX * 2;
					this.visibleCount = minItems;
					return (int) (minItems * getItemHeight() + paddingX * 2 + lineHeight - space);
				}

				this.maxHeight = this.getItemHeight() * fittingItems + paddingX * 2;
				this.visibleCount = fittingItems;
				return (int) (fittingItems * getItemHeight() + paddingX * 2 + lineHeight - space);
			}

			// When the space is enough, all of it is offered, and updateLayout then caps the row
			// count.
			this.maxHeight = space;

			updateLayout();
			ensureSelectedVisible();
			return 0; // No remaining space needed
		}

		public String getSelectedText2()
		{
			return items.get(selected).text;
		}

		public void scrollPixels(int delta)
		{
			// Rows are truncated toward zero, so a drag shorter than one row plus paddingY does
			// not scroll.
			int rows = delta / (getItemHeight() + paddingY);
			if (firstVisible + rows >= items.size() - visibleCount)
			{
				firstVisible = items.size() - visibleCount;
			}
			else firstVisible += rows;
		}

		protected boolean show2(int x, int y)
		{
			updateItems();

			shown = items.size()!=0;
			if (shown)
			{
				// Moves the popup left so it stays inside the view's right edge.
				if (width + x > getWidth() - getLeftPadding()) left = getWidth() - width - paddingX * 2;
				else
					left = x;
				top = y;
			}

			return shown;
		}

		public int getSelectedLength()
		{
			return items.get(selected).length;
		}

		public int scrollByDrag(int delta)
		{
			// Clamps firstVisible to 0 .. size - visibleCount. The unclamped row count is
			// returned. Example: delta 100 with item 48 gives 2.
			int rows = delta / getItemHeight();
			firstVisible = firstVisible + rows <= 0 ? 0
					: firstVisible + rows >= items.size() - visibleCount ? items.size() - visibleCount : firstVisible + rows;
			return rows;
		}

		public int getPrefixLength()
		{
			// The selected item's own rule is matched against the text before the caret. The match
			// length is what applySelection deletes before inserting.
			String text = currentLine2.substring(0, cursorPos);
			Matcher m = items.get(selected).rule.pattern.matcher(text);
			if (m.find())
			{
				return m.group().length();
			}
			return 0;
		}

		public void draw(Canvas canvas)
		{
			paint.setColor(textColor);
			canvas.drawRect(left, top, left + width + paddingX * 2, top + contentHeight + paddingY * 2, paint);

			paint.setColor(backgroundColor);

			// top line
			canvas.drawLine(left, top, left + width + paddingX * 2, top, paint);

			// right line
			canvas.drawLine(left + width + paddingX * 2, top, left + width + paddingX * 2, top + contentHeight + paddingY * 2, paint);

			// bottom line
			canvas.drawLine(left, top + contentHeight + paddingY * 2, left + width + paddingX * 2, top + contentHeight + paddingY * 2, paint);
			// left line
			canvas.drawLine(left, top, left, top + contentHeight + paddingY * 2, paint);


			// This loop stays in range only while firstVisible + visibleCount <= items.size().
			// updateLayout and the scroll clamps keep that true.
			for (int i = firstVisible; i < firstVisible + visibleCount; i++)
			{
				if (!items.get(i).muted)
				{
					paint.setTypeface(boldMonospaceTypeface);
					paint.setColor(backgroundColor);
				}
				else
				{
					paint.setTypeface(commentTypeface);
					paint.setColor(Color.GRAY);
				}

				// The highlight is drawn before the label so the text stays on top, with the
				// colors swapped.
				if (i == selected)
				{
					paint.setColor(backgroundColor);
					canvas.drawRect(left, top + paddingY + (i - firstVisible) * getItemHeight() + scrollOffset, left + width + paddingX * 2, top + paddingY + (i - firstVisible + 1) * getItemHeight() + scrollOffset, paint);
					paint.setColor(textColor);
				}

				canvas.drawText(items.get(i).label, left + paddingX, top + paddingY - textOffset + (i - firstVisible + 1) * getItemHeight(), paint);

			}

			// scrollbar
			try
			{
				// Example: contentHeight 160, paddingX 16, 6 items, 5 visible gives 144 / 2 = 72
				// px per step.
				int barHeight = (int) ((contentHeight - paddingX) / (float) (items.size() - (visibleCount - 1)));
				paint.setColor(scrollbarColor);
				canvas.drawRect(left + width + paddingX * 2 - caretWidth * 2, top + firstVisible * barHeight + paddingX, left + width + paddingX * 2 - caretWidth, top + barHeight * (firstVisible + 1)+ paddingX, paint);
			}
			catch (Exception ignore)
			{

			}

			// Restores the paint defaults that the rest of the view's drawing expects.
			paint.setColor(backgroundColor);
			paint.setTypeface(commentTypeface);

		}

		public int indexAt(int y)
		{
			// Sets the selection as a side effect. Rows are counted from the top edge after
			// paddingX.
			int index = (int) ((y - top - paddingX - scrollOffset) / getItemHeight());

			selected = firstVisible + index;
			return selected;
		}

		public void selectPrevious()
		{
			if (items.size() > 0)
			{
				// Wraps from the first item to the last.
				int i = selected > 0 ? selected : items.size();
				selected = i - 1;
				ensureSelectedVisible();
			}
		}

		public int getItemHeight()
		{
			// Example at density 1: 16 + 2 * 16 = 48 px per row.
			return (int) lineHeight + textOffset * 2;
		}

		public void selectNext()
		{
			if (items.size() > 0)
			{
				// Wraps from the last item to the first.
				selected = selected < items.size() - 1 ? selected + 1 : 0;
				ensureSelectedVisible();
			}
		}

		public void hide()
		{
			shown = false;
			preferTokens = false;
			firstVisible = 0;
			selected = 0;
			invalidate();
		}

		public void clear()
		{
			items.clear();
			selected = 0;
			firstVisible = 0;
		}

		public Rect getBounds()
		{
			Rect rect = new Rect();
			rect.top = top;
			rect.left = left;
			rect.bottom = top + contentHeight + paddingX * 2;
			rect.right = left + width + paddingX * 2;
			return rect;
		}

		protected void updateLayout()
		{
			// Sizes are recomputed from density on every layout, so density changes are picked up.
			textOffset = (int) (baseTextOffset * density);
			paddingX = (int) (basePaddingX * density);
			paddingY = (int) (basePaddingY * density);
			scaledTextSize = (int) (baseTextSize * density);

			// Compute visible items count
			visibleCount = (maxHeight - paddingY * 2) / getItemHeight();

			// Limit to maxItems
			if (visibleCount > maxItems)
			{
				visibleCount = maxItems;
			}

			// Don't show more than available items
			if (items.size() < visibleCount)
			{
				// Never shows more rows than there are items. The draw loop depends on this.
				visibleCount = items.size();
			}

			// Compute contentHeight based on actual visibleCount
			contentHeight = visibleCount * getItemHeight() + paddingY * 2;
		}

		protected void measureWidth()
		{
			// Calculate width based on longest label
			int maxLength = 20; // min width
			// The width fits the longest label but is at least 20 characters, then is clamped to
			// the view width.
			for (int i = 0; i < items.size(); i++)
				if (maxLength < items.get(i).label.length())
					maxLength = items.get(i).label.length();

			width = (int) (maxLength * charWidth);

			if (width > getWidth() - getLeftPadding() - paddingX * 2)
				width = getWidth() - getLeftPadding() - paddingX * 2;
		}
		
		public boolean isShown()
		{
			return shown;
		}

		protected void ensureSelectedVisible()
		{
			// Scrolls only as far as needed to bring the selection into view.
			if (selected >= firstVisible + visibleCount)
				firstVisible = selected - visibleCount + 1;
			if (selected < firstVisible) firstVisible = selected;
		}

		public void updateItems()
		{
			// Suppressed during IME batch edits and during applySelection's delete. finishBatch
			// rebuilds the list afterwards.
			if (updating) return;
			this.clear();
			// Construct items
			if (isSelecting() && !preferTokens)
			{
				// Add snippets
				for (int i = 0; i < markerModel.snippets.size(); i++)
				{
					// While text is selected, the list holds only snippets that wrap the
					// selection.
					WordSelectTask current = markerModel.snippets.get(i);
					CompletionItem item = new CompletionItem();
					item.label = current.label;
					item.text = current.text;
					completionPopup.items.add(item);
				}

				updateLayout();
				measureWidth();
				return;
			} else
			{
				// With nothing pending, the suggestion bar is hidden.
				if (markerModel.pending.size() <= 0 && ((AppSettings) getContext()).getSuggestionBar().getVisibility() == View.VISIBLE)
				{
					((AppSettings) getContext()).hideSuggestions();
					((AppSettings) getContext()).getSuggestionBar().setVisibility(View.INVISIBLE);
				}
			}


			// Looks up the token at the caret's absolute offset. With no token there, the scope
			// stays "top".
			EditorViewUtils pointer = markerModel.locate(offsetOf(getCurrentLineNum(), getCursorPos()));

			String currentScope = "top";
			if(pointer.match != null) currentScope = pointer.match.rule.scopes;

			// Text of line
			String text = currentLine2.substring(0, cursorPos);
			wordItems.clear();
			functionItems.clear();
			otherItems.clear();



			for (int i = 0; i < markerModel.rules().size(); i++)
			{
				TokenRule rule = (TokenRule) markerModel.rules().get(i);

				String currentText = markerModel.textOf(rule.id);

				// Currently at a token
				TokenMatch currentMatch = null;
				// A rule with no current text gets no match lookup.
				if (!currentText.equals(""))
					currentMatch = markerModel.findMatch(pointer.scopeId, rule.id, currentText, "", "");

				if (rule.scopes.contains(currentScope))
				{
					ArrayList<CompletionItem> debugScopeItems = rule.items;

					// Find entered text by testing token on text under caret
					Matcher m = rule.pattern.matcher(text);
					if (m.find())
					{
						// The last capture group is taken as the text typed so far.
						String enteredText = m.group(m.groupCount());

						// Depending on current scope path
						CompletionItem item = null;
						if (pointer.match != null)
							item = markerModel.findItem(pointer.match.offset, pointer.match.rule.scopes);

						// Build item list using the completion dictionary
						if (item != null)
						{
							for (int k = 0; k < item.scopeNames.length; k++)
							{
								switch (item.scopeNames[k].charAt(0))
								{
									// An '@' entry names a dictionary category. Words come from
									// the model and from every open document. The TreeSet sorts
									// them and drops duplicates.
									case '@':
										String category0 = item.scopeNames[k].substring(1);
										TreeSet<String> content0 = new TreeSet<>();
										content0.addAll(markerModel.dictionaryWords(category0));
										List<HtmlDocument> docs0 = AppSettings.instance().documents();

										for (int j = 0; j < docs0.size(); j++)
											content0.addAll(docs0.get(j).dictionary.wordsFor(category0));

										for (String word : content0)
											if (word.toLowerCase().startsWith(enteredText.toLowerCase()))
											{

												CompletionItem output = new CompletionItem();
												output.label = word;
												output.text = word;
												// The cursor ends up this many characters past the
												// insert start.
												output.length = word.length() + 1;
												output.exact = true;
												output.rule = rule;
												output.muted = true;

												wordItems.add(output);

											}
										break;
								}
							}
						}

						// Is an item suggested by token itself ?
						for (int j = 0; j < debugScopeItems.size(); j++)
						{
							// Item marked by word : update item from word list
							if (debugScopeItems.get(j).label.charAt(0) == '@')
							{
								String category1 = debugScopeItems.get(j).label.substring(1);
								TreeSet<String> content1 = new TreeSet<>();
								content1.addAll(markerModel.dictionaryWords(category1));
								AppSettings settings = ((AppSettings) getContext());
								List<HtmlDocument> docs = AppSettings.instance().documents();

								for (int k = 0; k < docs.size(); k++)
									content1.addAll(docs.get(k).dictionary.wordsFor(category1));

								for (String word : content1)
								{
									if (word != null)
									{
										if (enteredText != null && word.toLowerCase().startsWith(enteredText.toLowerCase()))
										{

											CompletionItem output2 = new CompletionItem();
											output2.label = word;

											// The item text is a template, and the label inside it
											// is replaced by each word.
											output2.text = debugScopeItems.get(j).text.replace(debugScopeItems.get(j).label, word);
											output2.length = output2.text.length();
											output2.exact = true;
											output2.muted = true;
											output2.rule = debugScopeItems.get(j).rule;

											wordItems.add(output2);
										}
									}
								}

							}
							else if (debugScopeItems.get(j).label.charAt(0) == '%')
							{
								// Hard coded keywords (outside dictionary)
								String category1 = debugScopeItems.get(j).label.substring(1);
								// A '%' entry lists fixed keywords from the model rather than
								// dictionary words.
								TreeSet<String> content1 = new TreeSet<>();
								content1.addAll(Arrays.asList(markerModel.keywordsFor(category1)));
								for (String word : content1)
								{
									if (word.toLowerCase().startsWith(enteredText.toLowerCase()))
									{

										CompletionItem output2 = new CompletionItem();
										output2.label = word;
										output2.text = debugScopeItems.get(j).text.replace(debugScopeItems.get(j).label, word);
										output2.length = output2.text.length();
										output2.exact = true;
										output2.rule = debugScopeItems.get(j).rule;

										functionItems.add(output2);
									}
								}
							}
							else if (debugScopeItems.get(j).label.toLowerCase().startsWith(enteredText.toLowerCase()))
							{
								// Concrete item (suggested as is)
								if (pointer.match != null && item != null)
								{
									// Items suggested by token itself for current scope
									if (item != null && Arrays.asList(item.scopeNames).contains(debugScopeItems.get(j).label)
											&& (item.kind == markerModel.currentKind() || item.kind == 0))
										functionItems.add(debugScopeItems.get(j));
									else if (debugScopeItems.get(j).rule.isGlobal)
										otherItems.add(debugScopeItems.get(j));
								}
								else
									{

									// Without a scope match, the token at the caret decides
									// between scoped and global items.
									if (currentMatch != null)
									{
										item = markerModel.findItem(currentMatch.offset, currentMatch.rule.scopes);

										if (item != null && Arrays.asList(item.parentNames).contains(debugScopeItems.get(j).label)
												&& (item.kind == markerModel.currentKind() || item.kind == 0))
										{
											// Items suggested by token itself for current scope
											functionItems.add(debugScopeItems.get(j));
										}
										else if (item == null || item.rule.isGlobal)
										{
											// Include generic items for current scope
											otherItems.add(debugScopeItems.get(j));
										}
									}
									else
									{
										if (debugScopeItems.get(j).rule.isGlobal)
										{
											// Include generic items for current scope
											otherItems.add(debugScopeItems.get(j));
										}
									}
								}
							}
						}
					}
				}
			}

			// Each group is sorted by label and then appended in the order words, functions,
			// others.
			Collections.sort(wordItems, new Comparator<CompletionItem>()
			{
				@Override
				public int compare(CompletionItem lhs, CompletionItem rhs)
				{
					return lhs.label.compareTo(rhs.label);
				}
			});
			Collections.sort(functionItems, new Comparator<CompletionItem>()
			{
				@Override
				public int compare(CompletionItem lhs, CompletionItem rhs)
				{
					return lhs.label.compareTo(rhs.label);
				}
			});
			Collections.sort(otherItems, new Comparator<CompletionItem>()
			{
				@Override
				public int compare(CompletionItem lhs, CompletionItem rhs)
				{
					return lhs.label.compareTo(rhs.label);
				}
			});


			completionPopup.items.addAll(wordItems);
			completionPopup.items.addAll(functionItems);
			completionPopup.items.addAll(otherItems);

			// removing duplicates
			for (int i=completionPopup.items.size()-1; i>=0; i--)
			{
				for (int j=i-1; j>=0; j--)
					if (completionPopup.items.get(i).label.equals(completionPopup.items.get(j).label))
					{
						completionPopup.items.remove(j);
						break;
					}
			}

			updateLayout();
			measureWidth();
			// An empty list shows a toast and closes. A single candidate is inserted at once,
			// without showing the list.
			if (items.isEmpty())
			{
				Toast.makeText(getContext(), getContext().getString(R.string.menu_empty), Toast.LENGTH_SHORT).show();
				this.hide();
			}
			else if (items.size() == 1)
			{
				this.applySelection();
				this.items.clear();
				this.hide();
			}
			invalidate();
		}

		public void applySelection()
		{
			beginBatch();

			inputConnection.resetComposition();


			if (isSelecting() && !preferTokens)
			{
				int startLine = anchorLine;
				int startColumn = anchorColumn;
				int endLine = getCurrentLineNum();
				int endColumn = getCursorPos();


				// Orders anchor and caret so that start comes before end.
				if (anchorLine < getCurrentLineNum() || (anchorLine == getCurrentLineNum() && anchorColumn < getCursorPos()))
				{
					endLine = getCurrentLineNum();
					endColumn = getCursorPos();
					startLine = anchorLine;
					startColumn = anchorColumn;
				}
				else
				{
					startLine = getCurrentLineNum();
					startColumn = getCursorPos();
					endLine = anchorLine;
					endColumn = anchorColumn;
				}

				clearSelection();

				// The suffix is inserted at the end first. Inserting at the start first would
				// shift the end column when both are on one line.
				AddTextAction command2 = new AddTextAction(endLine, endColumn, markerModel.snippets.get(selected).suffix);
				command2.execute();
				addCommand(command2);

				AddTextAction command = new AddTextAction(startLine, startColumn, markerModel.snippets.get(selected).text);
				command.execute();
				addCommand(command);


				hide();
				resetState();
				endBatch();


			} else if(preferTokens && keyHandler != null)
			{
				beginBatch();
				if (isSelecting())
					deleteSelection();
				AddTextAction command = new AddTextAction(getCurrentLineNum(), getCursorPos(), completionPopup.getSelectedText2());
				command.execute();
				addCommand(command);

				hide();
				resetState();
				endBatch();
			}
			else
			{
				try
				{
					// Keeps the deletion from rebuilding the list and changing the selected item
					// before it is inserted.
					updating = true;
					DeleteBackward command = new DeleteBackward(getCurrentLineNum(), getCursorPos(), completionPopup.getPrefixLength());
					command.execute();
					addCommand(command);
					updating = false;
					// Records the position after the prefix is deleted. The cursor then moves the
					// selected item's length past it.
					int cursorPos = getCursorPos();
					int currentLine = getCurrentLineNum();
					AddTextAction command2 = new AddTextAction(getCurrentLineNum(), getCursorPos(), completionPopup.getSelectedText2());
					command2.execute();
					addCommand(command2);
					setCurrentLine(currentLine);
					setCursorPos(cursorPos + completionPopup.getSelectedLength());
				} catch (Exception e)
				{
					if(AppSettings.instance().debugLogging)
						Logger.instance().log("Error in completion insert:" + e.getLocalizedMessage() +
						Arrays.toString(e.getStackTrace()));
				}

				hide();

				endBatch();
				resetState();

			}
		}



	}


	protected class EditInputConnection extends BaseInputConnection
	{


		protected boolean batchEdit = false;
		protected boolean batching = false;

		protected int anchor = 0;

		protected int composingStart = 0;
		protected int composingEnd = 0;
		protected int composeLine = -1;
		protected int composeEndLine = -1;
		protected int composingLength = 0;
		protected int counter = 0;
		protected int editDepth = 0;
		protected boolean committing = false;

		protected EditAction lastAction;
		protected boolean finishing = false;

		protected int composeCount = 0;

		protected void deleteBeforeCursor()
		{
			// Removes anchor characters before the cursor from the current line buffer and shifts
			// stored positions by the same amount. The anchor is reset even when it is 0.
			if (anchor > 0)
			{
				currentLine2.delete(getCursorPos() - anchor, getCursorPos());
				setCursorPos(getCursorPos() - anchor);
				shiftPositions(-anchor);
			}
			anchor = 0;
		}

		protected boolean pendingCursorMove = false;

		public EditInputConnection(SyntaxEditText targetView, boolean fullEditor)
		{
			super(targetView, fullEditor);
		}

		@Override
		public boolean beginBatchEdit()
		{
			// Each call deepens the batch and suppresses popup rebuilding until finishBatch.
			batchDepth++;
			completionPopup.updating = true;
			batchEdit = true;

			return batchEdit;
		}

		public void finishBatch()
		{
			// Resets the depth to 0 no matter how many batches were opened. It rebuilds the list
			// only if the popup is still shown.
			batchDepth = 0;
			batchEdit = false;
			updateImeSelection();

			if (completionPopup.shown && completionPopup.updating)
			{
				completionPopup.updating = false;
				completionPopup.updateItems();
			}
			completionPopup.updating = false;
			finishing = false;
		}



	}



}
