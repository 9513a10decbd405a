// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	/** Draws img at (x, y); manipulation 0 draws it unchanged. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
