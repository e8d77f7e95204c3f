/*
 * Exercises robot behaviour on the InPlay fixture. Each test builds an entity with Game.spawn from
 * named tables, forces its AI fields with Game.put, then advances GameScreen2's own loop and
 * checks the states and energies that result. JUnit runs InPlay's alone() before seededDice, so
 * the table is emptied first and only then are the rolls seeded. Game.dice replaces that seed
 * wherever a test needs one fixed roll.
 */
import static org.junit.Assert.*;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;

// The robots: approach, strike, grab, get hurt and die; little and flying robots, shots.
public class EnemyTest extends InPlay {
   @Before
   public void seededDice() throws Exception {
      // A seed of 1 makes every roll repeat from run to run, so assertions on exact values hold.
      Game.set("random", new Random(1));
   }

   int robot(int dx, int dy) throws Exception {
      return Game.spawn("ENEMY14_DEF", "ENEMY14_PARAMS_1", dx, dy);
   }

   // A robot dx ahead of the player, facing him, whose wait ends on the next tick with the given roll
   int robotEndingItsWait(int roll, int dx) throws Exception {
      // The roll is fixed before the spawn and the tick, because the tick that ends the wait reads
      // it; the strike test passes 3 and the grab test passes 0.
      Game.dice(roll);
      int robot = robot(dx, 0);
      Game.call("setEntityFacing", robot, 1);
      Game.put("entityAiState", robot, 1);
      // A cooldown of 1 is what lets the single tick below end the wait.
      Game.put("actorCooldown", robot, 1);
      Game.tick();
      return robot;
   }

   // The player punches a robot that waits in front of him, and the punch lands
   void punchWaiting(int robot) throws Exception {
      Game.put("entityAiState", robot, 1);
      // A long cooldown keeps the robot waiting, so it cannot act while the punch plays out.
      Game.put("actorCooldown", robot, 100);
      Game.press(Game.FIRE);
      // press has already spent two ticks, and these three let the punch land before the caller
      // checks.
      Game.ticks(3);
   }

   @Test
   public void robotWalksToItsSpotBesideThePlayerAndWaits() throws Exception {
      int robot = robot(600, 64);
      // The spot must be 384 from the player's x; the check uses the absolute difference, so
      // either side passes.
      Game.call("setTargetNear", robot, 0, 384);
      int spot = Game.num("aiTargetX", robot);
      assertEquals(384, Math.abs(spot - Game.num("actorPosX", 0)));
      Game.ticks(120);
      assertEquals(spot, Game.num("actorPosX", robot));
      assertEquals(Game.num("posY", 0), Game.num("posY", robot));
      assertTrue((Boolean) Game.call("isFacingTarget", robot, 0));
      // The robot may already have gone from waiting (1) on to striking (2), so both states are
      // accepted.
      assertTrue(Game.num("entityAiState", robot) == 1 || Game.num("entityAiState", robot) == 2);
   }

   @Test
   public void robotStrikeHurtsThePlayerOnce() throws Exception {
      int robot = robotEndingItsWait(3, 200);
      assertEquals(2, Game.num("entityAiState", robot));
      Game.ticks(6);
      assertEquals(6, Game.num("entityState", 0));
      // Game.alone left the player's energy at 0 and hits raise it, so 7 is the damage of this one
      // strike.
      assertEquals(7, Game.num("energy", 0));
      Game.ticks(2);
      assertEquals(1, Game.num("entityAiState", robot));
      // Energy is still 7 two ticks later, with the robot back to waiting, which shows the strike
      // counted once.
      assertEquals(7, Game.num("energy", 0));
   }

   @Test
   public void robotBesideThePlayerGrabsHimUntilHeBreaksFree() throws Exception {
      int robot = robotEndingItsWait(0, 32);
      assertEquals(10, Game.num("entityState", 0));
      assertEquals(9, Game.num("entityAiState", robot));
      Game.ticks(16);
      // Being held for sixteen ticks raises the player's energy from 0 to 2.
      assertEquals(2, Game.num("energy", 0));
      // Each press spends two ticks; the loop stops once the player leaves state 10, and 20
      // presses is the cap.
      for (int i = 0; i < 20 && Game.num("entityState", 0) == 10; i++) {
         Game.press(Game.FIRE);
      }
      assertEquals(0, Game.num("entityState", 0));
      assertEquals(4, Game.num("entityAiState", robot));
      // Breaking free leaves the robot at 37, the same energy that one landed punch leaves.
      assertEquals(37, Game.num("energy", robot));
   }

