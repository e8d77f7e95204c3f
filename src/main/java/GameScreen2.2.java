import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen2 extends GameCanvas implements Runnable {
    public static final String[] spriteNames = {"prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"};
    private static int levelIndex;
    private static String[] levelNames;
    private static String[] imageNames;
    public static boolean running;
    public static boolean paused;
    private static long lastTime;
    private static Random random;
    public static byte gameState;
    private static boolean[] enabledFlags;
    private static short[] keyHoldTicks;
    public static boolean[] boolFlags;
    public static boolean debugMode;
    public static Graphics graphics;
    private static byte textBank;
    private static byte secondaryBank;
    public static byte[] activeText;
    public static byte[] defaultText;
    public static int[] frameIndices;
    public static final int[] rotationAngles;
    private static int[] scratch;
    private static Image cachedImage;
    public static AnimationData[] animations;
    public static byte currentSprite;
    public static int maxHealth;
    public static int frameCounter;
    public static int cursorX;
    public static boolean firstRun;
    private static final String[] menuTexts;
    private static final String[] imageNames2;
    private static final int[] sizes;
    public static boolean hasSave;
    private static int currentTrack;
    private static long deadlineTime;
    private static long lastTick;
    private static byte[] aiStates;
    public static boolean[] loopFlags;
    public static boolean[] flags;
    private static Player[] players;
    public static RecordStore recordStore;
    public static byte[] saveData;
    public static int levelId;
    private static byte[] animIds;
    public static byte[] bufferB;
    public static byte[] bufferC;
    public static byte[] entityFrame;
    public static byte[] backupFlags;
    private static int[] unitTimers;
    private static int[] unitValues;
    private static int[] unitLimits;
    private static int pathIndex;
    public static byte[] animData;
    public static byte[] bufferF;
    public static int[] entityTargetX;
    public static int[] entityScreenX;
    public static int[] bitmaskTable;
    public static byte[] bufferG;
    public static byte[] bufferH;
    public static Object[] effectList;
    public static int[] effectTimers;
    private static byte[] dirData;
    private static int[] slotDelays;
    private static Object[] layers;
    private static int cameraX3;
    private static int backColor;
    public static int playerHealth;
    private static int offsetX;
    private static int offsetY;
    public static int focusX;
    public static int focusY;
    private static int anchorX;
    private static int anchorY;
    private static int anchorZ;
    private static int clipMinY;
    private static int cameraX4;
    private static boolean ready;
    private static int pendingCount;
    public static int[] entityType;
    private static int[] bodyX;
    private static int[] bodyY;
    private static int[] bodyZ;
    private static int[] bodyScale;
    public static final String[] animNames;
    private static Graphics drawGraphics;

    private static final int drawCircleMarker(int x, int y, short[] commands, int index, int mode) {
        int[] palette = animations[currentSprite].palette;
        short fillIndex = commands[index++];
        short borderIndex;
        if ((borderIndex = commands[index++]) == fillIndex) {
            borderIndex = -1;
        }

        // high byte is x, low byte is a signed y
        int posX = commands[index] >> 8;
        int posY;
        if ((posY = commands[index++] & 255) > 127) {
            posY -= 256;
        }

        int radius = commands[index];
        transformPoint(posX, posY, mode);
        int offX = frameCounter;
        int offY = cursorX;
        if (maxHealth != 100) {
            offX = offX * maxHealth >> 8;
            offY = offY * maxHealth >> 8;
            radius = radius * maxHealth >> 8;
        }

        if (fillIndex != -1) {
            drawGraphics.setColor(palette[fillIndex]);
            drawGraphics.fillArc(x + offX - radius, y + offY - radius, radius << 1, radius << 1, 0, 360);
        }

        if (borderIndex != -1) {
            drawGraphics.setColor(palette[borderIndex]);
            drawGraphics.drawArc(x + offX - radius, y + offY - radius, radius << 1, radius << 1, 0, 360);
        }

        return 4;
    }

    private static final void applyRotationFlags(int rotation) {
        if ((rotation & 511) == 90) {
            int temp = scratch[1];
            scratch[1] = scratch[0];
            scratch[0] = -temp;
        }

        if ((rotation & 16384) > 0) {
            scratch[1] = -scratch[1];
        }

        if ((rotation & 8192) > 0) {
            scratch[0] = -scratch[0];
        }

    }

    public static final int skipCommand(int index, short[] commands) {
        short command;
        if ((command = commands[index]) == -1) {
            return -1;
        } else {
            int size = 1;
            if (command != 100) {
                ++size;
            }

            if (command == 100) {
                size += 2;
            } else if (command != 0 && command != 2) {
                if (command == 1) {
                    size += 4;
                } else if (command == 3) {
                    size += 3;
                }
            } else {
                size += 1 + commands[index + 2];
            }

            return index + size;
        }
    }

    private static final int combineRotations(int rotation1, int rotation2) {
        if (rotation2 == 0) {
            return rotation1;
        } else {
            rotation1 = rotationAngles[rotation1];
            rotation2 = rotationAngles[rotation2];
            int angleSum;
            if ((angleSum = (rotation1 & 511) + (rotation2 & 511)) > 90) {
                rotation1 ^= 16384;
                rotation1 ^= 8192;
                angleSum -= 180;
            }

            int combined = (rotation1 & 24576) | angleSum;
            if ((rotation2 & 16384) > 0) {
                combined ^= 16384;
            }

            if ((rotation2 & 8192) > 0) {
                combined ^= 8192;
            }

            return findTransformIndex(combined);
        }
    }

    public static final void setBanks(byte bank, byte secondBank) {
        secondaryBank = secondBank;
        textBank = bank;
    }

    private static final int measureSprite(int glyph, int xPos, int yPos) {
        if (glyph == -2) {
            return 0;
        } else if (glyph == -1) {
            return 5;
        } else {
            AnimationData data = animations[textBank];
            short frame = data.frameIndexes[glyph];
            scratch[0] = xPos;
            scratch[1] = yPos;
            scratch[2] = data.pointsX[frame];
            scratch[3] = data.pointsY[frame];
            scratch[4] = data.colorIndexes[frame];
            scratch[5] = data.widths[frame];
            scratch[6] = data.heights[frame];
            scratch[7] = data.anchors[frame];
            scratch[8] = 0;
            byte savedSprite = currentSprite;
            setCurrentSprite(textBank);
            selectSprite();
            drawCurrentRegion();
            if (savedSprite != -1) {
                setCurrentSprite(savedSprite);
            }

            return scratch[4] - scratch[6];
        }
    }

    public static final void drawWrappedText(int startX, int startY, int wrapWidth, int startIndex, int endIndex) {
        if (wrapWidth != -1) {
            wrapWidth += startX;
        }

        if (firstRun) {
            startY += 8;
        }

        int i = startX;

        // -1 is a space, -2 a line break, -3 a soft break
        for (int index = startIndex; index <= endIndex || endIndex == -1; ++index) {
            if (activeText[index] == -1) {
                i += 5;
            } else {
                if (activeText[index] == -2) {
                    break;
                }

                if (activeText[index] == -3) {
                    break;
                }

                i += measureSprite(activeText[index] & 255, i, startY) + 0;
                if (wrapWidth != -1 && i > wrapWidth) {
                    measureSprite(8, i, startY);
                    break;
                }
            }
        }

    }

    public static final void drawTextFrom(int x, int y, int startIndex, int endIndex) {
        drawWrappedText(x, y, -1, startIndex, endIndex);
    }

    public static final void drawLineIndexed(int x, int y, int line) {
        drawTextFrom(x, y, frameIndices[line], -1);
    }

    public static final boolean fitsWithin(int originX, int x, int y, int width, int startIndex, int endIndex, int skipLines) {
        if (layoutText(originX, x, y, width, startIndex, endIndex, skipLines, true) > width) {
            return false;
        } else {
            return true;
        }
    }

    public static final int measureText(int y, int startIndex, int endIndex, int wrapWidth) {
        return layoutText(0, 0, y, 1000, startIndex, endIndex, wrapWidth, false) + 10;
    }

    public static final int measureBytes(byte[] text) {
        activeText = text;
        int result = measureFrom(0);
        activeText = defaultText;
        return result;
    }

    public static final void drawScript(byte[] text, int x, int y) {
        activeText = text;
        drawTextFrom(x, y, 0, text.length - 1);
        activeText = defaultText;
    }

    // Maps characters to glyph indexes of the text font; -1 for unknown, -2 terminates
    public static byte[] encodeText(String text) {
        char[] chars = text.toCharArray();
        final char[] specialChars =
                {'Á', 'É', 'Í', 'Ó', 'Ú', 'á', 'é', 'í', 'ó', 'ú', 'ü', 'Ñ', 'ñ', '*', '#', '¿', '¡', '\"', '$', '&', ';',
                        '=', '@', '[', '\\', ']', '^', '_', '`', '{', '|', '}', '~', '¢', '£', '¤', '¥', '¦', '§', '¨', '©', 'ª',
                        '«', '¬', '®', '°', '±', '²', '³', '´', 'µ', '·', '¸', '¹', 'º', '»', 'À', 'Â', 'Ã', 'Ä', 'Å', 'Æ', 'Ç',
                        'È', 'Ê', 'Ë', 'Ì', 'Î', 'Ï', 'Ð', 'Ò', 'Ô', 'Õ', 'Ö', '×', 'Ø', 'Ù', 'Û', 'Ü', 'Ý', 'ß', 'à', 'â', 'ã',
                        'ä', 'å', 'æ', 'ç', 'è', 'ê', 'ë', 'ì', 'î', 'ï', 'ð', 'ò', 'ô', 'õ', 'ö', '÷', 'ø', 'ù', 'û', 'ý', 'Þ',
                        'þ', 'ÿ'};
        byte[] encoded = new byte[chars.length + 1];

        for (int i = 0; i < chars.length; ++i) {
            encoded[i] = -1;
            if (chars[i] >= '0' && chars[i] <= '9') {
                encoded[i] = (byte) (chars[i] - 48 + 10);
            } else if (chars[i] >= 'A' && chars[i] <= 'Z') {
                encoded[i] = (byte) (chars[i] - 65 + 24);
            } else if (chars[i] >= 'a' && chars[i] <= 'z') {
                encoded[i] = (byte) (chars[i] - 97 + 50);
            } else if (chars[i] >= '+' && chars[i] <= ':') {
                encoded[i] = (byte) (chars[i] - 48 + 10);
            } else {
                switch (chars[i]) {
                    case '!':
                        encoded[i] = 0;
                        break;
                    case '\'':
                    case '(':
                    case ')':
                        encoded[i] = (byte) (chars[i] - 39 + 2);
                        break;
                    case '%':
                        encoded[i] = 1;
                        break;
                    case '<':
                        encoded[i] = 21;
                        break;
                    case '>':
                        encoded[i] = 22;
                        break;
                    case '?':
                        encoded[i] = 23;
                        break;
                    default:
                        for (int k = 0; k < specialChars.length; ++k) {
                            if (chars[i] == specialChars[k]) {
                                encoded[i] = (byte) (76 + k);
                            }
                        }
                }
            }
        }

        encoded[encoded.length - 1] = -2;
        return encoded;
    }

    // Lays out words into lines; draws them when asked and returns the used height
    public static final int layoutText(int originX, int x, int y, int width, int startIndex, int endIndex, int skipLines, boolean draw) {
        int lineWidth = 0;
        int currentY = x;
        int lineCount = 0;
        int i = startIndex;
        if (endIndex >= activeText.length) {
            endIndex = activeText.length - 1;
        }

        while (true) {
            if (activeText[i] == -1 || i >= endIndex || activeText[i] == -2 || activeText[i] == -3) {
                int segmentWidth = measureRange(startIndex, i);
                int fits;
                if ((fits = lineCount + segmentWidth <= y ? 1 : 0) == 0 && lineCount != 0) {
                    if (--skipLines < 0) {
                        currentY += 10;
                    }

                    lineWidth = originX;
                    lineCount = segmentWidth + 5;
                } else {
                    lineWidth = originX + lineCount;
                    if (startIndex != i || activeText[i] != -3) {
                        lineCount += segmentWidth + 5;
                    }
                }

                if (x + width <= currentY + 10) {
                    return width + 1;
                }

                if (skipLines <= 0 && draw) {
                    if (fits == 0) {
                        drawWrappedText(lineWidth, currentY, y, startIndex, i);
                    } else {
                        drawTextFrom(lineWidth, currentY, startIndex, i);
                    }
                }

                if (activeText[i] == -2) {
                    while (i <= endIndex && activeText[i] == -2) {
                        ++i;
                        if (--skipLines < 0) {
                            currentY += 10;
                        }
                    }

                    lineCount = 0;
                    startIndex = i;
                } else {
                    if (activeText[i] == -3) {
                        ++i;
                    }

                    startIndex = i + 1;
                }

                if (i >= endIndex) {
                    return currentY - x;
                }
            }

            ++i;
        }
    }

    public static final void loadText(String name) {
        defaultText = readResource("/" + levelNames[levelIndex] + "_" + name + ".tx");
        int j = 0;

        int i;
        for (i = 0; i < defaultText.length; ++i) {
            if (defaultText[i] == -2) {
                ++j;
            }
        }

        frameIndices = new int[j + 1];
        frameIndices[0] = 0;
        j = 1;

        for (i = 0; i < defaultText.length; ++i) {
            if (defaultText[i] == -2) {
                frameIndices[j++] = i + 1;
            }
        }

        activeText = defaultText;
    }

    public static final int measureRange(int startIndex, int endIndex) {
        AnimationData data = animations[textBank];
        int width = 0;

        for (int i = startIndex; i < endIndex; ++i) {
            width += data.colorIndexes[activeText[i] & 255] - data.heights[activeText[i] & 255] + 0;
        }

        return width;
    }

    public static final int measureFrom(int startIndex) {
        AnimationData data = animations[textBank];
        int width = 0;

        for (int i = startIndex; activeText[i] != -2; ++i) {
            if (activeText[i] == -1) {
                width += 5;
            } else {
                width += data.colorIndexes[activeText[i] & 255] - data.heights[activeText[i] & 255] + 0;
            }
        }

        return width;
    }

    public static int measureLine(int line) {
        return measureFrom(frameIndices[line]);
    }

    private static final void initPlayers() {
        players = new Player[menuTexts.length];
    }

    public static final boolean loadPlayer(int index) {
        return createPlayer(index);
    }

    private static final boolean createPlayer(int index) {
        if (index < 0) {
            return false;
        } else if (players[index] != null) {
            return true;
        } else {
            try {
                InputStream in = Class.forName("b").getResourceAsStream(menuTexts[index]);
                players[index] = Manager.createPlayer(in, imageNames2[index]);
            } catch (Exception e) {
                return false;
            }

            try {
                players[index].realize();
                return true;
            } catch (Exception e) {
                players[index].close();
                players[index] = null;
                return false;
            }
        }
    }

    private static final void closePlayer(int index) {
        if (players[index] != null) {
            players[index].close();
            players[index] = null;
        }
    }

    private static final boolean startPlayer(int trackIndex) {
        if (players[trackIndex] == null) {
            return false;
        } else {
            try {
                players[trackIndex].setMediaTime(0L);
            } catch (Exception e) {
            }

            try {
                players[trackIndex].setLoopCount(loopFlags[trackIndex] ? -1 : 1);
            } catch (Exception e) {
            }

            try {
                players[trackIndex].start();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private static final void stopCurrentPlayer() {
        if (players[currentTrack] == null) {
            return;
        }

        try {
            if (players[currentTrack].getState() == 400) {
                players[currentTrack].stop();
            }
        } catch (Exception e) {
        }

        try {
            players[currentTrack].deallocate();
        } catch (Exception e) {
        }
    }

    private static final void initMusic() {
        loopFlags = new boolean[menuTexts.length];
        flags = new boolean[menuTexts.length];
        aiStates = new byte[menuTexts.length];
        hasSave = true;
        currentTrack = -1;
        initPlayers();
    }

    private static final void updateTrackTimer() {
        if (hasSave && currentTrack >= 0) {
            if (!loopFlags[currentTrack]) {
                if (aiStates[currentTrack] == 1) {
                    deadlineTime -= System.currentTimeMillis() - lastTick;
                    if (deadlineTime <= 0L) {
                        stopTrack();
                    } else {
                        lastTick = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    private static final void releasePlayers() {
        for (int i = 0; i < menuTexts.length; ++i) {
            closePlayer(i);
        }

        players = null;
        aiStates = null;
        loopFlags = null;
        flags = null;
    }

    public static final void playTrack(int trackIndex) {
        if (hasSave && trackIndex >= 0 && currentTrack != trackIndex) {
            if (currentTrack != -1) {
                if (!flags[trackIndex]) {
                    return;
                }

                stopTrack();
            }

            if (!startPlayer(trackIndex)) {
                return;
            }

            currentTrack = trackIndex;
            aiStates[trackIndex] = 1;
            deadlineTime = (long) sizes[trackIndex];
            lastTick = System.currentTimeMillis();
        }
    }

    public static final void stopTrack() {
        if (currentTrack >= 0) {
            stopCurrentPlayer();
            aiStates[currentTrack] = 0;
            currentTrack = -1;
            deadlineTime = -1L;
            lastTick = 0L;
        }
    }

    public static final boolean isTrackPlaying() {
        return currentTrack != -1;
    }

    private static final void openSaveStore() {
        saveData = new byte[4];
        saveData[0] = -1;

        try {
            recordStore = RecordStore.openRecordStore("StressAttack", true);
            int numRecords;
            if ((numRecords = recordStore.getNumRecords()) == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                readSaveRecord();
            }
        } catch (Exception e) {
            recordStore = null;
        }

    }

    private static void closeSaveStore() {
        try {
            writeSaveRecord();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        saveData = null;
    }

    public static final void readSaveRecord() {
        try {
            saveData = recordStore.getRecord(1);
        } catch (Exception e) {
        }

    }

    public static final boolean writeSaveRecord() {
        try {
            recordStore.setRecord(1, saveData, 0, saveData.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final byte[] readResource(String name) {
        byte[] data = null;

        try {
            InputStream in = Class.forName("b").getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            for (int read = in.read(); read >= 0; read = in.read()) {
                out.write(read);
            }

            data = out.toByteArray();
        } catch (Exception e) {
        }

        return data;
    }

    public static final short[] readShortArray(int count, DataInputStream in) {
        short[] array = null;

        try {
            array = new short[count];

            for (int i = 0; i < count; ++i) {
                array[i] = in.readShort();
            }
        } catch (Exception e) {
        }

        return array;
    }

    public static final void readFully(byte[] data, InputStream in) {
        int i = 0;
        int read = 0;

        int len;
        try {
            do {
                len = in.read(data, i, data.length - i);
            } while ((i += len) < data.length && len != -1);
        } catch (Exception e) {
            return;
        }
    }

    public static final void skipBytes(int skipCount, InputStream in) {
        try {
            long start = 0L;
            long skipped = 0L;

            while ((skipped += in.skip((long) skipCount - skipped)) < (long) skipCount) {
            }
        } catch (Exception e) {
        }
    }

    public static final InputStream openAsset(int index) {
        try {
            InputStream in = Class.forName("b").getResourceAsStream("/" + animNames[index]);
            return in;
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] readAsset(int index) {
        return readResource("/" + animNames[index]);
    }

    public static final Image loadImage(int index) {
        try {
            Image img = Image.createImage("/" + animNames[index]);
            return img;
        } catch (IOException e) {
            return null;
        }
    }

    public static final int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }

    public static void initGame() {
        levelId = -1;
        layers = new Object[16];
        unitTimers = new int[46];
        unitValues = new int[46];
        unitLimits = new int[46];
        animData = new byte[32];
        bufferF = new byte[32];
        entityTargetX = new int[32];
        entityScreenX = new int[32];
        bitmaskTable = new int[32];
        bufferG = new byte[32];
        bufferH = new byte[32];
        effectTimers = new int[32];
        effectList = new Object[32];

        for (int i = 0; i < 32; ++i) {
            effectList[i] = new int[4];
        }

        ready = true;
        playerHealth = 16;
        anchorY = 0;
        anchorZ = 0;
        anchorX = 0;
        clipMinY = 0;
        cameraX4 = 0;
        dirData = new byte[32];
        slotDelays = new int[32];
        bodyX = new int[96];
        bodyY = new int[96];
        bodyZ = new int[96];
        bodyScale = new int[96];
        entityType = new int[2];
    }

    public static void clearUnitTimers() {
        for (int i = 0; i < bufferH.length; ++i) {
            bufferH[i] = 0;
        }

    }

    public static void resetFlags(boolean clearAll) {
        int i;
        if (clearAll) {
            for (i = 0; i < entityFrame.length; ++i) {
                setObjectFlag(i, false);
            }
        } else {
            System.arraycopy(backupFlags, 0, entityFrame, 0, entityFrame.length);
        }

    }

    public static void setView(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static void setFocus(int x, int y) {
        focusX = x;
        focusY = y;
    }

    public static void setSideShift(int value) {
        backColor = value;
    }

    public static void setAnchorX(int value) {
        anchorX = hasBit(value);
    }

    public static void setAnchors(int first, int second) {
        anchorY = hasBit(first);
        anchorZ = hasBit(second);
    }

    public static void clearSlots() {
        for (int i = 0; i < 16; ++i) {
            layers[i] = null;
        }

    }

    public static void resetState(boolean clearAll) {
        clearUnitTimers();
        resetFlags(clearAll);
    }
}
