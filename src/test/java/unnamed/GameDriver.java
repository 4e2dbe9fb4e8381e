package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in headless MicroEmulator, once for each test class, and drives its canvas
 * with keys as a player would.
 */
public abstract class GameDriver {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SELECT = -5;
   static final int CONFIRM = -6;
   static final int BACK = -7;
   static AdventureCanvas canvas;

   @BeforeClass
   public static void startMidlet() {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device",
            "org/microemu/device/large/device.xml", "unnamed.Main"});
      waitFor(() -> Main.display != null && Main.display.getCurrent() instanceof AdventureCanvas);
      canvas = (AdventureCanvas) Main.display.getCurrent();
      waitFor(GameDriver::atTitle);
   }

   static void waitFor(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 40000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         pause(10);
      }
   }

   static void pause(int millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static void tap(int... keyCodes) {
      for (int keyCode : keyCodes) {
         canvas.keyPressed(keyCode);
         pause(20);
         canvas.keyReleased(keyCode);
         pause(150);
      }
   }

   static int pixel(int x, int y) {
      int[] rgb = new int[1];
      canvas.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * The title image (t_cn.png orange, t_en.png blue) at 96 and the right arrow, drawn last, beside
    * the menu item (12 further out for item 1).
    */
   static boolean atTitle() {
      return !AdventureCanvas.inStage && (pixel(120, 96) == 0xFF8C00 || pixel(120, 96) == 0x00BFFF)
            && (pixel(170, 174) == 0xFFFFFF || pixel(182, 174) == 0xFFFFFF);
   }

   /**
    * A stage's frames are running once the player has dropped from -32 onto the map.
    */
   static boolean playing() {
      return AdventureCanvas.inStage && canvas.playerY != -32;
   }

   /**
    * The full segments of the HUD energy bar, read over a few frames because each frame repaints
    * the sky under it first.
    */
   static int energy() {
      int most = 0;
      for (int read = 0; read < 8; ++read) {
         int full = 0;
         for (int bar = 0; bar < 8; ++bar) {
            if (pixel(199 + bar * 5, 34) == 0x00FF00) {
               ++full;
            }
         }
         most = Math.max(most, full);
         pause(4);
      }
      return most;
   }

   /**
    * From the title: starts a run and waits for stage 0's frames.
    */
   static void startRun() {
      waitFor(GameDriver::atTitle);
      pause(300);
      tap(CONFIRM);
      waitFor(GameDriver::playing);
   }

   /**
    * Puts the player at the end of the stage, then confirms the score screen.
    */
   static void clearStageByJump(int stage) {
      while (canvas.unlockedStage <= stage) {
         canvas.playerX = 2016;
         pause(50);
      }
      confirmScoreScreen();
   }

   /**
    * Leaves the score screen for the title or the next stage's frames.
    */
   static void confirmScoreScreen() {
      pause(300);
      tap(CONFIRM);
      waitFor(() -> atTitle() || AdventureCanvas.inStage && canvas.playerY == -32);
      if (AdventureCanvas.inStage) {
         waitFor(GameDriver::playing);
      }
   }
}
