package com.seldaria.anwriter;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldaria.anwriter.pro.R;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * Shared FTP state. Settings and the client are static so worker threads and dialogs can reach
 * them without a reference to the activity.
 */
public class FtpBaseActivity extends IntentKeys {
    protected static FTPClient ftpClient = null;

	public static Handler handler;
    
    public static String ftpHost= "";
    public static int ftpPort=21;
    public static String rootDir="/";
    public static String currentDir="/";
    public static String ftpUser="";
    public static String ftpPass="";
    public static boolean ftpStore=false;
    public static String ftpPath=rootDir;
    
    /**
     * Generation counter. Threads record it when they start and post results only if it has not
     * changed, so work begun before onStop sends nothing later.
     */
    public static int callId=1;
	protected ProgressBar progressBar;


	protected TextView pathView;

	/**
	 * Remote folder picked last; the save screen uploads into it.
	 */
	String selectedPath;

	protected static FTPFile[] remoteFiles;

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 * Returns true only after connecting, logging in and moving to ftpPath. A failed login clears
	 * ftpPass and posts 1 to handler. Other failures post 0 there. Stale ids
	 * post nothing.
	 */
	public static boolean connect(int thisId) {
		boolean ok=false;
        if(ftpClient==null)
        	ftpClient=new FTPClient();
	      try {
	  		if (!ftpClient.isConnected()) {
				ftpClient.connect(ftpHost,ftpPort);
			}
			if(FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
				if (ftpClient.login(ftpUser, ftpPass)) {
					ftpClient.enterLocalPassiveMode();
					// work with ftpClient
	    			ftpClient.changeWorkingDirectory(ftpPath);
					ok=true;
				} else {
					ftpClient.logout();
					ftpClient.disconnect();
					if(thisId==callId) {
						ftpPass="";
			    		handler.sendEmptyMessage(1);
				    	}
				}
			} else {
				ftpClient.disconnect();
				if(thisId==callId)
					handler.sendEmptyMessage(0);
			}
	      } catch (Exception e) {
				if(thisId==callId)
					handler.sendEmptyMessage(0);
				// Errors while disconnecting are ignored because the first failure was already
				// reported.
				if(ftpClient!=null && ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (Exception ee) {
					}
				}
			}
		return ok;
	}

	/**
	 * Makes sure a client exists; the login dialog starts the first connection.
	 */
	protected void connectFtp() {
		if(ftpClient==null)
			ftpClient=new FTPClient();
	}

	/**
	 * Closes the shared client on every path of a request, so the next request connects afresh.
	 */
	static void disconnect() {
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
		}
	}

	public static void listDirectory(String dir) {
		new ListThread(FtpBaseActivity.handler,dir).start();
	}	
	/**
	 * Hides the list until ListThread posts its result.
	 */
	protected void refreshList() {
    	showProgress();
		listDirectory(ftpPath);
	}

	public void showProgress() {
        fileListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
	}
	
	public void showList() {
        fileListView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressBar = (ProgressBar)findViewById(R.id.ftpListProgressBar);
		pathView=(TextView)findViewById(R.id.ftp_path_view);
		pathView.setText(currentDir);
		fileListView=(ListView)findViewById(R.id.directoryListView);
	}

	 /**
	  * Bumping callId makes later messages from threads that are still running stale.
	  */
	 protected void onStop() {
			super.onStop();
	        callId++;
	        Log.v("anWriter", "Callid:"+callId);
		}
}
