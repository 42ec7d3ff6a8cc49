import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An Image made from PNG bytes, or a mirrored or cropped copy of another Sprite, drawn at an anchor
 * (anchor 0 is TOP|LEFT). One cell is the whole image.
 */
public final class Sprite {
	private Image image;
	public int width;
	public int height;
	public int cellWidth;
	public int cellHeight;

	public Sprite(byte[] png) {
		this(Image.createImage(png, 0, png.length));
	}

	public Sprite(Sprite src, int flags) {
		// Only flag bit 1 is read; it selects transform 2, the MIDP mirror. The whole image is
		// copied.
		this(Image.createImage(src.image, 0, 0, src.width, src.height, (flags & 1) != 0 ? 2 : 0));
	}

	public Sprite(Sprite src, int x, int y, int w, int h) {
		// The region must lie inside the source image.
		this(Image.createImage(src.image, x, y, w, h, 0));
	}

	private Sprite(Image img) {
		image = img;
		width = img.getWidth();
		height = img.getHeight();
		cellWidth = width;
		cellHeight = height;
	}

	public void draw(Graphics g, int x, int y, int anchor) {
		// 0 is mapped to TOP|LEFT; other anchors pass through unchanged.
		g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void draw(Graphics g, int x, int y) {
		draw(g, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
