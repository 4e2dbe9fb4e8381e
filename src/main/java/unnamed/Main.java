package unnamed;

import com.cv.sms.SmsFeeApi;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet: builds the one AdventureCanvas and runs its game on a thread of its own.
 */
public class Main extends SmsFeeApi {
   public static Display display;
   public static ScoreStore scoreStore;
   public static GameFlow gameFlow;
   private AdventureCanvas canvas;

   protected void startApp() {
      if (this.canvas != null) {
         return;
      }

      display = Display.getDisplay(this);
      this.canvas = new AdventureCanvas(this);
      display.setCurrent(this.canvas);
      (new Thread() {
         public void run() {
            canvas.startApp(Main.this);
         }
      }).start();
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.canvas.stopThread();
   }
}
