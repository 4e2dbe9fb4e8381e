/*
 * Checks the title menu by sampling its pixels: the orange title image and the eight-digit high
 * score, six items cycled with LEFT and RIGHT, two key sequences, help scrolling, setup and the
 * points item. The tests run in name order on one MIDlet. Each leaves the menu on the item the
 * next test expects, which is why several end with extra LEFT or RIGHT taps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, the title menu and its key codes, help, setup and the points item.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameDriver {
   /**
    * The menu item's image at 166 (the title's origin is 30 lower).
    */
   private static int menuItem() {
      // The pause lets the last tap's repaint reach the screen before the item image's centre is
      // sampled.
      pause(100);
      return pixel(120, 172);
   }

   @Test
   public void test1StartShowsTheTitleWithTheHighScoreInEightDigits() {
      assertEquals(0xFF8C00, pixel(120, 96));
      // the high score label is 60 wide: (240 - 60 - 56 - 10) / 2 + 60 + 10 = 127
      for (int digit = 0; digit < 8; ++digit) {
         // Each digit takes an 8-pixel cell, and the pixel 3 into the cell on row 35 is the dark
         // digit colour.
         assertEquals(0x303030, pixel(127 + digit * 8 + 3, 35));
      }
   }

   @Test
   public void test2LeftAndRightCycleTheSixItems() {
      List<Integer> seen = new ArrayList<>();
      for (int item = 0; item < 6; ++item) {
         assertTrue(seen.add(menuItem()));
         tap(RIGHT);
      }
      // Six different centre pixels prove six distinct items. After six RIGHT taps the menu is
      // back on the first item, and one LEFT from there shows the sixth.
      assertEquals(6, seen.stream().distinct().count());
      assertEquals(seen.get(0).intValue(), menuItem());
      tap(LEFT);
      assertEquals(seen.get(5).intValue(), menuItem());
      // This RIGHT goes back to item 0 for the next test.
      tap(RIGHT);
   }

   @Test
   public void test3SecondKeyCodeGivesLobShotsAndTheThirdTheOtherSkin() {
      for (int round = 0; round < 4; ++round) {
         // Four rounds of UP, LEFT, DOWN, RIGHT turn on lobShots but not altSkin. The second
         // sequence below then sets altSkin.
         tap(UP, LEFT, DOWN, RIGHT);
      }
      assertTrue(canvas.lobShots);
      assertTrue(!canvas.altSkin);
      tap(DOWN, DOWN, UP, DOWN, DOWN, UP, UP, DOWN, LEFT, RIGHT);
      assertTrue(canvas.altSkin);
   }

   @Test
   public void test4HelpScrollsDownAndStopsAtTheLastLine() {
      tap(RIGHT, RIGHT, RIGHT, CONFIRM);
      // For example, with a textHeight of 16 and the default softKeyHeight: (262 - 20 - 40) / 18 =
      // 11 lines, so the arrow row is 10 + 20 + 18 * 11 - 5 + 3 = 226.
      int visibleLines = (262 - canvas.softKeyHeight - 40) / (canvas.textHeight + 2);
      int downArrowY = 10 + 20 + (canvas.textHeight + 2) * visibleLines - 5 + 3;
      waitFor(() -> pixel(120, downArrowY) == 0);
      assertEquals(0xFFD700, pixel(120, 12));
      int screens = 0;
      // Pages down while the arrow pixel stays black. The counter fails the test after 60 screens,
      // so a scroll that never ends cannot hang it.
      while (pixel(120, downArrowY) == 0) {
         tap(DOWN);
         assertTrue(++screens < 60);
      }
      assertEquals(0, pixel(120, 12));
      // Two more DOWN taps past the last page leave the arrow pixel at 0xFFD700, so scrolling
      // stops there. One UP turns it black again.
      tap(DOWN, DOWN);
      assertEquals(0xFFD700, pixel(120, downArrowY));
      tap(UP);
      assertEquals(0, pixel(120, downArrowY));
      tap(CONFIRM);
      waitFor(GameDriver::atTitle);
      // Three LEFT taps undo the three RIGHT taps, putting the menu back on item 0.
      tap(LEFT, LEFT, LEFT);
   }

   @Test
   public void test5SetupLanguageReloadsTextsAndTitle() throws Exception {
      // texts is private, so it is read through reflection to see which language's resources are
      // loaded.
      Field texts = AdventureCanvas.class.getDeclaredField("texts");
      texts.setAccessible(true);
      // From item 0, two RIGHT taps and CONFIRM open setup. The rest of the sequence ends with the
      // language set to "en" and the title image drawn blue.
      tap(RIGHT, RIGHT, CONFIRM, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, CONFIRM);
      waitFor(GameDriver::atTitle);
      assertEquals("en", canvas.language);
      assertEquals("OK", ((TextResources) texts.get(canvas)).get("softkey.ok"));
      assertEquals(0x00BFFF, pixel(120, 96));
      // Setup is still the selected item, so CONFIRM reopens it. The sequence then switches the
      // language back, and the OK soft key shows the first language's text again.
      tap(CONFIRM, UP, RIGHT, CONFIRM);
      waitFor(GameDriver::atTitle);
      assertEquals("\u786e\u5b9a", ((TextResources) texts.get(canvas)).get("softkey.ok"));
   }

   @Test
   public void test6SetupBackRestoresTheEntryValues() {
      int settings = canvas.settings;
      tap(CONFIRM, LEFT, DOWN, DOWN, DOWN, DOWN, RIGHT);
      // items 1-5 have their white label in the soft-key rows, between the two soft-key labels
      boolean labelShown = false;
      for (int x = 100; x < 140; ++x) {
         for (int y = 244; y < 260; ++y) {
            labelShown |= pixel(x, y) >> 16 > 0x80;
         }
      }
      assertTrue(labelShown);
      // BACK discards what was changed, so settings comes back as the same int it was on entry.
      tap(BACK);
      waitFor(GameDriver::atTitle);
      assertEquals(settings, canvas.settings);
      // sound mode steps 2, 0, 1
      tap(CONFIRM, RIGHT);
      // The sound mode is read from bits 4 and 5 of settings.
      assertEquals(0, canvas.settings >> 4 & 3);
      tap(RIGHT);
      assertEquals(1, canvas.settings >> 4 & 3);
      tap(BACK);
      waitFor(GameDriver::atTitle);
   }

   @Test
   public void test7PointsItemShowsTheBankedPoints() {
      // 321 is saved first so the Form built for the points page carries it. One LEFT from setup,
      // where test6 left the menu, reaches the points item.
      ScoreStore.savePoints(321);
      tap(LEFT, CONFIRM);
      waitFor(() -> Main.display.getCurrent() instanceof Form);
      Form form = (Form) Main.display.getCurrent();
      assertTrue(form.get(0).toString(), ((javax.microedition.lcdui.StringItem) form.get(0)).getText().endsWith("321"));
      Main.gameFlow.commandAction(Main.gameFlow.backCommand, form);
      waitFor(() -> Main.display.getCurrent() == canvas);
      assertNotEquals(0, canvas.tick);
   }
}
