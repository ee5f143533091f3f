/**
 * Visual transition effects applied when drawing a sprite.
 * <p>
 * Slide, blind, cross-line, quake and fade effects.
 * </p>
 */
public class ScreenEffect extends Effect {
  /**
   * Effect type codes. The constructor, applyTo and renderSlide compare against them, and each
   * value is also the index of its name in effectNames, so the two lists must stay in the same
   * order.
   */
  public static final int SLIDE_LEFT = 0;
  public static final int SLIDE_RIGHT = 1;
  public static final int SLIDE_TOP = 2;
  public static final int SLIDE_BOTTOM = 3;
  public static final int BLIND_H = 4;
  public static final int BLIND_V = 5;
  public static final int BLIND_GRID = 6;
  public static final int CROSSLINE_H = 7;
  public static final int CROSSLINE_V = 8;
  public static final int QUAKE = 9;
  public static final int BREAK_DOWN = 10;
  public static final int FADE = 11;

  /**
   * Zero-terminated byte names, one for each type code in the same order, returned by getNames.
   */
  public static byte[][] effectNames = {
      "SLIDECLIP_L\0".getBytes(),
      "SLIDECLIP_R\0".getBytes(),
      "SLIDECLIP_T\0".getBytes(),
      "SLIDECLIP_B\0".getBytes(),

      "BLIND_H\0".getBytes(),
      "BLIND_V\0".getBytes(),

      "BLIND_GRID\0".getBytes(),

      "CROSSLINE_H\0".getBytes(),
      "CROSSLINE_V\0".getBytes(),

      "QUAKE\0".getBytes(),

      "BREAK_DOWN\0".getBytes(),

      "FADE\0".getBytes(),
  };

  /**
   * Sets the direction of the slide, blind, cross-line and fade effects: false runs from the full
   * sprite down to nothing, true from nothing up to the full sprite. Once done, the blind,
   * cross-line and fade renderers draw the whole sprite for a reversed effect and nothing for a
   * forward one.
   */
  private boolean reverse;
  /**
   * Slice count for BLIND_H and BLIND_V, column count for BLIND_GRID (with rowCount as its rows),
   * and shake offset for QUAKE.
   */
  private int sliceCount;
  private int rowCount;
  private int[][] grid;

  @Override
  public int getBaseIndex() {
    return kindScreen;
  }

  @Override
  public byte[][] getNames() {
    return effectNames;
  }

  ScreenEffect() {
    // Package-private no-arg constructor
  }

  /**
   * Only the low 16 bits of transitionType pick the effect. BLIND_H, BLIND_V and QUAKE read
   * extra[0], and BLIND_GRID reads extra[0] and extra[1], each cast to Integer, so extra must hold
   * that many boxed ints. The other types ignore extra, and a type without a case here runs no
   * setup method.
   */
  ScreenEffect(final int transitionType, final boolean reverseAnim, final int durationMs,
               final Object[] extra) {
    switch (transitionType & 0xFFFF) {
      case SLIDE_LEFT:
      case SLIDE_RIGHT:
      case SLIDE_TOP:
      case SLIDE_BOTTOM:
        setupSlide(transitionType & 0xFFFF, reverseAnim, durationMs);
        break;
      case BLIND_H:
        setupBlindH(reverseAnim, (Integer)extra[0], durationMs);
        break;
      case BLIND_V:
        setupBlindV(reverseAnim, (Integer)extra[0], durationMs);
        break;
      case BLIND_GRID:
        setupBlindGrid(reverseAnim, (Integer)extra[0], (Integer)extra[1], durationMs);
        break;
      case CROSSLINE_H:
        setupCrossLineH(reverseAnim, durationMs);
        break;
      case CROSSLINE_V:
        setupCrossLineV(reverseAnim, durationMs);
        break;
      case QUAKE:
        setupQuake(reverseAnim, (Integer)extra[0], durationMs);
        break;
      case FADE:
        setupFade(reverseAnim, durationMs);
        break;
    }
  }

