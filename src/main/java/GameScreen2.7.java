import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen2 extends GameCanvas implements Runnable {
    public static final String[] spriteNames = {
        "prota", "robots", "robotitos", "objetos", "fx", "dragon", "f"
    };
    
    private static int levelIndex;
    
    private static String[] levelNames;
    
    public static boolean paused;
    
    private static int frameCount2;
    
    private static long lastTime;
    
    public static byte gameState;
    
    private static byte subState;
    
    public static int[] frameIndices;
    
    public static final int[] colorTable;
    
    private static int[] indexMap;
    
    public static SpriteFrame[] animations;
    
    public static boolean firstRun;
    
    private static final String[] menuTexts;
    
    private static final String[] imageNames2;
    
    private static final int[] sizes;
    
    private static int currentTrack;
    
    private static long lastTick;
    
    private static byte[] aiStates;
    
    public static boolean[] flags;
    
    public static byte[] saveData;
    
    private static byte[] animIds;
    
    public static byte[] cardData;
    
    public static byte[] entityTypes;
    
    private static int[] entityY;
    
    public static int[] entityScreenX;
    
    public static int[] bitmaskTable;
    
    private static byte[] dirData;
    
    private static int anchorY;
    
    private static int anchorZ;
    
    private static int cameraX4;
    
    private static boolean clampCamera;
    
    public static int cameraX2;
    
    public static int[] frameTable;
    
    public static int[] attackValues;
    
    public static int[] offsetPY;
    
    public static int[] scaleY;
    
    /** 直线追踪的结果坐标（[0]=X，[1]=Y） */
    public static int[] entityType;
    
    private static int[] bodyX;
    
    private static int[] bodyY;
    
    private static int[] bodyZ;
    
    private static int[] bodyScale;
    
    public static final String[] animNames;
    
    private static byte[] slotFrame;
    
    private static byte[] slotRepeat;
    
    private static byte[] slotRepeatCounter;
    
    private static int bossHp;
    
    private static int[] cooldowns;
    
    private static int counter;
    
    private static int fadeLevel;
    
    private static int fadeStep;
    
    /** 背景图片 */
    private static Image backgroundImage;
    
    private static int bobDirection;
    
    private static int introTimer;
    
    private static int bgOffset;
    
    private static int bombCount;
    
    private static int choiceIndex;
    
    public static boolean creditsDone;
    
    private static int screenWidth;
    
    /** 屏幕高度 */
    private static int screenHeight;
    
    private static int bossTarget;
    
    private static int comboCount;
    
    private static int currentScreen;
    
    private static int lastState;
    
    private static Graphics drawGraphics;
    
    private static boolean introDone;
    
    private static int stageIndex;
    
    private static final Object[] emptyPairs;
    
    private static boolean actionHeld;
    
    private static int menuSelect;
    
    private static int bonusCount;
    
    private static int bonusTimer;
    
    private static int bonusValue;
    
    private static int bonusType;
    
    private static int bonusFlags;
    
    private static final int[] helpRows;
    
    private static int hudOffsetX;
    
    private static int hudCombo;
    
    private static int hudAlpha;
    
    private static int fireCooldown;
    
    private static int barColor;
    
    private static int ammoLeft;
    
    private static int bulletCount;
    
    private static int actorCount;
    
    private static int actorLimit;
    
    private static byte[] actorIds;
    
    private static byte[] actorSlot;
    
    private static byte[] actorLayer;
    
    private static int[] actorSprite;
    
    private static byte[] actorEffect;
    
    private static byte[] actorFrameTimer;
    
    private static int[] actorX;
    
    private static int[] actorPosX;
    
    private static int[] actorPosY;
    
    private static int[] actorVelX;
    
    private static int[] actorVelY;
    
    private static int[] actorTimer;
    
    private static int[] actorCooldown;
    
    private static int[] actorStep;
    
    private static Object[] actorData;
    
    private static Object[] actorTemplate;
    
    private static int[] animFlags;
    
    private static int[] animFrom;
    
    private static int[] altFrames;
    
    private static int[] idleFrames;
    
    private static int[] moveFrames;
    
    private static int[] attackFrames;
    
    private static int[] deathFrames2;
    
    private static int mapCursorX;
    
    private static int mapCursorY;
    
    private static int attackerId;
    
    private static int defenderId;
    
    private static int attackRange;
    
    private static int[] knockbackValues;
    
    private static int bossPhase;
    
    private static int flashCount;
    
    private static boolean busy;
    
    private static int lightTimer;
    
    private static int fadeLevel2;
    
    private static int fadeTimer;
    
    private static int pauseCounter;
    
    private static int attackPhase;
    
    /** 按键组合表（每条4个按键，第5个为组合结果） */
    private static int[] comboPattern;
    
    private static int keyPos;
    
    /** 最近输入的按键缓冲区（20表示空） */
    private static int[] keyBuffer;
    
    private static final int[] deathFrames;
    
    private static final int[] spawnFrames;
    
    private static final int[] animWalk;
    
    private static final int[] animHit1;
    
    private static final int[] animHit2;
    
    private static final int[] animDie;
    
    private static final int[] animAttack;
    
    private static final int[] animJump;
    
    private static final int[] animFall;
    
    private static final int[] animClimb;
    
    private static final int[] animShoot;
    
    private static final int[] animRun;
    
    private static final int[] animIdle;
    
    private static final int[] animSlide;
    
    private static final int[] animPush;
    
    private static final int[] animPull;
    
    private static final int[] animDuck;
    
    private static final int[] animStand;
    
    private static final int[] animTaunt;
    
    private static final int[] animCheer;
    
    private static final int[] animBow;
    
    private static final int[] animWave;
    
    private static final int[] animSpin;
    
    private static final int[] bulletFrames;
    
    private static final int[] fireballFrames;
    
    private static final int[] effectFrames;
    
    private static final int[] bossFrames;
    
    private static final int[] smokeFrames;
    
    private static final int[] sparkFrames;
    
    private static void updateEnemyMove(int actor) {
        if(!isSpriteOnScreen(actorSlot[actor])) {
            altFrames[idleFrames[actor]] = 1;
            releaseActor(actor);
            return;
        }
        int offset;
        if(getActorLayer(actor) == 1) {
            offset = -128;
            animFrom[actor] -= 2;
        } else {
            offset = 128;
            animFrom[actor] += 2;
        }
        actorPosX[actor] += animFrom[actor];
        if(isNearOnY(actor, 0) && isCameraClamped() && actorPosX[actor] + offset > actorPosX[0] - attackRange && actorPosX[actor] + offset < actorPosX[0] + attackRange) {
            altFrames[idleFrames[actor]] = 1;
            int layer = getActorLayer(actor);
            releaseActor(actor);
            spawnBullet(actorPosX[0], actorPosY[0] + 1, -160, 0);
            performSkill(layer, 15);
        }
    }

    private static void stepSprite(int id, int x, int y, int[] frames) {
        int spriteIndex;
        resetSprite(spriteIndex = pickSprite(id, x, y, spawnFrames, frames));
    }

    private static void updateByState(int actor) {
        switch(actorX[actor]) {
            case 0:
                updateIdle(actor);
                break;
            case 1:
                updateWait(actor);
                break;
            case 2:
                updateChase(actor);
                break;
            default:
                updateOtherState(actor);
                break;
        }
    }

    private static void resetSprite(int actor) {
        if(tryStartDying(actor)) return;
        setTargetNear(actor, 0, 384);
        actorX[actor] = 0;
    }

    private static void updateChase(int actor) {
        if(tryStartDying(actor)) return;
        if(getSlotFrame(actorEffect[actor]) >= 6 && canAttack(actor)) performSkill(getActorLayer(actor), 7);
        if(!isSlotActive(actorEffect[actor])) {
            stopTrack();
            exitState(actor);
        }
    }

    private static boolean canAttack(int actor) {
        if(isCameraClamped() && isFacingTarget(actor, 0) && isNearOnY(actor, 0))
            return true;
        return false;
    }

    private static boolean tryStartDying(int actor) {
        if(isDyingFlag(actor)) {
            setupFrame(actor);
            stopTrack();
            actorLayer[actor] = (byte)deathFrames[6];
            actorSprite[actor] = deathFrames[7];
            actorData[actor] = deathFrames;
            actorIds[actor] = 1;
            actorFrameTimer[actor] = 20;
            resetActorAnim(actor);
            return true;
        }
        return false;
    }

    private static void updateIdle(int actor) {
        if(tryStartDying(actor)) return;
        boolean moving = updateApproachMove(actor);
        setSpriteMirrored(actor, 0);
        if(!moving) exitState(actor);
    }

    private static void updateWait(int actor) {
        if(tryStartDying(actor)) return;
        if(-- actorCooldown[actor] <= 0) {
            if(isSpriteOnScreen(actorSlot[actor]) && canAttack(actor)) {
                playTrack(5);
                finishAttack(actor);
            } else resetSprite(actor);
        }
    }

    private static void setupFrame(int actor) {
        int frame;
        int[] anim;
        if((frame = getFrameFlag(actor, 0)) == 0) {
            anim = animHit1;
        } else if(frame == 0) {
            anim = animHit2;
        } else if(frame == 0) {
            anim = animDie;
        } else anim = animAttack;
        int created;
        setActorVisible(created = spawnActor(actorPosX[actor], actorPosY[actor], animWalk, anim), getActorLayer(actor));
        actorVelX[created] = -192;
        setAnimation(created, 0, 0, 1, 4);
    }

    private static void updateSpawnTick(int actor) {
        advanceAnimation(actor);
        if(animFlags[actor] == 0) enterIdle(actor);
    }

    private static void enterIdle(int actor) {
        actorCooldown[actor] = 16;
        deathFrames2[actor] = 2;
        setSpriteSolid(actorSlot[actor], false);
        actorFrameTimer[actor] = 62;
    }

    private static void updateCountdown(int actor) {
        if(-- actorCooldown[actor] <= 0) {
            releaseActor(actor);
            return;
        }
        if(-- deathFrames2[actor] <= 0) {
            deathFrames2[actor] = 2;
            if(isSpriteSolid(actorSlot[actor])) {
                setSpriteSolid(actorSlot[actor], false);
                return;
            }
            setSpriteSolid(actorSlot[actor], true);
        }
    }

    private static boolean updateApproachMove(int actor) {
        int dx = actorVelY[actor] - actorPosX[actor];
        int dy = actorTimer[actor] - actorPosY[actor];
        int speed = getFrameValue(actor, 10);
        if(dx != 0) {
            int step = Math.min(speed, Math.abs(dx));
            if(dx < 0) {
                setActorVisible(actor, 1);
                moveHorizontal(actor, -step, 1);
                return true;
            }
            setActorVisible(actor, 2);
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

    private static void moveHorizontal(int actor, int dx, int speed) {
        actorPosX[actor] += dx;
        int frameSet = 9;
        if(dx > 0 && getActorLayer(actor) == 1 || dx < 0 && getActorLayer(actor) == 2) frameSet = 15;
        setEntityState(actor, getFrameValue(actor, frameSet), speed, true);
    }

    private static void moveVertical(int actor, int dy, int speed) {
        actorPosY[actor] += dy;
        int frameSet = 9;
        if(dy < 0) frameSet = 15;
        setEntityState(actor, getFrameValue(actor, frameSet), speed, true);
    }

    private static void setTargetNear(int actor, int from, int dist) {
        int target;
        if(scaleToZoom(actorPosX[from]) + cameraX2 >= bossTarget) target = actorPosX[from] - dist;
        else target = actorPosX[from] + dist;
        actorVelY[actor] = target;
        actorTimer[actor] = actorPosY[from];
    }

    private static int getFrameValue(int actor, int index) {
        int[] frames = (int[])actorData[actor];
        if(index >= frames.length) return -1;
        return frames[index];
    }

    private static int getFrameFlag(int actor, int index) {
        if(actorTemplate[actor] == null) return 0;
        int[] frames = (int[])actorTemplate[actor];
        if(index >= frames.length) return 0;
        return frames[index];
    }

    private static boolean isFacingTarget(int actor, int other) {
        if(getActorLayer(actor) == 1 && actorPosX[other] < actorPosX[actor] || getActorLayer(actor) == 2 && actorPosX[other] > actorPosX[actor]) return true;
        return false;
    }

    private static boolean isNearOnY(int a, int b) {
        if(Math.abs(actorPosY[a] - actorPosY[b]) < 40) return true;
        return false;
    }

    private static void spawnBullet(int x, int y, int vy, int timer) {
        int created = spawnActor(x, y, fireballFrames, null);
        actorVelX[created] = vy;
        updateActorScreenPos(created);
        setSlotLoop(actorEffect[created], false);
        moveFrames[created] = timer;
        playTrack(4);
    }

    private static void updateAttackTimer(int actor) {
        if(!isSlotActive(actorEffect[actor])) {
            releaseActor(actor);
            return;
        }
        if(getSlotFrame(actorEffect[actor]) == 4 && isReady() && moveFrames[actor] < 2) {
            int dx1 = randomRange(32, 64);
            int dy1 = randomRange(32, 64);
            int dx = dx1 * (randomRange(0, 1) == 0?-1:1);
            int dy = dy1 * (randomRange(0, 1) == 0?-1:1);
            int dz = (moveFrames[actor] & 1) == 0?-2:2;
            spawnBullet(actorPosX[actor] + dx, actorPosY[actor] + dz, actorVelX[actor] + dy, moveFrames[actor] + 1);
        }
    }

    private static void addRenderEntryAt(int x, int y, int index) {
        int offsetX = unscaleDivide(-cameraX2 + screenWidth) + 4;
        if(findEntityByte(x, 3) == 3) offsetX = unscaleDivide(-cameraX2) - 4;
        spawnAt(x, offsetX, index);
    }

    private static void spawnAt(int x, int y, int index) {
        int created = spawnActorAt(x, y, index, bulletFrames, null);
        attackFrames[created] = 0;
        int effect;
        if((effect = findEntityByte(x, 0)) != 256) attackFrames[created] = effect;
        busy = false;
        randomizeTarget(created);
    }

    private static boolean isInRangeOfPlayer(int actor) {
        if(isNearOnY(0, actor) && isWithinDistance(actorPosX[0], attackRange, actorPosX[actor], 1)) return true;
        return false;
    }

    private static void updateApproach(int actor) {
        if(isInRangeOfPlayer(actor)) {
            explode(actor);
            return;
        }
        int dx = actorVelY[actor] - actorPosX[actor];
        int dy = actorTimer[actor] - actorPosY[actor];
        if(dx != 0) {
            int step = Math.min(16, Math.abs(dx));
            if(dx < 0) {
                setActorVisible(actor, 1);
                moveActorX(actor, -step);
                return;
            }
            setActorVisible(actor, 2);
            moveActorX(actor, step);
            return;
        } else if(dy != 0) {
            int step = Math.min(16, Math.abs(dy));
            if(dy < 0) {
                moveActorY(actor, -step);
                return;
            }
            moveActorY(actor, step);
            return;
        } else {
            if(attackFrames[actor] <= 0) {
                actorCooldown[actor] = 16;
                setEntityState(actor, 543, 1, true);
                actorFrameTimer[actor] = 34;
                return;
            }
            actorCooldown[actor] = 32;
            setEntityState(actor, 453, 0, false);
            actorFrameTimer[actor] = 33;
            return;
        }
    }

    private static void updateIdleCheck(int actor) {
        if(isInRangeOfPlayer(actor)) {
            explode(actor);
            return;
        } else {
            actorCooldown[actor] -- ;
            if(actorCooldown[actor] <= 0) randomizeTarget(actor);
        }
    }

    private static void updateSeekFire(int actor) {
        if(isInRangeOfPlayer(actor)) {
            explode(actor);
            return;
        } else {
            actorCooldown[actor] -- ;
            if(actorCooldown[actor] <= 0) {
                int created = spawnActor(actorPosX[actor], actorPosY[actor], bulletFrames, null);
                attackFrames[actor] -- ;
                randomizeTarget(actor);
                attackFrames[created] = attackFrames[actor];
                actorCooldown[created] = 16;
                actorFrameTimer[created] = 32;
            }
        }
    }

    private static void updateTimer(int actor) {
        actorCooldown[actor] -- ;
        if(actorCooldown[actor] <= 0) explode(actor);
    }

    private static void explode(int actor) {
        int x = actorPosX[actor];
        spawnBullet(x, actorPosY[actor], 0, 3);
        if(isNearOnY(0, actor) && isWithinDistance(actorPosX[0], attackRange, x, 64)) {
            if(actorPosX[0] < x) performSkill(2, 17);
            else performSkill(1, 17);
        }
        releaseActor(actor);
    }

    private static void randomizeTarget(int actor) {
        actorVelY[actor] = actorPosX[0] + randomRange(-64, 64);
        actorTimer[actor] = actorPosY[0] + randomRange(-64, 64);
        if(actorTimer[actor] > 1024) actorTimer[actor] = 1023;
        else if(actorTimer[actor] < 704) actorTimer[actor] = 705;
        actorFrameTimer[actor] = 31;
    }

    private static boolean isBehindPlayer(int actor) {
        if(!isSpriteOnScreen(actorSlot[actor]) && worldToTile(actorPosX[actor]) <= mapCursorX && actorPosX[0] > actorPosX[actor]) return true;
        return false;
    }

    private static void updateRest(int actor) {
        if(isBehindPlayer(actor)) {
            releaseActor(actor);
        } else if(isAttackReady(actor)) {
            addMeter(3);
            shootVolley(actor);
        }
    }

    private static void updateDespawnCheck(int actor) {
        if(isBehindPlayer(actor)) {
            releaseActor(actor);
            return;
        }
    }

    private static void shootVolley(int actor) {
        spawnEffectAt(actorPosX[actor], actorPosY[actor]);
        addEnergy(actor, -knockbackValues[bossPhase]);
        addEnergy(0, -3);
        if(actorStep[actor] <= 0) {
            playTrack(4);
            enterIdle(actor);
        } else playTrack(8);
    }

    private static void updateSeek(int actor) {
        advanceAnimation(actor);
        updateSeekWall(actor);
        if(animFlags[actor] == 0) enterIdle(actor);
    }

    private static void updateFollow(int actor) {
        advanceAnimation(actor);
        if(animFlags[actor] == 0)
            if(hasTarget(actor)) {
                if(actorStep[actor] <= 0) {
                    enterIdle(actor);
                    return;
                }
                actorFrameTimer[actor] = 64;
            } else actorFrameTimer[actor] = 26;
    }

    private static boolean updateSeekWall(int actor) {
        boolean moved = false;
        for(int other = 1;other < 46;other ++)
            if(isStateMoveLocal(other) && (actorX[other] == 0 || actorX[other] == 1) && Math.abs(actorPosX[other] - actorPosX[actor]) < 128 && Math.abs(actorPosY[other] - actorPosY[actor]) < 128) {
                triggerEffect(other, animFrom[actor] < 0?1:2, 10, 3);
                moved = true;
            }
        return moved;
    }

    private static boolean hasTarget(int actor) {
        if(actorIds[actor] >= 25 && actorIds[actor] <= 28) return true;
        return false;
    }

    private static boolean isStateHurtLocal(int actor) {
        if(actorIds[actor] >= 15 && actorIds[actor] <= 18) return true;
        return false;
    }

    private static boolean isStateMoveLocal(int actor) {
        if(actorIds[actor] >= 1 && actorIds[actor] <= 14) return true;
        return false;
    }

    private static void renderLayer(int x, int y, int index, int[] frames, int[] extraFrames) {
        spawnActorAt(x, y, index, frames, extraFrames);
    }

    private static void spawnEffectAt(int x, int y) {
        int created = spawnActor(x, y + 1, effectFrames, null);
        actorVelX[created] = -64;
        setSlotLoop(actorEffect[created], false);
    }

    private static void updateDie(int actor) {
        if(!isSlotActive(actorEffect[actor])) releaseActor(actor);
    }

    private static void performSkillAt(int x, int y, int dir) {
        int offsetX = unscaleDivide(-cameraX2 + screenWidth) + 4;
        if(findEntityByte(x, 3) == 3) offsetX = unscaleDivide(-cameraX2) - 4;
        int created = spawnActorAt(x, offsetX, dir, smokeFrames, sparkFrames);
        actorVelX[created] = -128;
        actorCooldown[created] = 96;
    }

    private static void updateFollowHit(int actor) {
        if(-- actorCooldown[actor] <= 0) {
            releaseFollow(actor);
            spawnBullet(actorPosX[actor], actorPosY[actor] + 1, -128, 0);
            releaseActor(actor);
        } else {
            traceLine(entityType, actorPosX[actor], actorPosY[actor], actorPosX[0], actorPosY[0], 8);
            actorPosX[actor] = entityType[0];
            actorPosY[actor] = entityType[1];
            if(isNearOnY(0, actor) && Math.abs(actorPosX[actor] - actorPosX[0]) < attackRange) {
                releaseFollow(actor);
                releaseActor(actor);
                spawnBullet(actorPosX[0], actorPosY[0] + 1, -128, 0);
                performSkill(getActorLayer(0), 5);
            }
        }
    }

    private static void spawnBossActor() {
        int created = spawnActor(0, 0, bossFrames, null);
        actorCooldown[created] = 32;
    }

    private static void updateBossTick(int actor) {
        if(--actorCooldown[actor] <= 0) showEndSequence();
    }

    private static void showEndSequence() {
        if(actorStep[0] == 100) {
            startPopup(25, 26, Math.min(screenWidth, measureLine(25) + 40), 10, 0, 0);
        } else {
            saveData[1] = 1;
            if(stageIndex < emptyPairs.length - 1) saveData[2] = (byte) (stageIndex + 1);
            startPopup(26, 27, Math.min(screenWidth, measureLine(26) + 40), 10, 0, 0);
        }
        lightTimer = 24;
        currentScreen = 10;
    }

    private static void tickOutro() {
        if(--lightTimer <= 0) {
            if(actorStep[0] == 100) {
                endBattle();
            } else {
                releaseResources();
                introDone = false;
                if(stageIndex == emptyPairs.length - 1) startLevelEnd();
                else {
                    backgroundImage = loadImage(24);
                    currentScreen = 11;
                }
            }
        }
    }

    private static void runScreenA() {
        drawPopup();
    }

    private static void runRecap() {
        clearBackgroundImage();
        startScene(helpRows, false, 0, 0);
    }

    private static void runPaintStep() {
        drawScreenBackground();
    }

    private static void startLevelEnd() {
        fadeLevel2 = 1;
        currentScreen = 14;
    }

    private static void growWipe() {
        fadeLevel2 += 2;
        if(fadeLevel2 > 16) startCloseWipe();
    }

    private static void drawWipe() {
        drawGraphics.setColor(0);
        for(int x = 0;x < screenWidth;x += 16)
            drawGraphics.fillRect(x, 0, fadeLevel2, screenHeight);
    }

    private static void startCloseWipe() {
        pauseCounter = measureText(screenWidth, frameIndices[30], frameIndices[31], 0);
        if(screenHeight > pauseCounter) fadeTimer = screenHeight - (screenHeight - pauseCounter >> 1);
        else fadeTimer = screenHeight;
        attackPhase = screenHeight - fadeTimer;
        currentScreen = 15;
    }

    private static void updateOpen() {
        if(actionHeld) startNextStage();
        else {
            fadeTimer -= 2;
            if(fadeTimer + pauseCounter < attackPhase) startNextStage();
        }
    }

    private static void drawClosing() {
        drawGraphics.setColor(0);
        drawGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if(attackPhase != 0) drawGraphics.setClip(0, attackPhase, screenWidth, screenHeight - (attackPhase << 1));
        fitsWithin(0, fadeTimer, screenWidth, screenHeight, frameIndices[30], frameIndices[31], 0);
    }

    private static void startNextStage() {
        backgroundImage = loadImage(25);
        fadeLevel2 = 16;
        currentScreen = 18;
    }

    private static void updateWipeOut() {
        if(fadeLevel2 > 0) fadeLevel2 -= 2;
        else if(actionHeld) endBattle();
    }

    private static void drawWipeFinal() {
        drawScreenBackground();
        drawGraphics.setColor(0);
        for(int x = 0;x < screenWidth;x += 16)
            drawGraphics.fillRect(x, 0, fadeLevel2, screenHeight);
    }

    private static void resetLevel(int actor) {
        stopTrack();
        playTrack(actor);
    }

    private static void updateKeys() {
        -- keyPos;
        if(keyPos <= 0) clearKeyBuffer();
        if(isKeyPressed(1)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 0;
            keyPos = 4;
        } else if(isKeyPressed(2)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 1;
            keyPos = 4;
        } else if(isKeyPressed(4)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 2;
            keyPos = 4;
        } else if(isKeyPressed(8)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 3;
            keyPos = 4;
        } else if(isKeyPressed(16)) {
            shiftKeyBuffer();
            keyBuffer[keyBuffer.length - 1] = 4;
            keyPos = 4;
        }
    }

    private static void shiftKeyBuffer() {
        System.arraycopy(keyBuffer, 1, keyBuffer, 0, keyBuffer.length - 1);
    }

    private static void clearKeyBuffer() {
        for(int i = 0;i < keyBuffer.length;i ++)
            keyBuffer[i] = 20;
        keyPos = 0;
    }

    private static int findKeyComboIndex() {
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

    private static int scaleYValue(int v) {
        return (v * screenHeight) / 208;
    }
}
