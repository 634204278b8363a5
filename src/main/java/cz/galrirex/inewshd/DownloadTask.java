package cz.galrirex.inewshd;

import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;

import java.io.File;

/**
 * One file for DownloadWorker: sourceURL is saved to targetFileTmpName (when set) and renamed to
 * targetFile once complete.
 */
public class DownloadTask {

	public DownloadCompoundTask parent;
	public String sourceURL;
	public File targetFile;
	public File targetFileTmpName;
	public boolean alwaysReplace;
	public boolean notifyOnFinish;
	public boolean success;
	public boolean isPDF;
	public long length;			// expected bytes, 0 = not known yet, -1 = server sent none
	public PDFPage page;
}
