/*
 * Runs Box.net storage requests that arrive as intents and reports each outcome back as a
 * broadcast. onStartCommand records the start id and passes the intent straight to onHandleIntent
 * on the calling thread. onHandleIntent starts a worker thread that first joins the worker started
 * before it, so requests run one after another, in arrival order, over one shared
 * BoxNetServiceOperation. Each worker reads the request code and its extras, loads the auth tokens
 * from the intent, calls the matching operation and wraps the result with getResponse. The reply
 * goes to the package and action named by the sender, and the worker then calls stopSelf with its
 * own start id.
 */
package com.privenex.filemanager.webstorage.boxnet;

import android.app.IntentService;
import android.content.Intent;

import com.privenex.filemanager.webstorage.parcel.FileInfoParcel;

import java.util.ArrayList;

public class WSBoxNetService extends IntentService {

	
	/**
	 * Created once in onCreate and shared by every worker. Each request sets the tokens again
	 * through setAuthToken. Workers never use it at the same moment, because each one waits for
	 * the worker before it.
	 */
	private BoxNetServiceOperation boxnetOperation;
	/**
	 * The most recently started worker, or null before the first request. Only onHandleIntent
	 * reads and replaces it, so the next worker can join it.
	 */
	private Thread runningThread = null;
	/**
	 * Set in onStartCommand just before onHandleIntent copies it into the new worker. This lets
	 * each worker stop the service with the id of its own request.
	 */
	private int lastStartId;
	
