package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the sponsor banner service, which cannot be had here: a fixed banner line that
 * shows for a few seconds once started, and events that are logged, not sent.
 */
public class SponsorBanner {
   /**
    * Row 1: the banner line. Row 2: the two lines of the game-over continue question.
    */
   public static String[][] messages = new String[][]{{}, {"\u8d5e\u52a9\u5546\u5e7f\u544a"},
         {"\u6e38\u620f\u7ed3\u675f", "\u662f\u5426\u7eed\u5173?"}};
   private static long startedAt;
   private static boolean enabled;
   private static int mode;

   /**
    * Draws the line ending at y, cut to width, in white, while the banner runs.
    */
   public static void show(Graphics g, String line, int x, int y, int width) {
      if (enabled) {
         g.setColor(16777215);
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         g.setClip(x, y - g.getFont().getHeight(), width, g.getFont().getHeight());
         g.drawString(line, x, y, Graphics.LEFT | Graphics.BOTTOM);
         g.setClip(0, 0, 240, 262);
      }
   }

   public static void start() {
      if (startedAt == 0) {
         startedAt = System.currentTimeMillis();
         enabled = true;
      }
   }

   public static void setMode(int newMode) {
      mode = newMode;
   }

   public static void setEnabled(boolean on) {
      enabled = on;
   }

   public static void reset() {
      startedAt = 0;
   }

   /**
    * True once the banner has run for three seconds.
    */
   public static boolean isFinished() {
      return startedAt != 0 && System.currentTimeMillis() - startedAt >= 3000;
   }

   /**
    * The mode while the banner shows, else -1; never the service's full-screen states 0 and 2.
    */
   public static int getState() {
      return enabled ? mode : -1;
   }

   public static void reportEvent(byte event) {
      System.out.println("sponsor event " + event);
   }
}
