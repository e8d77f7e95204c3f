import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen2
  extends GameCanvas
  implements Runnable
{
  public static final String[] spriteNames = {
    "prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"
  };
  private static String[] levelNames;
  private static String[] imageNames;
  public static boolean appActive;
  public static boolean appPaused;
  private static int frameCounter;
  private static long lastTime;
  public static long elapsedMs;
  private static long secondStartTime;
  public static byte currentScreen;
  private static boolean[] keyStates;
  public static boolean[] stateFlags;
  public static boolean needsRepaint;
  public static Graphics screenGraphics;
  public static byte[] resourceData;
  public static byte[] spriteLoaded;
  private static int[] menuItems;
  public static Animation[] animations;
  public static byte languageIndex;
  public static int selectedItem;
  private static final String[] textKeys;
  private static final int[] keyCodes;
  public static boolean hasSave;
  private static long pauseStart;
  public static boolean[] loopFlags;
  public static byte[] saveData;
  private static int[] layerX;
  public static byte[] levelData;
  public static byte[] objectTypes;
  public static byte[] tileMap;
  public static byte[] objectX;
  public static byte[] objectY;
  public static byte[] objectKinds;
  public static Object[] objectList;
  public static byte[] objectParams;
  private static int[] layerY;
  private static int[] layerWidths;
  private static int[] layerHeights;
  public static byte[] objectStates;
  public static int[] objectValues;
  public static int[] scaleTable;
  private static byte[] actorSides;
  private static int[] palette;
  public static int levelSize;
  public static int mapWidth;
  public static int viewWidth;
  public static int viewHeight;
  private static int mapHeight;
  private static int spawnIndex;
  public static int cameraX;
  public static int cameraY;
  private static int textColor;
  public static int[] tempPoint;
  public static int[] tracePoint;
  private static int lineHeight;
  private static int cursorIndex;
  private static int menuScroll;
  private static int attackTimer;
  private static int frameParity;
  private static int listX;
  private static int listY;
  private static int listWidth;
  private static int listHeight;
  private static int backgroundColor;
  private static Image backgroundImage;
  private static int itemHeight;
  private static int visibleItems;
  private static int itemCount;
  private static int popupX;
  private static int popupY;
  private static int popupWidth;
  private static int popupHeight;
  private static int popupLines;
  private static boolean promptAnswer;
  private static int choiceIndex;
  private static int choiceCount;
  private static int textX;
  private static int textY;
  private static int textWidth;
  private static int textLines;
  private static int textOffset;
  private static int promptHeight;
  private static int screenWidth;
  private static int screenHeight;
  private static int halfWidth;
  private static int halfHeight;
  private static int viewportWidth;
  private static int viewportHeight;
  private static int viewportHalfWidth;
  private static int viewportHalfHeight;
  private static int viewportX;
  private static int viewportY;
  private static int selectLabelWidth;
  private static int backLabelWidth;
  private static int playerLabelWidth;
  private static int enemyLabelWidth;
  private static int gameState;
  private static int stateTimer;
  private static Graphics drawGraphics;
  private static Image hudImage;
  private static boolean startNewGame;
  private static int stageIndex;
  private static final Object[] stageBackgrounds;
  private static Object[] cachedObjects;
  private static boolean menuBuilt;
  private static int menuSelect;
  private static final int[] splashImages;
  private static final int[] splashColors;
  private static int[] sequenceImages;
  private static int[] sequenceColors;
  private static int[] sequenceCaptions;
  private static int sequenceDuration;
  private static int sequenceIndex;
  private static int sequenceTimer;
  private static int sequenceFlags;
  private static int sequenceNext;
  private static int[] introImages;
  private static int[] introCaptions;
  private static final int[] loadCommands;
  private static final int[] levelCommands;
  private static final int[] countedTypes;
  private static int commandIndex;
  private static int lastCommand;
  private static int[] commands;
  private static boolean holdLastCommand;
  private static boolean linksApplied;
  private static final int[] frameLinks;
  private static int pausedState;
  private static int followSlot;
  private static int[] slotIndex;
  private static int[] slotX;
  private static int[] slotY;
  private static int[] slotOffsetX;
  private static int[] slotOffsetY;
  private static int barColor;
  private static int targetHealth;
  private static int targetMaxHealth;
  private static int targetBarTimer;
  private static int blinkTimer;
  private static boolean blinkOn;
  private static byte[] actorFacing;
  private static byte[] actorTypes;
  private static byte[] actorStates;
  private static int[] actorX;
  private static int[] actorY;
  private static int[] actorTimers;
  private static int[] actorHealth;
  private static int rangeStart;
  private static int rangeEnd;
  private static int worldTop;
  private static int remainingTargets;
  private static int[] tileStates;
  private static int[] anchorOffsetX;
  private static int[] anchorOffsetY;
  private static int soundId;
  private static boolean showArrow;
  private static boolean arrowVisible;
  private static int arrowTimer;
  private static boolean levelEnding;
  private static int endingDelay;
  private static int chargePercent;
  private static int[] pendingObjects;
  private static int[] pendingDelays;
  private static int[] groupCounts;
  private static int currentGroup;
  private static boolean bossTriggered;
  private static int bossDelay;
  private static final int[] scoreTable;
  private static final int[] bonusTable;
  
  private static boolean isKeyDown(int key)
  {
    if (key == 1) {
      return getKeyState(0) == 1;
    }
    if (key == 2) {
      return getKeyState(1) == 1;
    }
    if (key == 4) {
      return getKeyState(2) == 1;
    }
    if (key == 8) {
      return getKeyState(3) == 1;
    }
    if (key == 16) {
      return getKeyState(4) == 1;
    }
    return false;
  }
  
    private static void initLayout() {
        screenWidth = 128;
        screenHeight = 128;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        if (saveData[0] == -1) {
            for (int i = 1; i < saveData.length; ++i) {
                saveData[i] = -1;
            }

            saveData[0] = 1;
        }

        if (saveData[3] != -1) {
            setLanguageIndex(saveData[3]);
        }

        if (levelNames != null && levelNames.length > 1 && saveData[3] == -1) {
            sequenceNext = 20;
        } else {
            sequenceNext = 2;
        }

        startSequence(splashImages, splashColors, null, 0, 24);
    }

    private static void openMenu(int index) {
        menuSelect = index;
        if (!menuBuilt) {
            cachedObjects = new Object[imageNames.length];

            for (int i = 0; i < imageNames.length; ++i) {
                cachedObjects[i] = loadBytes(imageNames[i]);
            }

            menuBuilt = true;
        }

        backgroundColor = 0;
        setListBounds(0, scaleY(55), screenWidth, screenHeight - scaleY(55));
        clearItems();

        for (int i = 0; i < cachedObjects.length; ++i) {
            addObjectData((byte[]) cachedObjects[i]);
            addItem(i);
        }

        layoutItems(1);
        resetCursor();
        gameState = 20;
    }

    private static void resetGame() {
        updateScreenA();
    }

    private static void startSequence(int[] images, int[] colors, int[] captions, int flags,
                                      int duration) {
        sequenceIndex = 0;
        sequenceTimer = 0;
        sequenceImages = images;
        sequenceColors = colors;
        sequenceCaptions = captions;
        sequenceFlags = flags;
        sequenceDuration = duration;
        selectFrame();
        backgroundImage = loadImage(sequenceImages[0]);
        gameState = 1;
    }

    private static void updateSequence() {
        ++sequenceTimer;
        boolean skip = isActionAllowed();
        if (sequenceCaptions != null) {
            skip = skip && currentScreen == 18;
            // the first skip only jumps to the point where the caption appears
            if (sequenceTimer < sequenceDuration >> 1 && skip) {
                skip = false;
                sequenceTimer = sequenceDuration >> 1;
            }
        }

        if (sequenceCaptions != null && sequenceTimer == sequenceDuration >> 1) {
            startPopup(sequenceCaptions[sequenceIndex << 1], sequenceCaptions[(sequenceIndex << 1) + 1],
                    screenWidth - 6, 10, 1, 0);
        }

        if (sequenceTimer <= sequenceDuration && !skip) {
            return;
        }

        // flag 1: hold the last frame while the track is still playing
        if ((sequenceFlags & 1) > 0 && sequenceIndex == sequenceImages.length - 1 && !skip &&
                isTrackPlaying()) {
            sequenceTimer = sequenceDuration;
            return;
        }

        ++sequenceIndex;
        // flag 2: keep the last image after the sequence ends
        if (sequenceIndex >= sequenceImages.length && (sequenceFlags & 2) > 0) {
            ;
        } else {
            clearBackgroundImage();
        }

        if (sequenceIndex < sequenceImages.length) {
            selectFrame();
            backgroundImage = loadImage(sequenceImages[sequenceIndex]);
            sequenceTimer = 0;
        } else {
            finishSequence();
        }
    }

    private static void finishSequence() {
        if (sequenceNext == 11) {
            stopTrack();
            gameState = 11;
        } else {
            loadGameIcons();
            if (sequenceNext == 20) {
                openMenu(2);
            } else if (sequenceNext == 2) {
                loadText("a");
                startPlaying();
            }
        }
    }

    private static void loadHudIcons() {
        selectLabelWidth = measureLine(9);
        backLabelWidth = measureLine(8);
        playerLabelWidth = measureLine(10);
        enemyLabelWidth = measureLine(11);
    }

    private static void loadGameIcons() {
        promptHeight = (screenHeight - scaleY(40)) / 10;
        loadSprite((byte) 6);
        setBanks((byte) 6, (byte) 0);
        backgroundImage = loadImage(20);
        backgroundColor = 0;
        hudImage = loadImage(21);
        initItemList(16);
    }

    private static void selectFrame() {
        if (sequenceColors != null) {
            backgroundColor = sequenceColors[sequenceIndex];
        } else {
            backgroundColor = 0;
        }
    }

    private static void updateHud() {
        drawScreenBackground();
        if (sequenceCaptions != null && sequenceTimer >= sequenceDuration >> 1) {
            drawPopup();
        }
    }

    private static void startPlaying() {
        loadHudIcons();
        promptAnswer = true;
        startPopup(19, 20, Math.min(screenWidth, measureLine(19) + 40), promptHeight, 1, 2);
        gameState = 2;
    }

    private static void checkSoundDone() {
        if (!updatePopupInput()) {
            hasSave = promptAnswer;
            gameState = 13;
        }
    }

    private static void refreshView() {
        drawScreenBackground();
        drawPopup();
    }

    private static void startIntro() {
        startScene(loadCommands, false, 1, 16);
    }

    private static void startGame(int index) {
        setInputEnabled(false);
        int top = scaleY(55);
        setListBounds(0, top, screenWidth, screenHeight - top);
        clearItems();
        if (saveData[1] != -1) {
            addItem(20);
        }

        addItem(12);
        addItem(21);
        addItem(14);
        addItem(15);
        if (levelNames != null && levelNames.length > 1) {
            addItem(13);
        }

        addItem(16);
        setItemBadge(21, hasSave ? 1 : 2);
        layoutItems(0);
        resetCursor();
        cursorIndex = index;
        playTrack(0);
        gameState = 3;
    }

    private static void resetCursor() {
        cursorIndex = 0;
        frameParity = 1;
        attackTimer = 1;
    }

    private static void exitGame() {
        updateScreenA();
    }

    private static void renderHud() {
        drawScreenBackground();
        updateScreenB();
    }

    private static void checkMenuExit() {
        if (!updatePopupInput()) {
            if (!promptAnswer) {
                gameState = 3;
            } else {
                gameState = 12;
            }
        }
    }

    private static void beginTransition() {
        startNewGame = promptAnswer;
        showTransition();
    }

    private static void showTransition() {
        clearBackgroundImage();
        if (startNewGame) {
            playEffect(1);
            sequenceNext = 11;
            startSequence(introImages, (int[]) null, introCaptions, 3, 49);
        } else {
            stopTrack();
            backgroundImage = loadImage(24);
            gameState = 11;
        }
    }

    private static void checkAndStart() {
        if (!updatePopupInput()) {
            loadText("a");
            gameState = 3;
        }
    }

    private static void initGameData() {
        initGame();
        loadTileMap(0);
        initTileBuffers(46);
        initActorArrays();
        initSlots();
        initCommands();
        pendingObjects = new int[50];
        pendingDelays = new int[50];
        groupCounts = new int[10];
    }

    private static void initTilesA() {
        loadPlayer(0);
        loopFlags[0] = true;
        loadPlayer(1);
        loadPlayer(2);
        loadPlayer(3);
        loadPlayer(8);
        loadPlayer(8);
    }

    private static void initTilesB() {
        loadPlayer(4);
        loadPlayer(-1);
        loadPlayer(-1);
        loadPlayer(-1);
        loadPlayer(4);
        loadPlayer(5);
        loopFlags[5] = true;
    }

    private static void initTilesC() {
        loadPlayer(-1);
        loadPlayer(6);
        loadPlayer(7);
        loadPlayer(6);
        loadPlayer(-1);
    }

    private static void startLevel() {
        startGame(0);
    }

    private static void collectGarbage() {
        stageIndex = 0;
        if (startNewGame) {
            saveData[1] = -1;
        } else if (saveData[1] != -1) {
            stageIndex = saveData[2];
        }

        System.gc();
    }

    private static void drawBackground2() {
        int[] data = (int[]) stageBackgrounds[stageIndex];
        worldTop = 0;
        viewportWidth = Math.min(screenWidth, levelSize);
        viewportHeight = Math.min(screenHeight, levelSize - worldTop);
        viewportHalfWidth = viewportWidth >> 1;
        viewportHalfHeight = viewportHeight >> 1;
        viewportX = screenWidth - viewportWidth >> 1;
        viewportY = screenHeight - viewportHeight >> 1;
        initImageLayers();
        Image image = loadImage(data[0]);
        setupLayer(1, 1, 1, image.getWidth(), 128);
        setLayerImage(1, 0, 0, image);
        setLayerOffset(1, 0, 0);
        setLayerRepeat(1, true, false);
        setLayerVisible(1, true);
    }

    private static void initLevelView() {
        setFocus(viewportWidth, viewportHeight);
        setView(viewportX, viewportY);
        loadLevel(stageIndex);
        setSideShift(12439247);
        resetNextIndex();
        clearAllActors();
        resetState(true);

        int index;
        for (index = 0; index < pendingObjects.length; ++index) {
            pendingObjects[index] = -1;
        }

        for (index = 0; index < groupCounts.length; ++index) {
            groupCounts[index] = 0;
        }

        currentGroup = 0;
        index = findSpawnIndex(0);
        rangeStart = 0;
        rangeEnd = objectX[index] & 255;
        countItems(rangeStart, rangeEnd);
        bossTriggered = false;

        for (index = 0; index < objectTypes.length; ++index) {
            if (objectTypes[index] == 1) {
                setTarget(tileToWorld(objectX[index] & 255),
                        tileToWorld(objectY[index] & 255) - 160);
                break;
            }
        }

        for (index = 0; index < 42; ++index) {
            tileStates[index] = 0;
        }

        setAnchorX(2);
        setAnchors(rangeStart, rangeEnd + 1);
        collectVisibleObjects();
    }

    private static void countItems(int min, int max) {
        int items = 0;

        for (int slot = 0; slot < objectTypes.length; ++slot) {
            for (int index = 0; index < countedTypes.length; ++index) {
                if (countedTypes[index] == objectTypes[slot] && (objectX[slot] & 255) >= min &&
                        (objectX[slot] & 255) <= max) {
                    ++items;
                    if (findEntityByte(slot, 4) == 256) {
                        int group = findEntityByte(slot, 1);
                        if (group == 256) {
                            group = 0;
                        }

                        groupCounts[group]++;
                    }
                }
            }
        }

        remainingTargets = items;
    }

    private static void beginPlay() {
        setInputEnabled(true);
        gameState = 7;
    }

    private static void startScene(int[] commandList, boolean holdLast, int speed, int flags) {
        commandIndex = 0;
        commands = commandList;
        lastCommand = commandList.length - 1;
        holdLastCommand = holdLast;
        choiceCount = lastCommand;
        startPopup(24, 25, 96, 10, speed, 4 | flags);
        gameState = 9;
    }

    private static void advanceScene() {
        boolean popupActive = updatePopupInput();
        if (commandIndex != lastCommand || !holdLastCommand) {
            runCommand();
            ++commandIndex;
        } else if (!popupActive) {
            runCommand();
        }
    }

    private static void runCommand() {
        int command = commands[commandIndex];
        // commands below 100 load a sprite bank, the others run a setup step
        if (command < 100) {
            loadSprite((byte) command);
            if (loadSpriteData((byte) command)) {
                if (command == 0 && anchorOffsetX == null) {
                    Animation data = animations[0];
                    int pos = data.offsets[132];
                    short[] values = data.values;
                    pos += 2;
                    short count = values[pos++];
                    anchorOffsetX = new int[count];
                    anchorOffsetY = new int[count];

                    for (int index = count - 1; index >= 0; --index) {
                        anchorOffsetX[index] = unscaleToZoom(values[pos] >> 8);
                        int low = values[pos] & 255;
                        if (low > 127) {
                            low -= 256;
                        }

                        anchorOffsetY[index] = unscaleToZoom(low);
                        ++pos;
                    }
                } else if (command == 1 && !linksApplied) {
                    drawSprites(1, 1, frameLinks);
                    linksApplied = true;
                }
            }
        } else {
            switch (command) {
                case 100:
                    initGameData();
                    break;
                case 101:
                    initTilesA();
                    break;
                case 102:
                    initTilesB();
                    break;
                case 103:
                    initTilesC();
                    break;
                case 104:
                    startLevel();
                    break;
                case 105:
                    collectGarbage();
                    break;
                case 106:
                    drawBackground2();
                    break;
                case 107:
                    initLevelView();
                    break;
                case 108:
                    beginPlay();
                    break;
                default:
                    break;
            }
        }

    }

    private static void resumeScene() {
        choiceIndex = commandIndex;
        choiceCount = lastCommand;
        drawPopup();
    }

    private static void drawSprites(int index, int list, int[] cmds) {
        for (int row = 0; row < cmds.length; row += 2) {
            Animation data = animations[index];
            short[] cmd = data.values;
            int pos = data.offsets[cmds[row]];
            ++pos;
            int startX = cmd[pos] & 8191;
            short value = cmd[pos + 1];
            int startY = value & 255;
            int diff = value >> 8;
            if (startY > 127) {
                startY -= 256;
            }

            int endX;
            // a negative entry is a direct frame value, otherwise it names a second frame
            if (cmds[row + 1] < 0) {
                endX = cmds[row + 1] & 8191;
            } else {
                int pos2 = data.offsets[cmds[row + 1]];
                ++pos2;
                endX = cmd[pos2] & 8191;
                short value2 = cmd[pos2 + 1];
                int endY = value2 & 255;
                int endDiff = value2 >> 8;
                if (endY > 127) {
                    endY -= 256;
                }

                diff = endDiff - diff;
                startY = endY - startY;
            }

            setAnimFrame(list, row >> 1, startX, endX, diff, startY);
        }

    }

    private static void openPauseMenu() {
        setInputEnabled(false);
        int height = Math.min(lineHeight * 3, screenHeight);
        setListBounds(0, screenHeight - height >> 1, screenWidth, height);
        clearItems();
        addItem(20);
        addItem(21);
        addItem(22);
        setItemOption(1, hasSave ? 1 : 2);
        layoutItems(0);
        cursorIndex = 0;
        frameParity = 1;
        attackTimer = 1;
        pausedState = gameState;
        gameState = 8;
    }

    private static void updatePauseMenu() {
        updateScreenA();
    }

    private static void drawPauseMenu() {
        switch (pausedState) {
            case 7:
                renderWorld(drawGraphics);
                drawUi();
                break;
            default:
                break;
        }
        drawGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawMenuList();
    }

    private static void closePauseMenu() {
        if (pausedState != 19) {
            unloadLevel();
            backgroundImage = loadImage(20);
            startGame(0);
        }
    }

    private static void unloadLevel() {
        resetActors();
        clearLayers();
        for (int i = 0; i < levelCommands.length; ++i) {
            if (levelCommands[i] < 100) {
                releaseSprite(levelCommands[i]);
                releaseSpriteData(levelCommands[i]);
            }
        }
        backgroundImage = null;
        System.gc();
    }

    private static void drawBars() {
        drawGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawGraphics.setColor(0);
        if (viewportX != 0) {
            drawGraphics.fillRect(0, viewportY, viewportX, viewportHeight);
            drawGraphics.fillRect(viewportX + viewportWidth, viewportY, viewportX, viewportHeight);
        }
        if (viewportY != 0) {
            drawGraphics.fillRect(0, 0, screenWidth, viewportY);
            drawGraphics.fillRect(0, viewportY + viewportHeight, screenWidth, viewportY + 1);
        }
    }

    private static void updateFrame() {
        if (currentScreen != 17 && currentScreen != 18) {
            if (levelEnding) {
                if (endingDelay <= 0) {
                    if (updatePopupInput()) {
                        return;
                    }

                    setInputEnabled(true);
                    levelEnding = false;
                } else {
                    --endingDelay;
                    if (endingDelay <= 0) {
                        stopFlash();
                    }
                }
            }

            updateActors();
            moveSlots();
            tickFlash();
            drawSlot(followSlot);
            collectVisibleObjects();

            int index;
            int group;
            for (index = 0; index < pendingObjects.length; ++index) {
                if (pendingObjects[index] >= 0) {
                    group = findEntityByte(pendingObjects[index], 1);
                    if (group == 256) {
                        group = 0;
                    }

                    if (group <= currentGroup) {
                        if (pendingDelays[index] > 0 && groupCounts[currentGroup] > 1) {
                            --pendingDelays[index];
                        } else {
                            freeNetSlot(pendingObjects[index]);
                            pendingObjects[index] = -1;
                        }
                    }
                }
            }

            if (bossTriggered) {
                if (bossDelay > 0) {
                    --bossDelay;
                } else if (actorStates[0] == 0 || actorStates[0] == 4 ||
                        actorStates[0] == 11) {
                    endAttackPhase();
                    setActorAction(actorTypes[0], 343, 2, true);
                    actorTimers[0] = 24;
                    actorStates[0] = -1;
                    playEffect(2);
                    spawnBoss();
                }
            }

            if (showArrow && --arrowTimer <= 0) {
                arrowTimer = 4;
                arrowVisible = !arrowVisible;
            }

        } else {
            openPauseMenu();
        }
    }

    private static void initSlots() {
        slotIndex = new int[1];
        slotX = new int[1];
        slotY = new int[1];
        slotOffsetX = new int[1];
        slotOffsetY = new int[1];

        for (int index = 0; index < 1; ++index) {
            slotIndex[0] = -1;
        }

    }

    private static void drawSlot(int index) {
        if (index >= 0) {
            setTarget(slotX[index], slotY[index]);
        }

    }

    private static void assignSlot(int slot, int actor) {
        slotIndex[slot] = actor;
        if (actor >= 0) {
            slotX[slot] = actorX[actor];
            slotY[slot] = actorY[actor];
            slotOffsetY[slot] = slotOffsetX[slot] = 0;
        }

    }

    private static void moveSlots() {
        for (int index = 0; index < slotIndex.length; ++index) {
            if (slotIndex[index] >= 0) {
                moveSlot(index);
            }
        }

    }

    private static void moveSlot(int slot) {
        int x = actorX[slotIndex[slot]] + slotOffsetX[slot];
        int y = actorY[slotIndex[slot]] + slotOffsetY[slot];
        int halfView = viewWidth >> 1;
        int minX = Math.min(-cameraX, scaleToZoom(rangeStart << 6));
        if (scaleToZoom(x) - halfView < minX) {
            x = unscaleToZoom(minX + halfView);
        }

        int maxX = scaleToZoom(rangeEnd + 1 << 6);
        if (scaleToZoom(x) + halfView > maxX) {
            x = unscaleToZoom(maxX - halfView);
        }

        int top = worldTop;
        int halfViewY = viewHeight >> 1;
        if (scaleToZoom(y) - halfViewY < top) {
            y = unscaleToZoom(worldTop + halfViewY);
        }

        // move a quarter of the remaining distance each frame
        int steps = Math.max(Math.abs(x - slotX[slot]), Math.abs(y - slotY[slot])) >> 2;
        if (steps != 0) {
            traceLine(tracePoint, slotX[slot], slotY[slot], x, y, steps);
            slotX[slot] = tracePoint[0];
            slotY[slot] = tracePoint[1];
        }

    }

    private static final void renderOverlay() {
        renderWorld(drawGraphics);
        drawBars();
        drawUi();
        if (levelEnding && endingDelay <= 0) {
            drawGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawPopup();
        }

    }

    private static void setHp(int index) {
        targetHealth = actorHealth[index];
        targetMaxHealth = getFrameFlag(index, 1);
        targetBarTimer = 16;
    }

    private static void tickFlash() {
        targetBarTimer = Math.max(targetBarTimer - 1, 0);
        --blinkTimer;
        if (blinkTimer <= 0) {
            blinkTimer = 4;
            blinkOn = !blinkOn;
        }

    }

    private static void drawGauge(int x, int y) {
        int height = scaleToZoom(96);
        drawGraphics.setColor(0);
        drawGraphics.fillRect(x, y, 6, height);
        drawGraphics.setColor(255, 128, 0);
        int filled = chargePercent * height / 100;
        drawGraphics.fillRect(x, y + height - filled, 6, filled);
        drawGraphics.setColor(16777215);
        drawGraphics.drawRect(x, y, 6, height);
    }

    private static void drawUi() {
        drawGraphics.translate(viewportX, viewportY);
        if (actorStates[0] == 10) {
            drawGraphics.setClip(0, 0, viewportWidth, viewportHeight);
            int dx = 192;
            if (getActorLayer(0) == 1) {
                dx = -224;
            }

            drawGauge(scaleToZoom(actorX[0] + dx) + cameraX,
                    scaleToZoom(actorY[0] - 128 - 32) + cameraY);
        }

        barColor = 16776960;
        resetCommands();
        addCommand(1, 10, playerLabelWidth);
        drawCommands(5, 3, 0);
        drawProgressBar(3, 15, viewportHalfWidth - 6, actorHealth[0], 100);
        if (targetBarTimer > 0) {
            barColor = 16776960;
            resetCommands();
            addCommand(1, 11, enemyLabelWidth);
            drawCommands(viewportHalfWidth + 5, 3, 0);
            drawProgressBar(viewportHalfWidth + 3, 15, viewportHalfWidth - 6, targetHealth, targetMaxHealth);
        }

        if (showArrow && arrowVisible) {
            drawGraphics.setColor(255, 0, 0);
            fillTriangle(viewportX + viewportWidth - 1, viewportY + viewportHalfHeight,
                    viewportX + viewportWidth - 8, viewportY + viewportHalfHeight - 8,
                    viewportX + viewportWidth - 8, viewportY + viewportHalfHeight + 8);
        }

        drawGraphics.translate(-viewportX, -viewportY);
    }
}
