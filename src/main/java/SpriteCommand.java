/**
 * Runs one sprite script command, chosen by index, against the sprites of the current script.
 * parseOnce fetches the scene from AudioScriptEngine and dispatches to a handler that reads
 * arguments by position from 1 and creates, removes, places, restyles, nests or starts animation
 * on sprites through scene.getSprites(); it then sets state to 1. execute sets state to 3, except
 * for WAIT_EFFECT_SPRITE, which returns early while a sprite still has a busy effect. Text styling
 * is shared through the static defaultStyle, which [SETSPRITEFONT] overwrites and
 * [CREATESPRITETEXT] copies, so the order of those commands matters. Indices with no branch in
 * parseOnce, such as SET_SPRITE_CLIP or MOVE_SPRITE, do nothing when parsed.
 */
public class SpriteCommand extends ScriptCommand {
  /**
   * Command indices in the same order as spriteCommandNames; parseOnce and execute switch on index
   * against them.
   */
  private static final int CREATE_IMAGE = 0;
  private static final int CREATE_TEXT = 1;
  private static final int CREATE_LINE = 2;
  private static final int CREATE_RECT = 3;
  private static final int CREATE_FILL = 4;
  private static final int CREATE_POLYLINE = 5;
  private static final int CREATE_POLYGON = 6;
  private static final int CREATE_ANIM = 7;
  private static final int CREATE_DEFINE = 8;
  private static final int CREATE_CASE = 9;
  private static final int DESTROY_SPRITE = 10;
  private static final int DESTROY_ALL_SPRITES = 11;
  private static final int VISIBLE_SPRITE = 12;
  private static final int SET_SPRITE_LOCATE = 13;
  private static final int SET_SPRITE_FONT = 14;
  private static final int SET_SPRITE_ANIM = 15;
  private static final int SET_SPRITE_CLIP = 16;
  private static final int IN_CASE_SPRITE = 17;
  private static final int OUT_CASE_SPRITE = 18;
  private static final int RESHAPE_SPRITE = 19;
  private static final int MOVE_SPRITE = 20;
  private static final int CONTROL_SPRITE_ANIM = 21;
  private static final int EFFECT_SPRITE = 22;
  private static final int WAIT_EFFECT_SPRITE = 23;
  private static final int SET_SPRITE_PRIORITY = 24;

  /**
   * Zero-terminated command names, where position i names command index i.
   */
  public static byte[][] spriteCommandNames = {
      "[CREATESPRITEIMAGE]\0".getBytes(),
      "[CREATESPRITETEXT]\0".getBytes(),
      "[CREATESPRITELINE]\0".getBytes(),
      "[CREATESPRITERECT]\0".getBytes(),
      "[CREATESPRITEFILL]\0".getBytes(),
      "[CREATESPRITEPOLYLINE]\0".getBytes(),
      "[CREATESPRITEPOLYGON]\0".getBytes(),
      "[CREATESPRITEANIM]\0".getBytes(),
      "[CREATESPRITEDEFINE]\0".getBytes(),
      "[CREATESPRITECASE]\0".getBytes(),
      "[DESTROYSPRITE]\0".getBytes(),
      "[DESTROYALLSPRITE]\0".getBytes(),
      "[VISIBLESPRITE]\0".getBytes(),
      "[SETSPRITELOCATE]\0".getBytes(),
      "[SETSPRITEFONT]\0".getBytes(),
      "[SETSPRITEANIM]\0".getBytes(),
      "[SETSPRITECLIP]\0".getBytes(),
      "[INCASESPRITE]\0".getBytes(),
      "[OUTCASESPRITE]\0".getBytes(),
      "[RESHAPESPRITE]\0".getBytes(),
      "[MOVESPRITE]\0".getBytes(),
      "[CONTROLSPRITEANIM]\0".getBytes(),
      "[EFFECTSPRITE]\0".getBytes(),
      "[WAITEFFECTSPRITE]\0".getBytes(),
      "[SETSPRITEPRIORITY]\0".getBytes()
  };

  /**
   * Shared by every SpriteCommand instance: setFont overwrites its fields, and createText builds
   * each new text style with new RenderState(defaultStyle).
   */
  private static RenderState defaultStyle = new RenderState();
  /**
   * The current script's scene, fetched at the start of parseOnce and fetched again in execute for
   * WAIT_EFFECT_SPRITE.
   */
  private SceneContext scene;
  private byte[] spriteName;
  private byte[] buffer;

