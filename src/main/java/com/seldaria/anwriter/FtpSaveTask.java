package com.seldaria.anwriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Uploads a document's text as fileName into the remote folder remoteDir on a worker thread. It
 * posts 12 when the server stored the file or 2 when it did not; connect posts 0 or 1.
 */
final class FtpSaveTask extends Thread {
	  final String remoteDir;
	  final String fileName;
	  final String text;
	  final String encoding;

	  //constructor: the text is taken now, on the thread that owns the editor
	  FtpSaveTask(String dir,String name,Document document) {
		super();
		remoteDir=dir;
		fileName=name;
		// The text and charset are fixed here, so edits made during the upload are not sent.
		text=document.getText();
		encoding=document.getEncoding();
	  }

	  public void run() {
		// A result is posted only if callId has not changed since this point.
		final int thisId=FtpBaseActivity.callId;
	    // Same lock as ListThread, so only one thread uses the shared client at a time.
	    synchronized(FtpBaseActivity.handler) {
	    	if(FtpBaseActivity.connect(thisId)) {
	        	try {
	        		FtpBaseActivity.ftpClient.changeWorkingDirectory(remoteDir);
	        		// An unknown charset name makes getBytes throw, which lands in the catch and
	        		// posts 2.
	        		InputStream is=new ByteArrayInputStream(text.getBytes(encoding));
	        		// A false result from storeFile means the server did not store the file, and 2
	        		// is posted.
	        		boolean stored=FtpBaseActivity.ftpClient.storeFile(fileName,is);
	        		is.close();
	        		FtpBaseActivity.ftpClient.logout();
	                FtpBaseActivity.ftpClient.disconnect();
	                if(thisId==FtpBaseActivity.callId)
	                	FtpBaseActivity.handler.sendEmptyMessage(stored ? 12 : 2);
	            } catch(Exception e) {
	            	if(thisId==FtpBaseActivity.callId)
	            		FtpBaseActivity.handler.sendEmptyMessage(2);
	            } finally {
	            	// Runs after success, failure or an exception alike.
	            	FtpBaseActivity.disconnect();
	            }
	        }
	    }
	  }
}
