/*
 * Runs a background service that asks an update server for new firmware, downloads the update
 * package with support for resuming, and sends download and update reports. onStart and the
 * secondary binder turn command strings into message codes for FotaServiceHandler. Message 100
 * queries the server and saves the release info. Messages 101, 102 and 104 download the package,
 * whose size and URL fotaquyndl reads from that release info. Message 103 sends the post-update
 * report. Each message runs to completion on one worker thread, then its integer outcome goes to a
 * registered callback, while binder threads read the shared byte counters for progress.
 */
package com.lenovo.fota;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class fotadl extends Service {
	
	/**
	 * These paths are fetched once from fotaquyndl at class load, so the query step, the download
	 * step and fotaquyndl all use the same release, package, flag and report files.
	 */
	private static final String m_strReleaseFileName = fotaquyndl.getReleaseFileName();
	private static final String m_strUpdPkgFileName = fotaquyndl.getUpdPkgFileName();
	private static final String m_strFlagFileName = fotaquyndl.getFlagFileName();
	private static final String m_strReportFileName = fotaquyndl.getReportFileName(); 
	
	/**
	 * Clients register here through mBinder, and handleMessage reports each outcome through this
	 * list.
	 */
	final RemoteCallbackList<IfotadlCallback> mCallbacks = new RemoteCallbackList<IfotadlCallback>();
	private String m_strServerAddr = null;
	/**
	 * Only onDestroy sets this flag; every network and read loop checks it, so the worker thread
	 * stops retrying once the service is destroyed.
	 */
	private volatile boolean m_bInterrupt = false;
	/**
	 * Once message 102 or 104 sets this flag, later downloads on this instance keep an existing
	 * partial package and ask only for the missing bytes.
	 */
	private volatile boolean m_bRetryBrokenDl = false;
	private Handler mHandler = null;	
	private HandlerThread mDlThread = null;
	private Looper mLooper = null;
	private volatile int m_iQueryCount = 0;
	private volatile int m_iDlCount = 0;
	private volatile int m_iSendReportCount = 0;
	/**
	 * Expected package size: 5000000 until the release info supplies one. Both the completeness
	 * check and getDownloadProgress divide or compare against it.
	 */
	private volatile long m_lTotalBytes = 5000000;
	/**
	 * Bytes of the package written so far, updated after every chunk. Being volatile lets binder
	 * threads read a current value for progress.
	 */
	private volatile long m_lDledBytes = 0;
	/**
	 * The "start from query" command sets this flag. It ends report retry loops early and keeps
	 * message 103 from stopping the service, since a new query is queued.
	 */
	private volatile boolean m_bLeaveForNewCheck = false;
	Context context = this;
	
    /**
     * Starts the single worker thread and ties the handler to its looper, so queries, downloads
     * and reports run off the main thread and strictly one after another. The delayed message 0
     * only logs.
     */
    @Override 
    public void onCreate(){
        
        FotaLogI("onCreate");
        mDlThread = new HandlerThread("FotaCurlService");
        mDlThread.start();
        
        mLooper = mDlThread.getLooper();
        mHandler = new FotaServiceHandler(mLooper);
        mHandler.sendEmptyMessageDelayed(0, 1000);
    }
    
    /**
     * Maps the command extra onto handler messages. "send report" queues 103 after 180000 ms.
     * "retry broken downloads" queues 102 at once. "start from query" queues 100 after 8000 ms.
     * "check rolling" queues 105 after 120000 ms; 105 matches no case and broadcasts result 0. A
     * missing extra or any other string queues nothing.
     */
    @Override
    public void onStart(Intent intent, int startId) {

    	FotaLogI("onStart");
        String strIntentInfo = null;
    
        if(intent!=null){//detect if get fota command 
            strIntentInfo = intent.getStringExtra("com.lenovo.fotaquy");
            FotaLogD("strIntentInfo = " + strIntentInfo);
            if(null != strIntentInfo){
            	FotaLogD(strIntentInfo);
                if(strIntentInfo.equals("send report")){
                	mHandler.sendMessageDelayed(mHandler.obtainMessage(103), 180000);
                }
                else if(strIntentInfo.equals("retry broken downloads")){
                	mHandler.sendMessage(mHandler.obtainMessage(102));
                }
                else if(strIntentInfo.equals("start from query")){
                	m_bLeaveForNewCheck = true;
                	mHandler.sendMessageDelayed(mHandler.obtainMessage(100), 8000);
                }
                else if(strIntentInfo.equals("check rolling")){
                	mHandler.sendMessageDelayed(mHandler.obtainMessage(105), 120000);
                }
                
            }
        }
    }
    
    
    @Override
    public void onDestroy(){
    	// The flag is raised before the looper quits, so a loop already running exits at its next
    	// check, while still-queued messages are dropped.
    	m_bInterrupt = true;
    	mLooper.quit();
    	mDlThread.interrupt();
    	mCallbacks.kill();
    }

    private final class FotaServiceHandler extends Handler {
        public FotaServiceHandler(Looper looper) {
			super(looper);
		}
        
		/**
		 * Runs one command per message on the worker thread. Each case leaves its outcome in
		 * iResult, and that value is broadcast after the switch.
		 */
		@Override
        public void handleMessage(Message msg){
        	super.handleMessage(msg);
        	
			// Outcomes as assigned below: 1 release info saved, 2 package complete, 3 query
			// failed, 4 download failed, 8 update report handled, and 0 for messages that do no
			// work.
			int iResult = 0;
        	FotaLogI("handleMessage msg.what= " + msg.what);
        	
 	       	switch(msg.what){
 		        case 0:
 		        	
 		        	break;
 		        case 100: {
 		        	
 		        	m_iQueryCount = 0;
 		        	if(m_strServerAddr == null){
 		        		FotaLogD("m_strServerAddr is null.");
 		        		// Built-in servlet address; the query parameters are appended to it
 		        		// directly, which is why it ends in '?'.
 		        		m_strServerAddr = "http://fota.example/firmware/3.0/updateservlet?";
 		        	}
 		        	FotaLogD("m_strServerAddr = " + m_strServerAddr);
 		        	
 		        	File filesdir = new File(fotaquyndl.getUpdPkgDirName());
 		        	if (!filesdir.exists()){ 
 		        		boolean bRtn = filesdir.mkdir();
 		        		FotaLogD("mkdir, bRtn = " + bRtn);
 		             }
 		        	
 		        	// Removes the flag, report and release files from an earlier round, so a
 		        	// failed query leaves no stale release info for the download step to read.
 		        	File    flagFile = new File(m_strFlagFileName);
 		        	if(flagFile.exists()){
 		        		boolean bRtn = flagFile.delete();
 		        		FotaLogD("Delete " + m_strFlagFileName + ", bRtn = " + bRtn);
 		        	}
 		        	//delete report if downloaded last time.
 		        	File reportFile = new File(m_strReportFileName);
 		        	if(reportFile.exists()){
 		        		boolean bRtn = reportFile.delete();
 		        		FotaLogD("Delete " + m_strReportFileName + ", bRtn = " + bRtn);
 		        	}
 		        	File updinfo = new File(m_strReleaseFileName);
 		        	if(updinfo.exists()){
 		        		boolean bRtn = updinfo.delete();
 		        		FotaLogD("Delete " + m_strReleaseFileName + ", bRtn = " + bRtn);
 		        	}
 		        	//query server if exist update package 		            
		           	String strImeiNum = getSN();
		           	String strFirmwareVer = getSystemproString("ro.build.display.id");
		           	String strDeviceModel = getSystemproString("ro.product.model") + "_ICS";
		           	String strlocLanguage = getResources().getConfiguration().locale.getLanguage();
 			           	
		           	// The query carries the device ID, build display ID, model with "_ICS"
		           	// appended, and locale language. Values are not URL-encoded, so spaces are
		           	// stripped; for example, model "Tab A" is sent as "TabA_ICS".
		           	String postStr = "action=querynewfirmware&deviceid=" + strImeiNum 
		           			+ "&curfirmwarever=" + strFirmwareVer + "&devicemodel=" + strDeviceModel + "&locale=" + strlocLanguage;
		           	postStr = postStr.replaceAll(" ", "");

 		        	// request process
 		        	HttpClient client = new DefaultHttpClient();
 		        	// The socket and connect timeouts are 20000 ms each, and waiting for a pooled
 		        	// connection is limited to 3900 ms.
 		        	client.getParams().setParameter("http.socket.timeout", new Integer(20000));
 		        	client.getParams().setParameter("http.connection.timeout", new Integer(20000));
 		        	client.getParams().setParameter("http.conn-manager.timeout", new Long(3900));
 		        	FotaLogD("Link address = " + m_strServerAddr + postStr);
 		        	HttpGet get = new HttpGet(m_strServerAddr + postStr);

 		        	
 		           	// Only a socket timeout repeats the request. Any response, whatever its
 		           	// status, and any other exception end the loop. The counter must exceed 6 to
 		           	// stop, so at most seven requests are made.
 		           	while(!m_bInterrupt && m_iQueryCount <= 6){
 		           		try {
 		           			HttpResponse response = client.execute(get);
 		        	        FotaLogD("response = " +  response);
 		        	        
 		        	        HttpEntity entity = response.getEntity();
 		        	        // On HTTP 200 the body becomes the release file that
 		        	        // fotaquyndl.getUpdateRelease reads. Any old package is deleted so the
 		        	        // next download cannot resume bytes of a different release.
 		        	        if (entity != null && response.getStatusLine().getStatusCode() == 200) {
 		        	        	File fUpdInfo = new File(m_strReleaseFileName);
 		        	        	OutputStream os = new FileOutputStream(fUpdInfo);
 		        	        	try {
 		        	        		entity.writeTo(os);
 		        	        	} finally {
 		        	        		os.close();
 		        	        	}
 		        	        	entity.consumeContent();
 		        				iResult = 1;
 		        				
 		        				File fUpdPkg = new File(m_strUpdPkgFileName);
 		        				if(fUpdPkg.exists()){
 					        		boolean bRtn = fUpdPkg.delete();
 					        		FotaLogD("Delete " + m_strUpdPkgFileName + ", bRtn = " + bRtn);
 					        	}
 		        	        } else {
 		        	        	iResult = 3;
 		        	        	FotaLogW("entity is null or status is not 200: " + response.getStatusLine());
 		        	        }
 		        	        break;
 		           		}catch (ClientProtocolException e1) {
 		        			iResult = 3;
 		           			e1.printStackTrace();
 		           			break;
 		        		} catch (SocketTimeoutException e) {
 		        			iResult = 3;
 		        			FotaLogD("m_iQueryCount:"+String.valueOf(m_iQueryCount));
 		        			m_iQueryCount++;
 		        			if(m_iQueryCount == 6){
 		        				iResult = 3;
 		        			}
 		        		}catch (IOException e1) {
 		           			e1.printStackTrace();
 		           			iResult = 3;
 		           			break;
 		           		}
 		           	}
 		           	client.getConnectionManager().shutdown();
 					   
 					   break;
 		        }
 				 case 102:
 				 case 104:
 					// Messages 102 and 104 switch on resume mode and fall through into the 101
 					// download code. A plain 101 starts from scratch unless an earlier 102 or 104
 					// already set the flag.
 					m_bRetryBrokenDl = true;
 				 case 101: {
 					
  		           	File fUpdPkg = new File(m_strUpdPkgFileName);
  		           	int iByteRead;
  		           	long lFileSize = 0;

  		           	//download update package  			           	
  		           	byte[] buf = new byte[64];          
  		           	
  		           	// The expected size comes from the release info. If it is missing or empty,
  		           	// the previous m_lTotalBytes is kept. A non-numeric size ends the step with
  		           	// result 4 before any file is touched.
  		           	String strFileSize = fotaquyndl.getUpdateRelease("size");

  		           	
  		           	FotaLogD("strFileSize = " + strFileSize);
  					if((null != strFileSize) && !strFileSize.equals("")){
  						try {
  							m_lTotalBytes = Long.parseLong(strFileSize);
  						} catch (NumberFormatException e) {
  							e.printStackTrace();
  							iResult = 4;
  							break;
  						}
  					}
  		           	
  		           	StatFs fsMemInfo = new StatFs("mnt/sdcard");
  		           	int iRemainSpace = fsMemInfo.getAvailableBlocks();
  		           	FotaLogD("iRemainSpace = " + String.valueOf(iRemainSpace));
  		           	
  					URL    downloadUrl = null;   
  					HttpURLConnection cnn = null;
  					BufferedInputStream bis = null;
  		    		// In resume mode an existing file's length becomes the start offset; otherwise
  		    		// the old file is removed so appending starts from empty.
  		    		if((m_bRetryBrokenDl) && (fUpdPkg.exists())){
  		    			lFileSize = fUpdPkg.length();
  		    		} else {
  		    			fUpdPkg.delete();
  		    		}
  		    		
  		    		// A partial file longer than the expected size cannot be a prefix of this
  		    		// package, so it is discarded and the offset goes back to 0.
  		    		if(lFileSize > m_lTotalBytes){
  		    			fUpdPkg.delete();
  		    			lFileSize = 0;
  		    		}
  					
  		    		FotaLogD("lFileSize = " + lFileSize);
  		    		m_lDledBytes = lFileSize;
  		    		// A file of exactly the expected size counts as already downloaded. It gives
  		    		// result 2 with no network access and no download report.
  		    		if(lFileSize == m_lTotalBytes){
  		    			// package already complete
  		    			iResult = 2;
  		    			FotaLogW("iResult = 2.");
  		    		} else {
  		    			FileOutputStream fos = null;
  		    			try {
  		    				// The file is opened in append mode so resumed bytes land after those
  		    				// already on disk.
  		    				fos = new FileOutputStream(fUpdPkg, true); 
  		    			} catch (FileNotFoundException e) {
  		    				e.printStackTrace();
  		    				iResult = 4;
  		    				break;
  		    			}

  		    			try {
  		    				// If the URL is malformed, downloadUrl stays null and the connect loop
  		    				// is skipped.
  		    				downloadUrl = new URL(fotaquyndl.getUpdateRelease("downloadurl")); 
  		    			} catch (MalformedURLException e) {
  		    				e.printStackTrace();
  		    			}

  		    			m_iDlCount = 0;
  		    			iByteRead = 0;
  		    			// The connect loop retries only socket timeouts, up to 5. An I/O error or
  		    			// a status from 400 to 415 leaves it with no stream; success leaves it
  		    			// with bis set.
  		    			while(m_iDlCount < 5 && !m_bInterrupt && null != downloadUrl){
  		    				if(null == cnn){
  		    					try {
  		    						cnn = (HttpURLConnection) downloadUrl.openConnection(); 
  		    						FotaLogD("openConnection");

  		    						//check broken download
  		    						if((m_bRetryBrokenDl) && (fUpdPkg.exists())){
  		    							// Asks for everything from the current length on; for
  		    							// example, a 1200000-byte partial file sends
  		    							// "bytes=1200000-".
  		    							cnn.setRequestProperty("RANGE", "bytes=" + String.valueOf(lFileSize) + "-");
  		    						}
  		    					} catch (MalformedURLException e) {
  		    						e.printStackTrace();
  		    					} catch (IOException e) {
  		    						e.printStackTrace();
  		    						break;
  		    					}
  		    					cnn.setConnectTimeout(39000);
  		                    	cnn.setReadTimeout(39000);
  		    				}
  		    				try {
  		    					// Only the first attempt calls connect explicitly. After a timeout
  		    					// the same connection is reused and getResponseCode is simply
  		    					// called again.
  		    					if(m_iDlCount == 0){   					
  		    						cnn.connect();     
  		    					}
  		    					
  		    					int responseCode = cnn.getResponseCode();
  		    					FotaLogD("responseCode = " + responseCode);
  		    					if (responseCode >= 400 && responseCode <= 415){
  		    						FotaLogW("iResult = 64.");
  		    						break;
  		    					} 

  		    					// A 200 reply to a resumed download means the whole file is
  		    					// coming, so the partial data is truncated and the counter reset.
  		    					// Otherwise the bytes would be written twice.
  		    					if (responseCode == HttpURLConnection.HTTP_OK && lFileSize > 0){
  		    						fos.getChannel().truncate(0);
  		    						m_lDledBytes = 0;
  		    					}
  		    					InputStream is = cnn.getInputStream();        
  		    					if (is == null){
  		    						// Dropping the connection makes the next pass open a new one;
  		    						// this does not count toward the timeout limit.
  		    						cnn = null;
  		    						System.gc();
  		    						FotaLogW("connection input stream is null.");
  		    					} else {
  		    						bis = new BufferedInputStream(is);
  		    						break;
  		    					}							    						
  		    				} catch (SocketTimeoutException e1) {
  		    					m_iDlCount++;
  		    					FotaLogW("connection timeout.");
  		    					e1.printStackTrace();
  		    				} catch (IOException e1) {
  		    					e1.printStackTrace();
  		    					break;
  		    				}
  		    			}
  		    			
  		    			// After five connect timeouts or an interrupt, the step ends with result 4
  		    			// and the partial file stays on disk for a later resume.
  		    			if(m_iDlCount == 5 || m_bInterrupt){
  		    				iResult = 4;
  		    				try {
  		    					fos.close();
  		    				} catch (IOException e) {
  		    					e.printStackTrace();
  		    				}
  		    				if(null != cnn)
  		    					cnn.disconnect();
  		    				break;
  		    			}
  		    			
  		    			FotaLogW("openConnection finish");
  		    				
  		    			// m_bInterrupt stops the read loop when the service is destroyed, and five timeouts
  		    			// in all give up on a server that stopped sending
  		    			while(!m_bInterrupt && null != bis && m_iDlCount < 5){    
  		    				try {
  		    					iByteRead = bis.read(buf);	
  		    					// -1 marks end of stream. Whether the data is complete is decided
  		    					// by the length check below, not here.
  		    					if(iByteRead != -1) {
  		    						fos.write(buf, 0, iByteRead);
  		    						m_lDledBytes += iByteRead;
  		    					} else {
  		    						break;
  		    					}
  		    				} catch (SocketTimeoutException e1) {
  		    					// Read timeouts share m_iDlCount with the connect loop. For
  		    					// example, two connect timeouts leave room for only three read
  		    					// timeouts.
  		    					m_iDlCount++;
  		    					FotaLogW("socket timeout.");
  		    				} catch (IOException e1) {
  		    					e1.printStackTrace();
  		    					break;
  		    				}
  		    			}
  		    			
  		    			FotaLogW("file stream write complete.");
  		    			try {
  		    				fos.close();
  		    				if(null != bis)
  		    					bis.close();
  		    			} catch (IOException e) {
  		    				e.printStackTrace();
  		    			}
  		    			
  		    			if(null != cnn)
  		    				cnn.disconnect();
  		      		
  		        	// Success depends only on the file length matching the expected size. A short
  		        	// or interrupted stream gives result 4 and keeps the partial file.
  		        	if(fUpdPkg.length() == m_lTotalBytes){	
  		        		iResult = 2;
  		        		if(m_strServerAddr == null){
  			        		m_strServerAddr = "http://fota.example/firmware/3.0/updateservlet?";
  		        		}
  		        		String strVersionNum  = getSystemproString("ro.hardware.version");
  		    		   	String imeiNumber = getSN();
  		    		   	String locLanguage = getResources().getConfiguration().locale.getLanguage();
  		    		   	String deviceModel = getSystemproString("ro.product.model") + "_ICS";
  		    		   	String preVersion = getSystemproString("ro.build.display.id");
  		    		   	String curVersion = fotaquyndl.getUpdateRelease("object_to_name");
  		    		   	 
  		    		   	// The download report sends the running build as updatefrom, and the
  		    		   	// release's object_to_name as both curfirmwarever and updateto, with stage
  		    		   	// "download".
  		    		   	String postStr = "action=reportsubmit&deviceid=" + imeiNumber + "&errorcode=" + "0" + "&errormsg=" + "0" + "&curfirmwarever="+ curVersion + "&updatefrom=" + preVersion + "&updateto=" + curVersion + "&stage=" + "download" + "&devicemodel=" + deviceModel + "&locale=" + locLanguage;
  		    		   
  		    		   	postStr = postStr.replaceAll(" ", "");   
  		    		   	FotaLogI("postStr = " + postStr);

  		    		   	HttpClient client = new DefaultHttpClient(); 
  		    		   	// The report uses shorter limits than the query: 3900 ms for socket and
  		    		   	// connect, and 3000 ms for the connection manager.
  		    		   	client.getParams().setParameter("http.socket.timeout", new Integer(3900));
  		    			client.getParams().setParameter("http.connection.timeout", new Integer(3900));
  		    			client.getParams().setParameter("http.conn-manager.timeout", new Long(3000));
  		    			
  		    			HttpGet get = new HttpGet(m_strServerAddr + postStr);
  		    			   	 
  		    			m_iSendReportCount = 0;
  		    			// The report goes out once per response. A non-200 status is only logged,
  		    			// socket timeouts retry up to five times, and the other listed exceptions
  		    			// stop the loop.
  		    			while(!m_bInterrupt && m_iSendReportCount < 5 && !m_bLeaveForNewCheck){
  		                	// Execute HTTP GET request
  		    				try {
  		    					HttpResponse response = client.execute(get);
  		    					StatusLine sline=response.getStatusLine();
  		    					int iStatus = sline.getStatusCode();
  		            			FotaLogD("iStatus = " + iStatus);
  		    					if (iStatus != 200) {
  		    						FotaLogW("send report fail.");
  		    					}	    	
  		    					
  		                    	break;
  		    				} catch (ClientProtocolException e1) {
  		    					e1.printStackTrace();
  		    					break;
  		    				} catch (IllegalArgumentException e1) {
  		    					e1.printStackTrace();
  		    					break;
  		    				} catch (SocketTimeoutException e) {
  		    					m_iSendReportCount++;
  		    				} catch (IOException e) {
  		    					e.printStackTrace();
  		    					break;
  		                	}catch (IllegalStateException e) {
  		    					e.printStackTrace();
  		                	}
  		    			}
  		    			client.getConnectionManager().shutdown();
  		    			FotaLogD("download complete.");
  		        	} else {
  		        		iResult = 4;
  		        	}
  		        	
  		        	if(null != cnn){
  		        		cnn.disconnect();
  		        	}
  		        	FotaLogD("download finish.");
  		    		}
 					   
 					break;
 				 }
 				// Sends the post-update report. updatefrom is the version
 				// fotaquyndl.readOtaVersion returns, updateto and curfirmwarever are the running
 				// build, and the stage is "update".
 				case 103: {
 					
 					boolean bFlag = false;
 					if(bFlag == true){
 						File fRep = new File(m_strFlagFileName);
 						fRep.delete();
 					}
 					 					
 					if(m_strServerAddr == null){
 		        		m_strServerAddr = "http://fota.example/firmware/3.0/updateservlet?";
 		        	}
 					String imeiNumber = getSN();
 					String locLanguage = getResources().getConfiguration().locale.getLanguage();
 					String preVersion = fotaquyndl.readOtaVersion();
 					String curVersion = getSystemproString("ro.build.display.id");
 					String deviceModel = getSystemproString("ro.product.model")+ "_ICS";

 					String postStr = "action=reportsubmit&deviceid=" + imeiNumber + "&errorcode=" + "0" + "&errormsg=" + "0" + "&curfirmwarever="+ curVersion + "&updatefrom=" + preVersion + "&updateto=" + curVersion + "&stage=" + "update" + "&devicemodel=" + deviceModel + "&locale=" + locLanguage;			
 					postStr = postStr.replaceAll(" ", "");
 					FotaLogD("postStr = "+postStr);
 					   
 					HttpClient client = new DefaultHttpClient(); 
 		    		client.getParams().setParameter("http.socket.timeout", new Integer(3900));
 		    		client.getParams().setParameter("http.connection.timeout", new Integer(3900));
 					client.getParams().setParameter("http.conn-manager.timeout", new Long(3000));
 				
 					HttpGet get = new HttpGet(m_strServerAddr + postStr);
 					   
 					m_iSendReportCount = 0;
 					while(!m_bInterrupt && m_iSendReportCount < 5 && !m_bLeaveForNewCheck){
 				    	// Execute HTTP GET request
 				    	try {
 				    		HttpResponse response = client.execute(get);
 				    		StatusLine sline=response.getStatusLine();
 				    		int iStatus = sline.getStatusCode();
 				    		FotaLogD("iStatus = " +iStatus);
 				    		// A non-200 reply deletes the report file, and the loop still ends
 				    		// after any response.
 				    		if (iStatus != 200) {
 				    			FotaLogW("send report fail");
 				    			new File(m_strReportFileName).delete();
 				    		}
 				    		break;
 						} catch (ClientProtocolException e) {
 							e.printStackTrace();
 							break;
 						} catch (IllegalArgumentException e) {
 							e.printStackTrace();
 							break;
 						} catch (SocketTimeoutException e) {
 							m_iSendReportCount++;
 						} catch (IOException e) {
 							e.printStackTrace();
 							break;
 		        		} 
 				    }
 					client.getConnectionManager().shutdown();
 					// The service stops itself after reporting unless "start from query" set
 					// m_bLeaveForNewCheck, because then message 100 is still queued for this
 					// service.
 					if(!m_bLeaveForNewCheck)
 						stopSelf();
 				   iResult = 8;
 				
 				   break;
 				}
 				   
 			}
			
			// beginBroadcast takes a snapshot of the registered callbacks and must be matched by
			// finishBroadcast below, even when N is 0. A client that throws RemoteException is
			// skipped, and delivery moves to the next one.
			final int N = mCallbacks.beginBroadcast();  
			FotaLogD("iBroad = "+N+"iResult is " +iResult);
			// notify the first callback that accepts the result
			for (int i=0; i<N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).stateChanged(iResult); 
					break;
				} catch (RemoteException e) {
						
				}
			}
			FotaLogI("Exit handleMessage.");
			mCallbacks.finishBroadcast();
            
        }
    }
    
    /**
     * Handed out when the bind action equals the Ifotadl class name; null callbacks are ignored
     * rather than registered.
     */
    private final Ifotadl.Stub mBinder = new Ifotadl.Stub() {   
		public void registerCallback(IfotadlCallback cb) {
		    if (cb != null) mCallbacks.register(cb);
	    }

		public void unregisterCallback(IfotadlCallback cb) {
			if (cb != null) mCallbacks.unregister(cb);
		}
	};
	
	private final ISecondary.Stub mSecondaryBinder = new ISecondary.Stub() {   
			public void basicTypes(int anInt, long aLong, boolean aBoolean,
				float aFloat, double aDouble, String aString) {
	    }
			
		 // Percent done from the shared counters. For example, 2500000 of 5000000 bytes gives 50.
		 // Dividing as float avoids an integer quotient of 0 before the multiply.
		 public int getDownloadProgress(){
			 return (int)(((float)m_lDledBytes / m_lTotalBytes)*100);
		}	 

		// "send device info" queues a query (100) and "download updpack" a resuming download
		// (102), both with no delay; other strings do nothing.
		public void sendFollowingActionMsg(String actstr){
			if(actstr.equals("send device info")){
				mHandler.sendMessage(mHandler.obtainMessage(100));
			}
			else if(actstr.equals("download updpack")){
				mHandler.sendMessage(mHandler.obtainMessage(102));
			}
		}

	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Picks the binder by intent action. Any other action returns null, so that bind gets no
		// interface.
		return Ifotadl.class.getName().equals(intent.getAction()) ? mBinder
				: ISecondary.class.getName().equals(intent.getAction()) ? mSecondaryBinder
				: null;
	}
	
	
	public static String getSystemproString(String strProperty){
		FotaLogI("getSystemproString, strProperty = " + strProperty);
		// An unset property comes back as "unknown", so the request parameters always have a
		// value.
		return SystemProperties.get(strProperty,"unknown");
	}
	
	/**
	 * The TelephonyManager device ID is sent as deviceid in every query and report.
	 */
	public String getSN() {
		String strId = "";
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		strId = mgr.getDeviceId();
		FotaLogI("getSN, strId = " + strId);
		return strId;
	}
	
	/**
	 * All three log helpers share the "FotaDL" tag and differ only in log level.
	 */
	private static void FotaLogI(String strLog){
		Log.i("FotaDL",strLog);
	}
	
	private static void FotaLogW(String strLog){
		Log.w("FotaDL",strLog);
	}
	
	private static void FotaLogD(String strLog){
		Log.d("FotaDL",strLog);
	}
	
	
}
