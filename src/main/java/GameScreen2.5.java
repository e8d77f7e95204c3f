import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen2 extends GameCanvas
  implements Runnable
{
  public static final String[] resourceNames = {"prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"};
  private static int gameState;
  private static String[] textLines;
  private static String[] menuLabels;
  public static boolean paused;
  private static int menuIndex;
  private static byte levelIndex;
  public static int playerScore;
  private static final String[] soundFiles;
  private static final String[] soundTypes;
  private static final int[] soundLoopCounts;
  public static boolean soundEnabled;
  private static int currentSound;
  private static byte[] soundVolumes;
  private static Player[] soundPlayers;
  public static int spriteCount;
  private static byte[] spriteSheetIndex;
  public static byte[] objectTypes;
  public static byte[] objectTileX;
  public static byte[] objectTileY;
  public static byte[] objectFlags;
  public static byte[] objectState;
  public static byte[] objectParams;
  public static byte[] spriteKinds;
  public static int[] spriteFrames;
  public static int[] spriteX;
  public static int[] spriteY;
  public static byte[] spriteFlags;
  public static int[] spriteDepth;
  private static byte[] spriteLayers;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapSection;
  private static int scrollSpeed;
  private static int shakeTimer;
  public static int scrollX;
  public static int scrollY;
  private static int keyState;
  private static int keyPressed;
  private static boolean[] keyHeld;
  private static int comboCounter;
  private static int[] highScores;
  private static int[] scoreTable;
  private static int lives;
  private static int energy;
  private static boolean bossActive;
  private static int playerHealth;
  private static int playerMaxHealth;
  private static int stageTimer;
  private static int stageNumber;
  private static Graphics graphics;
  private static boolean needsRepaint;
  private static int hudX;
  private static int hudY;
  private static int hudWidth;
  private static int hudHeight;
  private static int hudValue;
  private static int hudMax;
  private static int barColor;
  private static int spawnCursor;
  private static int spawnLimit;

  // Per-entity state, 46 slots; a type of -1 marks a free slot
  private static byte[] entityType;
  private static boolean[] entityActive;
  private static byte[] entitySprite;
  private static byte[] entitySpriteMode;
  private static int[] entitySpriteArg;
  private static byte[] entityAnim;
  private static byte[] entityBehavior;
  private static int[] entityState;
  private static int[] entityX;
  private static int[] entityY;
  private static int[] entityZ;
  private static int[] entitySpeedX;
  private static int[] entitySpeedY;
  private static int[] entityDepthOffset;
  private static int[] entitySourceObject;
  private static int[] entityPhase;
  private static int[] entityProperty;
  private static Object[] entityDefinition;
  private static Object[] entityParams;
  private static int[] entityAttackFlags;
  private static int[] entityAttackX;
  private static int[] entityAttackY;
  private static int[] entityAttackParam;
  private static int[] entityCounter;
  private static int[] entityAltCounter;
  private static int[] entityDelay;
  private static int[] entityAltDelay;
  private static int[] entityWait;
  private static int[] entityTicks;
  private static int[] entityCooldown;
  private static int[] entityCountdown;
  private static int scrollMinTile;
  private static int scrollMaxTile;
  private static int scrollTargetTile;
  private static int scrollStep;
  private static int[] gridSlotState;
  private static int[] gridSlotX;
  private static int[] gridSlotY;
  private static int enemyCount;
  private static int enemyLimit;
  private static int killCount;
  private static int waveIndex;
  private static int waveTimer;
  private static int bonusTimer;
  private static int bonusValue;
  private static int itemTimer;
  private static int itemCount;
  // Objects waiting to be spawned, with their remaining delay
  private static int[] pendingSpawnObject;
  private static int[] pendingSpawnDelay;
  private static int bossX;
  private static int bossY;
  private static int bossState;
  private static int bossTimer;
  private static int bossPhase;
  private static int bossAttack;

  // Enemy definitions and their per-level parameter tables
  private static final int[] ENEMY14_DEF;
  private static final int[] ENEMY14_PARAMS_1;
  private static final int[] ENEMY14_PARAMS_2;
  private static final int[] ENEMY14_PARAMS_3;
  private static final int[] ENEMY14_PARAMS_4;
  private static final int[] ENEMY19_DEF;
  private static final int[] ENEMY19_PARAMS_1;
  private static final int[] ENEMY19_PARAMS_2;
  private static final int[] ENEMY19_PARAMS_3;
  private static final int[] ENEMY19_PARAMS_4;
  private static final int[] ENEMY17_DEF;
  private static final int[] ENEMY17_PARAMS_1;
  private static final int[] ENEMY17_PARAMS_2;
  private static final int[] ENEMY17_PARAMS_3;
  private static final int[] ENEMY17_PARAMS_4;
  private static final int[] ENEMY18_DEF;
  private static final int[] ENEMY18_PARAMS_1;
  private static final int[] ENEMY18_PARAMS_2;
  private static final int[] ENEMY18_PARAMS_3;
  private static final int[] ENEMY18_PARAMS_4;
  private static final int[] ENEMY20_PARAMS_1;
  private static final int[] ENEMY20_PARAMS_2;
  private static final int[] ENEMY20_PARAMS_3;
  private static final int[] ENEMY20_PARAMS_4;
  private static final int[] ENEMY21_PARAMS_1;
  private static final int[] ENEMY21_PARAMS_2;
  private static final int[] ENEMY21_PARAMS_3;
  private static final int[] ENEMY21_PARAMS_4;
  private static final int[] ENEMY15_DEF;
  private static final int[] ENEMY15_PARAMS_1;
  private static final int[] ENEMY15_PARAMS_2;
  private static final int[] ENEMY15_PARAMS_3;
  private static final int[] ENEMY15_PARAMS_4;
  private static final int[] ENEMY63_DEF;
  private static final int[] ENEMY11_PARAMS_1;
  private static final int[] ENEMY16_DEF;
  private static final int[] ENEMY16_PARAMS_1;
  private static final int[] ENEMY16_PARAMS_2;
  private static final int[] ENEMY16_PARAMS_3;
  private static final int[] ENEMY16_PARAMS_4;
  private static final int[] ENEMY11_DEF;
  private static final int[] ENEMY11_PARAMS_2;
  private static final int[] ENEMY11_PARAMS_3;
  private static final int[] ENEMY11_PARAMS_4;
  private static final int[] ENEMY64_DEF;
  private static final int[] ENEMY64_PARAMS;
  private static final int[] ENEMY22_DEF;
  private static final int[] ENEMY22_PARAMS_2;
  private static final int[] ENEMY22_PARAMS_3;
  private static final int[] ENEMY22_PARAMS_4;
  private static final int[] ENEMY23_DEF;
  private static final int[] ENEMY23_PARAMS_2;
  private static final int[] ENEMY23_PARAMS_3;
  private static final int[] ENEMY23_PARAMS_4;
  private static final int[] OBJECT2_DEF;
  private static final int[] OBJECT2_PARAMS;
  private static final int[] OBJECT6_DEF;
  private static final int[] OBJECT6_PARAMS;

  // Bordered bar filled to value/max of its inner width
  private static void drawProgressBar(int x, int y, int width, int value, int max)
  {
    graphics.setColor(0);
    graphics.fillRect(x, y, width, 6);
    graphics.setColor(16777215);
    graphics.drawRect(x, y, width, 6);
    graphics.setColor(barColor);
    graphics.fillRect(x + 2, y + 2, value * (width - 4) / max, 2);
  }

  private static void initEntities()
  {
    entityType = new byte[46];
    entityActive = new boolean[46];
    entitySprite = new byte[46];
    entitySpriteMode = new byte[46];
    entitySpriteArg = new int[46];
    entityAnim = new byte[46];
    entityBehavior = new byte[46];
    entityState = new int[46];
    entityX = new int[46];
    entityY = new int[46];
    entityZ = new int[46];
    entitySpeedX = new int[46];
    entitySpeedY = new int[46];
    entityDepthOffset = new int[46];
    entitySourceObject = new int[46];
    entityPhase = new int[46];
    entityDefinition = new Object[46];
    entityParams = new Object[46];
    entityProperty = new int[46];
    entityAttackFlags = new int[46];
    entityAttackX = new int[46];
    entityAttackY = new int[46];
    entityAttackParam = new int[46];
    entityCounter = new int[46];
    entityAltCounter = new int[46];
    // several behaviour arrays share the same storage
    entityDelay = entityCounter;
    entityCooldown = entityCounter;
    entityWait = entityCounter;
    entityAltDelay = entityAltCounter;
    entityTicks = entityCounter;
    entityCountdown = entityCounter;
    resetEntities();
    gridSlotState = new int[42];
    gridSlotX = new int[42];
    gridSlotY = new int[42];
    int slot = 2;
    for(int row = 0; row < 5; row++)
    {
      for(int col = 0; col < 8; col++)
      {
        gridSlotX[slot] = tileToWorld(col);
        gridSlotY[slot] = tileToWorld(row + 11);
        slot++;
      }
    }
  }

  private static void resetEntities()
  {
    for(int entity = 0; entity < 46; entity++)
    {
      removeEntity(entity);
    }
  }

  private static int findFreeEntitySlot(int start, int end)
  {
    for(; start < end; start++)
    {
      if(entityType[start] == -1)
      {
        return start;
      }
    }
    return -1;
  }

  private static void removeEntity(int entity)
  {
    if(entityType[entity] == -1)
    {
      return;
    }
    if(entitySprite[entity] >= 0)
    {
      freeSprite(entitySprite[entity]);
    }
    if(entityAnim[entity] > 0)
    {
      freeAnimation(entityAnim[entity]);
    }
    entityType[entity] = -1;
  }

  public static void spawnObject(int objectIndex, int tileX, int tileY)
  {
    switch(objectTypes[objectIndex])
    {
      case 1:
        spawnMarkerObject(objectIndex, tileX, tileY);
        return;
      case 2:
      case 3:
      case 4:
      case 5:
        {
          createEntityAtTile(objectIndex, tileX, tileY, OBJECT2_DEF, OBJECT2_PARAMS);
          return;
        }
      case 6:
      case 7:
      case 8:
      case 9:
        spawnItemEntity(objectIndex, tileX, tileY, OBJECT6_DEF, OBJECT6_PARAMS);
        return;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
        spawnEnemyObject(objectIndex);
        return;
      default:
        setObjectConsumed(objectIndex, true);
        return;
    }
  }

  // Spawns the enemy now, or queues it when properties 1/2 ask for a delay
  private static void spawnEnemyObject(int objectIndex)
  {
    if(getObjectProperty(objectIndex, 4) != 256)
    {
      createEnemy(objectIndex);
      return;
    }
    int firstValue;
    if((firstValue = getObjectProperty(objectIndex, 1)) == 256)
    {
      firstValue = 0;
    }
    int delayValue;
    if((delayValue = getObjectProperty(objectIndex, 2)) == 256)
    {
      delayValue = 0;
    }
    if(firstValue == 0 && delayValue == 0)
    {
      createEnemy(objectIndex);
      return;
    }
    setObjectConsumed(objectIndex, true);
    for(int slot = 0; slot < pendingSpawnObject.length; slot++)
    {
      if(pendingSpawnObject[slot] == -1)
      {
        pendingSpawnObject[slot] = objectIndex;
        pendingSpawnDelay[slot] = delayValue * 8;
        return;
      }
    }
  }

  private static void createEnemy(int objectIndex)
  {
    int tileX = objectTileX[objectIndex] & 0xff;
    int tileY = objectTileY[objectIndex] & 0xff;
    switch(objectTypes[objectIndex])
    {
      case 10:
        spawnCompositeEnemy(objectIndex, tileX, tileY);
        return;
      case 11:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY11_DEF, ENEMY11_PARAMS_1);
          return;
        }
      case 12:
        spawnScriptedEnemy(objectIndex, tileX, tileY);
        return;
      case 13:
        spawnSpecialEnemy(objectIndex, tileX, tileY);
        return;
      case 14:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY14_DEF, ENEMY14_PARAMS_1);
          return;
        }
      case 15:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY15_DEF, ENEMY15_PARAMS_1);
          return;
        }
      case 16:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY16_DEF, ENEMY16_PARAMS_1);
          return;
        }
      case 17:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY17_DEF, ENEMY17_PARAMS_1);
          return;
        }
      case 18:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY18_DEF, ENEMY18_PARAMS_1);
          return;
        }
      case 19:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY19_DEF, ENEMY19_PARAMS_1);
          return;
        }
      case 20:
        spawnTableEnemy(objectIndex, tileX, tileY, ENEMY20_PARAMS_1);
        return;
      case 21:
        spawnPatternEnemy(objectIndex, tileX, tileY, ENEMY21_PARAMS_1);
        return;
      case 22:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY22_DEF, ENEMY17_PARAMS_1);
          return;
        }
      case 23:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY23_DEF, ENEMY18_PARAMS_1);
          return;
        }
      case 27:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY14_DEF, ENEMY14_PARAMS_2);
          return;
        }
      case 28:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY15_DEF, ENEMY15_PARAMS_2);
          return;
        }
      case 29:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY16_DEF, ENEMY16_PARAMS_2);
          return;
        }
      case 30:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY17_DEF, ENEMY17_PARAMS_2);
          return;
        }
      case 31:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY18_DEF, ENEMY18_PARAMS_2);
          return;
        }
      case 32:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY19_DEF, ENEMY19_PARAMS_2);
          return;
        }
      case 33:
        spawnTableEnemy(objectIndex, tileX, tileY, ENEMY20_PARAMS_2);
        return;
      case 34:
        spawnPatternEnemy(objectIndex, tileX, tileY, ENEMY21_PARAMS_2);
        return;
      case 35:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY22_DEF, ENEMY22_PARAMS_2);
          return;
        }
      case 36:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY23_DEF, ENEMY23_PARAMS_2);
          return;
        }
      case 39:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY11_DEF, ENEMY11_PARAMS_2);
          return;
        }
      case 40:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY14_DEF, ENEMY14_PARAMS_3);
          return;
        }
      case 41:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY15_DEF, ENEMY15_PARAMS_3);
          return;
        }
      case 42:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY16_DEF, ENEMY16_PARAMS_3);
          return;
        }
      case 43:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY17_DEF, ENEMY17_PARAMS_3);
          return;
        }
      case 44:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY18_DEF, ENEMY18_PARAMS_3);
          return;
        }
      case 45:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY19_DEF, ENEMY19_PARAMS_3);
          return;
        }
      case 46:
        spawnTableEnemy(objectIndex, tileX, tileY, ENEMY20_PARAMS_3);
        return;
      case 47:
        spawnPatternEnemy(objectIndex, tileX, tileY, ENEMY21_PARAMS_3);
        return;
      case 48:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY22_DEF, ENEMY22_PARAMS_3);
          return;
        }
      case 49:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY23_DEF, ENEMY23_PARAMS_3);
          return;
        }
      case 52:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY11_DEF, ENEMY11_PARAMS_3);
          return;
        }
      case 53:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY14_DEF, ENEMY14_PARAMS_4);
          return;
        }
      case 54:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY15_DEF, ENEMY15_PARAMS_4);
          return;
        }
      case 55:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY16_DEF, ENEMY16_PARAMS_4);
          return;
        }
      case 56:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY17_DEF, ENEMY17_PARAMS_4);
          return;
        }
      case 57:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY18_DEF, ENEMY18_PARAMS_4);
          return;
        }
      case 58:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY19_DEF, ENEMY19_PARAMS_4);
          return;
        }
      case 59:
        spawnTableEnemy(objectIndex, tileX, tileY, ENEMY20_PARAMS_4);
        return;
      case 60:
        spawnPatternEnemy(objectIndex, tileX, tileY, ENEMY21_PARAMS_4);
        return;
      case 61:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY22_DEF, ENEMY22_PARAMS_4);
          return;
        }
      case 62:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY23_DEF, ENEMY23_PARAMS_4);
          return;
        }
      case 63:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY63_DEF, ENEMY11_PARAMS_1);
          return;
        }
      case 64:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY64_DEF, ENEMY64_PARAMS);
          return;
        }
      case 65:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY11_DEF, ENEMY11_PARAMS_4);
          return;
        }
      default:
        return;
    }
  }

  private static void updateEntities()
  {
    for(int entity = 0; entity < 46; entity++)
    {
      if(entityType[entity] != -1 && entityActive[entity] && entityAnim[entity] >= 0)
      {
        updateAnimation(entityAnim[entity]);
      }
    }
    for(int entity = 0; entity < 46; entity++)
    {
      if(entityType[entity] != -1 && entityActive[entity] && entityBehavior[entity] >= 0)
      {
        runEntityBehavior(entity);
      }
    }
    for(int entity = 0; entity < 46; entity++)
    {
      byte sprite;
      if(entityType[entity] != -1 && (sprite = entitySprite[entity]) >= 0)
      {
        configureSprite(entitySprite[entity], entitySpriteMode[entity], entitySpriteArg[entity]);
        syncEntitySprite(entity);
      }
    }
  }

  // Copies the entity position to its sprite; z lifts it on screen, y orders depth
  private static void syncEntitySprite(int entity)
  {
    byte sprite = entitySprite[entity];
    spriteX[sprite] = entityX[entity];
    spriteY[sprite] = entityY[entity] + entityZ[entity];
    spriteDepth[sprite] = (entityY[entity] << 2) + entityDepthOffset[entity];
  }

  private static void runEntityBehavior(int entity)
  {
    switch(entityBehavior[entity])
    {
      case 0:
        updateBehavior0();
        return;
      case 1:
        updateBehavior1();
        return;
      case 2:
        updateBehavior2();
        return;
      case 3:
        updateBehavior3();
        return;
      case 4:
        updateBehavior4();
        return;
      case 5:
        updateBehavior5();
        return;
      case 6:
        updateBehavior6();
        return;
      case 7:
        updateBehavior7();
        return;
      case 8:
        updateBehavior8();
        return;
      case 9:
        return;
      case 10:
        updateBehavior10();
        return;
      case 11:
        updateBehavior11();
        return;
      case 12:
        updateBehavior12();
        return;
      case 13:
        updateBehavior13();
        return;
      case 14:
        updateBehavior14();
        return;
      case 15:
        updateBehavior15();
        return;
      case 16:
      case 17:
      case 18:
      case 19:
      case 27:
      case 28:
      case 29:
      case 30:
      case 35:
      case 36:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
        return;
      case 20:
        updateBehavior20(entity);
        return;
      case 21:
        updateBehavior21(entity);
        return;
      case 22:
        updateBehavior22(entity);
        return;
      case 23:
        updateBehavior23(entity);
        return;
      case 24:
        return;
      case 25:
        updateBehavior25(entity);
        return;
      case 26:
        updateBehavior26(entity);
        return;
      case 31:
        updateBehavior31(entity);
        return;
      case 32:
        updateBehavior32(entity);
        return;
      case 33:
        updateBehavior33(entity);
        return;
      case 34:
        updateBehavior34(entity);
        return;
      case 37:
        updateBehavior37(entity);
        return;
      case 38:
        updateBehavior38(entity);
        return;
      case 44:
        updateBehavior44();
        return;
      case 45:
        updateBehavior45(entity);
        return;
      case 46:
        updateBehavior46(entity);
        return;
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 59:
      case 63:
        return;
      case 58:
        updateBehavior58(entity);
        return;
      case 60:
        updateBehavior60(entity);
        return;
      case 61:
        updateBehavior61(entity);
        return;
      case 62:
        updateBehavior62(entity);
        return;
      case 64:
        updateBehavior64(entity);
        return;
      default:
        return;
    }
  }

  // Facing 1 draws the sprite unmirrored, any other value mirrored
  private static void setEntityFacing(int entity, int facing)
  {
    if(facing == 1)
    {
      setSpriteMirrored(entitySprite[entity], false);
      return;
    }
    setSpriteMirrored(entitySprite[entity], true);
  }

  private static int getEntityFacing(int entity)
  {
    if(isSpriteMirrored(entitySprite[entity]))
    {
      return 2;
    }
    return 1;
  }

  private static int getOppositeFacing(int entity)
  {
    if(getEntityFacing(entity) == 1)
    {
      return 2;
    }
    return 1;
  }

  private static void faceFrom(int entity, int other)
  {
    if(entityX[entity] - entityX[other] >= 0)
    {
      setEntityFacing(entity, 1);
      return;
    }
    setEntityFacing(entity, 2);
  }

  // Returns the new slot, or -1 when no slot from definition[5] on is free
  private static int createEntity(int x, int y, int[] definition, int[] params)
  {
    int slot;
    if((slot = findFreeEntitySlot(definition[5], 46)) < 0)
    {
      return -1;
    }
    entityType[slot] = (byte) definition[0];
    entityActive[slot] = true;
    entityX[slot] = x;
    entityY[slot] = y;
    entityZ[slot] = 0;
    entityDepthOffset[slot] = 0;
    entityParams[slot] = params;
    if(definition[1] >= 0)
    {
      entitySprite[slot] = (byte) createSprite(definition[1], 0, x, y, y);
      syncEntitySprite(slot);
      if(definition[2] >= 0)
      {
        entityAnim[slot] = (byte) allocateAnimation(entitySprite[slot]);
        setAnimation(entityAnim[slot], definition[2], definition[3], true);
      }
      else
      {
        spriteFrames[entitySprite[slot]] = definition[3];
        entityAnim[slot] = -1;
      }
      spriteKinds[entitySprite[slot]] = (byte) getDefinitionValue(slot, 0);
    }
    else
    {
      entitySprite[slot] = -1;
      entityAnim[slot] = -1;
    }
    entityBehavior[slot] = (byte) definition[4];
    entitySourceObject[slot] = -1;
    entityPhase[slot] = 0;
    entitySpriteMode[slot] = (byte) definition[6];
    entitySpriteArg[slot] = definition[7];
    if(entitySprite[slot] >= 0)
    {
      configureSprite(entitySprite[slot], entitySpriteMode[slot], entitySpriteArg[slot]);
    }
    entityProperty[slot] = getDefinitionValue(slot, 1);
    if(entitySprite[slot] >= 0)
    {
      setSpriteBounds(entitySprite[slot], -120, -200, 240, 240);
    }
    entityDefinition[slot] = definition;
    return slot;
  }

  // Places the entity at the bottom centre of the 64-unit tile
  private static int createEntityAtTile(int objectIndex, int tileX, int tileY, int[] definition, int[] params)
  {
    setObjectConsumed(objectIndex, true);
    int slot = createEntity(tileX * 64 + 32, tileY * 64 + 64 - 1, definition, params);
    entitySourceObject[slot] = objectIndex;
    return slot;
  }

  // Keys 0-2 carry a value byte, other keys stand alone; 256 means not found
  private static int getObjectProperty(int objectIndex, int key)
  {
    byte[] properties;
    if((properties = getObjectProperties(objectIndex)) == null)
    {
      return 256;
    }
    int pos = 0;
    while(pos < properties.length)
    {
      switch(properties[pos])
      {
        case 0:
        case 1:
        case 2:
          if(properties[pos] == key)
          {
            return properties[pos + 1];
          }
          pos += 2;
          continue;
        default:
          if(key == properties[pos])
          {
            return key;
          }
          pos++;
          continue;
      }
    }
    return 256;
  }

  private static void moveEntityX(int entity, int dx)
  {
    entityX[entity] += dx;
    setEntityAnimation(entity, getActionAnimation(entity, 9), 1, true);
  }

  private static void moveEntityY(int entity, int dy)
  {
    entityY[entity] += dy;
    setEntityAnimation(entity, getActionAnimation(entity, 9), 1, true);
  }

  // Limits a horizontal step to the visible and scrollable area
  private static int clampMoveX(int entity, int dx)
  {
    if(dx < 0)
    {
      int min = Math.min(screenToWorld(-scrollX) + 128, scrollMinTile + 2 << 6);
      if(entityX[entity] + dx < min)
      {
        dx = min - entityX[entity];
      }
    }
    else if(dx > 0)
    {
      int maxTile = mapWidth << 4;
      if(scrollMaxTile + 1 < maxTile)
      {
        maxTile = scrollMaxTile;
      }
      int limit = maxTile - 2 << 64;
      if(entityX[entity] + dx >> 6 >= limit)
      {
        dx = -(entityX[entity] - (limit << 6));
      }
    }
    return dx;
  }

  // Keeps y between 704 and 1024
  private static int clampMoveY(int entity, int dy)
  {
    if(dy < 0)
    {
      if(dy + entityY[entity] < 704)
      {
        return 704 - entityY[entity];
      }
      return dy;
    }
    if(dy > 0)
    {
      if(dy + entityY[entity] > 1024)
      {
        return 1024 - entityY[entity];
      }
      return dy;
    }
    return 0;
  }

  // Keeps z at or below the ground
  private static int clampMoveZ(int entity, int dz)
  {
    if(entityZ[entity] + dz > 0)
    {
      return -entityZ[entity];
    }
    return dz;
  }

  private static void setEntityAnimation(int entity, int animation, int speed, boolean loop)
  {
    if(getAnimationId(entityAnim[entity]) != animation)
    {
      setAnimation(entityAnim[entity], animation, speed, loop);
      return;
    }
    if(speed != getAnimationSpeed(entityAnim[entity]))
    {
      setAnimationSpeed(entityAnim[entity], speed);
    }
  }

  private static void setEntityAttack(int entity, int x, int y, int param, int flags)
  {
    entityAttackFlags[entity] = flags | 1;
    entityAttackX[entity] = x;
    entityAttackY[entity] = y + 4;
    entityAttackParam[entity] = param;
  }

  private static void updateEntityAttack(int entity)
  {
    stepEntityAttack(entity);
    if(entityAttackFlags[entity] > 0)
    {
      stepEntityAttack(entity);
    }
  }
}