  @Override
  public int getClassId() {
    return flagSpriteBase;
  }

  @Override
  public byte[][] getNames() {
    return spriteCommandNames;
  }

  public SpriteCommand() {
    // Default constructor
  }

  public SpriteCommand(final int cmdIndex, final TextFile file, final int lineOffset) {
    super(cmdIndex, file, lineOffset);
  }

  @Override
  protected void parseOnce() {
    scene = AudioScriptEngine.getCurrentScript();
    // Each branch checks its own argument count and logs an error instead of acting when the count
    // is wrong; state becomes 1 either way.
    switch (index) {
      case CREATE_IMAGE:
        createImage();
        break;
      case CREATE_TEXT:
        createText();
        break;
      case CREATE_LINE:
        createShape(0);
        break;
      case CREATE_RECT:
        createShape(1);
        break;
      case CREATE_FILL:
        createShape(2);
        break;
      case CREATE_POLYLINE:
        createPolyShape(3);
        break;
      case CREATE_POLYGON:
        createPolyShape(4);
        break;
      case CREATE_ANIM:
        createAnim();
        break;
      case CREATE_DEFINE:
        createDefine();
        break;
      case CREATE_CASE:
        createCase();
        break;
      case DESTROY_SPRITE:
        destroySprite();
        break;
      case DESTROY_ALL_SPRITES:
        destroyAllSprites();
        break;
      case VISIBLE_SPRITE:
        setVisible();
        break;
      case SET_SPRITE_LOCATE:
        setLocate();
        break;
      case SET_SPRITE_FONT:
        setFont();
        break;
      case SET_SPRITE_ANIM:
        setAnim();
        break;
      case IN_CASE_SPRITE:
        inCase();
        break;
      case OUT_CASE_SPRITE:
        outCase();
        break;
      case EFFECT_SPRITE:
        effectSprite();
        break;
      case SET_SPRITE_PRIORITY:
        setPriority();
        break;
    }
    state = 1;
  }

  @Override
  protected void execute() {
    switch (index) {
      case WAIT_EFFECT_SPRITE:
        unsetMask = Integer.MAX_VALUE;
        scene = AudioScriptEngine.getCurrentScript();
        // While a sprite of the screen has an unfinished effect, the method returns before state becomes 3. Every other
        // index goes straight to 3.
        if (scene.getSprites().hasBusy()) {
          return;
        }
        break;
    }
    state = 3;
  }

