package cz.galrirex.inewshd;

import inews.model.Box;
import inews.model.Item;
import inews.model.QueryData;

/**
 * What a screen box calls back when it is clicked. MainActivity implements it.
 */
public interface IActionDelegate {

	/** The page the boxes belong to; ImageLoadingTask and DownloadWorker keep it. */
	int getContextID();

	void articleClicked(Box box, Item item, QueryData data);

	void pdfBoxClicked(Box box, Item item);
}
