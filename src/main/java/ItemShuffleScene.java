/**
 * Runs a timed tile-rotation minigame on a 5x5 board. isFinished steps a state machine through
 * fade-in, title, shuffle, reveal, play, swap, match, result and end, and onTick draws the frame
 * for the current screenState. Both paths share static fields, so layout must run first to load
 * textures, size the arrays and set requiredCount for the variant. During play the player rotates
 * a 2x2 block clockwise, and countCompleteLines checks rows, columns and both diagonals. Each
 * completed line credits the item kind mapped to its tile value into collectedCounts, and then the
 * board is reshuffled; once advanceTimer reports expiry, the result and end screens list what was
 * collected and computeScore turns it into a score.
 */
class ItemShuffleScene extends TimedUiScreen {
  /**
   * Rows are chosen by itemCount (0 to 2) and columns by item kind 0 to 10, in the same order as
   * itemIcons. Totals are sums of price times collected count, and the score uses a tenth of that
   * sum.
   */
  public static int[][] itemPrices = {
    {123000, 40000, 36000, 165000, 90000, 53000, 25000, 100000, 74000, 135000, 1000},
    {245000, 80000, 72000, 330000, 180000, 105000, 50000, 200000, 150000, 270000, 5000},
    {380000, 120000, 108000, 500000, 264000, 160000, 75000, 300000, 230000, 400000, 30000}
  };

  private static int cellWidth;
  private static int cellHeight;
  /**
   * Tile values in row-major order, at index row * boardSize + col. shuffleBoard fills it with at
   * most boardSize distinct values, so each value is a valid index into slotFrames and
   * cellItemKinds.
   */
  private static int[] board;
  private static int boardSize;
  /**
   * Maps each tile value to an item kind 0..10. shuffleBoard redraws it on every shuffle, so the
   * same tile can credit a different item after a reshuffle.
   */
  private static int[] cellItemKinds;
  private static ImageHolder panelImage;
  private static ImageHolder panelFrameImage;
  private static SpriteRegion[] slotFrames;
  private static ImageHolder[] itemIcons;
  private static ImageHolder fontImage;

  /**
   * Top-left board index of the block being rotated. It is copied from cursor when the confirm
   * press starts STATE_SWAP, so cursor moves during the rotation change neither the swap nor its
   * drawing.
   */
  private static int swapOrigin;
  /**
   * Board index of the top-left cell of the highlighted 2x2 block. handleInput keeps its column
   * and row within 0..boardSize-2, so the cells at +1, +boardSize and +boardSize+1 always exist.
   */
  private static int cursor;

  /**
   * stateTimer adds up GameScreen.getFrameDelay values since the current state began, and
   * stateDuration is how long that state's tick waits. Each transition resets the timer to zero
   * and sets the next duration.
   */
  protected static int stateTimer;
  protected static int stateDuration;
  /**
   * Brightness ramp for the cursor outline, advanced by drawCursor on every call.
   */
  protected static int pulseLevel;
  protected static int pulseDir;

  private static int variant;
  /**
   * For KIND_PICK, holds the tile values still to be matched, with -1 marking a cleared slot.
   * isGoalMet and drawHud read its first requiredCount entries.
   */
  private static int[] slotAssignments;

  /**
   * Set by layout from the variant. For the counting variants it is the number of lines to
   * complete; for KIND_PICK it is the number of slotAssignments entries.
   */
  private static int requiredCount;
  /**
   * pendingCounts holds, per item kind, the lines found by the latest countCompleteLines call.
   * tickMatch adds them into collectedCounts, which keeps the running totals for the game.
   */
  private static int[] pendingCounts;
  private static int[] collectedCounts;
  /**
   * One flag per line: indexes 0..boardSize-1 are rows and boardSize..2*boardSize-1 are columns.
   * Index 2*boardSize is the diagonal from board[0] and 2*boardSize+1 the one from
   * board[boardSize-1], which gives 12 entries for boardSize 5.
   */
  private static int[] lineFlags;

  /**
   * States ticked by isFinished and drawn by onTick. STATE_IDLE and STATE_SHUFFLE have no drawing
   * of their own and fall to onTick's default frame.
   */
  public static final int STATE_IDLE = 0;
  public static final int STATE_FADE_IN = 1;
  public static final int STATE_TITLE = 2;
  public static final int STATE_SHUFFLE = 3;
  public static final int STATE_REVEAL = 4;
  public static final int STATE_PLAY = 5;
  public static final int STATE_SWAP = 6;
  public static final int STATE_MATCH = 7;
  public static final int STATE_RESULT = 8;
  public static final int STATE_END = 9;

  public static final int SIZE_SMALL = 0;
  public static final int SIZE_MEDIUM = 1;
  public static final int SIZE_LARGE = 2;
  public static final int LEVEL_EASY = 0;
  public static final int LEVEL_NORMAL = 1;
  public static final int LEVEL_HARD = 2;
  
  /**
   * Values for variant. The first three count completed lines and KIND_PICK needs set tile values
   * cleared. KIND_BONUS gets a requiredCount and slotAssignments, but isGoalMet returns 0 for it.
   */
  public static final int KIND_BASIC = 0;
  public static final int KIND_WIDE = 1;
  public static final int KIND_DEEP = 2;
  public static final int KIND_PICK = 3;
  public static final int KIND_BONUS = 4;

  public static final int PRIZE_TIER_0 = 0;
  public static final int PRIZE_TIER_1 = 1;
  public static final int PRIZE_TIER_2 = 2;
  public static final int PRIZE_TIER_3 = 3;
  public static final int PRIZE_TIER_4 = 4;

