/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/** Shared SWT images loaded from class-path resources, made on first request. */
public final class ImageRegistry {
	private static final Map<String, Image> images = new HashMap<String, Image>();

	private ImageRegistry() {
	}

	/**
	 * The image at the resource path of plug-in id, or null if there is no such resource or SWT
	 * cannot make images here (no display or no native SWT library, as on a headless machine).
	 */
	public static synchronized Image get(String id, String path) {
		String key = id + ':' + path;
		if (!images.containsKey(key)) {
			try (InputStream in = ImageRegistry.class.getResourceAsStream(path)) {
				images.put(key, in == null ? null : new Image(Display.getDefault(), in));
			} catch (IOException | SWTError | LinkageError ex) {
				images.put(key, null);
			}
		}
		return images.get(key);
	}
}
