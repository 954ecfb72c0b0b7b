/*
 * Orders completion items by their labels with String.compareTo, which is case-sensitive;
 * refreshItems sorts each of its three buckets with this comparator.
 */
package com.seldaria.anwriter.editview;

import com.seldaria.anwriter.regex.CompletionItem;

import java.util.Comparator;

class ItemComparator implements Comparator {			   
	final CompletionPopup popup;

	ItemComparator(CompletionPopup popup) {
		this.popup = popup;
	}

    public int compareItems(CompletionItem p1, CompletionItem p2) {       	
    	return p1.label.compareTo(p2.label);
    }
	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((CompletionItem)o1,(CompletionItem)o2);		
	}  
}
