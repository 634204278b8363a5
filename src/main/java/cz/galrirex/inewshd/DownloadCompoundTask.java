package cz.galrirex.inewshd;

import inews.model.PDFTitle.PublicationDate.PDFEdition;

/**
 * The DownloadTasks of one edition. DownloadWorker hands it to PDFManager.notifyDownloadFinished
 * when notifyOnFinish is set.
 */
public class DownloadCompoundTask {

	public boolean notifyOnFinish;
	public boolean insufficientSpace;
	public String editionID;
	public PDFEdition edition;		// the edition editionID names, for the message when it ends
}
