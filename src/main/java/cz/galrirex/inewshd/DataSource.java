package cz.galrirex.inewshd;

import android.content.Context;
import android.graphics.Color;

import de.privara.newsplus.BuildConfig;
import de.valdezo.android.purchase.call.RequestResult;
import de.valdezo.android.purchase.call.ServiceCallJson;
import de.zalrevex.inews.util.CommonUtils;
import de.zalrevex.inews.util.LogUtils;
import de.zalrevex.inews.util.MeteredPaywallUtil;
import de.zalrevex.inews.util.NetUtil;
import de.zalrevex.inews.util.NewsstandUtils;

import inews.model.AppConfig;
import inews.model.Box;
import inews.model.Item;
import inews.model.PDFTitle;
import inews.model.PDFTitle.PublicationDate;
import inews.model.PDFTitle.PublicationDate.PDFEdition;
import inews.model.PDFTitle.PublicationDate.PDFEdition.PDFPage;
import inews.model.QueryData;
import inews.model.Size;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The app's data: the config document, the start screen's boxes, the sections' articles and the
 * PDF tree (titles, dates, editions, pages), read from the server as plain XML, plus what is kept
 * locally about editions. Network calls run on the caller's thread: call them off the UI thread.
 */
public class DataSource {

	/** Saved in an edition's folder: its pages and the boxes fetched so far (edition document format). */
	private static final String INFO_FILE = "info.xml";

	public String DATADIR_PUBLICATIONS;
	public PDFManager pdfManager;

	private final Context context;
	private String configUrl;
	private Element configRoot;
	private AppConfig config;
	private List<Box> boxes = new ArrayList<>();
	private ArrayList<PDFTitle> pdfTitles = new ArrayList<>();
	/** No local subscription store exists, so no abo is active. */
	private final List<String> activeAbos = new ArrayList<>();

	public DataSource(Context c) {
		context = c;
		DATADIR_PUBLICATIONS = new File(c.getFilesDir(), "publications").getPath();
	}

	/** Loads the config document (URL from the "" preferences, else the string resource) into getConfig(). */
	public void init(Context c) {
		configUrl = c.getSharedPreferences("", Context.MODE_PRIVATE).getString("appconfig_url", c.getString(R.string.appconfig_url));
		Element r = retrieveXmlDocument(configUrl).getDocumentElement();
		AppConfig a = new AppConfig();
		a.baseURL = getBaseURL();
		a.mode = r.getAttribute("mode");
		a.ecmsTenantName = r.getAttribute("ecmsTenantName");
		a.newsStandBaseURL = makeUrl(r.getAttribute("newsStandBaseURL"));
		a.newsStandLedColor = r.getAttribute("newsStandLedColor");
		a.epaperStatistics = Boolean.parseBoolean(r.getAttribute("epaperStatistics"));
		a.purchaseEnabled = Boolean.parseBoolean(r.getAttribute("purchaseEnabled"));
		a.globalPurchase_enabled = Boolean.parseBoolean(r.getAttribute("globalPurchase_enabled"));
		a.globalPurchaseServer = makeUrl(r.getAttribute("globalPurchaseServer"));
		a.centerVertical = Boolean.parseBoolean(r.getAttribute("centerVertical"));
		a.sdf_publication_date = new SimpleDateFormat(r.getAttribute("sdf_publication_date"), Locale.getDefault());
		a.pdfRoot = r.getAttribute("pdfRoot");
		a.articlesURL = r.getAttribute("articlesURL");
		a.supplementURL = attr(r, "supplementURL");
		a.defaultadweb = r.getElementsByTagName("defaultadweb").item(0).getTextContent();
		a.editions = new ArrayList<>();
		for (Element e : elements(r, "edition")) {
			AppConfig.Edition ed = new AppConfig.Edition();
			ed.name = e.getAttribute("name");
			ed.title = e.getAttribute("title");
			a.editions.add(ed);
		}
		MeteredPaywallUtil.MeteredPaywallConfigData mp = MeteredPaywallUtil.meteredPaywallConfigData;
		mp.metered_paywall_model = Boolean.parseBoolean(r.getAttribute("metered_paywall_model"));
		for (Element e : elements(r, "right")) {
			MeteredPaywallUtil.MeteredPaywallRight right = new MeteredPaywallUtil.MeteredPaywallRight();
			right.iconUrl = e.getAttribute("iconUrl");
			mp.meteredPaywallRights.put(e.getAttribute("name"), right);
		}
		configRoot = r;
		config = a;
	}