  @Override
  public void finish() {
    // Nothing to clean up
  }

  @Override
  public void applyTo(final Sprite target, final int offsetX, final int offsetY) {
    // advance() is called once per draw, ahead of the renderer that reads elapsed and duration.
    // The switch compares startTime against the type codes, which are the same codes the setup
    // methods pass to initialize.
    advance();
    switch (startTime) {
      case SLIDE_LEFT:
      case SLIDE_RIGHT:
      case SLIDE_TOP:
      case SLIDE_BOTTOM:
        renderSlide(target, offsetX, offsetY);
        break;
      case BLIND_H:
        renderBlindH(target, offsetX, offsetY);
        break;
      case BLIND_V:
        renderBlindV(target, offsetX, offsetY);
        break;
      case BLIND_GRID:
        renderBlindGrid(target, offsetX, offsetY);
        break;
      case CROSSLINE_H:
        renderCrossLineH(target, offsetX, offsetY);
        break;
      case CROSSLINE_V:
        renderCrossLineV(target, offsetX, offsetY);
        break;
      case QUAKE:
        renderQuake(target, offsetX, offsetY);
        break;
      case FADE:
        renderFade(target, offsetX, offsetY);
        break;
    }
  }

  /** Initializes a slide transition. */
  public void setupSlide(final int direction, final boolean reverseAnim, final int durationMs) {
    initialize(direction, durationMs);
    this.reverse = reverseAnim;
  }

  /** Renders one frame of a slide wipe transition. */
  public void renderSlide(final Sprite target, final int originX, final int originY) {
    // The frame's on-screen corner is saved in frameX and frameY before x and y are zeroed, so the
    // interpolation below works in frame-relative coordinates.
    Rect fullFrame = frameOf(target);
    final int frameX = originX + fullFrame.x;
    final int frameY = originY + fullFrame.y;
    Rect start;

    switch (startTime) {
      case SLIDE_LEFT:
        fullFrame.x = 0;
        fullFrame.y = 0;
        start = new Rect(fullFrame);
        break;
      case SLIDE_RIGHT:
        fullFrame.x = 0;
        fullFrame.y = 0;
        start = new Rect(fullFrame);
        break;
      case SLIDE_TOP:
        fullFrame.x = 0;
        fullFrame.y = 0;
        start = new Rect(fullFrame);
        break;
      case SLIDE_BOTTOM:
        fullFrame.x = 0;
        fullFrame.y = 0;
        start = new Rect(fullFrame);
        break;
      default:
        return;
    }

    // A non-reversed slide shrinks the clip from the full frame to zero along the slide axis. A
    // reversed slide grows it from zero to full. For RIGHT and BOTTOM the empty clip sits at the
    // far edge, so the sprite is cut from, or revealed towards, the near edge.
    if (!reverse) {
      switch (startTime) {
      case SLIDE_RIGHT:
        start.x = start.width;
      case SLIDE_LEFT:
        start.width = 0;
        break;
      case SLIDE_BOTTOM:
        start.y = start.height;
      case SLIDE_TOP:
        start.height = 0;
        break;
      }
    } else {
      switch (startTime & 0xFFFF) {
      case SLIDE_RIGHT:
        fullFrame.x = fullFrame.width;
      case SLIDE_LEFT:
        fullFrame.width = 0;
        break;
      case SLIDE_BOTTOM:
        fullFrame.y = fullFrame.height;
      case SLIDE_TOP:
        fullFrame.height = 0;
        break;
      }
    }

    // Each field moves from its fullFrame value toward its start value by elapsed/duration,
    // multiplying before dividing so integer division keeps the fraction. For a forward
    // SLIDE_RIGHT with width 100, elapsed 30 and duration 100: x = 0 + 100*30/100 = 30 and width =
    // 100 - 100*30/100 = 70, so columns 30 to 99 stay visible.
    fullFrame.x += (start.x - fullFrame.x) * elapsed / duration;
    fullFrame.y += (start.y - fullFrame.y) * elapsed / duration;
    fullFrame.width += (start.width - fullFrame.width) * elapsed / duration;
    fullFrame.height += (start.height - fullFrame.height) * elapsed / duration;
    // The clip rectangle is relative to the frame until this point; adding the frame's corner on
    // screen puts it in screen coordinates.
    fullFrame.x += frameX;
    fullFrame.y += frameY;

    // The clip is set only around the single setFrame call and reset right after it, so only this
    // draw is clipped.
    Painter.setClipRect(fullFrame.x, fullFrame.y, fullFrame.width, fullFrame.height);
    target.setFrame(originX, originY);
    Painter.resetClip();
  }

