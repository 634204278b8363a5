/*
 * Models the e-paper tree as nested levels: a title, its publication dates, their editions and the
 * editions' pages. Each child keeps a final back-reference to the parent it was built with, so
 * code holding a page can climb to its edition, date and title. Pages start without their box
 * list. fetchBoxex loads the page's boxes document through DataSource and fills it, and
 * isBoxesFetched tells whether that has happened. MediaNode stands apart and serializes one
 * gallery image URL to JSON.
 */
package inews.model;

import cz.galrirex.inewshd.DataSource;

import de.zalrevex.inews.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A PDF title (e-paper) with its publication dates, their editions and the editions' pages, as
 * DataSource reads them from the server's PDF tree. Paths (href, pdf, previews) are relative to
 * DataSource.getBaseURL().
 */
public class PDFTitle {

	public String name;
	public List<PublicationDate> publDates = new ArrayList<>();

	/** One image of an article's gallery. */
	public static class MediaNode {
		public String url;

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("url", url);
		}
	}

	public static class PublicationDate {
		private final PDFTitle owner;
		public String name;		// yyyy-MM-dd
		public Date date;
		public String href;
		public List<PDFEdition> editions = new ArrayList<>();

		public PublicationDate(PDFTitle owner) {
			this.owner = owner;
		}

		public PDFTitle getOwner() {
			return owner;
		}

		public static class PDFEdition {
			private final PublicationDate owner;
			private final String previewSmall, previewMedium;
			public String id, name, href;
			public List<PDFPage> pages = new ArrayList<>();
			public int downloadedPages;

			public PDFEdition(PublicationDate owner, String id, String name, String href, String previewSmall, String previewMedium) {
				this.owner = owner;
				this.id = id;
				this.name = name;
				this.href = href;
				this.previewSmall = previewSmall;
				this.previewMedium = previewMedium;
			}

			public PublicationDate getOwner() {
				return owner;
			}

			/**
			 * Reads the date from the owning PublicationDate on each call, so a later change to
			 * that date shows here too.
			 */
			public Date getPublicationDate() {
				return owner.date;
			}

			public String getPreviewSmall() {
				return previewSmall;
			}

			public String getPreviewMedium() {
				return previewMedium;
			}

			/**
			 * Both previews must pass CommonUtils.notEmpty; one alone gives false.
			 */
			public boolean hasPreview() {
				return CommonUtils.notEmpty(previewSmall) && CommonUtils.notEmpty(previewMedium);
			}

			public static class PDFPage {
				private final PDFEdition owner;
				public int number;
				public String pdf, boxesHref;
				public List<String> boxes;	// null until fetched

				public PDFPage(PDFEdition owner) {
					this.owner = owner;
				}

				public PDFEdition getOwner() {
					return owner;
				}

				public boolean isBoxesFetched() {
					return boxes != null;
				}

				/**
				 * When no document comes back (null), boxes keeps its old value, so an unfetched
				 * page stays unfetched and a later call can try again.
				 */
				public void fetchBoxex(DataSource ds) {
					Document d = ds.retrieveXmlDocument(ds.makeUrl(boxesHref));
					if (d != null)
						boxes = readBoxes(d.getDocumentElement());
				}

				/** The texts of the box elements in a boxes element. */
				public static List<String> readBoxes(Element boxesElement) {
					// getElementsByTagName searches the whole subtree, so box elements at any
					// depth are collected in document order. An element without boxes gives an
					// empty list, not null.
					List<String> list = new ArrayList<>();
					NodeList n = boxesElement.getElementsByTagName("box");
					for (int i = 0; i < n.getLength(); i++)
						list.add(n.item(i).getTextContent());
					return list;
				}
			}
		}
	}
}
