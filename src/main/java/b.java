import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class b extends GameCanvas implements Runnable
{
	//Decodes every "0XXXX" hex group into the character it encodes
	private static String unescape(String s)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length();)
		{
			if (s.charAt(i) == '0' && s.length() - i >= 4)
			{
				int n = 0;
				for (int j = 0; j < 4; i++, j++)
					n = (n * 16) + Character.digit(s.charAt(i), 16);
				sb.append((char)n);
			}
			else
				sb.append(s.charAt(i++));
		}
		return sb.toString();
	}//unescape()

	public static final String spriteNames[] = {
		"prota", "robots", "robotitos", "objetos",
		"fx", "dragon", "f" };
	private static int languageIndex;
	private static String texts[];
	private static String altTexts[];
	public static M controller;
	private static Thread gameThread;
	public static boolean running;
	public static boolean paused;
	private static int frameCount2;
	private static long secondStartTime;
	public static long elapsedMs;
	private static long lastTime;

	private static Random random;

	//input
	public static byte gameState;
	private static boolean enabledFlags[];
	private static short keyHoldTicks[];
	public static boolean boolFlags[];
	public static boolean debugMode;

	public static Graphics graphics;

	public static int frameIndices[];

	public static final int rotationAngles[];

	public static final int colorTable[];

	private static int indexMap[];

	private static Image cachedImage;
	public static SpriteData animations[];
	public static byte currentSprite;
	public static int maxHealth;
	public static short colorMarker;
	public static int frameCounter;
	public static int cursorX;

	private static final String menuTexts[];
	private static final String imageNames2[];
	private static final int sizes[];
	private static int currentTrack;
	private static byte aiStates[];
	private static byte animIds[];
	private static int indexTable[];
	public static byte bufferB[];
	public static byte bufferC[];

	private static int entityZ[];
	private static int pathIndex;
	public static byte animData[];
	public static final int spriteFileOffsets[];
	private static int frameTimes[];
	private static int clipMinY;
	private static int cameraX4;
	private static int frameCount;
	private static int listWidth;
	private static Graphics drawGraphics;

	public b(M controller)
	{
		super(false);
		setFullScreenMode(true);
		this.controller = controller;
		openSaveStore();

		enabledFlags = new boolean[20];
		keyHoldTicks = new short[15];
		boolFlags = new boolean[15];
		random = new Random(System.currentTimeMillis());

		initSprites();

		initMusic();

		loadLanguageTables();

		setScreenIdle();
		secondStartTime = System.currentTimeMillis();
		System.gc();

		if ((gameThread = new Thread(this)) != null)
		{
			running = true;
			gameThread.start();
		}
	}//b()

	public final void hideNotify()
	{
		switchState((byte)0);

		for (int i = 0; i < 20; i++)
		{
			enabledFlags[i] = false;
			if (i < 14) { keyHoldTicks[i] = 0; boolFlags[i] = false; }
		}
	}//hideNotify()

	public final void showNotify()
	{
		switchState((byte)1);
	}//showNotify()

	public final void run()
	{
		while (running)
		{
			if (!paused) updateFrame2();
			renderFrame();
			flushGraphics();

			if (System.currentTimeMillis() - secondStartTime > 1000)
			{
				secondStartTime = System.currentTimeMillis();
				frameCount2 = 0;
			}
			else
				frameCount2++;

			elapsedMs = System.currentTimeMillis() - lastTime;
			if (elapsedMs > 3 * 125) elapsedMs = 3 * 125;
			if (elapsedMs < 125)
			{
				try { gameThread.sleep(125 - elapsedMs);
				} catch (InterruptedException e) {}
				elapsedMs = 125;
			}

			lastTime = System.currentTimeMillis();
		}
		controller.exit();
	}//run()

	private static final void updateFrame2()
	{
		updateKeys2();
		updateScreen();
		updateTrackTimer();
	}//updateFrame2()

	private final void renderFrame()
	{
		if (graphics != null) return;
		if (paused) updateFrame2();
		graphics = getGraphics();
		graphics.setClip(0, 0, 128, 128);
		paintScreen(graphics);
		graphics = null;
	}//renderFrame()

	public static final void shutdown()
	{
		closeSaveStore();
		releasePlayers();
	}//shutdown()

	public final void keyPressed(int keyCode)
	{
		int key;

		if ((key = mapKey(keyCode)) != 20)
		{
			enabledFlags[key] = true;
			if (key <= 14) boolFlags[key] = true;
		}
	}//keyPressed()

	public final void keyReleased(int keyCode)
	{
		int key;

		if ((key = mapKey(keyCode)) != 20)
		{
			enabledFlags[key] = false;
			if (key <= 14) { boolFlags[key] = false; keyHoldTicks[key] = 0; }
		}
	}//keyReleased()

	private final int mapKey(int keyCode)
	{
		if (keyCode == -6) return 17;
		else if (keyCode == -7) return 18;

		switch (getGameAction(keyCode))
		{
			case UP: return 0;
			case LEFT: return 2;
			case RIGHT: return 3;
			case DOWN: return 1;
			case FIRE: return 4;
		}

		switch (keyCode)
		{
			case Canvas.KEY_NUM5: return 4;
			case Canvas.KEY_NUM4: return 2;
			case Canvas.KEY_NUM6: return 3;
			case Canvas.KEY_NUM2: return 0;
			case Canvas.KEY_NUM8: return 1;
			case Canvas.KEY_NUM7: return 11;
			case Canvas.KEY_NUM1: return 5;
			case Canvas.KEY_NUM9: return 13;
			case Canvas.KEY_NUM3: return 7;
			case Canvas.KEY_NUM0: return 14;
			case Canvas.KEY_STAR: return 15;
			case Canvas.KEY_POUND: return 16;
		}
		return 20;
	}//mapKey()

	//Returns 0 if key is not pressed,
	//ticks key has been held if it is tracked as held,
	//or 1 for a press that has not been consumed yet
	public static final int getKeyState(int key)
	{
		if (key >= 20) return 0;
		if (key <= 14 && boolFlags[key])
			return keyHoldTicks[key];
		return enabledFlags[key] ? 1 : 0;
	}//getKeyState()

	//Returns true if key has been held for more than one tick
	public static final boolean isKeyHeld(int key)
	{
		if (key > 14) return false;
		return boolFlags[key] && keyHoldTicks[key] > 1;
	}//isKeyHeld()

	public static final void setInputEnabled(boolean enabled)
	{
		if (!(debugMode = enabled))
			clearInput();
	}//setInputEnabled()

	public static final void clearInput()
	{
		for (int i = 0; i <= 14; i++)
		{
			boolFlags[i] = false;
			keyHoldTicks[i] = 0;
		}
		gameState = 20;
	}//clearInput()

	private static final void updateKeys2()
	{
		gameState = 20;

		for (short i = 0; i <= 14; i++)
		{
			if (debugMode)
			{
				if (boolFlags[i] && keyHoldTicks[i] < 32000)
					keyHoldTicks[i]++;
			}
			else
				boolFlags[i] = false;
		}

		for (byte i = 0; i < 20; i++)
		{
			if (enabledFlags[i])
			{
				gameState = i;
				enabledFlags[i] = false;
				break;
			}
			else if (i <= 14 && boolFlags[i])
			{
				gameState = i;
				enabledFlags[i] = false;
				break;
			}
		}
	}//updateKeys2()

	private static final void drawCurrentRegion()
	{
		graphics.drawRegion(cachedImage, indexMap[2], indexMap[3],
			indexMap[4], indexMap[5], indexMap[8],
			indexMap[0] - indexMap[6],
			indexMap[1] - indexMap[7], Graphics.TOP | Graphics.LEFT);
		cachedImage = null;
	}//drawCurrentRegion()

	private static final void selectSprite()
	{
		cachedImage = animations[currentSprite].image;
	}//selectSprite()

	private static final void applyFlip(int transform)
	{
		int rotation = rotationAngles[transform];
		boolean rotated = false;

		//Rotate quadrant if necessary
		if ((rotation & 511) == 90)
		{
			int temp = indexMap[6];
			indexMap[6] = indexMap[5] - indexMap[7];
			indexMap[7] = temp;
			temp = indexMap[4];
			indexMap[4] = indexMap[5];
			indexMap[5] = temp;
			rotated = true;
		}
		//Flip vertically if necessary
		if ((rotation & 16384) == 16384)
			indexMap[7] = indexMap[5] - indexMap[7];
		//Flip horizontally if necessary
		if ((rotation & 8192) == 8192)
			indexMap[6] = indexMap[4] - indexMap[6];
		if (rotated)
		{
			int temp = indexMap[4];
			indexMap[4] = indexMap[5];
			indexMap[5] = temp;
		}
	}//applyFlip()

	private static final int findTransformIndex(int transform)
	{
		int angle;

		if ((angle = (transform & 511)) > 90)
			transform = ((transform ^ 16384) ^ 8192) & 24576 | (angle - 180);

		for (int i = 0; i < rotationAngles.length; i++)
			if (transform == rotationAngles[i])
				return i;
		return 0;
	}//findTransformIndex()

	private static void drawImageFrame(Image frameImage,
		int ofsX, int ofsY, int frameIndex, int frameW, int frameH)
	{
		int clipX1 = graphics.getClipX();
		int clipY1 = graphics.getClipY();
		int clipW1 = graphics.getClipWidth();
		int clipH1 = graphics.getClipHeight();

		int cols = frameImage.getWidth() / frameW;
		int frameX = (frameIndex % cols) * frameW;
		int frameY = (frameIndex / cols) * frameH;

		graphics.clipRect(ofsX, ofsY, frameW, frameH);
		graphics.drawImage(frameImage, ofsX - frameX, ofsY - frameY,
			Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipX1, clipY1, clipW1, clipH1);
	}//drawImageFrame()

	public static final void fillTriangle(int x1, int y1,
			int x2, int y2, int x3, int y3)
    {
    	graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }//fillTriangle()

	private void initSprites()
	{
		animations = new SpriteData[spriteNames.length];

		for (int i = 0; i < spriteNames.length; i++)
			animations[i] = new SpriteData();
	}//initSprites()

	public static final void loadSprite(byte spriteId)
	{
		DataInputStream dataStream;
		SpriteData sprite;

		if ((sprite = animations[spriteId]).loaded) return;

		//Load sprite image
		sprite.image = loadImage2(spriteId);
		if (sprite.loaded) return;

		try {
			InputStream stream = openAsset(spriteFileOffsets[spriteId]);
			dataStream = new DataInputStream(stream);

			short pairCount = dataStream.readShort(); //Number of point coordinates
			short frameCount = dataStream.readShort();
			short size3 = dataStream.readShort();
			sprite.flags = dataStream.readShort();

			short size10 = 0;

			if ((sprite.flags & 0x8000) > 0)
				size10 = (short)(dataStream.readShort() << 1);

			//Read point X coordinates
			if ((sprite.flags & 0x0001) > 0)
				sprite.pointsX = readShortArray(pairCount, dataStream);
			//Read point Y coordinates
			if ((sprite.flags & 0x0002) > 0)
				sprite.pointsY = readShortArray(pairCount, dataStream);

			if ((sprite.flags & 0x0004) > 0)
                sprite.colorIndexes = readShortArray(pairCount, dataStream);
			if ((sprite.flags & 0x0008) > 0)
                sprite.widths = readShortArray(pairCount, dataStream);
			if ((sprite.flags & 0x0010) > 0)
                sprite.heights = readShortArray(pairCount, dataStream);

			if ((sprite.flags & 0x0020) > 0)
                sprite.anchors = readShortArray(pairCount, dataStream);

            if ((sprite.flags & 0x8000) > 0)
                readShortArray(pairCount, dataStream);

            if ((sprite.flags & 0x0040) > 0)
                sprite.frameIndexes = readShortArray(frameCount, dataStream);

            if ((sprite.flags & 0x0080) > 0)
                readShortArray(frameCount, dataStream);
            if ((sprite.flags & 0x0100) > 0)
                readShortArray(frameCount, dataStream);
            if ((sprite.flags & 0x0200) > 0)
                readShortArray(frameCount, dataStream);

            if (size3 > 0) readShortArray(size3, dataStream);
            if (size10 > 0) readShortArray(size10, dataStream);

            dataStream.close();
            sprite.loaded = true;
		} catch (Exception e) {}
	}//loadSprite()

	//Unregisters a sprite
	public static final void unloadSprite(int spriteId)
	{
		SpriteData sprite;

		if (!(sprite = animations[spriteId]).loaded) return;

		sprite.image = null;
		if (currentSprite == spriteId) currentSprite = -1;

		//Dispose of point data
		sprite.pointsX = null;
		sprite.pointsY = null;
		sprite.colorIndexes = null;
		sprite.widths = null;
		sprite.heights = null;
		sprite.anchors = null;
		sprite.frameIndexes = null;
		//Dispose of frame data
		clearSpriteData(spriteId);
		sprite.loaded = false;
	}//unloadSprite()

	//Sets currentSprite to the specified sprite, if that
	//sprite has been registered and loaded, otherwise sets
	//currentSprite to -1
	public static final void setCurrentSprite(byte spriteId)
	{
		SpriteData sprite;

		if (!(sprite = animations[spriteId]).loaded)
			currentSprite = -1;
		else
			currentSprite = spriteId;
	}//setCurrentSprite()

	//Loads the PNG image with the specified resource index
	private static final Image loadImage2(int imageIndex)
	{
		Image rv = null;

		try
		{
			rv = Image.createImage(new StringBuffer().
					append("/").append(spriteNames[imageIndex]).
					append(".png").toString());

			System.gc();
		}
		catch (IOException e) {}

		return rv;
	}//loadImage2()

	public static final boolean loadSpriteData(byte spriteId)
	{
		SpriteData sprite;
		DataInputStream dataStream;

		if ((sprite = animations[spriteId]).frameCommands != null)
			return false;

		try {
			Class.forName("b");
			InputStream stream = openAsset(spriteFileOffsets[spriteId] + 1);
			dataStream = new DataInputStream(stream);

			sprite.colorCount = dataStream.readShort();
			sprite.palette = new int[sprite.colorCount];

			for (int i = 0; i < sprite.colorCount; i++)
			{
				sprite.palette[i] =
					(((dataStream.readByte() << 16) & 0x00FF0000) +
					((dataStream.readByte() << 8) & 0x0000FF00) +
					(dataStream.readByte() & 0x000000FF)) | 0xFF000000; //alpha
			}

			sprite.frameCount = dataStream.readShort();
			sprite.frameStarts = new short[sprite.frameCount + 1];
			sprite.frameStarts[0] = 0;

			//Read frame start indexes
			for (int i = 1; i <= sprite.frameCount; i++)
				sprite.frameStarts[i] = dataStream.readShort();

			short commandCount = sprite.frameStarts[sprite.frameCount];
			sprite.frameCommands = new short[commandCount];

			//Read rendering command data
			for (int i = 0; i < commandCount; i++)
				sprite.frameCommands[i] = dataStream.readShort();

			sprite.loaded = true; //Mark sprite as loaded
			dataStream.close();
			return true;
		} catch (Exception e) {}
		return false;
	}//loadSpriteData()

	public static final void clearSpriteData(int spriteId)
	{
		SpriteData sprite;

		sprite = animations[spriteId];
		sprite.colorCount = 0;
		sprite.palette = null;
		sprite.frameCount = 0;
		sprite.frameStarts = null;
		sprite.frameCommands = null;
	}//clearSpriteData()

	public static final void drawSprite(int x, int y, int frameIndex, int transform)
	{
		SpriteData sprite = animations[currentSprite];

		if (frameIndex >= sprite.frameCount) return;
		drawCommands(x, y, transform, sprite.frameCommands,
			sprite.frameStarts[frameIndex], sprite.frameStarts[frameIndex + 1] - 1);
	}//drawSprite()

	public static final void drawCommands(int x, int y,
		int transform, short commands[], int startIdx, int endIdx)
	{
		short command;
		int skip = 0;

		while (startIdx < endIdx)
		{
			command = commands[startIdx++];

			if (command == 100) //DRAW_PART
				skip = drawPartCommand(x, y, commands, startIdx, transform);
			else if (command == 0) //DRAW_LINES
				skip = drawLineCommand(x, y, commands, startIdx, transform);
			else if (command == 1) //DRAW_RECT
				skip = drawRectCommand(x, y, commands, startIdx, transform);
			else if (command == 2) //DRAW_POLY
				skip = drawPolyCommand(x, y, commands, startIdx, transform);
			else if (command == 3)
				skip = drawCircleMarker(x, y, commands, startIdx, transform);
			else
				skip = 0;

			//Advance to next command
			startIdx += skip;
		}
	}//drawCommands()

	private static final int drawPartCommand(int x, int y, short commands[],
			int startIdx, int transform)
	{
		SpriteData sprite = animations[currentSprite];

		int pointIndex;
		//Part index
		if ((pointIndex = commands[startIdx] & 8191) >= 4096) return 2;

		int rotation = (commands[startIdx++] & 57344) >> 13;

		indexMap[0] = commands[startIdx] >> 8;
		indexMap[1] = commands[startIdx] & 255;

		if (indexMap[1] > 127) indexMap[1] -= 256;

		indexMap[2] = sprite.pointsX[pointIndex];
		indexMap[3] = sprite.pointsY[pointIndex];
		indexMap[4] = sprite.colorIndexes[pointIndex];
		indexMap[5] = sprite.widths[pointIndex];
		indexMap[6] = 0;
		indexMap[7] = 0;
		indexMap[8] = transform;

		selectSprite();
		if (transform != 0 || rotation != 0)
		{
			transform = findTransformIndex(transform);
			applyRotationFlags(rotationAngles[transform]);
			rotation = combineRotations(transform, rotation);
			applyFlip(rotation);
			indexMap[8] = colorTable[rotation];
		}
		indexMap[0] += x;
		indexMap[1] += y;

		drawCurrentRegion();
		return 2;
	}//drawPartCommand()

	private static final int drawLineCommand(int x, int y, short commands[],
		int startIdx, int transform)
	{
		int palette[] = animations[currentSprite].palette;

		drawGraphics.setColor(palette[commands[startIdx++]]);

		short size1 = commands[startIdx++];
		startIdx++;

		int x1, y1, x2, y2, newX = 0, newY = 0;
		for (int i = 1; i < size1; i++)
		{
			x1 = commands[startIdx - 1] >> 8;
			y1 = commands[startIdx - 1] & 0xFF;
			if (y1 > 127) y1 -= 256;

			x2 = commands[startIdx] >> 8;
			y2 = commands[startIdx] & 0xFF;
			if (y2 > 127) y2 -= 256;

			transformPoint(x1, y1, transform);
			newX = frameCounter;
			newY = cursorX;

			transformPoint(x2, y2, transform);
			int newX3 = frameCounter;
			int newY3 = cursorX;
			if (maxHealth != 100)
			{
				newX = (newX * maxHealth) >> 8;
				newY = (newY * maxHealth) >> 8;
				newX3 = (newX3 * maxHealth) >> 8;
				newY3 = (newY3 * maxHealth) >> 8;
			}

			//Draw line
			drawGraphics.drawLine(x + newX, y + newY,
				x + newX3, y + newY3);

			startIdx++;
		}
		return 2 + size1;
	}//drawLineCommand()

	private static final int drawRectCommand(int x, int y, short commands[],
		int startIdx, int transform)
	{
		int palette[] = animations[currentSprite].palette;
		short colorIndex, colorIndex2;

		colorIndex = commands[startIdx++];
		if ((colorIndex2 = commands[startIdx++]) == colorIndex)
			colorIndex2 = (short)-1;

		int x3 = (commands[startIdx]) >> 8;
		int y3 = commands[startIdx++] & 0xFF;

		if (y3 > 127) y3 -= 256;

		int endX = commands[startIdx++];
		int endY = commands[startIdx];

		transformPoint(x3, y3, transform);
		int newX = frameCounter;
		int newY = cursorX;
		int temp;

		if (transform == 90 || transform == 270)
		{
			temp = endX;
			endX = endY;
			endY = temp;
		}

		if (transform == 8192
			|| transform == 180
			|| transform == 90)
			newX -= endX;
		if (transform == 16384
			|| transform == 270
			|| transform == 180)
			 newY -= endY;
		if (maxHealth != 100)
		{
			newX = (newX * maxHealth) >> 8;
			newY = (newY * maxHealth) >> 8;
			endX = (endX * maxHealth) >> 8;
			endY = (endY * maxHealth) >> 8;
		}
		//Draw rectangle
		if (colorIndex != -1)
		{
			drawGraphics.setColor(palette[colorIndex]);
			drawGraphics.fillRect(x + newX, y + newY,
				endX, endY);
		}
		if (colorIndex2 != -1)
		{
			drawGraphics.setColor(palette[colorIndex2]);
			drawGraphics.drawRect(x + newX, y + newY,
				endX, endY);
		}
		return 5;
	}//drawRectCommand()

	public static final int drawPolyCommand(int x, int y, short commands[],
		int startIdx, int transform)
	{
		int palette[] = animations[currentSprite].palette;
		int fillColor, outlineColor;

		if ((fillColor = commands[startIdx++]) == colorMarker)
			fillColor = drawGraphics.getColor();
		else if (fillColor != -1)
			fillColor = palette[fillColor];

		if ((outlineColor = commands[startIdx++]) == colorMarker)
			outlineColor = drawGraphics.getColor();
		else if (outlineColor != -1)
			outlineColor = palette[outlineColor];

		if (outlineColor == fillColor) outlineColor = -1;

		short pointCount = commands[startIdx++];

		int currX1 = commands[startIdx] >> 8;
		int currY1 = commands[startIdx] & 0xFF;

		if (currY1 > 127) currY1 -= 256;

		int currX2 = commands[startIdx + 1] >> 8;
		int currY2 = commands[startIdx + 1] & 0xFF;

		if (currY2 > 127) currY2 -= 256;

		transformPoint(currX1, currY1, transform);
		int newX = frameCounter;
		int newY = cursorX;

		transformPoint(currX2, currY2, transform);
		int newX3 = frameCounter;
		int newY3 = cursorX;

		if (maxHealth != 100)
		{
			newX = (newX * maxHealth) >> 8;
			newY = (newY * maxHealth) >> 8;
			newX3 = (newX3 * maxHealth) >> 8;
			newY3 = (newY3 * maxHealth) >> 8;
		}

		//Draw polygon as a fan of triangles
		int endIdx = (startIdx + pointCount);
		for (int i = startIdx + 2; i < endIdx; i++)
		{
			currX2 = commands[i] >> 8;
			currY2 = commands[i] & 0xFF;

			if (currY2 > 127) currY2 -= 256;

			transformPoint(currX2, currY2, transform);
			int newX2 = frameCounter;
			int newY2 = cursorX;

			if (maxHealth != 100)
			{
				newX2 = (newX2 * maxHealth) >> 8;
				newY2 = (newY2 * maxHealth) >> 8;
			}

			boolean shouldDraw = false;

			//Decide whether to draw or not based on clipping
			if (!((x + newX < 0
					&& x + newX3 < 0
					&& x + newX2 < 0)
				|| (y + newY < 0
					&& y + newY3 < 0
					&& y + newY2 < 0)
				|| (x + newX > 128
					&& x + newX3 > 128
					&& x + newX2 > 128)
				|| (y + newY > 128
					&& y + newY3 > 128
					&& y + newY2 > 128)))
					shouldDraw = true;

			if (shouldDraw && fillColor != -1)
			{
				//Draw triangle
				drawGraphics.setColor(fillColor);
				drawGraphics.fillTriangle(x + newX, y + newY,
					x + newX3, y + newY3, x + newX2, y + newY2);
			}
			newX3 = newX2;
			newY3 = newY2;
		}

		if (outlineColor != -1) //Draw outline
			drawLineCommand(x, y, commands, startIdx - 2, transform);

		return 3 + pointCount;
	}//drawPolyCommand()

	public static void transformPoint(int x, int y, int transform)
	{
		if (transform == 8192) //Invert x
			x = -x;
		else if (transform == 16384) //Invert y
			y = -y;
		else if (transform == 90) //Rotate 90 degrees
		{
			int temp = x;
			x = -y;
			y = temp;
		}
		else if (transform == 180) //Rotate 180 degrees
		{
			x = -x;
			y = -y;
		}
		else if (transform == 270) //Rotate 270 degrees
		{
			int temp = -x;
			x = y;
			y = temp;
		}
		frameCounter = x;
		cursorX = y;
	}//transformPoint()

	private static class SpriteData
	{
		public Image image;
		public boolean loaded;
		//Drawing command flags
		//(1=pointsX, 2=pointsY, 4=colorIndexes,
		//8=widths, 16=heights)
		//32=anchors, 64=frameIndexes
		//128, 256, 512, 0x8000 read but ignored
		public short flags;
		//Coordinate part pairs
		public short[] pointsX;
		public short[] pointsY;
		public short[] colorIndexes;
		public short[] widths;
		public short[] heights;
		public short[] anchors;
		public short[] frameIndexes;
		//Palette data
		public short colorCount;
		public int[] palette;
		//Frame data
		public short frameCount;
		public short[] frameStarts;
		public short[] frameCommands;
	}//class SpriteData
}//class b
