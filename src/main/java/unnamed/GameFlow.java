/*
 * Shows the banked points on a Form in place of the canvas, and gives the display back to the
 * canvas when any command other than exit fires. The constructor stores itself in the static
 * instance that showPointsMenu and finishGame both go through, so a GameFlow must be built before
 * either is called. finishGame adds the exit command, which destroys the MIDlet and then tells the
 * platform it has ended.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The points pages shown beside the canvas: the banked bean points, and the finish page of the
 * exit with 5000 points or more.
 */
public class GameFlow implements CommandListener {
   private static GameFlow instance;
   private Display display;
   private AdventureCanvas canvas;
   public Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
   public Command exitCommand = new Command("\u9000\u51fa", Command.SCREEN, 1);

   public GameFlow(Display display, ScoreStore scoreStore, AdventureCanvas canvas) {
      this.display = display;
      this.canvas = canvas;
      instance = this;
   }

   public static void showPointsMenu() {
      instance.showPoints(false);
   }

   public static void finishGame() {
      instance.showPoints(true);
   }

   private void showPoints(boolean withExit) {
      Form form = new Form("\u8c46\u5b50\u79ef\u5206");
      // The points are read once, when the form is built, so points saved while the form is
      // showing appear only when it is opened again.
      form.append("\u8c46\u5b50\u79ef\u5206: " + ScoreStore.getPoints());
      form.addCommand(this.backCommand);
      if (withExit) {
         form.addCommand(this.exitCommand);
      }

      form.setCommandListener(this);
      this.display.setCurrent(form);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.exitCommand) {
         this.canvas.midlet.destroyApp(false);
         this.canvas.midlet.notifyDestroyed();
      } else {
         this.display.setCurrent(this.canvas);
      }
   }
}