	public AppConfig getConfig() {
		return config;
	}

	/** The small version document beside the config. */
	public String getAPPCONFIG_URL_ver() {
		return configUrl.replace(".xml", "_ver.xml");
	}

	/** The config URL's folder, ending with "/". */
	public String getBaseURL() {
		return configUrl.substring(0, configUrl.lastIndexOf('/') + 1);
	}

	/** An absolute URL: relative ones are resolved against getBaseURL(), others (and null) stay. */
	public String makeUrl(String url) {
		if (url == null || url.contains("://"))
			return url;
		return getBaseURL() + url;
	}

	public Context getUsedContext() {
		return context;
	}

	/** Builds the start screen's boxes from the loaded config; items without bgColor get defaultBgColor. */
	public void initParse(int defaultBgColor, boolean unused1, boolean unused2) {
		Map<String, AppConfig.FontInf> fonts = new HashMap<>();
		for (Element e : elements(configRoot, "font")) {
			AppConfig.FontInf f = new AppConfig.FontInf();
			f.name = e.getAttribute("name");
			f.sizePixels = Float.parseFloat(e.getAttribute("sizePixels"));
			f.color = Color.parseColor(e.getAttribute("color"));
			f.bold = Boolean.parseBoolean(e.getAttribute("bold"));
			fonts.put(f.name, f);
		}
		List<Box> list = new ArrayList<>();
		for (Element b : elements(configRoot, "box")) {
			Box box = new Box();
			box.name = b.getAttribute("name");
			box.querySection = b.getAttribute("querySection");
			box.queryIndex = Integer.parseInt(b.getAttribute("queryIndex"));
			box.items = new ArrayList<>();
			for (Element e : elements(b, "item"))
				box.items.add(parseItem(e, fonts, defaultBgColor));
			list.add(box);
		}
		boxes = list;
	}

	private Item parseItem(Element e, Map<String, AppConfig.FontInf> fonts, int defaultBgColor) {
		Item it = new Item();
		it.type = Item.ItemType.valueOf(e.getAttribute("type"));
		it.dataSource = attr(e, "dataSource");
		if (it.type == Item.ItemType.web || it.type == Item.ItemType.adweb)
			it.dataSource = makeUrl(it.dataSource);
		it.size = size(attr(e, "size"));
		it.size_no_image = e.hasAttribute("size_no_image") ? size(e.getAttribute("size_no_image")) : it.size;
		it.bgColor = e.hasAttribute("bgColor") ? Color.parseColor(e.getAttribute("bgColor")) : defaultBgColor;
		it.alpha = e.hasAttribute("alpha") ? Double.parseDouble(e.getAttribute("alpha")) : 1.0;
		it.font = fonts.get(e.getAttribute("font"));
		it.alignment = intAttr(e, "alignment");
		it.freetextText = attr(e, "freetextText");
		it.provider = attr(e, "provider");
		it.placementID = attr(e, "placementID");
		it.refreshRate = intAttr(e, "refreshRate");
		it.redirect = Boolean.parseBoolean(e.getAttribute("redirect"));
		it.width = intAttr(e, "width");
		it.height = intAttr(e, "height");
		for (Element g : elements(e, "gradient")) {
			it.gradient = new Item.Gradient();
			it.gradient.active = Boolean.parseBoolean(g.getAttribute("active"));
			it.gradient.color = Color.parseColor(g.getAttribute("color"));
			it.gradient.orientation = intAttr(g, "orientation");
			it.gradient.alpha = Double.parseDouble(g.getAttribute("alpha"));
		}
		return it;
	}

	/** The start screen's box templates built by initParse. */
	public List<Box> getBoxes() {
		return boxes;
	}