  /**
   * cardFrame is the 28x28 source area of a cell background; iconFrame is the 24x24 icon area
   * drawn inside drawItemCell's border.
   */
  public static Rect cardFrame = new Rect(0, 0, 28, 28);
  public static Rect iconFrame = new Rect(0, 0, 24, 24);

  /**
   * Resets to STATE_FADE_IN with a 1000 duration, loads every texture, allocates the board and
   * counters, sets the per-variant goal and then calls start. It must run before isFinished or
   * onTick, since both read what it creates. itemCount selects both a price row and the number of
   * tile types.
   */
  public void layout(int itemCount, int variant, int state) {
    stateTimer = 0;
    stateDuration = 1000;
    screenState = STATE_FADE_IN;
    cursor = 0;
    this.itemCount = itemCount;
    this.variant = variant;
    running = true;

    panelImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("UI_PANEL")));
    panelFrameImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("UI_PANELFRAME")));
    // One sprite region per tile value 0..4, indexed by drawSlot and, for KIND_PICK slots, by
    // drawHud.
    slotFrames = new SpriteRegion[5];
    slotFrames[0] = new SpriteRegion(0, 0, 15, 18, -7, -5);
    slotFrames[1] = new SpriteRegion(15, 0, 20, 20, -4, -4);
    slotFrames[2] = new SpriteRegion(35, 0, 19, 17, -4, -6);
    slotFrames[3] = new SpriteRegion(54, 0, 18, 19, -5, -5);
    slotFrames[4] = new SpriteRegion(72, 0, 20, 17, -4, -5);

    // Indexed by item kind, matching the columns of itemPrices and the values stored in
    // cellItemKinds.
    itemIcons = new ImageHolder[11];
    itemIcons[0] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMPC")));
    itemIcons[1] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMCAM")));
    itemIcons[2] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMAUDIO")));
    itemIcons[3] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMKIMONO")));
    itemIcons[4] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMPENDANT")));
    itemIcons[5] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMGLASS")));
    itemIcons[6] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMCLOCK")));
    itemIcons[7] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMLIQUOR")));
    itemIcons[8] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMBAG")));
    itemIcons[9] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMGOLF")));
    itemIcons[10] = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_ITEMCATALOGUE")));

    fontImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("GM_FONT")));

    boardSize = 5;
    cellWidth = 30;
    cellHeight = 30;

    board = new int[boardSize * boardSize];
    cellItemKinds = new int[boardSize];

    pulseLevel = 0;
    pulseDir = 1;

    pendingCounts = new int[11];
    collectedCounts = new int[11];

    for (int i = 0; i < 11; i++) {
      pendingCounts[i] = 0;
      collectedCounts[i] = 0;
    }

    // The two entries beyond the rows and columns hold the two diagonals.
    lineFlags = new int[boardSize + boardSize + 2];

    for (int i = 0; i < boardSize + boardSize + 2; i++) {
      lineFlags[i] = 0;
    }

    // KIND_PICK starts with slots that expect tile values 0, 1 and 2. KIND_BONUS's five slots
    // start at zero.
    switch (this.variant) {
      case KIND_BASIC:
        requiredCount = 3;
        break;
      case KIND_WIDE:
        requiredCount = 5;
        break;
      case KIND_DEEP:
        requiredCount = 7;
        break;
      case KIND_PICK:
        requiredCount = 3;
        slotAssignments = new int[3];
        slotAssignments[0] = 0;
        slotAssignments[1] = 1;
        slotAssignments[2] = 2;
        break;
      case KIND_BONUS:
        requiredCount = 5;
        slotAssignments = new int[5];
        break;
    }

    start(state);
  }

  /**
   * Releases the textures that layout loaded and clears running before stop. The image fields are
   * nulled here, so layout must run again before any drawing.
   */
  public void onEnter() {
    TextureManager.release(panelImage);
    panelImage = null;
    TextureManager.release(panelFrameImage);
    panelFrameImage = null;

    for (int i = 0; i < 11; i++) {
      TextureManager.release(itemIcons[i]);
      itemIcons[i] = null;
    }

    TextureManager.release(fontImage);
    itemIcons = null;

    running = false;
    stop();
  }

  /**
   * Pads amounts to a similar width. Below 1000 the amount gets eight leading spaces; below
   * 1000000 it splits into thousands and remainder, so 45000 passes 45 and 0. Larger amounts split
   * into three groups, so 1234567 passes 1, 234 and 567. Negative amounts take the first branch.
   */
  public String formatYen(int amount) {
    if (1000 > amount) {
      return new StringBuffer().append("        ").append(amount).append("元").toString();
    }

    // Output buffer for CStrings.format, which CStrings.fromCString turns back into a String.
    byte[] buffer = new byte[256];

    if (1000000 > amount) {
      CStrings.format(buffer, CStrings.toCString("    %3d,%03d元"), new Object[] {new Integer(amount / 1000), new Integer(amount % 1000)});
    } else {
      CStrings.format(buffer, CStrings.toCString("%3d,%03d,%03d元"), new Object[] {new Integer(amount / 1000000), new Integer(amount / 1000 % 1000), new Integer(amount % 1000)});
    }

    return CStrings.fromCString(buffer);
  }

  /**
   * Mode 0 is the variant hint, 1 the progress line and 2 a fixed label. Mode 3 is the money line
   * using a tenth of the collected value, and mode 4 is the bonus or a fallback label. Any other
   * mode gives a single space.
   */
  public String getInfoText(int mode) {
    int count = 0;

    if (0 == mode) {
      return UiTextConstants.SELL_HINT_MESSAGES[variant];
    }

    if (1 == mode) {
      for (int i = 0; i < 11; i++) {
        if (0 != collectedCounts[i]) {
          count += collectedCounts[i];
        }
      }

      switch (variant) {
        case KIND_BASIC:
        case KIND_WIDE:
        case KIND_DEEP:
          // For example, requiredCount 5 with 2 collected lines gives remaining 3, which is placed
          // between labels 1 and 2. At zero or below, label 3 is shown instead.
          int remaining = requiredCount - count;
          if (0 < remaining) {
            return new StringBuffer().append(UiTextConstants.UI_TEXT_LABELS[1]).append(remaining).append(UiTextConstants.UI_TEXT_LABELS[2]).toString();
          }
          return UiTextConstants.UI_TEXT_LABELS[3];
        case KIND_PICK:
          int remaining2 = requiredCount - count;
          if (0 < remaining2) {
            return " ";
          }
          return UiTextConstants.UI_TEXT_LABELS[3];
        default:
          return " ";
      }
    } else if (2 == mode) {
      return UiTextConstants.UI_TEXT_LABELS[9];
    } else if (3 == mode) {
      int total = 0;

      for (int i = 0; i < 11; i++) {
        if (0 != collectedCounts[i]) {
          // Example: for itemCount 0, one kind-0 item and two kind-6 items give 123000 + 2 * 25000
          // = 173000, shown as formatYen(17300).
          total += itemPrices[itemCount][i] * collectedCounts[i];
        }
      }

      return new StringBuffer().append(UiTextConstants.UI_TEXT_LABELS[8]).append(formatYen(total / 10)).toString();
    } else if (4 == mode) {
      // These bonus amounts match the ones computeScore adds for the same itemCount.
      if (0 != isGoalMet()) {
        int bonus;
        switch (itemCount) {
          case 0:
            bonus = 30000;
            break;
          case 1:
            bonus = 50000;
            break;
          default:
            bonus = 70000;
            break;
        }
        return new StringBuffer().append(UiTextConstants.UI_TEXT_LABELS[10]).append(formatYen(bonus)).toString();
      }
      return UiTextConstants.UI_TEXT_LABELS[11];
    }

    return " ";
  }

  /**
   * Rebuilds pendingCounts and lineFlags from scratch and returns the number of complete lines, so
   * a cell on both a full row and a full column counts twice. shuffleBoard calls it to reject
   * boards that already have a line, and tickSwap calls it after each rotation.
   */
  public int countCompleteLines() {
    for (int i = 0; i < 11; i++) {
      pendingCounts[i] = 0;
    }

    int matchCount = 0;
    int diagLeft = 0;
    int diagRight = 0;

    for (int i2 = 0; i2 < boardSize + boardSize + 2; i2++) {
      lineFlags[i2] = 0;
    }

    // Because the board is square, one pass checks row `row` and column `row`, and the same index
    // also supplies the diagonal cells.
    for (int row = 0; row < boardSize; row++) {
      int rowMatch = 1;
      int colMatch = 1;
      int base = row * boardSize;

      // Counts the cells equal to the line's first cell; the count starts at 1 for that cell, so
      // boardSize means the whole line matches. For row 2, board[10] is compared with
      // board[11..14]; for column 2, board[2] is compared with board[7], board[12], board[17] and
      // board[22].
      for (int col = 1; col < boardSize; col++) {
        if (board[base] == board[base + col]) {
          rowMatch++;
        }

        if (board[row] == board[row + col * boardSize]) {
          colMatch++;
        }
      }

      if (rowMatch == boardSize) {
        lineFlags[row] = 1;
        // Credits the item kind mapped to the line's tile value, not the tile value itself.
        pendingCounts[cellItemKinds[board[base]]]++;
        matchCount++;
      }

      if (colMatch == boardSize) {
        lineFlags[boardSize + row] = 1;
        pendingCounts[cellItemKinds[board[row]]]++;
        matchCount++;
      }

      // Row 0 compares board[0] with itself, so a full diagonal reaches boardSize. The other check
      // compares board[boardSize-1] with cells such as board[8] when row is 1.
      if (board[0] == board[row * boardSize + row]) {
        diagLeft++;
      }

      if (board[boardSize - 1] == board[row * boardSize + (boardSize - 1 - row)]) {
        diagRight++;
      }
    }

    if (diagLeft == boardSize) {
      lineFlags[boardSize + boardSize] = 1;
      pendingCounts[cellItemKinds[board[0]]]++;
      matchCount++;
    }

    if (diagRight == boardSize) {
      lineFlags[boardSize + boardSize + 1] = 1;
      pendingCounts[cellItemKinds[board[boardSize - 1]]]++;
      matchCount++;
    }

    return matchCount;
  }

  /**
   * Runs one tick of the current state. It returns true only when tickWait enters STATE_END or
   * tickEnd finishes.
   */
  @Override
  public boolean isFinished() {
    switch (screenState) {
      case STATE_FADE_IN:
        return tickFadeIn();
      case STATE_TITLE:
        return tickHold();
      case STATE_SHUFFLE:
        shuffleBoard();
      // STATE_SHUFFLE falls through on purpose: shuffleBoard switches to STATE_REVEAL, and the
      // first reveal tick runs in the same frame.
      case STATE_REVEAL:
        tickReveal();
        return false;
      case STATE_PLAY:
      case STATE_SWAP:
        return handleInput();
      case STATE_MATCH:
        return tickMatch();
      case STATE_RESULT:
        return tickWait();
      case STATE_END:
        return tickEnd();
    }
    return false;
  }

  /**
   * After 1000 it moves to STATE_TITLE with a 3500 duration, which covers renderTitle's 3000
   * timeline plus a pause.
   */
  public boolean tickFadeIn() {
    stateTimer += GameScreen.getFrameDelay();
    if (stateTimer >= stateDuration) {
      stateTimer = 0;
      stateDuration = 3500;
      screenState = STATE_TITLE;
    }
    return false;
  }

  /**
   * Ends the title after 3500 and sets STATE_SHUFFLE; shuffleBoard then runs on the next
   * isFinished call.
   */
  public boolean tickHold() {
    stateTimer += GameScreen.getFrameDelay();
    if (stateTimer >= stateDuration) {
      stateTimer = 0;
      stateDuration = 500;
      screenState = STATE_SHUFFLE;
    }
    return false;
  }

  /**
   * Fills the board with tile values, shuffles until no line is complete, assigns distinct item
   * kinds and then enters STATE_REVEAL.
   */
  public boolean shuffleBoard() {
    int activeTypes;
    int repeatCount;
    int leftover;

    // itemCount 0 gives 3 types at 25 / 3 = 8 copies each, which fills 24 cells and leaves 1 cell
    // set to 0. itemCount 1 gives 4 types at 6 copies with 1 left over. The default is 5 types
    // times 5 copies, which fills all 25 cells.
    switch (itemCount) {
      case 0:
        activeTypes = boardSize - 2;
        repeatCount = boardSize * boardSize / activeTypes;
        leftover = boardSize * boardSize % activeTypes;
        break;
      case 1:
        activeTypes = boardSize - 1;
        repeatCount = boardSize * boardSize / activeTypes;
        leftover = boardSize * boardSize % activeTypes;
        break;
      default:
        activeTypes = boardSize;
        repeatCount = boardSize;
        leftover = 0;
        break;
    }

    int idx = 0;
    for (int row = 0; row < activeTypes; row++) {
      for (int col = 0; col < repeatCount; col++) {
        board[idx++] = row;
      }
    }

    if (0 != leftover) {
      while (leftover > 0) {
        board[idx++] = 0;
        leftover--;
      }
    }

    int total = boardSize * boardSize;

    // Each pass swaps every cell with a random cell, and passes repeat while any line is complete,
    // so play never starts with a finished line. The final check also leaves pendingCounts and
    // lineFlags zeroed.
    do {
      for (int i = 0; i < total; i++) {
        int j = RandomGenerator.absoluteValue(RandomGenerator.nextInt()) % total;
        int tmp = board[i];
        board[i] = board[j];
        board[j] = tmp;
      }
    } while (0 != countCompleteLines());

    // Draws a random kind 0..10 for each tile value. On a duplicate, i2 is decremented so the
    // loop's increment retries the same slot; with 11 kinds and at most 5 slots, an unused kind
    // always exists.
    for (int i2 = 0; i2 < boardSize; i2++) {
      cellItemKinds[i2] = RandomGenerator.absoluteValue(RandomGenerator.nextInt()) % 11;

      for (int dup = 0; dup < i2; dup++) {
        if (cellItemKinds[dup] == cellItemKinds[i2]) {
          i2--;
          break;
        }
      }
    }

    stateTimer = 0;
    stateDuration = 500;
    screenState = STATE_REVEAL;
    return false;
  }

  /**
   * Waits 500 while renderBoard slides the board in, then enters STATE_PLAY.
   */
  public boolean tickReveal() {
    stateTimer += GameScreen.getFrameDelay();
    if (stateTimer >= stateDuration) {
      stateTimer = 0;
      stateDuration = 500;
      screenState = STATE_PLAY;
    }
    return false;
  }

  /**
   * Serves both STATE_PLAY and STATE_SWAP. Cursor moves are accepted in both, but confirm and
   * timer expiry are handled only when tickSwap returns false.
   */
  public boolean handleInput() {
    // Called before any early return, so the game timer keeps advancing during a rotation.
    boolean timerExpired = advanceTimer();
    int keys = InputState.getPressedState();

    // Left and right exclude each other through else-if, as do up and down, so the cursor takes at
    // most one column step and one row step per frame. For example, cursor 3 (column 3) cannot
    // move right, since 3 equals boardSize-2.
    if (0 != (keys & InputState.BUTTON_LEFT)) {
      if (0 != cursor % boardSize) {
        cursor--;
      }
    } else if (0 != (keys & InputState.BUTTON_RIGHT)) {
      if (boardSize - 2 != cursor % boardSize) {
        cursor++;
      }
    }

    if (0 != (keys & InputState.BUTTON_UP)) {
      if (0 != cursor / boardSize) {
        cursor -= boardSize;
      }
    } else if (0 != (keys & InputState.BUTTON_DOWN)) {
      if (boardSize - 2 != cursor / boardSize) {
        cursor += boardSize;
      }
    }

    if (tickSwap()) {
      return false;
    }

    // swapOrigin copies the cursor here, so the rotation targets the block highlighted at the
    // moment of the press.
    if (0 != (keys & InputState.BUTTON_FIRE)) {
      stateTimer = 0;
      stateDuration = 500;
      screenState = STATE_SWAP;
      swapOrigin = cursor;
    }

    // Checked after the confirm press, so an expired timer overrides a swap requested in the same
    // frame and moves to STATE_RESULT with a 6000 duration.
    if (timerExpired) {
      stateTimer = 0;
      stateDuration = 6000;
      screenState = STATE_RESULT;
    }

    return false;
  }

  /**
   * Returns true while a rotation is running or when it ends in a match, which makes handleInput
   * skip the confirm and timer checks for that frame.
   */
  public boolean tickSwap() {
    if (STATE_SWAP != screenState) {
      return false;
    }

    stateTimer += GameScreen.getFrameDelay();
    if (stateTimer >= stateDuration) {
      // The block's corners; for example, swapOrigin 6 gives 6, 7, 11 and 12.
      int tl = swapOrigin;
      int tr = swapOrigin + 1;
      int bl = swapOrigin + boardSize;
      int br = swapOrigin + boardSize + 1;
      int tmp = board[tl];

      // Rotates the block clockwise: the bottom-left value moves to top-left, top-left to
      // top-right, top-right to bottom-right and bottom-right to bottom-left.
      board[tl] = board[bl];
      board[bl] = board[br];
      board[br] = board[tr];
      board[tr] = tmp;

      // No line means play resumes, and tickSwap returns false, so a confirm press in this frame
      // can start the next rotation. A line leads to STATE_MATCH and then a full reshuffle.
      if (0 == countCompleteLines()) {
        stateTimer = 0;
        stateDuration = 500;
        screenState = STATE_PLAY;
        return false;
      }

      // pendingCounts and lineFlags from the check above stay in place for renderClear and
      // tickMatch during the 3000 match pause.
      stateTimer = 0;
      stateDuration = 3000;
      screenState = STATE_MATCH;
    }
    return true;
  }

  /**
   * When the match pause ends, it moves pendingCounts into collectedCounts and sets STATE_SHUFFLE.
   * The board and lineFlags are read here, before shuffleBoard runs on the next tick and
   * overwrites both.
   */
  public boolean tickMatch() {
    stateTimer += GameScreen.getFrameDelay();
    if (stateTimer >= stateDuration) {
      stateTimer = 0;
      stateDuration = 500;
      screenState = STATE_SHUFFLE;

      for (int i = 0; i < 11; i++) {
        collectedCounts[i] += pendingCounts[i];
        pendingCounts[i] = 0;
      }

      // For KIND_PICK, a slot is set to -1 when its expected tile value equals a completed line's
      // tile value. Tile values are never negative, so a cleared slot cannot match again.
      switch (variant) {
        case KIND_PICK:
          for (int row = 0; row < boardSize; row++) {
            if (0 != lineFlags[row]) {
              int base = row * boardSize;
              for (int slot = 0; slot < requiredCount; slot++) {
                if (board[base] == slotAssignments[slot]) {
                  slotAssignments[slot] = -1;
                }
              }
            }

            if (0 != lineFlags[boardSize + row]) {
              int col = row;
              for (int slot = 0; slot < requiredCount; slot++) {
                if (board[col] == slotAssignments[slot]) {
                  slotAssignments[slot] = -1;
                }
              }
            }
          }

          // board[0] starts the main diagonal and board[boardSize-1] starts the other, so each
          // holds its diagonal's tile value.
          if (0 != lineFlags[boardSize + boardSize]) {
            int center = 0;
            for (int slot = 0; slot < requiredCount; slot++) {
              if (board[center] == slotAssignments[slot]) {
                slotAssignments[slot] = -1;
              }
            }
          }

          if (0 != lineFlags[boardSize + boardSize + 1]) {
            int row = boardSize - 1;
            for (int slot = 0; slot < requiredCount; slot++) {
              if (board[row] == slotAssignments[slot]) {
                slotAssignments[slot] = -1;
              }
            }
          }
          return false;
      }
    }

    return false;
  }

  /**
   * A confirm press before 6000 jumps the timer to the end. Once the end is reached the timer is
   * held there, and a later confirm press enters STATE_END with a 1000 duration and returns true.
   */
  public boolean tickWait() {
    int keys = InputState.getPressedState();
    stateTimer += GameScreen.getFrameDelay();

    if (stateTimer >= stateDuration) {
      stateTimer = stateDuration;
      if (0 != (keys & InputState.BUTTON_FIRE)) {
        screenState = STATE_END;
        stateTimer = 0;
        stateDuration = 1000;
        return true;
      }
    } else if (0 != (keys & InputState.BUTTON_FIRE)) {
      stateTimer = stateDuration;
    }

    return false;
  }

  /**
   * Returns true once the 1000 slide-out drawn by renderEnd has elapsed.
   */
  public boolean tickEnd() {
    stateTimer += GameScreen.getFrameDelay();
    if (stateTimer >= stateDuration) {
      stateTimer = 0;
      stateDuration = 0;
      return true;
    }
    return false;
  }

  /**
   * Clips drawing to 240x240, draws the frame for the current state and then resets the clip.
   */
  public void onTick() {
    Painter.setClipRect(0, 0, 240, 240);

    switch (screenState) {
      case STATE_FADE_IN:
        renderSlide();
        break;
      case STATE_TITLE:
        renderTitle();
        break;
      case STATE_REVEAL:
        renderBoard();
        break;
      case STATE_PLAY:
        renderBoardFull();
        break;
      case STATE_SWAP:
        renderSwap();
        break;
      case STATE_MATCH:
        renderClear();
        break;
      case STATE_RESULT:
        renderResult();
        break;
      case STATE_END:
        renderEnd();
        break;
      default:
        drawTileGrid(0, 0);
        drawTitleBar(getInfoText(0), 9, 7);
        drawTitleBar(" ", 9, 208);
        drawFrame(0, 0);
        break;
    }

    Painter.resetClip();
  }

  /**
   * xOff goes from 240 at the start of the fade-in to 0 at its end; for example, it is 120 at a
   * timer of 500 out of 1000.
   */
  public void renderSlide() {
    int xOff = 240 - 240 * stateTimer / stateDuration;

    drawTileGrid(xOff, 0);
    drawTitleBar(getInfoText(0), 9 + xOff, 7);
    drawHud(9 + xOff, 208);
    drawFrame(xOff, 0);
  }

  /**
   * The progress bar fills over the first 1000. Then the first fontImage sprite slides from x 480
   * to 120 by 1500, holds until 2500 and slides to -240 by 3000. It stays hidden until the state
   * ends at 3500.
   */
  public void renderTitle() {
    drawTileGrid(0, 0);
    drawTitleBar(getInfoText(0), 9, 7);
    drawHud(9, 208);

    if (1000 > stateTimer) {
      drawProgressBar(17, 183, getProgress() * stateTimer / 1000);
    } else {
      drawProgressBar(17, 183, getProgress());

      if (1500 > stateTimer) {
        int textX = 480 - 360 * (stateTimer - 1000) / 500;
        Painter.drawFrameAt(fontImage.getImage(), textX, 120, new SpriteRegion(0, 0, 169, 37, 84, 17));
      } else if (2500 > stateTimer) {
        Painter.drawFrameAt(fontImage.getImage(), 120, 120, new SpriteRegion(0, 0, 169, 37, 84, 17));
      } else if (3000 > stateTimer) {
        int textX = 120 - 360 * (stateTimer - 2500) / 500;
        Painter.drawFrameAt(fontImage.getImage(), textX, 120, new SpriteRegion(0, 0, 169, 37, 84, 17));
      }
    }

    drawFrame(0, 0);
  }

  /**
   * The board's left edge moves from 240 to 46, its play position, during the reveal; halfway
   * through it is 240 - 97 = 143.
   */
  public void renderBoard() {
    int startX = 240 - 194 * stateTimer / stateDuration;

    drawTileGrid(0, 0);
    drawTitleBar(getInfoText(0), 9, 7);
    drawHud(9, 208);

    int idx = 0;
    int y = 38;

    for (int row = 0; row < boardSize; row++) {
      int x = startX;
      for (int col = 0; col < boardSize; col++) {
        drawSlot(board[idx++], x, y);
        x += cellWidth;
      }
      y += cellHeight;
    }

    drawProgressBar(17, 183, getProgress());
    drawFrame(0, 0);
  }

  /**
   * The board's top-left cell is at (46, 38), and each cell advances by cellWidth and cellHeight.
   * drawCursor and renderSwap use the same origin.
   */
  public void renderBoardFull() {
    drawTileGrid(0, 0);
    drawTitleBar(getInfoText(0), 9, 7);
    drawHud(9, 208);

    int idx = 0;
    int y = 38;

    for (int row = 0; row < boardSize; row++) {
      int x = 46;
      for (int col = 0; col < boardSize; col++) {
        drawSlot(board[idx++], x, y);
        x += cellWidth;
      }
      y += cellHeight;
    }

    drawCursor(46, 38);
    drawProgressBar(17, 183, getProgress());
    drawFrame(0, 0);
  }

  /**
   * Draws every cell except the four in the rotating block, then draws those four around the
   * block's centre at an angle that grows with stateTimer.
   */
  private void renderSwap() {
    int tl = swapOrigin;
    int tr = swapOrigin + 1;
    int bl = swapOrigin + boardSize;
    int br = swapOrigin + boardSize + 1;

    drawTileGrid(0, 0);
    drawTitleBar(getInfoText(0), 9, 7);
    drawHud(9, 208);

    int idx = 0;
    int y = 38;

    for (int row = 0; row < boardSize; row++) {
      int x = 46;
      for (int col = 0; col < boardSize; col++) {
        if (idx == tl || idx == tr || idx == bl || idx == br) {
          idx++;
        } else {
          drawSlot(board[idx++], x, y);
        }
        x += cellWidth;
      }
      y += cellHeight;
    }

    int hw = cellWidth >> 1;
    // angle runs from 0 to 256 over stateDuration. The lookup results are multiplied and shifted
    // right by 12, so they are treated as fixed point with 4096 as one.
    int angle = (stateTimer << 8) / stateDuration;
    int sinVal = RandomGenerator.sinLookup(angle);
    int cosVal = RandomGenerator.cosLookup(angle);
    // Each corner is drawn at its offset (±hw, ±hw), rotated and added to srcX/srcY. Unrotated,
    // offset (-hw, -hw) gives 46 + cellWidth + col*cellWidth - 2*hw = 46 + col*cellWidth, the
    // top-left cell's position.
    int srcX = 46 + cellWidth + swapOrigin % boardSize * cellWidth - hw;
    int srcY = 38 + cellHeight + swapOrigin / boardSize * cellHeight - hw;

    drawSlot(board[tl], (-hw * cosVal + -hw * -sinVal >> 12) + srcX, (-hw * sinVal + -hw * cosVal >> 12) + srcY);
    drawSlot(board[tr], (hw * cosVal + -hw * -sinVal >> 12) + srcX, (hw * sinVal + -hw * cosVal >> 12) + srcY);
    drawSlot(board[br], (hw * cosVal + hw * -sinVal >> 12) + srcX, (hw * sinVal + hw * cosVal >> 12) + srcY);
    drawSlot(board[bl], (-hw * cosVal + hw * -sinVal >> 12) + srcX, (-hw * sinVal + hw * cosVal >> 12) + srcY);

    drawCursor(46, 38);
    drawProgressBar(17, 183, getProgress());
    drawFrame(0, 0);
  }

  /**
   * Draws a blank bar and then the variant's progress. Counting variants show the remaining count;
   * KIND_PICK shows the tile sprites still required, placed from x+186 leftward, 30 apart.
   * KIND_BONUS gets only the bar.
   */
  public void drawHud(int x, int y) {
    drawTitleBar(" ", x, y);

    int count = 0;
    for (int i = 0; i < 11; i++) {
      if (0 != collectedCounts[i]) {
        count += collectedCounts[i];
      }
    }

    switch (variant) {
      case KIND_BASIC:
      case KIND_WIDE:
      case KIND_DEEP:
        int remaining = requiredCount - count;
        if (0 < remaining) {
          Painter.drawTextAt(new StringBuffer().append(UiTextConstants.UI_TEXT_LABELS[1]).append(remaining).append(UiTextConstants.UI_TEXT_LABELS[2]).toString(), x + 180, y + 13, 10, 16777215);
        } else {
          Painter.drawTextAt(UiTextConstants.UI_TEXT_LABELS[3], x + 111, y + 13, 3, 16777215);
        }
        break;
      case KIND_PICK:
        if (0 == isGoalMet()) {
          Painter.drawTextAt(UiTextConstants.UI_TEXT_LABELS[2], x + 91, y + 13, 6, 16777215);
          for (int i = 0; i < requiredCount; i++) {
            if (-1 != slotAssignments[i]) {
              Painter.drawFrameAt(panelImage.getImage(), x + 186 - i * 30, y - 2, slotFrames[slotAssignments[i]]);
            }
          }
        } else {
          Painter.drawTextAt(UiTextConstants.UI_TEXT_LABELS[3], x + 111, y + 13, 3, 16777215);
        }
        break;
    }
  }

  /**
   * kind is a tile value 0..4 that indexes slotFrames, drawn over the cell background.
   */
  public void drawSlot(int kind, int x, int y) {
    Painter.drawImageAt(panelFrameImage.getImage(), x, y, cardFrame);
    Painter.drawFrameAt(panelImage.getImage(), x, y, slotFrames[kind]);
  }

  /**
   * kind is an item kind 0..10 that indexes itemIcons. It draws a 28x28 outline and a black inner
   * box, then the icon inset by 2.
   */
  public void drawItemCell(int kind, int x, int y) {
    Painter.setColor(9590576);
    Painter.drawRectSafe(x, y, 28, 28);
    Painter.setColor(0);
    Painter.drawRectSafe(x + 1, y + 1, 26, 26);
    Painter.drawImageAt(itemIcons[kind].getImage(), x + 2, y + 2, iconFrame);
  }

  /**
   * Runs once per frame in play, swap and match, so the pulse steps by 16 each frame. From 0 it
   * reaches 240, then 256 clamps to 255 and the direction flips. The 62x62 outline spans two
   * 30-pixel cells plus a margin, starting 2 pixels up and left of the cursor cell.
   */
  public void drawCursor(int x, int y) {
    pulseLevel += pulseDir * 16;

    if (255 <= pulseLevel) {
      pulseLevel = 255;
      pulseDir = -1;
    }

    if (0 >= pulseLevel) {
      pulseLevel = 0;
      pulseDir = 1;
    }

    int cx = x + (cursor % boardSize * cellWidth - 2);
    int cy = y + (cursor / boardSize * cellHeight - 2);

    Painter.setColorRgb(pulseLevel, 255, pulseLevel);
    Painter.drawRectSafe(cx, cy, 62, 62);
    Painter.drawRectSafe(cx + 1, cy + 1, 60, 60);
  }

  /**
   * Draws the board, then covers each completed line with its item kind's icon, following the
   * lineFlags layout. After 1500 it lists the name and price of each credited kind.
   */
  private void renderClear() {
    renderBoardFull();

    for (int row = 0; row < boardSize; row++) {
      if (0 != lineFlags[row]) {
        int base = row * boardSize;
        int x = 46;
        int y = 38 + cellHeight * row;
        for (int col = 0; col < boardSize; col++) {
          drawItemCell(cellItemKinds[board[base]], x, y);
          x += cellWidth;
        }
      }

      if (0 != lineFlags[boardSize + row]) {
        int col = row;
        int x = 46 + cellWidth * row;
        int y = 38;
        for (int r = 0; r < boardSize; r++) {
          drawItemCell(cellItemKinds[board[col]], x, y);
          y += cellHeight;
        }
      }
    }

    if (0 != lineFlags[boardSize + boardSize]) {
      int base = 0;
      int x = 46;
      int y = 38;
      for (int i = 0; i < boardSize; i++) {
        drawItemCell(cellItemKinds[board[base]], x, y);
        x += cellWidth;
        y += cellHeight;
      }
    }

    if (0 != lineFlags[boardSize + boardSize + 1]) {
      int base = boardSize - 1;
      int x = 46 + cellWidth * base;
      int y = 38;
      for (int i = 0; i < boardSize; i++) {
        drawItemCell(cellItemKinds[board[base]], x, y);
        x -= cellWidth;
        y += cellHeight;
      }
    }

    // STATE_MATCH is entered only after a line is found, so at least one pendingCounts entry is
    // positive and lineCount is at least one. With two or more, the first two go to drawDualLabel.
    if (1500 < stateTimer) {
      String[] lines = new String[4];
      int lineCount = 0;
      for (int i = 0; i < 4; i++) {
        lines[i] = " ";
      }

      int yPos = 100;
      Painter.setColor(16777215);

      for (int i = 0; i < 11; i++) {
        if (0 < pendingCounts[i]) {
          lines[lineCount] = new StringBuffer().append(UiTextConstants.SHOP_ITEM_NAMES[itemCount][i]).append(formatYen(itemPrices[itemCount][i])).toString();
          lineCount++;
          yPos += 20;
        }
      }

      if (1 == lineCount) {
        drawTitleBar(lines[0], 9, 106);
      } else {
        drawDualLabel(lines[0], lines[1], 9, 100);
      }
    }
  }

  /**
   * For the first 2500, shows the board while the second fontImage sprite slides in from 240 to
   * 120 by 500, holds until 1500 and slides to 0 by 2000. From 2500 on, it lists each collected
   * kind with its count, the total, and the money and bonus lines.
   */
  public void renderResult() {
    new Rect(0, 0, 14, 136);

    if (2500 <= stateTimer) {
      drawTileGrid(0, 0);
      drawTitleBar(getInfoText(2), 9, 7);

      int y = 38;
      int total = 0;
      Painter.setColor(16777215);

      for (int i = 0; i < 11; i++) {
        if (0 != collectedCounts[i]) {
          Painter.drawTextAt(new StringBuffer().append(UiTextConstants.SHOP_ITEM_NAMES[itemCount][i]).append(" x ").append(collectedCounts[i]).toString(), 25, y, 20, 16777215);
          y += UiConstants.TEXT_HEIGHT;
          total += itemPrices[itemCount][i] * collectedCounts[i];
        }
      }

      y += 2;
      y += 3;

      // This is the full sum, while getInfoText(3) and computeScore use a tenth of it.
      Painter.drawTextAt(new StringBuffer().append(UiTextConstants.UI_TEXT_LABELS[0]).append("  ").append(formatYen(total)).toString(), 25, y, 20, 16777215);
      drawDualLabel(getInfoText(3), getInfoText(4), 9, 190);
    } else {
      renderBoardFull();

      if (500 > stateTimer) {
        int textX = 240 - 120 * stateTimer / 500;
        Painter.drawFrameAt(fontImage.getImage(), textX, 120, new SpriteRegion(0, 37, 169, 37, 84, 17));
      } else if (1500 > stateTimer) {
        Painter.drawFrameAt(fontImage.getImage(), 120, 120, new SpriteRegion(0, 37, 169, 37, 84, 17));
      } else if (2000 > stateTimer) {
        int textX = 120 - 120 * (stateTimer - 1500) / 500;
        Painter.drawFrameAt(fontImage.getImage(), textX, 120, new SpriteRegion(0, 37, 169, 37, 84, 17));
      }
    }

    drawFrame(0, 0);
  }

  /**
   * Adds a bonus of 30000, 50000 or, for other values of itemCount, 70000 to a tenth of the
   * collected value when isGoalMet gives 1. For example, a total of 173000 with itemCount 0 gives
   * 17300 + 30000 = 47300.
   */
  public int computeScore() {
    int total = 0;

    for (int i = 0; i < 11; i++) {
      if (0 != collectedCounts[i]) {
        total += itemPrices[itemCount][i] * collectedCounts[i];
      }
    }

    if (0 != isGoalMet()) {
      switch (itemCount) {
        case 0:
          return total / 10 + 30000;
        case 1:
          return total / 10 + 50000;
        default:
          return total / 10 + 70000;
      }
    }

    return total / 10;
  }

  /**
   * Returns 1 or 0. Counting variants need requiredCount collected lines, KIND_PICK needs every
   * slot cleared to -1, and any other variant returns 0.
   */
  public int isGoalMet() {
    int count = 0;

    for (int i = 0; i < 11; i++) {
      if (0 != collectedCounts[i]) {
        count += collectedCounts[i];
      }
    }

    switch (variant) {
      case KIND_BASIC:
      case KIND_WIDE:
      case KIND_DEEP:
        if (count >= requiredCount) {
          return 1;
        }
        return 0;
      case KIND_PICK:
        for (int i = 0; i < requiredCount; i++) {
          if (0 <= slotAssignments[i]) {
            return 0;
          }
        }
        return 1;
    }

    return 0;
  }

  /**
   * Slides the result summary left as xOff goes from 0 to -256 over the end state's duration.
   */
  public void renderEnd() {
    int xOff = -(256 * stateTimer / stateDuration);

    drawTileGrid(xOff, 0);

    int y = 38;
    int total = 0;
    Painter.setColor(16777215);

    for (int i = 0; i < 11; i++) {
      if (0 != collectedCounts[i]) {
        Painter.drawTextAt(new StringBuffer().append(UiTextConstants.SHOP_ITEM_NAMES[itemCount][i]).append(" x ").append(collectedCounts[i]).toString(), xOff + 0, y, 20, 16777215);
        y += UiConstants.TEXT_HEIGHT;
        total += itemPrices[itemCount][i] * collectedCounts[i];
      }
    }

    y += 2;
    y += 3;

    Painter.drawTextAt(new StringBuffer().append(UiTextConstants.UI_TEXT_LABELS[0]).append("  ").append(formatYen(total)).toString(), xOff + 25, y, 20, 16777215);
    drawTitleBar(getInfoText(2), xOff + 9, 7);
    drawDualLabel(getInfoText(3), getInfoText(4), xOff + 9, 190);
    drawFrame(xOff, 0);
  }
}
