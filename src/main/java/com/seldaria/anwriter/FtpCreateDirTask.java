package com.seldaria.anwriter;

/**
 * Makes a folder in the current remote directory on a worker thread. It posts 14 when the folder
 * was made or -101 when it was not; connect posts 0 or 1.
 */
final class FtpCreateDirTask extends Thread {
	  final String dirName;

	  //constructor
	  FtpCreateDirTask(String name) {
		super();
		dirName=name;
	  }

	  public void run() {
		// A result is posted only while callId still equals the value read here, so a task that
		// has been overtaken stays silent.
		final int thisId=FtpBaseActivity.callId;
	    // Holds the same lock as FtpSaveTask, so only one of them uses the shared ftpClient at a
	    // time.
	    synchronized(FtpBaseActivity.handler) {
	    	if(FtpBaseActivity.connect(thisId)) {
	        	try {
	        		boolean made=FtpBaseActivity.ftpClient.makeDirectory(dirName);
	        		FtpBaseActivity.ftpClient.logout();
	                FtpBaseActivity.ftpClient.disconnect();
	                if(thisId==FtpBaseActivity.callId)
	                	FtpBaseActivity.handler.sendEmptyMessage(made ? 14 : -101);
	            } catch(Exception e) {
	            	if(thisId==FtpBaseActivity.callId)
	            		FtpBaseActivity.handler.sendEmptyMessage(-101);
	            } finally {
	            	// Runs even after a failure, and also after logout and disconnect have already
	            	// run.
	            	FtpBaseActivity.disconnect();
	            }
	        }
	    }
	  }
}
