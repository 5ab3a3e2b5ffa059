/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.img;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

public final class ImageScaler {
	private ImageScaler() {
	}

	/** A new SWT image with the pixels and alpha of img. */
	public static Image toSWTImage(BufferedImage img) {
		ImageData data = new ImageData(img.getWidth(), img.getHeight(), 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				int argb = img.getRGB(x, y);
				data.setPixel(x, y, argb & 0xFFFFFF);
				if (img.getColorModel().hasAlpha()) data.setAlpha(x, y, argb >>> 24);
			}
		}
		return new Image(Display.getDefault(), data);
	}
}