	/** The section's articles from the server (empty when the list cannot be read). */
	public List<QueryData> getSectionData(String querySection) {
		List<QueryData> list = new ArrayList<>();
		Document d = retrieveXmlDocument(makeUrl(config.articlesURL.replace("%SECTION%", querySection)));
		if (d == null)
			return list;
		for (Element e : elements(d.getDocumentElement(), "article")) {
			QueryData q = new QueryData();
			q.title = attr(e, "title");
			q.bookmarkTitle = attr(e, "bookmarkTitle");
			q.summary = attr(e, "summary");
			q.bookmarkSummary = attr(e, "bookmarkSummary");
			q.link = makeUrl(attr(e, "link"));
			q.imageURL = makeUrl(attr(e, "imageURL"));
			q.imageSubtitle = attr(e, "imageSubtitle");
			q.publicationDate = CommonUtils.getXsdDateTime2Date(attr(e, "publicationDate"));
			q.rightType = attr(e, "rightType");
			for (Element m : elements(e, "media")) {
				PDFTitle.MediaNode n = new PDFTitle.MediaNode();
				n.url = makeUrl(m.getAttribute("url"));
				q.medias.add(n);
			}
			list.add(q);
		}
		return list;
	}

	/** Reads the PDF root document: the titles and their publication dates (no editions yet). */
	public void parsePDFRoot(boolean unused, int year, int month, int day) {
		ArrayList<PDFTitle> titles = new ArrayList<>();
		Document d = retrieveXmlDocument(makeUrl(config.pdfRoot));
		if (d != null)
			for (Element t : elements(d.getDocumentElement(), "title")) {
				PDFTitle title = new PDFTitle();
				title.name = t.getAttribute("name");
				for (Element e : elements(t, "date")) {
					PublicationDate pd = new PublicationDate(title);
					pd.name = e.getAttribute("name");
					pd.date = CommonUtils.getXsdDateTime2Date(pd.name + "T00:00:00");
					pd.href = e.getAttribute("href");
					title.publDates.add(pd);
				}
				titles.add(title);
			}
		pdfTitles = titles;
	}

	public ArrayList<PDFTitle> getPDFTitles() {
		return pdfTitles;
	}

	/** Reads the date's editions (without pages), then runs the callback if one is given. */
	public void fetchAllDateEditions(PublicationDate pd, Runnable callbackOrNull) {
		List<PDFEdition> list = new ArrayList<>();
		Document d = retrieveXmlDocument(makeUrl(pd.href));
		if (d != null)
			for (Element e : elements(d.getDocumentElement(), "edition"))
				list.add(new PDFEdition(pd, e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("href"),
						e.getAttribute("previewSmall"), e.getAttribute("previewMedium")));
		pd.editions = list;
		if (callbackOrNull != null)
			callbackOrNull.run();
	}

	/** Reads the edition's pages from its edition document. */
	public void fetchAllPages(PDFEdition ed) {
		Document d = retrieveXmlDocument(makeUrl(ed.href));
		if (d != null)
			readPages(d.getDocumentElement(), ed);
	}

	/** Fills the pages of the dates' editions that have a saved info file. */
	public void loadPDFInfo(PDFTitle title, List<PublicationDate> dates) {
		for (PublicationDate pd : dates)
			for (PDFEdition ed : pd.editions) {
				File f = new File(NewsstandUtils.getNewsStandPdfDirectory(this, ed), INFO_FILE);
				if (f.exists()) {
					Document d = parse(new InputSource(f.toURI().toString()));
					if (d != null)
						readPages(d.getDocumentElement(), ed);
				}
			}
	}

	/** Page elements: number, pdf and boxes (href) attributes, and a boxes child once fetched. */
	private void readPages(Element edition, PDFEdition ed) {
		List<PDFPage> pages = new ArrayList<>();
		for (Element e : elements(edition, "page")) {
			PDFPage p = new PDFPage(ed);
			p.number = Integer.parseInt(e.getAttribute("number"));
			p.pdf = e.getAttribute("pdf");
			p.boxesHref = e.getAttribute("boxes");
			for (Element b : elements(e, "boxes"))
				p.boxes = PDFPage.readBoxes(b);
			pages.add(p);
		}
		ed.pages = pages;
	}

