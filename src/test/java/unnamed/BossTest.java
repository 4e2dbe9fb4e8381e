package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cv.sms.SmsFeeApi;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A paid run through the trial to the first boss.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends GameDriver {
   @Test
   public void test1PaidTrialMakesTheGamePurchasedAndKeepsIt() throws Exception {
      startRun();
      clearStageByJump(0);
      SmsFeeApi.setPaidForTest(true);
      waitFor(() -> canvas.trialTicks >= 200);
      pause(300);
      tap(CONFIRM);
      waitFor(() -> canvas.purchased);
      SaveData store = new SaveData();
      store.open("buy");
      assertEquals("1", store.readRecord(1));
      store.close();
      pause(300);
      tap(CONFIRM);
      waitFor(() -> !canvas.paused);
   }

   /**
    * Puts the player before the boss; thrown shots fall as they fly, so they reach the boss's body
    * from close by.
    */
   private static void meetBoss() {
      while (canvas.playerX < 1952) {
         canvas.playerX = 1984;
         pause(50);
      }
   }

   @Test
   public void test2BossAppearsTakesHitsAndClearsTheStage() {
      clearStageByJump(1);
      clearStageByJump(2);
      int score = canvas.score;
      // the start of the last quarter, unarmed, as after a lost life there: its crate arms the player
      assertEquals(0, canvas.weaponLevel);
      canvas.playerX = 1568;
      canvas.keyPressed(RIGHT);
      waitFor(() -> canvas.weaponLevel != 0);
      canvas.keyReleased(RIGHT);
      meetBoss();
      waitFor(() -> canvas.unlockedStage == 4);
      assertTrue(canvas.score >= score + 8000);
      confirmScoreScreen();
   }

   @Test
   public void test3FourthWorldBossGivesTheOtherSkinAndTheEndingLeadsToRandomStages() {
      for (int stage = 4; stage < 15; ++stage) {
         if (stage % 4 == 3) {
            int next = stage + 1;
            canvas.weaponLevel = 2;
            meetBoss();
            waitFor(() -> canvas.unlockedStage == next);
            confirmScoreScreen();
         } else {
            clearStageByJump(stage);
         }
      }
      assertTrue(!canvas.altSkin && !canvas.lobShots);
      canvas.weaponLevel = 2;
      meetBoss();
      waitFor(() -> !AdventureCanvas.inStage);
      assertTrue(canvas.altSkin && canvas.lobShots);
      pause(300);
      tap(CONFIRM);
      pause(300);
      tap(CONFIRM);
      confirmScoreScreen();
      assertTrue(playing());
      assertEquals(15, canvas.unlockedStage);
   }
}
