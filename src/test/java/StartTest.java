/*
 * JUnit tests that drive the game through the Game helper, which reads, sets and calls members by
 * name and sends key presses. The class setup starts the game once and goes to the main menu, so
 * every test shares one running game. items reads the menu's item ids, and choose puts the cursor
 * on an item by id and presses fire. Tests that change saveData put it back and return to the main
 * menu for later tests.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

// Start, splash, language list, sound prompt, then the main menu and its items.
public class StartTest {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMenu();
   }

   /**
    * The ids come back in itemIds index order, which is the cursor order that choose depends on.
    */
   int[] items() throws Exception {
      int[] ids = new int[Game.num("itemCount")];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = Game.num("itemIds", i);
      }
      return ids;
   }

   void choose(int item) throws Exception {
      int[] ids = items();
      for (int i = 0; i < ids.length; i++) {
         if (ids[i] == item) {
            // Setting cursorIndex skips key navigation; in the starting menu id 21 sits at index
            // 1, so the cursor becomes 1.
            Game.set("cursorIndex", i);
            Game.press(Game.FIRE);
            return;
         }
      }
      // Failing here keeps a missing id from passing silently with no press made.
      fail("no menu item " + item);
   }

   @Test
   public void startsInEnglishWithSoundOffAtTheMainMenu() throws Exception {
      assertEquals(1, Game.num("languageIndex"));
      assertEquals(1, Game.num("saveData", 3));
      assertFalse((Boolean) Game.get("soundEnabled"));
      assertArrayEquals(new int[]{12, 21, 14, 15, 13, 16}, items());
   }

   @Test
   public void soundItemTurnsTheSoundOnAndOff() throws Exception {
      choose(21);
      assertTrue((Boolean) Game.get("soundEnabled"));
      // Choosing twice turns sound back off, leaving the shared state as it started.
      choose(21);
      assertFalse((Boolean) Game.get("soundEnabled"));
   }

   @Test
   public void helpAndAboutOpenTheirPagesOfFileB() throws Exception {
      choose(14);
      assertEquals(5, Game.num("currentScreen"));
      assertEquals(6, Game.num("popupStartLine"));
      Game.press(Game.FIRE);
      assertEquals(3, Game.num("currentScreen"));
      choose(15);
      assertEquals(0, Game.num("popupStartLine"));
      assertEquals(6, Game.num("popupEndLine"));
      Game.press(Game.FIRE);
      assertEquals(3, Game.num("currentScreen"));
   }

   @Test
   public void languageItemSwitchesToSpanish() throws Exception {
      choose(13);
      assertEquals(20, Game.num("currentScreen"));
      Game.set("cursorIndex", 0);
      Game.press(Game.FIRE);
      assertEquals(0, Game.num("languageIndex"));
      assertEquals(3, Game.num("currentScreen"));
      choose(13);
      // Picking index 1 restores languageIndex 1, the starting value.
      Game.set("cursorIndex", 1);
      Game.press(Game.FIRE);
      assertEquals(1, Game.num("languageIndex"));
   }

   @Test
   public void newGameAsksBeforeOverwritingASave() throws Exception {
      Game.set("saveData", new byte[]{1, 1, 2, 1});
      Game.call("openMainMenu", 0);
      // With this save the first item becomes id 20, which the continue test chooses.
      assertEquals(20, items()[0]);
      choose(12);
      assertEquals(4, Game.num("currentScreen"));
      // FIRE alone on screen 4 goes back to the menu; RIGHT then FIRE goes on to screen 1.
      Game.press(Game.FIRE);
      assertEquals(3, Game.num("currentScreen"));
      choose(12);
      Game.press(Game.RIGHT);
      Game.press(Game.FIRE);
      assertEquals(1, Game.num("currentScreen"));
      assertTrue((Boolean) Game.get("startNewGame"));
      Game.until(7, 1000);
      assertEquals(0, Game.num("stageIndex"));
      // Restores the save bytes and quits so the next test starts at the main menu.
      Game.set("saveData", new byte[]{1, -1, -1, 1});
      Game.call("quitToMainMenu");
   }

   @Test
   public void continueResumesTheSavedStage() throws Exception {
      Game.set("saveData", new byte[]{1, 1, 2, 1});
      Game.call("openMainMenu", 0);
      choose(20);
      Game.until(7, 1000);
      assertEquals(2, Game.num("stageIndex"));
      Game.set("saveData", new byte[]{1, -1, -1, 1});
      Game.call("quitToMainMenu");
   }
}