  /**
   * Exactly 9 arguments: name, x, y, w, image name, then the source rectangle rx, ry, rw, rh. The
   * image name passes through ResourceLoader.normalizeImage before the PictureLayer is built.
   */
  private void createImage() {
    int argIndex = 1;
    switch (argCount) {
      case 9:
        spriteName = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex++);
        int w = readIntArg(argIndex++);
        byte[] image = ResourceLoader.normalizeImage(readStringArg(argIndex++));
        int rx = readIntArg(argIndex++);
        int ry = readIntArg(argIndex++);
        int rw = readIntArg(argIndex++);
        int rh = readIntArg(argIndex++);
        scene.getSprites().tryAdd(spriteName, 
            new PictureLayer(x, y, w, image, new SpriteRegion(rx, ry, rw, rh, 0, 0)));
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * Takes 5 arguments (name, x, y, w, text) and uses a copy of defaultStyle, or 9, where arguments
   * 6 to 9 set that copy's flags (from an on/off value), colour, outline colour and anchor.
   */
  private void createText() {
    int argIndex = 1;
    switch (argCount) {
      case 5:
      case 9:
        spriteName = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex++);
        int w = readIntArg(argIndex++);
        byte[] text = readStringArg(argIndex++);
        RenderState style = new RenderState(defaultStyle);
        if (6 < argCount) {
          if (true == readOnOff(argIndex++)) {
            style.flags = (8 << 20) | 0x05;
          } else {
            style.flags = 0x01;
          }
          style.color = readColor(argIndex++);
          style.outlineColor = readColor(argIndex++);
          style.anchor = readAlign(argIndex++);
        }
        scene.getSprites().tryAdd(spriteName, new Tile(x, y, w, text, style));
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * 9 arguments: name, x, y, w, colour and four coordinates. shapeType comes from parseOnce: 0 for
   * line, 1 for rect and 2 for fill.
   */
  private void createShape(final int shapeType) {
    int argIndex = 1;
    switch (argCount) {
      case 9:
        spriteName = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex++);
        int w = readIntArg(argIndex++);
        int color = readColor(argIndex++);
        int coords[] = new int[4];
        for (int k = 0; k < 4; k++) {
          coords[k] = readIntArg(argIndex++);
        }
        scene.getSprites().tryAdd(spriteName, 
            new SpriteShape(x, y, w, shapeType, coords, color));
        break;
      default:
        logArgCountError();
    }
  }

  private void createPolyShape(final int shapeType) {
    int argIndex = 1;
    spriteName = readStringArg(argIndex++);
    int x = readIntArg(argIndex++);
    int y = readIntArg(argIndex++);
    int w = readIntArg(argIndex++);
    int color = readColor(argIndex++);
    // The sixth argument is a point count, doubled into the number of coordinate arguments that
    // must follow. argIndex is 7 here, so argCount must equal 6 + 2 × points; 3 points need 12
    // arguments.
    int count = readIntArg(argIndex++) << 1;
    if (count != argCount - argIndex + 1) {
      logArgCountError();
      return;
    }
    // coords gets one extra leading slot for the point count. For 3 points, count becomes 7,
    // coords[0] = 7 >> 1 = 3, and coords[1..6] hold the x,y pairs in argument order.
    count += 1;
    int coords[] = new int[count];
    coords[0] = count >> 1;
    for (int k = 1; k < count; k++) {
      coords[k] = readIntArg(argIndex++);
    }
    scene.getSprites().tryAdd(spriteName, 
        new SpriteShape(x, y, w, shapeType, coords, color));
  }

  /**
   * 6 arguments, name, x, y, w, h and n, passed unchanged to FrameAnimation.
   */
  private void createAnim() {
    int argIndex = 1;
    switch (argCount) {
      case 6:
        spriteName = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex++);
        int w = readIntArg(argIndex++);
        int h = readIntArg(argIndex++);
        int n = readIntArg(argIndex++);
        scene.getSprites().tryAdd(spriteName, new FrameAnimation(x, y, w, h, n));
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * 5 arguments; the fifth names a definition that DefinitionRegistry.createEntry turns into a
   * sprite at x, y, w.
   */
  private void createDefine() {
    int argIndex = 1;
    switch (argCount) {
      case 5:
        spriteName = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex++);
        int w = readIntArg(argIndex++);
        byte[] data = readStringArg(argIndex);
        // An unknown definition gives null, and nothing is created.
        Sprite sprite = DefinitionRegistry.createEntry(data, x, y, w);
        if (null != sprite) {
          scene.getSprites().tryAdd(spriteName, sprite);
        }
        break;
      default:
        logArgCountError();
    }
  }

  private void createCase() {
    int argIndex = 1;
    switch (argCount) {
      case 4:
        spriteName = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex++);
        int w = readIntArg(argIndex);
        scene.getSprites().tryAdd(spriteName, new WrapperNode(x, y, w));
        break;
      default:
        logArgCountError();
    }
  }

  private void destroySprite() {
    int argIndex = 1;
    switch (argCount) {
      case 1:
        scene.getSprites().unload(readStringArg(1));
        break;
      default:
        logArgCountError();
    }
  }

