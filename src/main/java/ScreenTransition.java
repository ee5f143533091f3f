/**
 * Draws four screen-transition effects over a sprite's frame: horizontal blinds, vertical blinds,
 * a grid of both, and a color fade. A mode and its parameters come either from the argument-list
 * constructor or from a set method, and each set method first calls initialize with the mode
 * number and duration. applyTo advances the effect and then dispatches on the low 16 bits of
 * startTime to an apply method. That method scales band size or alpha by elapsed over duration and
 * fills with the stored color. reverse runs each effect backwards, shrinking bands or lowering
 * alpha instead of raising them.
 */
public class ScreenTransition extends Effect {

    public static final int MODE_BLIND_H = 0;
    public static final int MODE_BLIND_V = 1;
    public static final int MODE_BLIND_GRID = 2;
    public static final int MODE_FADE = 3;

    /**
     * Names in the same order as the MODE constants, each ending in a zero byte; getNames returns
     * this shared array itself.
     */
    public static byte FILTER_NAMES[][] = {
            "FILTER_BLIND_H\0".getBytes(),
            "FILTER_BLIND_V\0".getBytes(),
            "FILTER_BLIND_GRID\0".getBytes(),
            "FILTER_FADE\0".getBytes()
    };

    public int getBaseIndex() {
        return kindSprite;
    }

    public byte[][] getNames() {
        return FILTER_NAMES;
    }

    // パラメータ保持用
    private boolean reverse;
    private int count;
    private int secondCount;
    private int color;

    ScreenTransition() {
    }

