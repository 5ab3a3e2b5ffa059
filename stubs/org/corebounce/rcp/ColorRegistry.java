/* Stand-in for the org.corebounce utility library: only the members cgac calls. */
package org.corebounce.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/** One shared SWT color per RGB value, made on first request. */
public final class ColorRegistry {
	private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();

	private ColorRegistry() {
	}

	public static synchronized Color getSWTColor(RGB rgb) {
		return colors.computeIfAbsent(rgb, Color::new);
	}
}
