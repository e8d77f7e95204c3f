/*
 * Calls GameScreen2's helpers one at a time through Game.call with chosen inputs, mostly without
 * ticking, and checks their exact results. The areas covered are text, keys, move locks, menus,
 * animation slots, sprites and draw order, action patterns, map spawns, movement limits, line
 * tracing, entity removal, hurt rules and target counting. All tests share the one game that
 * InPlay starts. So a test that borrows slots, sprites, pattern entries or stageIndex puts them
 * back before it ends.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

// The rules the jobs rest on, part by part.
public class RulesTest extends InPlay {
   @Test
   public void textIsEncodedToGlyphsAndSplitIntoLines() throws Exception {
      // Each character becomes one glyph byte, and -2 ends the array; in "Sí !" the space comes
      // out as -1.
      assertArrayEquals(new byte[]{0x30, 0x36, 0x44, -2}, (byte[]) Game.call("encodeText", "Yes"));
      assertArrayEquals(new byte[]{42, 83, -1, 0, -2}, (byte[]) Game.call("encodeText", "Sí !"));
      Game.call("loadText", "a");
      int[] lines = (int[]) Game.get("lineStarts");
      assertEquals(32, lines.length);
      // loadText fills 32 line starts, and the last one equals the length of the text.
      assertEquals(((byte[]) Game.get("activeText")).length, lines[31]);
      assertTrue((Integer) Game.call("measureLine", 26) > (Integer) Game.call("measureLine", 8));
   }

   @Test
   public void languageListsAreSplitOnCommasAndUnescaped() throws Exception {
      // A four-hex-digit code becomes its character, so 00F1 gives ñ; text after a code, such as "
      // 10", is kept as it is.
      assertArrayEquals(new String[]{"Español", "English"}, (String[]) Game.call("splitCsvList", "Espa00F1ol,English"));
      assertEquals("Caf\u00e9 10", Game.call("unescape", "Caf00E9 10"));
   }

   @Test
   public void keysMapToGameKeysAndCountWhileHeld() throws Exception {
      // The soft keys -6 and -7 map to 17 and 18, and a code with no mapping, such as 1000, maps
      // to 20.
      assertEquals(4, Game.call("mapKey", Canvas.KEY_NUM5));
      assertEquals(17, Game.call("mapKey", -6));
      assertEquals(18, Game.call("mapKey", -7));
      assertEquals(14, Game.call("mapKey", Canvas.KEY_NUM0));
      assertEquals(20, Game.call("mapKey", 1000));
      Game.screen.keyPressed(Canvas.KEY_NUM4);
      Game.call("pollKeys");
      // One poll after the press gives game key 2 state 1; the key counts as held only from the
      // second poll on.
      assertEquals(1, Game.call("getKeyState", 2));
      assertFalse((Boolean) Game.call("isKeyHeld", 2));
      Game.call("pollKeys");
      assertTrue((Boolean) Game.call("isKeyHeld", 2));
      Game.call("setKeyHoldEnabled", false);
      // With holding switched off, isKeyHeld is false even though the key is still down.
      assertFalse((Boolean) Game.call("isKeyHeld", 2));
      Game.call("setKeyHoldEnabled", true);
      Game.screen.keyReleased(Canvas.KEY_NUM4);
      // Releasing the key clears its state at once, with no poll.
      assertEquals(0, Game.call("getKeyState", 2));
   }

   @Test
   public void movesStayLockedBeforeTheirStage() throws Exception {
      // Move bit 128 is open on stage 0; bits 64 and 32 open by stage 3.
      assertTrue((Boolean) Game.call("isMoveUnlocked", 128));
      assertFalse((Boolean) Game.call("isMoveUnlocked", 64));
      assertFalse((Boolean) Game.call("isMoveUnlocked", 32));
      Game.set("stageIndex", 3);
      assertTrue((Boolean) Game.call("isMoveUnlocked", 64));
      assertTrue((Boolean) Game.call("isMoveUnlocked", 32));
      Game.set("stageIndex", 0);
   }

   @Test
   public void menuCursorWraps() throws Exception {
      Game.call("openPauseMenu");
      Game.press(Game.UP);
      // The pause menu has three rows, so up from row 0 wraps to 2, and down from 2 wraps back to
      // 0.
      assertEquals(2, Game.num("cursorIndex"));
      Game.press(Game.DOWN);
      assertEquals(0, Game.num("cursorIndex"));
      Game.press(Game.FIRE);
      assertEquals(7, Game.num("currentScreen"));
   }

   @Test
   public void animationSlotsStepStopAndLoop() throws Exception {
      int sprite = (Integer) Game.call("addSprite", 0, 0, 0, 0, 0);
      int slot = (Integer) Game.call("allocSlot", sprite);
      assertTrue(slot >= 0);
      // Animation 430 is started on the slot with looping off.
      Game.call("initSlot", slot, 430, 1, false);
      for (int i = 0; i < 10; i++) {
         Game.call("updateSlot", slot);
      }
      assertEquals(10, Game.call("getSlotFrame", slot));
      // Ten updates reach frame 10 and the slot is still active; the eleventh update ends it.
      assertTrue((Boolean) Game.call("isSlotActive", slot));
      Game.call("updateSlot", slot);
      assertFalse((Boolean) Game.call("isSlotActive", slot));
      Game.call("initSlot", slot, 430, 2, true);
      for (int i = 0; i < 22; i++) {
         Game.call("updateSlot", slot);
      }
      // With 2 as the third argument and looping on, 22 updates bring the frame back to 0 and the
      // slot stays active.
      assertEquals(0, Game.call("getSlotFrame", slot));
      assertTrue((Boolean) Game.call("isSlotActive", slot));
      Game.call("freeSlot", slot);
      // A freed slot is the next one handed out; both slot and sprite are released so later tests
      // find them free.
      assertEquals(slot, Game.call("allocSlot", sprite));
      Game.call("freeSlot", slot);
      Game.call("deactivateSprite", sprite);
   }

   @Test
   public void spritesTakeFreeSlotsAndDrawBackToFront() throws Exception {
      int front = (Integer) Game.call("addSprite", 0, 0, 640, 900, 900 * 4);
      // The two sprites differ only in y (900 and 800) and in the last argument, four times y; the
      // one at 800 must be drawn first.
      int back = (Integer) Game.call("addSprite", 0, 0, 640, 800, 800 * 4);
      assertTrue(front != back);
      Game.call("setSpriteBox", front, -120, -200, 240, 240);
      Game.call("setSpriteBox", back, -120, -200, 240, 240);
      Game.call("buildRenderList");
      int[] order = (int[]) Game.get("renderIndices");
      int count = Game.num("renderCount");
      int backAt = -1, frontAt = -1;
      for (int i = 0; i < count; i++) {
         int sprite = order[i];
         if (sprite == back) backAt = i;
         if (sprite == front) frontAt = i;
      }
      assertTrue(backAt >= 0 && backAt < frontAt);
      Game.call("deactivateSprite", back);
      // findFreeSprite returns the index that was just deactivated.
      assertEquals(back, Game.call("findFreeSprite"));
      Game.call("deactivateSprite", front);
   }

   @Test
   public void spriteActionsSwapPartsPastPolygons() throws Exception {
      // Pattern 2 at bit 31 writes entry 95 (2 times 32 plus 31), so that entry is saved here and
      // restored at the end.
      int[] saved = {Game.num("patternFromParts", 95), Game.num("patternToParts", 95), Game.num("patternShiftX", 95), Game.num("patternShiftY", 95)};
      Game.call("setActionPatternEntry", 2, 31, 5, 6, 1, 2);
      short[] frame = {2, 0, 1, 3, 0x0102, 0x0203, 0x0304, 100, 5, 0x0a0a, -1};
      Game.call("applyActionPattern", 2, 1 << 31, false, frame, 0);
      // With bit 31 set, the part after the polygons changes from 5 to 6, and 0x0a0a moves by 1 in
      // its high byte and 2 in its low byte to 0x0b0c.
      assertArrayEquals(new short[]{2, 0, 1, 3, 0x0102, 0x0203, 0x0304, 100, 6, 0x0b0c, -1}, frame);
      // With the flag true the same entry is undone, so the frame is back to 5 and 0x0a0a.
      Game.call("applyActionPattern", 2, 1 << 31, true, frame, 0);
      assertEquals(5, frame[8]);
      assertEquals(0x0a0a, frame[9]);
      Game.call("setActionPatternEntry", 2, 31, saved[0], saved[1], saved[2], saved[3]);
   }

   @Test
   public void mapObjectsSpawnOnce() throws Exception {
      byte[] types = (byte[]) Game.get("objectTypes");
      for (int object = 0; object < types.length; object++) {
         if (types[object] == 7 || types[object] == 9 || types[object] == 15) {
            // Filling every AI state with 7 first means that a 0 read afterwards must have been
            // written by spawnObject.
            java.util.Arrays.fill((int[]) Game.get("entityAiState"), 7);
            Game.call("spawnObject", object, 10, 13);
            int entity = -1;
            for (int e = 1; e < 46; e++) {
               if (Game.num("entityType", e) != -1 && Game.num("entitySourceObject", e) == object) entity = e;
            }
            // Object types 7, 9 and 15 give entity types 16, 25 and 2; only type 15 resets the AI
            // state, and every spawn sets bit 128 in objectFlags.
            assertEquals(types[object] == 7 ? 16 : types[object] == 9 ? 25 : 2, Game.num("entityType", entity));
            assertEquals(types[object] == 15 ? 0 : 7, Game.num("entityAiState", entity));
            assertTrue((Game.num("objectFlags", object) & 128) != 0);
         }
      }
   }

   @Test
   public void movesStayInTheLanesOnTheGroundAndInTheSection() throws Exception {
      Game.put("posY", 0, 710);
      // From y 710, a move of -32 is cut to -6, which stops at 704; from 1000, +32 is cut to 24,
      // which stops at 1024.
      assertEquals(-6, Game.call("clampMoveY", 0, -32));
      Game.put("posY", 0, 1000);
      assertEquals(24, Game.call("clampMoveY", 0, 32));
      Game.put("posZ", 0, -10);
      // From height -10, a move of +30 is cut to 10, which stops on the ground at 0.
      assertEquals(10, Game.call("clampMoveZ", 0, 30));
      Game.put("posZ", 0, 0);
      Game.put("actorPosX", 0, 140);
      // From x 140, -32 is cut to -12, which stops at 128; near 12 times 64 a move to the right is
      // cut short.
      assertEquals(-12, Game.call("clampMoveX", 0, -32));
      Game.put("actorPosX", 0, 12 * 64 - 8);
      assertTrue((Integer) Game.call("clampMoveX", 0, 32) < 32);
   }

   @Test
   public void homingLineReachesItsTarget() throws Exception {
      int[] point = new int[2];
      // Tracing from (0, 0) toward (7, 3) with a limit of 8 ends on the target and returns 7.
      assertEquals(7, Game.call("traceLine", point, 0, 0, 7, 3, 8));
      assertArrayEquals(new int[]{7, 3}, point);
   }

   @Test
   public void removingAnEntityFreesItsAnimationSlot() throws Exception {
      // The player holds slot 0; freeing it lets the robot take slot 0, and the player's slot is
      // restored at the end with animation 343.
      assertEquals(0, Game.num("entityAnimSlot", 0));
      Game.call("freeSlot", 0);
      int robot = Game.spawn("ENEMY14_DEF", "ENEMY14_PARAMS_1", 300, 0);
      assertEquals(0, Game.num("entityAnimSlot", robot));
      Game.call("removeEntity", robot);
      assertEquals(-1, ((short[]) Game.get("slotSprite"))[0]);
      assertEquals(0, Game.call("allocSlot", Game.num("entitySpriteIndex", 0)));
      Game.call("initSlot", 0, 343, 1, true);
   }

   @Test
   public void playerIsSafeWhileDownAndAfterTheLevelIsClear() throws Exception {
      Game.put("entityState", 0, 7);
      // In states 7 and 10 the player cannot be hit.
      assertFalse((Boolean) Game.call("isPlayerHittable"));
      Game.put("entityState", 0, 10);
      assertFalse((Boolean) Game.call("isPlayerHittable"));
      Game.put("entityState", 0, 0);
      Game.set("stageCleared", true);
      Game.call("hurtPlayer", 1, 50);
      // Once the stage is cleared, hurtPlayer changes nothing and energy stays 0.
      assertEquals(0, Game.num("energy", 0));
      Game.set("stageCleared", false);
      int item = Game.spawn("OBJECT6_DEF", "OBJECT6_PARAMS", 64, 0);
      Game.press(Game.FIRE);
      Game.ticks(12);
      Game.call("hurtPlayer", 1, 50);
      // While an item is carried, the first hit puts it in state 23 and the player in 6; the
      // second hit puts the player in 7.
      assertEquals(23, Game.num("entityState", item));
      assertEquals(6, Game.num("entityState", 0));
      Game.call("hurtPlayer", 1, 50);
      assertEquals(7, Game.num("entityState", 0));
   }

   @Test
   public void blastPushesThePlayerAwayFromIt() throws Exception {
      int bomb = Game.spawn("bombRobotDef", null, 40, 0);
      Game.call("explode", bomb);
      assertEquals(17, Game.num("energy", 0));
      // A blast 40 to the right of the player adds 17 energy and gives him a negative speedX, away
      // from it.
      assertTrue(Game.num("speedX", 0) < 0);
   }

   @Test
   public void onlyCountedTargetsInTheirGroupMoveTheLevelOn() throws Exception {
      int little = Game.spawn("OBJECT2_DEF", "OBJECT2_PARAMS", 300, 0);
      byte[] types = (byte[]) Game.get("objectTypes");
      int littleObject = -1, robotObject = -1;
      for (int object = 0; object < types.length; object++) {
         if (types[object] == 2) littleObject = object;
         if (types[object] == 14) robotObject = object;
      }
      Game.put("entitySourceObject", little, littleObject);
      Game.set("remainingTargets", 2);
      Game.set("currentGroup", 0);
      int[] groups = (int[]) Game.get("groupCounts");
      groups[0] = 2;
      groups[1] = 1;
      Game.call("countBeatenTarget", little);
      // A target from a type-2 object leaves remainingTargets unchanged.
      assertEquals(2, Game.num("remainingTargets"));
      int robot = Game.spawn("ENEMY14_DEF", "ENEMY14_PARAMS_1", 300, 0);
      Game.put("entitySourceObject", robot, robotObject);
      Game.call("countBeatenTarget", robot);
      Game.call("countBeatenTarget", robot);
      // Calling twice for the same type-14 robot counts it once: remaining goes from 2 to 1 and
      // group 0 from 2 to 1.
      assertEquals(1, Game.num("remainingTargets"));
      assertEquals(1, groups[0]);
      groups[0] = 0;
      Game.call("skipEmptyGroups");
      // With group 0 empty, skipEmptyGroups moves on to group 1, which still has a target, so no
      // arrow is shown.
      assertEquals(1, Game.num("currentGroup"));
      assertFalse((Boolean) Game.get("showArrow"));
   }
}