  /** Initialize horizontal blinds transition with specified segment count. */
  public void setupBlindH(final boolean reverseAnim, final int segments, final int durationMs) {
    initialize(BLIND_H, durationMs);
    reverse = reverseAnim;
    sliceCount = segments;
  }

  /** Render horizontal blind slices across the surface. */
  private void renderBlindH(final Sprite target, final int originX, final int originY) {
    Rect fullFrame = frameOf(target);
    // Each band is height / sliceCount rows, rounded down, so sliceCount must be positive.
    int segmentHeight = fullFrame.height / sliceCount;

    if (!reverse) {
      if (isDone()) {
        return;
      }
      // The visible part of each band shrinks linearly. With segmentHeight 20, elapsed 25 and
      // duration 100 it is 20 - 20*25/100 = 15 rows.
      fullFrame.height = segmentHeight - segmentHeight * elapsed / duration;
    } else {
      if (isDone()) {
        target.setFrame(originX, originY);
        return;
      }
      fullFrame.height = segmentHeight * elapsed / duration;
    }

    // Moving y down by the hidden amount keeps the visible rows at the bottom of each band. In the
    // example above y moves down 5, so rows 5 to 19 of every band show.
    fullFrame.y += segmentHeight - fullFrame.height;
    int destX = originX + fullFrame.x;
    int destY = originY + fullFrame.y;
    // The source rectangle and the destination both step down one band per pass, so each of the
    // sliceCount slices lands where it sits in the full sprite.
    for (int i = sliceCount - 1; i >= 0; i--) {
      target.setFrameWith(destX, destY, fullFrame);
      fullFrame.y += segmentHeight;
      destY += segmentHeight;
    }
  }

  /** Initialize vertical blinds transition with specified segment count. */
  public void setupBlindV(final boolean reverseAnim, final int segments, final int durationMs) {
    initialize(BLIND_V, durationMs);
    reverse = reverseAnim;
    sliceCount = segments;
  }

  /** Render vertical blind slices across the surface. */
  private void renderBlindV(final Sprite target, final int originX, final int originY) {
    Rect fullFrame = frameOf(target);
    // The same scheme as renderBlindH, turned to columns: each band is width / sliceCount wide and
    // shows its right-hand part.
    int segmentWidth = fullFrame.width / sliceCount;

    if (!reverse) {
      if (isDone()) {
        return;
      }
      fullFrame.width = segmentWidth - segmentWidth * elapsed / duration;
    } else {
      if (isDone()) {
        target.setFrame(originX, originY);
        return;
      }
      fullFrame.width = segmentWidth * elapsed / duration;
    }

    fullFrame.x += segmentWidth - fullFrame.width;
    int destX = originX + fullFrame.x;
    int destY = originY + fullFrame.y;
    for (int i = sliceCount - 1; i >= 0; i--) {
      target.setFrameWith(destX, destY, fullFrame);
      fullFrame.x += segmentWidth;
      destX += segmentWidth;
    }
  }

  /** Initialize blind grid transition with specified row/column counts. */
  public void setupBlindGrid(final boolean reverseAnim, final int columnCount, final int rows,
                             final int durationMs) {
    initialize(BLIND_GRID, durationMs);
    reverse = reverseAnim;
    sliceCount = columnCount;
    rowCount = rows;
  }

