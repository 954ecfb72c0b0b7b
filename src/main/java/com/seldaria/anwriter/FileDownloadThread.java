/*
 * Downloads one remote file on a background thread and passes its bytes to FtpOpenFileActivity
 * through static fields. On success it posts 16 to the shared handler; on any failure, or when the
 * listed size is above 4000000 bytes, it posts -102. FtpBaseActivity.connect has already moved to
 * ftpPath, so remotePath is resolved in that folder. The thread locks the handler object as
 * ListThread does, so requests take turns on the shared client, and it posts only while callId
 * still equals the id it captured.
 */
package com.seldaria.anwriter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class FileDownloadThread extends Thread {
	  final String remotePath;
	  final long fileSize;

	  //constructor
	  FileDownloadThread(String p,long fs) {
		super();
		remotePath=p;
		fileSize=fs;
	  }
	  
	  //execute
	  public void run() {
			// Captured before the lock is taken; onStop bumps callId, so a thread whose screen has
			// stopped posts nothing.
			final int thisId=FtpBaseActivity.callId;
	    synchronized(FtpBaseActivity.handler) {
	        if(FtpBaseActivity.connect(thisId)){
	        	InputStream is=null;
	        	try {
	        		  is=FtpBaseActivity.ftpClient.retrieveFileStream(remotePath);
	        		  if(fileSize>4000000) {
	                	if(thisId==FtpBaseActivity.callId)
	                		FtpBaseActivity.handler.sendEmptyMessage(-102);
	            		//report size error
			          	  FtpBaseActivity.ftpClient.logout();
			              FtpBaseActivity.ftpClient.disconnect();
	        		  } else {
	        		  if(thisId!=FtpBaseActivity.callId) {
				          FtpBaseActivity.ftpClient.logout();
				          FtpBaseActivity.ftpClient.disconnect();
				          // A newer request took over: this download stops here.
				          return;
        		  }
	        		  // Bytes are read one at a time into a list and then copied into an array of
	        		  // exactly that length, because the count is only known once the stream ends.
	        		  List<Byte> bytes = new ArrayList<Byte>();
	        		  int b = is.read();
	        		  while(b != -1) {
	        		      bytes.add((byte)b);
	        		      b = is.read();
	        		  }
	        		  is.close();
	        		  	byte[] result=new byte[bytes.size()];
	        		  	for(int i=0;i<result.length;i++) {
	        		  		result[i]=bytes.get(i);
	        		  	}
	        		  	FtpOpenFileActivity.fileData=result;
	        		  	FtpOpenFileActivity.fileName=remotePath;
	        		  	// completePendingCommand finishes the transfer that retrieveFileStream
	        		  	// opened, after the stream is closed. A false result means the server did
	        		  	// not confirm the transfer, and the screen gets -102 even though fileData
	        		  	// was already set.
	        		  	if(!FtpBaseActivity.ftpClient.completePendingCommand()) {
	                    	if(thisId==FtpBaseActivity.callId)
	                    		FtpBaseActivity.handler.sendEmptyMessage(-102);
				          	  FtpBaseActivity.ftpClient.logout();
				              FtpBaseActivity.ftpClient.disconnect();
	        		  	} else {
		                    if(thisId==FtpBaseActivity.callId)
		                    	FtpBaseActivity.handler.sendEmptyMessage(16);
	    		          	  FtpBaseActivity.ftpClient.logout();
	    		              FtpBaseActivity.ftpClient.disconnect();
	        		
	        		  	}
	        		  }
		          } catch(Exception e) {
	            	if(thisId==FtpBaseActivity.callId)
	            		FtpBaseActivity.handler.sendEmptyMessage(-102); /*error send*/               	
	            } finally {
	            	// The stream is closed on every path too.
	            	try {
	            		if(is!=null)
	            			is.close();
	            	} catch(Exception e) {
	            	}
	            	FtpBaseActivity.disconnect();
	            }
	        	
	        }
	    }
	  }
	}
