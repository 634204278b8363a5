package inews.model;

/** A rectangle, in percent of the screen as the config gives it. */
public class Size {

	public double x, y, w, h;

	public Size(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	/** The same rectangle in pixels of a screen width x height. */
	public Size percentizeSelf(int width, int height) {
		return new Size(x * width / 100, y * height / 100, w * width / 100, h * height / 100);
	}
}
