package cz.galrirex.inewshd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.NetUtil;

import inews.model.PDFTitle.PublicationDate.PDFEdition;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image off the UI thread and shows it in its ImageView. The bitmap goes into
 * MainActivity's image cache under the cache key; with ipaperImage it is also kept as the title
 * page of ipaperEdition (PDFManager.getEditionTitlePageCachedImage).
 */
public class ImageLoadingTask {

	/** A few loads run at once; the rest wait their turn. */
	private static final ExecutorService LOADERS = Executors.newFixedThreadPool(3);

	protected ImageView imageView;
	protected boolean cacheImage;
	protected int contextID;

	public boolean ipaperImage;
	public int ipaperSize;
	public PDFEdition ipaperEdition;

	public ImageLoadingTask(ImageView imageView, int contextID) {
		this(imageView, true, contextID);
	}

	/** cacheImage false keeps the bitmap out of the cache under its URL key. */
	public ImageLoadingTask(ImageView imageView, boolean cacheImage, int contextID) {
		this.imageView = imageView;
		this.cacheImage = cacheImage;
		this.contextID = contextID;
	}

	public void executeNowOrLater(String url) {
		executeNowOrLater(url, Helper.getImageKey(url));
	}

	public void executeNowOrLater(final String url, final String cacheKey) {
		LOADERS.execute(new Runnable() {
			@Override
			public void run() {
				byte[] data = NetUtil.getUrlData(url);
				final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null) {
					LogUtils.e("no image from " + url);
					return;
				}
				if (cacheImage)
					MainActivity.imageCache.put(cacheKey, bitmap);
				if (ipaperImage)
					MainActivity.imageCache.put(PDFManager.getTitlePageKey(ipaperEdition, ipaperSize), bitmap);
				MainActivity.runOnUI(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
}
