/*
 * Plain public fields with no logic: the enum lists the kinds of box item, and Gradient groups an
 * on/off flag with the color, orientation and alpha of a gradient.
 */
package inews.model;

/** One view of a screen box; Box.fillLayout reads these fields. */
public class Item {

	public enum ItemType { web, adweb, icon, freetext, textbox, adnuntius, adtech, image, pdf, PDF, gallery, addfp }

	public static class Gradient {
		public boolean active;
		public int color, orientation;
		public double alpha;
	}

	public ItemType type;
	public String dataSource, freetextText, provider, placementID;
	public Size size, size_no_image;
	public int bgColor, alignment, refreshRate, width, height;
	public double alpha;
	public AppConfig.FontInf font;
	public boolean redirect;
	public Gradient gradient;
}
