package inews.model;

import de.zalrevex.inews.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One article of a section's list (DataSource.getSectionData). */
public class QueryData {

	/** The box's article index is past the section's list. */
	public static final QueryData NO_DATA = new QueryData();

	public String title, bookmarkTitle, summary, bookmarkSummary, link, imageURL, imageSubtitle, rightType;
	public Date publicationDate;
	public List<PDFTitle.MediaNode> medias = new ArrayList<>();

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageURL;
	}

	public String getImageSubtitle() {
		return imageSubtitle;
	}

	/** The bookmark title when replace is 1 and there is one, else the title; never null. */
	public static String getArticleTitle(QueryData q, int replace) {
		return pick(q.title, q.bookmarkTitle, replace);
	}

	/** The bookmark summary when replace is 1 and there is one, else the summary; never null. */
	public static String getArticleSummary(QueryData q, int replace) {
		return pick(q.summary, q.bookmarkSummary, replace);
	}

	private static String pick(String text, String bookmarkText, int replace) {
		String s = replace == 1 && CommonUtils.notEmpty(bookmarkText) ? bookmarkText : text;
		return s == null ? "" : s;
	}
}