  /** Render a grid of blind tiles that shrink or grow together. */
  private void renderBlindGrid(final Sprite target, final int originX, final int originY) {
    Rect fullFrame = frameOf(target);
    Rect tileRect = new Rect();
    // Each cell is width / columns by height / rows. Both sides of a tile scale by the same
    // elapsed/duration fraction, and tileRect keeps that size while its position steps across.
    int stepX = fullFrame.width / sliceCount;
    int stepY = fullFrame.height / rowCount;

    if (!reverse) {
      if (isDone()) {
        return;
      }
      fullFrame.width = stepX - stepX * elapsed / duration;
      fullFrame.height = stepY - stepY * elapsed / duration;
    } else {
      if (isDone()) {
        target.setFrame(originX, originY);
        return;
      }
      fullFrame.width = stepX * elapsed / duration;
      fullFrame.height = stepY * elapsed / duration;
    }

    // Each tile shows the bottom-right part of its cell, as the single-axis blinds do.
    fullFrame.x += stepX - fullFrame.width;
    fullFrame.y += stepY - fullFrame.height;
    int destX = originX + fullFrame.x;
    int destY = originY + fullFrame.y;
    tileRect.width = fullFrame.width;
    tileRect.height = fullFrame.height;
    for (int row = rowCount - 1; row >= 0; row--) {
      // The column position restarts at every row; only fullFrame.y and destY carry over from one
      // row to the next.
      tileRect.x = fullFrame.x;
      tileRect.y = fullFrame.y;
      int itemX = destX;
      for (int col = sliceCount - 1; col >= 0; col--) {
        target.setFrameWith(itemX, destY, tileRect);
        tileRect.x += stepX;
        itemX += stepX;
      }
      fullFrame.y += stepY;
      destY += stepY;
    }
  }

  /** Initialize horizontal cross-line (interlaced scan) effect. */
  public void setupCrossLineH(final boolean reverseAnim, final int durationMs) {
    initialize(CROSSLINE_H, durationMs);
    reverse = reverseAnim;
  }

  /** Draws alternating one-pixel rows from the top and bottom edges. */
  private void renderCrossLineH(final Sprite target, final int originX, final int originY) {
    Rect fullFrame = frameOf(target);
    Rect revealFrame = new Rect(fullFrame);
    int remainingHeight;

    if (!reverse) {
      if (isDone()) {
        return;
      }
      // remainingHeight is how many rows each scan covers. It falls from the full height to zero
      // when forward and rises when reversed.
      remainingHeight = fullFrame.height - fullFrame.height * elapsed / duration;
    } else {
      if (isDone()) {
        target.setFrame(originX, originY);
        return;
      }
      remainingHeight = fullFrame.height * elapsed / duration;
    }

    int scanX = originX + fullFrame.x;
    int scanY = originY + fullFrame.y;
    // fullFrame becomes a one-row rectangle at the top and revealFrame a one-row rectangle at the
    // bottom, with scanY and reverseY as their screen rows.
    fullFrame.height = 1;
    int reverseY = scanY + revealFrame.height - 1;
    revealFrame.y += revealFrame.height - 1;
    revealFrame.height = 1;
    // Each pass draws the top row only if its source y is even and the bottom row only if its
    // source y is odd, then moves both scans inward. With a frame at y 0, height 10 and
    // remainingHeight 4, rows 0 and 2 come from the top and rows 9 and 7 from the bottom. At full
    // height the two scans together cover every row.
    for (int i = 0; i < remainingHeight; i++) {
      if (0 == (fullFrame.y & 1)) {
        target.setFrameWith(scanX, scanY, fullFrame);
      }
      if (0 != (revealFrame.y & 1)) {
        target.setFrameWith(scanX, reverseY, revealFrame);
      }
      fullFrame.y++;
      scanY++;
      revealFrame.y--;
      reverseY--;
    }
  }

  /** Initialize vertical cross-line (interlaced scan) effect. */
  public void setupCrossLineV(final boolean reverseAnim, final int durationMs) {
    initialize(CROSSLINE_V, durationMs);
    reverse = reverseAnim;
  }

