package com.seldaria.anwriter;

import java.util.Comparator;

import a.a.a.a.a.h;

/**
 * Order: nulls last, then ".", then "..", then by entry type, then by name ignoring case (sortMode
 * 0) or newest first (sortMode 1). Any other sortMode leaves the remaining entries equal.
 */
public class RemoteFileComparator implements Comparator {
	@SuppressWarnings("null")
	public int compareFiles(h o1, h o2) {
		int res=0;
		if(o1==null) {
			res= +1;
		} else if(o2==null) {
			res= -1;
		} else if(o1.d().equals(".")) {
			res= -1;
		} else if(o2.d().equals(".")) {
			res=+1;
		} else if(o1.d().equals("..")) {
			res= -1;
    	} else if(o2.d().equals("..")) {
			res= +1;
		} else if(o1.b() && o2.c()) {
			res=-1;
		} else if(o1.c() && o2.b()) {
			res=+1;
		} else {
			if(IntentKeys.sortMode==0) {
				res=o1.d().compareToIgnoreCase(o2.d());
			} else if (IntentKeys.sortMode==1) {
				// Compares signs instead of returning the difference, which could overflow an int.
				if((o1.f().getTimeInMillis()-o2.f().getTimeInMillis())>0) {
					res=-1;
				} else if((o1.f().getTimeInMillis()-o2.f().getTimeInMillis())<0) {
					res=1;
				} else {
					res=0;
				}
			}
		} 
		return res;
	}

	public int compare(Object o1, Object o2) {
		return compareFiles((h) o1,(h)o2);
	}
}
