import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen2 extends GameCanvas implements Runnable {
    public static final String[] resourceNames = {"prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"};
    private static int levelIndex;
    private static String[] levelNames;
    private static String[] imageNames;
    private static Thread gameThread;
    public static boolean running;
    public static boolean paused;
    private static int frameCount2;
    private static long lastTime;
    public static byte gameState;
    private static boolean[] enabledFlags;
    public static boolean debugMode;
    public static Graphics graphics;
    public static int[] frameIndices;
    public static final int[] valueTable;
    private static int[] scratchValues;
    public static int cursorX;
    private static final String[] textTable;
    private static final String[] labelTable;
    private static final int[] sizeTable;
    public static boolean hasSave;
    private static long savedTime;
    public static byte[] saveData;
    private static int[] intBuffer;
    public static byte[] bufferA;
    public static byte[] bufferB;
    public static byte[] bufferC;
    public static Object[] objectList;
    public static byte[] backupFlags;
    private static int[] columnValues;
    private static int[] rowValues;
    public static byte[] animData;
    public static byte[] bufferF;
    public static int[] entityTargetX;
    public static int[] entityTargetY;
    public static byte[] bufferG;
    public static byte[] bufferH;
    public static Object[] effectList;
    public static int cameraX2;
    public static int cameraY2;
    private static byte[] durationTable;
    private static short[] menuShorts;
    private static short[] menuShortsB;
    private static byte[] slotFrame;
    private static byte[] slotRepeat;
    private static byte[] slotRepeatCounter;
    private static boolean[] blockedTiles;
    private static int bossHp;
    private static int[] itemIds;
    private static int[] itemBadges;
    private static int[] cooldowns;
    private static Object[] itemData;
    private static int itemDataCount;
    private static int itemCount;
    private static int cursorIndex;
    private static int counter;
    private static int attackTimer;
    private static int frameParity;
    private static int listMode;
    private static int hoverItem;
    private static int jumpHeight;
    private static int listWidth;
    private static int columnCount;
    private static int dashCount;
    private static int fadeLevel;
    private static int fadeStep;
    private static int visibleEnd;
    private static int backgroundColor;
    private static Image backgroundImage;
    private static int alphaLevel;
    private static int bobDirection;
    private static int bobTimer;
    private static int panLevel;
    private static int introTimer;
    private static int musicIndex;
    private static int bgOffset;
    private static int attackTimer2;
    private static int bombCount;
    private static boolean dialogOpen;
    private static int actorCount2;
    private static boolean choiceOpen;
    private static int choiceIndex;
    private static int choiceCount;
    private static Image choiceImage;
    private static int bonusCount2;
    private static int outroStep;
    private static int creditsStep;
    private static boolean creditsDone;
    private static int endingIndex;
    private static int[] commandTypes;
    private static int[] commandArgs;
    private static int[] commandWidths;
    private static int commandCount;
    private static int popupMaxLines;
    private static int screenWidth;
    private static int screenHeight;
    private static int bossTarget;
    private static int bossAttack;
    private static int bossMove;
    private static int bossCooldown;
    private static int enemyHealth;
    private static int enemySpeed;
    private static int currentScreen;
    private static int lastState;
    private static Graphics drawGraphics;
    private static Image hudImage;
    private static boolean introDone;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean actionHeld;
    private static int menuSelect;
    private static int bonusCount;
    private static int bonusTimer;
    private static int bonusValue;
    private static int bonusType;
    private static int hudCombo;
    private static int hudAlpha;
    private static int barColor;
    private static final int[] animJump;
    private static final int[] animFall;
    private static final int[] animClimb;
    private static final int[] animShoot;
    private static final int[] animIdle;
    private static final int[] animSlide;
    private static final int[] animPull;
    private static final int[] animDuck;
    private static final int[] animTaunt;
    private static final int[] animCheer;

    public static final int allocSlot(int index)
    {
        for (int i = 0; i < menuShorts.length; i++)
            if (menuShorts[i] == -1)
            {
                menuShorts[i] = (short)index;
                menuShortsB[i] = -1;
                slotFrame[i] = 0;
                slotRepeat[i] = 0;
                slotRepeatCounter[i] = 0;
                blockedTiles[i] = false;
                return i;
            }

        return -1;
    }

    public static final void freeSlot(int slot)
    {
        menuShorts[slot] = -1;
    }

    public static final void initSlot(int slot, int id, int ar, boolean coll)
    {
        menuShortsB[slot] = (short)id;
        slotFrame[slot] = 0;
        slotRepeat[slot] = (byte)ar;
        slotRepeatCounter[slot] = (byte)ar;
        blockedTiles[slot] = coll;
        refreshSlot(slot);
    }

    public static final void updateSlot(int slot)
    {
        if (menuShortsB[slot] == -1)
            return;
        byte frame2 = slotFrame[slot];
        short start = menuShortsB[slot];
        byte repeat = slotRepeat[slot];
        int repeatCounter = slotRepeatCounter[slot] > 0 ? slotRepeatCounter[slot] - 1 : slotRepeatCounter[slot];
        if (repeatCounter > 0 || repeat <= 0)
        {
            slotRepeatCounter[slot] = (byte)repeatCounter;
            slotFrame[slot] = (byte)frame2;
            refreshSlot(slot);
        }
        else
        {
            int count = (frame2 + 1) % durationTable[start - 1];
            if (count == 0 && !blockedTiles[slot])
            {
                slotRepeat[slot] = 0;
            }
            else
            {
                slotRepeatCounter[slot] = slotRepeat[slot];
                slotFrame[slot] = (byte)count;
                refreshSlot(slot);
            }
        }
    }

    public static final void setSlotLoop(int slot, boolean coll)
    {
        blockedTiles[slot] = coll;
    }

    public static final int getSlotRepeat(int slot)
    {
        return slotRepeat[slot];
    }

    public static final void setSlotRepeat(int slot, int repeat)
    {
        slotRepeat[slot] = (byte)repeat;
        slotRepeatCounter[slot] = (byte)repeat;
    }

    public static final boolean isSlotActive(int slot)
    {
        if (menuShortsB[slot] == -1)
            return false;
        return slotRepeat[slot] != 0;
    }

    public static final int getSlotFrame(int slot)
    {
        if (menuShortsB[slot] == -1)
            return -1;
        return slotFrame[slot];
    }

    public static final void setSlotFrame(int slot, int frame2)
    {
        short start = menuShortsB[slot];
        if (start == -1)
            return;
        slotFrame[slot] = (byte)(frame2 % durationTable[start - 1]);
        refreshSlot(slot);
    }

    public static final int getSlotValue(int slot)
    {
        short start = menuShortsB[slot];
        if (start == -1)
            return -1;
        return durationTable[menuShortsB[slot] + slotFrame[slot]] & 0xFF;
    }

    public static final int getSlotData(int slot)
    {
        return menuShortsB[slot];
    }

    public static final void refreshSlot(int slot)
    {
        int index = menuShorts[slot];
        int value = getSlotValue(slot);
        if (entityTargetX[index] == value)
            return;
        entityTargetX[index] = value;
    }

    public static final boolean isReady()
    {
        return true;
    }

    private static void initItemList(int maxItems)
    {
        bossHp = 11;
        hoverItem = 0;
        jumpHeight = 0;
        listWidth = screenWidth;
        columnCount = screenHeight;
        itemCount = 0;
        itemIds = new int[maxItems];
        cooldowns = new int[maxItems];
        itemBadges = new int[maxItems];
        itemDataCount = 0;
        itemData = new Object[maxItems];
    }

    private static void updateScreenA()
    {
        switch (attackTimer)
        {
            case 0: // '\0'
                moveCursorByKey();
                break;

            case 1: // '\001'
                updateBob();
                break;
        }
    }

    private static void updateScreenB()
    {
        switch (attackTimer)
        {
            case 1: // '\001'
                drawSelectionBar();
                break;
        }
    }

    private static void moveCursorByKey()
    {
        if (gameState == 1)
        {
            cursorIndex++;
            if (cursorIndex >= itemCount)
                cursorIndex = 0;
        }
        else if (gameState == 0)
        {
            cursorIndex--;
            if (cursorIndex < 0)
                cursorIndex = itemCount - 1;
        }
        else
        if (gameState == 4 || gameState == 17 || gameState == 18)
            handleSelectKey();
    }

    private static void computeVisibleRange()
    {
        fadeStep = 0;
        if (counter < itemCount)
        {
            fadeStep = cursorIndex - (counter >> 1);
            if (fadeStep < 0)
                fadeStep = 0;
            if (fadeStep + counter > itemCount)
                fadeStep = itemCount - counter;
        }
        visibleEnd = (fadeStep + counter) - 1;
        if (visibleEnd >= itemCount)
        {
            fadeStep--;
            visibleEnd--;
        }
    }

    private static int computeCursorY()
    {
        computeVisibleRange();
        return dashCount + (cursorIndex - fadeStep) * bossHp;
    }

    private static final void drawItemList()
    {
        computeVisibleRange();
        int y = dashCount;
        int x;
        if ((frameParity & 1) > 0)
            x = hoverItem + (listWidth >> 1);
        else
            x = hoverItem + ((listWidth - (fadeLevel + 12 + 4)) >> 1);
        for (int i = fadeStep; i <= visibleEnd; i++)
        {
            int id = itemIds[i];
            if (itemBadges[i] > 0)
            {
                byte marker = itemBadges[i] != 1 ? (byte)9 : (byte)8;
                if ((frameParity & 1) > 0)
                {
                    int totalWidth = (cooldowns[i] + 5) + (marker != 8 ? enemyHealth : enemySpeed);
                    if (listMode == 1)
                        drawScript((byte[])itemData[id], x - (totalWidth >> 1), y);
                    else
                        drawLineIndexed(x - (totalWidth >> 1), y, id);
                    drawLineIndexed((x - (totalWidth >> 1)) + (cooldowns[i] + 5), y, marker);
                } else
                {
                    if (listMode == 1)
                        drawScript((byte[])itemData[id], x, y);
                    else
                        drawLineIndexed(x, y, id);
                    drawLineIndexed(x + 5 + cooldowns[i], y, marker);
                }
            } else
            {
                int offset = 0;
                if ((frameParity & 1) > 0)
                    offset = -(cooldowns[i] >> 1);
                if (listMode == 1)
                    drawScript((byte[])itemData[id], x + offset, y);
                else
                    drawLineIndexed(x + offset, y, id);
            }
            y += bossHp;
        }

        int arrowX = listWidth - 8 >> 1;
        if (fadeStep > 0)
            drawScrollArrow(arrowX, (dashCount - 1) - 5, 0);
        if (visibleEnd < itemCount - 1)
            drawScrollArrow(arrowX, y + 1, 1);
    }

    private static final void handleSelectKey()
    {
        if (listMode == 1)
            confirmSelection();
        else
            handleScreenAction();
    }

    private static void handleScreenAction()
    {
        switch (itemIds[cursorIndex])
        {
            case 12:
                if (saveData[1] != -1)
                {
                    choiceOpen = false;
                    startPopup(23, 24, screenWidth, popupMaxLines, 0, 2);
                    currentScreen = 4;
                    return;
                }
                introDone = true;
                break;

            case 13:
                openMenu(3);
                return;

            case 14:
                loadText("b");
                startPopup(6, 14, screenWidth, popupMaxLines, 0, 32);
                currentScreen = 5;
                return;

            case 15:
                loadText("b");
                startPopup(0, 6, screenWidth, popupMaxLines, 0, 32);
                currentScreen = 5;
                return;

            case 16:
                running = false;
                return;

            case 20:
                break;

            case 21:
                toggleHasSave();
                setItemBadgeAt(cursorIndex, hasSave ? 1 : 2);
                return;

            case 22:
                showExtraScreen();
                // fall through

            default:
                return;
        }

        // Leaving the menu: back to the previous screen
        if (currentScreen == 3)
        {
            showTransition();
            return;
        }
        setInputEnabled(true);
        currentScreen = hudAlpha;
    }

    private static void confirmSelection()
    {
        saveData[3] = (byte)cursorIndex;
        setLanguageIndex(cursorIndex);
        loadText("a");
        loadHudIcons();
        if (menuSelect == 3)
        {
            startGame(0);
            return;
        }
        startPlaying();
    }

    private static void setItemBadge(int i, int b)
    {
        for (int j = 0; j < itemCount; j++)
            if (itemIds[j] == i)
            {
                itemBadges[j] = b;
                break;
            }
    }

    private static void setItemBadgeAt(int i, int b)
    {
        itemBadges[i] = b;
    }

    private static void clearItems()
    {
        for (int i = 0; i < cooldowns.length; i++)
            cooldowns[i] = 0;

        itemCount = 0;
        for (int i = 0; i < itemData.length; i++)
            itemData[i] = null;

        itemDataCount = 0;
    }

    private static void addItem(int id)
    {
        itemIds[itemCount] = id;
        itemBadges[itemCount] = 0;
        itemCount++;
    }

    private static void addItemData(byte data[])
    {
        itemData[itemDataCount] = data;
        itemDataCount++;
    }

    private static void layoutItems(int mode)
    {
        int maxWidth = 0;
        for (int i = 0; i < itemCount; i++)
        {
            int w = mode != 1 ? measureLine(itemIds[i]) : measureBytes((byte[])itemData[itemIds[i]]);
            cooldowns[i] = w;

            if (itemBadges[i] > 0)
                w += Math.max(enemySpeed, enemyHealth);

            maxWidth = Math.max(maxWidth, w);
        }

        fadeLevel = maxWidth;
        counter = Math.min(itemCount, columnCount / bossHp);
        dashCount = jumpHeight + ((columnCount - (counter * bossHp)) >> 1);
        listMode = mode;
    }

    private static void setListBounds(int hover, int jump, int w, int h)
    {
        hoverItem = hover;
        jumpHeight = jump;
        listWidth = w;
        columnCount = h;
    }

    private static void drawBackground()
    {
        drawGraphics.setColor(0, 75, 141);
        drawGraphics.fillRect(0, jumpHeight, screenWidth, columnCount);
        updateScreenB();
    }

    private static void drawScreenBackground()
    {
        drawGraphics.setColor(backgroundColor);
        drawGraphics.fillRect(0, 0, screenWidth, screenHeight);

        if (backgroundImage != null)
            drawGraphics.drawImage(backgroundImage, bossTarget, bossAttack, 3);
    }

    private static void clearBackgroundImage()
    {
        backgroundImage = null;
    }

    private static void toggleHasSave()
    {
        if (hasSave)
        {
            hasSave = false;
            stopTrack();
        }
        else
        {
            hasSave = true;
            if (currentScreen == 3)
                playTrack(0);
        }
    }

    private static void updateBob()
    {
        bobTimer--;
        if (bobTimer <= 0)
        {
            bobTimer = 1;
            if (bobDirection < 0)
            {
                alphaLevel--;
                if (alphaLevel < 1)
                    bobDirection = 1;
            } else
            {
                alphaLevel++;
                if (alphaLevel >= 5)
                    bobDirection = -1;
            }
        }
        moveCursorByKey();
    }

    private static void drawSelectionBar()
    {
        int barY = computeCursorY();
        drawGraphics.setColor(160, 180, 240);
        drawGraphics.fillRect(0, (barY + 5) - alphaLevel, screenWidth, (alphaLevel << 1) + 1);
        drawItemList();
    }

    private static void startPopup(int a, int b, int px, int py, int actors, int flags)
    {
        panLevel = a;
        introTimer = b;
        musicIndex = px;
        bgOffset = py;
        attackTimer2 = flags;
        bombCount = 0;
        actorCount2 = actors;
        choiceIndex = 0;
        creditsDone = true;
        endingIndex = 1;
    }

    private static final boolean updatePopupInput()
    {
        if (leftHeld && bombCount > 0)
        {
            bombCount -= endingIndex;
            if (bombCount < 0)
                bombCount = 0;
            creditsDone = true;
        }
        else if (rightHeld && dialogOpen)
        {
            bombCount += endingIndex;
            creditsDone = true;
        }
        if ((attackTimer2 & 2) > 0)
        {
            if (upHeld || downHeld)
            {
                choiceOpen = !choiceOpen;
                creditsDone = true;
            }
            else
            {
                if (actionHeld)
                    return false;
                if (gameState == 17)
                {
                    choiceOpen = true;
                    return false;
                }
                if (gameState == 18)
                {
                    choiceOpen = false;
                    return false;
                }
            }
        }
        else
        if (actionHeld || gameState == 17 || gameState == 18)
            return false;
        return true;
    }

    // Flag bits: 2 = two-choice buttons, 4 = progress bar, 8 = image on top,
    // 16 = no background box, 32 = redraw only when marked dirty
    private static final void drawPopup()
    {
        if ((attackTimer2 & 32) > 0 && !creditsDone)
            return;
        boolean hasScroll = false;
        int textW = musicIndex - 20 - 8;
        int textH = measureText(textW, frameIndices[panLevel], frameIndices[introTimer], 0);
        int textBlockH = bgOffset * 10;
        if (textH > textBlockH)
        {
            hasScroll = true;
        } else
        {
            textBlockH = textH;
        }
        textBlockH += 10;
        if ((attackTimer2 & 6) > 0)
            textBlockH += 20;
        if ((attackTimer2 & 8) > 0)
            textBlockH += creditsStep + 10;
        int popupW = textW;
        int popupH = textBlockH;
        popupW += 20;
        if (hasScroll)
            popupW += 8;
        int popupX = (128 - popupW) >> 1;
        int popupY;
        if (actorCount2 == 1)
            popupY = 128 - popupH;
        else
            popupY = (128 - popupH) >> 1;
        if ((attackTimer2 & 16) == 0)
        {
            drawGraphics.setColor(0, 75, 141);
            drawGraphics.fillRect(0, popupY, screenWidth, popupH);
        }
        if ((attackTimer2 & 8) > 0)
        {
            popupY += 10;
            drawImageFrame(choiceImage, (screenWidth - outroStep) >> 1, popupY, bonusCount2, outroStep, creditsStep);
            popupY += creditsStep;
            popupH -= creditsStep + 10;
        }
        int boxW = popupW - 20;
        if (hasScroll)
            boxW -= 8;
        int boxH = popupH - 20;
        if ((attackTimer2 & 6) > 0)
            boxH -= 20;
        int boxX = popupX + 10;
        int boxY = popupY + 10;
        dialogOpen = !fitsWithin(boxX, boxY, boxW, boxH + 10, frameIndices[panLevel], frameIndices[introTimer], bombCount);
        if (hasScroll)
        {
            int arrowX = boxX + (boxW + 4);
            if (bombCount > 0)
                drawScrollArrow(arrowX, boxY - 2, 0);
            if (dialogOpen)
                drawScrollArrow(arrowX, (boxY + boxH) - 2, 1);
        }
        int barY = boxY + (boxH + 10);
        if ((attackTimer2 & 2) > 0)
            drawPopupButtons(boxW, barY);
        else
        if ((attackTimer2 & 4) > 0)
            drawProgressBar(boxX, barY, boxW, choiceIndex, choiceCount);
        creditsDone = false;
    }

    private static void drawProgressBar(int x, int y, int w, int v, int mx)
    {
        drawGraphics.setColor(0);
        drawGraphics.fillRect(x, y, w, 6);
        drawGraphics.setColor(16777215);
        drawGraphics.drawRect(x, y, w, 6);
        drawGraphics.setColor(16776960);
        drawGraphics.fillRect(x + 2, y + 2, (v * (w - 3)) / mx, 3);
    }

    private static void drawPopupButtons(int w, int y)
    {
        int x = (screenWidth - w) >> 1;
        if (!choiceOpen)
            x += w >> 1;
        drawGraphics.setColor(160, 180, 240);
        drawGraphics.fillRect(x, y, w >> 1, 10);
        drawLineIndexed((screenWidth - (w >> 1)) - enemySpeed >> 1, y, 8);
        drawLineIndexed((screenWidth + (w >> 1)) - enemyHealth >> 1, y, 9);
    }

    private static final void drawScrollArrow(int x, int y, int direction)
    {
        drawGraphics.setClip(x, y, 8, 5);
        drawGraphics.drawImage(hudImage, x, y - (direction != 0 ? 4 : 0), 20);
        drawGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void initCommands()
    {
        commandTypes = new int[8];
        commandArgs = new int[8];
        commandWidths = new int[8];
    }

    private static void resetCommands()
    {
        commandCount = 0;
    }

    private static void addCommand(int type, int arg, int w)
    {
        if (commandTypes == null || commandCount == commandTypes.length)
        {
            commandTypes = growArray(commandTypes);
            commandArgs = growArray(commandArgs);
            commandWidths = growArray(commandWidths);
        }
        commandTypes[commandCount] = type;
        commandArgs[commandCount] = arg;
        commandWidths[commandCount] = w;
        commandCount++;
    }

    private static int[] growArray(int arr[])
    {
        if (arr == null)
            return new int[16];
        int copy[] = new int[arr.length + (arr.length >> 1)];
        System.arraycopy(arr, 0, copy, 0, arr.length);

        return copy;
    }

    private static void drawCommands(int startX, int y, int align)
    {
        if (commandCount == 0)
            return;
        int totalWidth = measureCommands();
        int x = startX;
        if (align == 1)
            x -= totalWidth >> 1;
        else
        if (align == 2)
            x -= totalWidth;
        for (int i = 0; i < commandCount; i++)
        {
            switch (commandTypes[i])
            {
                case 1: // '\001'
                    drawLineIndexed(x, y, commandArgs[i]);
                    break;
            }
            x += commandWidths[i];
        }
    }

    private static int measureCommands()
    {
        if (commandCount == 0)
            return 0;
        int total = 0;
        for (int i = 0; i < commandCount; i++)
        {
            if (commandWidths[i] <= 0)
            {
                switch (commandTypes[i])
                {
                    case 0: // '\0'
                        commandWidths[i] = 5;
                        break;

                    case 1: // '\001'
                        commandWidths[i] = measureLine(commandArgs[i]);
                        break;
                }
            }
            total += commandWidths[i];
        }

        return total;
    }

    public static final void setScreenIdle()
    {
        currentScreen = 0;
    }

    private static void leaveScreen(boolean resume)
    {
        if (currentScreen == 3
            || currentScreen == 5
            || currentScreen == 23
            || currentScreen == 4)
        {
            if (resume)
            {
                if (hasSave)
                    playTrack(0);
            }
            else
            {
                stopTrack();
            }
        }
    }

    public static void switchState(byte targetState)
    {
        if (targetState == 0)
        {
            if (currentScreen == 7)
                startBattle();
            leaveScreen(false);
            lastState = currentScreen;
            currentScreen = 6;
        }
        else
        {
            if (lastState == 6)
                return;
            currentScreen = lastState;
            lastState = 6;
            leaveScreen(true);
        }
    }

    public static final void updateScreen()
    {
        readKeys();
        switch (currentScreen)
        {
            case 0: // '\0'
                initLayout();
                break;

            case 1: // '\001'
                updateSequence();
                break;

            case 2:
                checkSoundDone();
                break;

            case 3: // '\003'
                exitGame();
                break;

            case 4: // '\004'
                checkMenuExit();
                break;

            case 5:
                checkAndStart();
                break;

            case 7:
                updateFrame();
                break;

            case 8:
                exitBattle();
                break;

            case 9:
                advanceScene();
                break;

            case 10:
                tickOutro();
                break;

            case 11:
                runRecap();
                break;

            case 12:
                beginTransition();
                break;

            case 13:
                startIntro();
                break;

            case 14:
                growWipe();
                break;

            case 15:
                updateOpen();
                break;

            case 18:
                updateWipeOut();
                break;

            case 20:
                resetGame();
                break;
        }
    }

    public static final void paintScreen(Graphics g)
    {
        drawGraphics = g;
        switch (currentScreen)
        {
            case 0: // '\0'
                drawScreenBackground();
                break;

            case 1: // '\001'
                updateHud();
                break;

            case 2:
                refreshView();
                break;

            case 3: // '\003'
                renderHud();
                break;

            case 4: // '\004'
                refreshView();
                break;

            case 5: // '\005'
                drawPopup();
                break;

            case 7:
                renderOverlay();
                break;

            case 8:
                renderBattle();
                break;

            case 9:
                resumeScene();
                break;

            case 10:
                runScreenA();
                break;

            case 11:
                runPaintStep();
                break;

            case 12:
                drawScreenBackground();
                break;

            case 13:
                drawScreenBackground();
                break;

            case 14:
                drawWipe();
                break;

            case 15:
                drawClosing();
                break;

            case 18:
                drawWipeFinal();
                break;

            case 20:
                renderHud();
                break;
        }
        drawGraphics = null;
    }

    private static void readKeys()
    {
        actionHeld = false;
        downHeld = false;
        upHeld = false;
        rightHeld = false;
        leftHeld = false;
        if (isKeyHeld(0))
        {
            leftHeld = true;
        } else
        if (isKeyHeld(1))
        {
            rightHeld = true;
        }
        if (leftHeld || rightHeld)
        {
            if (isKeyHeld(2))
                upHeld = true;
            else
            if (isKeyHeld(3))
                downHeld = true;
        }
        // The current game action, including diagonals, also sets the direction flags
        switch (gameState)
        {
            case 0: // '\0'
                leftHeld = true;
                break;

            case 1: // '\001'
                rightHeld = true;
                break;

            case 2: // '\002'
                upHeld = true;
                break;

            case 3: // '\003'
                downHeld = true;
                break;

            case 4: // '\004'
                actionHeld = true;
                break;

            case 5: // '\005'
                upHeld = true;
                leftHeld = true;
                break;

            case 7:
                downHeld = true;
                leftHeld = true;
                break;

            case 11:
                upHeld = true;
                rightHeld = true;
                break;

            case 13:
                downHeld = true;
                rightHeld = true;
                break;

            case 14:
            case 15:
            case 16:
                break;
        }
    }

    private static boolean isActionAllowed()
    {
        if (debugMode)
        {
            return gameState != 20 && getKeyState(gameState) == 1;
        }

        return gameState != 20;
    }
}