  /** Draws alternating one-pixel columns from the left and right edges. */
  private void renderCrossLineV(final Sprite target, final int originX, final int originY) {
    // The column version of renderCrossLineH: even source columns are scanned in from the left
    // edge and odd ones from the right edge.
    Rect fullFrame = frameOf(target);
    Rect revealFrame = new Rect(fullFrame);
    int remainingWidth;

    if (!reverse) {
      if (isDone()) {
        return;
      }
      remainingWidth = fullFrame.width - fullFrame.width * elapsed / duration;
    } else {
      if (isDone()) {
        target.setFrame(originX, originY);
        return;
      }
      remainingWidth = fullFrame.width * elapsed / duration;
    }

    int scanX = originX + fullFrame.x;
    int scanY = originY + fullFrame.y;
    fullFrame.width = 1;
    int reverseX = scanX + revealFrame.width - 1;
    revealFrame.x += revealFrame.width - 1;
    revealFrame.width = 1;
    for (int i = 0; i < remainingWidth; i++) {
      if (0 == (fullFrame.x & 1)) {
        target.setFrameWith(scanX, scanY, fullFrame);
      }
      if (0 != (revealFrame.x & 1)) {
        target.setFrameWith(reverseX, scanY, revealFrame);
      }
      fullFrame.x++;
      scanX++;
      revealFrame.x--;
      reverseX--;
    }
  }

  /** Initialize quake (earthquake screen shake) effect. */
  public void setupQuake(final boolean reverseAnim, final int shakeIntensity, final int durationMs) {
    initialize(QUAKE, durationMs);
    sliceCount = shakeIntensity;
    reverse = reverseAnim;
  }

  /** Render randomized screen shake with configurable intensity. */
  private void renderQuake(final Sprite target, final int originX, final int originY) {
    // Only the low four bits of the random value matter. Bits 0-1 pick the x shift and bits 2-3
    // the y shift, where 1 adds sliceCount, 2 subtracts it, and 0 or 3 leave that axis alone. For
    // flags 6 (binary 0110), x moves by -sliceCount and y by +sliceCount.
    int flags = RandomGenerator.absoluteValue(RandomGenerator.nextInt()) & 255;
    int finalX = originX;
    int finalY = originY;

    switch (flags & 3) {
      case 1:
        finalX += sliceCount;
        break;
      case 2:
        finalX -= sliceCount;
        break;
    }

    switch (flags >> 2 & 3) {
      case 1:
        finalY += sliceCount;
        break;
      case 2:
        finalY -= sliceCount;
        break;
    }

    target.setFrame(finalX, finalY);
  }

  /** Initialize fade-in or fade-out transition effect. */
  public void setupFade(final boolean reverseAnim, final int durationMs) {
    // When Painter.getMode() is 0, the fade is set up as CROSSLINE_H instead, so applyTo renders
    // scan lines.
    if (0 == Painter.getMode()) {
      setupCrossLineH(reverseAnim, durationMs);
      return;
    }
    initialize(FADE, durationMs);
    reverse = reverseAnim;
  }

  /** Draws the sprite with an opacity derived from the elapsed time. */
  private void renderFade(final Sprite target, final int originX, final int originY) {
    int opacity;
    if (!reverse) {
      if (isDone()) {
        return;
      }
      // Opacity runs from 255 down to 0 when forward and from 0 up to 255 when reversed. At
      // elapsed 40 of duration 100, the forward value is 255 - 255*40/100 = 153.
      opacity = 255 - 255 * elapsed / duration;
    } else {
      if (isDone()) {
        target.setFrame(originX, originY);
        return;
      }
      opacity = 255 * elapsed / duration;
    }

    // The sprite is drawn between Painter.noop(opacity) and Painter.noopVoid(); in mode 0 this
    // renderer draws nothing.
    if (0 != Painter.getMode()) {
      Painter.noop(opacity);
      target.setFrame(originX, originY);
      Painter.noopVoid();
    }
  }
}
