/*
 * Lists one remote folder on a background thread and publishes the entries through
 * FtpBaseActivity.remoteFiles, sorted with RemoteFileComparator. It stores the server's name for
 * the folder in ftpPath and then posts 10; any failure posts 0. It uses the shared client under a
 * lock on the handler, which is the same object FileDownloadThread locks while that handler is
 * unchanged, and it drops its results once callId has moved on.
 */
package com.seldaria.anwriter;

import android.os.Handler;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.util.Arrays;

final class ListThread extends Thread {
	  final Handler handler;
	  final String path;

	  //constructor
	  ListThread(Handler h,String p) {
		super();
	    handler = h;
	    path=p;
	  }
	  
	  public void run() {
		final int thisId=FtpBaseActivity.callId;
	    synchronized(handler) {
	    	if(FtpBaseActivity.connect(thisId)) {
	        	try {
	        		// connect has already moved to ftpPath, so a relative path resolves from
	        		// there; a tap on a folder passes ftpPath, then "/", then the folder name.
	        		FtpBaseActivity.ftpClient.changeWorkingDirectory(path);
	            	// files stays empty, so remoteFiles ends up holding exactly the entries
	            	// returned by listFiles.
	            	FTPFile[] files=new FTPFile[0];
	                FTPFile[] directories=FtpBaseActivity.ftpClient.listFiles();
	                //send results to main activity
	                if(FTPReply.isPositiveCompletion(FtpBaseActivity.ftpClient.getReplyCode()) && files!=null && directories!=null
	                		&& thisId==FtpBaseActivity.callId) {
	                	FtpBaseActivity.remoteFiles=new FTPFile[files.length+directories.length];
	                	for(int i=0;i<files.length;i++) {
	                		FtpBaseActivity.remoteFiles[i]=files[i];
	                	}
	                	for(int i=0;i<directories.length;i++) {
	                		FtpBaseActivity.remoteFiles[files.length+i]=directories[i];
	                	}
	                    Arrays.sort(FtpBaseActivity.remoteFiles,new RemoteFileComparator());
	                    // Stores the folder in the server's own form, and the next listing and
	                    // download start from that path.
	                    FtpBaseActivity.ftpPath=FtpBaseActivity.ftpClient.printWorkingDirectory();
	                    // A stale thread (its screen stopped since) writes neither remoteFiles nor
	                    // ftpPath, and posts nothing.
	                    if(thisId==FtpBaseActivity.callId)
	                    	handler.sendEmptyMessage(10);
	                } else {
	                	if(thisId==FtpBaseActivity.callId)
	                		handler.sendEmptyMessage(0);
	                }
					FtpBaseActivity.ftpClient.logout();
	                FtpBaseActivity.ftpClient.disconnect();
	            } catch(IOException e) {
	            	if(thisId==FtpBaseActivity.callId)
	            		handler.sendEmptyMessage(0);                	
	            }  catch(Exception e) {
	            	if(thisId==FtpBaseActivity.callId)
	           			handler.sendEmptyMessage(0);        	
	            } finally {
	            	FtpBaseActivity.disconnect();
	            }
	        }
	      }
	    }
	  }
