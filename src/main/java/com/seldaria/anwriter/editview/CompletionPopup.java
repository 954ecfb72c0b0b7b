/*
 * Builds, sizes, draws and applies an in-editor list of completion candidates for a
 * SyntaxEditText. refreshItems fills items in one of two ways. When the editor has a prefix and
 * snippet mode is off, it adds one entry per snippet. Otherwise it adds entries from the
 * completion groups that match the cursor context, then sorts, merges and deduplicates them.
 * updateDimensions and updateWidth then size the popup, and showAt places it. draw paints
 * visibleCount rows starting at firstVisible. The selection and scroll methods move selectedIndex
 * and firstVisible, and applyCompletion edits the text for the selected entry and hides the popup.
 */
package com.seldaria.anwriter.editview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.Toast;

import com.seldaria.anwriter.EditorActivity;
import com.seldaria.anwriter.Document;
import com.seldaria.anwriter.ErrorLog;
import com.seldaria.anwriter.regex.CompletionGroup;
import com.seldaria.anwriter.regex.CompletionItem;
import com.seldaria.anwriter.regex.CursorContext;
import com.seldaria.anwriter.regex.LookupResult;
import com.seldaria.anwriter.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompletionPopup 
{	
	final SyntaxEditText editor;
	/**
	 * Merged candidate list that drawing, selection and applyCompletion all index into;
	 * refreshItems rebuilds it from the three buckets below, which are concatenated in the order
	 * symbol, value, other.
	 */
	protected ArrayList items;
	protected ArrayList symbolItems;
	protected ArrayList otherItems;
	protected ArrayList valueItems;
	protected int padding;
	/**
	 * Each base* field is a density-independent size; the matching unprefixed field holds it
	 * multiplied by editor.density, recomputed in the constructor and in updateDimensions.
	 */
	protected int basePadding;
	protected int verticalPadding;
	protected int baseVerticalPadding;
	protected int textOffset;
	protected int baseTextOffset;
	protected int popupWidth;
	protected int popupHeight;
	protected int popupX;
	protected int popupY;
	/**
	 * firstVisible is the index in items of the top drawn row; selectedIndex is an index into
	 * items, not a row number.
	 */
	protected int firstVisible;
	protected int selectedIndex;
	protected int minItems;
	protected int maxItems;
	/**
	 * Pixel height the popup may fill; updateDimensions turns it into visibleCount.
	 */
	protected int availableHeight;
	protected int visibleCount;
	protected boolean enabled;
	protected boolean visible;
	protected float fontSize;
	protected int baseFontSize;
	/**
	 * Set while the prefix is deleted in applyCompletion so that refreshItems returns early and
	 * leaves items unchanged.
	 */
	protected boolean isInserting;
	protected boolean snippetMode;
	
	public CompletionPopup(SyntaxEditText editor) {
		super();
		this.editor = editor;
		padding = 30;
		basePadding = 16;
		verticalPadding = 8;
		baseVerticalPadding = 8;
		textOffset = 30;
		baseTextOffset = 16;
		baseFontSize = 16;
		minItems = 2;
		maxItems = 5;
		enabled = true;
		fontSize = 16;
		isInserting = false;
		snippetMode = false;
		visible = false;
		items = new ArrayList();
		symbolItems = new ArrayList();
		valueItems = new ArrayList();
		otherItems = new ArrayList();
		
		// Overwrites the starting values with density-scaled ones, e.g. density 2.0 makes padding
		// and textOffset 32; fontSize is truncated to a whole number before being stored as a
		// float.
		textOffset = (int)((float)baseTextOffset * editor.density);
		padding = (int)((float)basePadding * editor.density);
		verticalPadding = (int)((float)baseVerticalPadding * editor.density);
		fontSize = (int)((float)baseFontSize * editor.density);
	}
	/**
	 * Sets popupWidth to newWidth and fits the height. When trueHeight2 holds maxItems rows plus
	 * padding and line spacing, it uses that height and returns 0. Otherwise it returns the pixels
	 * missing from trueHeight2. Example: item height 100, padding 32, lineSpacing 40 gives a
	 * threshold of 604; with trueHeight2 400 and maxHeight 500, 3 rows fit, so visibleCount is 3
	 * and the result is 300+64+40-400 = 4.
	 */
	public int fitPopupWidth(int trueHeight2,int newWidth,int maxHeight) {
		int result = 0;
		popupWidth = newWidth;
		if(trueHeight2 >= (maxItems * getItemHeight()) + (padding * 2) + editor.lineSpacing) {
			availableHeight = trueHeight2;
			updateDimensions();
			ensureSelectionVisible();
		}else {
			// Not enough room: size the popup for as many rows as fit, at least minItems, and report the missing height
			int availableItems = Math.min((int)((maxHeight - padding * 2 - editor.lineSpacing) / (getItemHeight())),maxItems);
			// This branch sets visibleCount directly and does not call updateDimensions, so
			// popupHeight keeps its previous value here.
			if(availableItems <= minItems) {			
				availableHeight = (minItems * getItemHeight()) + padding * 2 ;
				visibleCount = minItems;
				result = (int)(((minItems * getItemHeight()) + padding * 2 + editor.lineSpacing) - trueHeight2);		
			}else {
				availableHeight = (availableItems * getItemHeight()) + padding * 2;
				visibleCount = availableItems;
				
				result = (int)(((availableItems * getItemHeight()) + padding * 2 + editor.lineSpacing) - trueHeight2);
			}						
		}
		return result;		
	}
	/**
	 * Requires selectedIndex to be within items; an empty list makes ArrayList.get throw.
	 */
	public String getSelectedValue() {
		return ((CompletionItem)items.get(selectedIndex)).value;
	}
	/**
	 * Converts a pixel distance to rows using item height plus verticalPadding, e.g. 250 / (100 +
	 * 16) = 2 rows. Only the end is clamped: firstVisible stops at items.size() - visibleCount,
	 * the last full page.
	 */
	public void scrollDownBy(int distance) {
		int rows = distance / (getItemHeight() + verticalPadding);
		if(firstVisible + rows >= items.size() - visibleCount) {
			firstVisible = items.size() - visibleCount;
		}else {
			firstVisible = rows + firstVisible;
		}
	}
	/**
	 * The paint is shared with the editor, so every colour and typeface change here is reset at
	 * the end.
	 */
	public void draw(Canvas canvas) { 				
		editor.paint.setColor(editor.backgroundColor);
		canvas.drawRect(popupX,popupY,popupX + popupWidth + (padding * 2),popupY + (popupHeight) + verticalPadding * 2,editor.paint);
		
		editor.paint.setColor(editor.textColor);
		canvas.drawLine(popupX, popupY, popupX + popupWidth + (padding * 2), popupY, editor.paint);
		canvas.drawLine(popupX + popupWidth + (padding * 2), popupY, popupX + popupWidth + (padding * 2), popupY + (popupHeight) + verticalPadding * 2, editor.paint);
		canvas.drawLine(popupX, popupY + (popupHeight) + verticalPadding * 2, popupX + popupWidth + (padding * 2), popupY + (popupHeight) + verticalPadding * 2, editor.paint);
		canvas.drawLine(popupX, popupY, popupX, popupY + (popupHeight) + verticalPadding * 2, editor.paint);
		
		// Relies on firstVisible + visibleCount not exceeding items.size(); updateDimensions caps
		// visibleCount at the list size.
		for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
			
			// Symbol entries are drawn in gray with the default typeface, other entries in the
			// text colour.
			if(!((CompletionItem)items.get(i)).symbol) {	
				editor.paint.setTypeface(editor.regularTypeface);
				editor.paint.setColor(editor.textColor);
			}else {						
				
				editor.paint.setTypeface(editor.defaultTypeface);
				editor.paint.setColor(Color.GRAY);
			}		


			if(i == selectedIndex) {															
				editor.paint.setColor(editor.textColor);

				// The selected row is drawn inverted: a rectangle in the text colour, then the
				// label in the background colour. Row tops step by one item height from
				// firstVisible.
				canvas.drawRect(popupX,popupY + (i - firstVisible) * getItemHeight()  + verticalPadding + editor.baselineOffset,popupX + popupWidth + (padding * 2),popupY + (i - firstVisible + 1) * getItemHeight() + verticalPadding + editor.baselineOffset,editor.paint);
				editor.paint.setColor(editor.backgroundColor);
				// The baseline sits textOffset above the bottom of the row.
				canvas.drawText(((CompletionItem)items.get(i)).label,popupX + padding, popupY + (i - firstVisible + 1) * getItemHeight() + verticalPadding - textOffset,editor.paint);
			}else {
				canvas.drawText(((CompletionItem)items.get(i)).label,popupX + padding, popupY + (i - firstVisible + 1) * getItemHeight() + verticalPadding - textOffset,editor.paint);
			}												
		}
		
		try {			
			// The thumb height gives one step per possible firstVisible value. Example:
			// popupHeight 532, padding 32, 10 items and 5 visible gives 500 / 6 = 83, so
			// firstVisible 2 starts the thumb 166 pixels down.
			int scrollbarHeight = (int)(((float)popupHeight - padding) / ((float)items.size() - (visibleCount - 1)));			
			editor.paint.setColor(editor.scrollbarColor);
			canvas.drawRect(popupX + popupWidth + (padding * 2) - (editor.scrollbarWidth * 2), popupY + firstVisible * scrollbarHeight + padding,popupX + popupWidth + (padding * 2) - editor.scrollbarWidth , popupY + (firstVisible + 1) * scrollbarHeight + padding,editor.paint);
		}catch(Exception ex) {
			
		}
		editor.paint.setColor(editor.textColor);
		editor.paint.setTypeface(editor.defaultTypeface);
		
	}
	/**
	 * refreshItems may already have hidden the popup, or applied a lone candidate and cleared the
	 * list; in either case items is empty here and this returns false.
	 */
	protected boolean showAt(int left, int top) {
		boolean result = false;
		refreshItems();
		if(items.size() == 0) {
			visible = false;
		}else {
			int popupLeft = left;
			// Moves the popup left when its right edge would pass the editor. Example: width 1000,
			// left padding 50, popupWidth 400 and left 700 give 1100 > 950, so popupLeft becomes
			// 1000-400-64 = 536.
			if(popupLeft + popupWidth > editor.getWidth() - editor.getLeftPadding()) {
				popupLeft = editor.getWidth() - popupWidth - (padding * 2);
			}
			popupX = popupLeft;
			popupY = top;
			visible = true;
			result = true;
		}						
		return result;
	}
	/**
	 * Caret position within the inserted value; applyCompletion adds it to the column where the
	 * insertion began.
	 */
	public int getSelectedCaretOffset() {
		return ((CompletionItem)items.get(selectedIndex)).caretOffset;
	}
	/**
	 * Takes a pixel distance, converts it to rows by item height and clamps firstVisible to both
	 * ends. It returns the unclamped row count, e.g. -250 with height 100 gives -2.
	 */
	public int scrollByRows(int rows) {
		int result = 0;
		result = rows / (getItemHeight());
		if(firstVisible + result <= 0) {
			firstVisible = 0;
		}else if(firstVisible + result >= items.size() - visibleCount) {
			firstVisible = items.size() - visibleCount;
		}else {
			firstVisible += result;
		}
		return result;
	}
	/**
	 * Runs the selected item's group pattern over the text before the cursor. It returns the
	 * length of the whole first match (group 0), which is the count of characters applyCompletion
	 * deletes. refreshItems instead filters on the last capturing group.
	 */
	public int getPrefixLength() {
		int result = 0;
	
		final String text = editor.text.substring(0,editor.cursorOffset);		
		Pattern p = ((CompletionItem)items.get(selectedIndex)).group.pattern;		
		Matcher m = p.matcher(text);
		if(m.find()) {
			result = m.group().length();
		}else {
			result = 0;
		}		
		return result;
	}	
	/**
	 * Example: lineSpacing 40 and textOffset 32 give rows 104 pixels tall.
	 */
	public int getItemHeight() {
		return (int)editor.lineSpacing + (textOffset * 2);
	}
	/**
	 * Resets scroll position, selection and snippet mode so the next display starts at the top,
	 * and requests a redraw.
	 */
	public void hide() {
		visible = false;
		snippetMode = false;
		firstVisible = 0;
		selectedIndex = 0;
		editor.invalidate();
	}
	/**
	 * Leaves visible unchanged; callers decide whether to hide.
	 */
	public void clearItems() {
		items.clear();
		selectedIndex = 0;
		firstVisible = 0;		
	}	
	/**
	 * Spans popupWidth plus padding on both sides horizontally, and popupHeight plus twice padding
	 * vertically.
	 */
	public Rect getBounds() {
		Rect bounds = new Rect();
		bounds.top = popupY;
		bounds.left = popupX;
		bounds.bottom = popupY + popupHeight + (padding * 2);
		bounds.right = popupX + popupWidth + (padding * 2);
		return bounds; 
	}
	/**
	 * Scrolls only as far as needed. Example: 5 visible rows, firstVisible 0 and selectedIndex 7
	 * give firstVisible 3.
	 */
	protected void ensureSelectionVisible() {						
		if(selectedIndex >= firstVisible + visibleCount) {
			firstVisible = selectedIndex - visibleCount + 1;
		}		
		if(selectedIndex  < firstVisible){
			firstVisible = selectedIndex;
		}
	}
	protected void updateDimensions() {	
		textOffset = (int)((float)baseTextOffset * editor.density);
		padding = (int)((float)basePadding * editor.density);
		verticalPadding = (int)((float)baseVerticalPadding * editor.density);
		fontSize = (int)((float)baseFontSize * editor.density);

		// Example: availableHeight 600, verticalPadding 16 and item height 104 give 568 / 104 = 5
		// rows; with only 3 items that drops to 3, so popupHeight is 3*104+32 = 344. An empty list
		// gives 0 rows.
		visibleCount = (availableHeight - verticalPadding * 2) / getItemHeight();
		if(visibleCount > maxItems) {
			visibleCount = maxItems;						
		}					
		if(items.size() < visibleCount) {
			visibleCount = items.size();
		}
		popupHeight = (int) ((visibleCount * getItemHeight()) + verticalPadding * 2);
		
	}
	/**
	 * Width is counted in characters: the longest label, with 20 as the minimum, times charWidth.
	 * It is capped so the popup plus padding fits beside the editor's left padding. Example: 30
	 * characters at charWidth 18 give 540.
	 */
	protected void updateWidth() {
		int calculatedWidth = 20;
		
		for (int i = 0; i < items.size(); i++)
		{
			if (calculatedWidth < ((CompletionItem)items.get(i)).label.length()) 
			{
				calculatedWidth = ((CompletionItem)items.get(i)).label.length();
			} 
		}
		
		popupWidth = (int)((float)calculatedWidth * editor.charWidth);
		if(popupWidth > editor.getWidth() - editor.getLeftPadding() - (padding * 2)) {
			popupWidth = editor.getWidth() - editor.getLeftPadding() - (padding * 2);
		}
		
	}
	/**
	 * Maps a tap height to an item index, e.g. 250 pixels below the first row's top with height
	 * 104 gives firstVisible + 2. The result is not clamped to the list.
	 */
	public int selectItemAt(int y) {
		selectedIndex = (int)((y - popupY - (verticalPadding) - editor.baselineOffset) / (getItemHeight())) + (firstVisible);
		return selectedIndex;
	}
	/**
	 * Wraps from the first entry to the last; selectNext wraps the other way.
	 */
	public void selectPrevious() {
		if (items.size() > 0) {
			if (selectedIndex <= 0) {
				selectedIndex = items.size() - 1;
			} else {
				selectedIndex--;
			}	
			ensureSelectionVisible();
		}
	}
	public void selectNext() {
		if (items.size() > 0) {
			if (selectedIndex >= items.size() - 1) {
				selectedIndex = 0;
			} else {
				selectedIndex++;
			}	
			ensureSelectionVisible();
		}
	}	
	public boolean isVisible() {
		return visible;
	}
	public void refreshItems() {
		// Returns early during applyCompletion's delete so that the list being applied stays
		// intact.
		if(isInserting) {
			return;
		}
		clearItems();							
		
		// Snippet entries are added in the same order as completionSource.snippets.
		// applyCompletion relies on this because it reads snippets.get(selectedIndex). These
		// entries carry no group.
		if(editor.hasPrefix() && !snippetMode) {
			for(int i = 0; i < editor.completionSource.snippets.size(); i++) {
				
				Insertion ins = (Insertion)editor.completionSource.snippets.get(i);
				CompletionItem ci = new CompletionItem();
				ci.label = ins.label;
				ci.value = ins.opening;
				editor.completionPopup.items.add(ci);
			}
			updateDimensions();
			updateWidth();
		}else {
		
			// With no pending items, a visible context menu button is reset and hidden.
			if(editor.completionSource.pendingItems.size() <= 0 && ((EditorActivity)editor.getContext()).getContextMenuButton().getVisibility() == View.VISIBLE) {
				((EditorActivity)editor.getContext()).resetContextMenu();
				((EditorActivity)editor.getContext()).getContextMenuButton().setVisibility(View.INVISIBLE);
			}
						
			CursorContext c = editor.completionSource.contextAt(editor.toOffset(editor.getCurrentLineNum(), editor.getCursorPos()));		
			
			// The context is the enclosing token's text, or "top" when the cursor has no enclosing
			// token; a group contributes only if its contexts include it.
			String currentContext = "top";
			
			if (c.enclosing != null) {
				currentContext = c.enclosing.token.text;
			}			
			
			String text = editor.text.substring(0,editor.cursorOffset);		
			
			symbolItems.clear();
			valueItems.clear();
			otherItems.clear();
			
			for(int i = 0; i < editor.completionSource.groups().size(); i++) {
				CompletionGroup cg = (CompletionGroup)editor.completionSource.groups().get(i); 
				// A non-empty resolved type triggers a lookup whose result r later supplies
				// linkedNames when there is no enclosing item.
				String itemType = editor.completionSource.resolveKey(cg.key);	
				LookupResult r = null;
				if(!itemType.equals("")) {
					r = editor.completionSource.lookup(c.scope, cg.key, itemType, "", "");
				}
				
				if(cg.contexts.contains(currentContext)) {
					ArrayList group = cg.items;
					
					Pattern p = cg.pattern;
					Matcher m = p.matcher(text);
					if(m.find()) {
						// The last capturing group of the first match is the typed prefix that
						// candidates must start with, compared case-insensitively.
						String currentPrefix = m.group(m.groupCount());
		
						CompletionItem item = null;
						if (c.enclosing != null) {
							item = editor.completionSource.findItem(c.enclosing.language, c.enclosing.token.text);
						}
						if (item != null) {
				
							// Child names starting with '@' name a symbol type; every matching
							// symbol of that type becomes a candidate inserted as-is, with the
							// caret at its end.
							for (int k = 0; k < item.childNames.length; k++) 
							{
								if (item.childNames[k].charAt(0) == '@') 
								{
									String type = item.childNames[k].substring(1); 	
									// The TreeSet merges symbols from the completion source with
									// words from every open document, sorting them and dropping
									// duplicates.
									TreeSet items = new TreeSet();
									items.addAll(editor.completionSource.findSymbols(type));
									List docs = EditorActivity.getState().getOpenDocuments();
									for(int n = 0; n < docs.size(); n++) {
										items.addAll(((Document)docs.get(n)).textBuffer.findWords(type));
									}
									Iterator s = items.iterator();
									while(s.hasNext()) {
										String symbol = (String)s.next();
										if(symbol.toLowerCase().startsWith(currentPrefix.toLowerCase())) {
											CompletionItem ci = new CompletionItem();		
											ci.label = symbol;
											ci.value = symbol;
											ci.caretOffset = symbol.length();
											ci.generated = true;
											ci.group = cg;
											ci.symbol = true;
											symbolItems.add(ci);
										}
									}	
				
								}
							}			
						}
						for (int k = 0; k < group.size(); k++) 
						{
							// An '@' label is a template. The value has the label replaced by each
							// matching symbol, e.g. label "@var" and value "@var()" give "count()"
							// for symbol count, with the caret after the closing parenthesis.
							if (((CompletionItem)group.get(k)).label.charAt(0) == '@') 
							{				
								String type = ((CompletionItem)group.get(k)).label.substring(1); 
								TreeSet items = new TreeSet();
								items.addAll(editor.completionSource.findSymbols(type));
								EditorActivity caller = (EditorActivity)editor.getContext();
								
								List docs = EditorActivity.getState().getOpenDocuments();
								for(int n = 0; n < docs.size(); n++) {
									items.addAll(((Document)docs.get(n)).textBuffer.findWords(type));
								}				
								Iterator s = items.iterator();
								while(s.hasNext()) {
									String symbol = (String)s.next();											
									if(symbol != null && currentPrefix != null) {
										if(symbol.toLowerCase().startsWith(currentPrefix.toLowerCase())) {
											CompletionItem ci = new CompletionItem();								
											ci.label = symbol;
											ci.value = ((CompletionItem)group.get(k)).value.replace(((CompletionItem)group.get(k)).label,symbol);						
											ci.caretOffset = ci.value.length();
											ci.generated = true;
											ci.symbol = true;
											ci.group = ((CompletionItem)group.get(k)).group;				
											symbolItems.add(ci);
										}
									}
								}								
							}
							else if (((CompletionItem)group.get(k)).label.charAt(0) == '%') 
							{
								String type = ((CompletionItem)group.get(k)).label.substring(1); 	
								TreeSet items = new TreeSet();
								items.addAll(Arrays.asList(editor.completionSource.findValues(type)));
								Iterator s = items.iterator();
								while(s.hasNext()) {
									String symbol = (String)s.next();
									if(symbol.toLowerCase().startsWith(currentPrefix.toLowerCase())) {
										CompletionItem ci = new CompletionItem();		
										ci.label = symbol;
										ci.value = ((CompletionItem)group.get(k)).value.replace(((CompletionItem)group.get(k)).label,symbol);
										ci.caretOffset = ci.value.length();
										ci.generated = true;
										ci.group = ((CompletionItem)group.get(k)).group;
										valueItems.add(ci);
									}
								}	
							}
							else if (((CompletionItem)group.get(k)).label.toLowerCase().startsWith(currentPrefix.toLowerCase())) 
							{
								if(c.enclosing != null && item != null) {
									if(Arrays.asList(item.childNames).contains(((CompletionItem)group.get(k)).label) && (item.language == editor.completionSource.currentLanguage() || item.language == 0)) {
										valueItems.add(group.get(k));
									}else if(((CompletionItem)group.get(k)).group.enabled) {
										otherItems.add(group.get(k));
									}
								}else if(r != null){
									// Without an enclosing token, the item found from the lookup
									// result decides by its linkedNames. When no item is found,
									// the entry goes to the other bucket even if its group is
									// disabled.
									item = editor.completionSource.findItem(r.language, r.token.text);
									if(item != null && Arrays.asList(item.linkedNames).contains(((CompletionItem)group.get(k)).label) && (item.language == editor.completionSource.currentLanguage() || item.language == 0)) {
										valueItems.add(group.get(k));
									}else if(item == null || ((CompletionItem)group.get(k)).group.enabled) {
										otherItems.add(group.get(k));
									}
								}else if(((CompletionItem)group.get(k)).group.enabled){
									otherItems.add(group.get(k));
								}
							}
						}									

					}
				}		

			}

			// Each bucket is sorted by label before concatenation, so symbols come first, then
			// values, then others.
			ItemComparator comparator = new ItemComparator(this);
			Collections.sort(symbolItems, comparator);
			Collections.sort(valueItems, comparator);
			Collections.sort(otherItems, comparator);
			
			editor.completionPopup.items.addAll(symbolItems);
			editor.completionPopup.items.addAll(valueItems);
			editor.completionPopup.items.addAll(otherItems);		

			// Drop earlier entries whose label repeats a later one
			for(int i = editor.completionPopup.items.size() - 1; i >= 0; i--) {
				for(int j = i -1; j >= 0; j--) {
					if(((CompletionItem)editor.completionPopup.items.get(i)).label.equals(((CompletionItem)editor.completionPopup.items.get(j)).label)) {
						editor.completionPopup.items.remove(j);					
						break;
					}
				}
			}	
			updateDimensions();
			updateWidth();
		

						
			// An empty result shows a short message and hides the popup. A single result is
			// applied at once and the list cleared, which makes showAt report false.
			if(items.isEmpty()) {
				Toast.makeText(editor.getContext(), editor.getContext().getString(R.string.menu_empty), Toast.LENGTH_SHORT).show();
				hide();
			}else if(items.size() == 1) {
				applyCompletion();
				items.clear();
				hide();
			}
			editor.invalidate();
		}
	}
	public void applyCompletion() {								
		editor.beginEdit();
		editor.editHistory.flush();
		// Snippet path: the selection anchor and the cursor are ordered so that the start precedes
		// the end. Example: anchor at (3,10) and cursor at (3,4) give start (3,4) and end (3,10).
		if(editor.hasPrefix() && !snippetMode) {
			AddTextCommand cmd;
			
			int startLine = editor.selectionLine;
			int startColumn = editor.selectionColumn;
			int endLine = editor.getCurrentLineNum();
			int endColumn = editor.getCursorPos();
			
			if(editor.selectionLine < editor.getCurrentLineNum() || (editor.selectionLine == editor.getCurrentLineNum() && editor.selectionColumn < editor.getCursorPos())) {
				startLine = editor.selectionLine;
				startColumn = editor.selectionColumn;
				endLine = editor.getCurrentLineNum();
				endColumn = editor.getCursorPos();
			}else {
				endLine = editor.selectionLine;
				endColumn = editor.selectionColumn;
				startLine = editor.getCurrentLineNum();
				startColumn = editor.getCursorPos(); 
			}
			
			editor.commitEdit();
			
			// Insert the closing part first so the start position stays valid
			cmd = new AddTextCommand(editor,endLine,endColumn,((Insertion)editor.completionSource.snippets.get(selectedIndex)).closing);
			cmd.apply();
			editor.recordEdit(cmd);
			
			cmd = new AddTextCommand(editor,startLine,startColumn,((Insertion)editor.completionSource.snippets.get(selectedIndex)).opening);
			cmd.apply();
			editor.recordEdit(cmd);										

			hide();
			editor.refresh();
			editor.onTextChanged();
		}else {
			// Snippet mode with an active snippet deletes any prefix and inserts the selected
			// value at the cursor.
			if(snippetMode && editor.activeSnippet != null) {	
				editor.beginEdit();
				if(editor.hasPrefix()) {
					editor.deletePrefix();
				}
				AddTextCommand cmd = new AddTextCommand(editor,editor.getCurrentLineNum(),editor.getCursorPos(),editor.completionPopup.getSelectedValue());
				cmd.apply();
				editor.recordEdit(cmd);										
				hide();
				editor.refresh();
				editor.onTextChanged();
			}else {
				try {
					// The flag blocks refreshItems from rebuilding the list during the delete, so
					// getSelectedValue still reads the chosen item. If the delete throws, the catch
					// clears the flag.
					isInserting = true;
					DeleteTextCommand del = new DeleteTextCommand(editor,editor.getCurrentLineNum(),editor.getCursorPos(),editor.completionPopup.getPrefixLength());		
					del.apply();
					editor.recordEdit(del);
					isInserting = false;
					// The position is captured after the delete and before the insert, so the
					// caret lands at insertion start plus caretOffset. Example: column 4 with
					// caretOffset 6 gives column 10.
					int col = editor.getCursorPos();
					int line = editor.getCurrentLineNum();
					AddTextCommand cmd = new AddTextCommand(editor,editor.getCurrentLineNum(),editor.getCursorPos(),editor.completionPopup.getSelectedValue());
					cmd.apply();
					editor.recordEdit(cmd);
					editor.setCurrentLine(line);
					editor.setCursorPos(col + editor.completionPopup.getSelectedCaretOffset());
				}catch(Exception ex) {
					isInserting = false;
					if(EditorActivity.getState().logErrors) {				
						ErrorLog.getInstance().log("Error in completion insert:" + ex.getLocalizedMessage() + Arrays.toString(ex.getStackTrace()));
					}
				}
				hide();
				editor.onTextChanged();
				editor.refresh();
			}
		}
	}

}
