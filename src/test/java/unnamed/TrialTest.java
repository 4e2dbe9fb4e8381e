/*
 * Runs an unpaid game started with one life: the sponsor banner, which shows and ends on its own
 * after three seconds; the continue page, which gives the lives back at game over; and the trial,
 * which holds the game after its fee page. The tests run in name order on one MIDlet, and no fee
 * is switched to paid, so every fee answers unpaid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * An unpaid run with one life: the banner, the continue page at game over and the trial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest extends GameDriver {
   /**
    * Whether the banner's row under the minimap (x 30 to 150, y 222 to 235) holds a light pixel.
    */
   private static boolean bannerRowLit() {
      for (int x = 30; x < 150; ++x) {
         for (int y = 222; y < 236; ++y) {
            // A pixel counts as light when its red, green and blue bytes each have their top bit
            // set.
            if ((pixel(x, y) & 0x808080) == 0x808080) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void test1BannerShowsAfterEightyFramesAndEndsByItself() {
      // Sets the low four bits of settings to 1 before the run starts, which gives the single life
      // that test2 counts down from.
      canvas.settings = canvas.settings & ~0xf | 1;
      startRun();
      assertEquals(-1, SponsorBanner.getState());
      waitFor(() -> SponsorBanner.getState() == 1);
      waitFor(TrialTest::bannerRowLit);
      // isFinished needs three seconds since the banner started. bannerTicks back at 0, with
      // getState returning -1, shows the banner has been switched off.
      waitFor(() -> SponsorBanner.isFinished() && canvas.bannerTicks == 0);
      assertEquals(-1, SponsorBanner.getState());
      pause(200);
      assertTrue(!bannerRowLit());
   }

   @Test
   public void test2ContinuePageGivesBackTheLives() {
      clearStageByJump(0);
      assertEquals(0, canvas.lives);
      canvas.keyPressed(RIGHT);
      // Walking right into the pit takes lives from 0 to -1, which brings up the continue
      // question. The two confirms answer it, and lives return to 0.
      waitFor(() -> canvas.lives == -1);
      canvas.keyReleased(RIGHT);
      pause(300);
      tap(CONFIRM);
      pause(300);
      tap(CONFIRM);
      waitFor(() -> canvas.lives == 0);
      assertTrue(AdventureCanvas.inStage);
      assertTrue(!canvas.purchased);
   }

   @Test
   public void test3UnpaidTrialHoldsTheGameAfterItsFeePage() {
      waitFor(() -> canvas.trialTicks >= 200);
      pause(300);
      tap(CONFIRM);
      pause(500);
      tap(CONFIRM);
      // RIGHT is held while the trial holds the game, so a playerX that stays the same shows that
      // play is stopped.
      canvas.keyPressed(RIGHT);
      int x = canvas.playerX;
      pause(500);
      assertTrue(canvas.paused);
      assertEquals(x, canvas.playerX);
      assertTrue(!canvas.purchased);
   }
}
