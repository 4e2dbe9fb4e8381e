/*
 * Plays one run in which RIGHT is held from test2 onward, checking the fruit, the crate's weapon,
 * pausing, the pages opened by pound and star, and the tally. It then falls into a pit in stage 1
 * and quits. The tests run in name order on one shared run, so each starts where the last one
 * stopped, and bankedAfterFirstStage carries the banked points from test7 to test8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run through stages 0 and 1 with the keys held as a player would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends GameDriver {
   private static int bankedAfterFirstStage;

   @Test
   public void test1StagePlaysTheLevelTrackInSoundMode2() {
      startRun();
      assertEquals(5, canvas.currentTrack);
   }

   @Test
   public void test2FruitAddsEnergyAndOneHundredPoints() {
      canvas.keyPressed(RIGHT);
      // Waits until the bar reads seven segments with no score yet, so the next score change is
      // the fruit's: exactly 100 points and the eighth segment.
      waitFor(() -> energy() == 7);
      assertEquals(0, canvas.score);
      waitFor(() -> canvas.score > 0);
      assertEquals(100, canvas.score);
      assertEquals(8, energy());
   }

   @Test
   public void test3CrateDropRaisesTheWeapon() {
      assertEquals(0, canvas.weaponLevel);
      waitFor(() -> canvas.weaponLevel == 1);
   }

   @Test
   public void test4PauseHoldsTheStageAndResumeContinuesIt() {
      tap(BACK);
      assertTrue(canvas.paused);
      // RIGHT is still held from test2, so a playerX that stays the same for 300 ms shows that the
      // pause holds the stage despite the key.
      int x = canvas.playerX;
      pause(300);
      assertEquals(x, canvas.playerX);
      tap(CONFIRM);
      waitFor(() -> canvas.playerX > x);
   }

   @Test
   public void test5GuardianPageBackReturnsToThePausedStage() {
      // Pound opens the guardian page over a stage that pauses. BACK from that page leaves the
      // stage paused at the same x, and CONFIRM resumes it.
      tap(Canvas.KEY_POUND);
      int x = canvas.playerX;
      pause(300);
      tap(BACK);
      pause(300);
      assertTrue(canvas.paused);
      assertEquals(x, canvas.playerX);
      tap(CONFIRM);
      waitFor(() -> canvas.playerX > x);
   }

   @Test
   public void test6CreditsPageOpensAndReturnsToThePausedStage() {
      tap(Canvas.KEY_STAR);
      // The star press has both paused the stage and had its creditsRequested flag consumed by the
      // time tap returns. BACK leaves the credits page and CONFIRM resumes play.
      assertTrue(canvas.paused);
      assertTrue(!canvas.creditsRequested);
      tap(BACK, CONFIRM);
      int x = canvas.playerX;
      waitFor(() -> canvas.playerX > x);
   }

   @Test
   public void test7WalkedToTheEndReachesTheTallyAndBanksTheScore() {
      waitFor(() -> canvas.unlockedStage == 1);
      canvas.keyReleased(RIGHT);
      int score = canvas.score;
      assertTrue(score > 5000);
      assertTrue(!AdventureCanvas.inStage);
      confirmScoreScreen();
      assertTrue(AdventureCanvas.inStage);
      bankedAfterFirstStage = ScoreStore.getPoints();
      // Banking divides the score by 140 with integer division: a score of 7000, for example,
      // banks 50 points.
      assertEquals(score / 140, bankedAfterFirstStage);
   }

   @Test
   public void test8PitCostsALifeAndQuitEndsTheStage() {
      waitFor(GameDriver::playing);
      int lives = canvas.lives;
      canvas.keyPressed(RIGHT);
      waitFor(() -> canvas.lives == lives - 1);
      canvas.keyReleased(RIGHT);
      waitFor(() -> canvas.playerY == -32);
      waitFor(GameDriver::playing);
      // A score of exactly 1400 banks 1400 / 140 = 10 points when the quit ends the stage, which
      // the last assertion adds to test7's total.
      canvas.score = 1400;
      tap(CONFIRM, CONFIRM);
      waitFor(() -> !AdventureCanvas.inStage);
      confirmScoreScreen();
      assertTrue(atTitle());
      assertEquals(bankedAfterFirstStage + 10, ScoreStore.getPoints());
   }
}
