// Stand-in for the Nokia UI API's DirectUtils, handing the drawing on to MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return (image, x, y, anchor, manipulation) -> graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }

    // A mutable image of that size filled with that colour.
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
