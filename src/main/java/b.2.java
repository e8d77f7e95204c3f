import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class b extends GameCanvas implements Runnable {
   public static final String[] spriteNames = new String[]{"prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"};
   private static String[] abilityNames;
   private static String[] passiveNames;
   public static boolean paused;
   private static byte byteFieldC;
   private static byte byteFieldD;
   private static Image cachedImage;
   public static SpriteAnimation[] animations;
   public static short colorMarker;
   public static int frameCounter;
   public static boolean firstRun;
   private static final String[] menuTexts;
   private static final String[] imageNames2;
   public static boolean hasSave;
   private static long lastTick;
   public static boolean[] loopFlags;
   private static Player[] players;
   public static RecordStore recordStore;
   public static int levelId;
   private static byte[] animIds;
   private static int[] indexTable;
   public static byte[] cardData;
   public static byte[] bufferA;
   public static short[] spawnPoints;
   public static byte[] entityTypes;
   public static byte[] enemyData;
   public static byte[] bufferB;
   public static byte[] bufferC;
   public static byte[] entityFrame;
   public static Object[] objectList;
   public static byte[] backupFlags;
   private static int[] entityX;
   private static int[] entityY;
   private static int[] entityZ;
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
   private static int[] frameTimes;
   private static Object[] layers;
   private static int cameraX3;
   private static int cameraY3;
   public static int playerX;
   public static int cameraX;
   public static int cameraY;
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
   private static boolean clampCamera;
   public static int cameraX2;
   public static int cameraY2;
   private static int frameCount;
   private static int damage;
   public static int[] frameTable;
   public static int[] attackValues;
   public static int[] cellW;
   public static int[] cellH;
   public static int[] offsetPX;
   public static int[] offsetPY;
   public static int[] scaleX;
   public static int[] scaleY;
   public static boolean[] repeatX;
   public static boolean[] activeFlags;
   public static boolean[] deadFlags;
   public static Object[] entityList;
   private static int[] bodyX;
   private static int[] bodyY;
   private static int[] bodyZ;
   private static int[] bodyScale;
   private static byte[] durationTable;
   private static short[] menuShorts;
   private static short[] menuShortsB;
   private static byte[] slotFrame;
   private static byte[] slotRepeat;
   private static byte[] slotRepeatCounter;
   private static boolean[] blockedTiles;
   private static int joy;
   private static int[] itemBadges;
   private static int[] cooldowns;

	public static void collectVisibleObjects() {
	      if (entityTypes != null) {
	         for(int index = 0; index < entityTypes.length; ++index) {
	            if ((entityFrame[index] & 128) <= 0 && (entityFrame[index] & 127) <= 0) {
	               int pixelX;
	               if ((pixelX = (bufferB[index] & 255) * playerHealth) > -cameraX2 + focusX + anchorX) {
	                  return;
	               }

	               if (pixelX + playerHealth >= -cameraX2 - anchorX && pixelX >= anchorY && pixelX <= anchorZ) {
	                  int pixelY = (bufferC[index] & 255) * playerHealth;
	                  if (pixelY <= -cameraY2 + focusY + anchorX && pixelY + playerHealth >= -cameraY2 - anchorX && pixelY >= clipMinY && pixelY <= cameraX4) {
	                     drawEntity(index, bufferB[index] & 255, bufferC[index] & 255);
	                  }
	               }
	            }
	         }
	      }

	   }
	
	private static void centerCamera() {
        cameraX2 = -frameCount + (focusX >> 1);
        cameraY2 = -damage + (focusY >> 1);
        if (clampCamera) {
            if (cameraX2 > 0) {
                cameraX2 = 0;
            }

            if (cameraY2 > 0) {
                cameraY2 = 0;
            }

            int overflow;
            if ((overflow = focusX - (cameraX2 + cameraY * playerX)) > 0) {
                cameraX2 += overflow;
            }

            if ((overflow = focusY - (cameraY2 + cameraY * cameraX)) > 0) {
                cameraY2 += overflow;
            }
        }

    }
	
	public static void renderWorld(Graphics graphics) {
        if (levelId >= 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.translate(offsetX, offsetY);
            drawLayers(graphics, 0, 0, 0, 0, focusX, focusY);
            buildRenderList();
            renderSprites(graphics);
            graphics.translate(-offsetX, -offsetY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
	
	private static void renderSprites(Graphics graphics) {
        for(int i = 0; i < pathIndex; ++i) {
          switch (entityY[i]) {
          case 0:
              drawSpriteEntry(entityX[i], graphics);
              break;
      }
        }
    }
  
	private static void drawSpriteEntry(int index, Graphics graphics) {
        int screenX = scaleToZoom(entityScreenX[index]) + cameraX2;
        int screenY = scaleToZoom(bitmaskTable[index]) + cameraY2;
        byte flags = bufferH[index];
        int drawFlags = 0;

        if ((flags & 2) > 0) 
        	drawFlags = 8192;
        if ((flags & 4) > 0) 
        	drawFlags |= 0x4000;
     
        setCurrentSprite(animData[index]);
        graphics.setClip(0, 0, focusX, focusY);
        applySpriteAction(index, false);
        drawSprite(screenX, screenY, entityTargetX[index], drawFlags);
        applySpriteAction(index, true);
    }
  
	public static int findFreeSprite() {
        for(int i = 0; i < 32; ++i) {
            if ((bufferH[i] & 1) == 0) {
                return i;
            }
        }
        return -1;
    }
    
	public static int addSprite(int type, int targetX, int screenX, int bitmask, int timer) {
        int spriteIndex;
        if ((spriteIndex = findFreeSprite()) < 0) 
        	return -1;
        animData[spriteIndex] = (byte)type;
        bufferF[spriteIndex] = 0;
        entityTargetX[spriteIndex] = targetX;
        entityScreenX[spriteIndex] = screenX;
        bitmaskTable[spriteIndex] = bitmask;
        bufferG[spriteIndex] = 0;
        bufferH[spriteIndex] = 9;
        setSpriteBox(spriteIndex, 0, 0, 0, 0);
        dirData[spriteIndex] = -1;
        effectTimers[spriteIndex] = timer;
        return spriteIndex;
    }
    
	public static void setSpriteBox(int index, int x, int y, int w, int h) {
        int[] box;
        (box = (int[])effectList[index])[0] = scaleToZoom(x);
        box[1] = scaleToZoom(y);
        box[2] = scaleToZoom(w);
        box[3] = scaleToZoom(h);
    }
	
    public static void deactivateSprite(int spriteIndex) {
        bufferH[spriteIndex] = 0;
    }
	
    public static void setTarget(int x, int y) {
        frameCount = scaleToZoom(x);
        damage = scaleToZoom(y);
        centerCamera();
    }

    private static void buildRenderList() {
        pathIndex = 0;
        addVisibleSprites();
        sortRenderList();
    }

    private static void addVisibleSprites() {
        for(int i = 0; i < 32; ++i) {
            if ((bufferH[i] & 1) != 0) {
                if ((bufferH[i] & 8) != 0) {
                    if (isSpriteOnScreen(i)) 
                    	addRenderEntry(0, i, effectTimers[i]);
                }
            }
        }
    }
    
    private static void addRenderEntry(int type, int index, int order) {
        entityY[pathIndex] = type;
        entityX[pathIndex] = index;
        entityZ[pathIndex] = order;
        ++pathIndex;
    }

    private static void sortRenderList() {
        int last = pathIndex - 1;

        for(int pos = 0; pos < last; ++pos) {
            int best = pos;

            for(int scan = pos + 1; scan < pathIndex; ++scan) {
                if (entityZ[scan] < entityZ[best]) {
                    best = scan;
                }
            }

            if (best != pos) {
                swapElements(entityY, best, pos);
                swapElements(entityX, best, pos);
                swapElements(entityZ, best, pos);
            }
        }
    }
    
	private static DataInputStream openTileMapStream() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(Class.forName("b").getResourceAsStream("/tmap.bin"));
		} catch (Exception e) {
		}
		return stream;
	}
    
	public static void loadTileMap(int levelNum) {
		try {
			DataInputStream stream = openTileMapStream();
			levelId = levelNum;

			int headerSize = stream.readInt();
			skipBytes(headerSize - 4, stream);

			int count;
			animIds = new byte[count = stream.read()];
			indexTable = new int[count];

			for (int i = count-1; i >= 0; i--) {
				animIds[i] = stream.readByte();
				indexTable[i] = stream.readInt();
			}

			playerHealth = stream.read();
			backColor = stream.readInt();//background color
			cameraY = playerHealth << 4;
			stream.read();

			int n;
			cardData = new byte[n = stream.read() + 1];
			bufferA = new byte[n];
			spawnPoints = new short[n];
			spawnPoints[0] = -1;
			bufferA[0] = 0;

			for (int i = 1; i < n; i++) {
				cardData[i] = stream.readByte();
				bufferA[i] = stream.readByte();
				spawnPoints[i] = stream.readShort();
			}

			stream.close();
		} catch (Exception e) {
		}
	}
    
	public static void loadLevel(int tileId) {
		if (levelId == -1)
			return;
		int tileIndex;
		for (tileIndex = animIds.length - 1; tileIndex >= 0; tileIndex--) {
			if (animIds[tileIndex] == tileId) {
				break;
			}
		}

		entityTypes = null;
		enemyData = null;
		bufferB = null;
		bufferC = null;
		entityFrame = null;
		backupFlags = null;
		objectList = null;

		for (int i = 0; i < 16; i++)
			layers[i] = null;// delete map layers

		try {
			DataInputStream stream = openTileMapStream();

			skipBytes(indexTable[tileIndex], stream);

			int count;
			if ((count = stream.read()) > 0) {
				entityTypes = new byte[count];
				enemyData = new byte[count];
				bufferB = new byte[count];
				bufferC = new byte[count];
				entityFrame = new byte[count];
				backupFlags = new byte[count];
				objectList = new Object[count];
			}

			for (int i = 0; i < count; i++) {
				entityTypes[i] = (byte) stream.read();
				enemyData[i] = (byte) stream.read();
				bufferB[i] = (byte) stream.read();
				bufferC[i] = (byte) stream.read();
				entityFrame[i] = (byte) stream.read();

				int blockSize;
				if ((blockSize = stream.read()) > 0) {
					byte[] block;
					readFully(block = new byte[blockSize], stream);
					objectList[i] = block;
				}
			}

			skipHeaderBlock(stream);
			stream.read();
      
			int packed;
			playerX = ((packed = stream.read()) & 15) + 1;
			cameraX = (packed >> 4 & 15) + 1;
            
			cameraX3 = playerX * 16;
			cameraY3 = cameraX * 16;
			anchorY = 0;
			anchorZ = cameraX3 * playerHealth;
			clipMinY = 0;
			cameraX4 = cameraY3 * playerHealth;
			stream.read();

			int layerMask = stream.readShort();
			for (int i = 0; i < 16; i++) {
				layers[i] = null;

				if ((layerMask & 1) > 0) {
					layers[i] = new byte[cameraX3 * cameraY3];
					readFully((byte[]) layers[i], stream);
				}
				layerMask >>= 1;
			}
			stream.close();
		} catch (Exception e) {
		}
	}
    
	public static byte[] getObjectData(int index) {
        return (byte[])objectList[index];
    }

    public static void setObjectFlag(int index, boolean state) {
        if (state) {
            entityFrame[index] |= 128;
            return;
        }

        entityFrame[index] &= -129;
    }

    public static void setSpriteMirrored(int spriteIndex, boolean mirrored) {
        if (mirrored) {
            bufferH[spriteIndex] |= 2;
            return;
        }

        bufferH[spriteIndex] &= -3;
    }

    public static boolean isSpriteMirrored(int spriteIndex) {
        return (bufferH[spriteIndex] & 2) > 0;
    }

    public static void setSpriteSolid(int spriteIndex, boolean solid) {
        if (solid) {
            bufferH[spriteIndex] |= 8;
            return;
        }

        bufferH[spriteIndex] &= -9;
    }

    public static boolean isSpriteSolid(int spriteIndex) {
        return (bufferH[spriteIndex] & 8) > 0;
    }

    public static int worldToTile(int value) {
        return value >> 6;
    }

    public static int tileToWorld(int value) {
        return value << 6;
    }

    public static int scaleToZoom(int value) {
        return value * playerHealth >> 6;
    }

    public static int unscaleToZoom(int value) {
        return (value << 6) / playerHealth;
    }

    public static int unscaleDivide(int value) {
        return value / playerHealth;
    }

    public static int hasBit(int value) {
        return value * playerHealth;
    }
    
    public static boolean isSpriteOnScreen(int index) {
        int screenX = scaleToZoom(entityScreenX[index]) + cameraX2;
        int screenY = scaleToZoom(bitmaskTable[index]) + cameraY2;
        int[] box = (int[])effectList[index];
        int right = screenX + box[0];
        int bottom = screenY + box[1];
        return right < focusX && bottom < focusY && right + box[2] > 0 && bottom + box[3] > 0;
    }
    
	public static void initImageLayers() {
        frameTable = new int[2];
        attackValues = new int[2];
        cellW = new int[2];
        cellH = new int[2];
        offsetPX = new int[2];
        offsetPY = new int[2];
        scaleX = new int[2];
        scaleY = new int[2];
        repeatX = new boolean[2];
        activeFlags = new boolean[2];
        deadFlags = new boolean[2];
        entityList = new Object[2];
    }
    
	public static void clearImageLayer(int layerIndex) {
        if (entityList != null) {
            entityList[layerIndex] = null;
            deadFlags[layerIndex] = false;
        }
    }
    
	public static void clearAllLayers() {
        for(int i = 0; i < 2; ++i) {
            clearImageLayer(i);
        }
    }
    
	public static void setupLayer(int layer, int w, int h, int cellWidth, int cellHeight) {
        clearImageLayer(layer);
        offsetPX[layer] = 0;
        offsetPY[layer] = 0;
        frameTable[layer] = w;
        attackValues[layer] = h;
        scaleX[layer] = 256;
        scaleY[layer] = 256;
        cellW[layer] = cellWidth;
        cellH[layer] = cellHeight;
        repeatX[layer] = true;
        activeFlags[layer] = true;
        deadFlags[layer] = false;
        entityList[layer] = new Image[w * h];
    }
    
	public static void setLayerVisible(int layerIndex, boolean visible) {
        deadFlags[layerIndex] = visible;
    }
    
    public static void setLayerRepeat(int layerIndex, boolean repeatX, boolean repeatY) {
        b.repeatX[layerIndex] = repeatX;
        activeFlags[layerIndex] = repeatY;
    }
    
	public static void setLayerImage(int layerIndex, int cellX, int cellY, Image img) {
        ((Image[])entityList[layerIndex])[cellY * frameTable[layerIndex] + cellX] = img;
    }
    
    public static Image getLayerImageWrapped(int layerIndex, int cellX, int cellY) {
        cellX %= frameTable[layerIndex];
        cellY %= attackValues[layerIndex];
        return getLayerImage(layerIndex, cellX, cellY);
    }
    
	public static Image getLayerImage(int layerIndex, int cellX, int cellY) {
            return ((Image[])entityList[layerIndex])[cellY * frameTable[layerIndex] + cellX];
    }
    
	public static void setLayerOffset(int layerIndex, int posX, int posY) {
        offsetPX[layerIndex] = posX;
        offsetPY[layerIndex] = posY;
    }
    
    private static void drawLayers(Graphics graphics, int clipX, int clipY, int worldX, int worldY, int w, int h) {
        for(int layer = 0; layer < 2; ++layer) {
            if (deadFlags[layer]) {
                drawLayer(layer, graphics, clipX, clipY, worldX, worldY, w, h);
            }
        }
    }
    
    // Draws one grid of layer images, scrolled by the camera times scale/256 plus the layer offset.
    private static void drawLayer(int layer, Graphics graphics, int clipX, int clipY, int worldX, int worldY, int w, int h) {
        graphics.setClip(clipX, clipY, w, h);
        Image[] images;
        if ((images = (Image[])entityList[layer]) == null) {
            return ;
        } else {
            graphics.setColor(backColor);
            int cellWidth = cellW[layer];
            int cellHeight = cellH[layer];
            int localX = worldX - cameraX2;
            int localY = worldY - cameraY2;
            int startX = (localX * scaleX[layer] >> 8) - offsetPX[layer];
            int startY = (localY * scaleY[layer] >> 8) - offsetPY[layer];
            int firstCol = startX / cellWidth;
            int firstRow = startY / cellHeight;
            int lastCol = (startX + w - 1) / cellWidth;
            int lastRow = (startY + h - 1) / cellHeight;
            int rowStartX = firstCol * cellWidth + ((cameraX2 - (worldX - clipX)) * scaleX[layer] >> 8) + offsetPX[layer];
            int drawX = rowStartX;
            int drawY = firstRow * cellHeight + ((cameraY2 - (worldY - clipY)) * scaleY[layer] >> 8) + offsetPY[layer];
            int col = firstCol;
            int row = firstRow;

            while (row <= lastRow) {
                if (activeFlags[layer] || row >= 0 && row < attackValues[layer]) {
                    for(int c = col; c <= lastCol; ++c) {
                        Image image;
                        if ((repeatX[layer] || c >= 0 && c < frameTable[layer]) && (image = getLayerImageWrapped(layer, c, row)) != null) {
                            graphics.drawImage(image, drawX, drawY, 20);
                            if (image.getHeight() < cellHeight) {
                                graphics.fillRect(drawX, drawY + image.getHeight(), cellWidth, cellHeight - image.getHeight());
                            }
                        }

                        drawX += cellWidth;
                    }
                }

                ++row;
                drawY += cellHeight;
                drawX = rowStartX;
            }
        }
    }
    
	public static int sign(int value) {
        if (value > 0) {
            return 1;
        } else {
            return value < 0 ? -1 : 0;
        }
    }
    
	// Walks a line from (x1, y1) toward (x2, y2); returns the number of steps taken.
	public static int traceLine(int[] out, int x1, int y1, int x2, int y2, int maxSteps) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int signX = sign(dx);
        int signY = sign(dy);
        int stepX = signX;
        int stepY = 0;
        int major = Math.abs(dx);
        int minor = Math.abs(dy);
        out[0] = x1;
        out[1] = y1;
        if (major <= minor) {
            stepX = 0;
            stepY = signY;
            major = minor;
            minor = Math.abs(dx);
        }

        if (major < maxSteps) {
            maxSteps = major;
        }

        int error = major >> 1;
        for(int step = 0; step < maxSteps; ++step) {
            out[0] = x1;
            out[1] = y1;
            if ((error += minor) >= major) {
                error -= major;
                x1 += signX;
                y1 += signY;
            } else {
                x1 += stepX;
                y1 += stepY;
            }
        }

        return maxSteps;
    }
    
    public static void swapElements(int[] values, int a, int b) {
        int temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }
    
	private static void skipHeaderBlock(DataInputStream stream) throws IOException {
		int count;
		if ((count = stream.read()) == 0)
			return;
		stream.read();
		stream.read();

		for (int i = 0; i < count; i++) {
			int pairCount = stream.read();

			for (int pair = 0; pair < pairCount; pair++) {
				stream.read();
				stream.read();
			}

			for (int k = 0; k < 4; k++) {
				stream.read();
			}
		}
	}
	
    public static void setAnimFrame(int kind, int index, int x, int y, int z, int scale) {
        kind %= 3;
        index = (index & 31) + (kind << 5);
        bodyX[index] = x & 8191;
        bodyY[index] = y & 8191;
        bodyZ[index] = z;
        bodyScale[index] = scale;
    }
    
    public static void setSpriteAction(int spriteIndex, int actionId, int param) {
        dirData[spriteIndex] = (byte)actionId;
        frameTimes[spriteIndex] = param;
    }
    
    private static void applySpriteAction(int spriteIndex, boolean invert) {
        if (dirData[spriteIndex] >= 0 && frameTimes[spriteIndex] != 0) {
            SpriteAnimation animation;
            short start = (animation = animations[animData[spriteIndex]]).frameStarts[entityTargetX[spriteIndex]];
            short[] commands = animation.frameCommands;
            applyActionPattern(dirData[spriteIndex], frameTimes[spriteIndex], invert, commands, start);
        }
    }
    
    // Swaps matching frame ids in the command list and shifts their offsets; invert undoes it.
    private static void applyActionPattern(int group, int bits, boolean invert, short[] commands, int start) {
        if (group >= 0 && bits != 0) {
            int step = 1;
            int[] matchValues;
            int[] replaceValues;
            if (invert) {
                matchValues = bodyY;
                replaceValues = bodyX;
                step = -1;
            } else {
                matchValues = bodyX;
                replaceValues = bodyY;
            }

            int slot = group << 5;
            int remaining = bits;

            for(int bit = 0; bit < 32; ++slot) {
                if ((remaining & 1) != 0) {
                    int pos = start;

                    while(commands[pos] != -1) {
                        if (commands[pos] != 100) {
                            pos = skipCommand(pos, commands);
                        } else {
                            ++pos;
                            if ((commands[pos] & 8191) != matchValues[slot]) {
                                pos += 2;
                            } else {
                                int flagBits = commands[pos] & 0xe000;
                                commands[pos] = (short)(flagBits | replaceValues[slot]);
                                ++pos;
                                short raw;
                                int low = (raw = commands[pos]) & 255;
                                int high = raw >> 8;
                                if (low > 127) {
                                    low -= 256;
                                }

                                switch(flagBits >> 13) {
                                case 0:
                                    high += step * bodyZ[slot];
                                    low += step * bodyScale[slot];
                                    break;
                                case 1:
                                    high -= step * bodyScale[slot];
                                    low += step * bodyZ[slot];
                                    break;
                                case 2:
                                    high -= step * bodyZ[slot];
                                    low -= step * bodyScale[slot];
                                    break;
                                case 3:
                                    high += step * bodyScale[slot];
                                    low -= step * bodyZ[slot];
                                    break;
                                case 4:
                                    high -= step * bodyZ[slot];
                                    low += step * bodyScale[slot];
                                    break;
                                case 5:
                                    high += step * bodyScale[slot];
                                    low += step * bodyZ[slot];
                                    break;
                                case 6:
                                    high += step * bodyZ[slot];
                                    low -= step * bodyScale[slot];
                                    break;
                                case 7:
                                    high -= step * bodyScale[slot];
                                    low -= step * bodyZ[slot];
                                }

                                commands[pos++] = (short)(high << 8 | low & 255);
                            }
                        }
                    }
                }

                ++bit;
                remaining >>= 1;
            }

        }
    }
    
	public static final void initTileBuffers(int count) {
		durationTable = readAsset(0);
		menuShorts = new short[count];
		menuShortsB = new short[count];
		slotFrame = new byte[count];
		slotRepeat = new byte[count];
		slotRepeatCounter = new byte[count];
		blockedTiles = new boolean[count];

		for (int i = count - 1; i >= 0; i--) {
			menuShorts[i] = -1;
		}
	}
    
	public static final void resetNextIndex() {
		for (int i = menuShorts.length - 1; i >= 0; i--) {
			menuShorts[i] = -1;
		}
	}	
	
}
