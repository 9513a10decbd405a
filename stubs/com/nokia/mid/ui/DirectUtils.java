// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
// the game calls. It wraps a MIDP Graphics and draws through it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				g.drawImage(img, x, y, anchor);
			}
		};
	}
}
