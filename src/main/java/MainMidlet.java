import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that starts Stress Attack: it creates the game canvas and shows it.
public class MainMidlet extends MIDlet {
   private GameScreen2 screen;
   private boolean closed;

   protected void startApp() {
      // On a resume the screen is still current: set again, MicroEmulator shows it, then hides it.
      if (screen == null) {
         screen = new GameScreen2(this);
         Display.getDisplay(this).setCurrent(screen);
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      // Cleared before close, so the game loop's flag is already off while the progress is saved.
      GameScreen2.running = false;
      close();
   }

   // Called by the game thread once it stops running: saves progress and ends the MIDlet.
   public void exit() {
      close();
      notifyDestroyed();
   }

   /**
    * Synchronized with the closed flag, so destroyApp and exit, which may come on different
    * threads, run the shutdown once between them.
    */
   private synchronized void close() {
      if (!closed) {
         closed = true;
         GameScreen2.shutdown();
      }
   }
}
