import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts MainMidlet in MicroEmulator's headless host, then stops the game thread's clock so that a test
// plays it tick by tick through GameScreen2's own loop, reading and setting its fields by name.
public class Game {
   static GameScreen2 screen;

   static void start() throws Exception {
      // With the system class loader the MIDlet's GameScreen2 is the class this helper reads and
      // sets by name.
      Headless.main(new String[]{"--propertiesjad", "StressAttack.jad", "--usesystemclassloader", "MainMidlet"});
      // Waits up to ten seconds for the MIDlet to create its screen.
      for (int wait = 0; screen == null && wait < 100; wait++) {
         Thread.sleep(100);
         if (MIDletBridge.getCurrentMIDlet() != null) {
            screen = (GameScreen2) get(MIDletBridge.getCurrentMIDlet(), "screen");
         }
      }
      // A set graphics makes the thread's renderFrame return at once, and paused stops its updates. The
      // thread may be inside renderFrame and clear it again, so it is set until it stays set with the
      // thread outside renderFrame.
      set("paused", true);
      // The test's own graphics, kept to compare by identity below.
      Object held = Image.createImage(128, 128).getGraphics();
      do {
         set("graphics", held);
         // The pause lets the thread clear graphics again if it was inside renderFrame, so the
         // loop sees it.
         Thread.sleep(300);
      } while (inRenderFrame((Thread) get("gameThread")) || get("graphics") != held);
   }

   static boolean inRenderFrame(Thread thread) {
      // A snapshot of the thread's stack: it can change right after, hence the repeated checks
      // above.
      for (StackTraceElement frame : thread.getStackTrace()) {
         if (frame.getMethodName().equals("renderFrame")) {
            return true;
         }
      }
      return false;
   }

   static Object get(Object owner, String name) throws Exception {
      // A Class owner means a static field; any other owner an instance field of its own class.
      Field field = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   static Object get(String name) throws Exception {
      return get(GameScreen2.class, name);
   }

   static int num(String name) throws Exception {
      return ((Number) get(name)).intValue();
   }

   static int num(String name, int index) throws Exception {
      // Reads one element of a primitive array field, widened to int, so byte, short and int
      // arrays all work.
      return java.lang.reflect.Array.getInt(get(name), index);
   }

   static void set(String name, Object value) throws Exception {
      Field field = GameScreen2.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }

   static Object call(String name, Object... args) throws Exception {
      for (Method method : GameScreen2.class.getDeclaredMethods()) {
         // Matched by name and argument count only; among overloads with the same count the first
         // one found is called.
         if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
            method.setAccessible(true);
            try {
               // Instance methods run on the started screen, static ones with no target.
               return method.invoke(java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : screen, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
               // Rethrows the game's own exception, so a test fails on it and not on the
               // reflection wrapper.
               throw (Exception) e.getCause();
            }
         }
      }
      throw new NoSuchMethodException(name);
   }

   // One tick of the game loop: update, then draw.
   static void tick() throws Exception {
      call("tickGame");
      // Drawn on a fresh image, since the game thread's drawing is held off by start.
      call("paintScreen", Image.createImage(128, 128).getGraphics());
   }

   static void ticks(int count) throws Exception {
      for (int i = 0; i < count; i++) {
         tick();
      }
   }

   // Runs ticks until the screen state is reached; fails after the limit.
   static void until(int screenState, int limit) throws Exception {
      for (int i = 0; i < limit && num("currentScreen") != screenState; i++) {
         tick();
      }
      if (num("currentScreen") != screenState) {
         throw new AssertionError("screen " + num("currentScreen") + ", not " + screenState);
      }
   }

   // A key pressed for one tick, then released.
   static void press(int keyCode) throws Exception {
      // A tick after the press and after the release, so the game's polling sees both.
      screen.keyPressed(keyCode);
      tick();
      screen.keyReleased(keyCode);
      tick();
   }

   static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6;

   // From a fresh start to the main menu: splash, language (row 1, English), sound off.
   static void toMenu() throws Exception {
      until(20, 200);
      press(DOWN);
      press(FIRE);
      // until fails instead of hanging when a screen never comes.
      until(2, 50);
      press(RIGHT);
      press(FIRE);
      until(3, 400);
   }

   // From the main menu to play on stage 0, past the stage's message.
   static void toPlay() throws Exception {
      press(FIRE);
      until(7, 1000);
      // Nine ticks after play starts the stage message is open; the fire closes it.
      ticks(9);
      press(FIRE);
   }

   // The game's dice always roll this number.
   static void dice(final int value) throws Exception {
      set("random", new java.util.Random() {
         public int nextInt() {
            return value;
         }
      });
   }

   static void put(String name, int index, int value) throws Exception {
      Object array = get(name);
      // Only byte and int arrays are handled; a byte keeps the low 8 bits of value.
      if (array instanceof byte[]) {
         ((byte[]) array)[index] = (byte) value;
      } else {
         ((int[]) array)[index] = value;
      }
   }

   // A key held down for some ticks.
   static void hold(int keyCode, int count) throws Exception {
      screen.keyPressed(keyCode);
      ticks(count);
      screen.keyReleased(keyCode);
      tick();
   }

   // Play with no one but the player and his companion, the player at rest in the middle lane, stress 0.
   static void alone() throws Exception {
      // Slot 0 is the player; every other slot up to 45 is emptied except the companion's.
      for (int entity = 1; entity < 46; entity++) {
         if (entity != num("companionEntity")) {
            call("removeEntity", entity);
         }
      }
      put("entityState", 0, 0);
      put("energy", 0, 0);
      put("posY", 0, 864);
      put("actorPosX", 0, 640);
      put("posZ", 0, 0);
      put("motionFlags", 0, 0);
      call("setEntityFacing", 0, 2);
      set("heldEntity", -1);
      call("clearKeyBuffer");
      ticks(12);
   }

   // An entity made from the named tables at the player's x + dx, y + dy, with its AI at state 0.
   static int spawn(String definition, String params, int dx, int dy) throws Exception {
      // params may be null for an entity built from its definition alone.
      int entity = (Integer) call("createEntity", num("actorPosX", 0) + dx, num("posY", 0) + dy, get(definition), params == null ? null : get(params));
      put("entityAiState", entity, 0);
      put("shotReady", entity, 1);
      // The target starts at its own position, so a test has to set any other.
      put("aiTargetX", entity, num("actorPosX", entity));
      put("aiTargetY", entity, num("posY", entity));
      return entity;
   }
}