	/** The newest date of the first title, its first edition; fetches the date's editions if needed. */
	public PDFEdition getPDFNewestEdition() {
		if (pdfTitles.isEmpty())
			return null;
		PublicationDate newest = null;
		for (PublicationDate pd : pdfTitles.get(0).publDates)
			if (newest == null || newest.date.before(pd.date))
				newest = pd;
		if (newest == null)
			return null;
		if (newest.editions.isEmpty())
			fetchAllDateEditions(newest, null);
		return newest.editions.isEmpty() ? null : newest.editions.get(0);
	}

	/** The document at url, or null when it cannot be read or parsed. */
	public Document retrieveXmlDocument(String url) {
		byte[] data = NetUtil.getUrlData(url);
		return data == null ? null : parse(new InputSource(new ByteArrayInputStream(data)));
	}

	private static Document parse(InputSource source) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (Exception e) {
			LogUtils.e("parse " + source.getSystemId(), e);
			return null;
		}
	}

	/** Kept in the "" preferences under "edition_" + the edition's id. */
	public void setEditionAsDownloaded(PDFEdition ed, int state) {
		context.getSharedPreferences("", Context.MODE_PRIVATE).edit().putInt("edition_" + ed.id, state).apply();
	}

	/** Writes the edition's pages, with the boxes fetched so far, into its folder (INFO_FILE). */
	public void savePDFInfoTree(PDFEdition ed) {
		try {
			File dir = NewsstandUtils.getNewsStandPdfDirectory(this, ed);
			dir.mkdirs();
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = d.createElement("edition");
			d.appendChild(root);
			for (PDFPage p : ed.pages) {
				Element pe = d.createElement("page");
				pe.setAttribute("number", String.valueOf(p.number));
				pe.setAttribute("pdf", p.pdf);
				pe.setAttribute("boxes", p.boxesHref);
				if (p.boxes != null) {
					Element be = d.createElement("boxes");
					for (String s : p.boxes)
						be.appendChild(d.createElement("box")).setTextContent(s);
					pe.appendChild(be);
				}
				root.appendChild(pe);
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(new File(dir, INFO_FILE)));
		} catch (Exception e) {
			LogUtils.e("savePDFInfoTree " + ed.id, e);
		}
	}

	/** The page's boxes are saved with its edition's info. */
	public void savePageBoxes(PDFPage page, boolean unused) {
		savePDFInfoTree(page.getOwner());
	}

	/** With global purchase on, asks the purchase server and keeps its answer in AppConfig.globalPurchase_object. */
	public void initPurchases(Context c, String deviceId, boolean unused) {
		if (!config.globalPurchase_enabled)
			return;
		ServiceCallJson call = new ServiceCallJson();
		call.setGlobalPurchaseServer(config.globalPurchaseServer);
		RequestResult result = call.checkPurchase(deviceId, new ArrayList<List<String>>(), null, null,
				config.ecmsTenantName, null, c.getPackageName(), BuildConfig.VERSION_NAME, null);
		AppConfig.globalPurchase_object = result.resultValue;
	}

	public List<String> getActiveAbos2() {
		return activeAbos;
	}

	public boolean isEditionPaid(PDFEdition ed) {
		return getActiveAbos2().contains(ed.name);
	}

	/** The configured edition's title, else the id itself. */
	public String getEditionNameByID(String id) {
		for (AppConfig.Edition e : config.editions)
			if (e.name.equals(id))
				return e.title;
		return id;
	}

	private static List<Element> elements(Element parent, String tag) {
		NodeList n = parent.getElementsByTagName(tag);
		List<Element> list = new ArrayList<>();
		for (int i = 0; i < n.getLength(); i++)
			list.add((Element) n.item(i));
		return list;
	}

	/** The attribute, or null when the element has none. */
	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static int intAttr(Element e, String name) {
		return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : 0;
	}

	/** "x,y,w,h" in percent; null stays null. */
	private static Size size(String s) {
		if (s == null)
			return null;
		String[] v = s.split(",");
		return new Size(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
	}
}
