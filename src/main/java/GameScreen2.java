import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen2 extends GameCanvas implements Runnable {
   public static final String[] spriteNames = new String[]{"prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"};
   private static int languageIndex;
   private static String[] languageCodes;
   private static String[] languageNames;
   public static MainMidlet controller;
   private static Thread gameThread;
   public static boolean running = false;
   public static boolean paused = true;
   private static int framesThisSecond = 0;
   private static long secondStartTime = 0L;
   public static long elapsedMs = 0L;
   private static long lastTime = 0L;
   private static Random random;
   /**
    * Key code for this tick: 0-3 up, down, left, right; 4 fire; 5, 7, 11, 13 the diagonals on keys
    * 1, 3, 7, 9; 14-16 keys 0, * and #; 17 and 18 the soft keys. 20 means none.
    */
   public static byte pressedKey = 20;
   /**
    * Presses not yet consumed by pollKeys, for codes 0-19.
    */
   private static boolean[] pendingPresses;
   /**
    * Ticks each key 0-14 has been held, counted by pollKeys while hold tracking is on.
    */
   private static short[] keyHoldTicks;
   public static boolean[] keysDown;
   public static boolean keyHoldEnabled = false;
   public static Graphics graphics;
   private static byte textBank;
   private static byte secondaryBank = 0;
   public static byte[] activeText;
   public static byte[] defaultText;
   public static int[] lineStarts;
   /**
    * Indexed by rotation index 0..7. Bits 0-8 hold the angle (0 or 90), 8192 is a horizontal flip
    * and 16384 a vertical flip. Both flips together stand for a 180 degree turn, so 24666 is a 270
    * degree turn.
    */
   public static final int[] transformCodes = new int[]{0, 90, 24576, 24666, 8192, 8282, 16384, 16474};
   /**
    * The Sprite.TRANS_* value for each index of transformCodes: NONE, ROT90, ROT180, ROT270,
    * MIRROR, MIRROR_ROT270, MIRROR_ROT180, MIRROR_ROT90.
    */
   public static final int[] regionTransforms = new int[]{0, 5, 3, 6, 2, 4, 1, 7};
   /**
    * Argument block for drawCurrentRegion: 0-1 anchor x and y, 2-3 source x and y, 4-5 width and
    * height, 6-7 an offset subtracted from the anchor, and 8 the drawRegion transform.
    */
   private static int[] regionParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
   private static Image regionImage;
   public static SpriteData[] spriteBanks;
   public static byte currentSprite = -1;
   /**
    * 100 turns scaling off. Any other value scales vector shapes by vectorScale / 256, so 128
    * halves them and 512 doubles them.
    */
   public static int vectorScale = 100;
   /**
    * A polygon colour index equal to this value uses the current graphics colour instead of the
    * palette.
    */
   public static short colorMarker;
   public static int transformedX;
   public static int transformedY;
   public static boolean shiftTextDown = true;
   private static final String[] soundFiles = new String[]{"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin", "/s4.bin", "/s5.bin", "/s6.bin", "/s7.bin", "/s8.bin"};
   private static final String[] soundContentTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
   /**
    * Milliseconds a non-looping track counts as playing. updateTrackTimer stops it after that
    * time, since the player's own end is not watched.
    */
   private static final int[] trackDurations = new int[]{500, 20000, 4000, 4000, 1000, 500, 1000, 500, 300};
   public static boolean soundEnabled;
   private static int currentTrack;
   private static long trackTimeLeft;
   private static long lastTick;
   private static byte[] trackStates;
   public static boolean[] loopFlags;
   public static boolean[] canInterrupt;
   private static Player[] players;
   public static RecordStore recordStore;
   /**
    * Four bytes saved as record 1: 0 is set once initialised (-1 when fresh), 1 marks a game to
    * continue (-1 for none), 2 holds the stage to continue, 3 the chosen language (-1 for none).
    */
   public static byte[] saveData;
   public static int tileMapId;
   private static byte[] mapIds;
   private static int[] mapOffsets;
   public static byte[] cardData;
   public static byte[] bufferA;
   public static short[] spawnPoints;
   public static byte[] objectTypes;
   public static byte[] enemyData;
   public static byte[] objectTileX;
   public static byte[] objectTileY;
   /**
    * Bit 7 (128) is set once the object has been spawned or used. Any set bit among the low 7
    * keeps it from spawning.
    */
   public static byte[] objectFlags;
   public static Object[] objectProperties;
   public static byte[] backupFlags;
   private static int[] renderIndices;
   private static int[] renderTypes;
   private static int[] renderOrders;
   private static int renderCount;
   public static byte[] spriteSheet;
   public static byte[] bufferF;
   public static int[] spriteFrame;
   public static int[] spriteX;
   public static int[] spriteY;
   public static byte[] bufferG;
   /**
    * Bit 0 in use, bit 1 mirrored, bit 2 flipped vertically, bit 3 visible.
    */
   public static byte[] spriteFlags;
   public static Object[] spriteBoxes;
   public static int[] spriteDepth;
   private static byte[] spriteActionGroup;
   private static int[] spriteActionBits;
   private static Object[] mapLayers;
   private static int mapWidthTiles;
   private static int mapHeightTiles;
   public static int mapWidthBlocks;
   public static int mapHeightBlocks;
   public static int mapBlockSize;
   private static int backColor;
   public static int tileSize;
   private static int viewX;
   private static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   private static int spawnMargin;
   private static int spawnMinX;
   private static int spawnMaxX;
   private static int spawnMinY;
   private static int spawnMaxY;
   private static boolean clampCameraToMap;
   public static int scrollX;
   public static int scrollY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   public static int[] layerColumns;
   public static int[] layerRows;
   public static int[] cellW;
   public static int[] cellH;
   public static int[] layerOffsetX;
   public static int[] layerOffsetY;
   public static int[] layerParallaxX;
   public static int[] layerParallaxY;
   public static boolean[] layerRepeatX;
   public static boolean[] layerRepeatY;
   public static boolean[] layerVisible;
   public static Object[] layerImages;
   public static int[] tracePoint;
   private static int[] patternFromParts;
   private static int[] patternToParts;
   private static int[] patternShiftX;
   private static int[] patternShiftY;
   public static final String[] assetNames = new String[]{"anims.bin", "prota.bin", "prota.flh", "robots.bin", "robots.flh", "robotitos.bin", "robotitos.flh", "objetos.bin", "objetos.flh", "fx.bin", "fx.flh", "dragon.bin", "dragon.flh", "f.bin", "pscdata.bin", "psys.bin", "casas1.png", "logop2m.png", "logoeb.png", "logoex.png", "portada.png", "mano.png", "v1.png", "v2.png", "v3.png", "final.png"};
   /**
    * Loaded from anims.bin. An animation is named by the index of its first frame, and the byte
    * before that holds its frame count. Each frame byte is a sprite frame 0-255, so animation 343
    * has its count at 342.
    */
   private static byte[] animTable;
   private static short[] slotSprite;
   private static short[] slotAnim;
   private static byte[] slotFrame;
   private static byte[] slotFrameDelay;
   private static byte[] slotDelayLeft;
   private static boolean[] slotLoop;
   private static int itemHeight;
   private static int[] itemIds;
   private static int[] itemBadges;
   private static int[] itemWidths;
   private static Object[] itemData;
   private static int itemDataCount;
   private static int itemCount;
   private static int cursorIndex;
   private static int visibleCount;
   private static int listStyle;
   private static int listAlign;
   private static int listMode;
   private static int listX;
   private static int listY;
   private static int listWidth;
   private static int listHeight;
   private static int itemsTop;
   private static int maxItemWidth;
   private static int visibleStart;
   private static int visibleEnd;
   private static int backgroundColor;
   private static Image backgroundImage;
   private static int barHalfHeight;
   private static int bobDirection;
   private static int bobTimer;
   private static int popupStartLine;
   private static int popupEndLine;
   private static int popupWidth;
   private static int popupVisibleLines;
   private static int popupFlags;
   private static int popupScroll;
   private static boolean popupHasMore;
   private static int popupPlacement;
   private static boolean yesSelected;
   private static int popupBarValue;
   private static int popupBarMax;
   private static Image popupImage;
   private static int popupImageFrame;
   private static int popupImageWidth;
   private static int popupImageHeight;
   private static boolean popupDirty;
   private static int popupScrollStep;
   private static int[] commandTypes;
   private static int[] commandArgs;
   private static int[] commandWidths;
   private static int commandCount;
   private static int popupMaxLines;
   private static int screenWidth;
   private static int screenHeight;
   private static int screenCenterX;
   private static int screenCenterY;
   private static int viewportWidth;
   private static int viewportHeight;
   private static int viewportHalfWidth;
   private static int viewportHalfHeight;
   private static int viewportX;
   private static int viewportY;
   private static int noLabelWidth;
   private static int yesLabelWidth;
   private static int playerLabelWidth;
   private static int enemyLabelWidth;
   /**
    * 0 boot, 1 image sequence, 2 sound question, 3 main menu, 4 new game question, 5 help text, 6
    * suspended, 7 play, 8 pause menu, 9 loading steps, 10 stage result, 11 stage load start, 12
    * confirmed new game, 13 boot loading, 14 ending wipe, 15 ending text, 18 final image, 20
    * language menu.
    */
   private static int currentScreen;
   private static int suspendedScreen = 6;
   private static Graphics drawGraphics;
   private static Image scrollArrowImage;
   private static boolean startNewGame;
   private static int stageIndex;
   private static final int[] defaultStageBackground = new int[]{16, -1};
   private static final Object[] stageBackgrounds = new Object[]{defaultStageBackground, defaultStageBackground, defaultStageBackground, defaultStageBackground, defaultStageBackground, defaultStageBackground, defaultStageBackground, defaultStageBackground};
   private static boolean upHeld;
   private static boolean downHeld;
   private static boolean leftHeld;
   private static boolean rightHeld;
   private static boolean actionHeld;
   private static Object[] languageNameGlyphs;
   private static boolean menuBuilt;
   private static int screenAfterLanguage;
   private static final int[] splashImages = new int[]{17, 18, 19};
   private static final int[] splashColors = new int[]{16777215, 16777215, 16777215};
   private static int[] sequenceImages;
   private static int[] sequenceColors;
   private static int[] sequenceCaptions;
   private static int sequenceDuration;
   private static int sequenceIndex;
   private static int sequenceTimer;
   private static int sequenceFlags;
   private static int sequenceNext;
   private static int[] introImages = new int[]{22, 23, 24};
   private static int[] introCaptions = new int[]{5, 6, 6, 7, 7, 8};
   /**
    * Run in order by runCommand: 100 game data, 101-103 sounds, 104 main menu.
    */
   private static final int[] bootCommands = new int[]{100, 101, 102, 103, 104};
   /**
    * 105 chooses the stage, sprite banks 1, 0, 2, 3 and 4 load, 106 sets the background, 107 the
    * level, and 108 starts play. unloadLevel frees the banks listed here.
    */
   private static final int[] levelCommands = new int[]{105, 1, 0, 2, 3, 4, 106, 107, 108};
   /**
    * Object types that count toward clearing a section. 12 (the bomb robot) and the item types are
    * absent, so they never hold a section open.
    */
   private static final int[] countedTypes = new int[]{14, 27, 40, 53, 15, 28, 41, 54, 16, 29, 42, 55, 22, 35, 48, 61, 23, 36, 49, 62, 39, 52, 65, 63, 64, 17, 30, 43, 56, 18, 31, 44, 57, 19, 32, 45, 58, 20, 33, 46, 59, 21, 34, 47, 60, 13, 10, 11};
   private static int commandIndex;
   private static int lastCommand;
   private static int[] sceneCommands;
   private static boolean holdLastCommand;
   private static boolean linksApplied;
   /**
    * Pairs of bank 1 frames: the first frame's part is swapped for the second frame's part, or
    * hidden when the second value is negative. Pair k becomes swap entry k of group 1.
    */
   private static final int[] frameLinks = new int[]{76, -1, 73, -2, 199, -3, 64, 65, 64, 71, 66, -4, 66, 67, 66, 68, 66, 69, 66, 70, 194, -5, 194, 195, 194, 196, 197, -6, 198, -7, 69, 70, 69, -8};
   private static int pausedState;
   private static boolean[] invulnerable = new boolean[]{false, false};
   private static int followSlot;
   private static int[] cameraSlotActor;
   private static int[] cameraSlotX;
   private static int[] cameraSlotY;
   private static int[] cameraSlotOffsetX;
   private static int[] cameraSlotOffsetY;
   private static int barColor = 16776960;
   private static int targetHealth;
   private static int targetMaxHealth;
   private static int targetBarTimer;
   private static int blinkTimer;
   private static boolean blinkOn;
   /**
    * Entity slots 0-45, with -1 in entityType marking a free slot. Slot 0 is the player, because
    * every other definition starts its search at slot 1.
    */
   private static byte[] entityType;
   private static boolean[] entityActive;
   private static byte[] entitySpriteIndex;
   private static byte[] entitySwapGroup;
   private static int[] entitySwapBits;
   private static byte[] entityAnimSlot;
   private static byte[] entityState;
   private static int[] entityAiState;
   private static int[] actorPosX;
   /**
    * Lane position in world units, kept between 704 and 1024 while walking.
    */
   private static int[] posY;
   /**
    * Height above the ground: 0 on the ground, negative above it.
    */
   private static int[] posZ;
   private static int[] aiTargetX;
   private static int[] aiTargetY;
   private static int[] drawLayer;
   private static int[] entitySourceObject;
   private static int[] actorCooldown;
   /**
    * For enemies and items this is health, gone at 0. For the player it is a gauge that hits raise
    * and the player's own hits lower. At 100 the player is knocked down and the stage is lost, and
    * addEnergy then holds it at 100.
    */
   private static int[] energy;
   private static Object[] entityDefinition;
   private static Object[] entityParams;
   /**
    * Bit 0 moving, bit 1 keep x inside clampMoveX's limits, bit 2 bounce once on landing. 0 when
    * at rest.
    */
   private static int[] motionFlags;
   private static int[] speedX;
   private static int[] speedZ;
   private static int[] friction;
   private static int[] entityCounter;
   private static int[] entityAltCounter;
   private static int[] entityDelay;
   private static int[] shotReady;
   private static int[] projectileOwner;
   private static int[] explosionGeneration;
   private static int[] copiesLeft;
   private static int[] blinkCountdown;
   private static int rangeStart;
   private static int rangeEnd;
   private static int worldTop;
   private static int remainingTargets;
   private static int[] gridSlotStates;
   private static int[] gridSlotX;
   private static int[] gridSlotY;
   private static int attackRange;
   /**
    * Tables per attack type 0-7: animation (-1 where it is set elsewhere), knockback kind for
    * knockAway, extra reach added to attackRange, and damage. Type 0 is the punch and also the
    * held-enemy hit, 1 follows two punches, 2 is the up attack, 3 the jump, 4 the combo 128
    * attack, and 7 the throw's damage.
    */
   private static int[] comboAnims = new int[]{5, 256, 289, -1, 63, -1, 595, -1};
   private static int[] attackKnockback = new int[]{1, 2, 3, 4, 1, 2, 2, -1};
   private static int[] attackReach = new int[]{0, 32, 32, 0, 0, 96, 96, 0};
   private static int[] attackDamage = new int[]{13, 25, 30, 17, 12, 40, 75, 100};
   private static int[] saveFlags = new int[]{0, 2, 2, 2, 2, 1, 2};
   private static int[] carryOffsetX;
   private static int[] carryOffsetZ;
   private static int attackType;
   private static int nextAttack;
   private static int punchCount;
   private static int heldEntity;
   private static int grabberEntity;
   private static int companionEntity;
   private static int specialMeter;
   private static int holdTimer;
   private static boolean mounted;
   private static boolean showArrow;
   private static boolean arrowVisible;
   private static int arrowTimer;
   private static boolean stageMessageActive;
   private static int stageMessageDelay;
   private static boolean throwRequested;
   private static int holdHits;
   private static int grabTimer;
   private static int escapeProgress;
   /**
    * Four values per stage, for eight stages: the first and last text line of the stage message
    * (-1 for none), a value not read, and the move the stage unlocks (128, 64, 32, or 0 for none).
    */
   private static final int[] stageTutorials = new int[]{1, 4, -1, 128, 0, 1, -1, 64, -1, -1, -1, 0, 4, 5, -1, 32, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0};
   private static int jumpPhase;
   private static int[] pendingObjects;
   private static int[] pendingDelays;
   private static int[] groupCounts;
   private static int currentGroup;
   private static boolean stageCleared;
   private static int stageClearDelay;
   private static int sectionIndex;
   private static int outroTimer;
   private static int wipeWidth;
   private static int endingTextY;
   private static int endingTextHeight;
   private static int endingClipTop;
   /**
    * Four rows of five values: four key codes padded with 20, then the move. Up, up gives 256 (a
    * jump); left, left or right, right gives 128 (attack 4); fire, down, up gives 32 (a throw
    * while holding an enemy).
    */
   private static int[] comboPattern = new int[]{0, 0, 20, 20, 256, 2, 2, 20, 20, 128, 3, 3, 20, 20, 128, 4, 1, 0, 20, 32};
   private static int comboTimeout;
   /**
    * The last five direction or fire presses, newest at the end; 20 is an empty place.
    */
   private static int[] keyBuffer = new int[]{20, 20, 20, 20, 20};
   /**
    * The player's definition: type 0, bank 0, idle animation 343, starting behaviour 0, slot
    * search from 0, and no swap group. Walking speed is 32 world units a tick.
    */
   private static final int[] playerSpawnData = new int[]{0, 0, 343, 1, 0, 0, -1, 0, 1, 66, 32, 393, 684, 84};
   /**
    * The player's gauge starts at 50 of 100.
    */
   private static final int[] playerSpawnFrames = new int[]{0, 50};
   /**
    * Bank 0, animation 455 at delay 0. Its sprite is shown only while the player sits idle on a
    * mount.
    */
   private static final int[] companionSpawnData = new int[]{0, 0, 455, 0, -1, 1, -1, 0, 0};
   /**
    * Definition layout as read through getDefinitionValue: 0 type, 1 sprite bank, 2 idle
    * animation, 3 its frame delay, 4 starting behaviour, 5 first slot searched, 6 swap group, 7
    * swap bits, 9 walk, 10 speed, 11 hurt, 12 fall, 14 strike, 15 walk back, 16 lying frame, 18
    * extra distance when released, 20 held, 21 hit while held, 22 thrown. Indexes past the end
    * read as -1.
    */
   private static final int[] ENEMY14_DEF = new int[]{1, 1, 200, 1, 20, 1, 1, 91140, 1, 21, 16, 459, 690, 194, 441, 380, 4, 218, 96, 64, 57, 374, 113};
   /**
    * Params: 0 is copied to the sprite's bufferF byte, 1 is the starting energy and the bar
    * maximum, 2 is the ticks to wait between strikes. Object types 14, 27, 40 and 53 spawn this
    * enemy with PARAMS_1 to _4 in turn.
    */
   private static final int[] ENEMY14_PARAMS_1 = new int[]{0, 50, 3};
   private static final int[] ENEMY14_PARAMS_2 = new int[]{0, 100, 3};
   private static final int[] ENEMY14_PARAMS_3 = new int[]{0, 125, 3};
   private static final int[] ENEMY14_PARAMS_4 = new int[]{0, 150, 3};
   private static final int[] ENEMY19_DEF = new int[]{10, 1, 3, 1, 20, 1, 1, 4, 1, 21, 16, 459, 690, 194, 186, 380, 4, 219, 128, 64, 57, 374, 113};
   private static final int[] ENEMY19_PARAMS_1 = new int[]{0, 50, 7};
   private static final int[] ENEMY19_PARAMS_2 = new int[]{0, 100, 7};
   private static final int[] ENEMY19_PARAMS_3 = new int[]{0, 125, 7};
   private static final int[] ENEMY19_PARAMS_4 = new int[]{0, 150, 7};
   private static final int[] ENEMY17_DEF = new int[]{12, 1, 200, 1, 20, 1, 1, 26624, 1, 21, 16, 459, 690, 194, 88, 380, 4, 221, 96, 64, 57, 374, 113};
   private static final int[] ENEMY17_PARAMS_1 = new int[]{0, 50, 5};
   private static final int[] ENEMY17_PARAMS_2 = new int[]{0, 100, 5};
   private static final int[] ENEMY17_PARAMS_3 = new int[]{0, 125, 5};
   private static final int[] ENEMY17_PARAMS_4 = new int[]{0, 150, 5};
   private static final int[] ENEMY18_DEF = new int[]{13, 1, 200, 1, 20, 1, 1, 61440, 1, 21, 16, 459, 690, 194, 88, 380, 4, 222, 96, 64, 57, 374, 113};
   private static final int[] ENEMY18_PARAMS_1 = new int[]{0, 50, 5};
   private static final int[] ENEMY18_PARAMS_2 = new int[]{0, 100, 5};
   private static final int[] ENEMY18_PARAMS_3 = new int[]{0, 125, 5};
   private static final int[] ENEMY18_PARAMS_4 = new int[]{0, 150, 5};
   private static final int[] ENEMY20_DEF = new int[]{11, 1, 348, 1, 21, 1, -1, 0, 1, 75, 16, 211, 350, 306, 42, 516, 4, 220, 128, 64, 719, 573, 217};
   private static final int[] ENEMY20_PARAMS_1 = new int[]{0, 50, 15};
   private static final int[] ENEMY20_PARAMS_2 = new int[]{0, 100, 15};
   private static final int[] ENEMY20_PARAMS_3 = new int[]{0, 125, 15};
   private static final int[] ENEMY20_PARAMS_4 = new int[]{0, 150, 15};
   private static final int[] ENEMY21_DEF = new int[]{14, 1, 311, 1, 60, 1, -1, 0, 1, 625, 16, 459, 690, 194, 576, 616, 4, 218, 96, 64, 57, 374, 113};
   private static final int[] ENEMY21_PARAMS_1 = new int[]{0, 50, 7};
   private static final int[] ENEMY21_PARAMS_2 = new int[]{0, 100, 7};
   private static final int[] ENEMY21_PARAMS_3 = new int[]{0, 150, 7};
   private static final int[] ENEMY21_PARAMS_4 = new int[]{0, 150, 7};
   private static final int[] droppedMountDef = new int[]{39, 1, 1, 1, 61, 1, -1, 0, 1};
   private static final int[] droppedMountParams1 = new int[]{0};
   private static final int[] droppedMountParams2 = new int[]{0};
   private static final int[] droppedMountParams3 = new int[]{0};
   private static final int[] droppedMountParams4 = new int[]{0};
   private static final int[] missileDef = new int[]{33, 1, 60, 1, 37, 1, -1, 0, 1};
   private static final int[] animFall = new int[]{0};
   private static final int[] animClimb = new int[]{0};
   private static final int[] animShoot = new int[]{0};
   private static final int[] animRun = new int[]{0};
   private static final int[] ENEMY15_DEF = new int[]{2, 1, 426, 1, 20, 1, 1, 35, 1, 261, 16, 513, 567, 18, 202, 600, 3, 213, 128, 64, 377, 494, 129};
   private static final int[] ENEMY15_PARAMS_1 = new int[]{0, 100, 10};
   private static final int[] ENEMY15_PARAMS_2 = new int[]{0, 120, 10};
   private static final int[] ENEMY15_PARAMS_3 = new int[]{0, 135, 10};
   private static final int[] ENEMY15_PARAMS_4 = new int[]{0, 150, 10};
   private static final int[] ENEMY63_DEF = new int[]{6, 1, 426, 1, 20, 1, 1, 42, 1, 261, 16, 513, 567, 18, 675, 600, 3, 217, 192, 64, 377, 494, 129};
   private static final int[] ENEMY11_PARAMS_1 = new int[]{0, 300, 20};
   private static final int[] ENEMY16_DEF = new int[]{4, 1, 426, 1, 20, 1, 1, 3, 1, 261, 16, 513, 567, 18, 202, 600, 3, 214, 128, 64, 377, 494, 129};
   private static final int[] ENEMY16_PARAMS_1 = new int[]{0, 100, 15};
   private static final int[] ENEMY16_PARAMS_2 = new int[]{0, 120, 15};
   private static final int[] ENEMY16_PARAMS_3 = new int[]{0, 135, 15};
   private static final int[] ENEMY16_PARAMS_4 = new int[]{0, 150, 15};
   private static final int[] ENEMY11_DEF = new int[]{5, 1, 426, 1, 20, 1, 1, 81, 1, 261, 16, 513, 567, 18, 96, 600, 4, 216, 192, 64, 377, 494, 129};
   private static final int[] ENEMY11_PARAMS_2 = new int[]{0, 350, 17};
   private static final int[] ENEMY11_PARAMS_3 = new int[]{0, 350, 17};
   private static final int[] ENEMY11_PARAMS_4 = new int[]{0, 350, 17};
   private static final int[] ENEMY64_DEF = new int[]{7, 1, 426, 1, 20, 1, 1, 147, 1, 261, 16, 513, 567, 18, 202, 600, 3, 215, 128, 64, 377, 494, 129};
   private static final int[] ENEMY64_PARAMS = new int[]{0, 400, 10};
   private static final int[] ENEMY22_DEF = new int[]{8, 1, 426, 1, 20, 1, 1, 259, 1, 261, 16, 513, 567, 18, 202, 600, 3, 229, 128, 64, 377, 494, 129};
   private static final int[] ENEMY22_PARAMS_2 = new int[]{0, 120, 17};
   private static final int[] ENEMY22_PARAMS_3 = new int[]{0, 135, 17};
   private static final int[] ENEMY22_PARAMS_4 = new int[]{0, 150, 17};
   private static final int[] ENEMY23_DEF = new int[]{9, 1, 426, 1, 20, 1, 1, 515, 1, 261, 16, 513, 567, 18, 202, 600, 3, 230, 128, 64, 377, 494, 129};
   private static final int[] ENEMY23_PARAMS_2 = new int[]{0, 120, 17};
   private static final int[] ENEMY23_PARAMS_3 = new int[]{0, 135, 17};
   private static final int[] ENEMY23_PARAMS_4 = new int[]{0, 150, 17};
   private static final int[] OBJECT2_DEF = new int[]{3, 2, 40, 1, 38, 1, -1, 0, 1, 609, 8, 253, 546, 16, 197, 478, 1, 14, 128, 64};
   private static final int[] OBJECT2_PARAMS = new int[]{0, 75, 1};
   private static final int[] bombRobotDef = new int[]{30, 2, 453, 1, 31, 1, -1, 0, 1, 698, 16};
   private static final int[] explosionDef = new int[]{31, 4, 389, 2, 45, 1, -1, 0, 0};
   private static final int[] OBJECT6_DEF = new int[]{15, 4, -1, 16, 26, 1, -1, 0, 1};
   private static final int[] OBJECT6_PARAMS = new int[]{0, 100};
   private static final int[] OBJECT9_DEF = new int[]{25, 3, 428, 0, 64, 1, -1, 0, 0};
   private static final int[] OBJECT9_PARAMS = new int[]{0, 4};
   private static final int[] hitSparkDef = new int[]{23, 4, 389, 1, 25, 1, -1, 0, 0};
   private static final int[] stageEndTimerDef = new int[]{35, -1, -1, -1, 46, 1, -1, 0, 0};
   private static final int[] homingFlyerDef = new int[]{37, 2, 302, 1, 58, 1, -1, 0, 1, 1};
   private static final int[] homingFlyerParams = new int[]{0, 1};
   /**
    * The assetNames index of each bank's .bin file; the .flh frame data follows at +1. Bank 6
    * ("f") has no .flh and is loaded only with loadSprite.
    */
   public static final int[] spriteAssetIndexes = new int[]{1, 3, 5, 7, 9, 11, 13};


   /**
    * Reads the comma-separated application properties. Without Lang-Codes, languageCodes stays
    * null and loadText cannot build a file name. The language menu is offered only when there is
    * more than one code.
    */
   private static void loadLanguageTables() {
      String codes = controller.getAppProperty("Lang-Codes");
      String names = controller.getAppProperty("Lang-Names");
      if (codes != null) {
         languageCodes = splitCsvList(codes);
      }

      if (names != null) {
         languageNames = splitCsvList(names);
      }
   }


   private static void setLanguageIndex(int index) {
      languageIndex = index;
   }


   // Splits a comma-separated list; each entry is passed through unescape.
   private static String[] splitCsvList(String text) {
      int count = 1;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == ',') {
            ++count;
         }
      }

      String[] parts = new String[count];
      int index = 0;
      int start = 0;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == ',') {
            parts[index] = unescape(text.substring(start, i));
            ++index;
            start = i + 1;
         }
      }

      // A trailing comma or an empty string leaves the last entry null, so "en," gives {"en",
      // null}.
      if (text.length() != start) {
         parts[index] = unescape(text.substring(start, text.length()));
      }

      return parts;
   }


    /**
     * Circle command: fill index, border index, packed centre, radius. An equal border and fill
     * index draws the fill only. Returns 4, the shorts used after the code.
     */
    private static final int drawCircleCommand(int x, int y, short[] commands, int index, int transform) {
        int[] palette = spriteBanks[currentSprite].palette;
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
        transformPoint(posX, posY, transform);
        int offX = transformedX;
        int offY = transformedY;
        if (vectorScale != 100) {
            offX = offX * vectorScale >> 8;
            offY = offY * vectorScale >> 8;
            radius = radius * vectorScale >> 8;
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


    /**
     * Turns the part offset in regionParams 0-1 by the sprite transform. A 90 degree turn maps (x,
     * y) to (-y, x), then each flip negates one axis.
     */
    private static final void applyRotationFlags(int rotation) {
        if ((rotation & 511) == 90) {
            int temp = regionParams[1];
            regionParams[1] = regionParams[0];
            regionParams[0] = -temp;
        }

        if ((rotation & 16384) > 0) {
            regionParams[1] = -regionParams[1];
        }

        if ((rotation & 8192) > 0) {
            regionParams[0] = -regionParams[0];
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
                size += command == 2 ? 2 + commands[index + 3] : 1 + commands[index + 2];
            }

            return index + size;
        }
    }


    /**
     * Combines two rotation indexes into one. Two 90 degree turns add up to 180, which is
     * rewritten as both flips with angle 0, so index 1 combined with index 1 gives index 2. The
     * second index's flips are then toggled in.
     */
    private static final int combineRotations(int rotation1, int rotation2) {
        if (rotation2 == 0) {
            return rotation1;
        } else {
            rotation1 = transformCodes[rotation1];
            rotation2 = transformCodes[rotation2];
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


    /**
     * -2 draws nothing and -1 is a 5-pixel space. Any other glyph is drawn from the text bank
     * through graphics, which is set only inside renderFrame. Returns the glyph's advance, its
     * part width minus its x offset. The current sprite is restored unless it was -1.
     */
    private static final int drawGlyph(int glyph, int xPos, int yPos) {
        if (glyph == -2) {
            return 0;
        } else if (glyph == -1) {
            return 5;
        } else {
            SpriteData data = spriteBanks[textBank];
            short frame = data.frameIndexes[glyph];
            regionParams[0] = xPos;
            regionParams[1] = yPos;
            regionParams[2] = data.partSrcX[frame];
            regionParams[3] = data.partSrcY[frame];
            regionParams[4] = data.partWidths[frame];
            regionParams[5] = data.partHeights[frame];
            regionParams[6] = data.partOffsetsX[frame];
            regionParams[7] = data.partOffsetsY[frame];
            regionParams[8] = 0;
            byte savedSprite = currentSprite;
            setCurrentSprite(textBank);
            selectSprite();
            drawCurrentRegion();
            if (savedSprite != -1) {
                setCurrentSprite(savedSprite);
            }

            return regionParams[4] - regionParams[6];
        }
    }


    /**
     * Draws glyphs from startIndex to endIndex, or up to the next break when endIndex is -1. A
     * wrapWidth of -1 means no limit. Otherwise drawing stops once the pen passes startX +
     * wrapWidth, and glyph 8 (the code encodeText gives '.') is drawn after the cut.
     */
    public static final void drawTextClipped(int startX, int startY, int wrapWidth, int startIndex, int endIndex) {
        if (wrapWidth != -1) {
            wrapWidth += startX;
        }

        if (shiftTextDown) {
            startY += 8;
        }

        int penX = startX;

        // -1 is a space, -2 a line break, -3 a soft break
        for (int index = startIndex; index <= endIndex || endIndex == -1; ++index) {
            if (activeText[index] == -1) {
                penX += 5;
            } else {
                if (activeText[index] == -2) {
                    break;
                }

                if (activeText[index] == -3) {
                    break;
                }

                penX += drawGlyph(activeText[index] & 255, penX, startY) + 0;
                if (wrapWidth != -1 && penX > wrapWidth) {
                    drawGlyph(8, penX, startY);
                    break;
                }
            }
        }

    }


    public static final void drawTextFrom(int x, int y, int startIndex, int endIndex) {
        drawTextClipped(x, y, -1, startIndex, endIndex);
    }


    public static final void drawLineIndexed(int x, int y, int line) {
        drawTextFrom(x, y, lineStarts[line], -1);
    }


    /**
     * Returns false when the text, after skipping skipLines lines, did not fit within maxHeight.
     */
    public static final boolean drawTextBox(int originX, int originY, int wrapWidth, int maxHeight, int startIndex, int endIndex, int skipLines) {
        if (layoutText(originX, originY, wrapWidth, maxHeight, startIndex, endIndex, skipLines, true) > maxHeight) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Only measures: maxHeight 1000 stands for no limit, and the +10 counts the last line.
     */
    public static final int measureText(int wrapWidth, int startIndex, int endIndex, int skipLines) {
        return layoutText(0, 0, wrapWidth, 1000, startIndex, endIndex, skipLines, false) + 10;
    }


    /**
     * activeText is switched only for the call. Both this and drawScript put defaultText, the
     * loaded text file, back afterwards.
     */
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
        // One extra byte holds the -2 terminator that measureFrom and the text drawing stop at.
        byte[] encoded = new byte[chars.length + 1];

        for (int i = 0; i < chars.length; ++i) {
            encoded[i] = -1;
            // Glyph layout: 0 '!', 1 '%', 2-4 the quote and brackets, 5-9 '+' to '/', 10-19
            // digits, 20 ':', 21-23 '<' '>' '?', 24-49 capitals, 50-75 small letters, and 76 on
            // the extra characters.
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
                        // The list holds 107 characters, so codes run 76 to 182. Stored as bytes
                        // these become negative, but never -1, -2 or -3, and readers mask with
                        // 255. A character not found stays -1 and is drawn as a space.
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
    public static final int layoutText(int originX, int originY, int wrapWidth, int maxHeight, int startIndex, int endIndex, int skipLines, boolean draw) {
        int segmentX = 0;
        int currentY = originY;
        int usedWidth = 0;
        int i = startIndex;
        // The end is clamped, so a caller may pass the text length or more to mean "to the end".
        if (endIndex >= activeText.length) {
            endIndex = activeText.length - 1;
        }

        while (true) {
            if (activeText[i] == -1 || i >= endIndex || activeText[i] == -2 || activeText[i] == -3) {
                // Width of the word just ended, not counting the marker at i.
                int segmentWidth = measureRange(startIndex, i);
                int fits;
                // A word that does not fit starts a new line, unless the line is still empty; an
                // over-long first word stays and is cut by drawTextClipped. With wrapWidth 100 and
                // words 40, 50 and 30 wide, the first two fit at x 0 and 45 and the third opens
                // the second line.
                if ((fits = usedWidth + segmentWidth <= wrapWidth ? 1 : 0) == 0 && usedWidth != 0) {
                    // While skipLines is positive, lines are used up without moving down. This is
                    // how a popup scrolls.
                    if (--skipLines < 0) {
                        currentY += 10;
                    }

                    segmentX = originX;
                    usedWidth = segmentWidth + 5;
                } else {
                    segmentX = originX + usedWidth;
                    // A -3 with no word before it adds no width.
                    if (startIndex != i || activeText[i] != -3) {
                        usedWidth += segmentWidth + 5;
                    }
                }

                // Returning maxHeight + 1 tells drawTextBox that the text ran past the box.
                if (originY + maxHeight <= currentY + 10) {
                    return maxHeight + 1;
                }

                if (skipLines <= 0 && draw) {
                    if (fits == 0) {
                        drawTextClipped(segmentX, currentY, wrapWidth, startIndex, i);
                    } else {
                        drawTextFrom(segmentX, currentY, startIndex, i);
                    }
                }

                // Each -2 in a run ends a line, so two in a row leave an empty line.
                if (activeText[i] == -2) {
                    while (i <= endIndex && activeText[i] == -2) {
                        ++i;
                        if (--skipLines < 0) {
                            currentY += 10;
                        }
                    }

                    usedWidth = 0;
                    startIndex = i;
                } else {
                    // A -3 also consumes the byte after it.
                    if (activeText[i] == -3) {
                        ++i;
                    }

                    startIndex = i + 1;
                }

                if (i >= endIndex) {
                    // The height leaves out the last line, which measureText adds back with its
                    // +10.
                    return currentY - originY;
                }
            }

            ++i;
        }
    }


    /**
     * Reads /<code>_<name>.tx for the chosen language, which needs languageCodes to be set. It
     * then indexes the text's lines: lineStarts[k] is the byte after the k-th -2, so line k runs
     * to the next -2. Line numbers used elsewhere refer to whichever file was loaded last. The
     * help pages load "b", and updateInfoPopup loads "a" again before the menu labels are drawn.
     */
    public static final void loadText(String name) {
        defaultText = readResource("/" + languageCodes[languageIndex] + "_" + name + ".tx");
        int j = 0;

        int i;
        for (i = 0; i < defaultText.length; ++i) {
            if (defaultText[i] == -2) {
                ++j;
            }
        }

        lineStarts = new int[j + 1];
        lineStarts[0] = 0;
        j = 1;

        for (i = 0; i < defaultText.length; ++i) {
            if (defaultText[i] == -2) {
                lineStarts[j++] = i + 1;
            }
        }

        activeText = defaultText;
    }


    /**
     * Sums glyph advances over [startIndex, endIndex). There is no space case, so the range must
     * not contain a -1.
     */
    public static final int measureRange(int startIndex, int endIndex) {
        SpriteData data = spriteBanks[textBank];
        int width = 0;

        for (int i = startIndex; i < endIndex; ++i) {
            width += data.partWidths[activeText[i] & 255] - data.partOffsetsX[activeText[i] & 255] + 0;
        }

        return width;
    }


    /**
     * Needs a -2 somewhere ahead; encodeText output always ends with one.
     */
    public static final int measureFrom(int startIndex) {
        SpriteData data = spriteBanks[textBank];
        int width = 0;

        for (int i = startIndex; activeText[i] != -2; ++i) {
            if (activeText[i] == -1) {
                width += 5;
            } else {
                width += data.partWidths[activeText[i] & 255] - data.partOffsetsX[activeText[i] & 255] + 0;
            }
        }

        return width;
    }


    public static int measureLine(int line) {
        return measureFrom(lineStarts[line]);
    }


    private static final void initPlayers() {
        players = new Player[soundFiles.length];
    }


    public static final boolean loadPlayer(int index) {
        return createPlayer(index);
    }


    /**
     * -1 means no sound and returns false. A player that fails to realize is closed and dropped,
     * so a later call tries again.
     */
    private static final boolean createPlayer(int index) {
        if (index < 0) {
            return false;
        } else if (players[index] != null) {
            return true;
        } else {
            try {
                InputStream in = GameScreen2.class.getResourceAsStream(soundFiles[index]);
                players[index] = Manager.createPlayer(in, soundContentTypes[index]);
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


    /**
     * Rewinds to the start. Looping tracks repeat without end (-1) and others play once. Failures
     * of the rewind or the loop count are ignored so that start is still tried.
     */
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


    /**
     * 400 is Player.STARTED. deallocate releases what was prefetched, so the next start fetches
     * the data again.
     */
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
        loopFlags = new boolean[soundFiles.length];
        canInterrupt = new boolean[soundFiles.length];
        trackStates = new byte[soundFiles.length];
        soundEnabled = true;
        currentTrack = -1;
        initPlayers();
    }


    /**
     * Counts wall-clock time since the last check rather than ticks.
     */
    private static final void updateTrackTimer() {
        if (soundEnabled && currentTrack >= 0) {
            if (!loopFlags[currentTrack]) {
                if (trackStates[currentTrack] == 1) {
                    trackTimeLeft -= System.currentTimeMillis() - lastTick;
                    if (trackTimeLeft <= 0L) {
                        stopTrack();
                    } else {
                        lastTick = System.currentTimeMillis();
                    }
                }
            }
        }
    }


    private static final void releasePlayers() {
        for (int i = 0; i < soundFiles.length; ++i) {
            closePlayer(i);
        }

        players = null;
        trackStates = null;
        loopFlags = null;
        canInterrupt = null;
    }


    /**
     * Ignored with sound off, for -1, or when the track is already current. While another track
     * plays, only a track with canInterrupt set replaces it; switchTrack stops first to get past
     * this.
     */
    public static final void playTrack(int trackIndex) {
        if (soundEnabled && trackIndex >= 0 && currentTrack != trackIndex) {
            if (currentTrack != -1) {
                if (!canInterrupt[trackIndex]) {
                    return;
                }

                stopTrack();
            }

            if (!startPlayer(trackIndex)) {
                return;
            }

            currentTrack = trackIndex;
            trackStates[trackIndex] = 1;
            trackTimeLeft = trackDurations[trackIndex];
            lastTick = System.currentTimeMillis();
        }
    }


    public static final void stopTrack() {
        if (currentTrack >= 0) {
            stopCurrentPlayer();
            trackStates[currentTrack] = 0;
            currentTrack = -1;
            trackTimeLeft = -1L;
            lastTick = 0L;
        }
    }


    public static final boolean isTrackPlaying() {
        return currentTrack != -1;
    }


    /**
     * A new store gets the default record so that record 1 exists. On any failure recordStore is
     * null and the defaults stay in memory. Changes reach the store only through writeSaveRecord,
     * which closeSaveStore calls.
     */
    private static final void openSaveStore() {
        saveData = new byte[4];
        saveData[0] = -1;

        try {
            recordStore = RecordStore.openRecordStore("StressAttack", true);
            if (recordStore.getNumRecords() == 0) {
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


    /**
     * Returns null when the resource is missing or cannot be read.
     */
    public static final byte[] readResource(String name) {
        byte[] data = null;
        InputStream in = null;

        try {
            in = GameScreen2.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            for (int read = in.read(); read >= 0; read = in.read()) {
                out.write(read);
            }

            data = out.toByteArray();
        } catch (Exception e) {
        }

        try {
            in.close();
        } catch (Exception e) {
        }

        return data;
    }


    /**
     * Reads big-endian shorts. On a read error the partly filled array is returned.
     */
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


    /**
     * Repeats read until the array is full or the stream ends, since one read may return fewer
     * bytes.
     */
    public static final void readFully(byte[] data, InputStream in) {
        int i = 0;

        int len;
        try {
            do {
                len = in.read(data, i, data.length - i);
            } while ((i += len) < data.length && len != -1);
        } catch (Exception e) {
            return;
        }
    }


    /**
     * skip may skip less than asked, so it loops until the total is reached.
     */
    public static final void skipBytes(int skipCount, InputStream in) {
        try {
            long skipped = 0L;

            while ((skipped += in.skip(skipCount - skipped)) < skipCount) {
            }
        } catch (Exception e) {
        }
    }


    public static final InputStream openAsset(int index) {
        try {
            return GameScreen2.class.getResourceAsStream("/" + assetNames[index]);
        } catch (Exception e) {
            return null;
        }
    }


    public static final byte[] readAsset(int index) {
        return readResource("/" + assetNames[index]);
    }


    public static final Image loadImage(int index) {
        try {
            return Image.createImage("/" + assetNames[index]);
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Includes both ends. The >>> 1 clears the sign bit so the remainder is never negative;
     * randomRange(-64, 64) has 129 outcomes.
     */
    public static final int randomRange(int min, int max) {
        return (random.nextInt() >>> 1) % (max + 1 - min) + min;
    }


    /**
     * 32 sprite slots; the render lists are sized 46. tileSize is 16 until a map header sets it.
     */
    public static void initWorld() {
        tileMapId = -1;
        mapLayers = new Object[16];
        renderIndices = new int[46];
        renderTypes = new int[46];
        renderOrders = new int[46];
        spriteSheet = new byte[32];
        bufferF = new byte[32];
        spriteFrame = new int[32];
        spriteX = new int[32];
        spriteY = new int[32];
        bufferG = new byte[32];
        spriteFlags = new byte[32];
        spriteDepth = new int[32];
        spriteBoxes = new Object[32];

        for (int i = 0; i < 32; ++i) {
            spriteBoxes[i] = new int[4];
        }

        clampCameraToMap = true;
        tileSize = 16;
        spawnMinX = 0;
        spawnMaxX = 0;
        spawnMargin = 0;
        spawnMinY = 0;
        spawnMaxY = 0;
        spriteActionGroup = new byte[32];
        spriteActionBits = new int[32];
        patternFromParts = new int[96];
        patternToParts = new int[96];
        patternShiftX = new int[96];
        patternShiftY = new int[96];
        tracePoint = new int[2];
    }


    public static void deactivateAllSprites() {
        for (int i = 0; i < spriteFlags.length; ++i) {
            spriteFlags[i] = 0;
        }

    }


    public static void resetFlags(boolean clearAll) {
        int i;
        if (clearAll) {
            for (i = 0; i < objectFlags.length; ++i) {
                setObjectFlag(i, false);
            }
        } else {
            System.arraycopy(backupFlags, 0, objectFlags, 0, objectFlags.length);
        }

    }


    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }


    public static void setViewSize(int x, int y) {
        viewWidth = x;
        viewHeight = y;
    }


    public static void setBackColor(int value) {
        backColor = value;
    }


    public static void setSpawnMargin(int value) {
        spawnMargin = tilesToPixels(value);
    }


    public static void setSpawnRangeX(int first, int second) {
        spawnMinX = tilesToPixels(first);
        spawnMaxX = tilesToPixels(second);
    }


    public static void clearMapLayers() {
        for (int i = 0; i < 16; ++i) {
            mapLayers[i] = null;
        }

    }


    public static void resetState(boolean clearAll) {
        deactivateAllSprites();
        resetFlags(clearAll);
    }


    /**
     * Returns the first free slot, bound to the given sprite and with no animation yet, or -1 when
     * all are taken.
     */
    public static final int allocSlot(int index)
    {
        for (int i = 0; i < slotSprite.length; i++)
            if (slotSprite[i] == -1)
            {
                slotSprite[i] = (short)index;
                slotAnim[i] = -1;
                slotFrame[i] = 0;
                slotFrameDelay[i] = 0;
                slotDelayLeft[i] = 0;
                slotLoop[i] = false;
                return i;
            }

        return -1;
    }


    public static final void freeSlot(int slot)
    {
        slotSprite[slot] = -1;
    }


    /**
     * Restarts at frame 0. With delay 0 the slot stays on frame 0 until setSlotFrame moves it, as
     * the fall animations need.
     */
    public static final void initSlot(int slot, int animId, int frameDelay, boolean looping)
    {
        slotAnim[slot] = (short)animId;
        slotFrame[slot] = 0;
        slotFrameDelay[slot] = (byte)frameDelay;
        slotDelayLeft[slot] = (byte)frameDelay;
        slotLoop[slot] = looping;
        refreshSlot(slot);
    }


    /**
     * Advances the slot by one tick. A frame delay of d moves on every d ticks: 1 every tick, 2
     * every second tick. Delay 0 holds the current frame. A one-shot animation stops on its last
     * frame and sets the delay to 0, which isSlotActive reports as finished.
     */
    public static final void updateSlot(int slot)
    {
        if (slotAnim[slot] == -1)
            return;
        byte currentFrame = slotFrame[slot];
        short animStart = slotAnim[slot];
        byte frameDelay = slotFrameDelay[slot];
        int delayLeft = slotDelayLeft[slot] > 0 ? slotDelayLeft[slot] - 1 : slotDelayLeft[slot];
        // Also reached with delay 0: the frame is sent to the sprite again and nothing moves.
        if (delayLeft > 0 || frameDelay <= 0)
        {
            slotDelayLeft[slot] = (byte)delayLeft;
            slotFrame[slot] = currentFrame;
            refreshSlot(slot);
        }
        else
        {
            int nextFrame = (currentFrame + 1) % animTable[animStart - 1];
            if (nextFrame == 0 && !slotLoop[slot])
            {
                slotFrameDelay[slot] = 0;
            }
            else
            {
                slotDelayLeft[slot] = slotFrameDelay[slot];
                slotFrame[slot] = (byte)nextFrame;
                refreshSlot(slot);
            }
        }
    }


    public static final void setSlotLoop(int slot, boolean looping)
    {
        slotLoop[slot] = looping;
    }


    public static final int getSlotFrameDelay(int slot)
    {
        return slotFrameDelay[slot];
    }


    public static final void setSlotFrameDelay(int slot, int frameDelay)
    {
        slotFrameDelay[slot] = (byte)frameDelay;
        slotDelayLeft[slot] = (byte)frameDelay;
    }


    /**
     * False once a one-shot animation has ended, or for a slot started with delay 0.
     */
    public static final boolean isSlotActive(int slot)
    {
        if (slotAnim[slot] == -1)
            return false;
        return slotFrameDelay[slot] != 0;
    }


    public static final int getSlotFrame(int slot)
    {
        if (slotAnim[slot] == -1)
            return -1;
        return slotFrame[slot];
    }


    /**
     * Wraps the frame into range, so frame 6 of a 4-frame animation becomes 2.
     */
    public static final void setSlotFrame(int slot, int newFrame)
    {
        short animStart = slotAnim[slot];
        if (animStart == -1)
            return;
        slotFrame[slot] = (byte)(newFrame % animTable[animStart - 1]);
        refreshSlot(slot);
    }


    public static final int getSlotSpriteFrame(int slot)
    {
        short animStart = slotAnim[slot];
        if (animStart == -1)
            return -1;
        return animTable[slotAnim[slot] + slotFrame[slot]] & 0xFF;
    }


    public static final int getSlotAnim(int slot)
    {
        return slotAnim[slot];
    }


    /**
     * Copies the slot's current sprite frame into spriteFrame for its sprite.
     */
    public static final void refreshSlot(int slot)
    {
        int index = slotSprite[slot];
        int value = getSlotSpriteFrame(slot);
        if (spriteFrame[index] == value)
            return;
        spriteFrame[index] = value;
    }


    public static final boolean isReady()
    {
        return true;
    }


    private static void initItemList(int maxItems)
    {
        itemHeight = 11;
        listX = 0;
        listY = 0;
        listWidth = screenWidth;
        listHeight = screenHeight;
        itemCount = 0;
        itemIds = new int[maxItems];
        itemWidths = new int[maxItems];
        itemBadges = new int[maxItems];
        itemDataCount = 0;
        itemData = new Object[maxItems];
    }


    private static void updateMenu()
    {
        switch (listStyle)
        {
            case 0: // '\0'
                moveCursorByKey();
                break;

            case 1: // '\001'
                updateBob();
                break;
        }
    }


    private static void drawMenu()
    {
        switch (listStyle)
        {
            case 1: // '\001'
                drawSelectionBar();
                break;
        }
    }


    /**
     * Up and down wrap around the list; fire or either soft key selects.
     */
    private static void moveCursorByKey()
    {
        if (pressedKey == 1)
        {
            cursorIndex++;
            if (cursorIndex >= itemCount)
                cursorIndex = 0;
        }
        else if (pressedKey == 0)
        {
            cursorIndex--;
            if (cursorIndex < 0)
                cursorIndex = itemCount - 1;
        }
        else
        if (pressedKey == 4 || pressedKey == 17 || pressedKey == 18)
            handleSelectKey();
    }


    /**
     * Keeps the cursor in the middle of the visible window where possible. With 10 items and 4
     * visible, cursor 7 shows items 5-8 and cursor 9 shows items 6-9.
     */
    private static void computeVisibleRange()
    {
        visibleStart = 0;
        if (visibleCount < itemCount)
        {
            visibleStart = cursorIndex - (visibleCount >> 1);
            if (visibleStart < 0)
                visibleStart = 0;
            if (visibleStart + visibleCount > itemCount)
                visibleStart = itemCount - visibleCount;
        }
        visibleEnd = (visibleStart + visibleCount) - 1;
        if (visibleEnd >= itemCount)
        {
            visibleStart--;
            visibleEnd--;
        }
    }


    private static int computeCursorY()
    {
        computeVisibleRange();
        return itemsTop + (cursorIndex - visibleStart) * itemHeight;
    }


    private static final void drawItemList()
    {
        computeVisibleRange();
        int y = itemsTop;
        int x;
        if ((listAlign & 1) > 0)
            x = listX + (listWidth >> 1);
        else
            x = listX + ((listWidth - (maxItemWidth + 12 + 4)) >> 1);
        for (int i = visibleStart; i <= visibleEnd; i++)
        {
            int id = itemIds[i];
            if (itemBadges[i] > 0)
            {
                byte marker = itemBadges[i] != 1 ? (byte)9 : (byte)8;
                if ((listAlign & 1) > 0)
                {
                    int totalWidth = (itemWidths[i] + 5) + (marker != 8 ? noLabelWidth : yesLabelWidth);
                    if (listMode == 1)
                        drawScript((byte[])itemData[id], x - (totalWidth >> 1), y);
                    else
                        drawLineIndexed(x - (totalWidth >> 1), y, id);
                    drawLineIndexed((x - (totalWidth >> 1)) + (itemWidths[i] + 5), y, marker);
                } else
                {
                    if (listMode == 1)
                        drawScript((byte[])itemData[id], x, y);
                    else
                        drawLineIndexed(x, y, id);
                    drawLineIndexed(x + 5 + itemWidths[i], y, marker);
                }
            } else
            {
                int offset = 0;
                if ((listAlign & 1) > 0)
                    offset = -(itemWidths[i] >> 1);
                if (listMode == 1)
                    drawScript((byte[])itemData[id], x + offset, y);
                else
                    drawLineIndexed(x + offset, y, id);
            }
            y += itemHeight;
        }

        int arrowX = listWidth - 8 >> 1;
        if (visibleStart > 0)
            drawScrollArrow(arrowX, (itemsTop - 1) - 5, 0);
        if (visibleEnd < itemCount - 1)
            drawScrollArrow(arrowX, y + 1, 1);
    }


    private static final void handleSelectKey()
    {
        if (listMode == 1)
            selectLanguage();
        else
            handleScreenAction();
    }


    /**
     * Item ids are text line numbers: 12 new game, 13 language, 14 and 15 help pages, 16 exit, 20
     * continue or resume, 21 sound, 22 quit to the menu.
     */
    private static void handleScreenAction()
    {
        switch (itemIds[cursorIndex])
        {
            case 12:
                // With saved progress, starting anew has to be confirmed first.
                if (saveData[1] != -1)
                {
                    yesSelected = false;
                    startPopup(23, 24, screenWidth, popupMaxLines, 0, 2);
                    currentScreen = 4;
                    return;
                }
                startNewGame = true;
                break;

            case 13:
                openLanguageMenu(3);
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
                toggleSound();
                setItemBadgeAt(cursorIndex, soundEnabled ? 1 : 2);
                return;

            case 22:
                quitToMainMenu();
                // fall through

            default:
                return;
        }

        // Leaving the menu: back to the previous screen
        if (currentScreen == 3)
        {
            enterGame();
            return;
        }
        setKeyHoldEnabled(true);
        currentScreen = pausedState;
    }


    /**
     * The choice is kept in saveData[3], so the language menu is not offered again on later
     * starts.
     */
    private static void selectLanguage()
    {
        saveData[3] = (byte)cursorIndex;
        setLanguageIndex(cursorIndex);
        loadText("a");
        measureLabelWidths();
        if (screenAfterLanguage == 3)
        {
            openMainMenu(0);
            return;
        }
        openSoundQuestion();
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
        for (int i = 0; i < itemWidths.length; i++)
            itemWidths[i] = 0;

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


    /**
     * Mode 1 draws itemData byte texts indexed by item id; other modes draw text lines numbered by
     * item id. visibleCount is how many 11-pixel rows fit, and the rows are centred in the list
     * area.
     */
    private static void layoutItems(int mode)
    {
        int maxWidth = 0;
        for (int i = 0; i < itemCount; i++)
        {
            int w = mode != 1 ? measureLine(itemIds[i]) : measureBytes((byte[])itemData[itemIds[i]]);
            itemWidths[i] = w;

            if (itemBadges[i] > 0)
                w += Math.max(yesLabelWidth, noLabelWidth);

            maxWidth = Math.max(maxWidth, w);
        }

        maxItemWidth = maxWidth;
        visibleCount = Math.min(itemCount, listHeight / itemHeight);
        itemsTop = listY + ((listHeight - (visibleCount * itemHeight)) >> 1);
        listMode = mode;
    }


    private static void setListBounds(int boundsX, int boundsY, int w, int h)
    {
        listX = boundsX;
        listY = boundsY;
        listWidth = w;
        listHeight = h;
    }


    private static void drawBoxedMenu()
    {
        drawGraphics.setColor(0, 75, 141);
        drawGraphics.fillRect(0, listY, screenWidth, listHeight);
        drawMenu();
    }


    private static void drawScreenBackground()
    {
        drawGraphics.setColor(backgroundColor);
        drawGraphics.fillRect(0, 0, screenWidth, screenHeight);

        if (backgroundImage != null)
            drawGraphics.drawImage(backgroundImage, screenCenterX, screenCenterY, 3);
    }


    private static void clearBackgroundImage()
    {
        backgroundImage = null;
    }


    /**
     * Turning sound back on restarts the menu music only on the main menu.
     */
    private static void toggleSound()
    {
        if (soundEnabled)
        {
            soundEnabled = false;
            stopTrack();
        }
        else
        {
            soundEnabled = true;
            if (currentScreen == 3)
                playTrack(0);
        }
    }


    /**
     * The selection bar's half-height bobs between 0 and 5, one pixel a tick.
     */
    private static void updateBob()
    {
        bobTimer--;
        if (bobTimer <= 0)
        {
            bobTimer = 1;
            if (bobDirection < 0)
            {
                barHalfHeight--;
                if (barHalfHeight < 1)
                    bobDirection = 1;
            } else
            {
                barHalfHeight++;
                if (barHalfHeight >= 5)
                    bobDirection = -1;
            }
        }
        moveCursorByKey();
    }


    private static void drawSelectionBar()
    {
        int barY = computeCursorY();
        drawGraphics.setColor(160, 180, 240);
        drawGraphics.fillRect(0, (barY + 5) - barHalfHeight, screenWidth, (barHalfHeight << 1) + 1);
        drawItemList();
    }


    /**
     * Shows text lines firstLine up to endLine. placement 1 puts the box at the bottom and 0 in
     * the middle. The flags are listed at drawPopup.
     */
    private static void startPopup(int firstLine, int endLine, int outerWidth, int maxLines, int placement, int flags)
    {
        popupStartLine = firstLine;
        popupEndLine = endLine;
        popupWidth = outerWidth;
        popupVisibleLines = maxLines;
        popupFlags = flags;
        popupScroll = 0;
        popupPlacement = placement;
        popupBarValue = 0;
        popupDirty = true;
        popupScrollStep = 1;
    }


    /**
     * Returns false when the popup closes this tick. With buttons, left or right toggles the
     * choice, fire confirms it, and the soft keys pick yes (17) or no (18) directly. Without
     * buttons, fire or either soft key closes it.
     */
    private static final boolean updatePopupInput()
    {
        if (upHeld && popupScroll > 0)
        {
            popupScroll -= popupScrollStep;
            if (popupScroll < 0)
                popupScroll = 0;
            popupDirty = true;
        }
        else if (downHeld && popupHasMore)
        {
            popupScroll += popupScrollStep;
            popupDirty = true;
        }
        if ((popupFlags & 2) > 0)
        {
            if (leftHeld || rightHeld)
            {
                yesSelected = !yesSelected;
                popupDirty = true;
            }
            else
            {
                if (actionHeld)
                    return false;
                if (pressedKey == 17)
                {
                    yesSelected = true;
                    return false;
                }
                if (pressedKey == 18)
                {
                    yesSelected = false;
                    return false;
                }
            }
        }
        else
        if (actionHeld || pressedKey == 17 || pressedKey == 18)
            return false;
        return true;
    }


    // Flag bits: 2 = two-choice buttons, 4 = progress bar, 8 = image on top,
    // 16 = no background box, 32 = redraw only when marked dirty
    private static final void drawPopup()
    {
        if ((popupFlags & 32) > 0 && !popupDirty)
            return;
        boolean hasScroll = false;
        // The text width leaves 10 pixels on each side and 8 for the scroll arrows, so a 128-wide
        // popup has 100 for text.
        int textW = popupWidth - 20 - 8;
        int textH = measureText(textW, lineStarts[popupStartLine], lineStarts[popupEndLine], 0);
        int textBlockH = popupVisibleLines * 10;
        if (textH > textBlockH)
        {
            hasScroll = true;
        } else
        {
            textBlockH = textH;
        }
        textBlockH += 10;
        if ((popupFlags & 6) > 0)
            textBlockH += 20;
        if ((popupFlags & 8) > 0)
            textBlockH += popupImageHeight + 10;
        int popupW = textW;
        int popupH = textBlockH;
        popupW += 20;
        if (hasScroll)
            popupW += 8;
        // The layout assumes a 128 by 128 screen.
        int popupX = (128 - popupW) >> 1;
        int popupY;
        if (popupPlacement == 1)
            popupY = 128 - popupH;
        else
            popupY = (128 - popupH) >> 1;
        if ((popupFlags & 16) == 0)
        {
            drawGraphics.setColor(0, 75, 141);
            drawGraphics.fillRect(0, popupY, screenWidth, popupH);
        }
        if ((popupFlags & 8) > 0)
        {
            popupY += 10;
            drawImageFrame(popupImage, (screenWidth - popupImageWidth) >> 1, popupY, popupImageFrame, popupImageWidth, popupImageHeight);
            popupY += popupImageHeight;
            popupH -= popupImageHeight + 10;
        }
        int boxW = popupW - 20;
        if (hasScroll)
            boxW -= 8;
        int boxH = popupH - 20;
        if ((popupFlags & 6) > 0)
            boxH -= 20;
        int boxX = popupX + 10;
        int boxY = popupY + 10;
        // The box is 10 taller than boxH so the last line's height fits. A false return means more
        // text lies below.
        popupHasMore = !drawTextBox(boxX, boxY, boxW, boxH + 10, lineStarts[popupStartLine], lineStarts[popupEndLine], popupScroll);
        if (hasScroll)
        {
            int arrowX = boxX + (boxW + 4);
            if (popupScroll > 0)
                drawScrollArrow(arrowX, boxY - 2, 0);
            if (popupHasMore)
                drawScrollArrow(arrowX, (boxY + boxH) - 2, 1);
        }
        int barY = boxY + (boxH + 10);
        if ((popupFlags & 2) > 0)
            drawPopupButtons(boxW, barY);
        else
        if ((popupFlags & 4) > 0)
            drawPopupBar(boxX, barY, boxW, popupBarValue, popupBarMax);
        popupDirty = false;
    }


    /**
     * The fill is barValue / barMax of w - 3 pixels, so value 2 of 4 in a 68-wide bar fills 32.
     * barMax must not be 0.
     */
    private static void drawPopupBar(int x, int y, int w, int barValue, int barMax)
    {
        drawGraphics.setColor(0);
        drawGraphics.fillRect(x, y, w, 6);
        drawGraphics.setColor(16777215);
        drawGraphics.drawRect(x, y, w, 6);
        drawGraphics.setColor(16776960);
        drawGraphics.fillRect(x + 2, y + 2, (barValue * (w - 3)) / barMax, 3);
    }


    private static void drawPopupButtons(int w, int y)
    {
        int x = (screenWidth - w) >> 1;
        if (!yesSelected)
            x += w >> 1;
        drawGraphics.setColor(160, 180, 240);
        drawGraphics.fillRect(x, y, w >> 1, 10);
        drawLineIndexed((screenWidth - (w >> 1)) - yesLabelWidth >> 1, y, 8);
        drawLineIndexed((screenWidth + (w >> 1)) - noLabelWidth >> 1, y, 9);
    }


    /**
     * Both arrows share one image, the down arrow 4 pixels lower; the 8 by 5 clip shows one of
     * them.
     */
    private static final void drawScrollArrow(int x, int y, int direction)
    {
        drawGraphics.setClip(x, y, 8, 5);
        drawGraphics.drawImage(scrollArrowImage, x, y - (direction != 0 ? 4 : 0), 20);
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


    /**
     * Grows by half, so 8 becomes 12; null starts at 16.
     */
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


    /**
     * Widths of 0 or less are measured once and cached: a gap is 5 pixels and a text item the
     * width of its line.
     */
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


    public static final void startBootScreen()
    {
        currentScreen = 0;
    }


    /**
     * Music is paused and resumed only on screens 3, 4, 5 and 23; during play nothing restarts on
     * resume.
     */
    private static void setMenuMusic(boolean resume)
    {
        if (currentScreen == 3
            || currentScreen == 5
            || currentScreen == 23
            || currentScreen == 4)
        {
            if (resume)
            {
                if (soundEnabled)
                    playTrack(0);
            }
            else
            {
                stopTrack();
            }
        }
    }


    /**
     * 0 hides, anything else shows. Hiding during play opens the pause menu first, so showing
     * returns to that menu. suspendedScreen 6 means there is nothing to restore.
     */
    public static synchronized void suspendOrResume(byte resumeFlag)
    {
        if (resumeFlag == 0)
        {
            if (currentScreen == 7)
                openPauseMenu();
            setMenuMusic(false);
            suspendedScreen = currentScreen;
            currentScreen = 6;
        }
        else
        {
            if (suspendedScreen == 6)
                return;
            currentScreen = suspendedScreen;
            suspendedScreen = 6;
            setMenuMusic(true);
        }
    }


    /**
     * Runs once per tick for the current screen. Screens without a case, such as 6, stand still.
     */
    public static final void updateScreen()
    {
        readKeys();
        switch (currentScreen)
        {
            case 0: // '\0'
                startSplash();
                break;

            case 1: // '\001'
                updateSequence();
                break;

            case 2:
                checkSoundDone();
                break;

            case 3: // '\003'
                updateMainMenu();
                break;

            case 4: // '\004'
                updateNewGameQuestion();
                break;

            case 5:
                updateInfoPopup();
                break;

            case 7:
                updateFrame();
                break;

            case 8:
                updatePauseMenu();
                break;

            case 9:
                advanceScene();
                break;

            case 10:
                tickOutro();
                break;

            case 11:
                startStageLoad();
                break;

            case 12:
                startConfirmedNewGame();
                break;

            case 13:
                startBootLoading();
                break;

            case 14:
                growWipe();
                break;

            case 15:
                updateEndingText();
                break;

            case 18:
                updateWipeOut();
                break;

            case 20:
                updateLanguageMenu();
                break;
        }
    }


    public static final synchronized void paintScreen(Graphics g)
    {
        drawGraphics = g;
        switch (currentScreen)
        {
            case 0: // '\0'
                drawScreenBackground();
                break;

            case 1: // '\001'
                drawSequence();
                break;

            case 2:
                refreshView();
                break;

            case 3: // '\003'
                drawMenuScreen();
                break;

            case 4: // '\004'
                refreshView();
                break;

            case 5: // '\005'
                drawPopup();
                break;

            case 7:
                drawPlayScreen();
                break;

            case 8:
                drawPauseMenu();
                break;

            case 9:
                drawSceneProgress();
                break;

            case 10:
                drawOutro();
                break;

            case 11:
                drawStageLoad();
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
                drawEndingText();
                break;

            case 18:
                drawWipeFinal();
                break;

            case 20:
                drawMenuScreen();
                break;
        }
        drawGraphics = null;
    }


    /**
     * Builds this tick's direction and fire flags. A vertical key counts as held from its second
     * tick. A horizontal hold counts here only together with a vertical one, making a diagonal.
     * The first tick of any key, and straight holds, arrive through pressedKey.
     */
    private static void readKeys()
    {
        actionHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        if (isKeyHeld(0))
        {
            upHeld = true;
        } else
        if (isKeyHeld(1))
        {
            downHeld = true;
        }
        if (upHeld || downHeld)
        {
            if (isKeyHeld(2))
                leftHeld = true;
            else
            if (isKeyHeld(3))
                rightHeld = true;
        }
        // The current game action, including diagonals, also sets the direction flags
        switch (pressedKey)
        {
            case 0: // '\0'
                upHeld = true;
                break;

            case 1: // '\001'
                downHeld = true;
                break;

            case 2: // '\002'
                leftHeld = true;
                break;

            case 3: // '\003'
                rightHeld = true;
                break;

            case 4: // '\004'
                actionHeld = true;
                break;

            case 5: // '\005'
                leftHeld = true;
                upHeld = true;
                break;

            case 7:
                rightHeld = true;
                upHeld = true;
                break;

            case 11:
                leftHeld = true;
                downHeld = true;
                break;

            case 13:
                rightHeld = true;
                downHeld = true;
                break;

            case 14:
            case 15:
            case 16:
                break;
        }
    }


    /**
     * With hold tracking on, only the first tick of a press counts, so holding a key does not fire
     * again on every tick.
     */
    private static boolean isAnyKeyPressed()
    {
        if (keyHoldEnabled)
        {
            return pressedKey != 20 && getKeyState(pressedKey) == 1;
        }

        return pressedKey != 20;
    }

  
  /**
   * The bit values 1, 2, 4, 8 and 16 stand for up, down, left, right and fire. True only on the
   * first tick of a press.
   */
  private static boolean wasKeyPressed(int keyBit)
  {
    if (keyBit == 1) {
      return getKeyState(0) == 1;
    }
    if (keyBit == 2) {
      return getKeyState(1) == 1;
    }
    if (keyBit == 4) {
      return getKeyState(2) == 1;
    }
    if (keyBit == 8) {
      return getKeyState(3) == 1;
    }
    if (keyBit == 16) {
      return getKeyState(4) == 1;
    }
    return false;
  }

  
    private static void startSplash() {
        screenWidth = 128;
        screenHeight = 128;
        screenCenterX = screenWidth >> 1;
        screenCenterY = screenHeight >> 1;
        // First run: every byte after the marker is set to unset.
        if (saveData[0] == -1) {
            for (int i = 1; i < saveData.length; ++i) {
                saveData[i] = -1;
            }

            saveData[0] = 1;
        }

        if (saveData[3] != -1) {
            setLanguageIndex(saveData[3]);
        }

        if (languageCodes != null && languageCodes.length > 1 && saveData[3] == -1) {
            sequenceNext = 20;
        } else {
            sequenceNext = 2;
        }

        startSequence(splashImages, splashColors, null, 0, 24);
    }


    /**
     * Language names are encoded once and listed as byte texts, mode 1.
     */
    private static void openLanguageMenu(int nextScreen) {
        screenAfterLanguage = nextScreen;
        if (!menuBuilt) {
            languageNameGlyphs = new Object[languageNames.length];

            for (int i = 0; i < languageNames.length; ++i) {
                languageNameGlyphs[i] = encodeText(languageNames[i]);
            }

            menuBuilt = true;
        }

        backgroundColor = 0;
        setListBounds(0, scaleYValue(55), screenWidth, screenHeight - scaleYValue(55));
        clearItems();

        for (int i = 0; i < languageNameGlyphs.length; ++i) {
            addItemData((byte[]) languageNameGlyphs[i]);
            addItem(i);
        }

        layoutItems(1);
        resetCursor();
        currentScreen = 20;
    }


    private static void updateLanguageMenu() {
        updateMenu();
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
        applySequenceColor();
        backgroundImage = loadImage(sequenceImages[0]);
        currentScreen = 1;
    }


    /**
     * Each image shows for sequenceDuration ticks, so 24 is three seconds. With captions, only
     * soft key 18 skips.
     */
    private static void updateSequence() {
        ++sequenceTimer;
        boolean skip = isAnyKeyPressed();
        if (sequenceCaptions != null) {
            skip = skip && pressedKey == 18;
            // the first skip only jumps to the point where the caption appears
            if (sequenceTimer < sequenceDuration >> 1 && skip) {
                skip = false;
                sequenceTimer = sequenceDuration >> 1;
            }
        }

        // Captions come in pairs per image: image i shows lines captions[2i] to captions[2i+1].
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
            applySequenceColor();
            backgroundImage = loadImage(sequenceImages[sequenceIndex]);
            sequenceTimer = 0;
        } else {
            finishSequence();
        }
    }


    private static void finishSequence() {
        if (sequenceNext == 11) {
            stopTrack();
            currentScreen = 11;
        } else {
            loadMenuAssets();
            if (sequenceNext == 20) {
                openLanguageMenu(2);
            } else if (sequenceNext == 2) {
                loadText("a");
                openSoundQuestion();
            }
        }
    }


    private static void measureLabelWidths() {
        noLabelWidth = measureLine(9);
        yesLabelWidth = measureLine(8);
        playerLabelWidth = measureLine(10);
        enemyLabelWidth = measureLine(11);
    }


    private static void loadMenuAssets() {
        popupMaxLines = (screenHeight - scaleYValue(40)) / 10;
        loadSprite((byte) 6);
        setBanks((byte) 6, (byte) 0);
        backgroundImage = loadImage(20);
        backgroundColor = 0;
        scrollArrowImage = loadImage(21);
        initItemList(16);
    }


    private static void applySequenceColor() {
        if (sequenceColors != null) {
            backgroundColor = sequenceColors[sequenceIndex];
        } else {
            backgroundColor = 0;
        }
    }


    private static void drawSequence() {
        drawScreenBackground();
        if (sequenceCaptions != null && sequenceTimer >= sequenceDuration >> 1) {
            drawPopup();
        }
    }


    private static void openSoundQuestion() {
        measureLabelWidths();
        yesSelected = true;
        startPopup(19, 20, Math.min(screenWidth, measureLine(19) + 40), popupMaxLines, 1, 2);
        currentScreen = 2;
    }


    private static void checkSoundDone() {
        if (!updatePopupInput()) {
            soundEnabled = yesSelected;
            currentScreen = 13;
        }
    }


    private static void refreshView() {
        drawScreenBackground();
        drawPopup();
    }


    private static void startBootLoading() {
        startScene(bootCommands, false, 1, 16);
    }


    private static void openMainMenu(int index) {
        setKeyHoldEnabled(false);
        int top = scaleYValue(55);
        setListBounds(0, top, screenWidth, screenHeight - top);
        clearItems();
        if (saveData[1] != -1) {
            addItem(20);
        }

        addItem(12);
        addItem(21);
        addItem(14);
        addItem(15);
        if (languageCodes != null && languageCodes.length > 1) {
            addItem(13);
        }

        addItem(16);
        setItemBadge(21, soundEnabled ? 1 : 2);
        layoutItems(0);
        resetCursor();
        cursorIndex = index;
        playTrack(0);
        currentScreen = 3;
    }


    private static void resetCursor() {
        cursorIndex = 0;
        listAlign = 1;
        listStyle = 1;
    }


    private static void updateMainMenu() {
        updateMenu();
    }


    private static void drawMenuScreen() {
        drawScreenBackground();
        drawMenu();
    }


    private static void updateNewGameQuestion() {
        if (!updatePopupInput()) {
            if (!yesSelected) {
                currentScreen = 3;
            } else {
                currentScreen = 12;
            }
        }
    }


    private static void startConfirmedNewGame() {
        startNewGame = yesSelected;
        enterGame();
    }


    /**
     * A new game first plays the intro sequence, which waits for its music (flag 1) and keeps the
     * last image (flag 2). Continuing goes straight to loading the stage.
     */
    private static void enterGame() {
        clearBackgroundImage();
        if (startNewGame) {
            switchTrack(1);
            sequenceNext = 11;
            startSequence(introImages, null, introCaptions, 3, 49);
        } else {
            stopTrack();
            backgroundImage = loadImage(24);
            currentScreen = 11;
        }
    }


    private static void updateInfoPopup() {
        if (!updatePopupInput()) {
            loadText("a");
            currentScreen = 3;
        }
    }


    private static void initGameData() {
        initWorld();
        loadTileMap(0);
        initAnimSlots(46);
        initEntities();
        initCameraSlots();
        initCommands();
        pendingObjects = new int[50];
        pendingDelays = new int[50];
        groupCounts = new int[10];
    }


    /**
     * Track 0 loops and is the menu music. Track 5, set to loop below, plays during a strike until
     * updateStrike stops it.
     */
    private static void loadSoundsFirstPart() {
        loadPlayer(0);
        loopFlags[0] = true;
        loadPlayer(1);
        loadPlayer(2);
        loadPlayer(3);
        loadPlayer(8);
        loadPlayer(8);
    }


    private static void loadSoundsSecondPart() {
        loadPlayer(4);
        loadPlayer(-1);
        loadPlayer(-1);
        loadPlayer(-1);
        loadPlayer(4);
        loadPlayer(5);
        loopFlags[5] = true;
    }


    private static void loadSoundsLastPart() {
        loadPlayer(-1);
        loadPlayer(6);
        loadPlayer(7);
        loadPlayer(6);
        loadPlayer(-1);
    }


    private static void finishBootLoading() {
        openMainMenu(0);
    }


    /**
     * Starting anew forgets saved progress; continuing resumes at saveData[2].
     */
    private static void selectStartStage() {
        stageIndex = 0;
        if (startNewGame) {
            saveData[1] = -1;
        } else if (saveData[1] != -1) {
            stageIndex = saveData[2];
        }

        System.gc();
    }


    /**
     * The viewport is the screen, capped at one map block; with a 128-pixel screen and 256-pixel
     * blocks it is the whole screen. Layer 1 holds the stage image repeated across.
     */
    private static void setupStageBackground() {
        int[] data = (int[]) stageBackgrounds[stageIndex];
        worldTop = 0;
        viewportWidth = Math.min(screenWidth, mapBlockSize);
        viewportHeight = Math.min(screenHeight, mapBlockSize - worldTop);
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
        setViewSize(viewportWidth, viewportHeight);
        setView(viewportX, viewportY);
        loadLevel(stageIndex);
        setBackColor(12439247);
        freeAnimSlots();
        resetEntities();
        resetState(true);

        int index;
        for (index = 0; index < pendingObjects.length; ++index) {
            pendingObjects[index] = -1;
        }

        for (index = 0; index < groupCounts.length; ++index) {
            groupCounts[index] = 0;
        }

        currentGroup = 0;
        index = findSectionEnd(0);
        rangeStart = 0;
        rangeEnd = objectTileX[index] & 255;
        countSectionTargets(rangeStart, rangeEnd);
        stageCleared = false;
        sectionIndex = 0;
        skipEmptyGroups();

        // The camera starts on the first player-start object, 160 world units above it, matching
        // the offset the camera slot later keeps.
        for (index = 0; index < objectTypes.length; ++index) {
            if (objectTypes[index] == 1) {
                setCameraTarget(tileToWorld(objectTileX[index] & 255),
                        tileToWorld(objectTileY[index] & 255) - 160);
                break;
            }
        }

        for (index = 0; index < gridSlotStates.length; ++index) {
            gridSlotStates[index] = 0;
        }

        setSpawnMargin(2);
        setSpawnRangeX(rangeStart, rangeEnd + 1);
        spawnObjectsInView();
    }


    /**
     * Counts the counted enemy objects in tile columns min..max into remainingTargets. Those
     * without key 4 are also counted into their wave group.
     */
    private static void countSectionTargets(int min, int max) {
        int items = 0;

        for (int slot = 0; slot < objectTypes.length; ++slot) {
            for (int index = 0; index < countedTypes.length; ++index) {
                if (countedTypes[index] == objectTypes[slot] && (objectTileX[slot] & 255) >= min &&
                        (objectTileX[slot] & 255) <= max) {
                    ++items;
                    if (getObjectProperty(slot, 4) == 256) {
                        int group = getObjectProperty(slot, 1);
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


    // Returns the object that closes section k: the k-th section-end marker (object type 0), or -1
    private static int findSectionEnd(int section) {
        for (int index = 0; index < objectTypes.length; ++index) {
            if (objectTypes[index] == 0 && section-- == 0) {
                return index;
            }
        }

        return -1;
    }


    // Skips the wave groups with no enemy left; once no target is left, opens the next section or ends the level
    private static void skipEmptyGroups() {
        while (remainingTargets <= 0 && !stageCleared) {
            int index = findSectionEnd(++sectionIndex);
            if (index < 0) {
                stageCleared = true;
                stageClearDelay = 16;
                showArrow = false;
                break;
            }

            // Sections follow each other: the new one starts right after the old end column.
            rangeStart = rangeEnd + 1;
            rangeEnd = objectTileX[index] & 255;
            for (index = 0; index < groupCounts.length; ++index) {
                groupCounts[index] = 0;
            }

            currentGroup = 0;
            countSectionTargets(rangeStart, rangeEnd);
            setSpawnRangeX(rangeStart, rangeEnd + 1);
            showArrow = true;
            arrowVisible = true;
            arrowTimer = 4;
        }

        // Group 9 is the last one and is never skipped past, even when empty.
        while (currentGroup < 9 && groupCounts[currentGroup] <= 0) {
            ++currentGroup;
        }
    }


    // Opens the stage's message popup once its delay has run out
    private static void openStageMessage() {
        setKeyHoldEnabled(false);
        startPopup(stageTutorials[stageIndex * 4], stageTutorials[stageIndex * 4 + 1], screenWidth - 6, popupMaxLines, 0, 0);
    }


    private static void beginPlay() {
        setKeyHoldEnabled(true);
        currentScreen = 7;
    }


    /**
     * Runs one command per tick so the progress bar can be drawn between steps. The last command
     * of each list must leave screen 9, as 104 and 108 do; otherwise the next tick would read past
     * the list.
     */
    private static void startScene(int[] commandList, boolean holdLast, int popupPosition, int flags) {
        commandIndex = 0;
        sceneCommands = commandList;
        lastCommand = commandList.length - 1;
        holdLastCommand = holdLast;
        popupBarMax = lastCommand;
        startPopup(24, 25, 96, 10, popupPosition, 4 | flags);
        currentScreen = 9;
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
        int command = sceneCommands[commandIndex];
        // commands below 100 load a sprite bank, the others run a setup step
        if (command < 100) {
            loadSprite((byte) command);
            if (loadSpriteData((byte) command)) {
                // Frame 132 of bank 0 holds the carry path as a line command: code, colour, point
                // count, then packed points with x in the high byte and a signed y in the low
                // byte. Points are stored last first and turned from pixels into world units.
                // Carrying uses entries up to 4, so the line needs at least 5 points.
                if (command == 0 && carryOffsetX == null) {
                    SpriteData data = spriteBanks[0];
                    int pos = data.frameStarts[132];
                    short[] values = data.frameCommands;
                    pos += 2;
                    short count = values[pos++];
                    carryOffsetX = new int[count];
                    carryOffsetZ = new int[count];

                    for (int index = count - 1; index >= 0; --index) {
                        carryOffsetX[index] = unscaleToZoom(values[pos] >> 8);
                        int low = values[pos] & 255;
                        if (low > 127) {
                            low -= 256;
                        }

                        carryOffsetZ[index] = unscaleToZoom(low);
                        ++pos;
                    }
                } else if (command == 1 && !linksApplied) {
                    buildFrameSwaps(1, 1, frameLinks);
                    linksApplied = true;
                }
            }
        } else {
            switch (command) {
                case 100:
                    initGameData();
                    break;
                case 101:
                    loadSoundsFirstPart();
                    break;
                case 102:
                    loadSoundsSecondPart();
                    break;
                case 103:
                    loadSoundsLastPart();
                    break;
                case 104:
                    finishBootLoading();
                    break;
                case 105:
                    selectStartStage();
                    break;
                case 106:
                    setupStageBackground();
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


    private static void drawSceneProgress() {
        popupBarValue = commandIndex;
        popupBarMax = lastCommand;
        drawPopup();
    }


    /**
     * Fills swap entries of one group from frame pairs, pair k becoming entry k. The first command
     * of each listed frame must be a DRAW_PART. Its part word gives the part to match, and its
     * packed offset gives the base position.
     */
    private static void buildFrameSwaps(int spriteBank, int swapGroup, int[] framePairs) {
        for (int row = 0; row < framePairs.length; row += 2) {
            SpriteData data = spriteBanks[spriteBank];
            short[] cmd = data.frameCommands;
            int pos = data.frameStarts[framePairs[row]];
            ++pos;
            int matchId = cmd[pos] & 8191;
            short value = cmd[pos + 1];
            int shiftY = value & 255;
            int shiftX = value >> 8;
            if (shiftY > 127) {
                shiftY -= 256;
            }

            int replaceId;
            // a negative entry is a direct frame value, otherwise it names a second frame
            if (framePairs[row + 1] < 0) {
                // A negative value keeps only its low 13 bits: -1 becomes 8191. drawPartCommand
                // treats 4096 or more as hidden, so the part disappears. The shift then stays the
                // source frame's own offset.
                replaceId = framePairs[row + 1] & 8191;
            } else {
                int pos2 = data.frameStarts[framePairs[row + 1]];
                ++pos2;
                replaceId = cmd[pos2] & 8191;
                short value2 = cmd[pos2 + 1];
                int endY = value2 & 255;
                int endDiff = value2 >> 8;
                if (endY > 127) {
                    endY -= 256;
                }

                // With a second frame, the shift is the offset difference, so the swapped part
                // lands where that frame draws its part. Offsets with x 3 and x 7 give shiftX 4.
                shiftX = endDiff - shiftX;
                shiftY = endY - shiftY;
            }

            setActionPatternEntry(swapGroup, row >> 1, matchId, replaceId, shiftX, shiftY);
        }

    }


    private static void openPauseMenu() {
        setKeyHoldEnabled(false);
        int height = Math.min(itemHeight * 3, screenHeight);
        setListBounds(0, screenHeight - height >> 1, screenWidth, height);
        clearItems();
        addItem(20);
        addItem(21);
        addItem(22);
        // Index 1 is item 21, the sound item, given the order above.
        setItemBadgeAt(1, soundEnabled ? 1 : 2);
        layoutItems(0);
        cursorIndex = 0;
        listAlign = 1;
        listStyle = 1;
        pausedState = currentScreen;
        currentScreen = 8;
    }


    private static void updatePauseMenu() {
        updateMenu();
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
        drawBoxedMenu();
    }


    private static void quitToMainMenu() {
        if (pausedState != 19) {
            unloadLevel();
            backgroundImage = loadImage(20);
            openMainMenu(0);
        }
    }


    private static void unloadLevel() {
        clearMapLayers();
        clearAllLayers();
        for (int i = 0; i < levelCommands.length; ++i) {
            if (levelCommands[i] < 100) {
                unloadSprite(levelCommands[i]);
                clearSpriteData(levelCommands[i]);
            }
        }
        backgroundImage = null;
        System.gc();
    }


    /**
     * Draws black bars around a viewport smaller than the screen.
     */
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
        if (pressedKey != 17 && pressedKey != 18) {
            if (stageMessageActive) {
                if (stageMessageDelay <= 0) {
                    if (updatePopupInput()) {
                        return;
                    }

                    setKeyHoldEnabled(true);
                    stageMessageActive = false;
                } else {
                    --stageMessageDelay;
                    if (stageMessageDelay <= 0) {
                        openStageMessage();
                    }
                }
            }

            updateEntities();
            moveCameraSlots();
            tickHudTimers();
            pointCameraAtSlot(followSlot);
            spawnObjectsInView();

            int index;
            int group;
            for (index = 0; index < pendingObjects.length; ++index) {
                if (pendingObjects[index] >= 0) {
                    group = getObjectProperty(pendingObjects[index], 1);
                    if (group == 256) {
                        group = 0;
                    }

                    // A queued enemy waits until its group is current. Its delay counts down only
                    // while the current group has more than one enemy left, so the last of a group
                    // releases the next ones at once.
                    if (group <= currentGroup) {
                        if (pendingDelays[index] > 0 && groupCounts[currentGroup] > 1) {
                            --pendingDelays[index];
                        } else {
                            createEnemy(pendingObjects[index]);
                            pendingObjects[index] = -1;
                        }
                    }
                }
            }

            // After 16 ticks the win pose waits until the player is standing, carrying or riding.
            if (stageCleared) {
                if (stageClearDelay > 0) {
                    --stageClearDelay;
                } else if (entityState[0] == 0 || entityState[0] == 4 ||
                        entityState[0] == 11) {
                    dropCarried();
                    initSlot(entityAnimSlot[0], 343, 2, true);
                    actorCooldown[0] = 24;
                    entityState[0] = -1;
                    switchTrack(2);
                    spawnStageEndTimer();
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


    private static void initCameraSlots() {
        cameraSlotActor = new int[1];
        cameraSlotX = new int[1];
        cameraSlotY = new int[1];
        cameraSlotOffsetX = new int[1];
        cameraSlotOffsetY = new int[1];

        for (int index = 0; index < 1; ++index) {
            cameraSlotActor[0] = -1;
        }

    }


    private static void pointCameraAtSlot(int index) {
        if (index >= 0) {
            setCameraTarget(cameraSlotX[index], cameraSlotY[index]);
        }

    }


    private static void attachCameraSlot(int slot, int actor) {
        cameraSlotActor[slot] = actor;
        if (actor >= 0) {
            cameraSlotX[slot] = actorPosX[actor];
            cameraSlotY[slot] = posY[actor];
            cameraSlotOffsetY[slot] = cameraSlotOffsetX[slot] = 0;
        }

    }


    private static void moveCameraSlots() {
        for (int index = 0; index < cameraSlotActor.length; ++index) {
            if (cameraSlotActor[index] >= 0) {
                moveCameraSlot(index);
            }
        }

    }


    private static void moveCameraSlot(int slot) {
        int x = actorPosX[cameraSlotActor[slot]] + cameraSlotOffsetX[slot];
        int y = posY[cameraSlotActor[slot]] + cameraSlotOffsetY[slot];
        int halfView = viewWidth >> 1;
        // The view's left edge stays at or right of the smaller of its current position and the
        // section start, in pixels.
        int minX = Math.min(-scrollX, scaleToZoom(rangeStart << 6));
        if (scaleToZoom(x) - halfView < minX) {
            x = unscaleToZoom(minX + halfView);
        }

        // The right edge stays within the section's last column, rangeEnd + 1 tiles of 64 units
        // each.
        int maxX = scaleToZoom(rangeEnd + 1 << 6);
        if (scaleToZoom(x) + halfView > maxX) {
            x = unscaleToZoom(maxX - halfView);
        }

        int halfViewY = viewHeight >> 1;
        if (scaleToZoom(y) - halfViewY < worldTop) {
            y = unscaleToZoom(worldTop + halfViewY);
        }

        // move a quarter of the remaining distance each frame
        int steps = Math.max(Math.abs(x - cameraSlotX[slot]), Math.abs(y - cameraSlotY[slot])) >> 2;
        // Starting 200 units behind, the camera moves 50 units this tick and 37 the next.
        if (steps != 0) {
            traceLine(tracePoint, cameraSlotX[slot], cameraSlotY[slot], x, y, steps);
            cameraSlotX[slot] = tracePoint[0];
            cameraSlotY[slot] = tracePoint[1];
        }

    }


    private static final void drawPlayScreen() {
        renderWorld(drawGraphics);
        drawBars();
        drawUi();
        if (stageMessageActive && stageMessageDelay <= 0) {
            drawGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawPopup();
        }

    }


    private static void showEnemyBar(int index) {
        targetHealth = energy[index];
        targetMaxHealth = getParamValue(index, 1);
        targetBarTimer = 16;
    }


    /**
     * The enemy bar shows for 16 ticks after a hit, and the blink flips every 4 ticks.
     */
    private static void tickHudTimers() {
        targetBarTimer = Math.max(targetBarTimer - 1, 0);
        --blinkTimer;
        if (blinkTimer <= 0) {
            blinkTimer = 4;
            blinkOn = !blinkOn;
        }

    }


    /**
     * Escape bar 96 world units high (24 pixels with 16-pixel tiles), filled from the bottom to
     * escapeProgress percent.
     */
    private static void drawGauge(int x, int y) {
        int height = scaleToZoom(96);
        drawGraphics.setColor(0);
        drawGraphics.fillRect(x, y, 6, height);
        drawGraphics.setColor(255, 128, 0);
        int filled = escapeProgress * height / 100;
        drawGraphics.fillRect(x, y + height - filled, 6, filled);
        drawGraphics.setColor(16777215);
        drawGraphics.drawRect(x, y, 6, height);
    }


    private static void drawUi() {
        drawGraphics.translate(viewportX, viewportY);
        if (entityState[0] == 10) {
            drawGraphics.setClip(0, 0, viewportWidth, viewportHeight);
            // The gauge sits beside the grabbed player: 192 units to the right, or 224 to the left
            // when facing left.
            int dx = 192;
            if (getEntityFacing(0) == 1) {
                dx = -224;
            }

            drawGauge(scaleToZoom(actorPosX[0] + dx) + scrollX,
                    scaleToZoom(posY[0] - 128 - 32) + scrollY);
        }

        barColor = 16776960;
        resetCommands();
        addCommand(1, 10, playerLabelWidth);
        drawCommands(5, 3, 0);
        drawProgressBar(3, 15, viewportHalfWidth - 6, energy[0], 100);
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


  // Bordered bar filled to value/max of its inner width
  private static void drawProgressBar(int x, int y, int width, int value, int max)
  {
    drawGraphics.setColor(0);
    drawGraphics.fillRect(x, y, width, 6);
    drawGraphics.setColor(16777215);
    drawGraphics.drawRect(x, y, width, 6);
    drawGraphics.setColor(barColor);
    drawGraphics.fillRect(x + 2, y + 2, value * (width - 4) / max, 2);
  }


  private static void initEntities()
  {
    entityType = new byte[46];
    entityActive = new boolean[46];
    entitySpriteIndex = new byte[46];
    entitySwapGroup = new byte[46];
    entitySwapBits = new int[46];
    entityAnimSlot = new byte[46];
    entityState = new byte[46];
    entityAiState = new int[46];
    actorPosX = new int[46];
    posY = new int[46];
    posZ = new int[46];
    aiTargetX = new int[46];
    aiTargetY = new int[46];
    drawLayer = new int[46];
    entitySourceObject = new int[46];
    actorCooldown = new int[46];
    entityDefinition = new Object[46];
    entityParams = new Object[46];
    energy = new int[46];
    motionFlags = new int[46];
    speedX = new int[46];
    speedZ = new int[46];
    friction = new int[46];
    entityCounter = new int[46];
    entityAltCounter = new int[46];
    // several behaviour arrays share the same storage
    entityDelay = entityCounter;
    copiesLeft = entityCounter;
    projectileOwner = entityCounter;
    shotReady = entityAltCounter;
    explosionGeneration = entityCounter;
    blinkCountdown = entityCounter;
    resetEntities();
    gridSlotStates = new int[42];
    gridSlotX = new int[42];
    gridSlotY = new int[42];
    // Slots 2 to 41 form an 8 by 5 grid of tile positions, columns 0-7 on rows 11-15; slots 0 and
    // 1 stay unset.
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
    if(entitySpriteIndex[entity] >= 0)
    {
      deactivateSprite(entitySpriteIndex[entity]);
    }
    if(entityAnimSlot[entity] >= 0)
    {
      freeSlot(entityAnimSlot[entity]);
    }
    entityType[entity] = -1;
  }


  public static void spawnObject(int objectIndex, int tileX, int tileY)
  {
    switch(objectTypes[objectIndex])
    {
      case 1:
        initPlayer(objectIndex, tileX, tileY);
        return;
      case 2:
      case 3:
      case 4:
      case 5:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, OBJECT2_DEF, OBJECT2_PARAMS);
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
        setObjectFlag(objectIndex, true);
        return;
    }
  }


  // Spawns the enemy now, or queues it when properties 1/2 ask for a delay
  private static void spawnEnemyObject(int objectIndex)
  {
    // Enemies that carry key 4 skip the wave system and appear at once.
    if(getObjectProperty(objectIndex, 4) != 256)
    {
      createEnemy(objectIndex);
      return;
    }
    int groupIndex;
    if((groupIndex = getObjectProperty(objectIndex, 1)) == 256)
    {
      groupIndex = 0;
    }
    int delayValue;
    if((delayValue = getObjectProperty(objectIndex, 2)) == 256)
    {
      delayValue = 0;
    }
    if(groupIndex == 0 && delayValue == 0)
    {
      createEnemy(objectIndex);
      return;
    }
    setObjectFlag(objectIndex, true);
    for(int slot = 0; slot < pendingObjects.length; slot++)
    {
      if(pendingObjects[slot] == -1)
      {
        pendingObjects[slot] = objectIndex;
        // Each delay unit is 8 ticks, one second.
        pendingDelays[slot] = delayValue * 8;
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
        spawnHomingFlyer(objectIndex, tileX, tileY);
        return;
      case 11:
        {
          spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY11_DEF, ENEMY11_PARAMS_1);
          return;
        }
      case 12:
        spawnBombRobot(objectIndex, tileX, tileY);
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
        spawnShooterRobot(objectIndex, tileX, tileY, ENEMY20_PARAMS_1);
        return;
      case 21:
        spawnMountedRobot(objectIndex, tileX, tileY, ENEMY21_PARAMS_1);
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
        spawnShooterRobot(objectIndex, tileX, tileY, ENEMY20_PARAMS_2);
        return;
      case 34:
        spawnMountedRobot(objectIndex, tileX, tileY, ENEMY21_PARAMS_2);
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
        spawnShooterRobot(objectIndex, tileX, tileY, ENEMY20_PARAMS_3);
        return;
      case 47:
        spawnMountedRobot(objectIndex, tileX, tileY, ENEMY21_PARAMS_3);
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
        spawnShooterRobot(objectIndex, tileX, tileY, ENEMY20_PARAMS_4);
        return;
      case 60:
        spawnMountedRobot(objectIndex, tileX, tileY, ENEMY21_PARAMS_4);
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


  /**
   * Animations advance before behaviours run, so checks such as frame 4 of an attack see this
   * tick's frame. Sprites are synced last.
   */
  private static void updateEntities()
  {
    for(int entity = 0; entity < 46; entity++)
    {
      if(entityType[entity] != -1 && entityActive[entity] && entityAnimSlot[entity] >= 0)
      {
        updateSlot(entityAnimSlot[entity]);
      }
    }
    for(int entity = 0; entity < 46; entity++)
    {
      if(entityType[entity] != -1 && entityActive[entity] && entityState[entity] >= 0)
      {
        runEntityBehavior(entity);
      }
    }
    for(int entity = 0; entity < 46; entity++)
    {
      if(entityType[entity] != -1 && entitySpriteIndex[entity] >= 0)
      {
        setSpriteAction(entitySpriteIndex[entity], entitySwapGroup[entity], entitySwapBits[entity]);
        syncEntitySprite(entity);
      }
    }
  }


  // Copies the entity position to its sprite; z lifts it on screen, y orders depth
  private static void syncEntitySprite(int entity)
  {
    byte sprite = entitySpriteIndex[entity];
    spriteX[sprite] = actorPosX[entity];
    spriteY[sprite] = posY[entity] + posZ[entity];
    // Multiplying by 4 leaves room for drawLayer 0-3 to order entities on the same lane, such as a
    // rider and the mount.
    spriteDepth[sprite] = (posY[entity] << 2) + drawLayer[entity];
  }


  /**
   * Player states: 0 standing, 1 jumping, 2 attacking, 3 picking up, 4 carrying, 5 throwing the
   * carried item, 6 hurt, 7 knocked down, 8 dying, 10 grabbed, 11 riding, 12 dismounting, 13
   * mounting, 14 holding an enemy, 15 hitting it, 44 throwing it. A negative state stops behaviour
   * updates. The other values are enemy and item behaviours.
   */
  private static void runEntityBehavior(int entity)
  {
    switch(entityState[entity])
    {
      case 0:
        updateStanding();
        return;
      case 1:
        updateJump();
        return;
      case 2:
        updateAttack();
        return;
      case 3:
        updatePickup();
        return;
      case 4:
        updateCarrying();
        return;
      case 5:
        updateThrowCarried();
        return;
      case 6:
        updateHurt();
        return;
      case 7:
        updateKnockedDown();
        return;
      case 8:
        updateDying();
        return;
      case 9:
        return;
      case 10:
        updateGrabbed();
        return;
      case 11:
        updateRiding();
        return;
      case 12:
        updateBehavior12();
        return;
      case 13:
        updateMounting();
        return;
      case 14:
        updateHolding();
        return;
      case 15:
        updateHoldHit();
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
        updateThrownItem(entity);
        return;
      case 23:
        updateDroppedCarried(entity);
        return;
      case 24:
        return;
      case 25:
        updateHitSpark(entity);
        return;
      case 26:
        updateRest(entity);
        return;
      case 31:
        updateApproach(entity);
        return;
      case 32:
        updateBombWait(entity);
        return;
      case 33:
        updateBombSplit(entity);
        return;
      case 34:
        updateBombFuse(entity);
        return;
      case 37:
        updateMissile(entity);
        return;
      case 38:
        updateBehavior38(entity);
        return;
      case 44:
        updateThrow();
        return;
      case 45:
        updateExplosion(entity);
        return;
      case 46:
        updateStageEndTimer(entity);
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
        updateHomingFlyer(entity);
        return;
      case 60:
        updateRobotAi(entity);
        return;
      case 61:
        updateDroppedMount(entity);
        return;
      case 62:
        updateBlinkOut(entity);
        return;
      case 64:
        updateDespawnCheck(entity);
        return;
      default:
        return;
    }
  }


  // Objects 20/33/46/59: the shooting robot of ENEMY20_DEF
  private static void spawnShooterRobot(int objectIndex, int tileX, int tileY, int[] params)
  {
    spawnStandardEnemy(objectIndex, tileX, tileY, ENEMY20_DEF, params);
  }


  // Objects 6-8 are pickups shown with frames 16-18, object 9 is a mount
  private static void spawnItemEntity(int objectIndex, int tileX, int tileY, int[] definition, int[] params)
  {
    int variant = objectTypes[objectIndex] - 6;
    if(variant == 3)
    {
      createEntityAtTile(objectIndex, tileX, tileY, OBJECT9_DEF, OBJECT9_PARAMS);
      return;
    }
    int slot = createEntityAtTile(objectIndex, tileX, tileY, definition, params);
    entityType[slot] += variant;
    spriteFrame[entitySpriteIndex[slot]] = definition[3] + variant;
  }


  // Object 13: a homing flyer, counted as a target
  private static void spawnSpecialEnemy(int objectIndex, int tileX, int tileY)
  {
    spawnHomingFlyer(objectIndex, tileX, tileY);
  }


  // Facing 1 draws the sprite unmirrored, any other value mirrored
  private static void setEntityFacing(int entity, int facing)
  {
    if(facing == 1)
    {
      setSpriteMirrored(entitySpriteIndex[entity], false);
      return;
    }
    setSpriteMirrored(entitySpriteIndex[entity], true);
  }


  private static int getEntityFacing(int entity)
  {
    if(isSpriteMirrored(entitySpriteIndex[entity]))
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


  private static void faceToward(int entity, int other)
  {
    if(actorPosX[entity] - actorPosX[other] >= 0)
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
    actorPosX[slot] = x;
    posY[slot] = y;
    posZ[slot] = 0;
    drawLayer[slot] = 0;
    entityParams[slot] = params;
    // definition[1] is the sprite bank, or -1 for none, as for the stage end timer. definition[2]
    // is the starting animation, or -1 to show definition[3] as a fixed frame.
    if(definition[1] >= 0)
    {
      entitySpriteIndex[slot] = (byte) addSprite(definition[1], 0, x, y, y);
      syncEntitySprite(slot);
      if(definition[2] >= 0)
      {
        entityAnimSlot[slot] = (byte) allocSlot(entitySpriteIndex[slot]);
        initSlot(entityAnimSlot[slot], definition[2], definition[3], true);
      }
      else
      {
        spriteFrame[entitySpriteIndex[slot]] = definition[3];
        entityAnimSlot[slot] = -1;
      }
      bufferF[entitySpriteIndex[slot]] = (byte) getParamValue(slot, 0);
    }
    else
    {
      entitySpriteIndex[slot] = -1;
      entityAnimSlot[slot] = -1;
    }
    entityState[slot] = (byte) definition[4];
    entitySourceObject[slot] = -1;
    actorCooldown[slot] = 0;
    entitySwapGroup[slot] = (byte) definition[6];
    entitySwapBits[slot] = definition[7];
    if(entitySpriteIndex[slot] >= 0)
    {
      setSpriteAction(entitySpriteIndex[slot], entitySwapGroup[slot], entitySwapBits[slot]);
    }
    // Energy starts at params[1], or 0 when there are no params.
    energy[slot] = getParamValue(slot, 1);
    if(entitySpriteIndex[slot] >= 0)
    {
      // On-screen test box in world units around the anchor: 240 wide, reaching 200 up.
      // setSpriteBox turns it into pixels.
      setSpriteBox(entitySpriteIndex[slot], -120, -200, 240, 240);
    }
    entityDefinition[slot] = definition;
    return slot;
  }


  // Places the entity at the bottom centre of the 64-unit tile
  private static int createEntityAtTile(int objectIndex, int tileX, int tileY, int[] definition, int[] params)
  {
    setObjectFlag(objectIndex, true);
    int slot = createEntity(tileX * 64 + 32, tileY * 64 + 64 - 1, definition, params);
    entitySourceObject[slot] = objectIndex;
    return slot;
  }


  // Keys 0-2 carry a value byte, other keys stand alone; 256 means not found
  private static int getObjectProperty(int objectIndex, int key)
  {
    byte[] properties;
    if((properties = getObjectData(objectIndex)) == null)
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
            // The value byte is signed, so values run -128..127. A key 1 group must be 0-9 to
            // index groupCounts.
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
    actorPosX[entity] += dx;
    setEntityAnimation(entity, getDefinitionValue(entity, 9), 1, true);
  }


  private static void moveEntityY(int entity, int dy)
  {
    posY[entity] += dy;
    setEntityAnimation(entity, getDefinitionValue(entity, 9), 1, true);
  }


  // Limits a horizontal step to the visible and scrollable area
  private static int clampMoveX(int entity, int dx)
  {
    if(dx < 0)
    {
      int min = Math.min(unscaleToZoom(-scrollX) + 128, rangeStart + 2 << 6);
      if(actorPosX[entity] + dx < min)
      {
        dx = min - actorPosX[entity];
      }
    }
    else if(dx > 0)
    {
      int maxTile = mapWidthBlocks << 4;
      if(rangeEnd + 1 < maxTile)
      {
        maxTile = rangeEnd;
      }
      int limit = maxTile - 2 << 64;
      if(actorPosX[entity] + dx >> 6 >= limit)
      {
        dx = -(actorPosX[entity] - (limit << 6));
      }
    }
    return dx;
  }


  // Keeps y between 704 and 1024
  private static int clampMoveY(int entity, int dy)
  {
    if(dy < 0)
    {
      if(dy + posY[entity] < 704)
      {
        return 704 - posY[entity];
      }
      return dy;
    }
    if(dy > 0)
    {
      if(dy + posY[entity] > 1024)
      {
        return 1024 - posY[entity];
      }
      return dy;
    }
    return 0;
  }


  // Keeps z at or below the ground
  private static int clampMoveZ(int entity, int dz)
  {
    if(posZ[entity] + dz > 0)
    {
      return -posZ[entity];
    }
    return dz;
  }


  private static void setEntityAnimation(int entity, int animation, int speed, boolean loop)
  {
    if(getSlotAnim(entityAnimSlot[entity]) != animation)
    {
      initSlot(entityAnimSlot[entity], animation, speed, loop);
      return;
    }
    if(speed != getSlotFrameDelay(entityAnimSlot[entity]))
    {
      setSlotFrameDelay(entityAnimSlot[entity], speed);
    }
  }


  /**
   * The +4 and the gravity of 8 per step shape the arc. With velocityZ -50 the height changes by
   * -46, -38, -30, -22, -14 and -6, peaking 156 units up before falling back and being stopped at
   * 0.
   */
  private static void setEntityMotion(int entity, int velocityX, int velocityZ, int frictionStep, int flags)
  {
    motionFlags[entity] = flags | 1;
    speedX[entity] = velocityX;
    speedZ[entity] = velocityZ + 4;
    friction[entity] = frictionStep;
  }


  /**
   * Two motion steps per tick, the second only while still moving.
   */
  private static void stepEntityMotion(int entity)
  {
    applyMotion(entity);
    if(motionFlags[entity] > 0)
    {
      applyMotion(entity);
    }
  }


   private static void applyMotion(int entity) {
      if (speedX[entity] != 0) {
         if ((motionFlags[entity] & 2) > 0) {
            // With flag bit 1 the move is kept inside clampMoveX's limits.
            actorPosX[entity] += clampMoveX(entity, speedX[entity]);
         } else {
            actorPosX[entity] += speedX[entity];
         }
         // friction only slows the entity while it touches the ground
         if (posZ[entity] == 0) {
            if (speedX[entity] > 0) {
               speedX[entity] = Math.max(speedX[entity] - friction[entity], 0);
            } else {
               speedX[entity] = Math.min(speedX[entity] + friction[entity], 0);
            }
         }
      }
      int deltaZ;
      if ((deltaZ = speedZ[entity]) > 0) {
         deltaZ = clampMoveZ(entity, deltaZ);
      }
      posZ[entity] += deltaZ;
      // bounce once with half the speed when landing
      if ((motionFlags[entity] & 4) > 0 && deltaZ < speedZ[entity]) {
         motionFlags[entity] &= ~4;
         speedZ[entity] = -(speedZ[entity] >> 1);
      }
      // Gravity of 8 per motion step.
      speedZ[entity] += 8;
      // Motion ends once the entity rests on the ground with no horizontal speed.
      if (deltaZ == 0 && speedX[entity] == 0) {
         motionFlags[entity] = 0;
      }
   }


   /**
    * Fall animation frames are set by hand: 4 on the ground, 1 and 2 while rising on the bounce, 3
    * otherwise. Returns false once motion has stopped.
    */
   private static boolean updateFall(int entity) {
      stepEntityMotion(entity);
      if (posZ[entity] == 0) {
         setSlotFrame(entityAnimSlot[entity], 4);
      } else if (speedZ[entity] < 0 && (motionFlags[entity] & 4) > 0) {
         if (getSlotFrame(entityAnimSlot[entity]) == 0) {
            setSlotFrame(entityAnimSlot[entity], 1);
         } else {
            setSlotFrame(entityAnimSlot[entity], 2);
         }
      } else {
         setSlotFrame(entityAnimSlot[entity], 3);
      }
      if (motionFlags[entity] == 0) {
         setSlotFrame(entityAnimSlot[entity], 4);
         return false;
      }
      return true;
   }


   /**
    * Side 1 pushes toward negative x. The fall animation runs at delay 0 so updateFall can choose
    * its frames.
    */
   private static void launchEntity(int entity, int side, int liftSpeed, int motionBits) {
      int pushX = 16;
      if (side == 1) {
         pushX = -16;
      }
      setEntityMotion(entity, pushX, liftSpeed, 1, motionBits);
      initSlot(entityAnimSlot[entity], getDefinitionValue(entity, 12), 0, false);
   }


   private static void addEnergy(int entity, int amount) {
      if (entity == 0 && energy[entity] == 100) {
         return;
      }
      energy[entity] = Math.max(0, energy[entity] + amount);
   }


   /**
    * The camera follows the player 160 units above its position, and the stage message opens after
    * 8 ticks.
    */
   private static void initPlayer(int startObject, int startTileX, int startTileY) {
      createEntityAtTile(startObject, startTileX, startTileY, playerSpawnData, playerSpawnFrames);
      companionEntity = createEntity(0, 0, companionSpawnData, null);
      drawLayer[0] = 1;
      drawLayer[companionEntity] = 3;
      setEntityFacing(0, 2);
      attackRange = 64;
      showArrow = false;
      startStageMessage(8);
      attachCameraSlot(0, 0);
      cameraSlotOffsetY[0] = -160;
      pointCameraAtSlot(0);
      followSlot = 0;
   }


   private static void addSpecial(int amount) {
      specialMeter = Math.max(0, Math.min(specialMeter + amount, 100));
   }


   /**
    * Checks run in priority order: combos, diagonals, single directions, then fire. With nothing
    * pressed, idle animation 13 plays once and 343 loops after it.
    */
   private static void updateStanding() {
      updateKeys();
      int key;
      if ((key = findComboMove()) == 128 && isMoveUnlocked(key)) {
         clearKeyBuffer();
         punchCount = 0;
         performAttack(4);
         return;
      }
      if (key == 256) {
         clearKeyBuffer();
         startJump();
         return;
      }
      int speed = getDefinitionValue(0, 10);
      if (upHeld && rightHeld) {
         setEntityFacing(0, 2);
         startJump();
         return;
      }
      if (upHeld && leftHeld) {
         setEntityFacing(0, 1);
         startJump();
         return;
      }
      if (downHeld && rightHeld) {
         // Down with a side key gives the 128 attack once it is unlocked, and a plain walk before
         // that.
         if (isMoveUnlocked(128)) {
            setEntityFacing(0, 2);
            punchCount = 0;
            performAttack(4);
            return;
         }
         walkRight(speed);
         return;
      }
      if (downHeld && leftHeld) {
         if (isMoveUnlocked(128)) {
            setEntityFacing(0, 1);
            punchCount = 0;
            performAttack(4);
            return;
         }
         walkLeft(speed);
         return;
      }
      if (downHeld) {
         walkVertical(speed);
         return;
      }
      if (upHeld) {
         walkVertical(-speed);
         return;
      }
      if (leftHeld) {
         walkLeft(speed);
         return;
      }
      if (rightHeld) {
         walkRight(speed);
         return;
      }
      if (actionHeld && wasKeyPressed(16)) {
         startAttack();
         return;
      }
      if (getSlotAnim(entityAnimSlot[0]) == 13) {
         if (!isSlotActive(entityAnimSlot[0])) {
            initSlot(entityAnimSlot[0], 343, 1, true);
            return;
         }
      } else if (getSlotAnim(entityAnimSlot[0]) != 343) {
         initSlot(entityAnimSlot[0], 13, 1, false);
      }
   }


   /**
    * The first press only turns the player; walking starts on the next tick.
    */
   private static void walkLeft(int speed) {
      if (getEntityFacing(0) != 1) {
         setEntityFacing(0, 1);
         return;
      }
      moveEntityX(0, clampMoveX(0, -speed));
   }


   private static void walkRight(int speed) {
      if (getEntityFacing(0) != 2) {
         setEntityFacing(0, 2);
         return;
      }
      moveEntityX(0, clampMoveX(0, speed));
   }


   private static void walkVertical(int delta) {
      int oldY = posY[0];
      int moved = clampMoveY(0, delta);
      moveEntityY(0, moved);
      if (moved != 0) {
         // grab an enemy whose lane the player has just crossed
         for (int other = 1; other < 46; other++) {
            // Types 3 and 14 cannot be grabbed. Only walking or waiting robots within 64 units in
            // x are taken.
            if (isRobot(other) && entityType[other] != 3 && entityType[other] != 14 && (entityAiState[other] == 0 || entityAiState[other] == 1)
                    && (posY[0] <= posY[other] && oldY >= posY[other] || posY[0] >= posY[other] && oldY <= posY[other])
                    && Math.abs(actorPosX[0] - actorPosX[other]) < 64) {
               grabEntity(other);
               return;
            }
         }
      }
   }


   /**
    * The enemy is held for 16 ticks unless hit or thrown first.
    */
   private static void grabEntity(int target) {
      throwRequested = false;
      clearKeyBuffer();
      holdTimer = 16;
      holdHits = 0;
      entityState[0] = 14;
      entityAiState[target] = 7;
      heldEntity = target;
      positionHeld();
   }


   /**
    * The enemy is laid down in front of the player, just beyond attackRange, one unit further up
    * the lane.
    */
   private static void releaseHeld() {
      int offset = attackRange + getDefinitionValue(heldEntity, 18) - 2;
      if (getEntityFacing(0) == 1) {
         offset = -offset;
         setEntityFacing(heldEntity, 2);
      } else {
         setEntityFacing(heldEntity, 1);
      }
      actorPosX[heldEntity] = actorPosX[0] + offset;
      posY[heldEntity] = posY[0] - 1;
      startLying(heldEntity);
      setSlotFrame(entityAnimSlot[heldEntity], getDefinitionValue(heldEntity, 16));
      heldEntity = -1;
      entityState[0] = 0;
   }


   private static void checkThrowInput() {
      updateKeys();
      int key;
      if (!throwRequested && (key = findComboMove()) == 32 && isMoveUnlocked(key)) {
         throwRequested = true;
      }
   }


   private static void updateHolding() {
      holdTimer = Math.max(0, holdTimer - 1);
      if (holdTimer <= 0) {
         clearKeyBuffer();
         releaseHeld();
         return;
      }
      checkThrowInput();
      if (throwRequested) {
         clearKeyBuffer();
         startThrow();
         return;
      }
      showEnemyBar(heldEntity);
      int speed = getDefinitionValue(0, 10);
      if (downHeld) {
         moveHoldingY(clampMoveY(0, speed));
      } else if (upHeld) {
         moveHoldingY(clampMoveY(0, -speed));
      } else if (leftHeld) {
         if (getEntityFacing(0) != 1) {
            setEntityFacing(0, 1);
         } else {
            moveHoldingX(clampMoveX(0, -speed));
         }
      } else if (rightHeld) {
         if (getEntityFacing(0) != 2) {
            setEntityFacing(0, 2);
         } else {
            moveHoldingX(clampMoveX(0, speed));
         }
      } else if (actionHeld) {
         if (wasKeyPressed(16)) {
            hitHeld();
         }
      } else {
         setEntityAnimation(0, 696, 1, true);
      }
      if (entityState[0] == 14) {
         positionHeld();
      }
   }


   private static void moveHoldingX(int delta) {
      actorPosX[0] += delta;
      setEntityAnimation(0, 643, 1, true);
   }


   private static void moveHoldingY(int delta) {
      posY[0] += delta;
      setEntityAnimation(0, 643, 1, true);
   }


   private static void positionHeld() {
      if (getSlotAnim(entityAnimSlot[0]) == 696) {
         actorPosX[heldEntity] = actorPosX[0];
         posY[heldEntity] = posY[0];
      } else {
         if (getEntityFacing(0) == 1) {
            actorPosX[heldEntity] = actorPosX[0] - 32;
         } else {
            actorPosX[heldEntity] = actorPosX[0] + 32;
         }
         posY[heldEntity] = posY[0] - 32;
      }
      setEntityFacing(heldEntity, getEntityFacing(0));
      setEntityAnimation(heldEntity, getDefinitionValue(heldEntity, 20), 1, true);
   }


   /**
    * Each hit costs the enemy attackDamage[0], lowers the player's gauge by 3 and restarts the
    * hold timer.
    */
   private static void hitHeld() {
      showEnemyBar(heldEntity);
      playTrack(8);
      actorPosX[heldEntity] = actorPosX[0];
      posY[heldEntity] = posY[0];
      holdTimer = 16;
      holdHits++;
      addEnergy(heldEntity, -attackDamage[0]);
      addEnergy(0, -3);
      addSpecial(3);
      if (energy[heldEntity] > 0) {
         if (getEntityFacing(0) == 1) {
            spawnEffectAt(actorPosX[heldEntity] - 64, posY[heldEntity]);
         } else {
            spawnEffectAt(actorPosX[heldEntity] + 64, posY[heldEntity]);
         }
      }
      if (energy[heldEntity] <= 0) {
         setEntityFacing(heldEntity, getOppositeFacing(0));
         killEntity(heldEntity, getEntityFacing(0));
         heldEntity = -1;
      } else if (holdHits >= 3) {
         // the third hit knocks the held enemy away
         setEntityFacing(heldEntity, getOppositeFacing(0));
         throwEntity(heldEntity, getEntityFacing(0), -60);
         heldEntity = -1;
      } else {
         initSlot(entityAnimSlot[heldEntity], getDefinitionValue(heldEntity, 21), 1, false);
      }
      initSlot(entityAnimSlot[0], 214, 1, false);
      entityState[0] = 15;
   }


   private static void updateHoldHit() {
      if (heldEntity >= 0) {
         checkThrowInput();
      }
      if (!isSlotActive(entityAnimSlot[0])) {
         if (heldEntity >= 0) {
            entityState[0] = 14;
            return;
         }
         clearKeyBuffer();
         entityState[0] = 0;
      }
   }


   private static void startThrow() {
      actorPosX[heldEntity] = actorPosX[0];
      posY[heldEntity] = posY[0];
      initSlot(entityAnimSlot[0], 497, 1, false);
      initSlot(entityAnimSlot[heldEntity], getDefinitionValue(heldEntity, 22), 1, false);
      entityState[0] = 44;
   }


   private static void updateThrow() {
      if (!isSlotActive(entityAnimSlot[0])) {
         spawnEffectAt(actorPosX[heldEntity], posY[heldEntity]);
         if (energy[heldEntity] <= 0) {
            playTrack(4);
            killEntity(heldEntity, getEntityFacing(0));
         } else {
            playTrack(8);
            setEntityFacing(heldEntity, getOppositeFacing(0));
            throwEntity(heldEntity, getEntityFacing(0), -60);
         }
         heldEntity = -1;
         entityState[0] = 0;
         return;
      }
      // At delay 1, frame 10 lasts one tick, so the 100 damage lands once.
      if (getSlotFrame(entityAnimSlot[0]) == 10 && isReady()) {
         addEnergy(heldEntity, -attackDamage[7]);
         addEnergy(0, -3);
      }
      showEnemyBar(heldEntity);
   }


   private static void startJump() {
      int pushX = 16;
      if (getEntityFacing(0) == 1) {
         pushX = -16;
      }
      playTrack(-1);
      setEntityMotion(0, pushX, -50, 2, 2);
      attackType = 3;
      initSlot(entityAnimSlot[0], 430, 1, false);
      entityState[0] = 1;
   }


   private static void updateJump() {
      updateAirborne();
      if (motionFlags[0] > 0 && posZ[0] == 0 && getSlotFrame(entityAnimSlot[0]) > 1 && (leftHeld || rightHeld || upHeld || downHeld)) {
         motionFlags[0] = 0;
         entityState[0] = 0;
      }
   }


   private static void updateAirborne() {
      int frame;
      if ((frame = getSlotFrame(entityAnimSlot[0])) >= 0 && frame <= 1) {
         return;
      }
      stepEntityMotion(0);
      if (motionFlags[0] == 0) {
         entityState[0] = 0;
      }
   }


   /**
    * Fire next to a free mount (within 64) mounts it, and next to a resting item (within 128)
    * picks it up. Only otherwise does it punch.
    */
   private static void startAttack() {
      for (int other = 1; other < 46; other++) {
         if (isMount(other) && entityState[other] == 64) {
            if (isNearOnY(other, 0) && Math.abs(actorPosX[other] - actorPosX[0]) < 64) {
               startMount(other);
               return;
            }
         } else if (isPickup(other) && entityState[other] == 26 && isNearOnY(other, 0) && Math.abs(actorPosX[other] - actorPosX[0]) < 128) {
            startPickup(other);
            return;
         }
      }
      punchCount = 0;
      performAttack(0);
   }


   private static void performAttack(int type) {
      if (type == 2) {
         setEntityMotion(0, 0, -40, 0, 2);
      } else if (type == 4) {
         setEntityMotion(0, getEntityFacing(0) == 2 ? 32 : -32, 0, 2, 2);
      }
      if (type != 0 && type != 1 && type != 6) {
         if (type == 2) {
            playTrack(-1);
         } else if (type == 4) {
            playTrack(-1);
         }
      }
      attackType = type;
      nextAttack = -1;
      initSlot(entityAnimSlot[0], comboAnims[type], 1, false);
      entityState[0] = 2;
   }


   private static void updateAttack() {
      if (attackType == 2) {
         updateAirborne();
         return;
      }
      if (attackType == 4) {
         if (!isSlotActive(entityAnimSlot[0])) {
            initSlot(entityAnimSlot[0], 332, 1, true);
         }
         stepEntityMotion(0);
         if (motionFlags[0] == 0) {
            entityState[0] = 0;
         }
         return;
      }
      // queue the next combo move while the first punch plays
      if (attackType == 0 && nextAttack == -1) {
         if (wasKeyPressed(16)) {
            nextAttack = 0;
            // Fire, fire, fire gives punch, punch, then attack 1: the second queued press resets
            // punchCount and asks for move 1.
            punchCount++;
            if (punchCount > 1) {
               nextAttack = 1;
               punchCount = 0;
            }
         } else if (upHeld && isMoveUnlocked(64)) {
            nextAttack = 2;
         } else if (leftHeld && getEntityFacing(0) == 1 || rightHeld && getEntityFacing(0) == 2) {
            nextAttack = 1;
         }
      }
      if (!isSlotActive(entityAnimSlot[0])) {
         if (nextAttack != -1) {
            performAttack(nextAttack);
            return;
         }
         if (mounted) {
            entityState[0] = 16;
            return;
         }
         entityState[0] = 0;
      }
   }


   private static void startPickup(int item) {
      initSlot(entityAnimSlot[0], 552, 1, false);
      heldEntity = item;
      entityState[0] = 3;
   }


   /**
    * From frame 1 on, the item is placed along the carry path read from frame 132 of bank 0.
    */
   private static void updatePickup() {
      if (!isSlotActive(entityAnimSlot[0])) {
         entityState[0] = 4;
         return;
      }
      int step;
      if ((step = getSlotFrame(entityAnimSlot[0]) - 1) >= 0) {
         placeCarried(carryOffsetX[step], carryOffsetZ[step]);
      }
   }


   private static void updateCarrying() {
      int speed = getDefinitionValue(0, 10);
      if (downHeld) {
         carryMoveY(clampMoveY(0, speed));
      } else if (upHeld) {
         carryMoveY(clampMoveY(0, -speed));
      } else if (leftHeld) {
         if (getEntityFacing(0) != 1) {
            setEntityFacing(0, 1);
         } else {
            carryMoveX(clampMoveX(0, -speed));
         }
      } else if (rightHeld) {
         if (getEntityFacing(0) != 2) {
            setEntityFacing(0, 2);
         } else {
            carryMoveX(clampMoveX(0, speed));
         }
      } else if (actionHeld && wasKeyPressed(16)) {
         startThrowCarried();
      } else {
         setEntityAnimation(0, 457, 1, true);
      }
      if (entityState[0] == 4) {
         if (getSlotAnim(entityAnimSlot[0]) != 457) {
            placeCarried(-16, -228);
            return;
         }
         placeCarried(carryOffsetX[3], carryOffsetZ[3]);
      }
   }


   private static void placeCarried(int offsetX, int offsetZ) {
      placeRelative(heldEntity, offsetX, offsetZ);
   }


   /**
    * The offsets are mirrored with facing. The item sits one unit nearer on the lane, so it draws
    * in front of the player.
    */
   private static void placeRelative(int entity, int offsetX, int offsetZ) {
      if (getEntityFacing(0) == 2) {
         actorPosX[entity] = actorPosX[0] - offsetX;
      } else {
         actorPosX[entity] = actorPosX[0] + offsetX;
      }
      posY[entity] = posY[0] + 1;
      posZ[entity] = offsetZ;
   }


   private static void carryMoveX(int delta) {
      actorPosX[0] += delta;
      setEntityAnimation(0, 469, 1, true);
   }


   private static void carryMoveY(int delta) {
      posY[0] += delta;
      setEntityAnimation(0, 469, 1, true);
   }


   private static void startThrowCarried() {
      initSlot(entityAnimSlot[0], 634, 1, false);
      placeCarried(carryOffsetX[4], carryOffsetZ[4]);
      entityState[0] = 5;
   }


   /**
    * The item leaves on frame 1 of the throw animation and knocks robots in its path as it flies.
    */
   private static void updateThrowCarried() {
      if (getSlotFrame(entityAnimSlot[0]) == 1 && isReady()) {
         placeCarried(-16, -228);
         int pushX = getEntityFacing(0) == 1 ? -24 : 24;
         setEntityMotion(heldEntity, pushX, -20, 1, 0);
         entityState[heldEntity] = 22;
         heldEntity = -1;
      }
      if (!isSlotActive(entityAnimSlot[0])) {
         entityState[0] = 0;
      }
   }


   /**
    * heldEntity is -1 when nothing is held, and slot 0 is the player, hence the test for > 0.
    * Items and mounts fall from where they are, while a held enemy is laid down.
    */
   private static void dropCarried() {
      attackRange = 64;
      if (heldEntity > 0) {
         if (isPickup(heldEntity) || isMount(heldEntity)) {
            setSpriteVisible(entitySpriteIndex[companionEntity], false);
            initSlot(entityAnimSlot[companionEntity], 455, 0, false);
            drawLayer[heldEntity] = 0;
            drawLayer[0] = 1;
            if (isMount(heldEntity)) {
               addEnergy(heldEntity, -2);
               initSlot(entityAnimSlot[heldEntity], getDefinitionValue(heldEntity, 2), 0, false);
               posZ[heldEntity] = -192;
            }
            setEntityMotion(heldEntity, 0, 0, 1, 4);
            entityState[heldEntity] = 23;
            syncEntitySprite(heldEntity);
            heldEntity = -1;
            return;
         }
         releaseHeld();
      }
   }


   /**
    * Ignored while riding or after the stage is clear, apart from the spark. The player turns away
    * from side: side 1 sets facing 2. Reaching 100 knocks the player down unless invulnerable[0]
    * is set.
    */
   private static void hurtPlayer(int side, int amount) {
      spawnEffectAt(actorPosX[0], posY[0]);
      if (!mounted && !stageCleared) {
         playTrack(8);
         dropCarried();
         addEnergy(0, amount);
         energy[0] = Math.min(100, energy[0]);
         setEntityFacing(0, side == 1 ? 2 : 1);
         if (energy[0] >= 100 && !invulnerable[0]) {
            knockDownPlayer(side);
            return;
         }
         setEntityMotion(0, getEntityFacing(0) == 1 ? 8 : -8, 0, 1, 2);
         initSlot(entityAnimSlot[0], getDefinitionValue(0, 11), 1, false);
         entityState[0] = 6;
         return;
      }
   }


   private static void updateHurt() {
      stepEntityMotion(0);
      if (motionFlags[0] == 0) {
         entityState[0] = 0;
      }
   }


   private static void knockDownPlayer(int side) {
      launchEntity(0, side, -30, 6);
      entityState[0] = 7;
   }


   private static void updateKnockedDown() {
      if (!updateFall(0)) {
         actorCooldown[0] = 4;
         entityState[0] = 8;
      }
   }


   /**
    * 4 ticks after landing, the stage end timer starts; it shows the outcome 32 ticks later.
    */
   private static void updateDying() {
      actorCooldown[0]--;
      if (actorCooldown[0] <= 0) {
         stopTrack();
         spawnStageEndTimer();
         entityState[0] = -1;
         switchTrack(3);
      }
   }


   /**
    * The robot snaps onto the player, one unit further up the lane so it draws behind.
    */
   private static void grabbedBy(int grabber) {
      dropCarried();
      setEntityFacing(0, getOppositeFacing(grabber));
      grabTimer = 8;
      escapeProgress = 0;
      initSlot(entityAnimSlot[0], 462, 1, true);
      entityState[0] = 10;
      grabberEntity = grabber;
      actorPosX[grabber] = actorPosX[0];
      posY[grabber] = posY[0] - 1;
      posZ[grabber] = 0;
      initSlot(entityAnimSlot[grabber], 35, 1, true);
      entityAiState[grabber] = 9;
   }


   private static void updateGrabbed() {
      // Every 8 ticks held raises the gauge by 1. Each fire press adds 10 to the escape, each tick
      // without one takes 2 away, and 100 frees the player.
      grabTimer = Math.max(0, grabTimer - 1);
      if (grabTimer <= 0) {
         grabTimer = 8;
         addEnergy(0, 1);
         if (energy[0] >= 100 && !invulnerable[0]) {
            knockAway(grabberEntity, getEntityFacing(0), 13, 2);
            knockDownPlayer(getOppositeFacing(0));
            return;
         }
      }
      // mashing the fire key frees the player
      if (actionHeld && wasKeyPressed(16)) {
         escapeProgress += 10;
         if (escapeProgress >= 100) {
            knockAway(grabberEntity, getEntityFacing(0), 13, 2);
            entityState[0] = 0;
            return;
         }
      } else {
         escapeProgress = Math.max(0, escapeProgress - 2);
         if (leftHeld) {
            setEntityFacing(0, 1);
            setEntityFacing(grabberEntity, 2);
            return;
         }
         if (rightHeld) {
            setEntityFacing(0, 2);
            setEntityFacing(grabberEntity, 1);
         }
      }
   }


   private static void startMount(int mount) {
      dropCarried();
      initSlot(entityAnimSlot[0], 298, 1, false);
      heldEntity = mount;
      entityState[0] = 13;
   }


   private static void updateMounting() {
      if (!isSlotActive(entityAnimSlot[0])) {
         attackRange = 64;
         entityState[0] = 11;
      }
   }


   /**
    * Fire dismounts. While idle on the mount (animation 657) the companion sprite is shown and the
    * mount is drawn over the player; moving hides it and swaps their layers.
    */
   private static void updateRiding() {
      int speed = getDefinitionValue(0, 10);
      if (downHeld) {
         rideMoveY(clampMoveY(0, speed));
      } else if (upHeld) {
         rideMoveY(clampMoveY(0, -speed));
      } else if (leftHeld) {
         if (getEntityFacing(0) != 1) {
            setEntityFacing(0, 1);
         } else {
            rideMoveX(clampMoveX(0, -speed));
         }
      } else if (rightHeld) {
         if (getEntityFacing(0) != 2) {
            setEntityFacing(0, 2);
         } else {
            rideMoveX(clampMoveX(0, speed));
         }
      } else if (actionHeld && wasKeyPressed(16)) {
         dismount();
      } else {
         setRideAnimations();
      }
      if (entityState[0] == 11) {
         actorPosX[heldEntity] = actorPosX[0];
         if (getSlotAnim(entityAnimSlot[0]) == 657) {
            setSpriteVisible(entitySpriteIndex[companionEntity], true);
            actorPosX[companionEntity] = actorPosX[0];
            posY[companionEntity] = posY[0];
            posY[heldEntity] = posY[0];
            drawLayer[0] = 1;
            drawLayer[heldEntity] = 2;
         } else {
            setSpriteVisible(entitySpriteIndex[companionEntity], false);
            initSlot(entityAnimSlot[companionEntity], 455, 0, false);
            posY[heldEntity] = posY[0];
            drawLayer[0] = 2;
            drawLayer[heldEntity] = 1;
         }
         setEntityFacing(companionEntity, getEntityFacing(0));
         setEntityFacing(heldEntity, getEntityFacing(0));
      }
   }


   private static void setRideAnimations() {
      setEntityAnimation(0, 657, 1, true);
      setEntityAnimation(heldEntity, 356, 1, true);
      setEntityAnimation(companionEntity, 652, 1, true);
   }

    
   // A move is unlocked once a stage up to the current one names it
   private static boolean isMoveUnlocked(int move) {
      for (int stage = 0; stage <= stageIndex && stage < 8; stage++) {
         if (stageTutorials[stage * 4 + 3] == move) {
            return true;
         }
      }
      return false;
   }


   // Starts the stage's message: it opens after the delay
   private static void startStageMessage(int delay) {
      if (stageTutorials[stageIndex * 4] >= 0) {
         stageMessageActive = true;
         stageMessageDelay = delay;
      }
   }


   private static void dismount() {
      initSlot(entityAnimSlot[0], 298, 1, false);
      entityState[0] = 12;
   }


   private static void updateBehavior12() {
      actorPosX[heldEntity] = actorPosX[0];
      posY[heldEntity] = posY[0];
      if (!isSlotActive(entityAnimSlot[0])) {
         dropCarried();
         entityState[0] = 0;
      }
   }


   private static void rideMoveX(int delta) {
      actorPosX[0] += delta;
      setRideAnimations();
   }


   private static void rideMoveY(int delta) {
      posY[0] += delta;
      setRideAnimations();
   }


   private static void killEntity(int entity, int side) {
      throwEntity(entity, side, -60);
   }


   private static void throwEntity(int entity, int side, int liftSpeed) {
      launchEntity(entity, side, liftSpeed, 6);
      entityAiState[entity] = 4;
   }


   // The enemy drops to the ground and lies there for a moment
   private static void startLying(int entity) {
      initSlot(entityAnimSlot[entity], getDefinitionValue(entity, 12), 0, false);
      posZ[entity] = 0;
      motionFlags[entity] = 0;
      actorCooldown[entity] = 8;
      entityAiState[entity] = 5;
   }


   // Kind 0-1 hurts the enemy, 2 knocks it down, 3 and more knocks it down higher
   private static void knockAway(int entity, int side, int damage, int kind) {
      addEnergy(entity, -damage);
      showEnemyBar(entity);
      setEntityFacing(entity, side == 1 ? 2 : 1);
      // A robot hit during its strike stops the looping strike sound.
      if (entityAiState[entity] == 2) {
         stopTrack();
      }
      if (energy[entity] <= 0) {
         killEntity(entity, side);
      } else if (kind <= 1) {
         setEntityMotion(entity, side == 1 ? -8 : 8, 0, 1, 2);
         initSlot(entityAnimSlot[entity], getDefinitionValue(entity, 11), 1, false);
         entityAiState[entity] = 3;
      } else {
         throwEntity(entity, side, kind >= 3 ? -60 : -30);
      }
   }

    
    /**
     * Speeds up by 2 every tick. The point tested against the player lies 128 units ahead of the
     * missile.
     */
    private static void updateMissile(int actor) {
        if(!isSpriteOnScreen(entitySpriteIndex[actor])) {
            shotReady[projectileOwner[actor]] = 1;
            removeEntity(actor);
            return;
        }
        int offset;
        if(getEntityFacing(actor) == 1) {
            offset = -128;
            speedX[actor] -= 2;
        } else {
            offset = 128;
            speedX[actor] += 2;
        }
        actorPosX[actor] += speedX[actor];
        if(isNearOnY(actor, 0) && isPlayerHittable() && actorPosX[actor] + offset > actorPosX[0] - attackRange && actorPosX[actor] + offset < actorPosX[0] + attackRange) {
            shotReady[projectileOwner[actor]] = 1;
            int side = getEntityFacing(actor);
            removeEntity(actor);
            spawnExplosion(actorPosX[0], posY[0] + 1, -160, 0);
            hurtPlayer(side, 15);
        }
    }


    private static void spawnMountedRobot(int objectIndex, int tileX, int tileY, int[] params) {
        restartApproach(createEntityAtTile(objectIndex, tileX, tileY, ENEMY21_DEF, params));
    }


    private static void updateRobotAi(int actor) {
        switch(entityAiState[actor]) {
            case 0:
                updateWalkToTarget(actor);
                break;
            case 1:
                updateWait(actor);
                break;
            case 2:
                updateStrike(actor);
                break;
            default:
                updateOtherState(actor);
                break;
        }
    }


    private static void restartApproach(int actor) {
        if(tryDropMount(actor)) return;
        setTargetNear(actor, 0, 384);
        entityAiState[actor] = 0;
    }


    /**
     * From frame 6 of the strike, a player in reach is hurt by 7. hurtPlayer moves the player out
     * of the hittable states, so one strike lands once.
     */
    private static void updateStrike(int actor) {
        if(tryDropMount(actor)) return;
        if(getSlotFrame(entityAnimSlot[actor]) >= 6 && canAttack(actor)) hurtPlayer(getEntityFacing(actor), 7);
        if(!isSlotActive(entityAnimSlot[actor])) {
            stopTrack();
            startWait(actor);
        }
    }


    private static boolean canAttack(int actor) {
        if(isPlayerHittable() && isFacingTarget(actor, 0) && isNearOnY(actor, 0))
            return true;
        return false;
    }


    /**
     * A hit on a mounted robot leaves a riderless mount behind and turns the robot into the
     * ENEMY14_DEF kind with behaviour 20.
     */
    private static boolean tryDropMount(int actor) {
        if(shouldDropMount(actor)) {
            dropMount(actor);
            stopTrack();
            entitySwapGroup[actor] = (byte)ENEMY14_DEF[6];
            entitySwapBits[actor] = ENEMY14_DEF[7];
            entityDefinition[actor] = ENEMY14_DEF;
            entityType[actor] = 1;
            entityState[actor] = 20;
            resetActorAnim(actor);
            return true;
        }
        return false;
    }


    private static void updateWalkToTarget(int actor) {
        if(tryDropMount(actor)) return;
        boolean moving = updateApproachMove(actor);
        faceToward(actor, 0);
        if(!moving) startWait(actor);
    }


    /**
     * After params[2] ticks, a robot that is on screen and in reach strikes; otherwise it walks to
     * a new goal.
     */
    private static void updateWait(int actor) {
        if(tryDropMount(actor)) return;
        if(-- actorCooldown[actor] <= 0) {
            if(isSpriteOnScreen(entitySpriteIndex[actor]) && canAttack(actor)) {
                playTrack(5);
                startStrike(actor);
            } else restartApproach(actor);
        }
    }


    private static void dropMount(int actor) {
        int variant;
        int[] mountParams;
        if((variant = getParamValue(actor, 0)) == 0) {
            mountParams = droppedMountParams1;
        } else if(variant == 0) {
            mountParams = droppedMountParams2;
        } else if(variant == 0) {
            mountParams = droppedMountParams3;
        } else mountParams = droppedMountParams4;
        int created;
        setEntityFacing(created = createEntity(actorPosX[actor], posY[actor], droppedMountDef, mountParams), getEntityFacing(actor));
        posZ[created] = -192;
        setEntityMotion(created, 0, 0, 1, 4);
    }


    private static void updateDroppedMount(int actor) {
        stepEntityMotion(actor);
        if(motionFlags[actor] == 0) startBlinkOut(actor);
    }


    /**
     * Blinks for 16 ticks, toggling every 2, then frees the slot.
     */
    private static void startBlinkOut(int actor) {
        actorCooldown[actor] = 16;
        blinkCountdown[actor] = 2;
        setSpriteVisible(entitySpriteIndex[actor], false);
        entityState[actor] = 62;
    }


    private static void updateBlinkOut(int actor) {
        if(-- actorCooldown[actor] <= 0) {
            removeEntity(actor);
            return;
        }
        if(-- blinkCountdown[actor] <= 0) {
            blinkCountdown[actor] = 2;
            if(isSpriteVisible(entitySpriteIndex[actor])) {
                setSpriteVisible(entitySpriteIndex[actor], false);
                return;
            }
            setSpriteVisible(entitySpriteIndex[actor], true);
        }
    }


    /**
     * Walks x first, then y, at most the definition's speed per tick. Returns false once the goal
     * is reached.
     */
    private static boolean updateApproachMove(int actor) {
        int dx = aiTargetX[actor] - actorPosX[actor];
        int dy = aiTargetY[actor] - posY[actor];
        int speed = getDefinitionValue(actor, 10);
        if(dx != 0) {
            int step = Math.min(speed, Math.abs(dx));
            if(dx < 0) {
                setEntityFacing(actor, 1);
                moveHorizontal(actor, -step, 1);
                return true;
            }
            setEntityFacing(actor, 2);
            moveHorizontal(actor, step, 1);
            return true;
        } else {
            if(dy != 0) {
                int step = Math.min(speed, Math.abs(dy));
                if(dy < 0) {
                    moveVertical(actor, -step, 1);
                    return true;
                }
                moveVertical(actor, step, 1);
                return true;
            }
            return false;
        }
    }


    /**
     * Walking against the facing uses the walk-back animation at index 15.
     */
    private static void moveHorizontal(int actor, int dx, int speed) {
        actorPosX[actor] += dx;
        int frameSet = 9;
        if(dx > 0 && getEntityFacing(actor) == 1 || dx < 0 && getEntityFacing(actor) == 2) frameSet = 15;
        setEntityAnimation(actor, getDefinitionValue(actor, frameSet), speed, true);
    }


    private static void moveVertical(int actor, int dy, int speed) {
        posY[actor] += dy;
        int frameSet = 9;
        if(dy < 0) frameSet = 15;
        setEntityAnimation(actor, getDefinitionValue(actor, frameSet), speed, true);
    }


    /**
     * Sets the goal dist units from entity "from", on the side toward the screen centre; 384 is
     * six tiles. A player right of the centre draws enemies to the left.
     */
    private static void setTargetNear(int actor, int from, int dist) {
        int target;
        if(scaleToZoom(actorPosX[from]) + scrollX >= screenCenterX) target = actorPosX[from] - dist;
        else target = actorPosX[from] + dist;
        aiTargetX[actor] = target;
        aiTargetY[actor] = posY[from];
    }


    private static int getDefinitionValue(int actor, int index) {
        int[] frames = (int[])entityDefinition[actor];
        if(index >= frames.length) return -1;
        return frames[index];
    }


    private static int getParamValue(int actor, int index) {
        if(entityParams[actor] == null) return 0;
        int[] frames = (int[])entityParams[actor];
        if(index >= frames.length) return 0;
        return frames[index];
    }


    /**
     * Facing 1 looks toward smaller x and facing 2 toward larger x.
     */
    private static boolean isFacingTarget(int actor, int other) {
        if(getEntityFacing(actor) == 1 && actorPosX[other] < actorPosX[actor] || getEntityFacing(actor) == 2 && actorPosX[other] > actorPosX[actor]) return true;
        return false;
    }


    private static boolean isNearOnY(int a, int b) {
        if(Math.abs(posY[a] - posY[b]) < 40) return true;
        return false;
    }


    /**
     * A generation below 2 spawns one follow-up blast on frame 4, so a chain has at most three
     * blasts. explode passes 3 to start none.
     */
    private static void spawnExplosion(int x, int y, int z, int generation) {
        int created = createEntity(x, y, explosionDef, null);
        posZ[created] = z;
        syncEntitySprite(created);
        setSlotLoop(entityAnimSlot[created], false);
        explosionGeneration[created] = generation;
        playTrack(4);
    }


    private static void updateExplosion(int actor) {
        if(!isSlotActive(entityAnimSlot[actor])) {
            removeEntity(actor);
            return;
        }
        if(getSlotFrame(entityAnimSlot[actor]) == 4 && isReady() && explosionGeneration[actor] < 2) {
            int spreadX = randomRange(32, 64);
            int spreadZ = randomRange(32, 64);
            int shiftX = spreadX * (randomRange(0, 1) == 0?-1:1);
            int shiftZ = spreadZ * (randomRange(0, 1) == 0?-1:1);
            int shiftY = (explosionGeneration[actor] & 1) == 0?-2:2;
            spawnExplosion(actorPosX[actor] + shiftX, posY[actor] + shiftY, posZ[actor] + shiftZ, explosionGeneration[actor] + 1);
        }
    }


    /**
     * Enters 4 tiles beyond the right edge of the view, or beyond the left edge with property 3.
     * The object's own column is not used.
     */
    private static void spawnBombRobot(int objectIndex, int tileX, int tileY) {
        int edgeTileX = pixelsToTiles(-scrollX + screenWidth) + 4;
        if(getObjectProperty(objectIndex, 3) == 3) edgeTileX = pixelsToTiles(-scrollX) - 4;
        spawnBombRobotAt(objectIndex, edgeTileX, tileY);
    }


    private static void spawnBombRobotAt(int objectIndex, int tileX, int tileY) {
        int created = createEntityAtTile(objectIndex, tileX, tileY, bombRobotDef, null);
        copiesLeft[created] = 0;
        int splits;
        if((splits = getObjectProperty(objectIndex, 0)) != 256) copiesLeft[created] = splits;
        showArrow = false;
        randomizeTarget(created);
    }


    private static boolean isInRangeOfPlayer(int actor) {
        if(isNearOnY(0, actor) && isWithinDistance(actorPosX[0], attackRange, actorPosX[actor], 1)) return true;
        return false;
    }


    /**
     * Moves 16 units a tick, x first. At the goal, a robot with copies left splits after 32 ticks;
     * otherwise its fuse burns for 16.
     */
    private static void updateApproach(int actor) {
        if(isInRangeOfPlayer(actor)) {
            explode(actor);
            return;
        }
        int dx = aiTargetX[actor] - actorPosX[actor];
        int dy = aiTargetY[actor] - posY[actor];
        if(dx != 0) {
            int step = Math.min(16, Math.abs(dx));
            if(dx < 0) {
                setEntityFacing(actor, 1);
                moveEntityX(actor, -step);
                return;
            }
            setEntityFacing(actor, 2);
            moveEntityX(actor, step);
            return;
        } else if(dy != 0) {
            int step = Math.min(16, Math.abs(dy));
            if(dy < 0) {
                moveEntityY(actor, -step);
                return;
            }
            moveEntityY(actor, step);
            return;
        } else {
            if(copiesLeft[actor] <= 0) {
                actorCooldown[actor] = 16;
                setEntityAnimation(actor, 543, 1, true);
                entityState[actor] = 34;
                return;
            }
            actorCooldown[actor] = 32;
            setEntityAnimation(actor, 453, 0, false);
            entityState[actor] = 33;
            return;
        }
    }


    private static void updateBombWait(int actor) {
        if(isInRangeOfPlayer(actor)) {
            explode(actor);
            return;
        } else {
            actorCooldown[actor] -- ;
            if(actorCooldown[actor] <= 0) randomizeTarget(actor);
        }
    }


    /**
     * Parent and copy each keep one copy fewer, and both split again later. With property 0 set to
     * 2, the robot ends up as four bombs.
     */
    private static void updateBombSplit(int actor) {
        if(isInRangeOfPlayer(actor)) {
            explode(actor);
            return;
        } else {
            actorCooldown[actor] -- ;
            if(actorCooldown[actor] <= 0) {
                int created = createEntity(actorPosX[actor], posY[actor], bombRobotDef, null);
                copiesLeft[actor] -- ;
                randomizeTarget(actor);
                copiesLeft[created] = copiesLeft[actor];
                actorCooldown[created] = 16;
                entityState[created] = 32;
            }
        }
    }


    private static void updateBombFuse(int actor) {
        actorCooldown[actor] -- ;
        if(actorCooldown[actor] <= 0) explode(actor);
    }


    /**
     * Hurts the player by 17 when near on the lane and within attackRange + 64 in x.
     */
    private static void explode(int actor) {
        int x = actorPosX[actor];
        spawnExplosion(x, posY[actor], 0, 3);
        if(isNearOnY(0, actor) && isWithinDistance(actorPosX[0], attackRange, x, 64)) {
            if(actorPosX[0] < x) hurtPlayer(1, 17);
            else hurtPlayer(2, 17);
        }
        removeEntity(actor);
    }


    /**
     * Picks a goal within 64 units of the player, kept inside the lane at 705..1023.
     */
    private static void randomizeTarget(int actor) {
        aiTargetX[actor] = actorPosX[0] + randomRange(-64, 64);
        aiTargetY[actor] = posY[0] + randomRange(-64, 64);
        if(aiTargetY[actor] > 1024) aiTargetY[actor] = 1023;
        else if(aiTargetY[actor] < 704) aiTargetY[actor] = 705;
        entityState[actor] = 31;
    }


    /**
     * True for an off-screen entity at or left of the section start with the player to its right;
     * such items are removed.
     */
    private static boolean isBehindPlayer(int actor) {
        if(!isSpriteOnScreen(entitySpriteIndex[actor]) && worldToTile(actorPosX[actor]) <= rangeStart && actorPosX[0] > actorPosX[actor]) return true;
        return false;
    }


    private static void updateRest(int actor) {
        if(isBehindPlayer(actor)) {
            removeEntity(actor);
        } else if(isHitByPlayer(actor)) {
            addSpecial(3);
            hitPickup(actor);
        }
    }


    private static void updateDespawnCheck(int actor) {
        if(isBehindPlayer(actor)) {
            removeEntity(actor);
            return;
        }
    }


    private static void hitPickup(int actor) {
        spawnEffectAt(actorPosX[actor], posY[actor]);
        addEnergy(actor, -attackDamage[attackType]);
        addEnergy(0, -3);
        if(energy[actor] <= 0) {
            playTrack(4);
            startBlinkOut(actor);
        } else playTrack(8);
    }


    private static void updateThrownItem(int actor) {
        stepEntityMotion(actor);
        knockRobotsInPath(actor);
        if(motionFlags[actor] == 0) startBlinkOut(actor);
    }


    /**
     * A mount with energy left becomes mountable again (behaviour 64); an item rests (behaviour
     * 26).
     */
    private static void updateDroppedCarried(int actor) {
        stepEntityMotion(actor);
        if(motionFlags[actor] == 0)
            if(isMount(actor)) {
                if(energy[actor] <= 0) {
                    startBlinkOut(actor);
                    return;
                }
                entityState[actor] = 64;
            } else entityState[actor] = 26;
    }


    /**
     * Hits every walking or waiting robot within 128 units in x and in y, for 10 damage with kind
     * 3.
     */
    private static boolean knockRobotsInPath(int actor) {
        boolean hitAny = false;
        for(int other = 1;other < 46;other ++)
            if(isRobot(other) && (entityAiState[other] == 0 || entityAiState[other] == 1) && Math.abs(actorPosX[other] - actorPosX[actor]) < 128 && Math.abs(posY[other] - posY[actor]) < 128) {
                knockAway(other, speedX[actor] < 0?1:2, 10, 3);
                hitAny = true;
            }
        return hitAny;
    }


    private static boolean isMount(int actor) {
        if(entityType[actor] >= 25 && entityType[actor] <= 28) return true;
        return false;
    }


    private static boolean isPickup(int actor) {
        if(entityType[actor] >= 15 && entityType[actor] <= 18) return true;
        return false;
    }


    private static boolean isRobot(int actor) {
        if(entityType[actor] >= 1 && entityType[actor] <= 14) return true;
        return false;
    }


    private static void spawnStandardEnemy(int objectIndex, int tileX, int tileY, int[] definition, int[] params) {
        int created = createEntityAtTile(objectIndex, tileX, tileY, definition, params);
        entityAiState[created] = 0;
        shotReady[created] = 1;
        setTargetNear(created, 0, 384);
    }


    private static void spawnEffectAt(int x, int y) {
        int created = createEntity(x, y + 1, hitSparkDef, null);
        posZ[created] = -64;
        setSlotLoop(entityAnimSlot[created], false);
    }


    private static void updateHitSpark(int actor) {
        if(!isSlotActive(entityAnimSlot[actor])) removeEntity(actor);
    }


    /**
     * Enters from the view edge like the bomb robot, 128 units up, with a life of 96 ticks (12
     * seconds).
     */
    private static void spawnHomingFlyer(int objectIndex, int tileX, int tileY) {
        int edgeTileX = pixelsToTiles(-scrollX + screenWidth) + 4;
        if(getObjectProperty(objectIndex, 3) == 3) edgeTileX = pixelsToTiles(-scrollX) - 4;
        int created = createEntityAtTile(objectIndex, edgeTileX, tileY, homingFlyerDef, homingFlyerParams);
        posZ[created] = -128;
        actorCooldown[created] = 96;
    }


    /**
     * Moves 8 units a tick toward the player. Both timing out and reaching the player count the
     * flyer as beaten.
     */
    private static void updateHomingFlyer(int actor) {
        if(-- actorCooldown[actor] <= 0) {
            countBeatenTarget(actor);
            spawnExplosion(actorPosX[actor], posY[actor] + 1, -128, 0);
            removeEntity(actor);
        } else {
            traceLine(tracePoint, actorPosX[actor], posY[actor], actorPosX[0], posY[0], 8);
            actorPosX[actor] = tracePoint[0];
            posY[actor] = tracePoint[1];
            if(isNearOnY(0, actor) && Math.abs(actorPosX[actor] - actorPosX[0]) < attackRange) {
                countBeatenTarget(actor);
                removeEntity(actor);
                spawnExplosion(actorPosX[0], posY[0] + 1, -128, 0);
                hurtPlayer(getEntityFacing(0), 5);
            }
        }
    }


    private static void spawnStageEndTimer() {
        int created = createEntity(0, 0, stageEndTimerDef, null);
        actorCooldown[created] = 32;
    }


    private static void updateStageEndTimer(int actor) {
        if(--actorCooldown[actor] <= 0) showEndSequence();
    }


    private static void showEndSequence() {
        if(energy[0] == 100) {
            startPopup(25, 26, Math.min(screenWidth, measureLine(25) + 40), 10, 0, 0);
        } else {
            saveData[1] = 1;
            if(stageIndex < stageBackgrounds.length - 1) saveData[2] = (byte) (stageIndex + 1);
            startPopup(26, 27, Math.min(screenWidth, measureLine(26) + 40), 10, 0, 0);
        }
        outroTimer = 24;
        currentScreen = 10;
    }


    /**
     * After 24 ticks, three seconds: a loss returns to the main menu, and a win loads the next
     * stage or, after the last stage, starts the ending.
     */
    private static void tickOutro() {
        if(--outroTimer <= 0) {
            if(energy[0] == 100) {
                quitToMainMenu();
            } else {
                unloadLevel();
                startNewGame = false;
                if(stageIndex == stageBackgrounds.length - 1) startEndingWipe();
                else {
                    backgroundImage = loadImage(24);
                    currentScreen = 11;
                }
            }
        }
    }


    private static void drawOutro() {
        drawPopup();
    }


    private static void startStageLoad() {
        clearBackgroundImage();
        startScene(levelCommands, false, 0, 0);
    }


    private static void drawStageLoad() {
        drawScreenBackground();
    }


    private static void startEndingWipe() {
        wipeWidth = 1;
        currentScreen = 14;
    }


    /**
     * Black bars 16 pixels apart widen by 2 each tick until they meet.
     */
    private static void growWipe() {
        wipeWidth += 2;
        if(wipeWidth > 16) startEndingText();
    }


    private static void drawWipe() {
        drawGraphics.setColor(0);
        for(int x = 0;x < screenWidth;x += 16)
            drawGraphics.fillRect(x, 0, wipeWidth, screenHeight);
    }


    /**
     * A text shorter than the screen scrolls through a centred window of its own height. Height 60
     * gives a start y of 94 and a clip from 34 to 94.
     */
    private static void startEndingText() {
        endingTextHeight = measureText(screenWidth, lineStarts[30], lineStarts[31], 0);
        if(screenHeight > endingTextHeight) endingTextY = screenHeight - (screenHeight - endingTextHeight >> 1);
        else endingTextY = screenHeight;
        endingClipTop = screenHeight - endingTextY;
        currentScreen = 15;
    }


    private static void updateEndingText() {
        if(actionHeld) showFinalImage();
        else {
            endingTextY -= 2;
            if(endingTextY + endingTextHeight < endingClipTop) showFinalImage();
        }
    }


    private static void drawEndingText() {
        drawGraphics.setColor(0);
        drawGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if(endingClipTop != 0) drawGraphics.setClip(0, endingClipTop, screenWidth, screenHeight - (endingClipTop << 1));
        drawTextBox(0, endingTextY, screenWidth, screenHeight, lineStarts[30], lineStarts[31], 0);
    }


    private static void showFinalImage() {
        backgroundImage = loadImage(25);
        wipeWidth = 16;
        currentScreen = 18;
    }


    private static void updateWipeOut() {
        if(wipeWidth > 0) wipeWidth -= 2;
        else if(actionHeld) quitToMainMenu();
    }


    private static void drawWipeFinal() {
        drawScreenBackground();
        drawGraphics.setColor(0);
        for(int x = 0;x < screenWidth;x += 16)
            drawGraphics.fillRect(x, 0, wipeWidth, screenHeight);
    }


    private static void switchTrack(int track) {
        stopTrack();
        playTrack(track);
    }


    /**
     * Appends the key pressed this tick. The buffer is cleared when 4 ticks pass without a press,
     * so combo keys must follow each other within half a second.
     */
    private static void updateKeys() {
        -- comboTimeout;
        if(comboTimeout <= 0) clearKeyBuffer();
        if(wasKeyPressed(1)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 0;
            comboTimeout = 4;
        } else if(wasKeyPressed(2)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 1;
            comboTimeout = 4;
        } else if(wasKeyPressed(4)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 2;
            comboTimeout = 4;
        } else if(wasKeyPressed(8)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 3;
            comboTimeout = 4;
        } else if(wasKeyPressed(16)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 4;
            comboTimeout = 4;
        }
    }


    private static void shiftKeyBuffer() {
        System.arraycopy(keyBuffer, 1, keyBuffer, 0, keyBuffer.length - 1);
    }


    private static void clearKeyBuffer() {
        for(int i = 0;i < keyBuffer.length;i ++)
            keyBuffer[i] = 20;
        comboTimeout = 0;
    }


    /**
     * Tries each row at each start from 0 to 3. Places past the end of the buffer read as 20, so a
     * row padded with 20 matches only the newest keys. After up, up the buffer is 20 20 20 0 0,
     * and row 0 matches at start 3.
     */
    private static int findComboMove() {
        for(int i = 0;i < comboPattern.length;i += 5)
            for(int j = 0;j < keyBuffer.length - 1;j ++)
                if(matchKeyComboAt(i, j)) return comboPattern[(i + 5) - 1];
        return -1;
    }


    private static boolean matchKeyComboAt(int pattern, int pos) {
        int end = pattern + 5;
        while(pattern < end - 1) {
            int key = 0;
            if(pos < keyBuffer.length) key = keyBuffer[pos];
            else key = 20;
            if(comboPattern[pattern] != key) return false;
            pattern ++ ;
            pos ++ ;
        }
        return true;
    }


    /**
     * Scales a value laid out for a 208-pixel height. On the 128-pixel screen, 55 becomes 33 and
     * 40 becomes 24.
     */
    private static int scaleYValue(int v) {
        return (v * screenHeight) / 208;
    }

    // Standard robot: the behaviour 60 machine (approach, wait, strike); the player's attacks hurt it,
    // and at the end of a wait it may grab the player instead of striking.
    // updateRobotAi's tryDropMount never fires here: isHitByPlayer has just been found false.
    private static void updateBehavior20(int actor) {
        if(entityAiState[actor] <= 2 && isHitByPlayer(actor)) {
            spawnEffectAt(actorPosX[actor], posY[actor]);
            addEnergy(0, -3);
            addSpecial(3);
            knockAway(actor, getEntityFacing(0), attackDamage[attackType], attackKnockback[attackType]);
            playTrack(energy[actor] <= 0?4:8);
            return;
        }
        if(entityAiState[actor] == 1 && actorCooldown[actor] <= 1 && isSpriteOnScreen(entitySpriteIndex[actor]) && canAttack(actor) && entityState[actor] != 38 && entityState[0] == 0 && randomRange(0, 2) == 0 && Math.abs(actorPosX[actor] - actorPosX[0]) < 64) {
            actorCooldown[actor] --;
            grabbedBy(actor);
            return;
        }
        updateRobotAi(actor);
    }


    // Shooting robot: fires a missile when its last one has gone, otherwise as the standard robot
    private static void updateBehavior21(int actor) {
        if(entityAiState[actor] == 1 && actorCooldown[actor] <= 1 && shotReady[actor] != 0 && isSpriteOnScreen(entitySpriteIndex[actor]) && canAttack(actor)) {
            int created = createEntity(actorPosX[actor], posY[actor] + 1, missileDef, null);
            setEntityFacing(created, getEntityFacing(actor));
            posZ[created] = -128;
            // shotReady stays 0 until the missile leaves the screen or hits, so each robot has one
            // missile out at a time.
            projectileOwner[created] = actor;
            shotReady[actor] = 0;
            startWait(actor);
            return;
        }
        updateBehavior20(actor);
    }


    // Little robot: the standard robot that never grabs
    private static void updateBehavior38(int actor) {
        updateBehavior20(actor);
    }


    // AI states 3 hurt, 4 knocked down, 5 lying, 7 held, 9 grabbing the player
    private static void updateOtherState(int actor) {
        switch(entityAiState[actor]) {
            case 3:
                stepEntityMotion(actor);
                if(motionFlags[actor] == 0 && !isSlotActive(entityAnimSlot[actor])) {
                    setTargetNear(actor, 0, 384);
                    entityAiState[actor] = 0;
                }
                break;
            case 4:
                if(!updateFall(actor)) {
                    if(energy[actor] <= 0) {
                        countBeatenTarget(actor);
                        startBlinkOut(actor);
                        return;
                    }
                    setSlotFrame(entityAnimSlot[actor], getDefinitionValue(actor, 16));
                    actorCooldown[actor] = 8;
                    entityAiState[actor] = 5;
                }
                break;
            case 5:
                if(-- actorCooldown[actor] <= 0) {
                    setTargetNear(actor, 0, 384);
                    entityAiState[actor] = 0;
                }
                break;
            case 9:
                // A grabbing robot returns to walking once the player is free or held by another
                // robot.
                if(entityState[0] != 10 || grabberEntity != actor) entityAiState[actor] = 0;
                break;
        }
    }


    private static void startWait(int actor) {
        entityAiState[actor] = 1;
        actorCooldown[actor] = getParamValue(actor, 2);
        setEntityAnimation(actor, getDefinitionValue(actor, 2), getDefinitionValue(actor, 3), true);
    }


    private static void startStrike(int actor) {
        entityAiState[actor] = 2;
        setEntityAnimation(actor, getDefinitionValue(actor, 14), 1, false);
    }


    // Enemies hit the player only while he can be hurt
    private static boolean isPlayerHittable() {
        switch(entityState[0]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 13:
            case 14:
            case 15:
            case 44:
                return true;
        }
        return false;
    }


    // The player's punch, dash or jump kick reaches the actor on this tick
    private static boolean isHitByPlayer(int actor) {
        return (entityState[0] == 2 || entityState[0] == 1) && getSlotFrame(entityAnimSlot[0]) == 4 && isReady() && isNearOnY(actor, 0) && isFacingTarget(0, actor) && isWithinDistance(actorPosX[actor], attackRange, actorPosX[0], attackReach[attackType]);
    }


    private static boolean shouldDropMount(int actor) {
        return isHitByPlayer(actor);
    }


    private static void resetActorAnim(int actor) {
        initSlot(entityAnimSlot[actor], getDefinitionValue(actor, 2), getDefinitionValue(actor, 3), true);
        setTargetNear(actor, 0, 384);
        entityAiState[actor] = 0;
    }


    private static boolean isWithinDistance(int x, int range, int otherX, int otherRange) {
        return Math.abs(x - otherX) < range + otherRange;
    }


    // Counts a beaten target: the wave group moves on, and the section once none is left
    private static void countBeatenTarget(int actor) {
        int object = entitySourceObject[actor];
        if(object < 0) return;
        // Clearing the source first makes a second call for the same entity count nothing.
        entitySourceObject[actor] = -1;
        for(int index = 0; index < countedTypes.length; index ++) {
            if(countedTypes[index] == objectTypes[object]) {
                remainingTargets --;
                if(getObjectProperty(object, 4) == 256) {
                    int group = getObjectProperty(object, 1);
                    if(group == 256) group = 0;
                    groupCounts[group] --;
                }
            }
        }
        skipEmptyGroups();
    }


	//Decodes every "0XXX" hex group into the character it encodes
	private static String unescape(String s)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < s.length();)
		{
			// Any '0' with at least three characters after it opens a group, so a literal 0 can
			// only appear among the last three characters. "0041" becomes 'A'.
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


	/**
	 * controller must be set before loadLanguageTables reads the application properties through
	 * it. The save store must be open before the boot screen reads saveData.
	 */
	public GameScreen2(MainMidlet controller)
	{
		super(false);
		setFullScreenMode(true);
		this.controller = controller;
		openSaveStore();

		pendingPresses = new boolean[20];
		keyHoldTicks = new short[15];
		keysDown = new boolean[15];
		random = new Random(System.currentTimeMillis());

		initSprites();

		initMusic();

		loadLanguageTables();

		startBootScreen();
		secondStartTime = System.currentTimeMillis();
		System.gc();

		if ((gameThread = new Thread(this)) != null)
		{
			running = true;
			gameThread.start();
		}
	}//GameScreen2()

	/**
	 * Presses and holds are dropped while hidden, so keys released in the meantime do not stay
	 * down.
	 */
	public final void hideNotify()
	{
		suspendOrResume((byte)0);

		for (int i = 0; i < 20; i++)
		{
			pendingPresses[i] = false;
			if (i < 14) { keyHoldTicks[i] = 0; keysDown[i] = false; }
		}
	}//hideNotify()

	public final void showNotify()
	{
		suspendOrResume((byte)1);
	}//showNotify()

	/**
	 * Fixed step of 125 ms, eight ticks a second. A fast frame sleeps the rest of the step, and a
	 * slow one is reported as at most 375 ms in elapsedMs. Once running is false the loop ends and
	 * the application exits.
	 */
	public final void run()
	{
		while (running)
		{
			// Exactly one tick runs per loop: here when not paused, inside renderFrame when
			// paused.
			if (!paused) tickGame();
			renderFrame();
			flushGraphics();

			if (System.currentTimeMillis() - secondStartTime > 1000)
			{
				secondStartTime = System.currentTimeMillis();
				framesThisSecond = 0;
			}
			else
				framesThisSecond++;

			elapsedMs = System.currentTimeMillis() - lastTime;
			if (elapsedMs > 3 * 125) elapsedMs = 3 * 125;
			if (elapsedMs < 125)
			{
				try { Thread.sleep(125 - elapsedMs);
				} catch (InterruptedException e) {}
				elapsedMs = 125;
			}

			lastTime = System.currentTimeMillis();
		}
		controller.exit();
	}//run()

	/**
	 * Synchronized on the class, like paintScreen and suspendOrResume, so a hide or show cannot
	 * change screens in the middle of a tick.
	 */
	private static final synchronized void tickGame()
	{
		pollKeys();
		updateScreen();
		updateTrackTimer();
	}//tickGame()

	/**
	 * graphics also serves as a guard. Drawing code reaches the off-screen graphics through it,
	 * and it is non-null only during this call.
	 */
	private final void renderFrame()
	{
		if (graphics != null) return;
		if (paused) tickGame();
		// The GameCanvas off-screen buffer keeps its content between frames, which lets a popup
		// with flag 32 skip redrawing.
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

	/**
	 * Codes above 14 are recorded only as presses, with no hold tracking.
	 */
	public final void keyPressed(int keyCode)
	{
		int key;

		if ((key = mapKey(keyCode)) != 20)
		{
			pendingPresses[key] = true;
			if (key <= 14) keysDown[key] = true;
		}
	}//keyPressed()

	public final void keyReleased(int keyCode)
	{
		int key;

		if ((key = mapKey(keyCode)) != 20)
		{
			pendingPresses[key] = false;
			if (key <= 14) { keysDown[key] = false; keyHoldTicks[key] = 0; }
		}
	}//keyReleased()

	/**
	 * -6 and -7 are taken as the two soft keys. Game actions are checked before number keys, so a
	 * number key that is also mapped to a game action gives that action.
	 */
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
		// A held key reports its tick count, so 1 means the first tick of a hold. wasKeyPressed
		// relies on this to see a press once rather than on every tick.
		if (key <= 14 && keysDown[key])
			return keyHoldTicks[key];
		return pendingPresses[key] ? 1 : 0;
	}//getKeyState()

	//Returns true if key has been held for more than one tick
	public static final boolean isKeyHeld(int key)
	{
		if (key > 14) return false;
		return keysDown[key] && keyHoldTicks[key] > 1;
	}//isKeyHeld()

	/**
	 * Turning hold tracking off also clears held keys, so a key still down from the last screen
	 * does not act on the new one. Menus and popups turn it off, and play turns it on.
	 */
	public static final void setKeyHoldEnabled(boolean enabled)
	{
		if (!(keyHoldEnabled = enabled))
			clearInput();
	}//setKeyHoldEnabled()

	public static final void clearInput()
	{
		for (int i = 0; i <= 14; i++)
		{
			keysDown[i] = false;
			keyHoldTicks[i] = 0;
		}
		pressedKey = 20;
	}//clearInput()

	/**
	 * Sets pressedKey to the lowest code that is pending or held, consuming only that one press;
	 * other pending presses wait for later ticks. With hold tracking off, the held flags are
	 * dropped every tick so only fresh presses count.
	 */
	private static final void pollKeys()
	{
		pressedKey = 20;

		for (short i = 0; i <= 14; i++)
		{
			if (keyHoldEnabled)
			{
				// The cap keeps the short counter from overflowing during a long hold.
				if (keysDown[i] && keyHoldTicks[i] < 32000)
					keyHoldTicks[i]++;
			}
			else
				keysDown[i] = false;
		}

		for (byte i = 0; i < 20; i++)
		{
			if (pendingPresses[i])
			{
				pressedKey = i;
				pendingPresses[i] = false;
				break;
			}
			else if (i <= 14 && keysDown[i])
			{
				pressedKey = i;
				pendingPresses[i] = false;
				break;
			}
		}
	}//pollKeys()

	private static final void drawCurrentRegion()
	{
		graphics.drawRegion(regionImage, regionParams[2], regionParams[3],
			regionParams[4], regionParams[5], regionParams[8],
			regionParams[0] - regionParams[6],
			regionParams[1] - regionParams[7], Graphics.TOP | Graphics.LEFT);
		regionImage = null;
	}//drawCurrentRegion()

	private static final void selectSprite()
	{
		regionImage = spriteBanks[currentSprite].image;
	}//selectSprite()

	/**
	 * Moves the part's anchor offset (regionParams 6-7) so the part keeps its place after being
	 * rotated or flipped.
	 */
	private static final void applyFlip(int transformIndex)
	{
		int rotation = transformCodes[transformIndex];
		boolean rotated = false;

		//Rotate quadrant if necessary
		if ((rotation & 511) == 90)
		{
			int temp = regionParams[6];
			regionParams[6] = regionParams[5] - regionParams[7];
			regionParams[7] = temp;
			temp = regionParams[4];
			regionParams[4] = regionParams[5];
			regionParams[5] = temp;
			rotated = true;
		}
		//Flip vertically if necessary
		if ((rotation & 16384) == 16384)
			regionParams[7] = regionParams[5] - regionParams[7];
		//Flip horizontally if necessary
		if ((rotation & 8192) == 8192)
			regionParams[6] = regionParams[4] - regionParams[6];
		// drawRegion takes the source width and height, so the swap made for the rotated flips is
		// undone here.
		if (rotated)
		{
			int temp = regionParams[4];
			regionParams[4] = regionParams[5];
			regionParams[5] = temp;
		}
	}//applyFlip()

	/**
	 * Maps a transform code back to its index. An angle above 90 is folded into both flips first,
	 * and a code with no match gives 0, meaning no transform.
	 */
	private static final int findTransformIndex(int transform)
	{
		int angle;

		if ((angle = (transform & 511)) > 90)
			transform = ((transform ^ 16384) ^ 8192) & 24576 | (angle - 180);

		for (int i = 0; i < transformCodes.length; i++)
			if (transform == transformCodes[i])
				return i;
		return 0;
	}//findTransformIndex()

	/**
	 * Frames are laid out left to right, then top to bottom, so frame 5 of a 4-column sheet is
	 * column 1 of row 1. The clip is restored afterwards.
	 */
	private static void drawImageFrame(Image frameImage,
		int ofsX, int ofsY, int frameIndex, int frameW, int frameH)
	{
		int savedClipX = graphics.getClipX();
		int savedClipY = graphics.getClipY();
		int savedClipWidth = graphics.getClipWidth();
		int savedClipHeight = graphics.getClipHeight();

		int cols = frameImage.getWidth() / frameW;
		int frameX = (frameIndex % cols) * frameW;
		int frameY = (frameIndex / cols) * frameH;

		graphics.clipRect(ofsX, ofsY, frameW, frameH);
		graphics.drawImage(frameImage, ofsX - frameX, ofsY - frameY,
			Graphics.TOP | Graphics.LEFT);
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}//drawImageFrame()

	public static final void fillTriangle(int x1, int y1,
			int x2, int y2, int x3, int y3)
    {
    	graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }//fillTriangle()

	private void initSprites()
	{
		spriteBanks = new SpriteData[spriteNames.length];

		for (int i = 0; i < spriteNames.length; i++)
			spriteBanks[i] = new SpriteData();
	}//initSprites()

	/**
	 * Reads a bank's part table from its .bin. The flag bits say which arrays follow, in the order
	 * below. Arrays that are skipped must still be read to keep the stream in step.
	 */
	public static final void loadSprite(byte spriteId)
	{
		DataInputStream dataStream;
		SpriteData sprite;

		if ((sprite = spriteBanks[spriteId]).loaded) return;

		//Load sprite image
		sprite.image = loadSpriteImage(spriteId);
		if (sprite.loaded) return;

		try {
			dataStream = new DataInputStream(openAsset(spriteAssetIndexes[spriteId]));

			short partCount = dataStream.readShort(); //Number of parts
			short frameCount = dataStream.readShort();
			short unusedShortCount = dataStream.readShort();
			sprite.flags = dataStream.readShort();

			short unusedPairShortCount = 0;

			if ((sprite.flags & 0x8000) > 0)
				unusedPairShortCount = (short)(dataStream.readShort() << 1);

			//Read part source X coordinates
			if ((sprite.flags & 0x0001) > 0)
				sprite.partSrcX = readShortArray(partCount, dataStream);
			//Read part source Y coordinates
			if ((sprite.flags & 0x0002) > 0)
				sprite.partSrcY = readShortArray(partCount, dataStream);

			if ((sprite.flags & 0x0004) > 0)
                sprite.partWidths = readShortArray(partCount, dataStream);
			if ((sprite.flags & 0x0008) > 0)
                sprite.partHeights = readShortArray(partCount, dataStream);
			if ((sprite.flags & 0x0010) > 0)
                sprite.partOffsetsX = readShortArray(partCount, dataStream);

			if ((sprite.flags & 0x0020) > 0)
                sprite.partOffsetsY = readShortArray(partCount, dataStream);

            if ((sprite.flags & 0x8000) > 0)
                readShortArray(partCount, dataStream);

            if ((sprite.flags & 0x0040) > 0)
                sprite.frameIndexes = readShortArray(frameCount, dataStream);

            if ((sprite.flags & 0x0080) > 0)
                readShortArray(frameCount, dataStream);
            if ((sprite.flags & 0x0100) > 0)
                readShortArray(frameCount, dataStream);
            if ((sprite.flags & 0x0200) > 0)
                readShortArray(frameCount, dataStream);

            if (unusedShortCount > 0) readShortArray(unusedShortCount, dataStream);
            if (unusedPairShortCount > 0) readShortArray(unusedPairShortCount, dataStream);

            dataStream.close();
            sprite.loaded = true;
		} catch (Exception e) {}
	}//loadSprite()

	//Unregisters a sprite
	public static final void unloadSprite(int spriteId)
	{
		SpriteData sprite;

		if (!(sprite = spriteBanks[spriteId]).loaded) return;

		sprite.image = null;
		if (currentSprite == spriteId) currentSprite = -1;

		//Dispose of point data
		sprite.partSrcX = null;
		sprite.partSrcY = null;
		sprite.partWidths = null;
		sprite.partHeights = null;
		sprite.partOffsetsX = null;
		sprite.partOffsetsY = null;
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
		if (!spriteBanks[spriteId].loaded)
			currentSprite = -1;
		else
			currentSprite = spriteId;
	}//setCurrentSprite()

	//Loads the PNG image with the specified resource index
	private static final Image loadSpriteImage(int imageIndex)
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
	}//loadSpriteImage()

	/**
	 * Reads the palette and frame commands from the .flh. Returns false if they were already
	 * loaded, so runCommand builds its derived data once per load.
	 */
	public static final boolean loadSpriteData(byte spriteId)
	{
		SpriteData sprite;
		DataInputStream dataStream;

		if ((sprite = spriteBanks[spriteId]).frameCommands != null)
			return false;

		try {
			dataStream = new DataInputStream(openAsset(spriteAssetIndexes[spriteId] + 1));

			sprite.colorCount = dataStream.readShort();
			sprite.palette = new int[sprite.colorCount];

			for (int i = 0; i < sprite.colorCount; i++)
			{
				// Three bytes per colour, made fully opaque.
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

		sprite = spriteBanks[spriteId];
		sprite.colorCount = 0;
		sprite.palette = null;
		sprite.frameCount = 0;
		sprite.frameStarts = null;
		sprite.frameCommands = null;
	}//clearSpriteData()

	public static final void drawSprite(int x, int y, int frameIndex, int transform)
	{
		SpriteData sprite = spriteBanks[currentSprite];

		// Frame f spans frameStarts[f] to frameStarts[f+1]. Its last short is the -1 terminator
		// that applyActionPattern stops at, so it is left out here. A frame number at or past
		// frameCount draws nothing.
		if (frameIndex >= sprite.frameCount) return;
		drawCommands(x, y, transform, sprite.frameCommands,
			sprite.frameStarts[frameIndex], sprite.frameStarts[frameIndex + 1] - 1);
	}//drawSprite()

	/**
	 * Runs the commands from startIdx up to, but not including, endIdx. A code with no handler
	 * advances by one short only.
	 */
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
				skip = drawCircleCommand(x, y, commands, startIdx, transform);
			else
				skip = 0;

			//Advance to next command
			startIdx += skip;
		}
	}//drawCommands()

	private static final int drawPartCommand(int x, int y, short commands[],
			int startIdx, int transform)
	{
		SpriteData sprite = spriteBanks[currentSprite];

		int partIndex;
		//Part index
		if ((partIndex = commands[startIdx] & 8191) >= 4096) return 2;

		// The top three bits of the part word are the part's rotation index into transformCodes.
		// Part indexes of 4096 and above, in the low 13 bits, are hidden parts that still take two
		// shorts.
		int rotation = (commands[startIdx++] & 57344) >> 13;

		// The offset short packs x in the high byte and y in the low byte. Shifting the short
		// keeps x signed, and y is made signed just below.
		regionParams[0] = commands[startIdx] >> 8;
		regionParams[1] = commands[startIdx] & 255;

		if (regionParams[1] > 127) regionParams[1] -= 256;

		regionParams[2] = sprite.partSrcX[partIndex];
		regionParams[3] = sprite.partSrcY[partIndex];
		regionParams[4] = sprite.partWidths[partIndex];
		regionParams[5] = sprite.partHeights[partIndex];
		regionParams[6] = 0;
		regionParams[7] = 0;
		regionParams[8] = transform;

		selectSprite();
		// The sprite's transform is first applied to the part's offset. It is then combined with
		// the part's own rotation to pick the drawRegion transform.
		if (transform != 0 || rotation != 0)
		{
			transform = findTransformIndex(transform);
			applyRotationFlags(transformCodes[transform]);
			rotation = combineRotations(transform, rotation);
			applyFlip(rotation);
			regionParams[8] = regionTransforms[rotation];
		}
		regionParams[0] += x;
		regionParams[1] += y;

		drawCurrentRegion();
		return 2;
	}//drawPartCommand()

	private static final int drawLineCommand(int x, int y, short commands[],
		int startIdx, int transform)
	{
		int palette[] = spriteBanks[currentSprite].palette;

		drawGraphics.setColor(palette[commands[startIdx++]]);

		short linePointCount = commands[startIdx++];
		// Steps onto the second point, so each segment reads its start one short back. n points
		// give n - 1 segments.
		startIdx++;

		int x1, y1, x2, y2, lineStartX = 0, lineStartY = 0;
		for (int i = 1; i < linePointCount; i++)
		{
			x1 = commands[startIdx - 1] >> 8;
			y1 = commands[startIdx - 1] & 0xFF;
			if (y1 > 127) y1 -= 256;

			x2 = commands[startIdx] >> 8;
			y2 = commands[startIdx] & 0xFF;
			if (y2 > 127) y2 -= 256;

			transformPoint(x1, y1, transform);
			lineStartX = transformedX;
			lineStartY = transformedY;

			transformPoint(x2, y2, transform);
			int lineEndX = transformedX;
			int lineEndY = transformedY;
			if (vectorScale != 100)
			{
				lineStartX = (lineStartX * vectorScale) >> 8;
				lineStartY = (lineStartY * vectorScale) >> 8;
				lineEndX = (lineEndX * vectorScale) >> 8;
				lineEndY = (lineEndY * vectorScale) >> 8;
			}

			//Draw line
			drawGraphics.drawLine(x + lineStartX, y + lineStartY,
				x + lineEndX, y + lineEndY);

			startIdx++;
		}
		return 2 + linePointCount;
	}//drawLineCommand()

	private static final int drawRectCommand(int x, int y, short commands[],
		int startIdx, int transform)
	{
		int palette[] = spriteBanks[currentSprite].palette;
		short fillColorIndex, outlineColorIndex;

		fillColorIndex = commands[startIdx++];
		if ((outlineColorIndex = commands[startIdx++]) == fillColorIndex)
			outlineColorIndex = -1;

		int cornerX = (commands[startIdx]) >> 8;
		int cornerY = commands[startIdx++] & 0xFF;

		if (cornerY > 127) cornerY -= 256;

		int rectWidth = commands[startIdx++];
		int rectHeight = commands[startIdx];

		transformPoint(cornerX, cornerY, transform);
		int newX = transformedX;
		int newY = transformedY;
		int temp;

		// A 90 or 270 degree turn swaps the sides, and the corner is moved so the rectangle still
		// covers the turned area.
		if (transform == 90 || transform == 270)
		{
			temp = rectWidth;
			rectWidth = rectHeight;
			rectHeight = temp;
		}

		if (transform == 8192
			|| transform == 180
			|| transform == 90)
			newX -= rectWidth;
		if (transform == 16384
			|| transform == 270
			|| transform == 180)
			 newY -= rectHeight;
		if (vectorScale != 100)
		{
			newX = (newX * vectorScale) >> 8;
			newY = (newY * vectorScale) >> 8;
			rectWidth = (rectWidth * vectorScale) >> 8;
			rectHeight = (rectHeight * vectorScale) >> 8;
		}
		//Draw rectangle
		if (fillColorIndex != -1)
		{
			drawGraphics.setColor(palette[fillColorIndex]);
			drawGraphics.fillRect(x + newX, y + newY,
				rectWidth, rectHeight);
		}
		if (outlineColorIndex != -1)
		{
			drawGraphics.setColor(palette[outlineColorIndex]);
			drawGraphics.drawRect(x + newX, y + newY,
				rectWidth, rectHeight);
		}
		return 5;
	}//drawRectCommand()

	public static final int drawPolyCommand(int x, int y, short commands[],
		int startIdx, int transform)
	{
		int palette[] = spriteBanks[currentSprite].palette;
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

		int firstX = commands[startIdx] >> 8;
		int firstY = commands[startIdx] & 0xFF;

		if (firstY > 127) firstY -= 256;

		int pointX = commands[startIdx + 1] >> 8;
		int pointY = commands[startIdx + 1] & 0xFF;

		if (pointY > 127) pointY -= 256;

		transformPoint(firstX, firstY, transform);
		int newX = transformedX;
		int newY = transformedY;

		transformPoint(pointX, pointY, transform);
		int prevPointX = transformedX;
		int prevPointY = transformedY;

		if (vectorScale != 100)
		{
			newX = (newX * vectorScale) >> 8;
			newY = (newY * vectorScale) >> 8;
			prevPointX = (prevPointX * vectorScale) >> 8;
			prevPointY = (prevPointY * vectorScale) >> 8;
		}

		//Draw polygon as a fan of triangles
		int endIdx = (startIdx + pointCount);
		// Draws a fan of triangles around the first point. A triangle lying wholly left of, above,
		// right of or below the 128-pixel screen is not drawn.
		for (int i = startIdx + 2; i < endIdx; i++)
		{
			pointX = commands[i] >> 8;
			pointY = commands[i] & 0xFF;

			if (pointY > 127) pointY -= 256;

			transformPoint(pointX, pointY, transform);
			int nextPointX = transformedX;
			int nextPointY = transformedY;

			if (vectorScale != 100)
			{
				nextPointX = (nextPointX * vectorScale) >> 8;
				nextPointY = (nextPointY * vectorScale) >> 8;
			}

			boolean shouldDraw = false;

			//Decide whether to draw or not based on clipping
			if (!((x + newX < 0
					&& x + prevPointX < 0
					&& x + nextPointX < 0)
				|| (y + newY < 0
					&& y + prevPointY < 0
					&& y + nextPointY < 0)
				|| (x + newX > 128
					&& x + prevPointX > 128
					&& x + nextPointX > 128)
				|| (y + newY > 128
					&& y + prevPointY > 128
					&& y + nextPointY > 128)))
					shouldDraw = true;

			if (shouldDraw && fillColor != -1)
			{
				//Draw triangle
				drawGraphics.setColor(fillColor);
				drawGraphics.fillTriangle(x + newX, y + newY,
					x + prevPointX, y + prevPointY, x + nextPointX, y + nextPointY);
			}
			prevPointX = nextPointX;
			prevPointY = nextPointY;
		}

		if (outlineColor != -1) //Draw outline
			drawLineCommand(x, y, commands, startIdx - 2, transform);

		return 3 + pointCount;
	}//drawPolyCommand()

	/**
	 * Takes raw codes, not indexes. Any code other than the five handled, including both flips
	 * together, leaves the point unchanged.
	 */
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
		transformedX = x;
		transformedY = y;
	}//transformPoint()


	/**
	 * Spawns each unused object whose tile lies inside the view widened by spawnMargin and inside
	 * the spawn range. The early return expects objects sorted by tile x: the first one past the
	 * right edge ends the scan.
	 */
	public static void spawnObjectsInView() {
	      if (objectTypes != null) {
	         for(int index = 0; index < objectTypes.length; ++index) {
	            if ((objectFlags[index] & 128) <= 0 && (objectFlags[index] & 127) <= 0) {
	               int pixelX;
	               if ((pixelX = (objectTileX[index] & 255) * tileSize) > -scrollX + viewWidth + spawnMargin) {
	                  return;
	               }

	               if (pixelX + tileSize >= -scrollX - spawnMargin && pixelX >= spawnMinX && pixelX <= spawnMaxX) {
	                  int pixelY = (objectTileY[index] & 255) * tileSize;
	                  if (pixelY <= -scrollY + viewHeight + spawnMargin && pixelY + tileSize >= -scrollY - spawnMargin && pixelY >= spawnMinY && pixelY <= spawnMaxY) {
	                     spawnObject(index, objectTileX[index] & 255, objectTileY[index] & 255);
	                  }
	               }
	            }
	         }
	      }

	   }

	
	/**
	 * scrollX and scrollY are the negated pixel positions of the view's left and top edges. With
	 * the clamp, scrollX stays between viewWidth minus the map width and 0: a map of two 256-pixel
	 * blocks under a 128-pixel view allows -384 to 0.
	 */
	private static void centerCamera() {
        scrollX = -cameraTargetX + (viewWidth >> 1);
        scrollY = -cameraTargetY + (viewHeight >> 1);
        if (clampCameraToMap) {
            if (scrollX > 0) {
                scrollX = 0;
            }

            if (scrollY > 0) {
                scrollY = 0;
            }

            int overflow;
            if ((overflow = viewWidth - (scrollX + mapBlockSize * mapWidthBlocks)) > 0) {
                scrollX += overflow;
            }

            if ((overflow = viewHeight - (scrollY + mapBlockSize * mapHeightBlocks)) > 0) {
                scrollY += overflow;
            }
        }

    }

	
	public static void renderWorld(Graphics graphics) {
        if (tileMapId >= 0) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.translate(viewX, viewY);
            drawLayers(graphics, 0, 0, 0, 0, viewWidth, viewHeight);
            buildRenderList();
            renderSprites(graphics);
            graphics.translate(-viewX, -viewY);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

	
	private static void renderSprites(Graphics graphics) {
        for(int i = 0; i < renderCount; ++i) {
          switch (renderTypes[i]) {
          case 0:
              drawSpriteEntry(renderIndices[i], graphics);
              break;
      }
        }
    }

  
	private static void drawSpriteEntry(int index, Graphics graphics) {
        int screenX = scaleToZoom(spriteX[index]) + scrollX;
        int screenY = scaleToZoom(spriteY[index]) + scrollY;
        byte flags = spriteFlags[index];
        int drawFlags = 0;

        if ((flags & 2) > 0) 
        	drawFlags = 8192;
        if ((flags & 4) > 0) 
        	drawFlags |= 0x4000;
     
        setCurrentSprite(spriteSheet[index]);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        applySpriteAction(index, false);
        drawSprite(screenX, screenY, spriteFrame[index], drawFlags);
        applySpriteAction(index, true);
    }

  
	public static int findFreeSprite() {
        for(int i = 0; i < 32; ++i) {
            if ((spriteFlags[i] & 1) == 0) {
                return i;
            }
        }
        return -1;
    }

    
	/**
	 * Returns -1 when all 32 sprites are in use. A new sprite is in use and visible (flags 9),
	 * with an empty box until setSpriteBox is called.
	 */
	public static int addSprite(int sheetIndex, int frameId, int worldPosX, int worldPosY, int drawDepth) {
        int spriteIndex;
        if ((spriteIndex = findFreeSprite()) < 0) 
        	return -1;
        spriteSheet[spriteIndex] = (byte)sheetIndex;
        bufferF[spriteIndex] = 0;
        spriteFrame[spriteIndex] = frameId;
        spriteX[spriteIndex] = worldPosX;
        spriteY[spriteIndex] = worldPosY;
        bufferG[spriteIndex] = 0;
        spriteFlags[spriteIndex] = 9;
        setSpriteBox(spriteIndex, 0, 0, 0, 0);
        spriteActionGroup[spriteIndex] = -1;
        spriteDepth[spriteIndex] = drawDepth;
        return spriteIndex;
    }

    
	public static void setSpriteBox(int index, int x, int y, int w, int h) {
        int[] box;
        (box = (int[])spriteBoxes[index])[0] = scaleToZoom(x);
        box[1] = scaleToZoom(y);
        box[2] = scaleToZoom(w);
        box[3] = scaleToZoom(h);
    }

	
    public static void deactivateSprite(int spriteIndex) {
        spriteFlags[spriteIndex] = 0;
    }

	
    public static void setCameraTarget(int x, int y) {
        cameraTargetX = scaleToZoom(x);
        cameraTargetY = scaleToZoom(y);
        centerCamera();
    }


    private static void buildRenderList() {
        renderCount = 0;
        addVisibleSprites();
        sortRenderList();
    }


    private static void addVisibleSprites() {
        for(int i = 0; i < 32; ++i) {
            if ((spriteFlags[i] & 1) != 0) {
                if ((spriteFlags[i] & 8) != 0) {
                    if (isSpriteOnScreen(i)) 
                    	addRenderEntry(0, i, spriteDepth[i]);
                }
            }
        }
    }

    
    private static void addRenderEntry(int type, int index, int order) {
        renderTypes[renderCount] = type;
        renderIndices[renderCount] = index;
        renderOrders[renderCount] = order;
        ++renderCount;
    }


    /**
     * Selection sort by ascending depth, so entities further up the lane are drawn first and
     * covered by nearer ones.
     */
    private static void sortRenderList() {
        int last = renderCount - 1;

        for(int pos = 0; pos < last; ++pos) {
            int best = pos;

            for(int scan = pos + 1; scan < renderCount; ++scan) {
                if (renderOrders[scan] < renderOrders[best]) {
                    best = scan;
                }
            }

            if (best != pos) {
                swapElements(renderTypes, best, pos);
                swapElements(renderIndices, best, pos);
                swapElements(renderOrders, best, pos);
            }
        }
    }

    
	private static DataInputStream openTileMapStream() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(GameScreen2.class.getResourceAsStream("/tmap.bin"));
		} catch (Exception e) {
		}
		return stream;
	}

    
	/**
	 * Reads only the header of tmap.bin: the map directory (stored last entry first), the tile
	 * size, the background colour and the card table, whose entry 0 is a placeholder. A block is
	 * 16 tiles.
	 */
	public static void loadTileMap(int mapFileId) {
		try {
			DataInputStream stream = openTileMapStream();
			tileMapId = mapFileId;

			int headerSize = stream.readInt();
			skipBytes(headerSize - 4, stream);

			int count;
			mapIds = new byte[count = stream.read()];
			mapOffsets = new int[count];

			for (int i = count-1; i >= 0; i--) {
				mapIds[i] = stream.readByte();
				mapOffsets[i] = stream.readInt();
			}

			tileSize = stream.read();
			backColor = stream.readInt();//background color
			mapBlockSize = tileSize << 4;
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

    
	/**
	 * Reopens the file and skips to the map's offset. Each object has a type, a data byte, tile x,
	 * tile y, flags and a property block. After a skipped header block, one byte packs the size in
	 * 16-tile blocks, low nibble width - 1 and high nibble height - 1, so 0x21 is 2 by 3 blocks.
	 * Each set bit of the 16-bit mask is followed by a full tile layer.
	 */
	public static void loadLevel(int mapId) {
		if (tileMapId == -1)
			return;
		int mapIndex;
		for (mapIndex = mapIds.length - 1; mapIndex >= 0; mapIndex--) {
			if (mapIds[mapIndex] == mapId) {
				break;
			}
		}

		objectTypes = null;
		enemyData = null;
		objectTileX = null;
		objectTileY = null;
		objectFlags = null;
		backupFlags = null;
		objectProperties = null;

		for (int i = 0; i < 16; i++)
			mapLayers[i] = null;// delete map layers

		try {
			DataInputStream stream = openTileMapStream();

			skipBytes(mapOffsets[mapIndex], stream);

			int count;
			if ((count = stream.read()) > 0) {
				objectTypes = new byte[count];
				enemyData = new byte[count];
				objectTileX = new byte[count];
				objectTileY = new byte[count];
				objectFlags = new byte[count];
				backupFlags = new byte[count];
				objectProperties = new Object[count];
			}

			for (int i = 0; i < count; i++) {
				objectTypes[i] = (byte) stream.read();
				enemyData[i] = (byte) stream.read();
				objectTileX[i] = (byte) stream.read();
				objectTileY[i] = (byte) stream.read();
				objectFlags[i] = (byte) stream.read();

				int blockSize;
				if ((blockSize = stream.read()) > 0) {
					byte[] block;
					readFully(block = new byte[blockSize], stream);
					objectProperties[i] = block;
				}
			}

			skipHeaderBlock(stream);
			stream.read();
      
			int packed;
			mapWidthBlocks = ((packed = stream.read()) & 15) + 1;
			mapHeightBlocks = (packed >> 4 & 15) + 1;
            
			mapWidthTiles = mapWidthBlocks * 16;
			mapHeightTiles = mapHeightBlocks * 16;
			spawnMinX = 0;
			spawnMaxX = mapWidthTiles * tileSize;
			spawnMinY = 0;
			spawnMaxY = mapHeightTiles * tileSize;
			stream.read();

			int layerMask = stream.readShort();
			for (int i = 0; i < 16; i++) {
				mapLayers[i] = null;

				if ((layerMask & 1) > 0) {
					mapLayers[i] = new byte[mapWidthTiles * mapHeightTiles];
					readFully((byte[]) mapLayers[i], stream);
				}
				layerMask >>= 1;
			}
			stream.close();
		} catch (Exception e) {
		}
	}

    
	public static byte[] getObjectData(int index) {
        return (byte[])objectProperties[index];
    }


    public static void setObjectFlag(int index, boolean state) {
        if (state) {
            objectFlags[index] |= 128;
            return;
        }

        objectFlags[index] &= -129;
    }


    public static void setSpriteMirrored(int spriteIndex, boolean mirrored) {
        if (mirrored) {
            spriteFlags[spriteIndex] |= 2;
            return;
        }

        spriteFlags[spriteIndex] &= -3;
    }


    public static boolean isSpriteMirrored(int spriteIndex) {
        return (spriteFlags[spriteIndex] & 2) > 0;
    }


    public static void setSpriteVisible(int spriteIndex, boolean solid) {
        if (solid) {
            spriteFlags[spriteIndex] |= 8;
            return;
        }

        spriteFlags[spriteIndex] &= -9;
    }


    public static boolean isSpriteVisible(int spriteIndex) {
        return (spriteFlags[spriteIndex] & 8) > 0;
    }


    /**
     * World units are 64 per tile.
     */
    public static int worldToTile(int value) {
        return value >> 6;
    }


    public static int tileToWorld(int value) {
        return value << 6;
    }


    /**
     * World units to pixels: with 16-pixel tiles, 1024 becomes 256.
     */
    public static int scaleToZoom(int value) {
        return value * tileSize >> 6;
    }


    /**
     * Pixels back to world units: with 16-pixel tiles, 256 becomes 1024.
     */
    public static int unscaleToZoom(int value) {
        return (value << 6) / tileSize;
    }


    public static int pixelsToTiles(int value) {
        return value / tileSize;
    }


    public static int tilesToPixels(int value) {
        return value * tileSize;
    }

    
    /**
     * Box offsets and size are in pixels. The sprite counts as on screen when any part of its box
     * overlaps the view.
     */
    public static boolean isSpriteOnScreen(int index) {
        int screenX = scaleToZoom(spriteX[index]) + scrollX;
        int screenY = scaleToZoom(spriteY[index]) + scrollY;
        int[] box = (int[])spriteBoxes[index];
        int right = screenX + box[0];
        int bottom = screenY + box[1];
        return right < viewWidth && bottom < viewHeight && right + box[2] > 0 && bottom + box[3] > 0;
    }

    
	public static void initImageLayers() {
        layerColumns = new int[2];
        layerRows = new int[2];
        cellW = new int[2];
        cellH = new int[2];
        layerOffsetX = new int[2];
        layerOffsetY = new int[2];
        layerParallaxX = new int[2];
        layerParallaxY = new int[2];
        layerRepeatX = new boolean[2];
        layerRepeatY = new boolean[2];
        layerVisible = new boolean[2];
        layerImages = new Object[2];
    }

    
	public static void clearImageLayer(int layerIndex) {
        if (layerImages != null) {
            layerImages[layerIndex] = null;
            layerVisible[layerIndex] = false;
        }
    }

    
	public static void clearAllLayers() {
        for(int i = 0; i < 2; ++i) {
            clearImageLayer(i);
        }
    }

    
	/**
	 * Layers start hidden, repeating both ways, with parallax 256.
	 */
	public static void setupLayer(int layer, int columns, int rows, int cellWidth, int cellHeight) {
        clearImageLayer(layer);
        layerOffsetX[layer] = 0;
        layerOffsetY[layer] = 0;
        layerColumns[layer] = columns;
        layerRows[layer] = rows;
        layerParallaxX[layer] = 256;
        layerParallaxY[layer] = 256;
        cellW[layer] = cellWidth;
        cellH[layer] = cellHeight;
        layerRepeatX[layer] = true;
        layerRepeatY[layer] = true;
        layerVisible[layer] = false;
        layerImages[layer] = new Image[columns * rows];
    }

    
	public static void setLayerVisible(int layerIndex, boolean visible) {
        layerVisible[layerIndex] = visible;
    }

    
    public static void setLayerRepeat(int layerIndex, boolean repeatX, boolean repeatY) {
        layerRepeatX[layerIndex] = repeatX;
        layerRepeatY[layerIndex] = repeatY;
    }

    
	public static void setLayerImage(int layerIndex, int cellX, int cellY, Image img) {
        ((Image[])layerImages[layerIndex])[cellY * layerColumns[layerIndex] + cellX] = img;
    }

    
    public static Image getLayerImageWrapped(int layerIndex, int cellX, int cellY) {
        cellX %= layerColumns[layerIndex];
        cellY %= layerRows[layerIndex];
        return getLayerImage(layerIndex, cellX, cellY);
    }

    
	public static Image getLayerImage(int layerIndex, int cellX, int cellY) {
            return ((Image[])layerImages[layerIndex])[cellY * layerColumns[layerIndex] + cellX];
    }

    
	public static void setLayerOffset(int layerIndex, int posX, int posY) {
        layerOffsetX[layerIndex] = posX;
        layerOffsetY[layerIndex] = posY;
    }

    
    private static void drawLayers(Graphics graphics, int clipX, int clipY, int worldX, int worldY, int w, int h) {
        for(int layer = 0; layer < 2; ++layer) {
            if (layerVisible[layer]) {
                drawLayer(layer, graphics, clipX, clipY, worldX, worldY, w, h);
            }
        }
    }

    
    // Draws one grid of layer images, scrolled by the camera times scale/256 plus the layer offset.
    private static void drawLayer(int layer, Graphics graphics, int clipX, int clipY, int worldX, int worldY, int w, int h) {
        graphics.setClip(clipX, clipY, w, h);
        Image[] images;
        if ((images = (Image[])layerImages[layer]) == null) {
            return ;
        } else {
            graphics.setColor(backColor);
            int cellWidth = cellW[layer];
            int cellHeight = cellH[layer];
            int localX = worldX - scrollX;
            int localY = worldY - scrollY;
            // Parallax 256 scrolls with the camera one to one, and 128 at half speed.
            int startX = (localX * layerParallaxX[layer] >> 8) - layerOffsetX[layer];
            int startY = (localY * layerParallaxY[layer] >> 8) - layerOffsetY[layer];
            int firstCol = startX / cellWidth;
            int firstRow = startY / cellHeight;
            int lastCol = (startX + w - 1) / cellWidth;
            int lastRow = (startY + h - 1) / cellHeight;
            int rowStartX = firstCol * cellWidth + ((scrollX - (worldX - clipX)) * layerParallaxX[layer] >> 8) + layerOffsetX[layer];
            int drawX = rowStartX;
            int drawY = firstRow * cellHeight + ((scrollY - (worldY - clipY)) * layerParallaxY[layer] >> 8) + layerOffsetY[layer];
            int row = firstRow;

            while (row <= lastRow) {
                if (layerRepeatY[layer] || row >= 0 && row < layerRows[layer]) {
                    for(int c = firstCol; c <= lastCol; ++c) {
                        Image image;
                        if ((layerRepeatX[layer] || c >= 0 && c < layerColumns[layer]) && (image = getLayerImageWrapped(layer, c, row)) != null) {
                            graphics.drawImage(image, drawX, drawY, 20);
                            // Any part of a cell the image does not cover is filled with
                            // backColor.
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

        // Bresenham error term. Starting at (0,0) toward (10,4), three steps reach (3,1).
        int error = major >> 1;
        for(int step = 0; step < maxSteps; ++step) {
            if ((error += minor) >= major) {
                error -= major;
                x1 += signX;
                y1 += signY;
            } else {
                x1 += stepX;
                y1 += stepY;
            }
            out[0] = x1;
            out[1] = y1;
        }

        return maxSteps;
    }

    
    public static void swapElements(int[] values, int a, int b) {
        int temp = values[a];
        values[a] = values[b];
        values[b] = temp;
    }

    
	/**
	 * Skips a count, two bytes, then for each entry a pair count, its pairs and four bytes. A zero
	 * count ends it at once.
	 */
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

	
    /**
     * Stores one part swap: parts whose id is fromPart are drawn as toPart, moved by (shiftX,
     * shiftY). Groups wrap modulo 3 and entries modulo 32, so group 1 entry 5 lands at index 37 of
     * the 96-entry tables.
     */
    public static void setActionPatternEntry(int actionGroup, int entryIndex, int fromPart, int toPart, int shiftX, int shiftY) {
        actionGroup %= 3;
        entryIndex = (entryIndex & 31) + (actionGroup << 5);
        patternFromParts[entryIndex] = fromPart & 8191;
        patternToParts[entryIndex] = toPart & 8191;
        patternShiftX[entryIndex] = shiftX;
        patternShiftY[entryIndex] = shiftY;
    }

    
    /**
     * Chooses which swap entries apply when the sprite is drawn. A group of -1 or a mask of 0
     * draws the frames unchanged.
     */
    public static void setSpriteAction(int spriteIndex, int actionGroup, int actionMask) {
        spriteActionGroup[spriteIndex] = (byte)actionGroup;
        spriteActionBits[spriteIndex] = actionMask;
    }

    
    /**
     * drawSpriteEntry calls this before drawing and again with invert set right after. Between
     * draws the shared frame data is therefore as loaded.
     */
    private static void applySpriteAction(int spriteIndex, boolean invert) {
        if (spriteActionGroup[spriteIndex] >= 0 && spriteActionBits[spriteIndex] != 0) {
            SpriteData animation;
            short start = (animation = spriteBanks[spriteSheet[spriteIndex]]).frameStarts[spriteFrame[spriteIndex]];
            short[] commands = animation.frameCommands;
            applyActionPattern(spriteActionGroup[spriteIndex], spriteActionBits[spriteIndex], invert, commands, start);
        }
    }

    
    // Swaps matching frame ids in the command list and shifts their offsets; invert undoes it.
    private static void applyActionPattern(int group, int bits, boolean invert, short[] commands, int start) {
        if (group >= 0 && bits != 0) {
            int step = 1;
            int[] matchValues;
            int[] replaceValues;
            // Undoing swaps the match and replacement tables and negates the shift, so a call with
            // invert set restores exactly what the plain call changed. Every sprite of a bank
            // shares these command arrays, so the two calls must always come in pairs around a
            // draw.
            if (invert) {
                matchValues = patternToParts;
                replaceValues = patternFromParts;
                step = -1;
            } else {
                matchValues = patternFromParts;
                replaceValues = patternToParts;
            }

            // Each group owns 32 entries, and bit k of bits selects entry group * 32 + k. For
            // example, bits 0b101 in group 1 apply entries 32 and 34.
            int slot = group << 5;
            int remaining = bits;

            for(int bit = 0; bit < 32; ++slot) {
                if ((remaining & 1) != 0) {
                    int pos = start;

                    while(commands[pos] != -1) {
                        // Only DRAW_PART (100) commands carry a part word. Other commands are
                        // stepped over with skipCommand, so their colour and point data is never
                        // taken for a part id.
                        if (commands[pos] != 100) {
                            pos = skipCommand(pos, commands);
                        } else {
                            ++pos;
                            if ((commands[pos] & 8191) != matchValues[slot]) {
                                pos += 2;
                            } else {
                                // The top three bits are the part's own rotation index and are
                                // kept. The shift is turned through that rotation so it moves the
                                // part the same way on screen. The cases follow the transformCodes
                                // order: case 2, both flips, negates both shifts, and case 4, a
                                // mirror, negates only x.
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
                                    high += step * patternShiftX[slot];
                                    low += step * patternShiftY[slot];
                                    break;
                                case 1:
                                    high -= step * patternShiftY[slot];
                                    low += step * patternShiftX[slot];
                                    break;
                                case 2:
                                    high -= step * patternShiftX[slot];
                                    low -= step * patternShiftY[slot];
                                    break;
                                case 3:
                                    high += step * patternShiftY[slot];
                                    low -= step * patternShiftX[slot];
                                    break;
                                case 4:
                                    high -= step * patternShiftX[slot];
                                    low += step * patternShiftY[slot];
                                    break;
                                case 5:
                                    high += step * patternShiftY[slot];
                                    low += step * patternShiftX[slot];
                                    break;
                                case 6:
                                    high += step * patternShiftX[slot];
                                    low -= step * patternShiftY[slot];
                                    break;
                                case 7:
                                    high -= step * patternShiftY[slot];
                                    low -= step * patternShiftX[slot];
                                }

                                // x goes back into the high byte and y into the low byte. Each
                                // must stay within -128..127 to survive the packing.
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

    
	public static final void initAnimSlots(int slotCount) {
		animTable = readAsset(0);
		slotSprite = new short[slotCount];
		slotAnim = new short[slotCount];
		slotFrame = new byte[slotCount];
		slotFrameDelay = new byte[slotCount];
		slotDelayLeft = new byte[slotCount];
		slotLoop = new boolean[slotCount];

		for (int i = slotCount - 1; i >= 0; i--) {
			slotSprite[i] = -1;
		}
	}

    
	public static final void freeAnimSlots() {
		for (int i = slotSprite.length - 1; i >= 0; i--) {
			slotSprite[i] = -1;
		}
	}

	/**
	 * Data of one sprite bank: the image and part table come from loadSprite, the palette and
	 * frame commands from loadSpriteData.
	 */
	private static class SpriteData
	{
		public Image image;
		public boolean loaded;
		//Drawing command flags
		//(1=partSrcX, 2=partSrcY, 4=partWidths,
		//8=partHeights, 16=partOffsetsX)
		//32=partOffsetsY, 64=frameIndexes
		//128, 256, 512, 0x8000 read but ignored
		public short flags;
		//Coordinate part pairs
		public short[] partSrcX;
		public short[] partSrcY;
		public short[] partWidths;
		public short[] partHeights;
		public short[] partOffsetsX;
		public short[] partOffsetsY;
		public short[] frameIndexes;
		//Palette data
		public short colorCount;
		public int[] palette;
		//Frame data
		public short frameCount;
		public short[] frameStarts;
		public short[] frameCommands;
	}//class SpriteData

}
