package cz.galrirex.inewshd;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NewsstandUtils;

import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;

import java.io.File;

/**
 * The editions' local PDF files. An edition's folder is NewsstandUtils.getNewsStandPdfDirectory;
 * a page's file is that folder plus the last path segment of page.pdf.
 */
public class PDFManager {

	protected Context context;
	protected String dir;
	protected DataSource ds;

	public PDFManager(Context context, String dir, DataSource ds) {
		this.context = context;
		this.dir = dir;
		this.ds = ds;
	}

	/** The image cache key of an edition's title page in the given size (0 small, 1 medium). */
	static String getTitlePageKey(PDFEdition ed, int size) {
		return "titlepage:" + ed.id + ":" + size;
	}

	protected File getPageFile(PDFEdition ed, PDFPage page) {
		return new File(NewsstandUtils.getNewsStandPdfDirectory(ds, ed), page.pdf.substring(page.pdf.lastIndexOf('/') + 1));
	}

	/** True when the edition has pages and every page's file is there and not empty. */
	public boolean isEditionDownloaded(PDFEdition ed) {
		if (ed.pages.isEmpty())
			return false;
		for (PDFPage page : ed.pages) {
			File f = getPageFile(ed, page);
			if (!f.exists() || f.length() == 0)
				return false;
		}
		return true;
	}

	/**
	 * Deletes the files in the edition's folder, and the folder itself with removeFolder. There is
	 * no archive page, so notifyUI changes nothing.
	 */
	public void deleteArchivedEdition(PDFEdition ed, boolean notifyUI, boolean removeFolder) {
		File folder = NewsstandUtils.getNewsStandPdfDirectory(ds, ed);
		deleteFiles(folder);
		if (removeFolder)
			folder.delete();
		ed.downloadedPages = 0;
		MainActivity.pageNumberDownloadIndication.remove(ed.id);
		LogUtils.i("deleted edition files in " + folder);
	}

	private static void deleteFiles(File folder) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				deleteFiles(f);
			}
			f.delete();
		}
	}

	/** The title page ImageLoadingTask loaded for this edition and size; kept in memory only. */
	public Bitmap getEditionTitlePageCachedImage(PDFEdition ed, int size, boolean inMemory) {
		return MainActivity.getCachedImage(getTitlePageKey(ed, size));
	}

	/** Called by DownloadWorker off the UI thread once the edition's tasks have run. */
	public void notifyDownloadFinished(DownloadCompoundTask task) {
		final PDFEdition ed = task.edition;
		final boolean complete = isEditionDownloaded(ed);
		if (complete)
			ds.setEditionAsDownloaded(ed, 1);
		LogUtils.i("edition " + task.editionID + " download finished, complete = " + complete);
		MainActivity.runOnUI(new Runnable() {
			@Override
			public void run() {
				if (complete && MainActivity.instance != null)
					MainActivity.instance.notifyEditionBecomesReadable(ed);
				else if (!complete)
					Toast.makeText(context, R.string.ns_msg_load_error, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Shows on an edition's view whether the edition can be read. */
	public void updateEditionUIState_forEditionsPage(View editionUIItem, PDFEdition ed) {
		editionUIItem.setTag(ed);
		editionUIItem.setAlpha(ed.downloadedPages > 0 ? 1f : 0.5f);
	}

	/**
	 * Downloads the edition's missing pages with a DownloadWorker. The pages list is fetched first
	 * when empty (off the UI thread); the worker is then started on the UI thread. editionUIItem's
	 * tag must be the edition for the indicator to move.
	 */
	public DownloadWorker downloadEdition(final PDFEdition ed, View editionUIItem, final ProgressBar indicator) {
		final DownloadWorker worker = new DownloadWorker();
		worker.pdfEdition = ed;
		worker.pdfManager = this;
		worker.editionUIItem = editionUIItem;
		worker.indicator = indicator;
		worker.editionID = ed.id;

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ed.pages.isEmpty())
					ds.fetchAllPages(ed);
				MainActivity.runOnUI(new Runnable() {
					@Override
					public void run() {
						if (ed.pages.isEmpty()) {
							if (indicator != null)
								indicator.setVisibility(View.GONE);
							Toast.makeText(context, R.string.ns_msg_load_error, Toast.LENGTH_LONG).show();
							return;
						}
						DownloadCompoundTask compound = new DownloadCompoundTask();
						compound.notifyOnFinish = true;
						compound.editionID = ed.id;
						compound.edition = ed;

						DownloadTask[] tasks = new DownloadTask[ed.pages.size()];
						for (int i = 0; i < tasks.length; i++) {
							PDFPage page = ed.pages.get(i);
							DownloadTask task = new DownloadTask();
							task.parent = compound;
							task.sourceURL = ds.makeUrl(page.pdf);
							task.targetFile = getPageFile(ed, page);
							task.targetFileTmpName = new File(task.targetFile.getPath() + ".tmp");
							task.isPDF = true;
							task.page = page;
							tasks[i] = task;
						}
						ed.downloadedPages = 0;
						if (indicator != null) {
							indicator.setMax(tasks.length);
							indicator.setProgress(0);
						}
						worker.executeNowOrLater(tasks);
					}
				});
			}
		}).start();
		return worker;
	}
}
