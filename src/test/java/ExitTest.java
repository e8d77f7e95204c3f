import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

// Exit from the main menu ends the game thread and the MIDlet, and the progress is in the record store.
public class ExitTest {
   @Test
   public void exitSavesTheProgressRecord() throws Exception {
      Game.start();
      Game.toMenu();
      // Progress set in memory; the exit must write exactly these bytes to record 1 of the
      // StressAttack store.
      Game.set("saveData", new byte[]{1, 1, 3, 1});
      Game.call("openMainMenu", 0);
      int last = Game.num("itemCount") - 1;
      Game.set("cursorIndex", last);
      assertEquals(16, Game.num("itemIds", last));
      Game.press(Game.FIRE);
      assertFalse((Boolean) Game.get("running"));
      // saveData becomes null once the game thread has saved; this waits up to five seconds for
      // it.
      for (int wait = 0; wait < 50 && Game.get("saveData") != null; wait++) {
         Thread.sleep(100);
      }
      assertNull(Game.get("saveData"));
      RecordStore store = RecordStore.openRecordStore("StressAttack", false);
      assertArrayEquals(new byte[]{1, 1, 3, 1}, store.getRecord(1));
      store.closeRecordStore();
      // Reading the store back must give the same bytes.
      Game.call("openSaveStore");
      assertArrayEquals(new byte[]{1, 1, 3, 1}, (byte[]) Game.get("saveData"));
   }
}
