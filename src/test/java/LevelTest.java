/*
 * Runs whole-level flows on one emulator that is started once and brought to the main menu. Each
 * test writes a saveData array, reopens the main menu with openMainMenu and plays forward with
 * Game's helpers and fight. It then returns to the menu, either through quitToMainMenu or by
 * reaching screen 3, so the next test starts from the same place. fight holds right while knocking
 * away counted robots, which lets a section end without real combat.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

// Level progress and level end, the pause menu, game over and the ending, from the main menu each time.
public class LevelTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMenu();
   }

   // Knocks out every counted robot that stands, walking right, until the level is clear or the limit.
   static void fight(int limit) throws Exception {
      Game.screen.keyPressed(Game.RIGHT);
      // The loop ends at the limit, on a cleared stage, or when the arrow shows that a section has
      // been beaten.
      for (int i = 0; i < limit && !(Boolean) Game.get("stageCleared") && !(Boolean) Game.get("showArrow"); i++) {
         // Energy is reset on every tick, so hits taken during the fight never pile up.
         Game.put("energy", 0, 0);
         for (int e = 1; e < 46; e++) {
            // Only live entities that come from a map object, are in AI states 0 to 2 and are not
            // in entity state 26 or 38 are knocked away.
            if (Game.num("entityType", e) != -1 && Game.num("entitySourceObject", e) >= 0 && Game.num("entityAiState", e) <= 2
                  && Game.num("entityState", e) != 26 && Game.num("entityState", e) != 38) {
               Game.call("knockAway", e, 2, 100, 3);
            }
         }
         Game.tick();
      }
      Game.screen.keyReleased(Game.RIGHT);
   }

   @Test
   public void beatingASectionOpensTheNextAndTheLastEndsTheLevel() throws Exception {
      // Bytes 1 and 2 of the save start at -1; clearing the level must set both to 1.
      Game.set("saveData", new byte[]{1, -1, -1, 1});
      Game.call("openMainMenu", 0);
      Game.toPlay();
      assertEquals(0, Game.num("rangeStart"));
      assertEquals(14, Game.num("rangeEnd"));
      assertEquals(1, Game.num("remainingTargets"));
      fight(300);
      assertTrue((Boolean) Game.get("showArrow"));
      assertEquals(15, Game.num("rangeStart"));
      assertEquals(31, Game.num("rangeEnd"));
      // Beating section 0 to 14, which holds one target, moves play to section 15 to 31 with two
      // targets, shows the arrow and does not clear the stage.
      assertEquals(2, Game.num("remainingTargets"));
      assertFalse((Boolean) Game.get("stageCleared"));
      // fight stops while the arrow shows, so it is cleared by hand before the next section.
      Game.set("showArrow", false);
      fight(600);
      assertTrue((Boolean) Game.get("stageCleared"));
      Game.until(10, 200);
      assertEquals(26, Game.num("popupStartLine"));
      assertEquals(1, Game.num("saveData", 1));
      assertEquals(1, Game.num("saveData", 2));
      Game.until(7, 1000);
      // The next play screen opens on stage 1.
      assertEquals(1, Game.num("stageIndex"));
      Game.call("quitToMainMenu");
   }

   @Test
   public void stageMessageOpensSoonAfterTheStartAndClosesOnFire() throws Exception {
      Game.set("saveData", new byte[]{1, -1, -1, 1});
      Game.call("openMainMenu", 0);
      Game.press(Game.FIRE);
      Game.until(7, 1000);
      assertTrue((Boolean) Game.get("stageMessageActive"));
      Game.ticks(9);
      assertEquals(1, Game.num("popupStartLine"));
      assertEquals(4, Game.num("popupEndLine"));
      Game.press(Game.FIRE);
      assertFalse((Boolean) Game.get("stageMessageActive"));
      Game.call("quitToMainMenu");
   }

   @Test
   public void pauseMenuContinuesOrQuitsToTheMainMenu() throws Exception {
      Game.set("saveData", new byte[]{1, -1, -1, 1});
      Game.call("openMainMenu", 0);
      Game.toPlay();
      Game.press(Game.SOFT1);
      assertEquals(8, Game.num("currentScreen"));
      assertEquals(3, Game.num("itemCount"));
      Game.press(Game.FIRE);
      assertEquals(7, Game.num("currentScreen"));
      // The phone resumes the MIDlet: play goes on.
      org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet()).startApp();
      // startApp builds a screen only when none exists, so after the sleep play must still be on
      // screen 7.
      Thread.sleep(500);
      assertEquals(7, Game.num("currentScreen"));
      Game.press(Game.SOFT1);
      // Row 2 of the three-row pause menu leads back to the main menu.
      Game.set("cursorIndex", 2);
      Game.press(Game.FIRE);
      assertEquals(3, Game.num("currentScreen"));
   }

   @Test
   public void fullStressEndsTheGameWithoutSaving() throws Exception {
      Game.set("saveData", new byte[]{1, -1, -1, 1});
      Game.call("openMainMenu", 0);
      Game.toPlay();
      Game.call("hurtPlayer", 1, 100);
      assertEquals(7, Game.num("entityState", 0));
      Game.until(10, 200);
      assertEquals(25, Game.num("popupStartLine"));
      assertEquals(-1, Game.num("saveData", 1));
      Game.until(3, 100);
   }

   @Test
   public void clearingTheLastStageShowsTheEnding() throws Exception {
      // Save byte 2 set to 7 starts the last stage, and clearing it leads through screens 10 and
      // 15 to 18, which holds until FIRE.
      Game.set("saveData", new byte[]{1, 1, 7, 1});
      Game.call("openMainMenu", 0);
      Game.press(Game.FIRE);
      Game.until(7, 1000);
      Game.ticks(9);
      assertEquals(7, Game.num("stageIndex"));
      fight(300);
      Game.set("showArrow", false);
      fight(600);
      Game.until(10, 200);
      Game.until(15, 200);
      Game.until(18, 2000);
      Game.ticks(10);
      assertEquals(18, Game.num("currentScreen"));
      Game.press(Game.FIRE);
      assertEquals(3, Game.num("currentScreen"));
   }
}
