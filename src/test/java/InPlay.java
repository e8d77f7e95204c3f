import org.junit.Before;
import org.junit.BeforeClass;

// Tests that start in play on stage 0, each with no one but the player and his companion.
public abstract class InPlay {
   @BeforeClass
   public static void start() throws Exception {
      Game.start();
      Game.toMenu();
      Game.toPlay();
   }

   @Before
   public void alone() throws Exception {
      Game.alone();
   }
}
