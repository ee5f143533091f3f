/*
 * Provides static 2D drawing for the game UI: color and clip setup, text measuring and placement,
 * wrapped text, outlined and filled polygons, and blits of image regions. setBaseGraphics has to
 * run before any drawing, because it stores the base target, makes it current and applies the
 * font. swapGraphics can then point drawing at another target and returns the previous one for
 * restoring. drawTextAt turns an anchor into a top-left point, adjusts a few fixed positions, may
 * paint boxes on the base, and then passes the text to drawWrappedText. Filled polygons are split
 * into a fan of triangles that fillTriangleSpan draws as horizontal lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helper that keeps one base Graphics and one current Graphics. Most calls draw
 * into the current one, but translate and the boxes that drawTextAt puts behind a title or band
 * always use the base.
 */
public abstract class Painter
    implements UiConstants
{

    /**
     * The values match the MIDP Graphics anchor bits, so the combined constants are ORs of them;
     * for example, ALIGN_TOP_LEFT 20 is TOP 16 | LEFT 4.
     */
    public static final int ALIGN_LEFT = 4;
    public static final int ALIGN_HCENTER = 1;
    public static final int ALIGN_RIGHT = 8;
    public static final int ALIGN_TOP = 16;
    public static final int ALIGN_VCENTER = 2;
    public static final int ALIGN_BOTTOM = 32;
    public static final int ALIGN_TOP_LEFT = 20;
    public static final int ALIGN_VCENTER_LEFT = 6;
    public static final int ALIGN_BOTTOM_LEFT = 36;
    public static final int ALIGN_TOP_RIGHT = 24;
    public static final int ALIGN_VCENTER_RIGHT = 10;
    public static final int ALIGN_BOTTOM_RIGHT = 40;
    public static final int ALIGN_TOP_HCENTER = 17;
    public static final int ALIGN_CENTER_MASK = 3;
    public static final int ALIGN_BOTTOM_HCENTER = 33;
    public static final int ALIGN_NONE = 0;
    public static final int ALIGN_VCENTER_FLAG = 2;
    public static final int ALIGN_HCENTER_FLAG = 1;
    public static final int ALIGN_CENTER_ALT = 3;
    public static final int ALIGN_LEFT_HCENTER = 5;
    public static final int ALIGN_CENTER_ALT2 = 3;
    public static final int ALIGN_VCENTER_LEFT_ALT = 6;
    private static volatile Graphics baseGraphics;
    private static volatile Graphics graphics;
    /**
     * Applied to every Graphics that swapGraphics makes current, and used to measure widths in
     * getStringWidth, getTextBounds and drawTextAt.
     */
    private static volatile Font font = UiConstants.FONT;
    private static volatile int mode = 0;
    private static volatile boolean enabled = false;
    /**
     * Written by getWrappedX: the estimated number of wrapped lines, rounded up.
     */
    public static int lineCount;
    /**
     * Set when drawTextAt meets y 185 and cleared in that same call after the title boxes are
     * painted.
     */
    public static boolean titlePending;
    public static boolean hidden;
    /**
     * The y that getWrappedX returned for the last text at 185; ruby text is placed relative to
     * it.
     */
    public static int lineY;
    public static final int STATE_NONE = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;

    public static int getMode()
    {
        return mode;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void translate(int x, int y)
    {
        baseGraphics.translate(x, y);
    }


    /**
     * A null argument returns false and leaves both stored Graphics as they were.
     */
    public static boolean setBaseGraphics(Graphics g)
    {
        if(null == g)
        {
            return false;
        } else
        {
            Painter.baseGraphics = g;
            swapGraphics(Painter.baseGraphics);
            return true;
        }
    }


    /**
     * A null argument falls back to the base; if there is no base either, it returns null and
     * changes nothing. The font is set again on each swap, so a new target draws with the same
     * font.
     */
    public static Graphics swapGraphics(Graphics g)
    {
        Graphics _prevGraphics = Painter.graphics;
        if(null == g)
        {
            if(null == baseGraphics)
            {
                return null;
            }
            Painter.graphics = baseGraphics;
        } else
        {
            Painter.graphics = g;
        }
        Painter.graphics.setFont(font);
        return _prevGraphics;
    }


    /**
     * Each channel is clamped to 0..255 before use; for example, (300, -5, 128) becomes (255, 0,
     * 128).
     */
    public static void setColorRgb(int r, int g, int b)
    {
        if(r < 0)
        {
            r = 0;
        } else
        {
            if(r > 255)
            {
                r = 255;
            }

        }
        if(g < 0)
        {
            g = 0;
        } else
        {
            if(g > 255)
            {
                g = 255;
            }
        }
        if(b < 0)
        {
            b = 0;
        } else
        {
            if(b > 255)
            {
                b = 255;
            }
        }
        graphics.setColor(r, g, b);
    }

    /**
     * The alpha is ignored; only the clamped RGB reaches the current Graphics.
     */
    public static void setColorRgba(int r, int g, int b, int a)
    {
        setColorRgb(r, g, b);
    }

    /**
     * Splits 0xRRGGBB into channels and discards the top byte, so 0x80FF8000 sets (255, 128, 0).
     */
    public static void setColor(int rgb)
    {
        graphics.setColor(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
    }

    public static void setClipRect(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }


    /**
     * The clip runs from the origin to the view size reported by GameScreen.
     */
    public static void resetClip()
    {
        graphics.setClip(0, 0, GameScreen.getViewWidth(), GameScreen.getViewHeight());
    }


    public static int getStringWidth(String s)
    {
        return font.stringWidth(s);
    }

    /**
     * A fixed height from UiConstants, not one taken from the current font.
     */
    public static int getLineHeight()
    {
        return UiConstants.TEXT_HEIGHT;
    }

    /**
     * RIGHT takes priority over HCENTER, and BOTTOM over VCENTER. For example, a 40-pixel string
     * with align 17 (TOP|HCENTER) gets x - 20 and an unchanged y.
     */
    public static Rect getTextBounds(String s, int x, int y, int align)
    {
        int w = font.stringWidth(s);
        int h = getLineHeight();
        if(8 == (align & 8))
        {
            x -= w;
        } else
        if(1 == (align & 1))
        {
            x -= w >> 1;
        }
        if(32 == (align & 0x20))
        {
            y -= h;
        } else
        if(2 == (align & 2))
        {
            y -= h >> 1;
        }
        return new Rect(x, y, w, h);
    }


    /**
     * After resetting the clip, it also fills the whole view with the current color.
     */
    public static void resetClipToScreen()
    {
        resetClip();
        fillRectGuarded(0, 0, GameScreen.getViewWidth(), GameScreen.getViewHeight());
    }

    /**
     * Divides the text width by the wrap width 240 - CHAR_WIDTH, rounding up, to get lineCount.
     * Each line whose top would fall below 240 - TEXT_HEIGHT moves the start up one line. With
     * TEXT_HEIGHT 20, CHAR_WIDTH 10 and a width of 500, that gives 3 lines. From 185 only the
     * third line (225 > 220) overflows, so 165 is returned. drawTextAt passes a y value here.
     */
    public static int getWrappedX(String s, int x)
    {
        int barCnt = 0;
        lineCount = UiConstants.FONT.stringWidth(s) / (240 - UiConstants.CHAR_WIDTH);
        if(UiConstants.FONT.stringWidth(s) % (240 - UiConstants.CHAR_WIDTH) != 0)
        {
            lineCount++;
        }
        for(int i = 0; i < lineCount; i++)
        {
            if(x + i * UiConstants.TEXT_HEIGHT > 240 - UiConstants.TEXT_HEIGHT)
            {
                barCnt++;
            }
        }

        x -= barCnt * UiConstants.TEXT_HEIGHT;
        return x;
    }

    /**
     * The clip on gg is set to the 240x240 square and stays that way. The box is filled with
     * prevTrue and outlined with prevFalse, and gg's color is left at white.
     */
    public static void drawBorderBox(Graphics gg, int rx, int ry, int rwidth, int rheight, int prevTrue, int prevFalse)
    {
        DrawUtil.setClipRect(gg, 0, 0, 240, 240);
        gg.setColor(prevTrue);
        DrawUtil.fillRectangle(gg, rx, ry, rwidth, rheight);
        gg.setColor(prevFalse);
        DrawUtil.drawRectangle(gg, rx, ry, rwidth - 2, rheight - 1);
        gg.setColor(0xffffff);
    }

    public static void drawTextAt(String s, int x, int y, int align, int color)
    {
        // Anchor handling is the same as in getTextBounds and uses the same priorities.
        if(8 == (align & 8))
        {
            x -= font.stringWidth(s);
        } else
        if(1 == (align & 1))
        {
            x -= font.stringWidth(s) >> 1;
        }
        if(32 == (align & 0x20))
        {
            y -= getLineHeight();
        } else
        if(2 == (align & 2))
        {
            y -= getLineHeight() >> 1;
        }
        // Fixed screen positions get their own placement adjustments
        if(y == 185)
        {
            // Text at this row is lifted so that its wrapped lines fit above the 240 bottom. The
            // new y is recorded for ruby placement.
            y = getWrappedX(s, y);
            titlePending = true;
            lineY = y;
        } else
        if(TextWindow.rubyEnabled && (y == 159 || y == 160))
        {
            // Ruby text is placed 1.5 lines above the recorded lineY, using a width of 8
            // characters for its x. This happens only while MenuPanel.drawing is false.
            if(!MenuPanel.drawing)
            {
                y = lineY - (UiConstants.TEXT_HEIGHT + UiConstants.TEXT_HEIGHT / 2);
                x = (UiConstants.CHAR_WIDTH * 8 - (UiConstants.FONT.stringWidth(s) + x)) / 2;
            }
        } else
        if(x == 168 && y == 8 || x == 167 && y == 7)
        {
            // Both positions move left by one and a half character widths; the 167 case moves one
            // more pixel.
            if(x == 168)
            {
                x = x - UiConstants.CHAR_WIDTH - UiConstants.CHAR_WIDTH / 2;
            } else
            if(x == 167)
            {
                x = (x - UiConstants.CHAR_WIDTH - UiConstants.CHAR_WIDTH / 2) - 1;
            }
        } else
        if(x == 39 && y == 8 || x == 38 && y == 7)
        {
            // These two positions are moved to fixed x values, 10 and 11.
            if(x == 38)
            {
                x = 10;
            } else
            if(x == 39)
            {
                x = 11;
            }
        }
        if(titlePending)
        {
            // The first box starts one line above y. Its height, 240 - (y - getLineHeight()),
            // reaches exactly to the bottom edge. The second box is eight characters wide and sits
            // about half a line higher.
            drawBorderBox(baseGraphics, 0, y - UiConstants.TEXT_HEIGHT, 240, 240 - (y - getLineHeight()), 0, 0xffffff);
            drawBorderBox(baseGraphics, 0, (y - getLineHeight() / 2 - 2) - UiConstants.TEXT_HEIGHT, UiConstants.CHAR_WIDTH * 8, UiConstants.TEXT_HEIGHT + 2, 0, 0xffffff);
            titlePending = false;
        }
        if(PictureLayer.hitFlag)
        {
            // A full-width band from 3 px above y to 3 px below one text line is painted behind
            // the text.
            drawBorderBox(baseGraphics, 0, y - 3, 240, UiConstants.TEXT_HEIGHT + 6, 0x5e1c1c, 0x846d53);
        }
        // The color is set on the current Graphics here because drawWrappedText draws with
        // whatever color g already holds.
        graphics.setColor(color);
        drawWrappedText(graphics, s, -1, x, y, 240 - UiConstants.CHAR_WIDTH, 240);
    }


    // Wraps by width; '|' forces a line break
    public static int drawWrappedText(Graphics g, String msg, int maxLen, int x, int y, int maxRight, int maxBot)
    {
        // lineStart marks the first character of the pending line; cm is the scan position.
        int lineStart = 0;
        int cm = 0;
        // -1 means the whole string.
        if(maxLen == -1)
        {
            maxLen = msg.length();
        }
        do
        {
            // Stops when every character has been consumed or when one more line would not fit
            // above maxBot.
            if(cm >= maxLen || y >= maxBot - UiConstants.TEXT_HEIGHT)
            {
                break;
            }
            do
            {
                if(cm >= maxLen)
                {
                    break;
                }
                if(msg.charAt(cm) == '|')
                {
                    // Pending text before the bar is drawn first. An empty segment, as with "||",
                    // adds only the 2-pixel gap.
                    if(cm - 1 >= lineStart)
                    {
                        DrawUtil.drawAlignedString(g, msg.substring(lineStart, cm), x, y, ALIGN_TOP_LEFT);
                        y += UiConstants.TEXT_HEIGHT;
                    }
                    lineStart = ++cm;
                    y += 2;
                    break;
                }
                // maxRight is compared with the width of the segment, not with x plus that width.
                if(UiConstants.FONT.stringWidth(msg.substring(lineStart, cm)) < maxRight)
                {
                    cm++;
                } else
                {
                    // The scan has reached the limit, so it steps back one character. The line
                    // ends before the overflow, and the next line starts at that character.
                    cm--;
                    DrawUtil.drawAlignedString(g, msg.substring(lineStart, cm), x, y, ALIGN_TOP_LEFT);
                    lineStart = cm;
                    y += UiConstants.TEXT_HEIGHT;
                    break;
                }
            } while(true);
        } while(true);
        // Draws whatever is left. When maxLen was shorter than the string, the last counted
        // character is left out.
        if(cm - 1 >= lineStart)
        {
            DrawUtil.drawAlignedString(g, msg.substring(lineStart, maxLen == msg.length() ? cm : cm - 1), x, y, ALIGN_TOP_LEFT);
            y += UiConstants.TEXT_HEIGHT;
        }
        // The returned y is below the last line drawn, so the caller can stack more text under it.
        return y;
    }


    /**
     * Non-positive sizes are skipped, and the fill goes through DrawUtil.
     */
    public static void fillRectGuarded(int x, int y, int width, int height)
    {
        if(width <= 0)
        {
            return;
        }
        if(height <= 0)
        {
            return;
        } else
        {
            DrawUtil.fillRectangle(graphics, x, y, width, height);
            return;
        }
    }

    /**
     * Same guard as fillRectGuarded, but it calls Graphics.fillRect directly.
     */
    public static void fillRectSafe(int x, int y, int width, int height)
    {
        if(width <= 0)
        {
            return;
        }
        if(height <= 0)
        {
            return;
        } else
        {
            graphics.fillRect(x, y, width, height);
            return;
        }
    }

    /**
     * The size passed on is width-1 by height-1, so sizes of 1 or less are skipped.
     */
    public static void drawRectSafe(int x, int y, int width, int height)
    {
        if(width <= 1)
        {
            return;
        }
        if(height <= 1)
        {
            return;
        } else
        {
            DrawUtil.drawRectangle(graphics, x, y, width - 1, height - 1);
            return;
        }
    }

    /**
     * Any exception from drawLine is swallowed, so polygon and span loops carry on past a failing
     * segment.
     */
    public static void drawLineSafe(int x1, int y1, int x2, int y2)
    {
        try
        {
            graphics.drawLine(x1, y1, x2, y2);
        }
        catch(Exception _oException) { }
    }

    // points[0] is the vertex count, followed by x,y pairs
    public static void drawPolygon(int originX, int originY, int[] points)
    {
        // Twice the vertex count. The modulo at j joins the last vertex back to the first, so {3,
        // 0,0, 10,0, 0,10} draws three edges that close the triangle.
        int nx = points[0] << 1;
        for(int i = 0; i < nx; i += 2)
        {
            int j = (i + 2) % nx;
            int index = i;
            int startX = originX + points[1 + index];
            int startY = originY + points[2 + index];
            index = j;
            int endX = originX + points[1 + index];
            int endY = originY + points[2 + index];
            drawLineSafe(startX, startY, endX, endY);
        }

    }

    public static void fillPolygon(int originX, int originY, int[] points)
    {
        int ax[] = new int[3];
        int ay[] = new int[3];
        // The fan is anchored at vertex 0 and each triangle uses two neighbouring vertices. With 4
        // vertices, n is 8 and m is 6, which gives triangles (0,1,2) and (0,2,3). Fewer than 3
        // vertices draw nothing.
        int n = points[0] << 1;
        int m = n - 2;
        for(int i = 2; i < m; i += 2)
        {
            // The first vertex is set for every triangle, since fillTriangleSpan sorts the arrays.
            ax[0] = originX + points[1];
            ay[0] = originY + points[2];
            int i0 = (i + 0) % n;
            int i1 = (i + 2) % n;
            ax[1] = originX + points[1 + i0];
            ax[2] = originX + points[1 + i1];
            ay[1] = originY + points[2 + i0];
            ay[2] = originY + points[2 + i1];
            fillTriangleSpan(ax, ay);
        }

    }

    // Sorts the vertices by y, then fills horizontal spans in 8.8 fixed point
    public static void fillTriangleSpan(int ax[], int ay[])
    {
        // An exchange sort on y that moves x along with it. The caller's arrays are reordered in
        // place.
        int triCnt = 3;
        for(int i1 = 0; i1 < triCnt; i1++)
        {
            for(int i2 = i1 + 1; i2 < triCnt; i2++)
            {
                if(ay[i1] > ay[i2])
                {
                    int tmp = ay[i1];
                    ay[i1] = ay[i2];
                    ay[i2] = tmp;
                    tmp = ax[i1];
                    ax[i1] = ax[i2];
                    ax[i2] = tmp;
                }
            }

        }

        // xa follows edge 0→1 and xb follows edge 0→2, both starting at the top vertex. The low 8
        // bits hold the fraction.
        int y = ay[0];
        int xa = ax[0] << 8;
        int xb = ax[0] << 8;
        int deltaL21 = ay[1] - ay[0];
        if(deltaL21 != 0)
        {
            int firstStep;
            int d = ay[1] - ay[0];
            if(0 == d)
            {
                firstStep = ax[1] - ax[0] << 8;
            } else
            {
                // The per-row x step in 8.8 form. For (0,0),(10,10),(0,20), firstStep is
                // (10<<8)/10 = 256, one pixel per row, and secondStep is 0.
                firstStep = (ax[1] - ax[0] << 8) / d;
            }
            int secondStep;
            int d0 = ay[2] - ay[0];
            if(0 == d0)
            {
                secondStep = ax[2] - ax[0] << 8;
            } else
            {
                secondStep = (ax[2] - ax[0] << 8) / d0;
            }
            for(int i3 = 0; i3 <= deltaL21; i3++)
            {
                drawLineSafe(xa >> 8, y, xb >> 8, y);
                xa += firstStep;
                xb += secondStep;
                y++;
            }

        }
        int deltaL32 = ay[2] - ay[1];
        // The lower half goes from ay[1] to ay[2]. xc follows edge 1→2, and xb keeps moving along
        // the long edge 0→2 from where the upper half left it. When the top is flat, the upper
        // half is skipped and xb still starts at ax[0].
        if(deltaL32 != 0)
        {
            int spanY = ay[1];
            int xc = ax[1] << 8;
            int thirdStep;
            int d1 = ay[2] - ay[1];
            if(0 == d1)
            {
                thirdStep = ax[2] - ax[1] << 8;
            } else
            {
                thirdStep = (ax[2] - ax[1] << 8) / d1;
            }
            int d2 = ay[2] - ay[0];
            int longStep;
            if(0 == d2)
            {
                longStep = ax[2] - ax[0] << 8;
            } else
            {
                longStep = (ax[2] - ax[0] << 8) / d2;
            }
            for(int row = 0; row <= deltaL32; row++)
            {
                drawLineSafe(xc >> 8, spanY, xb >> 8, spanY);
                xc += thirdStep;
                xb += longStep;
                spanY++;
            }

        }
    }

    public static void drawImageAt(Image img, int x, int y, Rect area)
    {
        // area selects the source rectangle, which is drawn untransformed with its top-left at (x,
        // y).
        DrawUtil.drawImageRegion(graphics, img, area.x, area.y, area.width, area.height, 0, x, y, ALIGN_TOP_LEFT);
    }


    public static void drawImageAligned(Image img, int x, int y, Rect area, int align)
    {

        // align is also passed to DrawUtil.drawImageRegion as its seventh argument. Here it only
        // moves the destination: 2 shifts left by the width, 1 shifts up by the height, and 3 does
        // both. Value 5 shifts by height horizontally and width vertically, and 6 leaves the point
        // unchanged. Any other value returns without drawing.
        int dstX;
        int dstY;
        if(0 == align)
        {

            dstX = x;
            dstY = y;
        } else
        if(2 == align)
        {

            dstX = x - area.width;
            dstY = y;
        } else
        if(1 == align)
        {

            dstX = x;
            dstY = y - area.height;
        } else
        if(3 == align)
        {

            dstX = x - area.width;
            dstY = y - area.height;
        } else
        if(5 == align)
        {

            dstX = x - area.height;
            dstY = y - area.width;
        } else
        if(3 == align)
        {

            dstX = x - area.width;
            dstY = y - area.height;
        } else
        if(6 == align)
        {

            dstX = x;
            dstY = y;
        } else
        {
            return;
        }
        DrawUtil.drawImageRegion(graphics, img, area.x, area.y, area.width, area.height, align, dstX, dstY, ALIGN_TOP_LEFT);
    }

    public static void drawFrameAt(Image img, int x, int y, SpriteRegion frame)
    {
        // Subtracting the origin puts the frame's origin point on (x, y). A frame with origin
        // (8,16) drawn at (100,100) gets its top-left at (92,84).
        DrawUtil.drawImageRegion(graphics, img, frame.x, frame.y, frame.width, frame.height, 0, x - frame.originX, y - frame.originY, ALIGN_TOP_LEFT);
    }

    public static void drawFrameAligned(Image img, int x, int y, SpriteRegion frame, int align)
    {
        int dstX;
        int dstY;


        // Each case keeps the origin point on (x, y) once the region is flipped or turned. For
        // value 2, a 32-wide frame with originX 8 drawn at x 100 has its left edge at 76, so the
        // origin is measured 8 px from the right edge. Values 5 and 6 swap which dimension applies
        // to each axis.
        if(0 == align)
        {

            dstX = x - frame.originX;
            dstY = y - frame.originY;
        } else
        if(2 == align)
        {

            dstX = x + frame.originX - frame.width;
            dstY = y - frame.originY;
        } else
        if(1 == align)
        {

            dstX = x - frame.originX;
            dstY = y + frame.originY - frame.height;
        } else
        if(3 == align)
        {

            dstX = x + frame.originX - frame.width;
            dstY = y + frame.originY - frame.height;
        } else
        if(5 == align)
        {

            dstX = x + frame.originY - frame.height;
            dstY = y + frame.originX - frame.width;
        } else
        if(3 == align)
        {

            dstX = x + frame.originX - frame.width;
            dstY = y + frame.originY - frame.height;
        } else
        if(6 == align)
        {

            dstX = x - frame.originY;
            dstY = y - frame.originX;
        } else
        {
            return;
        }
        int srcX = frame.x;
        int srcY = frame.y;
        DrawUtil.drawImageRegion(graphics, img, srcX, srcY, frame.width, frame.height, align, dstX, dstY, ALIGN_TOP_LEFT);
    }

    /**
     * Empty bodies; calling either has no effect.
     */
    public static void noop(int x)
    {
    }

    public static void noopVoid()
    {
    }

}
