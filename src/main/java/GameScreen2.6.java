import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen2 extends GameCanvas implements Runnable {
   public static final String[] spriteNames = {"prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"};
   private static int screenMode;
   private static String[] textLines;
   private static String[] menuLines;
   public static boolean enabled;
   private static long lastTickTime;
   public static final int[] frameTable;
   private static int[] rgbBuffer;
   private static final String[] labels;
   private static final String[] messages;
   private static final int[] layout;
   private static int loadStep;
   private static byte[] mapData;
   private static byte[] tileData;
   public static byte[] layerData;
   public static byte[] collisionData;
   public static byte[] objectData;
   private static int[] tileX;
   private static int[] tileY;
   private static int[] tileIds;
   public static byte[] levelData;
   public static int[] frameOffsets;
   public static byte[] frameData;
   private static byte[] animData;
   public static int mapWidth;
   public static int mapHeight;
   private static int tileCount;
   private static int scrollY;
   public static int[] imageWidths;
   public static int[] imageHeights;
   public static int[] imageOffsets;
   private static int[] spriteX;
   private static int[] spriteY;
   private static int[] spriteFrames;
   public static final String[] levelNames;
   private static boolean[] visibleFlags;
   private static int cameraX;
   private static int[] cameraBounds;
   private static int cameraY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   private static int scrollSpeed;
   private static int scrollLeft;
   private static int scrollRight;
   private static int scrollTop;
   private static int scrollBottom;
   private static int shakeTimer;
   private static int shakeAmount;
   private static int fadeLevel;
   private static int fadeStep;
   private static int stageIndex;
   private static int sectionIndex;
   private static int waveIndex;
   private static int enemyCount;
   private static int spawnTimer;
   private static int bossIndex;
   private static int bossHealth;
   private static boolean inputHeld;
   private static boolean upHeld;
   private static boolean downHeld;
   private static boolean leftHeld;
   private static boolean rightHeld;
   private static boolean fireHeld;
   private static boolean[] invulnerable;
   private static int hitCount;
   private static int[] entryOffset;
   private static byte[] entityType;
   private static byte[] shadowSprite;
   private static byte[] entitySprite;
   private static byte[] entityState;
   private static int[] entityMode;
   private static int[] posX;
   private static int[] posY;
   private static int[] posZ;
   private static int[] drawLayer;
   private static int[] stateTimer;
   private static int[] energy;
   private static int[] motionFlags;
   private static int[] speedX;
   private static int[] speedZ;
   private static int[] friction;
   private static int bonusTimer;
   private static int levelTimer;
   private static int scoreValue;
   private static int throwDistance;
   private static int[] comboAnims;
   private static int[] attackDamage;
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
   private static boolean cutsceneActive;
   private static int bonusCount;
   private static int bonusStep;
   private static boolean throwRequested;
   private static int holdHits;
   private static int grabTimer;
   private static int escapeProgress;
   private static int respawnTimer;
   private static int continueCount;
   private static boolean blinking;
   private static int menuIndex;
   private static int menuOffset;
   private static int optionIndex;
   private static int soundVolume;
   private static int vibrationLevel;
   private static int difficulty;
   private static int lives;
   private static final int[] playerSpawnData;
   private static final int[] playerSpawnFrames;
   private static final int[] companionSpawnData;
   private static final int[] scoreTable;
   private static final int[] timeTable;
   private static final int[] bonusTable;
   private static final int[] stageTable;
   private static final int[] waveTable;

   private static void applyMotion(int entity) {
      if (speedX[entity] != 0) {
         if ((motionFlags[entity] & 2) > 0) {
            posX[entity] += clampDeltaX(entity, speedX[entity]);
         } else {
            posX[entity] += speedX[entity];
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
         deltaZ = clampDeltaZ(entity, deltaZ);
      }
      posZ[entity] += deltaZ;
      // bounce once with half the speed when landing
      if ((motionFlags[entity] & 4) > 0 && deltaZ < speedZ[entity]) {
         motionFlags[entity] &= ~4;
         speedZ[entity] = -(speedZ[entity] >> 1);
      }
      speedZ[entity] += 8;
      if (deltaZ == 0 && speedX[entity] == 0) {
         motionFlags[entity] = 0;
      }
   }

   private static boolean updateFall(int entity) {
      stepMotion(entity);
      if (posZ[entity] == 0) {
         setFrame(entitySprite[entity], 4);
      } else if (speedZ[entity] < 0 && (motionFlags[entity] & 4) > 0) {
         if (getFrame(entitySprite[entity]) == 0) {
            setFrame(entitySprite[entity], 1);
         } else {
            setFrame(entitySprite[entity], 2);
         }
      } else {
         setFrame(entitySprite[entity], 3);
      }
      if (motionFlags[entity] == 0) {
         setFrame(entitySprite[entity], 4);
         return false;
      }
      return true;
   }

   private static void launchEntity(int entity, int side, int liftSpeed, int drag) {
      int pushX = 16;
      if (side == 1) {
         pushX = -16;
      }
      setVelocity(entity, pushX, liftSpeed, 1, drag);
      setAnimation(entitySprite[entity], entityParam(entity, 12), 0, false);
   }

   private static void addEnergy(int entity, int amount) {
      if (entity == 0 && energy[entity] == 100) {
         return;
      }
      energy[entity] = Math.max(0, energy[entity] + amount);
   }

   private static void initPlayer(int x, int y, int z) {
      setupEntities(x, y, z, playerSpawnData, playerSpawnFrames);
      companionEntity = spawnEntity(0, 0, companionSpawnData, null);
      drawLayer[0] = 1;
      drawLayer[companionEntity] = 3;
      setFacing(0, 2);
      throwDistance = 64;
      cutsceneActive = false;
      playMusic(8);
      resetScroll(0, 0);
      entryOffset[0] = -160;
      focusCamera(0);
      hitCount = 0;
   }

   private static void addSpecial(int amount) {
      specialMeter = Math.max(0, Math.min(specialMeter + amount, 100));
   }

   private static void updateStanding() {
      updateKeyTaps();
      int key;
      if ((key = lastTappedKey()) == 128 && wasDoubleTapped(key)) {
         clearKeyTaps();
         punchCount = 0;
         performAttack(4);
         return;
      }
      if (key == 256) {
         clearKeyTaps();
         startJump();
         return;
      }
      int speed = entityParam(0, 10);
      if (upHeld && rightHeld) {
         setFacing(0, 2);
         startJump();
         return;
      }
      if (upHeld && leftHeld) {
         setFacing(0, 1);
         startJump();
         return;
      }
      if (downHeld && rightHeld) {
         if (wasDoubleTapped(128)) {
            setFacing(0, 2);
            punchCount = 0;
            performAttack(4);
            return;
         }
         walkRight(speed);
         return;
      }
      if (downHeld && leftHeld) {
         if (wasDoubleTapped(128)) {
            setFacing(0, 1);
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
      if (fireHeld && wasPressed(16)) {
         startAttack();
         return;
      }
      if (getAnimation(entitySprite[0]) == 13) {
         if (!isAnimating(entitySprite[0])) {
            setAnimation(entitySprite[0], 343, 1, true);
            return;
         }
      } else if (getAnimation(entitySprite[0]) != 343) {
         setAnimation(entitySprite[0], 13, 1, false);
      }
   }

   private static void walkLeft(int speed) {
      if (getFacing(0) != 1) {
         setFacing(0, 1);
         return;
      }
      moveX(0, clampDeltaX(0, -speed));
   }

   private static void walkRight(int speed) {
      if (getFacing(0) != 2) {
         setFacing(0, 2);
         return;
      }
      moveX(0, clampDeltaX(0, speed));
   }

   private static void walkVertical(int delta) {
      int oldY = posY[0];
      int moved = clampDeltaY(0, delta);
      moveY(0, moved);
      if (moved != 0) {
         // grab an enemy whose lane the player has just crossed
         for (int other = 1; other < 46; other++) {
            if (isGrabbable(other) && entityType[other] != 3 && entityType[other] != 14 && (entityMode[other] == 0 || entityMode[other] == 1)
                    && (posY[0] <= posY[other] && oldY >= posY[other] || posY[0] >= posY[other] && oldY <= posY[other])
                    && Math.abs(posX[0] - posX[other]) < 64) {
               grabEntity(other);
               return;
            }
         }
      }
   }

   private static void grabEntity(int target) {
      throwRequested = false;
      clearKeyTaps();
      holdTimer = 16;
      holdHits = 0;
      entityState[0] = 14;
      entityMode[target] = 7;
      heldEntity = target;
      positionHeld();
   }

   private static void releaseHeld() {
      int offset = throwDistance + entityParam(heldEntity, 18) - 2;
      if (getFacing(0) == 1) {
         offset = -offset;
         setFacing(heldEntity, 2);
      } else {
         setFacing(heldEntity, 1);
      }
      posX[heldEntity] = posX[0] + offset;
      posY[heldEntity] = posY[0] - 1;
      startFalling(heldEntity);
      setFrame(entitySprite[heldEntity], entityParam(heldEntity, 16));
      heldEntity = -1;
      entityState[0] = 0;
   }

   private static void checkThrowInput() {
      updateKeyTaps();
      int key;
      if (!throwRequested && (key = lastTappedKey()) == 32 && wasDoubleTapped(key)) {
         throwRequested = true;
      }
   }

   private static void updateHolding() {
      holdTimer = Math.max(0, holdTimer - 1);
      if (holdTimer <= 0) {
         clearKeyTaps();
         releaseHeld();
         return;
      }
      checkThrowInput();
      if (throwRequested) {
         clearKeyTaps();
         startThrow();
         return;
      }
      refreshEntity(heldEntity);
      int speed = entityParam(0, 10);
      if (downHeld) {
         moveHoldingY(clampDeltaY(0, speed));
      } else if (upHeld) {
         moveHoldingY(clampDeltaY(0, -speed));
      } else if (leftHeld) {
         if (getFacing(0) != 1) {
            setFacing(0, 1);
         } else {
            moveHoldingX(clampDeltaX(0, -speed));
         }
      } else if (rightHeld) {
         if (getFacing(0) != 2) {
            setFacing(0, 2);
         } else {
            moveHoldingX(clampDeltaX(0, speed));
         }
      } else if (fireHeld) {
         if (wasPressed(16)) {
            hitHeld();
         }
      } else {
         playAnimation(0, 696, 1, true);
      }
      if (entityState[0] == 14) {
         positionHeld();
      }
   }

   private static void moveHoldingX(int delta) {
      posX[0] += delta;
      playAnimation(0, 643, 1, true);
   }

   private static void moveHoldingY(int delta) {
      posY[0] += delta;
      playAnimation(0, 643, 1, true);
   }

   private static void positionHeld() {
      if (getAnimation(entitySprite[0]) == 696) {
         posX[heldEntity] = posX[0];
         posY[heldEntity] = posY[0];
      } else {
         if (getFacing(0) == 1) {
            posX[heldEntity] = posX[0] - 32;
         } else {
            posX[heldEntity] = posX[0] + 32;
         }
         posY[heldEntity] = posY[0] - 32;
      }
      setFacing(heldEntity, getFacing(0));
      playAnimation(heldEntity, entityParam(heldEntity, 20), 1, true);
   }

   private static void hitHeld() {
      refreshEntity(heldEntity);
      playSound(8);
      posX[heldEntity] = posX[0];
      posY[heldEntity] = posY[0];
      holdTimer = 16;
      holdHits++;
      addEnergy(heldEntity, -attackDamage[0]);
      addEnergy(0, -3);
      addSpecial(3);
      if (energy[heldEntity] > 0) {
         if (getFacing(0) == 1) {
            spawnHitEffect(posX[heldEntity] - 64, posY[heldEntity]);
         } else {
            spawnHitEffect(posX[heldEntity] + 64, posY[heldEntity]);
         }
      }
      if (energy[heldEntity] <= 0) {
         setFacing(heldEntity, oppositeFacing(0));
         killEntity(heldEntity, getFacing(0));
         heldEntity = -1;
      } else if (holdHits >= 3) {
         // the third hit knocks the held enemy away
         setFacing(heldEntity, oppositeFacing(0));
         throwEntity(heldEntity, getFacing(0), -60);
         heldEntity = -1;
      } else {
         setAnimation(entitySprite[heldEntity], entityParam(heldEntity, 21), 1, false);
      }
      setAnimation(entitySprite[0], 214, 1, false);
      entityState[0] = 15;
   }

   private static void updateHoldHit() {
      if (heldEntity >= 0) {
         checkThrowInput();
      }
      if (!isAnimating(entitySprite[0])) {
         if (heldEntity >= 0) {
            entityState[0] = 14;
            return;
         }
         clearKeyTaps();
         entityState[0] = 0;
      }
   }

   private static void startThrow() {
      posX[heldEntity] = posX[0];
      posY[heldEntity] = posY[0];
      setAnimation(entitySprite[0], 497, 1, false);
      setAnimation(entitySprite[heldEntity], entityParam(heldEntity, 22), 1, false);
      entityState[0] = 44;
   }

   private static void updateThrow() {
      if (!isAnimating(entitySprite[0])) {
         spawnHitEffect(posX[heldEntity], posY[heldEntity]);
         if (energy[heldEntity] <= 0) {
            playSound(4);
            killEntity(heldEntity, getFacing(0));
         } else {
            playSound(8);
            setFacing(heldEntity, oppositeFacing(0));
            throwEntity(heldEntity, getFacing(0), -60);
         }
         heldEntity = -1;
         entityState[0] = 0;
         return;
      }
      if (getFrame(entitySprite[0]) == 10 && frameChanged()) {
         addEnergy(heldEntity, -attackDamage[7]);
         addEnergy(0, -3);
      }
      refreshEntity(heldEntity);
   }

   private static void startJump() {
      int pushX = 16;
      if (getFacing(0) == 1) {
         pushX = -16;
      }
      playSound(-1);
      setVelocity(0, pushX, -50, 2, 2);
      attackType = 3;
      setAnimation(entitySprite[0], 430, 1, false);
      entityState[0] = 1;
   }

   private static void updateJump() {
      updateAirborne();
      if (motionFlags[0] > 0 && posZ[0] == 0 && getFrame(entitySprite[0]) > 1 && (leftHeld || rightHeld || upHeld || downHeld)) {
         motionFlags[0] = 0;
         entityState[0] = 0;
      }
   }

   private static void updateAirborne() {
      int frame;
      if ((frame = getFrame(entitySprite[0])) >= 0 && frame <= 1) {
         return;
      }
      stepMotion(0);
      if (motionFlags[0] == 0) {
         entityState[0] = 0;
      }
   }

   private static void startAttack() {
      for (int other = 1; other < 46; other++) {
         if (isMount(other) && entityState[other] == 64) {
            if (isInLane(other, 0) && Math.abs(posX[other] - posX[0]) < 64) {
               startMount(other);
               return;
            }
         } else if (isPickup(other) && entityState[other] == 26 && isInLane(other, 0) && Math.abs(posX[other] - posX[0]) < 128) {
            startPickup(other);
            return;
         }
      }
      punchCount = 0;
      performAttack(0);
   }

   private static void performAttack(int type) {
      if (type == 2) {
         setVelocity(0, 0, -40, 0, 2);
      } else if (type == 4) {
         setVelocity(0, getFacing(0) == 2 ? 32 : -32, 0, 2, 2);
      }
      if (type != 0 && type != 1 && type != 6) {
         if (type == 2) {
            playSound(-1);
         } else if (type == 4) {
            playSound(-1);
         }
      }
      attackType = type;
      nextAttack = -1;
      setAnimation(entitySprite[0], comboAnims[type], 1, false);
      entityState[0] = 2;
   }

   private static void updateAttack() {
      if (attackType == 2) {
         updateAirborne();
         return;
      }
      if (attackType == 4) {
         if (!isAnimating(entitySprite[0])) {
            setAnimation(entitySprite[0], 332, 1, true);
         }
         stepMotion(0);
         if (motionFlags[0] == 0) {
            entityState[0] = 0;
         }
         return;
      }
      // queue the next combo move while the first punch plays
      if (attackType == 0 && nextAttack == -1) {
         if (wasPressed(16)) {
            nextAttack = 0;
            punchCount++;
            if (punchCount > 1) {
               nextAttack = 1;
               punchCount = 0;
            }
         } else if (upHeld && wasDoubleTapped(64)) {
            nextAttack = 2;
         } else if (leftHeld && getFacing(0) == 1 || rightHeld && getFacing(0) == 2) {
            nextAttack = 1;
         }
      }
      if (!isAnimating(entitySprite[0])) {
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
      setAnimation(entitySprite[0], 552, 1, false);
      heldEntity = item;
      entityState[0] = 3;
   }

   private static void updatePickup() {
      if (!isAnimating(entitySprite[0])) {
         entityState[0] = 4;
         return;
      }
      int step;
      if ((step = getFrame(entitySprite[0]) - 1) >= 0) {
         placeCarried(carryOffsetX[step], carryOffsetZ[step]);
      }
   }

   private static void updateCarrying() {
      int speed = entityParam(0, 10);
      if (downHeld) {
         carryMoveY(clampDeltaY(0, speed));
      } else if (upHeld) {
         carryMoveY(clampDeltaY(0, -speed));
      } else if (leftHeld) {
         if (getFacing(0) != 1) {
            setFacing(0, 1);
         } else {
            carryMoveX(clampDeltaX(0, -speed));
         }
      } else if (rightHeld) {
         if (getFacing(0) != 2) {
            setFacing(0, 2);
         } else {
            carryMoveX(clampDeltaX(0, speed));
         }
      } else if (fireHeld && wasPressed(16)) {
         startThrowCarried();
      } else {
         playAnimation(0, 457, 1, true);
      }
      if (entityState[0] == 4) {
         if (getAnimation(entitySprite[0]) != 457) {
            placeCarried(-16, -228);
            return;
         }
         placeCarried(carryOffsetX[3], carryOffsetZ[3]);
      }
   }

   private static void placeCarried(int offsetX, int offsetZ) {
      placeRelative(heldEntity, offsetX, offsetZ);
   }

   private static void placeRelative(int entity, int offsetX, int offsetZ) {
      if (getFacing(0) == 2) {
         posX[entity] = posX[0] - offsetX;
      } else {
         posX[entity] = posX[0] + offsetX;
      }
      posY[entity] = posY[0] + 1;
      posZ[entity] = offsetZ;
   }

   private static void carryMoveX(int delta) {
      posX[0] += delta;
      playAnimation(0, 469, 1, true);
   }

   private static void carryMoveY(int delta) {
      posY[0] += delta;
      playAnimation(0, 469, 1, true);
   }

   private static void startThrowCarried() {
      setAnimation(entitySprite[0], 634, 1, false);
      placeCarried(carryOffsetX[4], carryOffsetZ[4]);
      entityState[0] = 5;
   }

   private static void updateThrowCarried() {
      if (getFrame(entitySprite[0]) == 1 && frameChanged()) {
         placeCarried(-16, -228);
         int pushX = getFacing(0) == 1 ? -24 : 24;
         setVelocity(heldEntity, pushX, -20, 1, 0);
         entityState[heldEntity] = 22;
         heldEntity = -1;
      }
      if (!isAnimating(entitySprite[0])) {
         entityState[0] = 0;
      }
   }

   private static void dropCarried() {
      throwDistance = 64;
      if (heldEntity > 0) {
         if (isPickup(heldEntity) || isMount(heldEntity)) {
            setSpriteVisible(shadowSprite[companionEntity], false);
            setAnimation(entitySprite[companionEntity], 455, 0, false);
            drawLayer[heldEntity] = 0;
            drawLayer[0] = 1;
            if (isMount(heldEntity)) {
               addEnergy(heldEntity, -2);
               setAnimation(entitySprite[heldEntity], entityParam(heldEntity, 2), 0, false);
               posZ[heldEntity] = -192;
            }
            setVelocity(heldEntity, 0, 0, 1, 4);
            entityState[heldEntity] = 23;
            onMounted(heldEntity);
            heldEntity = -1;
            return;
         }
         releaseHeld();
      }
   }

   private static void hurtPlayer(int side, int amount) {
      spawnHitEffect(posX[0], posY[0]);
      if (!mounted && !blinking) {
         playSound(8);
         dropCarried();
         addEnergy(0, amount);
         energy[0] = Math.min(100, energy[0]);
         setFacing(0, side == 1 ? 2 : 1);
         if (energy[0] >= 100 && !invulnerable[0]) {
            knockDownPlayer(side);
            return;
         }
         setVelocity(0, getFacing(0) == 1 ? 8 : -8, 0, 1, 2);
         setAnimation(entitySprite[0], entityParam(0, 11), 1, false);
         entityState[0] = 6;
         return;
      }
   }

   private static void updateHurt() {
      stepMotion(0);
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
         stateTimer[0] = 4;
         entityState[0] = 8;
      }
   }

   private static void updateDying() {
      stateTimer[0]--;
      if (stateTimer[0] <= 0) {
         stopMusic();
         resetStage();
         entityState[0] = -1;
         changeScene(3);
      }
   }

   private static void grabbedBy(int grabber) {
      dropCarried();
      setFacing(0, oppositeFacing(grabber));
      grabTimer = 8;
      escapeProgress = 0;
      setAnimation(entitySprite[0], 462, 1, true);
      entityState[0] = 10;
      grabberEntity = grabber;
      posX[grabber] = posX[0];
      posY[grabber] = posY[0] - 1;
      posZ[grabber] = 0;
      setAnimation(entitySprite[grabber], 35, 1, true);
      entityMode[grabber] = 9;
   }

   private static void updateGrabbed() {
      grabTimer = Math.max(0, grabTimer - 1);
      if (--grabTimer <= 0) {
         grabTimer = 8;
         addEnergy(0, 1);
         if (energy[0] >= 100 && !invulnerable[0]) {
            knockAway(grabberEntity, getFacing(0), 13, 2);
            knockDownPlayer(oppositeFacing(0));
            return;
         }
      }
      // mashing the fire key frees the player
      if (fireHeld && wasPressed(16)) {
         escapeProgress += 10;
         if (escapeProgress >= 100) {
            knockAway(grabberEntity, getFacing(0), 13, 2);
            entityState[0] = 0;
            return;
         }
      } else {
         escapeProgress = Math.max(0, escapeProgress - 2);
         if (leftHeld) {
            setFacing(0, 1);
            setFacing(grabberEntity, 2);
            return;
         }
         if (rightHeld) {
            setFacing(0, 2);
            setFacing(grabberEntity, 1);
         }
      }
   }

   private static void startMount(int mount) {
      dropCarried();
      setAnimation(entitySprite[0], 298, 1, false);
      heldEntity = mount;
      entityState[0] = 13;
   }

   private static void updateMounting() {
      if (!isAnimating(entitySprite[0])) {
         throwDistance = 64;
         entityState[0] = 11;
      }
   }

   private static void updateRiding() {
      int speed = entityParam(0, 10);
      if (downHeld) {
         rideMoveY(clampDeltaY(0, speed));
      } else if (upHeld) {
         rideMoveY(clampDeltaY(0, -speed));
      } else if (leftHeld) {
         if (getFacing(0) != 1) {
            setFacing(0, 1);
         } else {
            rideMoveX(clampDeltaX(0, -speed));
         }
      } else if (rightHeld) {
         if (getFacing(0) != 2) {
            setFacing(0, 2);
         } else {
            rideMoveX(clampDeltaX(0, speed));
         }
      } else if (fireHeld && wasPressed(16)) {
         dismount();
      } else {
         rideIdle();
      }
      if (entityState[0] == 11) {
         posX[heldEntity] = posX[0];
         if (getAnimation(entitySprite[0]) == 657) {
            setSpriteVisible(shadowSprite[companionEntity], true);
            posX[companionEntity] = posX[0];
            posY[companionEntity] = posY[0];
            posY[heldEntity] = posY[0];
            drawLayer[0] = 1;
            drawLayer[heldEntity] = 2;
         } else {
            setSpriteVisible(shadowSprite[companionEntity], false);
            setAnimation(entitySprite[companionEntity], 455, 0, false);
            posY[heldEntity] = posY[0];
            drawLayer[0] = 2;
            drawLayer[heldEntity] = 1;
         }
         setFacing(companionEntity, getFacing(0));
         setFacing(heldEntity, getFacing(0));
      }
   }

   private static void rideIdle() {
      playAnimation(0, 657, 1, true);
      playAnimation(heldEntity, 356, 1, true);
      playAnimation(companionEntity, 652, 1, true);
   }
}