  private void destroyAllSprites() {
    int argIndex = 1;
    switch (argCount) {
      case 0:
        scene.getSprites().clearAll();
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * 2 arguments, a name and an on/off value passed to setFlipped; an unknown name is ignored
   * without an error.
   */
  private void setVisible() {
    int argIndex = 1;
    switch (argCount) {
      case 2:
        Sprite sprite = scene.getSprites().findStage(readStringArg(argIndex++));
        if (null != sprite) {
          sprite.setFlipped(readOnOff(argIndex));
        }
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * 3 arguments; x and y are read before the lookup, and an unknown name is ignored.
   */
  private void setLocate() {
    int argIndex = 1;
    switch (argCount) {
      case 3:
        byte[] name = readStringArg(argIndex++);
        int x = readIntArg(argIndex++);
        int y = readIntArg(argIndex);
        Sprite sprite = scene.getSprites().findStage(name);
        if (null != sprite) {
          sprite.setPosition(x, y);
        }
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * 4 arguments read at fixed positions 1 to 4. They overwrite the shared defaultStyle rather than
   * any one sprite, so they shape text sprites created after this command.
   */
  private void setFont() {
    switch (argCount) {
      case 4:
        if (true == readOnOff(1)) {
          defaultStyle.flags = 0x05;
          defaultStyle.flags |= (8 << 20) | (10 << 16);
        } else {
          defaultStyle.flags = 0x01;
        }
        defaultStyle.color = readColor(2);
        defaultStyle.outlineColor = readColor(3);
        defaultStyle.anchor = readAlign(4);
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * Accepts 4, 6 or 8 arguments: two names plus x and y, then either startFrame and frameStep, or
   * x2, y2, startFrame and frameStep. x2 and y2 default to x and y, startFrame to 0 and frameStep
   * to 1.
   */
  private void setAnim() {
    int x, x2 = (x = 0);
    int y, y2 = (y = 0);
    int startFrame = 0;
    int frameStep = 1;
    int argIndex = 1;
    switch (argCount) {
      case 4:
      case 6:
      case 8:
        byte[] name = readStringArg(argIndex++);
        byte[] name2 = readStringArg(argIndex++);
        x = readIntArg(argIndex++);
        y = readIntArg(argIndex++);
        x2 = x;
        y2 = y;
        // argIndex is 5 here, so argCount - argIndex is -1, 1 or 3 for 4, 6 or 8 arguments. A
        // value of 1 reads the two frame values; 3 reads the end point first.
        if (0 < argCount - argIndex) {
          if (2 >= argCount - argIndex) {
            startFrame = readIntArg(argIndex++);
            frameStep = readIntArg(argIndex);
          } else {
            x2 = readIntArg(argIndex++);
            y2 = readIntArg(argIndex++);
            startFrame = readIntArg(argIndex++);
            frameStep = readIntArg(argIndex);
          }
        }
        scene.getSprites().startStage(name, name2, x, y, x2, y2, startFrame, frameStep);
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * 2 arguments: the container name, then the sprite name. A sprite that activate finds is used;
   * otherwise one is built from the definition registry at 0, 0, 0.
   */
  private void inCase() {
    int argIndex = 1;
    switch (argCount) {
      case 2:
        byte[] nodeName = readStringArg(argIndex++);
        byte[] name = readStringArg(argIndex);
        Sprite sprite = scene.getSprites().activate(name);
        if (null == sprite) {
          sprite = DefinitionRegistry.createEntry(name, 0, 0, 0);
        }
        if (!scene.getSprites().attachToStage(nodeName, sprite)) {
          if (null != sprite) {
            sprite.release(); // Sprite will not be attached, clean up
          }
        }
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * One argument; passes null as the sprite to attachToStage for the named container.
   */
  private void outCase() {
    int argIndex = 1;
    switch (argCount) {
      case 1:
        byte[] name = readStringArg(argIndex++);
        scene.getSprites().attachToStage(name, null);
        break;
      default:
        logArgCountError();
    }
  }

  /**
   * Needs at least 2 arguments. Because argCount is at least 2 whenever the sprite is found, the
   * in/out value at argument 2 is always read and the default of true is not used. createEffect
   * reads the effect from argument 3 onward, with the engine's sprite effect defaults. Too few
   * arguments and an unknown sprite name both end in logArgCountError.
   */
  private void effectSprite() {
    boolean reverse = true;
    int argIndex = 1;
    if (2 <= argCount) {
      byte[] name = readStringArg(argIndex++);
      Sprite sprite = scene.getSprites().findStage(name);
      if (null != sprite) {
        if (argCount >= argIndex) {
          reverse = readInOut(argIndex++);
        }
        sprite.setAction(
            createEffect(argIndex, reverse, AudioScriptEngine.getSpriteEffectDefaults()));
        return;
      }
    }
    logArgCountError();
  }

  /**
   * 2 arguments, a name and a depth; an unknown name is ignored.
   */
  private void setPriority() {
    int argIndex = 1;
    switch (argCount) {
      case 2:
        byte[] name = readStringArg(argIndex++);
        int depth = readIntArg(argIndex++);
        Sprite sprite = scene.getSprites().findStage(name);
        if (null != sprite) {
          sprite.setDepth(depth);
        }
        break;
      default:
        logArgCountError();
    }
  }
}
