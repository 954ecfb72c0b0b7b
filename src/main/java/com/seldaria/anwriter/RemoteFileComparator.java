/*
 * Orders FTP listings: null entries go last, then "." and ".." lead, and folders come before
 * files. Within a group, entries sort by name ignoring case when sortMode is 0, or newest first
 * when it is 1; any other sortMode leaves them equal.
 */
package com.seldaria.anwriter;

import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;

public class RemoteFileComparator implements Comparator {
	@SuppressWarnings("null")
	public int compareFiles(FTPFile o1, FTPFile o2) {
		int res=0;
		if(o1==null) {
			res= +1;
		} else if(o2==null) {
			res= -1;
		} else if(o1.getName().equals(".")) {
			res= -1;
		} else if(o2.getName().equals(".")) {
			res=+1;
		} else if(o1.getName().equals("..")) {
			res= -1;
    	} else if(o2.getName().equals("..")) {
			res= +1;
		} else if(o1.isDirectory() && o2.isFile()) {
			res=-1;
		} else if(o1.isFile() && o2.isDirectory()) {
			res=+1;
		} else {
			if(IntentKeys.sortMode==0) {
				res=o1.getName().compareToIgnoreCase(o2.getName());
			} else if (IntentKeys.sortMode==1) {
				// With timestamps 5000 and 3000 the difference is positive, so the first entry,
				// the newer one, sorts before the second.
				if((o1.getTimestamp().getTimeInMillis()-o2.getTimestamp().getTimeInMillis())>0) {
					res=-1;
				} else if((o1.getTimestamp().getTimeInMillis()-o2.getTimestamp().getTimeInMillis())<0) {
					res=1;
				} else {
					res=0;
				}
			}
		} 
		return res;
	}

	public int compare(Object o1, Object o2) {
		return compareFiles((FTPFile) o1,(FTPFile)o2);
	}
}