    /**
     * The low 16 bits of sub pick the mode, and args must hold Integers: color then count for
     * either blind, color then column count then row count for the grid, and color alone for fade.
     * Any other mode leaves the effect unset.
     */
    ScreenTransition(int sub, boolean direction, int duration, Object[] args) {
        switch (sub & 0xFFFF) {
            case 0:
                setBlindH(direction, ((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), duration);
                break;
            case 1:
                setBlindV(direction, ((Integer) args[0]), ((Integer) args[1]), duration);
                break;
            case 2:
                setBlindGrid(direction, ((Integer) args[0]).intValue(), ((Integer) args[1]).intValue(), ((Integer) args[2]).intValue(), duration);
                break;
            case 3:
                setFade(direction, ((Integer) args[0]).intValue(), duration);
                break;
        }
    }

    public void finish() {
    }

    public void applyTo(Sprite entity, int frameRefIndex, int startFrame) {
        // advance runs before the apply methods read elapsed and isDone.
        advance();

        // In every apply method, the second and third arguments serve as the x and y offsets.
        switch (startTime & 0xFFFF) {
            case 0:
                applyBlindH(entity, frameRefIndex, startFrame);
                break;
            case 1:
                applyBlindV(entity, frameRefIndex, startFrame);
                break;
            case 2:
                applyBlindGrid(entity, frameRefIndex, startFrame);
                break;
            case 3:
                applyFade(entity, frameRefIndex, startFrame);
                break;
        }

    }


    public void setFade(boolean reverse, int color, int duration) {
        initialize(3, duration);
        this.reverse = reverse;
        this.color = color;
    }

    /**
     * ブラインド（ホリゾンタル）効果
     * 画像をスライス状に隠す
     */
    private void applyBlindH(Sprite entity, int destX, int destY) {
        Rect cur = frameOf(entity);
        // A count of 0 throws ArithmeticException here, and height left over by the integer
        // division gets no band.
        int sliceHeight = cur.height / count;

        if (!reverse) {
            // Forward and finished: the whole frame is filled with color and setFrame is skipped.
            if (isDone()) {
                Painter.setColor(color);
                Painter.fillRectGuarded(destX + cur.x, destY + cur.y, cur.width, cur.height);
                return;
            }
            // Multiplying before dividing keeps precision: a slice of 30 at elapsed 10 of 20 gives
            // 15.
            cur.height = sliceHeight * elapsed / duration;
        } else {
            if (isDone()) {
                entity.setFrame(destX, destY);
                return;
            }
            // In reverse the bands run from full slice height down to 0.
            cur.height = sliceHeight - sliceHeight * elapsed / duration;
        }

        entity.setFrame(destX, destY);

        // The frame's corner, shifted so each band sits at the bottom of its slice and grows
        // upward, places the bands over the frame.
        cur.y += sliceHeight - cur.height;
        destX += cur.x;
        destY += cur.y;

        Painter.setColor(color);
        // E.g. frame height 120 with count 4 gives slices of 30; at half time, bands of 15 are
        // filled at offsets 15, 45, 75 and 105 below the frame top.
        for (int i = count - 1; i >= 0; --i) {
            Painter.fillRectGuarded(destX, destY, cur.width, cur.height);
            destY += sliceHeight;
        }
    }


    public void setBlindV(boolean reverse, int color, int count, int duration) {
        initialize(1, duration);
        this.reverse = reverse;
        this.count = count;
        this.color = color;
    }

    /**
     * ブラインド（バーチカル）効果
     * 画像を縦のスライス状に隠す
     */
    private void applyBlindV(Sprite entity, int srcX, int srcY) {
        Rect cur = frameOf(entity);
        // The horizontal scheme turned sideways: each band sits at the right edge of its column
        // and grows leftward.
        int sliceWidth = cur.width / count;

        if (!reverse) {
            if (isDone()) {
                Painter.setColor(color);
                Painter.fillRectGuarded(srcX + cur.x, srcY + cur.y, 240, 240);
                return;
            }
            cur.width = sliceWidth * elapsed / duration;
        } else {
            if (isDone()) {
                entity.setFrame(srcX, srcY);
                return;
            }
            cur.width = sliceWidth - sliceWidth * elapsed / duration;
        }
        entity.setFrame(srcX, srcY);

        cur.x += sliceWidth - cur.width;
        srcX += cur.x;
        srcY += cur.y;

        Painter.setColor(color);
        for (int i = count - 1; i >= 0; --i) {
            Painter.fillRectGuarded(srcX, srcY, cur.width, cur.height);
            srcX += sliceWidth;
        }
    }


    public void setBlindGrid(boolean reverse, int color, int count, int secondCount, int duration) {
        initialize(2, duration);
        this.reverse = reverse;
        this.count = count;
        this.secondCount = secondCount;
        this.color = color;
    }

    /**
     * ブラインド（グリッド）効果
     * 縦横同時にスライド
     */
    private void applyBlindGrid(Sprite entity, int srcX, int srcY) {
        Rect cur = frameOf(entity);
        // Here setFrame runs before the done check, so it is also called when a finished forward
        // pass then covers the frame, and twice on a finished reverse pass.
        entity.setFrame(srcX, srcY);
        int sliceWidth = cur.width / count;

        if (!reverse) {
            if (isDone()) {
                Painter.setColor(color);
                Painter.fillRectGuarded(srcX + cur.x, srcY + cur.y, cur.width, cur.height);
                return;
            }
            cur.width = sliceWidth * elapsed / duration;
        } else {
            if (isDone()) {
                entity.setFrame(srcX, srcY);
                return;
            }
            cur.width = sliceWidth - sliceWidth * elapsed / duration;
        }

        // Columns come first, right-aligned in each of count slices, then rows across secondCount
        // slices, both with the same progress, so the covered area grows in both directions at
        // once.
        cur.x += sliceWidth - cur.width;
        int dstX = srcX + cur.x;

        Painter.setColor(color);
        for (int i = count - 1; i >= 0; --i) {
            Painter.fillRectGuarded(dstX, srcY + cur.y, cur.width, cur.height);
            dstX += sliceWidth;
        }

        // Rows use secondCount slices of the frame height; e.g. height 100 with 5 rows gives
        // slices of 20, and at a quarter of the time, bands of 5 start 15 below each slice top.
        Rect rDst = frameOf(entity);
        int sliceHeight = rDst.height / secondCount;

        if (!reverse) {
            rDst.height = sliceHeight * elapsed / duration;
        } else {
            rDst.height = sliceHeight - sliceHeight * elapsed / duration;
        }

        rDst.y += sliceHeight - rDst.height;
        int dstY = srcY;
        dstY += rDst.y;

        for (int i = secondCount - 1; i >= 0; --i) {
            Painter.fillRectGuarded(srcX + rDst.x, dstY, rDst.width, rDst.height);
            dstY += sliceHeight;
        }
    }

    public void setBlindH(boolean reverse, int color, int count, int duration) {
        initialize(0, duration);
        this.reverse = reverse;
        this.count = count;
        this.color = color;
    }

    /**
     * フェード効果
     * 塗りつぶしの不透明度を変化させる
     */
    private void applyFade(Sprite entity, int srcX, int srcY) {
        Rect cur = frameOf(entity);
        int alpha;

        if (!reverse) {
            // Forward alpha rises from 0 to 255 and reverse falls from 255 to 0; e.g. elapsed 5 of
            // 20 gives 63 forward and 192 in reverse.
            alpha = 255 * elapsed / duration;
        } else {
            alpha = 255 - 255 * elapsed / duration;
        }
        entity.setFrame(srcX, srcY);

        // The fill is drawn only when Painter.getMode() is not 0; otherwise only setFrame runs.
        // alpha goes to Painter.noop before the fill, and Painter.noopVoid follows it.
        if (0 != Painter.getMode()) {
            Painter.setColor(color);
            Painter.noop(alpha);
            Painter.fillRectGuarded(srcX + cur.x, srcY + cur.y, cur.width, cur.height);
            Painter.noopVoid();
        }
    }
}
