/*
 * Drives the title's exit question both ways: with 5000 banked points it leads to the finish Form,
 * and below that a further confirm stops the ticker. It also checks the points and purchase
 * records and that a tap between two polls is read once. The tests run in name order on one
 * MIDlet, so test2 finds the 5000 that test1 saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The exit question's two ends, the points and purchase records read at start, and key taps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends GameDriver {
   @Test
   public void test1ExitWithFiveThousandPointsShowsTheFinishPage() {
      ScoreStore.savePoints(5000);
      pause(300);
      tap(BACK, CONFIRM);
      waitFor(() -> Main.display.getCurrent() instanceof Form);
      // The back command is called directly, because tap only sends keys to the canvas and never
      // reaches the Form's commands.
      Main.gameFlow.commandAction(Main.gameFlow.backCommand, Main.display.getCurrent());
      waitFor(() -> Main.display.getCurrent() == canvas);
      waitFor(GameDriver::atTitle);
   }

   @Test
   public void test2PointsAreKeptInTheirStoreAndReadAtSetup() throws Exception {
      SaveData store = new SaveData();
      store.open("points1");
      assertEquals("5000", store.readRecord(1));
      store.writeRecord(1, "777");
      store.close();
      new ScoreStore(canvas.midlet);
      ScoreStore.setup(1, 1);
      assertEquals(777, ScoreStore.getPoints());
   }

   @Test
   public void test3PurchaseRecordIsReadAtStart() throws Exception {
      SaveData store = new SaveData();
      store.open("buy");
      store.writeRecord(1, "1");
      store.close();
      assertTrue(new AdventureCanvas(canvas.midlet).purchased);
      store.open("buy");
      store.writeRecord(1, "yes");
      store.close();
      // Any purchase record other than "1" leaves the game unpurchased, and the canvas writes "0"
      // back over it, as the next read shows.
      assertTrue(!new AdventureCanvas(canvas.midlet).purchased);
      store.open("buy");
      assertEquals("0", store.readRecord(1));
      store.close();
   }

   @Test
   public void test4TapBetweenTwoPollsReadsOnce() {
      AdventureCanvas idle = new AdventureCanvas(canvas.midlet);
      // Both the press and the release happen before the first read, so only the pressed bits
      // carry the tap. The read clears them, and the second read finds nothing.
      idle.keyPressed(SELECT);
      idle.keyReleased(SELECT);
      assertEquals(1, idle.readKeys()[6]);
      assertEquals(0, idle.readKeys()[6]);
   }

   @Test
   public void test5ExitBelowFiveThousandEndsThroughThePortalPage() {
      // 10 is under the 5000 threshold, so the confirm leads to the portal page instead of the
      // Form. The ticker stops only after the confirm on that page.
      ScoreStore.savePoints(10);
      pause(300);
      tap(BACK, CONFIRM);
      pause(300);
      assertTrue(!canvas.tickerStopped);
      tap(CONFIRM);
      waitFor(() -> canvas.tickerStopped);
   }
}
