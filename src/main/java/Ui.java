import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Ui {
    // One entry per text row: height, first char, last char, alignment, width, -1, y, color
    static int[][] rows;
    /**
     * Row ranges per text group, each {first row, last row}; buildText fills only groups[0] with
     * {0, last row index}, and runLoop and paintList read the last row through groupIndex.
     */
    static int[][] groups;
    /**
     * Glyph table indexed [field][glyph]: fields 0 and 1 are the glyph's x and y in fontImage
     * (read unsigned), 2 is its advance width, 3 its height, 4 its x offset and 5 its y offset
     * above the baseline. loadFont fills glyphs 0..95 only, so column 96, the fallback that
     * glyphIndex returns for unmapped characters, stays all zero and draws nothing.
     */
    private static byte[][] glyphMetrics;
    private static Image fontImage;
    /**
     * Tallest glyph extent (height plus y offset) over all glyphs; it sets the baseline for
     * top-anchored text and the row height in the text viewer.
     */
    static int charHeight;
    static int halfCharHeight;
    /**
     * Extra pixels added after every glyph's advance; measureText removes one trailing gap so a
     * string's width does not include space after its last glyph.
     */
    public static int letterGap;
    public static int lineGap;
    /**
     * Set by init; every resource read uses its class to open streams, and both loops call its
     * flushFrame, so nothing here works before init.
     */
    static PlayCanvas canvas = null;
    static int screenHeight;
    /**
     * Last key code delivered by onKey or setKeyIfIdle; runLoop and runMenu reset it to 0 once
     * they have acted on it.
     */
    static int keyCode;
    /**
     * Cleared by onKey for a new key and set by runLoop after each frame's key check, so it tells
     * releaseKey whether the loop has already seen the current key.
     */
    static boolean keyPending;
    /**
     * Set by a release that arrives before the loop has seen the key, so the loop clears keyCode
     * right after handling it once and a short tap still acts exactly once.
     */
    static boolean actionPending;
    /**
     * Press time plus 250 ms; runLoop repeats a held key only after keyTime + 250, i.e. 500 ms
     * after the press.
     */
    static long keyTime;
    static int barColor;
    static int textColor;
    static int pageCount;
    /**
     * Pixel distance between progress boxes: itemSize plus a 2-pixel gap.
     */
    static int pageStride;
    static boolean needsRedraw;
    static int itemSize;
    static int pageIndex;
    /**
     * Number of progress boxes that fit in progressWidth at pageStride spacing.
     */
    static int pageSlots;
    /**
     * Box index the bar is currently filling; paintPager fills boxes from barPrevPos up to it
     * fully and this one partly.
     */
    static int barPos;
    static int barPrevPos;
    /**
     * How much of the box at barPos is filled: 1 for a third, 2 for two thirds, 3 for all of it.
     */
    static int barSegment;
    static Image bgImage;
    static Image overlayImage;
    static String title;
    static int progressWidth;
    static int progressX;
    static int progressY;
    static char[] textChars;
    /**
     * True while runLoop runs in automatic mode; onKey and releaseKey then ignore all input.
     */
    static boolean inputLocked;
    // Progress of the hidden '#' key sequence
    static byte keyState;
    /**
     * Three flags set by the hidden key sequence in onKey; keyState 10, 11 and 12 map to indices
     * 0, 1 and 2.
     */
    static boolean[] pressedFlags;
    static int borderColor;
    static int fillColor;
    static int focusColor;
    /**
     * Pixels the text moves per painted frame; its sign gives the direction, negative while
     * content moves up.
     */
    static int scrollStep;
    /**
     * Frames per row of scrolling: scrollStep is one row pitch divided by this. runLoop raises it
     * to 3 in automatic mode and nothing shown lowers it again.
     */
    static int scrollRate = 1;
    static int listHeight;
    /**
     * Index of the text row drawn at the top of the view; text rows start at 1 because row 0 is
     * the header line.
     */
    static int displayRows;
    /**
     * Row whose characters paintList draws centred in the header band; buildText sets it to 0.
     */
    static int firstRow;
    /**
     * Number of text rows after the header, taken from the group's last row index.
     */
    static int rowCount;
    static int lastRow;
    /**
     * Set by paintList when every row up to the group's last row fit on screen; runLoop then
     * refuses to scroll further down.
     */
    static boolean overflow;
    /**
     * Time of the last step of the hidden key sequence; a step more than 1000 ms later restarts
     * the sequence.
     */
    static long keyTimestamp;
    /**
     * Capacity of the rows array allocated by buildText, header row included.
     */
    static int maxRows = 100;
    static int maxGroups;
    static int groupIndex;
    /**
     * Number of ints kept per row by setRow.
     */
    static int rowFields = 8;
    /**
     * True while a scroll animation is running; paintList clears it when scrollOffset reaches 0.
     */
    static boolean scrolling;
    /**
     * Height of the scroll bar track: the list height minus the header band.
     */
    static int viewHeight;
    static int barWidth;
    static boolean scrollBarVisible;
    /**
     * Scroll thumb height, proportional to how much of the text fits in the view and kept between
     * 2 and viewHeight.
     */
    static int thumbHeight;
    static Image cursorImage;
    /**
     * Remaining pixel offset of the text from its resting place; paintList moves it by scrollStep
     * each frame until it snaps to 0.
     */
    static int scrollOffset;
    /**
     * Height of the clipped text area under the header.
     */
    static int viewHeightPx;
    /**
     * Width text is wrapped to, which leaves room for the side margin and the scroll bar.
     */
    static int viewWidth;
    /**
     * Half of viewWidth; used as the x of centred rows and of the cursor image.
     */
    static int cursorOffsetX;
    static int viewX;
    static int viewY;
    static int listWidth;
    static int listCenterX;
    /**
     * Used as the list's left x coordinate throughout, despite the name.
     */
    static int listTop;
    static int listY;
    static int gap;
    /**
     * Half of the vertical space left after fitting whole rows, so the rows sit centred in the
     * view.
     */
    static int textPadding;
    static int listMargin;
    static int scrollMargin;
    static int headerHeight;
    /**
     * Save buffer shared by appendBytes, readByte and the RecordStore methods; bufPos is its write
     * position while saving and its read position while loading.
     */
    static byte[] buffer;
    static int bufPos;
    /**
     * 48-bit state of the linear congruential generator used by nextRandom.
     */
    static long rngState;
    /**
     * Time a frame began, set by markFrameStart and read by frameDelay to sleep for only the rest
     * of the frame.
     */
    static long frameStart;
    static long frameNow;
    /**
     * Menu table. A menu entry holds its title label index at [1] (negative for none), its item
     * count at [2], its saved cursor at [3] and the entry indices of its items from [4]. An item's
     * kind is at [0]: kind 1 has label [1] and enabled flag [2]; kind 2 has option count [1],
     * current option [2], enabled flag [3] and option labels from [4]; kind 3 has label [1],
     * target menu [2] and enabled flag [3].
     */
    static byte[][] menuTree;
    /**
     * 0 or 1; the selected item is drawn this many pixels lower, and drawMenuItem flips it every
     * 100 ms to make the item bob.
     */
    static int blinkPhase;
    static Image iconImage;
    static int selectedColor;
    static int normalColor;
    static int disabledColor;
    /**
     * When set, paintMenu skips the black background fill, moving the cursor animates in a single
     * frame, and the back keys always leave the menu instead of going to the root menu.
     */
    static boolean compactMode;
    /**
     * Pixels added to scrollPos per animation frame; its sign follows the direction of the last
     * cursor move.
     */
    static int scrollDelta;
    /**
     * Current offset of the item list during a cursor animation; it runs from one item pitch
     * towards 0.
     */
    static int scrollPos;
    /**
     * Frames one cursor animation takes; setupMenu derives it together with scrollDelta.
     */
    static int animFrames;
    /**
     * Frames left in the running menu animation; runMenu sets 1 to get a single full redraw, and
     * setKeyIfIdle ignores keys while it is nonzero.
     */
    static int scrollFrames;
    /**
     * Index of the topmost visible item of the current menu.
     */
    static byte firstVisible;
    /**
     * Asks paintMenu to repaint the background and title image on the next frame.
     */
    static boolean dirtyBg;
    static int menuHeight;
    /**
     * Index into menuTree of the menu being shown; 0 is the root menu.
     */
    static byte currentMenu;
    /**
     * Position of the selected item within the current menu, not an index into menuTree.
     */
    static byte cursorIndex;
    /**
     * Number of items shown at once, as computed by layoutMenu.
     */
    static byte visibleCount;
    static byte visibleRows;
    static int itemSpacing;
    static int itemHeight;
    /**
     * Set when a cursor move shifts the visible window, so paintMenu draws one extra item and
     * slides the whole list.
     */
    static boolean wrapping;
    /**
     * Requests a full menu repaint on each frame; paintMenu clears it when the animation ends.
     */
    static boolean redrawMenu;
    /**
     * Set by updateCursorState when the selected item has a label, so frames without a full
     * repaint still redraw that item to show its bobbing.
     */
    static boolean pendingRedraw;
    static Image backgroundImage;
    static Image titleImage;
    static String[] labels;
    static int labelHeight;
    static int labelWidth;
    static long blinkTime;
    /**
     * Title label index of the current menu, or negative when it has none; layoutMenu copies it
     * from the menu entry.
     */
    static byte menuParent;
    static int itemWidth;
    static int halfItemWidth;
    static int iconWidth;
    static int menuX;
    static int menuY;
    /**
     * Y of the selected item as last drawn, before the blink offset, so the item can be redrawn
     * alone at the same place.
     */
    static int cursorY;
    /**
     * Menu y as given to setupMenu; menuY is recomputed from it by layoutMenu.
     */
    static int menuTop;
    static int screenWidth;

    static {
        maxGroups = 1;
        letterGap = 0;
        lineGap = 4;
        bufPos = 0;
    }

    /**
     * Returns the magnitude; Integer.MIN_VALUE has no positive counterpart and stays negative.
     */
    private static int absolute(final int number) {
        if (number >= 0) {
            return number;
        }
        return -number;
    }

    /**
     * Copies all of arr to the buffer at bufPos and advances bufPos, or writes nothing and returns
     * false when it does not fit. The buffer must have been made by allocBuffer or loadRecordStore
     * first.
     */
    public static final boolean appendBytes(final byte[] arr) {
        if (buffer.length - bufPos < arr.length) {
            return false;
        }
        final int n = bufPos + arr.length;
        for (int n3 = bufPos, j = 0; n3 < n; ++n3, ++j) {
            buffer[n3] = arr[j];
        }
        bufPos = n;
        return true;
    }

    /**
     * Reads a byte as 0..255, e.g. -1 becomes 255.
     */
    private static int unsignedByte(final byte b) {
        if (b >= 0) {
            return b;
        }
        return 256 + b;
    }

    /**
     * Advance of one character as drawn: the glyph width plus letterGap, the same amount drawChar
     * returns.
     */
    private static int getChrOffset(final char c) {
        return Ui.letterGap + (Ui.glyphMetrics[2])[glyphIndex(c)];
    }

    /**
     * Loads the metrics only once; the bytes are stored glyph by glyph, six per glyph, and are
     * turned into the field-major glyphMetrics table here.
     */
    public static void loadFont() {
        if (Ui.glyphMetrics == null) {
            int n = 0;
            // 576 bytes are 96 glyphs times 6 metric bytes; the resource is read as raw bytes and
            // not decoded as an image.
            final byte[] data = loadResource("/cf.png", 0, 576);
            Ui.glyphMetrics = new byte[6][97];
            Ui.charHeight = 0;
            for (int i = 0; i < 96; ++i) {
                if (data[n + 3] + data[n + 5] > Ui.charHeight) {
                    Ui.charHeight = data[n + 3] + data[n + 5];
                }
                int j = 0;
                while (j < 6) {
                    (Ui.glyphMetrics[j])[i] = data[n];
                    ++j;
                    ++n;
                }
            }
            // Used for vertically centred text anchors.
            Ui.halfCharHeight = Ui.charHeight >> 1;
        }
        if (Ui.fontImage == null) {
            try {
                // A failure to load the image is swallowed and fontImage stays null.
                Ui.fontImage = Image.createImage("/fnt.png");
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Lays out a framed text list at x listTop and y listY: a header band one text line high, then
     * a body whose text area is inset by margins on the left and by the scroll bar (or 8 pixels)
     * on the right. loadFont must have run, since charHeight feeds every height, and viewWidth
     * must be set before buildText wraps the text to it. Example for padding: a 100-pixel view
     * with charHeight 12 and lineGap 4 fits 100 / 16 = 6 rows using 72 + 20 = 92 pixels, so
     * textPadding is 8 >> 1 = 4.
     */
    public static void setupList(final String s, final int n, final int listTop, final int listY, final int listWidth, final int listHeight, final boolean scrollBarVisible, final int borderColor, final int focusColor, final int fillColor, final Image cursorImage, final Image[] array) {
        Ui.cursorImage = cursorImage;
        // Narrow lists below 240 pixels get an 8-pixel scroll bar, wider ones 10.
        Ui.barWidth = ((listWidth < 240) ? 8 : 10);
        Ui.listMargin = 8;
        Ui.scrollMargin = (scrollBarVisible ? (Ui.barWidth + 6) : 8);
        Ui.gap = 8;
        Ui.headerHeight = Ui.charHeight + 12;
        Ui.listTop = listTop;
        Ui.listY = listY;
        Ui.listWidth = listWidth;
        Ui.listHeight = listHeight;
        Ui.listCenterX = Ui.listWidth >> 1;
        Ui.viewX = listTop + Ui.listMargin;
        Ui.viewY = Ui.listY + Ui.headerHeight;
        Ui.viewWidth = listWidth - Ui.listMargin - Ui.scrollMargin;
        Ui.viewHeightPx = listHeight - Ui.headerHeight - Ui.gap;
        Ui.cursorOffsetX = Ui.viewWidth >> 1;
        Ui.borderColor = borderColor;
        Ui.focusColor = focusColor;
        Ui.fillColor = fillColor;
        Ui.scrollStep = 0;
        Ui.scrollOffset = 0;
        Ui.viewHeight = Ui.listHeight - Ui.charHeight - 9;
        Ui.scrolling = false;
        Ui.overflow = false;
        Ui.scrollBarVisible = scrollBarVisible;
        // Parses the resource named by s, reading at most n bytes, into textChars, rows and
        // groups.
        buildText(s, n);
        Ui.pressedFlags = new boolean[] { false, false, false };
        final int n2 = Ui.viewHeightPx / (Ui.charHeight + Ui.lineGap);
        final int n3 = Ui.viewHeightPx - n2 * Ui.charHeight - (n2 - 1) * Ui.lineGap;
        Ui.textPadding = n3 >> 1;
    }

    /**
     * Prepares the progress screen: the title, pageCount pages shown across as many itemSize boxes
     * as fit in progressWidth, and the images for the first full paint. Example: progressWidth 100
     * and itemSize 10 give a stride of 12 and 8 boxes using 96 pixels, so progressX moves right by
     * (100 - 96) >> 1 = 2 to centre the row.
     */
    public static void setupPager(final int pageCount, final int barColor, final int textColor, final int progressX, final int progressY, final int progressWidth, final int itemSize, final Image bgImage, final Image overlayImage, final String title) {
        Ui.pageCount = pageCount;
        Ui.pageIndex = 0;
        Ui.title = title;
        Ui.barColor = barColor;
        Ui.textColor = textColor;
        Ui.progressX = progressX;
        Ui.progressY = progressY;
        Ui.progressWidth = progressWidth;
        Ui.itemSize = itemSize;
        Ui.bgImage = bgImage;
        Ui.overlayImage = overlayImage;
        Ui.needsRedraw = true;
        Ui.pageStride = Ui.itemSize + 2;
        Ui.pageSlots = Ui.progressWidth / Ui.pageStride;
        Ui.barPrevPos = 0;
        Ui.barSegment = 0;
        Ui.barPos = 0;
        // The shift binds looser than the subtraction, so the whole leftover width is halved.
        Ui.progressX += (Ui.progressWidth - Ui.pageSlots * Ui.pageStride >> 1);
    }

    /**
     * Replaces the save buffer with n zero bytes and resets bufPos. The old buffer is dropped
     * before allocating so its memory can be reclaimed first; any Throwable, including running out
     * of memory, gives false with buffer left null.
     */
    public static final boolean allocBuffer(final int n) {
        try {
            Ui.buffer = null;
            Ui.buffer = new byte[n];
            Ui.bufPos = 0;
            return true;
        }
        catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Installs a menu table and its labels and shows the root menu, restoring the cursor saved in
     * the root entry. layoutMenu needs the sizes and cursor set before it runs. The animation step
     * divides one item pitch over 3 frames, or 1 in compact mode: itemHeight 20 and spacing 4 give
     * 24 / 3 = 8 pixels per frame. A pitch smaller than the frame count would give a step of 0, so
     * it then moves 1 pixel per frame over pitch frames.
     */
    public static void setupMenu(final byte[][] menuTree, final String[] labels, final int menuX, final int menuY, final int itemWidth, final int menuHeight, final int itemHeight, final int itemSpacing, final int selectedColor, final int disabledColor, final int normalColor, final Image backgroundImage, final Image titleImage, final Image iconImage, final boolean compactMode) {
        Ui.menuTree = menuTree;
        Ui.labels = labels;
        Ui.backgroundImage = backgroundImage;
        Ui.titleImage = titleImage;
        Ui.iconImage = iconImage;
        Ui.menuX = menuX;
        Ui.menuY = menuY;
        Ui.menuTop = menuY;
        Ui.itemWidth = itemWidth;
        Ui.halfItemWidth = (itemWidth >> 1);
        Ui.menuHeight = menuHeight;
        Ui.itemHeight = itemHeight;
        Ui.itemSpacing = itemSpacing;
        Ui.labelWidth = Ui.itemWidth - 6;
        Ui.labelHeight = itemHeight - 4;
        Ui.currentMenu = 0;
        Ui.cursorIndex = Ui.menuTree[Ui.currentMenu][3];
        Ui.compactMode = compactMode;
        layoutMenu();
        Ui.redrawMenu = true;
        Ui.dirtyBg = true;
        Ui.disabledColor = disabledColor;
        Ui.normalColor = normalColor;
        Ui.selectedColor = selectedColor;
        // The left soft-key box is sized to labels[0] plus 6 pixels, and the right box when drawn
        // uses the same width.
        Ui.iconWidth = measureText(Ui.labels[0]) + 6;
        final int n3 = itemHeight + itemSpacing;
        Ui.blinkPhase = 0;
        Ui.animFrames = compactMode ? 1 : 3;
        Ui.scrollFrames = 0;
        Ui.scrollPos = 0;
        Ui.wrapping = false;
        Ui.scrollDelta = n3 / Ui.animFrames;
        if (Ui.scrollDelta == 0) {
            Ui.scrollDelta = 1;
            Ui.animFrames = n3;
        }
    }

    /**
     * XORs each byte in place with a key that starts at b and grows by one per byte, wrapping
     * within byte range, so byte 0 gets b, byte 1 gets b + 1 and so on. Applying it twice with the
     * same start restores the data.
     */
    private static void xorBytes(final byte[] array, byte b) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] ^= b;
            ++b;
        }
    }

    /**
     * Drops the text viewer's data; setupList must run again before paintList or runLoop.
     */
    public static void clearList() {
        Ui.textChars = null;
        Ui.rows = null;
        Ui.groups = null;
        Ui.pressedFlags = null;
        Ui.cursorImage = null;
    }

    /**
     * Drops the pager images and title and sets pageCount to 0, so advancePage does nothing and
     * paintPager shows only the title bar if a title is set again.
     */
    public static void clearPager() {
        Ui.title = null;
        Ui.overlayImage = null;
        Ui.bgImage = null;
        Ui.pageIndex = 0;
        Ui.pageCount = 0;
        Ui.needsRedraw = true;
    }

    /**
     * Drops the save buffer; appendBytes needs a new allocBuffer afterwards, while readByte just
     * returns its default.
     */
    public static final void resetBuffer() {
        Ui.buffer = null;
        Ui.bufPos = 0;
    }

    /**
     * With menuTree null, paintMenu returns without drawing anything.
     */
    public static void clearMenu() {
        Ui.itemWidth = 0;
        Ui.menuHeight = 0;
        Ui.menuTree = null;
        Ui.labels = null;
        Ui.titleImage = null;
        Ui.backgroundImage = null;
        Ui.iconImage = null;
    }

    /**
     * Draws one glyph with its baseline at y. It narrows the clip to the glyph's cell, draws the
     * whole font image shifted so the glyph's source position lands in that cell, then restores
     * the caller's clip. clipRect intersects with the current clip, so nothing outside the
     * caller's area is touched. Returns the advance to the next character.
     */
    public static int drawChar(final Graphics graphics, final char c, final int x, final int y) {
        final int glyphIndex = glyphIndex(c);
        final byte height = (Ui.glyphMetrics[3])[glyphIndex];
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x + (Ui.glyphMetrics[4])[glyphIndex], y - (Ui.glyphMetrics[5])[glyphIndex] - height, (Ui.glyphMetrics[2])[glyphIndex], (Ui.glyphMetrics[3])[glyphIndex]);
        graphics.drawImage(Ui.fontImage, x - unsignedByte((Ui.glyphMetrics[0])[glyphIndex]) + (Ui.glyphMetrics[4])[glyphIndex], y - unsignedByte((Ui.glyphMetrics[1])[glyphIndex]) - (Ui.glyphMetrics[5])[glyphIndex] - height, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return Ui.letterGap + (Ui.glyphMetrics[2])[glyphIndex];
    }

    /**
     * Draws chars[first..last], both ends inclusive. By default y is the top of the text; BOTTOM
     * makes y the baseline and VCENTER puts the baseline half a line below y. HCENTER centres on
     * the summed advances, trailing letterGap included. RIGHT draws from the last character
     * backwards so the last one ends at x, and ignores HCENTER.
     */
    private static void drawChars(final Graphics graphics, final char[] chars, final int first, final int last, final int x, final int y, final int anchor) {
        int baseline = y + Ui.charHeight;
        int charX = x;
        if ((anchor & Graphics.BOTTOM) != 0) {
            baseline = y;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            baseline = y + Ui.halfCharHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            int width = 0;
            for (int i = first; i <= last; ++i) {
                width += getChrOffset(chars[i]);
            }
            charX = x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            int rightX = x - getChrOffset(chars[last]);
            for (int i = last; i > first; --i) {
                drawChar(graphics, chars[i], rightX, baseline);
                rightX -= getChrOffset(chars[i - 1]);
            }
            drawChar(graphics, chars[first], rightX, baseline);
            return;
        }
        for (int j = first; j <= last; ++j) {
            charX += drawChar(graphics, chars[j], charX, baseline);
        }
    }

    /**
     * Same anchoring as drawChars for a whole String, except HCENTER uses measureText, which
     * leaves out the trailing letterGap. With RIGHT the text must not be empty, because the first
     * step reads the character at length - 1.
     */
    public static void drawString(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        final int length = text.length();
        int baseline = y + Ui.charHeight;
        int charX = x;
        if ((anchor & Graphics.BOTTOM) != 0) {
            baseline = y;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            baseline = y + Ui.halfCharHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            charX = x - (measureText(text) >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            // Adding letterGap back cancels the gap inside getChrOffset, so the last glyph's right
            // edge lands on x.
            int rightX = x - getChrOffset(text.charAt(length - 1)) + Ui.letterGap;
            for (int i = length - 1; i > 0; --i) {
                drawChar(graphics, text.charAt(i), rightX, baseline);
                rightX -= getChrOffset(text.charAt(i - 1));
            }
            drawChar(graphics, text.charAt(0), rightX, baseline);
            return;
        }
        for (int j = 0; j < length; ++j) {
            charX += drawChar(graphics, text.charAt(j), charX, baseline);
        }
    }

    /**
     * Draws a solid triangle from horizontal lines: each line starts at width n2, moves n3 pixels
     * vertically, shifts 1 pixel right and is 2 pixels narrower, until the width goes negative.
     * Width 9 gives lines of 9, 7, 5, 3 and 1 pixels; n3 of -1 makes it point up and +1 makes it
     * point down.
     */
    private static void drawDiagonalLines(final Graphics graphics, int n, int i, int n2, final int n3) {
        while (n2 >= 0) {
            graphics.drawLine(n, i, n + n2 - 1, i);
            i += n3;
            ++n;
            n2 -= 2;
        }
    }

    /**
     * Maps a character to a glyph column, 0 for space up to 95, with 96 as the fallback. Codes
     * above 848 are moved down by 848 first; ASCII lowercase folds onto uppercase, and both
     * 192..223 and 224..255 land on 64..95. Example: 'a' (97) becomes 65, then 33, the same column
     * as 'A'; 1040 becomes 192, then 96, then 64.
     */
    private static int glyphIndex(int n) {
        if (n > 848) {
            n -= 848;
        }
        if ((n >= 97) & (n <= 122)) {
            n -= 32;
        }
        else if ((n >= 192) & (n <= 223)) {
            n -= 96;
        }
        else if ((n >= 224) & (n <= 255)) {
            n -= 128;
        }
        n -= 32;
        if (n >= 0 && n <= 96) {
            return n;
        }
        return 96;
    }

    /**
     * Wraps a boolean as one byte (1 or 0) for appendBytes; readBool reads it back.
     */
    public static final byte[] boolToBytes(final boolean b) {
        final byte[] array = new byte[1];
        array[0] = (byte)(b ? 1 : 0);
        return array;
    }

    public static final byte[] byteToArray(final byte b) {
        final byte[] array = new byte[1];
        array[0] = b;
        return array;
    }

    /**
     * Counts a resource's bytes by reading it to the end, because the stream gives no length. n
     * starts at -1 and rises once per read, including the final -1, so a 3-byte resource gives 4
     * reads and returns 3. Returns -1 when the resource is missing or any read fails.
     */
    private static int resourceLength(final String s) {
        int n = -1;
        try {
            InputStream resourceAsStream = Ui.canvas.getClass().getResourceAsStream(s);
            try {
                // Class.forName only tests whether this class is present; if it is, the stream is
                // read through a DataInputStream, and if not, the exception leaves the raw stream.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                resourceAsStream = new DataInputStream(resourceAsStream);
            }
            catch (Exception ex) {}
            if (resourceAsStream == null) {
                return -1;
            }
            int read = 0;
            while (read >= 0) {
                read = resourceAsStream.read();
                ++n;
            }
            resourceAsStream.close();
            return n;
        }
        catch (Exception ex2) {
            n = -1;
        }
        return n;
    }

    /**
     * Pops the byte below bufPos, reading the buffer from its end backwards, so values come out in
     * the reverse of the order appendBytes wrote them. Returns b unchanged once the buffer is used
     * up or was never loaded.
     */
    public static final byte readByte(final byte b) {
        if (Ui.bufPos == 0) {
            return b;
        }
        --Ui.bufPos;
        return Ui.buffer[Ui.bufPos];
    }

    /**
     * Reads one byte as a boolean; with nothing left to read it gives false.
     */
    public static final boolean readBool() {
        if (readByte((byte)0) == 0) {
            return false;
        }
        return true;
    }

    public static int getCharHeight() {
        return Ui.charHeight;
    }

    /**
     * Must run before any other method here: it stores the canvas used for resource streams and
     * frames, loads the font, and seeds the random generator from the clock.
     */
    public static void init(final PlayCanvas canvas, final int screenWidth, final int screenHeight) {
        Ui.canvas = canvas;
        Ui.screenWidth = screenWidth;
        Ui.screenHeight = screenHeight;
        loadFont();
        seedRandom(System.currentTimeMillis());
    }

    /**
     * Stores a pressed key for the loops and advances the hidden sequence: '#' starts it, then 8
     * or -2, 2 or -1, or 7 choose slot 0, 1 or 2, and 5 or -5 sets that slot's pressedFlags entry.
     * Each step must follow the previous one within 1000 ms, and keys taken by the sequence are
     * zeroed so the loops ignore them. Example: '#', '8', '5' gives keyState 1, then 10, then
     * pressedFlags[0] true and keyState 0.
     */
    public static void onKey(final int keyCode) {
        if (Ui.inputLocked) {
            return;
        }
        Ui.keyCode = keyCode;
        Ui.keyPending = false;
        Ui.keyTime = System.currentTimeMillis();
        // A pause of over a second since the last sequence step restarts the sequence, whatever
        // state it reached.
        if (Ui.keyTime - Ui.keyTimestamp > 1000L) {
            Ui.keyState = 0;
        }
        if (Ui.keyState == 0 && keyCode == Canvas.KEY_POUND) {
            Ui.keyTimestamp = Ui.keyTime;
            Ui.keyState = 1;
            Ui.keyCode = 0;
        }
        else if (Ui.keyState == 1) {
            Ui.keyTimestamp = Ui.keyTime;
            switch (keyCode) {
                default: {
                    // Any other key ends the sequence but keeps its key code, so the loops still
                    // act on it.
                    Ui.keyState = 0;
                    break;
                }
                case Canvas.KEY_NUM7: {
                    Ui.keyState = 12;
                    Ui.keyCode = 0;
                    break;
                }
                case -1:
                case Canvas.KEY_NUM2: {
                    Ui.keyState = 11;
                    Ui.keyCode = 0;
                    break;
                }
                case -2:
                case Canvas.KEY_NUM8: {
                    Ui.keyState = 10;
                    Ui.keyCode = 0;
                    break;
                }
            }
        }
        else if (Ui.keyState >= 10 && (keyCode == Canvas.KEY_NUM5 || keyCode == -5)) {
            Ui.pressedFlags[Ui.keyState - 10] = true;
            Ui.keyState = 0;
        }
        // Pushes keyTime 250 ms ahead, so runLoop waits 500 ms after the press before it repeats a
        // held key.
        Ui.keyTime += 250L;
    }

    /**
     * On key release: if the loop already handled the key, it is cleared at once; otherwise
     * actionPending lets the loop handle it once and then clear it.
     */
    public static void releaseKey() {
        if (Ui.inputLocked) {
            return;
        }
        if (Ui.keyPending) {
            Ui.keyCode = 0;
            return;
        }
        Ui.actionPending = true;
    }

    // Runs the text view; with inputLocked set the text scrolls by itself until the last row
    public static void runLoop(final boolean inputLocked) {
        // Automatic mode scrolls each row over three frames; the value is kept for later calls.
        if (inputLocked) {
            Ui.scrollRate = 3;
        }
        boolean running = true;
        Ui.inputLocked = inputLocked;
        Ui.lastRow = Ui.groups[Ui.groupIndex][1];
        Ui.keyCode = 0;
        Ui.scrollOffset = 0;
        // One row pitch per scrollRate frames: charHeight 12 and lineGap 4 give 16 pixels with
        // rate 1, or 16 / 3 = 5 with rate 3. A pitch below the rate would give 0, which would
        // never finish scrolling, so 1 is the minimum.
        Ui.scrollStep = (Ui.charHeight + Ui.lineGap) / Ui.scrollRate;
        if (Ui.scrollStep == 0) {
            Ui.scrollStep = 1;
        }
        long frameTime;
        if (inputLocked) {
            Ui.scrolling = true;
            // Automatic mode starts at the first text row, with the text pushed down to start from
            // the bottom of the view; the negative step then moves it up. Frames last 500 / 3 =
            // 166 ms at rate 3.
            Ui.displayRows = Ui.firstRow + 1;
            Ui.lastRow = Ui.groups[Ui.groupIndex][1];
            Ui.scrollStep = -Ui.scrollStep;
            Ui.scrollOffset = Ui.viewHeightPx - Ui.textPadding - Ui.scrollStep;
            frameTime = 500 / Ui.scrollRate;
        }
        else {
            frameTime = 30L;
        }
        Ui.canvas.flushFrame();
        while (running) {
            markFrameStart();
            if (!inputLocked) {
                // A new key is handled at once; a held key is handled again every frame once 500
                // ms have passed since its press.
                if (!Ui.keyPending || System.currentTimeMillis() > Ui.keyTime + 250L) {
                    switch (Ui.keyCode) {
                        case -7:
                        case -6:
                        case -5:
                        case Canvas.KEY_NUM5: {
                            Ui.keyCode = 0;
                            running = false;
                            break;
                        }
                        case -2:
                        case Canvas.KEY_NUM8: {
                            // Scrolls one row down unless all text rows were passed or the last
                            // paint already showed the end of the text. The offset is the height
                            // of the row leaving the top plus lineGap, so the text is first drawn
                            // where it was and then slides up to rest.
                            if (Ui.displayRows - Ui.firstRow < Ui.rowCount && !Ui.overflow) {
                                ++Ui.displayRows;
                                Ui.scrolling = true;
                                Ui.scrollOffset = Ui.rows[Ui.displayRows - 1][0] + Ui.lineGap;
                                Ui.scrollStep = -absolute(Ui.scrollStep);
                            }
                            break;
                        }
                        case -1:
                        case Canvas.KEY_NUM2: {
                            // Scrolls one row up unless the first text row is already at the top;
                            // the negative offset starts the text one row higher and the positive
                            // step slides it down.
                            if (Ui.displayRows > Ui.firstRow + 1) {
                                --Ui.displayRows;
                                Ui.scrolling = true;
                                Ui.scrollOffset = -Ui.rows[Ui.displayRows][0] - Ui.lineGap;
                                Ui.scrollStep = absolute(Ui.scrollStep);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Marks the current key as seen so a later release clears it instead of setting
                // actionPending.
                Ui.keyPending = true;
                if (Ui.actionPending) {
                    Ui.keyCode = 0;
                    Ui.actionPending = false;
                }
            }
            // Frames are flushed only while an animation runs; an idle view is not redrawn by this
            // loop.
            if (Ui.scrolling) {
                Ui.canvas.flushFrame();
            }
            // In automatic mode each finished row scroll starts the next one, and the loop ends
            // once the top row reaches the group's last row.
            if (inputLocked && !Ui.scrolling) {
                ++Ui.displayRows;
                Ui.scrolling = true;
                Ui.scrollOffset = Ui.charHeight + Ui.lineGap;
                if (Ui.displayRows == Ui.lastRow) {
                    running = false;
                }
            }
            frameDelay(frameTime);
        }
    }

    /**
     * Writes the eight fields of row n in the order given by the comment on rows, reusing an
     * existing array so rebuilding text does not allocate again.
     */
    private static void setRow(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        if (Ui.rows[n] == null) {
            Ui.rows[n] = new int[Ui.rowFields];
        }
        (Ui.rows[n])[0] = n2;
        (Ui.rows[n])[1] = n3;
        (Ui.rows[n])[2] = n4;
        (Ui.rows[n])[3] = n5;
        (Ui.rows[n])[4] = n6;
        (Ui.rows[n])[5] = n7;
        (Ui.rows[n])[6] = n8;
        (Ui.rows[n])[7] = n9;
    }

    /**
     * Reads a resource made of a record count byte followed by records, each a length byte and
     * that many bytes. For example the bytes 2, 1, X, 2, Y, Z give {{X}, {Y, Z}}. Counts and
     * lengths are signed bytes, so they must stay within 0..127. Parsing stops when the data runs
     * out, leaving remaining records null; a missing resource gives null.
     */
    public static final byte[][] loadRecords(final String path, final int maxLength) {
        final byte[] data = loadResource(path, 0, maxLength);
        byte[][] array = null;
        if (data != null) {
            final int length = data.length;
            final byte count = data[0];
            array = new byte[count][];
            int i = 1;
            for (int n3 = 0; i < length && n3 < count; ++n3) {
                final byte b = data[i];
                ++i;
                final byte[] array2 = new byte[b];
                for (int j = 0; j < b; ++j, ++i) {
                    array2[j] = data[i];
                }
                array[n3] = array2;
            }
        }
        return array;
    }

    // Splits the text into rows; '{' and '\r' start a new row, '[', '|', ']' set left, center, right alignment
    private static void buildText(final String path, final int maxLength) {
        int align = 0;
        int lineStart = -1;
        int lineEnd = -1;
        int lineWidth = 0;
        int lineHeight = 0;
        int row = 0;
        int y = 0;
        int breakWidth = -1;
        final int color = 16777215;
        final byte[] data = loadResource(path, 0, maxLength);
        int length = 0;
        // The text ends at the first '}' byte or at the end of the data; each byte becomes one
        // char in the 0..255 range.
        while (length < data.length && unsignedByte(data[length]) != '}') {
            ++length;
        }
        Ui.textChars = new char[length];
        for (int i = 0; i < length; ++i) {
            Ui.textChars[i] = (char)unsignedByte(data[i]);
        }
        Ui.rows = new int[Ui.maxRows][];
        Ui.groups = new int[Ui.maxGroups][];
        Ui.groups[0] = new int[2];
        // Row 0 is the header line, drawn centred in the header band; its height field is replaced
        // with the total text height at the end.
        setRow(0, 0, -1, -1, 0, 0, -1, 0, color);
        int breakIndex = 0;
        for (int j = 0; j < Ui.textChars.length; ++j) {
            switch (Ui.textChars[j]) {
                case '\r': {
                    // The row is stored, but y does not advance after row 0 because the header
                    // does not take space in the scrolling text.
                    setRow(row, lineHeight, lineStart, lineEnd, align, lineWidth, -1, y, color);
                    if (row != 0) {
                        y += lineHeight + Ui.lineGap;
                    }
                    ++row;
                    lineHeight = Ui.charHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    breakIndex = -1;
                    setRow(row, lineHeight, -1, -1, align, 0, -1, y, color);
                    // Also skips the character after '\r', so it is never drawn or measured.
                    ++j;
                    break;
                }
                case ' ':
                case ',':
                case '.': {
                    // Remembers this character as the latest break point and the width before it,
                    // then falls through so the character itself is still measured and added to
                    // the line.
                    breakIndex = j;
                    breakWidth = lineWidth;
                }
                default: {
                    // When the next character would pass viewWidth, the line is cut. If a break
                    // point lies after the line's first character, j moves back to the character
                    // after it and the row keeps the break character but not its width. Example
                    // with 10-pixel glyphs and viewWidth 50: in "ab cde" the 'e' would make 60, so
                    // the row holds "ab " with width 20 and the new row starts at 'c'. Without a
                    // break point, a long word is split at the current character.
                    if (lineWidth + getChrOffset(Ui.textChars[j]) > Ui.viewWidth) {
                        if (breakIndex > lineStart) {
                            j = breakIndex + 1;
                            lineWidth = breakWidth;
                            lineEnd = j - 1;
                        }
                        setRow(row, lineHeight, lineStart, lineEnd, align, lineWidth, -1, y, color);
                        y += lineHeight + Ui.lineGap;
                        ++row;
                        lineHeight = Ui.charHeight;
                        lineStart = j;
                        lineEnd = j;
                        lineWidth = getChrOffset(Ui.textChars[j]);
                        setRow(row, lineHeight, lineStart, lineEnd, align, lineWidth, -1, y, color);
                    }
                    else {
                        lineWidth += getChrOffset(Ui.textChars[j]);
                        // The first character of a line also becomes its break point, so a cut
                        // right after it splits the word there rather than moving back.
                        if (lineStart < 0) {
                            lineStart = j;
                            lineEnd = j;
                            breakIndex = j;
                            breakWidth = 0;
                        }
                        else {
                            ++lineEnd;
                        }
                    }
                    break;
                }
                // Alignment markers take no space; a row gets the alignment in force when it is
                // stored, so a marker inside a line also changes that line.
                case '[': {
                    align = 0;
                    break;
                }
                case ']': {
                    align = 2;
                    break;
                }
                case '{': {
                    // Forces a new row; y advances even when the current row is empty, so
                    // consecutive '{' leave blank lines.
                    if (lineWidth > 0) {
                        setRow(row, lineHeight, lineStart, lineEnd, align, lineWidth, -1, y, color);
                    }
                    y += lineHeight + Ui.lineGap;
                    ++row;
                    lineHeight = Ui.charHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    breakIndex = -1;
                    setRow(row, lineHeight, -1, -1, align, 0, -1, y, color);
                    break;
                }
                case '|': {
                    align = 1;
                    break;
                }
                case '}': {
                    if (lineWidth > 0) {
                        setRow(row, lineHeight, lineStart, lineEnd, align, lineWidth, -1, y, color);
                    }
                    j = Ui.textChars.length;
                    break;
                }
            }
        }
        // Stores the row still being filled, and then the header row's height is replaced by y,
        // the top of the last row, which paintList uses as the text height for the scroll bar.
        setRow(row, lineHeight, lineStart, lineEnd, align, lineWidth, -1, y, color);
        (Ui.groups[0])[0] = 0;
        (Ui.groups[0])[1] = row;
        (Ui.rows[0])[0] = y;
        Ui.groupIndex = 0;
        Ui.firstRow = 0;
        Ui.displayRows = 1;
        // Text rows run from 1 to the last row index, so their count equals that index.
        Ui.rowCount = (Ui.groups[0])[1] - (Ui.groups[0])[0];
        // The thumb is the track height times the visible share of the text: a track of 100 over
        // text 400 pixels high gives 100 * 100 / 400 = 25, kept between 2 and the track height.
        Ui.thumbHeight = Ui.viewHeight * Ui.viewHeight / (Ui.rows[Ui.firstRow])[0];
        if (Ui.thumbHeight < 2) {
            Ui.thumbHeight = 2;
            return;
        }
        if (Ui.thumbHeight > Ui.viewHeight) {
            Ui.thumbHeight = Ui.viewHeight;
        }
    }

    /**
     * Loads the save data for store s into a fresh n-byte buffer when the store holds exactly one
     * record, and sets bufPos to the buffer's end so readByte reads from the back. n must match
     * the size used when saving, because bufPos is n and not the record's size. A store with no
     * records gives false and a null buffer. Any exception writes a zeroed n-byte record and then
     * drops the buffer, returning false.
     */
    public final static boolean loadRecordStore(final String s, final int n) {
        boolean b = false;
        Ui.buffer = null;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore(s, true);
            if (openRecordStore.getNumRecords() == 1) {
                allocBuffer(n);
                openRecordStore.getRecord(1, Ui.buffer, 0);
                Ui.bufPos = ((Ui.buffer == null) ? 0 : Ui.buffer.length);
                b = true;
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            allocBuffer(n);
            saveRecordStore(s);
            resetBuffer();
        }
        return b;
    }

    /**
     * Parses a resource of lines ending in byte 13, each split into fields at byte 61. The count
     * of 13s sets the number of lines, and text after the last one is skipped. After each 13 one
     * more byte is skipped. Empty fields stay null. Example: "a=b", 13, 10, "c", 13, 10 gives
     * {{"a", "b"}, {"c"}}. Strings use the platform's default encoding.
     */
    public static final String[][] loadProperties(final String s, final int n) {
        final byte[] loadResource = loadResource(s, 0, n);
        String[][] array = null;
        if (loadResource != null) {
            final int length = loadResource.length;
            int n2 = 0;
            for (int i = 0; i < length; ++i) {
                if (loadResource[i] == 13) {
                    ++n2;
                }
            }
            array = new String[n2][];
            int j = 0;
            for (int n3 = 0; j < length && n3 < n2; ++n3, j += 2) {
                // Fields per line: one more than the number of separators.
                int n6 = 1;
                for (int k = j; k < length && loadResource[k] != 13; ++k) {
                    if (loadResource[k] == 61) {
                        ++n6;
                    }
                }
                final String[] array2 = new String[n6];
                int n4 = j;
                int n8 = 0;
                for (; j < length && loadResource[j] != 13; ++j) {
                    if (loadResource[j] == 61) {
                        if (n4 != j) {
                            array2[n8] = new String(loadResource, n4, j - n4);
                        }
                        n4 = j + 1;
                        ++n8;
                    }
                }
                if (n4 != j) {
                    array2[n8] = new String(loadResource, n4, j - n4);
                }
                array[n3] = array2;
            }
        }
        return array;
    }

    /**
     * Reads the whole resource, undoes the rolling XOR with a start key of 85, and builds the
     * image from the resulting bytes.
     */
    public static final Image loadImage(final String path) {
        final int length = resourceLength(path);
        final byte[] data = loadResource(path, 0, length);
        xorBytes(data, (byte)85);
        return Image.createImage(data, 0, length);
    }

    /**
     * Returns up to length bytes after skipping offset bytes; a length of 0 or less reads the
     * whole resource, measured by resourceLength in a second pass. A resource shorter than
     * requested leaves the remaining bytes zero. Gives null when the resource is missing or empty;
     * after a read error it returns whatever array was already allocated.
     */
    public static final byte[] loadResource(final String path, final int offset, int length) {
        byte[] array = null;
        try {
            InputStream in;
            if ((in = Ui.canvas.getClass().getResourceAsStream(path)) == null) {
                return null;
            }
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                in = new DataInputStream(in);
            }
            catch (Exception ex) {}
            if (length <= 0) {
                length = resourceLength(path);
            }
            if (length > 0) {
                array = new byte[length];
                for (int i = 0; i < offset; ++i) {
                    in.read();
                }
                int read;
                for (int j = 0; j < length && (read = in.read()) >= 0; ++j) {
                    array[j] = (byte) read;
                }
                in.close();
                return array;
            }
            in.close();
            return null;
        }
        catch (Exception ex2) {}
        return array;
    }

    /**
     * Moves the bar by steps pages, clamped to the last page, and works out which third of which
     * box the bar should end in. Example: 10 pages and 8 boxes at page 4 give 4 * 8 * 3 / 10 = 9
     * thirds, so box 3 is filled to segment 1. A frame is flushed only if the bar changed, except
     * on the first three pages, which always flush.
     */
    public static void advancePage(final int steps) {
        if (Ui.pageCount == 0) {
            return;
        }
        if ((Ui.pageIndex += steps) >= Ui.pageCount) {
            Ui.pageIndex = Ui.pageCount - 1;
        }
        Ui.barPrevPos = Ui.barPos;
        final int barSegment = Ui.barSegment;
        final int n = Ui.pageIndex * Ui.pageSlots * 3 / Ui.pageCount;
        Ui.barSegment = 1 + n % 3;
        Ui.barPos = n / 3;
        if (Ui.pageIndex > 2 && Ui.barPos == Ui.barPrevPos && Ui.barSegment == barSegment) {
            return;
        }
        Ui.canvas.flushFrame();
    }

    /**
     * Draws one frame of the text list and advances the scroll animation first. The offset moves
     * by one step and snaps to 0 once within a step: an offset of 16 with step -5 goes to 11, 6
     * and then 0, so a row takes three frames. The header band shows the header row centred, the
     * body is clipped to the text area, and rows are drawn from displayRows while they fit above
     * the bottom edge.
     */
    public static void paintList(final Graphics graphics) {
        if (Ui.scrollOffset == 0) {
            Ui.scrolling = false;
        }
        else {
            Ui.scrollOffset += Ui.scrollStep;
            if (absolute(Ui.scrollOffset) <= absolute(Ui.scrollStep)) {
                Ui.scrollOffset = 0;
                Ui.scrolling = false;
            }
        }
        graphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
        final int n = Ui.listY + 2;
        drawFrame(graphics, Ui.listTop, Ui.listY, Ui.listWidth, Ui.charHeight + 6, Ui.focusColor);
        graphics.setColor(1669);
        graphics.fillRect(Ui.listTop + 2, n, 3, Ui.charHeight + 2);
        graphics.fillRect(Ui.listTop + Ui.listWidth - 5, n, 3, Ui.charHeight + 2);
        graphics.setColor(68285);
        graphics.fillRect(Ui.listTop + 5, n, 3, Ui.charHeight + 2);
        graphics.fillRect(Ui.listTop + Ui.listWidth - 8, n, 3, Ui.charHeight + 2);
        drawChars(graphics, Ui.textChars, (Ui.rows[Ui.firstRow])[1], (Ui.rows[Ui.firstRow])[2], Ui.listTop + Ui.listCenterX, n + Ui.charHeight, Graphics.BOTTOM | Graphics.HCENTER);
        drawFrame(graphics, Ui.listTop, Ui.listY + Ui.charHeight + 5, Ui.listWidth, Ui.listHeight - Ui.charHeight - 5, Ui.borderColor);
        graphics.setClip(Ui.viewX, Ui.viewY, Ui.viewWidth, Ui.viewHeightPx);
        if (Ui.cursorImage != null) {
            graphics.drawImage(Ui.cursorImage, Ui.viewX + Ui.cursorOffsetX, Ui.viewY + (Ui.viewHeightPx >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        // While text slides down from a downward scroll, the row above the top is drawn too, so
        // the row leaving the view stays visible during the animation.
        int y = Ui.viewY + Ui.scrollOffset + Ui.textPadding;
        int firstRow = Ui.displayRows;
        int endRow = Ui.lastRow;
        int bottom = Ui.viewY + Ui.viewHeightPx - Ui.textPadding;
        if ((Ui.rows[endRow])[5] >= 0) {
            endRow++;
        }
        if (Ui.scrollOffset > 0) {
            firstRow--;
            if (Ui.lastRow < (Ui.groups[Ui.groupIndex])[1]) {
                endRow++;
            }
            y -= (Ui.rows[firstRow])[0] + Ui.lineGap;
            bottom += Ui.scrollOffset;
        }
        else if (Ui.scrollOffset < 0 && Ui.inputLocked) {
            bottom += (Ui.rows[endRow])[0];
        }
        int r = firstRow;
        for (; r <= endRow && ((y + (Ui.rows[r])[0] <= bottom) || ((Ui.rows[r])[5] >= 0 && y + Ui.charHeight <= bottom)); y += (Ui.rows[r])[0] + Ui.lineGap, r++) {
            final int first = (Ui.rows[r])[1];
            final int last = (Ui.rows[r])[2];
            final int align = (Ui.rows[r])[3];
            int x = Ui.viewX;
            int anchor = Graphics.LEFT;
            graphics.setColor((Ui.rows[r])[7]);
            switch (align) {
                case 1:
                    x += Ui.cursorOffsetX;
                    anchor = Graphics.HCENTER;
                    break;
                case 2:
                    x += Ui.viewWidth - 1;
                    anchor = Graphics.RIGHT;
                    break;
                default:
                    break;
            }
            if (first >= 0 && last >= 0) {
                drawChars(graphics, Ui.textChars, first, last, x, y, Graphics.TOP | anchor);
            }
        }
        // Drawing beyond the group's last row means the end of the text is on screen, which stops
        // runLoop from scrolling further down.
        if (r > Ui.groups[Ui.groupIndex][1]) {
            Ui.overflow = true;
        }
        else {
            Ui.overflow = false;
        }
        if (Ui.scrollBarVisible) {
            int n15 = Ui.listTop + Ui.listWidth - Ui.barWidth - 2;
            int n16 = Ui.listY + Ui.charHeight + 7;
            graphics.setClip(Ui.listTop, Ui.listY, Ui.listWidth, Ui.listHeight);
            drawFrame(graphics, n15, n16, Ui.barWidth, Ui.viewHeight, 0);
            // The thumb's position follows the top row's y over the scrollable range, the text
            // height minus the view plus one line. Example: track 100, thumb 25, top row at 150,
            // text 400, view 120 and charHeight 12 give 71 * 150 / 292 = 36. It is clamped so the
            // thumb never runs past the track end.
            int n17 = (Ui.viewHeight - Ui.thumbHeight - 4) * (Ui.rows[Ui.displayRows])[6] / ((Ui.rows[Ui.firstRow])[0] - Ui.viewHeightPx + Ui.charHeight);
            if (n17 + Ui.thumbHeight + 4 > Ui.viewHeight) {
                n17 = Ui.viewHeight - Ui.thumbHeight - 4;
            }
            n15 += 2;
            n16 += 2;
            graphics.setClip(n15, n16, Ui.barWidth - 4, Ui.viewHeight - 4);
            final int n2 = n16 + n17;
            graphics.setColor(16776192);
            graphics.drawLine(n15, n2, n15 + Ui.barWidth - 5, n2);
            graphics.setColor(15113472);
            graphics.drawLine(n15, n2 + Ui.thumbHeight - 1, n15 + Ui.barWidth - 5, n2 + Ui.thumbHeight - 1);
            graphics.setColor(Ui.borderColor);
            graphics.drawRect(n15, n2 + 1, Ui.barWidth - 5, Ui.thumbHeight - 3);
            graphics.setColor(Ui.fillColor);
            graphics.fillRect(n15 + 1, n2 + 2, Ui.barWidth - 6, Ui.thumbHeight - 4);
        }
    }

    /**
     * With pageCount 0 and a title, only a bar with the title is drawn at the bottom. Otherwise
     * the first frame after setup paints the background, title and empty boxes, then drops the
     * images; later frames add only the boxes filled since barPrevPos and the partial box. Those
     * frames keep the earlier pixels, so the screen must not be cleared between them.
     */
    public static void paintPager(final Graphics graphics) {
        if (Ui.pageCount == 0 && Ui.title != null) {
            drawFrame(graphics, 0, Ui.screenHeight - (Ui.charHeight << 1), Ui.screenWidth, Ui.charHeight << 1, 2254362);
            drawString(graphics, Ui.title, Ui.screenWidth >> 1, Ui.screenHeight - Ui.charHeight - Ui.halfCharHeight, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (Ui.needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
            if (Ui.bgImage != null) {
                graphics.drawImage(Ui.bgImage, Ui.screenWidth >> 1, Ui.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Ui.overlayImage != null) {
                graphics.drawImage(Ui.overlayImage, Ui.screenWidth >> 1, Ui.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawString(graphics, Ui.title, Ui.progressX, Ui.progressY - 4, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(Ui.textColor);
            int x = Ui.progressX;
            for (int i = 0; i < Ui.pageSlots; ++i, x += Ui.pageStride) {
                drawFrame(graphics, x, Ui.progressY, Ui.itemSize, Ui.itemSize, Ui.textColor);
            }
            Ui.overlayImage = null;
            Ui.bgImage = null;
            Ui.needsRedraw = false;
        }
        if (Ui.barPrevPos != Ui.barPos) {
            int x2;
            int n2;
            for (n2 = Ui.barPrevPos, x2 = Ui.progressX + n2 * Ui.pageStride; n2 < Ui.barPos && n2 < Ui.pageSlots; ++n2, x2 += Ui.pageStride) {
                drawFrame(graphics, x2, Ui.progressY, Ui.itemSize, Ui.itemSize, Ui.barColor);
            }
        }
        graphics.setColor(Ui.barColor);
        final int x3 = Ui.progressX + Ui.pageStride * Ui.barPos;
        // The partial fill covers the box's inside width (itemSize - 4) by thirds and grows from
        // the right edge: itemSize 14 gives 3, 6 or 10 pixels for segments 1, 2 and 3.
        int n4 = Ui.itemSize - 4;
        switch (Ui.barSegment) {
            case 1:
                n4 /= 3;
                break;
            case 2:
                n4 = n4 * 2 / 3;
                break;
            default:
                break;
        }
        graphics.fillRect(x3 + Ui.itemSize - n4 - 2, Ui.progressY + 2, n4, Ui.itemSize - 4);
    }

    /**
     * Draws the menu: the background and title image when needed, the soft-key boxes, up and down
     * arrows lit when more items lie above or below, and the visible items clipped to the menu
     * area. When no full redraw is requested, only the selected item is redrawn, for the bobbing
     * effect. Each animation frame slides the list by scrollDelta until scrollFrames reaches 0.
     */
    public static void paintMenu(final Graphics graphics) {
        if (Ui.menuTree == null) {
            return;
        }
        final int functionMenuHeight = Ui.charHeight + 4;
        final int n = Ui.screenHeight - functionMenuHeight;
        if (Ui.dirtyBg || Ui.redrawMenu) {
            graphics.setClip(0, 0, Ui.screenWidth, Ui.screenHeight);
            graphics.setColor(0);
            if (!Ui.compactMode) {
                graphics.fillRect(0, 0, Ui.screenWidth, Ui.screenHeight);
            }
            if (Ui.backgroundImage != null) {
                graphics.drawImage(Ui.backgroundImage, Ui.screenWidth >> 1, Ui.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (Ui.titleImage != null) {
                graphics.drawImage(Ui.titleImage, Ui.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            }
            Ui.dirtyBg = false;
        }
        if (!Ui.redrawMenu) {
            if (Ui.pendingRedraw) {
                drawMenuItem(graphics, Ui.menuX, Ui.cursorY, Ui.cursorIndex, true);
            }
            return;
        }
        drawFrame(graphics, 0, n, Ui.iconWidth, functionMenuHeight, Ui.normalColor);
        drawString(graphics, Ui.labels[0], 3, Ui.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
        if (Ui.iconImage != null) {
            graphics.drawImage(Ui.iconImage, Ui.screenWidth - 2, Ui.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else {
            drawFrame(graphics, Ui.screenWidth - Ui.iconWidth, n, Ui.iconWidth, functionMenuHeight, Ui.normalColor);
            // Without an icon, the right soft key shows the last label in the root menu and
            // labels[1] in submenus.
            drawString(graphics, Ui.labels[(Ui.currentMenu == 0) ? (Ui.labels.length - 1) : 1], Ui.screenWidth - 2, Ui.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        final int n2 = Ui.itemHeight + Ui.itemSpacing;
        if (Ui.firstVisible > 0) {
            graphics.setColor(Ui.selectedColor);
        }
        else {
            graphics.setColor(Ui.normalColor);
        }
        final int n3 = Ui.menuX + Ui.halfItemWidth;
        final int n4 = Ui.visibleCount * n2;
        final int n5 = Ui.menuY - 2;
        if (Ui.menuParent < 0) {
            drawDiagonalLines(graphics, n3 - 2, n5, 9, -1);
        }
        else {
            drawDiagonalLines(graphics, n3 - 2, Ui.menuY - Ui.charHeight - 9, 9, -1);
        }
        if (Ui.firstVisible + Ui.visibleCount < Ui.menuTree[Ui.currentMenu][2]) {
            graphics.setColor(Ui.selectedColor);
        }
        else {
            graphics.setColor(Ui.normalColor);
        }
        final int n6 = Ui.menuY + Ui.menuHeight + 1 - (Ui.menuY - Ui.menuTop << 1);
        if (Ui.menuParent < 0) {
            drawDiagonalLines(graphics, n3 - 2, n6 + 1, 9, 1);
        }
        else {
            drawDiagonalLines(graphics, n3 - 2, Ui.menuY + n4 + 8, 9, 1);
        }
        if (Ui.scrollFrames > 0) {
            --Ui.scrollFrames;
            Ui.scrollPos += Ui.scrollDelta;
            // When the animation ends, the offset resets and full redraws stop until the next
            // change.
            if (Ui.scrollFrames == 0) {
                Ui.scrollPos = 0;
                Ui.redrawMenu = false;
            }
        }
        int n7 = Ui.menuY + Ui.itemSpacing;
        byte visibleCount = Ui.visibleCount;
        byte n8 = Ui.firstVisible;
        if (Ui.menuParent >= 0) {
            drawFrame(graphics, Ui.menuX - 3, Ui.menuY - Ui.charHeight - 5, Ui.itemWidth + 6, n4 + Ui.charHeight + 10, 6405717);
            drawString(graphics, Ui.labels[Ui.menuParent], Ui.menuX + Ui.halfItemWidth, Ui.menuY - Ui.charHeight - 2, Graphics.TOP | Graphics.HCENTER);
        }
        // While the window shifts, one extra item is drawn and the list is offset by scrollPos;
        // moving down starts one item earlier, so the item scrolling out at the top stays drawn
        // until it leaves.
        if (Ui.scrollFrames != 0 && Ui.wrapping) {
            ++visibleCount;
            n7 -= Ui.scrollPos;
            if (Ui.scrollDelta > 0) {
                --n8;
                n7 -= n2;
            }
        }
        graphics.setClip(Ui.menuX, Ui.menuY, Ui.itemWidth, Ui.menuHeight + (Ui.menuTop - Ui.menuY));
        for (int j = 0; j < visibleCount; ++j, ++n8, n7 += n2) {
            drawMenuItem(graphics, Ui.menuX, n7, n8, n8 == Ui.cursorIndex);
        }
    }

    /**
     * Draws a framed box: a black outline with cut corners, a two-colour bevel on its inner edge
     * (top and left in one colour, bottom and right in another), and the inside width - 4 by
     * height - 4 filled with color.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        final int left = x + 1;
        final int right = x + width - 2;
        final int top = y + 1;
        final int bottom = y + height - 2;
        graphics.setColor(0);
        graphics.drawLine(left, y, right, y);
        graphics.drawLine(left, bottom + 1, right, bottom + 1);
        graphics.drawLine(x, top, x, bottom);
        graphics.drawLine(right + 1, top, right + 1, bottom);
        graphics.drawLine(left, top, left, top);
        graphics.drawLine(left, bottom, left, bottom);
        graphics.drawLine(right, top, right, top);
        graphics.drawLine(right, bottom, right, bottom);
        graphics.setColor(16776960);
        graphics.drawLine(x + 2, top, right - 1, top);
        graphics.drawLine(left, y + 2, left, bottom - 1);
        graphics.setColor(15113472);
        graphics.drawLine(x + 2, bottom, right - 1, bottom);
        graphics.drawLine(right, y + 2, right, bottom - 1);
        graphics.setColor(color);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Fills the box and outlines it with a rectangle that exactly covers width by height pixels,
     * since drawRect spans one pixel more than its size arguments.
     */
    public static void drawButton(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(61695);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(29439);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Advances the 48-bit linear congruential state with the same multiplier and increment as
     * java.util.Random and returns the top bits bits. bits should be 1..32; with 32 the result can
     * be negative. Synchronized because the state is shared.
     */
    protected static final synchronized int nextRandom(final int bits) {
        Ui.rngState = (Ui.rngState * 25214903917L + 11L & 0xFFFFFFFFFFFFL);
        return (int)(Ui.rngState >>> 48 - bits);
    }

    /**
     * Scrambles the seed with the same mask as java.util.Random and keeps 48 bits.
     */
    private static synchronized void seedRandom(final long rngState) {
        Ui.rngState = ((rngState ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL);
    }

    /**
     * Writes the whole buffer as the store's only record. If a record already exists, the store is
     * deleted and recreated so the new record is again record 1, which loadRecordStore reads.
     * Returns false without a buffer or on any RecordStore error.
     */
    public final static boolean saveRecordStore(final String s) {
        if (Ui.buffer == null) {
            return false;
        }
        boolean b = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(s, true);
            if (recordStore.getNumRecords() == 1) {
                recordStore.closeRecordStore();
                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(s);
                }
                recordStore = RecordStore.openRecordStore(s, true);
            }
            recordStore.addRecord(Ui.buffer, 0, Ui.buffer.length);
            recordStore.closeRecordStore();
            b = true;
        }
        catch (Exception ex) {}
        return b;
    }

    /**
     * Width in pixels of a string: the glyph advances minus the one trailing letterGap. null gives
     * 0, and an empty string gives -letterGap.
     */
    public static int measureText(final String s) {
        if (s == null) {
            return 0;
        }
        int n = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            n += getChrOffset(s.charAt(i));
        }
        return n - Ui.letterGap;
    }

    public static void markFrameStart() {
        Ui.frameStart = System.currentTimeMillis();
    }

    /**
     * Sleeps for the rest of the frame minus 7 ms, then always 7 ms more, so a frame lasts at
     * least duration and always yields. Example: a 30 ms frame whose work took 10 ms sleeps 13 + 7
     * ms; one that took 40 ms sleeps only 7. If under 7 ms remain, the first sleep gets a negative
     * time, throws and is skipped.
     */
    public static void frameDelay(final long duration) {
        Ui.frameNow = System.currentTimeMillis();
        if (Ui.frameNow - Ui.frameStart < duration) {
            try {
                Thread.sleep(duration - Ui.frameNow + Ui.frameStart - 7L);
            }
            catch (Exception ex) {}
        }
        try {
            Thread.sleep(7L);
        }
        catch (Exception ex2) {}
        Ui.frameStart = Ui.frameNow;
    }

    /**
     * Enables redrawing the selected item on its own when that item has a label.
     */
    private static void updateCursorState() {
        if (itemTarget(Ui.cursorIndex) >= 0) {
            Ui.pendingRedraw = true;
        }
    }

    /**
     * Fits as many item pitches as possible in the menu height, minus a title line when the menu
     * has a title, and centres them. Example: height 100, itemHeight 20 and spacing 4 start at 4
     * and fit 4 items ending at 100, leaving no margin. It then scrolls the window so the saved
     * cursor is its bottom row if the cursor would be hidden.
     */
    private static void layoutMenu() {
        Ui.menuParent = Ui.menuTree[Ui.currentMenu][1];
        Ui.visibleRows = 0;
        Ui.firstVisible = 0;
        int n = Ui.itemSpacing;
        final int n2 = Ui.itemHeight + Ui.itemSpacing;
        final byte b = Ui.menuTree[Ui.currentMenu][2];
        int n3;
        if (Ui.menuParent >= 0) {
            n3 = Ui.menuHeight - Ui.charHeight - 6;
        }
        else {
            n3 = Ui.menuHeight;
        }
        for (int n4 = 0; n + n2 <= n3 && n4 < b; n += n2, n4++, Ui.visibleRows++) {}
        Ui.visibleCount = Ui.visibleRows;
        Ui.menuY = Ui.menuTop + (n3 - n >> 1);
        if (Ui.menuParent >= 0) {
            // With a title, the items start below the title line.
            Ui.menuY += Ui.charHeight + 6;
        }
        if (Ui.cursorIndex >= Ui.visibleCount) {
            Ui.firstVisible = (byte)(Ui.cursorIndex - Ui.visibleCount + 1);
        }
    }

    /**
     * Items whose enabled flag is 0 are drawn in disabledColor: for kind 1 the flag is at [2], for
     * kinds 2 and 3 at [3].
     */
    private static int itemColor(final byte item) {
        final byte entry = Ui.menuTree[Ui.currentMenu][item + 4];
        int color = Ui.normalColor;
        switch (Ui.menuTree[entry][0]) {
            case 1: {
                if (Ui.menuTree[entry][2] == 0) {
                    color = Ui.disabledColor;
                }
                break;
            }
            case 2:
            case 3: {
                if (Ui.menuTree[entry][3] == 0) {
                    color = Ui.disabledColor;
                }
                break;
            }
            default: {
                break;
            }
        }
        return color;
    }

    /**
     * Keys that arrive during a menu animation are dropped rather than queued.
     */
    public static void setKeyIfIdle(final int keyCode) {
        if (Ui.scrollFrames != 0) {
            return;
        }
        Ui.keyCode = keyCode;
        Ui.keyPending = false;
    }

    /**
     * Same as releaseKey but without the inputLocked check, for use while the menu runs.
     */
    public static void releaseAction() {
        if (Ui.keyPending) {
            Ui.keyCode = 0;
            return;
        }
        Ui.actionPending = true;
    }

    /**
     * Number of items in menu entry b.
     */
    public static byte itemCount(final byte b) {
        return Ui.menuTree[b][2];
    }

    /**
     * Draws one item if it has a label. The selected item records its y for redraws, is drawn
     * blinkPhase pixels lower, gets the highlight colour and side stripes, and flips the phase
     * when over 100 ms have passed. The label is clipped to the item's inner area, so long labels
     * are cut off, and the caller's clip is restored afterwards.
     */
    private static void drawMenuItem(final Graphics graphics, final int x, int y, final byte item, final boolean selected) {
        final byte label;
        if ((label = itemTarget(item)) >= 0) {
            if (selected) {
                Ui.cursorY = y;
                y += Ui.blinkPhase;
                final long now;
                if ((now = System.currentTimeMillis()) - Ui.blinkTime > 100L) {
                    Ui.blinkTime = now;
                    Ui.blinkPhase = 1 - Ui.blinkPhase;
                }
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            final int labelX = x + 3;
            final int labelY = y + 2;
            drawFrame(graphics, Ui.menuX, y, Ui.itemWidth, Ui.itemHeight, selected ? Ui.selectedColor : itemColor(item));
            if (selected) {
                graphics.setColor(1669);
                graphics.fillRect(Ui.menuX + 2, labelY, 3, Ui.labelHeight);
                graphics.fillRect(Ui.menuX + Ui.itemWidth - 5, labelY, 3, Ui.labelHeight);
                graphics.setColor(68285);
                graphics.fillRect(Ui.menuX + 5, labelY, 3, Ui.labelHeight);
                graphics.fillRect(Ui.menuX + Ui.itemWidth - 8, labelY, 3, Ui.labelHeight);
            }
            graphics.clipRect(labelX, labelY, Ui.labelWidth, Ui.labelHeight);
            drawString(graphics, Ui.labels[label], Ui.menuX + Ui.halfItemWidth, labelY, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Runs the menu until an action item is chosen (its index) or the menu is left (-1)
    public static byte runMenu() {
        Ui.cursorY = 0;
        // One frame with a full redraw paints the menu once before any key is handled.
        Ui.scrollFrames = 1;
        Ui.redrawMenu = true;
        updateCursorState();
        while (true) {
            markFrameStart();
            switch (Ui.keyCode) {
                case -7:
                // In a submenu (outside compact mode) the cursor position is saved in that menu
                // and the root menu is shown with its own saved cursor; in the root menu or in
                // compact mode the menu is left with -1.
                case Canvas.KEY_POUND:
                case Canvas.KEY_NUM0: {
                    Ui.keyCode = 0;
                    if (!Ui.compactMode && Ui.currentMenu != 0) {
                        Ui.menuTree[Ui.currentMenu][3] = Ui.cursorIndex;
                        Ui.currentMenu = 0;
                        Ui.cursorIndex = Ui.menuTree[Ui.currentMenu][3];
                        layoutMenu();
                        updateCursorState();
                        Ui.scrollFrames = 1;
                        Ui.redrawMenu = true;
                        break;
                    }
                    return -1;
                }
                // Confirms the selected item after saving the cursor. An enabled kind-1 item
                // returns its menuTree entry index. An enabled kind-2 item cycles its option,
                // wrapping after the last. An enabled kind-3 item opens its target menu. A
                // disabled item changes nothing but the menu is still redrawn.
                case -6:
                case -5:
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5: {
                    Ui.keyCode = 0;
                    Ui.menuTree[Ui.currentMenu][3] = Ui.cursorIndex;
                    final byte b = Ui.menuTree[Ui.currentMenu][Ui.cursorIndex + 4];
                    switch (Ui.menuTree[b][0]) {
                        case 1: {
                            if (Ui.menuTree[b][2] != 0) {
                                return b;
                            }
                            break;
                        }
                        case 2: {
                            if (Ui.menuTree[b][3] == 0) {
                                break;
                            }
                            if (Ui.menuTree[b][2] < Ui.menuTree[b][1] - 1) {
                                ++Ui.menuTree[b][2];
                            }
                            else {
                                Ui.menuTree[b][2] = 0;
                            }
                            // Entry 4 is the sound option: option 0 turns sound on and plays the
                            // menu sound, and any other option turns it off and releases audio.
                            if (b == 4) {
                                if (Ui.menuTree[b][2] == 0) {
                                    PlayCanvas.soundOn = true;
                                    Ui.canvas.playSound(PlayCanvas.menuSoundId);
                                }
                                else {
                                    PlayCanvas.soundOn = false;
                                    Ui.canvas.releaseAudio();
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (Ui.menuTree[b][3] == 0) {
                                break;
                            }
                            // Leaving a submenu resets its saved cursor to 0, while the root keeps
                            // its own. Entering a submenu uses its saved cursor only when it is
                            // positive.
                            if (Ui.currentMenu > 0) {
                                Ui.menuTree[Ui.currentMenu][3] = 0;
                            }
                            Ui.currentMenu = Ui.menuTree[b][2];
                            if (Ui.currentMenu != 0 && Ui.menuTree[Ui.currentMenu][3] <= 0) {
                                Ui.menuTree[Ui.currentMenu][3] = 0;
                                Ui.cursorIndex = 0;
                            }
                            else {
                                Ui.cursorIndex = Ui.menuTree[Ui.currentMenu][3];
                            }
                            layoutMenu();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    updateCursorState();
                    Ui.scrollFrames = 1;
                    Ui.redrawMenu = true;
                    break;
                }
                // Moves the cursor down. Past the last item it wraps to the top with a
                // single-frame redraw. Otherwise it animates: with a pitch of 24 and 3 frames,
                // scrollPos goes -24, -16, -8, 0. If the cursor leaves the window, the window
                // shifts one item down.
                case -4:
                case -2:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8: {
                    ++Ui.cursorIndex;
                    if (Ui.cursorIndex >= Ui.menuTree[Ui.currentMenu][2]) {
                        Ui.cursorIndex = 0;
                        Ui.firstVisible = 0;
                        Ui.scrollFrames = 1;
                    }
                    else {
                        Ui.scrollFrames = Ui.animFrames;
                        Ui.scrollDelta = Math.abs(Ui.scrollDelta);
                        Ui.scrollPos = -(Ui.itemHeight + Ui.itemSpacing);
                        if (Ui.cursorIndex - Ui.firstVisible >= Ui.visibleCount) {
                            Ui.wrapping = true;
                            ++Ui.firstVisible;
                        }
                        else {
                            Ui.wrapping = false;
                        }
                    }
                    updateCursorState();
                    Ui.redrawMenu = true;
                    Ui.keyCode = 0;
                    break;
                }
                // Moves the cursor up, mirroring the down case. Wrapping from the top selects the
                // last item and shows it at the bottom of the window, or from the top when all
                // items fit.
                case -3:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4: {
                    --Ui.cursorIndex;
                    if (Ui.cursorIndex < 0) {
                        Ui.cursorIndex = (byte)(Ui.menuTree[Ui.currentMenu][2] - 1);
                        Ui.firstVisible = (byte)(Ui.cursorIndex - Ui.visibleCount + 1);
                        if (Ui.firstVisible < 0) {
                            Ui.firstVisible = 0;
                        }
                        Ui.scrollFrames = 1;
                    }
                    else {
                        Ui.scrollFrames = Ui.animFrames;
                        Ui.scrollDelta = -Math.abs(Ui.scrollDelta);
                        Ui.scrollPos = Ui.itemHeight + Ui.itemSpacing;
                        if (Ui.cursorIndex < Ui.firstVisible) {
                            Ui.wrapping = true;
                            --Ui.firstVisible;
                        }
                        else {
                            Ui.wrapping = false;
                        }
                    }
                    updateCursorState();
                    Ui.redrawMenu = true;
                    Ui.keyCode = 0;
                    break;
                }
                default: {
                    break;
                }
            }
            // Every loop frame is flushed, animated or not, at about 30 ms per frame.
            Ui.canvas.flushFrame();
            frameDelay(30L);
        }
    }

    /**
     * Returns the label index an item shows: its own label for kinds 1 and 3, the current option's
     * label for kind 2, and -1 for any other kind, which drawMenuItem then skips.
     */
    private static byte itemTarget(final byte item) {
        final byte entry = Ui.menuTree[Ui.currentMenu][item + 4];
        byte label = -1;
        switch (Ui.menuTree[entry][0]) {
            case 1: {
                label = Ui.menuTree[entry][1];
                break;
            }
            case 2: {
                label = Ui.menuTree[entry][Ui.menuTree[entry][2] + 4];
                break;
            }
            case 3: {
                label = Ui.menuTree[entry][1];
                break;
            }
            default: {
                break;
            }
        }
        return label;
    }

    /**
     * Reads a block made of a big-endian 16-bit length, a key byte and then the payload. It copies
     * length payload bytes and undoes the rolling XOR starting at the key byte. Example: header
     * bytes 1, 2 give a length of 258. The input must hold at least length + 3 bytes; null input
     * gives null.
     */
    public static final byte[] decodeBytes(final byte[] array) {
        if (array == null) {
            return null;
        }
        final int length = unsignedByte(array[1]) + 256 * unsignedByte(array[0]);
        final byte[] array2 = new byte[length];
        System.arraycopy(array, 3, array2, 0, length);
        xorBytes(array2, array[2]);
        return array2;
    }
}