   @Test
   public void punchHurtsARobotAndEnoughPunchesKillIt() throws Exception {
      int robot = robot(40, 0);
      punchWaiting(robot);
      assertEquals(3, Game.num("entityAiState", robot));
      assertEquals(37, Game.num("energy", robot));
      // Energy 5 and a fresh wait 40 ahead set up a final punch.
      Game.put("energy", robot, 5);
      Game.put("entityAiState", robot, 1);
      Game.put("actorPosX", robot, Game.num("actorPosX", 0) + 40);
      Game.ticks(10);
      Game.press(Game.FIRE);
      Game.ticks(3);
      assertEquals(4, Game.num("entityAiState", robot));
      Game.ticks(20);
      assertEquals(62, Game.num("entityState", robot));
      Game.ticks(20);
      // An entityType of -1 is how these tests recognise a free entity index.
      assertEquals(-1, Game.num("entityType", robot));
   }

   @Test
   public void mountedRobotLosesItsMountWhenHit() throws Exception {
      int robot = Game.spawn("ENEMY21_DEF", "ENEMY21_PARAMS_1", 40, 0);
      punchWaiting(robot);
      assertEquals(1, Game.num("entityType", robot));
      assertEquals(20, Game.num("entityState", robot));
   }

   @Test
   public void littleRobotApproachesButNeverGrabs() throws Exception {
      // Roll 0 is the one that made a plain robot grab, so a grab here would show.
      Game.dice(0);
      int little = Game.spawn("OBJECT2_DEF", "OBJECT2_PARAMS", 400, 0);
      Game.call("setTargetNear", little, 0, 40);
      int spot = Game.num("aiTargetX", little);
      // The cap of 80 makes a stuck robot fail the next assertion rather than loop forever.
      for (int i = 0; i < 80 && Game.num("actorPosX", little) != spot; i++) {
         Game.tick();
      }
      assertEquals(spot, Game.num("actorPosX", little));
      Game.ticks(40);
      assertTrue(Game.num("entityState", 0) != 10);
      assertTrue(Game.num("energy", 0) > 0);
   }

   @Test
   public void flyingRobotHomesInAndBlowsUpOnThePlayer() throws Exception {
      int flyer = Game.spawn("homingFlyerDef", "homingFlyerParams", 500, 0);
      Game.put("actorCooldown", flyer, 96);
      Game.ticks(70);
      assertTrue(Game.num("entityState", flyer) != 58);
      assertEquals(5, Game.num("energy", 0));
   }

   @Test
   public void shootingRobotFiresAMissileThatHitsThePlayer() throws Exception {
      int shooter = Game.spawn("ENEMY20_DEF", "ENEMY20_PARAMS_1", 300, 0);
      Game.call("setEntityFacing", shooter, 1);
      Game.put("entityAiState", shooter, 1);
      Game.put("actorCooldown", shooter, 1);
      Game.tick();
      int missile = -1;
      // Indices 1 to 45 cover every entity but the player; the last live one in state 37 is taken
      // as the missile.
      for (int e = 1; e < 46; e++) {
         if (Game.num("entityType", e) != -1 && Game.num("entityState", e) == 37) {
            missile = e;
         }
      }
      assertTrue(missile > 0);
      assertEquals(0, Game.num("shotReady", shooter));
      // The loop waits at most 40 ticks for the hit; afterwards the energy must be 15 and
      // shotReady back at 1.
      for (int i = 0; i < 40 && Game.num("energy", 0) == 0; i++) {
         Game.tick();
      }
      assertEquals(15, Game.num("energy", 0));
      assertEquals(1, Game.num("shotReady", shooter));
   }
}