	public WSBoxNetService() {
		super("WSBoxNetService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
        boxnetOperation = new BoxNetServiceOperation(this);
	}

	/**
	 * Copies the ResponseMessage fields into a fresh intent. setPackage limits delivery to the
	 * sender's package. Callers add operation-specific extras to the returned intent afterwards.
	 */
	private Intent getResponse(ResponseMessage response){
		Intent responseIntent = new Intent();
		responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.REQUEST", response.request);
		responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.RESPONSE", response.result);
		responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.SERVICE", response.service);
		responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID", response.loginId);
		
		responseIntent.setPackage(response.packageName);
		responseIntent.setAction(response.action);
		
		return responseIntent;
	}
    
	/**
	 * Mutable reply holder. The constructor sets request and result, and the worker fills the rest
	 * from the incoming intent. Result starts at 4001, the same code the catch blocks assign, and
	 * changes only when an operation returns a value.
	 */
	private class ResponseMessage {
		int request;
		int result;
		int service;
		String loginId;
		
		String packageName;
		String action;
		
		
		public ResponseMessage(int req, int res){
			request = req;
			result = res;
		}
		
	}
	
	/**
	 * Bypasses IntentService's own queue and worker thread, so onHandleIntent runs here and
	 * ordering comes from the join chain instead. START_STICKY lets the system restart the service
	 * after its process is killed, and such a restart can deliver a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		lastStartId = startId;
		onHandleIntent(intent);
		
		return START_STICKY;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {

		// A null intent carries no sender package, action or request code. It is answered with
		// request -1 and result 4001, and no worker is started.
		if ( intent == null ){
	        Intent responseIntent = getResponse(new ResponseMessage( -1, 4001));
			sendBroadcast(responseIntent);
			
			return;
		}
		
		// Captured before the field is replaced, so the new worker joins exactly its predecessor.
		// For example, with three quick starts, worker 3 waits for 2, which waits for 1.
		final Thread previousThread = runningThread;
		// Copied now because later start commands can change lastStartId before this worker runs.
		final int startId = lastStartId;
		runningThread = new Thread(new Runnable() {
			public void run() {
				// An interrupt during the join is swallowed, and the worker goes on without
				// waiting any further.
				try {	// one request at a time, in order
					if ( previousThread != null )
						previousThread.join();
				} catch (InterruptedException e) {
				}
		
				// A missing request code reads as 0, which falls into the default case.
				ResponseMessage response = new ResponseMessage(intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.REQUEST", 0), 
						4001);

				response.packageName = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FM_PACKAGE");
				response.action = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FM_ACTION");
		
				// Service and login id are echoed back exactly as sent; service is -1 if absent.
				response.service = intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.SERVICE", -1);
				response.loginId = intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID");
		
				Intent responseIntent = null;
				switch ( response.request )
				{
				// Whatever login returns or throws, the finally block replaces LOGINID with the
				// account id and attaches both tokens as read back from the operation.
				case 1000:	// 로그인
					try {
						response.result = boxnetOperation.login(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID"), 
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PASSWORD"));
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.LOGINID", boxnetOperation.getAccountId());
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1", boxnetOperation.getAuthToken());
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2", boxnetOperation.getAuthToken2());
					}
					break;
				// The caller's tokens are loaded first, so logout acts on the session the intent
				// names.
				case 1001:	// 로그아웃
					try {
						boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						response.result = boxnetOperation.logout();
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				// The list is attached even when getFileList throws, so it may be empty or only
				// partly filled.
				case 1002:	// 파일 리스트 얻기 
					ArrayList<FileInfoParcel> fileList = new ArrayList<FileInfoParcel>();
					try {
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
				        response.result = boxnetOperation.getFileList(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"), fileList);
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_LIST", fileList);
					}
					break;
				// Created before the try block so that an info object is attached even if
				// createFolder throws.
				case 1003:	// 폴더 생성
					FileInfoParcel folderInfo = new FileInfoParcel();
					try {
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
				        
				        response.result = boxnetOperation.createFolder(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
				        		folderInfo);
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
						responseIntent.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", folderInfo);
					}
					break;
				case 1004:	// 파일 및 폴더 삭제
					try
					{
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						response.result = boxnetOperation.delete(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
								intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				// Here the tokens are set before the try block, and the sender's package and
				// action are also passed into download.
				case 1005:	// 파일 다운로드
			        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
					intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
					try
					{
				        response.result = boxnetOperation.download(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILE_PATH"),
				        		intent.getLongExtra("com.privenex.filemanager.webstorage.enterprise.SIZE", 0),
								response.packageName, response.action);
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				// As with download, the tokens are set before the try block, and upload also
				// receives the reply package and action.
				case 1006:	// 파일 업로드
					FileInfoParcel uploadFileInfo = new FileInfoParcel();
			        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
					intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
					try {
				        response.result = boxnetOperation.upload(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILE_PATH"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.TARGETID"), uploadFileInfo,
								response.packageName, response.action);
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
						responseIntent.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", uploadFileInfo);
					}
					break;
				case 1007:	// 파일 및 폴더 이름 바꾸기
					try
					{
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));							
				        response.result = boxnetOperation.rename(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
				        		intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"), intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				// responseIntent stays null, so nothing is broadcast, but the worker still reaches
				// stopSelf.
				case 1008:	// no response is sent for this request
					break;
				case 1009:	// 폴더 비어있는지 확인
					try
					{
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));							
				        response.result = boxnetOperation.isEmpty( intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"));
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				case 1010:	// 파일 속성 가져오기
					// The four property extras are attached even if getProperty throws, carrying
					// whatever FileProperty holds at that point.
					FileProperty property = new FileProperty();
					try
					{
						boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));							
						response.result = boxnetOperation.getProperty( intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), intent.getIntExtra("com.privenex.filemanager.webstorage.enterprise.ENTRY_NO", 0), property);
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.FOLDER_COUNT", property.folderCount);
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.FILE_COUNT", property.fileCount);
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.SIZE", property.size);
						responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.ENTRY_NO", property.entryNo);
					}
					break;
				// The value delete returns is discarded. The reply carries 4000 whenever delete
				// returns without throwing, and 4001 if anything in the block throws.
				case 1012:
					try
					{
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						response.result = boxnetOperation.delete(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
								intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));
						
						response.result = 4000;
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				case 1014:
					// The extra is attached as null only if the FileInfoParcel constructor itself
					// throws.
					FileInfoParcel fileParcel = null;
					try
					{
						fileParcel = new FileInfoParcel();
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						response.result = boxnetOperation.copy(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.TARGETID"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH"),
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.PATH2"),
								fileParcel );
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
						responseIntent.putExtra("com.privenex.filemanager.webstroage.enterprise.FILE_INFO", fileParcel);
					}
					break;
				case 1015:
					try
					{
				        boxnetOperation.setAuthToken(intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1"),
						intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2"));
						response.result = boxnetOperation.move( intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.FILEID"), 
								intent.getStringExtra("com.privenex.filemanager.webstorage.enterprise.TARGETID"),
								intent.getBooleanExtra("com.privenex.filemanager.webstorage.enterprise.ISFOLDER", false));
					} catch (Exception e) {
						response.result = 4001;
					} finally {
						responseIntent = getResponse( response );
					}
					break;
				// Unknown codes run no operation and reply with the initial result 4001.
				default:
					responseIntent = getResponse( response );
					break;
				}
				
				// If the operation has set isRefresh, the current tokens overwrite any token
				// extras already added. The flag is cleared so later replies omit them until it is
				// set again.
				if(boxnetOperation.isRefresh && responseIntent != null)
				{
					boxnetOperation.isRefresh = false;
					responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN1", boxnetOperation.getAuthToken());
					responseIntent.putExtra("com.privenex.filemanager.webstorage.enterprise.AUTHTOKEN2", boxnetOperation.getAuthToken2());
				}

				if ( responseIntent != null ) 
					sendBroadcast(responseIntent);

				// stopSelf with an id stops the service only if that id is the latest start. While
				// newer requests are pending this does nothing, so the service lives until the
				// last worker finishes.
				stopSelf(startId);
			}
		});
		// start returns at once, so onStartCommand returns before the request has been handled.
		runningThread.start();
	}

}
