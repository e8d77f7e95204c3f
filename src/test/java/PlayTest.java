/*
 * Checks the player's moves through Game's key helpers on the InPlay fixture. Before each test
 * Game.alone places the player at x 640 in lane 864, on the ground and in state 0. Each test
 * presses or holds keys, ticks the loop and reads entity 0's fields, with state() returning the
 * player's entityState. A test that changes stageIndex sets it back to 0 itself, because the whole
 * class shares one running game.
 */
import static org.junit.Assert.*;
import org.junit.Test;

// The player's moves on stage 0, each against the entities it needs.
public class PlayTest extends InPlay {
   int state() throws Exception {
      return Game.num("entityState", 0);
   }

   @Test
   public void walkMovesAlongAndAcrossTheLanes() throws Exception {
      Game.hold(Game.RIGHT, 6);
      assertTrue(Game.num("actorPosX", 0) > 640);
      Game.hold(Game.UP, 6);
      assertTrue(Game.num("posY", 0) < 864);
      Game.hold(Game.UP, 40);
      // Holding up much longer stops at y 704; clampMoveY in RulesTest cuts a move at that same
      // edge.
      assertEquals(704, Game.num("posY", 0));
   }

   @Test
   public void upUpJumpsAndLands() throws Exception {
      Game.press(Game.UP);
      Game.press(Game.UP);
      // Two separate presses of up, each taking two ticks, give state 1.
      assertEquals(1, state());
      int highest = 0;
      // Height is negative upward, so the minimum over 30 ticks shows that the jump rose;
      // afterwards posZ must be back at 0.
      for (int i = 0; i < 30; i++) {
         Game.tick();
         highest = Math.min(highest, Game.num("posZ", 0));
      }
      assertTrue(highest < 0);
      assertEquals(0, Game.num("posZ", 0));
      assertEquals(0, state());
   }

   @Test
   public void punchesChainIntoACombo() throws Exception {
      Game.press(Game.FIRE);
      assertEquals(2, state());
      assertEquals(0, Game.num("attackType"));
      Game.press(Game.FIRE);
      Game.ticks(4);
      Game.press(Game.FIRE);
      Game.ticks(6);
      // With the timed presses and pauses, the third punch switches attackType from 0 to 1.
      assertEquals(1, Game.num("attackType"));
      Game.ticks(12);
      assertEquals(0, state());
   }

   @Test
   public void rightRightDashes() throws Exception {
      Game.press(Game.RIGHT);
      Game.press(Game.RIGHT);
      assertEquals(2, state());
      assertEquals(4, Game.num("attackType"));
      Game.ticks(30);
      assertEquals(0, state());
      // Two presses of right start attack 4 and carry the player past x 700, starting from 640.
      assertTrue(Game.num("actorPosX", 0) > 700);
   }

   @Test
   public void crossingARobotsLaneGrabsItAndThreeHitsThrowIt() throws Exception {
      int robot = Game.spawn("ENEMY14_DEF", "ENEMY14_PARAMS_1", 32, 40);
      Game.put("actorCooldown", robot, 100);
      Game.put("entityAiState", robot, 1);
      // The robot stands 32 ahead and 40 down, so holding down for 4 ticks reaches its lane and
      // grabs it: player state 14, robot AI state 7.
      Game.hold(Game.DOWN, 4);
      assertEquals(14, state());
      assertEquals(robot, Game.num("heldEntity"));
      assertEquals(7, Game.num("entityAiState", robot));
      Game.press(Game.FIRE);
      // One FIRE while holding the robot brings it to 37.
      assertEquals(37, Game.num("energy", robot));
      Game.ticks(12);
      assertEquals(14, state());
      Game.press(Game.FIRE);
      Game.ticks(12);
      Game.press(Game.FIRE);
      // The third FIRE throws the robot: AI state 4, and nothing is held.
      assertEquals(4, Game.num("entityAiState", robot));
      assertEquals(-1, Game.num("heldEntity"));
      Game.ticks(40);
      assertEquals(0, state());
      assertEquals(0, Game.num("entityAiState", robot));
   }

   @Test
   public void fireDownUpThrowsTheHeldRobotFromStageThree() throws Exception {
      // The move below is locked before stage 3, as movesStayLockedBeforeTheirStage checks.
      Game.set("stageIndex", 3);
      int robot = Game.spawn("ENEMY14_DEF", "ENEMY14_PARAMS_1", 32, 40);
      Game.put("entityAiState", robot, 1);
      Game.put("actorCooldown", robot, 100);
      Game.hold(Game.DOWN, 4);
      assertEquals(14, state());
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.UP);
      // FIRE, down, then up in that order, followed by 13 ticks, reach state 44.
      Game.ticks(13);
      assertEquals(44, state());
      Game.ticks(12);
      assertEquals(0, state());
      assertEquals(4, Game.num("entityAiState", robot));
      assertTrue(Game.num("energy", robot) < 37);
      Game.set("stageIndex", 0);
   }

   @Test
   public void itemIsPickedUpCarriedAndThrown() throws Exception {
      int item = Game.spawn("OBJECT6_DEF", "OBJECT6_PARAMS", 64, 0);
      Game.press(Game.FIRE);
      assertEquals(3, state());
      assertEquals(item, Game.num("heldEntity"));
      Game.ticks(12);
      assertEquals(4, state());
      // FIRE on an item 64 ahead picks it up (state 3), and 12 ticks later it is carried (state 4)
      // at height -224.
      assertEquals(-224, Game.num("posZ", item));
      Game.hold(Game.RIGHT, 4);
      // While the player walks, the item stays 16 to the right of him.
      assertEquals(Game.num("actorPosX", 0) + 16, Game.num("actorPosX", item));
      Game.press(Game.FIRE);
      assertEquals(5, state());
      Game.ticks(3);
      assertEquals(22, Game.num("entityState", item));
      Game.ticks(30);
      assertEquals(0, state());
   }

   @Test
   public void mountIsRiddenAndLeft() throws Exception {
      int mount = Game.spawn("OBJECT9_DEF", "OBJECT9_PARAMS", 32, 0);
      Game.press(Game.FIRE);
      // FIRE next to a mount 32 ahead gives state 13, then state 11 for riding.
      assertEquals(13, state());
      Game.ticks(12);
      assertEquals(11, state());
      int x = Game.num("actorPosX", 0);
      Game.hold(Game.RIGHT, 6);
      assertTrue(Game.num("actorPosX", 0) > x);
      // The mount moves with the player, keeping the same x.
      assertEquals(Game.num("actorPosX", 0), Game.num("actorPosX", mount));
      Game.press(Game.FIRE);
      assertEquals(12, state());
      Game.ticks(12);
      assertEquals(0, state());
      // Getting off leaves the mount at energy 2, and 20 ticks later it is in state 64.
      assertEquals(2, Game.num("energy", mount));
      Game.ticks(20);
      assertEquals(64, Game.num("entityState", mount));
   }
}
