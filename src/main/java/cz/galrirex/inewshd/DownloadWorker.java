/*
 * Downloads a batch of files over HTTP or HTTPS on an AsyncTask background thread, writing each
 * either straight to its target file or to a temporary file that is renamed onto the target once
 * complete. work() walks the tasks in order: it skips targets that are already complete, opens one
 * connection per attempt, streams the body in 4096-byte chunks, checks the received length, and
 * reconnects or retries when a download is cut short. For PDF pages it counts finished pages on
 * the edition and posts UI updates through MainActivity. executeNowOrLater either starts the
 * worker or parks it with its parameters in MainActivity.instance.downloadTasksQueue;
 * onPostExecute and onCancelled unregister the finished worker and start the next queued one
 * through checkFollowupTasks.
 */
package cz.galrirex.inewshd;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import de.zalrevex.inews.util.LogUtils;

import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadWorker extends AsyncTask<DownloadTask, Void, Void> implements Constants, IDebug {

	static final boolean VERBOSE = false;
	protected static final int BUFSIZe = 4096;
	protected static final String METHOD = "GET";
	/**
	 * Shared by every worker. While false, each task deletes its target and temporary file before
	 * downloading, and no "Range" header is ever sent.
	 */
	public static boolean SERVER_SUPPORTS_RESUME = false;
	/**
	 * Only the read timeout is set, and each connection gets it; no connect timeout is set here.
	 */
	protected static final int RTIMEOUT = 40 * 1000;	// ms

	/**
	 * Taken from the first task that has a non-null parent; parents of later tasks are ignored. It
	 * is used after the loop for the finish notifications.
	 */
	protected DownloadCompoundTask parentTask;
	/**
	 * cancelTasksFor compares against this to drop queued workers of one context.
	 */
	protected int contextID;
	/**
	 * Reset at the start of each task, so after work() it holds only the last task's exception.
	 */
	protected Exception exception;
	
	/**
	 * Saved while the worker waits in the queue; checkFollowupTasks passes it to executeNow.
	 */
	protected DownloadTask[] executeParams;
	
	public ProgressBar indicator;
	public Runnable preTask, postCallback;
	public View editionUIItem;		// view whose tag holds the edition this indicator belongs to
	public String editionID;
	public PDFEdition pdfEdition;
	public PDFManager pdfManager;
	public boolean userCancelled;
	/**
	 * When true, finishing the second page does not notify the archive page.
	 */
	public boolean doNoUpdateArchive;
	
	/**
	 * Runs on the UI thread. The view's tag is compared with pdfEdition because the same view may
	 * now show another edition. A null view or a tag that is not a PDFEdition throws, leaves
	 * equals false, and nothing is drawn.
	 */
	@Override
	protected void onProgressUpdate(Void... values) {
		if (pdfEdition == null)
			return;
		
		boolean equals = false;

		try {
			PDFEdition tag = (PDFEdition) editionUIItem.getTag();
			equals = pdfEdition.id.equals(tag.id);
		}
		catch (Exception ex) {}
		if (LogUtils.isVerbose() && !equals) {
			LogUtils.v("equals = " + equals);
			LogUtils.v("editionUIItem.getTag() = " + editionUIItem.getTag());
			LogUtils.v("pdfEdition = " + pdfEdition);
		}
		
		// match the indicator up with the correct edition
		if (equals) {
			// Example: 3 of 12 pages done sets progress 3 and max 12.
			indicator.setProgress(pdfEdition.downloadedPages);
			if (indicator.getMax() != pdfEdition.pages.size())
				indicator.setMax(pdfEdition.pages.size());
		}
	}
	
	@Override
	protected Void doInBackground(final DownloadTask... params) {
		work(params);
		return null;
	}

	/**
	 * Does the whole download on the calling thread. preTask runs first, and its exceptions are
	 * only logged.
	 */
	protected Void work(DownloadTask... params) {
		if (preTask != null)
			try {
				preTask.run();
			}
			catch (Exception ex) {LogUtils.e("DW preTask", ex);}

		boolean insufficientSpace = false;
		// One buffer is reused for every task and connection.
		byte[] buf = new byte[BUFSIZe];
		
		// Counts failed attempts in a row across tasks and is reset by any success. The 11th
		// failure in a row cancels the worker.
		int failedFiles = 0;
		
		tasks:
		for (DownloadTask task : params) {

			exception = null;
			
			if (parentTask == null)
				if (task.parent != null) {
					parentTask = task.parent;
				}
			
			// The skip check applies only to tasks that use a temporary file and are not forced to
			// replace the target. A non-empty target with no temporary file left is taken as
			// finished, since a successful rename removes the temporary name.
			if (!task.alwaysReplace && task.targetFileTmpName != null) {				// target with tmp file
				if (task.targetFile.exists()
						&& task.targetFile.length() > 0
						&& !task.targetFileTmpName.exists() 
						) {
					// the target is complete and no tmp file is pending, so nothing has to be downloaded
					
					task.success = true;
					// A skipped page still counts toward downloadedPages, so the progress includes
					// pages already on disk.
					if (task.isPDF) {
						if (pdfEdition != null) {
							pdfEdition.downloadedPages++;
							MainActivity.pageNumberDownloadIndication.put(pdfEdition.id, pdfEdition.downloadedPages);
							if (editionUIItem != null && MainActivity.instance != null) {
								// Only the step that makes the counter exactly 2 marks the edition
								// and posts the UI refresh; later pages do not repeat it.
								if (pdfEdition.downloadedPages == 2) {
									MainActivity.instance.getDataSource().setEditionAsDownloaded(pdfEdition, 2);

									MainActivity.runOnUI(new Runnable() {

										@Override
										public void run() {
											if (MainActivity.instance.getActivePage() == 6) {		// editions page
												MainActivity.instance.pdfManager.updateEditionUIState_forEditionsPage(editionUIItem, pdfEdition);
												MainActivity.instance.notifyEditionBecomesReadable(pdfEdition);
											}
											if (MainActivity.instance.getActivePage() == 4) {		// archive page
												if (!doNoUpdateArchive)
													MainActivity.instance.notifyArchiveEditionAdded();
											}
										}
									});
								}
							}
						}
					}
					
					LogUtils.d("DW skipping " + task.targetFile);
					continue;
				}
			}
			
			// Without resume, both files are deleted so the download starts from zero. In resume
			// mode only the target is deleted, and only when a temporary file exists; the partial
			// temporary file then supplies the starting offset.
			if (task.alwaysReplace || !SERVER_SUPPORTS_RESUME) {
				if (task.targetFile.exists())
					task.targetFile.delete ();
				
				if (task.targetFileTmpName != null)
					if (task.targetFileTmpName.exists())
						task.targetFileTmpName.delete ();
				
			}
			else {
				if (task.targetFileTmpName != null)
					task.targetFile.delete ();
			}
			
			File parent = task.targetFile.getParentFile ();
			if (!parent.exists ())
				parent.mkdirs ();

			// The file that actually receives the bytes.
			File usedFile = task.targetFileTmpName == null
					? task.targetFile
					: task.targetFileTmpName
					;
			if (task.targetFileTmpName != null) {
				// The target is recreated here while the data goes to the temporary file. The skip
				// check above accepts a target only when it is non-empty and no temporary file
				// remains.
				Tools.createEmptyFile(task.targetFile);
			}

			// resume mode, that includes HTTP "Range" header support
			boolean resumeMode = !task.alwaysReplace && SERVER_SUPPORTS_RESUME;
			// Starting offset. It is 0 after the deletions in non-resume mode, or the partial
			// file's length in resume mode.
			int downloaded = (int) usedFile.length ();

			HttpURLConnection connection = null;
			HttpsURLConnection sConnection = null;
			InputStream is = null;
			BufferedOutputStream bos = null;

			String sourceURL = task.sourceURL;
			try {
				URL url = new URL (sourceURL);
				LogUtils.i("downloading " + sourceURL + " to " + usedFile.getName());

				boolean first = true;
				// Each pass opens one connection. continue reconnects, for an auto-resume or a
				// retry. break ends this task, and break tasks ends the whole batch.
				while(true){
					
					// Never true on the first pass. It stops the task once bytes exist and the
					// length is unknown or has been reached. Example: length 5000 with 5000
					// downloaded stops here.
					if (usedFile.exists() && downloaded != 0
							&& (task.length <= 0 || downloaded >= task.length) && !first) {
						// nothing left to fetch for this task
						if (isCancelled() || insufficientSpace)
							break tasks;
						break;
					}
					
					// Page boxes are fetched and saved once, before the first request of a PDF
					// page task.
					if (first)
						if (task.isPDF)
							if(task.page != null)
								if (!task.page.isBoxesFetched()) {
									if (MainActivity.instance != null) {
										final DataSource contentSource = MainActivity.instance.getDataSource();
										
										task.page.fetchBoxex(contentSource);
										
										if (MainActivity.instance != null)
											if (task.page.isBoxesFetched())
												if (task.page.boxes != null){
													contentSource.savePageBoxes(task.page, true);
												}
									}
								}
					first = false;
					
					// If the activity is gone, the worker cancels itself and returns without the
					// finish notifications at the end.
					if (MainActivity.instance == null) {
						cancel(false);
						return null;
					}
					
					// The HTTPS branch is taken when the URL text contains "https" anywhere. The
					// plain HTTP branch below repeats the same steps.
					if (sourceURL.contains("https")) {
						sConnection = (HttpsURLConnection) url.openConnection();
						
						sConnection.setReadTimeout(RTIMEOUT);
						sConnection.setRequestMethod(METHOD);
						
						// downloaded is above 0 only in resume mode or on a reconnect pass.
						if (downloaded > 0) {
							// resume
							if (resumeMode) {
								// Asks only for the missing tail. Example: 300000 bytes on disk
								// sends "bytes=300000-". The stream appends, and an open stream
								// from an auto-resume is reused.
								sConnection.setRequestProperty("Range", "bytes=" + downloaded + "-");
								if (bos == null)
									bos = new BufferedOutputStream (
										new FileOutputStream (usedFile, true)
									);
								LogUtils.i("Resuming download at " + downloaded);
							} else {
								// without "Range" the whole file comes again: start the file and the count anew
								if (bos != null)
									bos.close();
								bos = new BufferedOutputStream (
									new FileOutputStream (usedFile)
								);
								downloaded = 0;
								LogUtils.i("Downloading from scratch");
							}
						}
						else {
							if (bos == null)
								bos = new BufferedOutputStream (
									new FileOutputStream (usedFile)
								);
							LogUtils.i("Downloading from scratch");
						}
						
						is = sConnection.getInputStream ();
						
						boolean unknownLength = false;
						// The content length is -1 when the server does not give it. With a Range
						// request it covers only the remaining bytes.
						int unc = sConnection.getContentLength ();
						
						// A length already set on the task is kept. Example: 300000 on disk plus
						// 700000 announced gives task.length 1000000.
						if (task.length == 0) {
							if (unc == -1) {
								unknownLength = true;
								task.length = -1;
							}
							else
								task.length = unc + downloaded;
						}

						// Free space in KB minus a 5000 KB reserve is compared with the length in
						// KB. Example: a 10240 KB file needs more than 15240 KB free. An unknown
						// length of -1 divides to 0, so only the reserve is needed. The cancel
						// makes the read loop stop before its first read.
						if (Tools.getExternalStorageFreeSpaceKB() - 5000 < task.length / 1024) {	// reserve space of ~5 MB
							cancel(false);
							insufficientSpace = true;
						}
						
						int dlownloadedSession = 0;			// bytes read from the current stream only
						int dlread = 0;
						boolean autoResume = false;
						
						try {
							// Stops when this connection's bytes reach the announced length, at
							// end of stream, or on cancellation. An unknown length reads until end
							// of stream.
							while (dlownloadedSession < unc || unknownLength) {
								if (isCancelled())
									break;
								dlread = is.read (buf);
								if (dlread < 0)
									break;
								if (dlread > 0) {
									bos.write (buf, 0, dlread);
									downloaded += dlread;
									dlownloadedSession += dlread;
								}
							}
						}
						catch (Exception ex) {
							LogUtils.i("DownloadWorker work Exception: " + ex.getMessage());
							if (!(ex instanceof IllegalArgumentException))
								LogUtils.e(ex);
							// Flushes the bytes already received so they are on disk before any
							// reconnect.
							bos.flush();
							// a connection lost after a good part of the data is reopened instead of failing
							if (!isCancelled() && !Tools.isNoNetworkException(ex) && !insufficientSpace
									&& MainActivity.instance != null && !unknownLength && dlownloadedSession > 200000) {
								LogUtils.i("autoresume connection");
								autoResume = true;
							}
						}
						if (autoResume) {
							try {
								is.close ();
							} catch (Exception ex) {}
							// The output stream stays open. In resume mode the next pass appends
							// using Range; otherwise the next pass rewrites the file from zero.
							continue;
						}
						
						bos.close();
						
						// && binds before ||. The download is ok when the file is non-empty and
						// its length matches the declared length, or when the length is unknown
						// and some bytes arrived.
						boolean ok = usedFile.length () == task.length && usedFile.length () > 0L
								|| unknownLength && downloaded > 0;
						
						if (!isCancelled()) {
							LogUtils.i("Downloaded '" + sourceURL + "', length = " + downloaded + " bytes, declared length = " + task.length);
							
							// This compares references. usedFile is the temporary file whenever
							// one is set, so this branch handles tasks without a temporary file.
							if (task.targetFileTmpName == null || usedFile != task.targetFileTmpName) {
								if (ok) {
									failedFiles = 0;
								}
								else {
									LogUtils.i("Download failed, declared length = " + task.length + ", downloaded = " + usedFile.length());
									failedFiles++;
									LogUtils.i("Download failedFiles failedFiles: " + failedFiles);
									if (failedFiles > 10) {
										cancel(false);
									}
								}
							}
							else {
								if (ok) {
									// The recreated target is deleted, the completed temporary
									// file takes its name, and the edition info is saved.
									task.targetFile.delete ();
									usedFile.renameTo (task.targetFile);
									bos = null;
									failedFiles = 0;
									
									MainActivity.instance.getDataSource().savePDFInfoTree(pdfEdition);
									LogUtils.i("Downloaded: " + task.targetFile.getName());
								}
								else {
									failedFiles++;
									LogUtils.i("Download failed failedFiles: " + failedFiles + ", declared length = " + task.length + ", downloaded = " + usedFile.length());
									if (failedFiles > 10) {
										cancel(false);
									}
								}
							}
							
							// Success is recorded only when the worker is not cancelled.
							task.success = ok;
							if (task.success && task.isPDF) {
								if (pdfEdition != null) {
									pdfEdition.downloadedPages++;
									MainActivity.pageNumberDownloadIndication.put(pdfEdition.id, pdfEdition.downloadedPages);
									if (editionUIItem != null && MainActivity.instance != null) {
										if (pdfEdition.downloadedPages == 2) {
											MainActivity.instance.getDataSource().setEditionAsDownloaded(pdfEdition, 2);

											MainActivity.runOnUI(new Runnable() {

												@Override
												public void run() {
													if (MainActivity.instance.getActivePage() == 6) {		// editions page
														MainActivity.instance.pdfManager.updateEditionUIState_forEditionsPage(editionUIItem, pdfEdition);
														MainActivity.instance.notifyEditionBecomesReadable(pdfEdition);
													}
													if (MainActivity.instance.getActivePage() == 4) {		// archive page
														if (!doNoUpdateArchive)
															MainActivity.instance.notifyArchiveEditionAdded();
													}
												}
											});
										}
									}
								}
							}
						}
						
						is.close ();
						is = null;
						if (MainActivity.instance == null) {
							cancel(false);
							return null;
						}
						bos = null;
						
						// an incomplete download of known length is tried again
						if (!isCancelled() && !ok && !insufficientSpace && task.length > 0)
							continue;
						
						if (isCancelled() || insufficientSpace)
							break tasks;
						break;
					}
					else {
						// Plain HTTP connection. The steps match the HTTPS branch above, apart
						// from the connection type.
						connection = (HttpURLConnection) url.openConnection();
						
						connection.setReadTimeout(RTIMEOUT);
						connection.setRequestMethod(METHOD);

						if (downloaded > 0) {
							// resume
							if (resumeMode) {
								connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
								if (bos == null)
									bos = new BufferedOutputStream (
										new FileOutputStream (usedFile, true)
									);
								LogUtils.i("Resuming download at " + downloaded);
							} else {
								// without "Range" the whole file comes again: start the file and the count anew
								if (bos != null)
									bos.close();
								bos = new BufferedOutputStream (
									new FileOutputStream (usedFile)
								);
								downloaded = 0;
								LogUtils.i("Downloading from scratch");
							}
						}
						else {
							if (bos == null)
								bos = new BufferedOutputStream (
									new FileOutputStream (usedFile)
								);
							LogUtils.i("Downloading from scratch");
						}
						
						is = connection.getInputStream ();
						
						boolean unknownLength = false;
						int unc = connection.getContentLength ();
						
						if (task.length == 0) {
							if (unc == -1) {
								unknownLength = true;
								task.length = -1;
							}
							else
								task.length = unc + downloaded;
						}

						if (Tools.getExternalStorageFreeSpaceKB() - 5000 < task.length / 1024) {	// reserve space of ~5 MB
							cancel(false);
							insufficientSpace = true;
						}
						
						int dlownloadedSession = 0;			// bytes read from the current stream only
						int dlread = 0;
						boolean autoResume = false;
						
						try {
							while (dlownloadedSession < unc || unknownLength) {
								if (isCancelled())
									break;
								dlread = is.read (buf);
								if (dlread < 0)
									break;
								if (dlread > 0) {
									bos.write (buf, 0, dlread);
									downloaded += dlread;
									dlownloadedSession += dlread;
								}
							}
						}
						catch (Exception ex) {
							LogUtils.i("DownloadWorker work Exception: " + ex.getMessage());
							if (!(ex instanceof IllegalArgumentException))
								LogUtils.e(ex);
							bos.flush();
							// a connection lost after a good part of the data is reopened instead of failing
							if (!isCancelled() && !Tools.isNoNetworkException(ex) && !insufficientSpace
									&& MainActivity.instance != null && !unknownLength && dlownloadedSession > 200000) {
								LogUtils.i("autoresume connection");
								autoResume = true;
							}
						}
						if (autoResume) {
							try {
								is.close ();
							} catch (Exception ex) {}
							continue;
						}
						
						bos.close();
						
						boolean ok = usedFile.length () == task.length && usedFile.length () > 0L
								|| unknownLength && downloaded > 0;
						
						if (!isCancelled()) {
							LogUtils.i("Downloaded '" + sourceURL + "', length = " + downloaded + " bytes, declared length = " + task.length);
							
							if (task.targetFileTmpName == null || usedFile != task.targetFileTmpName) {
								if (ok) {
									failedFiles = 0;
								}
								else {
									LogUtils.i("Download failed, declared length = " + task.length + ", downloaded = " + usedFile.length());
									failedFiles++;
									LogUtils.i("Download failedFiles failedFiles: " + failedFiles);
									if (failedFiles > 10) {
										cancel(false);
									}
								}
							}
							else {
								if (ok) {
									task.targetFile.delete ();
									usedFile.renameTo (task.targetFile);
									bos = null;
									failedFiles = 0;
									
									MainActivity.instance.getDataSource().savePDFInfoTree(pdfEdition);
									LogUtils.i("Downloaded: " + task.targetFile.getName());
								}
								else {
									failedFiles++;
									LogUtils.i("Download failed failedFiles: " + failedFiles + ", declared length = " + task.length + ", downloaded = " + usedFile.length());
									if (failedFiles > 10) {
										cancel(false);
									}
								}
							}
							
							task.success = ok;
							if (task.success && task.isPDF) {
								if (pdfEdition != null) {
									pdfEdition.downloadedPages++;
									MainActivity.pageNumberDownloadIndication.put(pdfEdition.id, pdfEdition.downloadedPages);
									if (editionUIItem != null && MainActivity.instance != null) {
										if (pdfEdition.downloadedPages == 2) {
											MainActivity.instance.getDataSource().setEditionAsDownloaded(pdfEdition, 2);

											MainActivity.runOnUI(new Runnable() {

												@Override
												public void run() {
													if (MainActivity.instance.getActivePage() == 6) {		// editions page
														MainActivity.instance.pdfManager.updateEditionUIState_forEditionsPage(editionUIItem, pdfEdition);
														MainActivity.instance.notifyEditionBecomesReadable(pdfEdition);
													}
													if (MainActivity.instance.getActivePage() == 4) {		// archive page
														if (!doNoUpdateArchive)
															MainActivity.instance.notifyArchiveEditionAdded();
													}
												}
											});
										}
									}
								}
							}
						}
						
						is.close ();
						is = null;
						if (MainActivity.instance == null) {
							cancel(false);
							return null;
						}
						bos = null;
						
						// an incomplete download of known length is tried again
						if (!isCancelled() && !ok && !insufficientSpace && task.length > 0)
							continue;
						
						if (isCancelled() || insufficientSpace)
							break tasks;
						break;
					}
				}
			}
			catch (Exception ex) {
				LogUtils.e("DownloadWorker", ex);
				this.exception = ex;
			}
			
			// Runs after every task, whether it broke out normally or threw, so streams and
			// connections do not carry over to the next task.
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ex2) {}
			try {
				if (is != null)
					is.close ();
			} catch (Exception ex2) {}

			if (sConnection != null)
				sConnection.disconnect ();
			if (connection != null)
				connection.disconnect ();

			// Refreshes the progress bar once per task.
			if (indicator != null && MainActivity.instance != null) {
				publishProgress((Void) null);
			}
		}												//for
		
		if (MainActivity.instance == null) {
			cancel(false);
			return null;
		}
		// The parent is notified only when it asks for it. pdfManager is told only when the parent
		// has an edition ID, and an exception there is logged so that MainActivity is still
		// notified.
		if (parentTask != null && parentTask.notifyOnFinish) {
			parentTask.insufficientSpace = insufficientSpace;
			try {
				if (parentTask.editionID != null) {
					pdfManager.notifyDownloadFinished(parentTask);
				}
			} catch (Exception ex) { LogUtils.e(ex); }
			MainActivity.notifyDownloadTaskFinished(parentTask, this);
		}
		
		if (insufficientSpace)
			MainActivity.notifyInsufficientSpace();

		return null;
	}
	
	/**
	 * Registers the worker with MainActivity before starting it on the AsyncTask executor.
	 */
	public void executeNow(DownloadTask... params) {
		MainActivity.addDownloadTask(this);
		execute(params);
	}
	
	/**
	 * Does nothing when the activity is gone. When MainActivity does not allow another background
	 * download, the worker and its parameters are queued under the queue's lock.
	 */
	public void executeNowOrLater(DownloadTask... params) {
		if (MainActivity.instance == null) {return;}
		
		if (MainActivity.canExecuteBgDownloadTask()) {
			this.executeNow(params);
		}
		else {
			executeParams = params;
			synchronized (MainActivity.instance.downloadTasksQueue) {
				MainActivity.instance.downloadTasksQueue.add(this);
			}
		}
	}
	
	/**
	 * The finally block unregisters the worker and starts the next queued one even if postCallback
	 * throws.
	 */
	@Override
	protected void onPostExecute(Void result) {
		try {
			if (indicator != null)
				indicator.setVisibility(View.GONE);
			if (postCallback != null)
				postCallback.run();
			super.onPostExecute(result);
		}
		finally {
			MainActivity.removeDownloadTask(this);
			checkFollowupTasks();
		}
	}
	
	/**
	 * Starts at most one queued worker, taking the oldest first. Each finishing worker calls this
	 * again, which drains the queue one by one.
	 */
	public static void checkFollowupTasks() {
		if (MainActivity.instance == null) {return;}
		
		synchronized (MainActivity.instance.downloadTasksQueue) {
			if (MainActivity.instance.downloadTasksQueue.size() > 0)
				if (MainActivity.canExecuteBgDownloadTask()) {
					DownloadWorker nextDWTask = MainActivity.instance.downloadTasksQueue.get(0);
					MainActivity.instance.downloadTasksQueue.remove(0);
					nextDWTask.executeNow(nextDWTask.executeParams);
				}
		}
		
	}
	
	/**
	 * An id of -1 clears the whole queue. Otherwise queued workers with a matching contextID are
	 * removed, iterating backwards so removals do not shift indices not yet visited. Running
	 * workers are not touched.
	 */
	public static void cancelTasksFor(int id) {
		synchronized (MainActivity.instance.downloadTasksQueue) {
			if (id == -1)
				MainActivity.instance.downloadTasksQueue.clear();
			else
				for (int a = MainActivity.instance.downloadTasksQueue.size () - 1; a >= 0; a--) {
					if (MainActivity.instance.downloadTasksQueue.get(a).contextID == id)
						MainActivity.instance.downloadTasksQueue.remove(a);
				}
		}
	}
	
	/**
	 * After cancel(), AsyncTask calls this instead of onPostExecute, so the indicator and
	 * postCallback are skipped. The worker still frees its slot for the next queued one.
	 */
	@Override
	protected void onCancelled() {
		MainActivity.removeDownloadTask(this);
		checkFollowupTasks();
	}
	
	/**
	 * Lets other code request a redraw. onProgressUpdate then checks that the view still shows
	 * this edition.
	 */
	public void updateProgressBar() {
		if (indicator != null)
			publishProgress((Void) null);
	}
	
}
