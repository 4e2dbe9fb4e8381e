/*
 * Runs a side-scrolling platform game on a 240 by 262 canvas. startApp loads images and saved
 * records, starts a thread that counts ticks, and enters runGameLoop, which leaves only by
 * throwing. runGameLoop alternates a title menu with a run of stages, loading or stitching map
 * data for playStage, which plays one stage frame by frame. Each frame waits for the shared tick
 * counter to change, draws through gfx and ends with flushScreen. Menus, dialogs and fee pages are
 * blocking loops that poll readKeys, whose shared keyHeld array counts how many polls each logical
 * key has been down. The packed settings word set in showSetupMenu steers sound in playTrack, the
 * lives count, the hazard filters in the extract methods and the language.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AdventureCanvas extends BaseCanvas {
   /**
    * Holds -1 while a send is in flight and after the fee page is backed out of, 0 once
    * sendFeeMessage has counted sendCount down to zero, and 1 when the send call threw. It starts
    * at 0, but every path out of showTextPage sets it to -1 first. Callers then treat 0 as a
    * completed purchase and any other value as a failure.
    */
   public int sendStatus;
   /**
    * Messages still to send in the current batch. sendMessages sets it, and sendFeeMessage lowers
    * it by one after each call that returns normally.
    */
   public int sendCount = 1;
   /**
    * Together with feeId, this is passed to SmsFeeApi.a for each send and to SmsFeeApi.c to get
    * priceText. Every fee page in playStage sets both values just before it opens, so they always
    * describe the page on screen.
    */
   public int feeIndex = 3;
   public String priceText;
   public int feeMode = 1;
   public String feeId = "";
   public Main midlet;
   /**
    * Local copy of the bean points held by ScoreStore. It is refreshed when the points menu opens
    * and after points are added.
    */
   private int savedPoints = 0;
   /**
    * Loaded from /jf.png the first time the title menu shows item 1, then kept for later passes.
    * If loading fails it stays null, and the drawing that follows uses it as it is.
    */
   public Image pointsImage = null;
   /**
    * Lines of the portal page. Their widest entry sets one shared left edge, so the block is
    * centred as a whole rather than line by line.
    */
   private static final String[] portalLines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\u8bf7",
         "\u8bbf\u95ee\u661f\u5149\u4e50\u56ed\uff1a", "wap.portal.example", "WEB\u8bf7\u8bbf\u95ee\uff1a",
         "www.portal.example"};
   public final int unitStep;
   public final int shortDelay;
   public final int longDelay;
   public final int midDelay;
   public final int stateIdle;
   public final int stateNone;
   public final int stateActive;
   /**
    * Drawing target for every screen in this class, set once in startApp from getGraphics. The
    * draw helpers skip their work while it is still null, but direct calls on it such as setColor
    * need it set.
    */
   private Graphics gfx;
   /**
    * Localised strings looked up by key. showSetupMenu replaces it when a confirmed language
    * change happens.
    */
   private TextResources texts;
   /**
    * One slot per track number, filled by createPlayer through playTrack. Because stopMusic closes
    * and clears the current slot before another player is made, only the slot of currentTrack can
    * hold an open player.
    */
   public Player[] musicPlayers;
   /**
    * Thirty-two samples of one full wave. It peaks at 32767 at index 8 and at -32767 at index 24.
    * Indexes 0 to 15 are the non-negative half that shapes the iris, and callers divide a sample
    * to turn it into a pixel offset.
    */
   public int[] sineTable;
   /**
    * Set by the pause key, the fee pages and the credits screen. While it is true, the frame loop
    * shows the pause banner, and flushScreen does not switch repaintEnabled back on.
    */
   public boolean paused;
   /**
    * Raised by key 4 during play. The next pass of the frame loop then asks whether to go back to
    * the menu: yes aborts the stage and no resumes.
    */
   public boolean quitPrompt;
   public boolean gameOver;
   /**
    * Shots start with an upward speed of -6 and half their horizontal speed. Set by the second
    * title code or by beating the world 3 boss, and cleared at each title pass.
    */
   public boolean lobShots;
   /**
    * Moves the player sprites from base 20 to base 40 in spriteIndex, and the HUD life icon from
    * image 222 to 223. Set by the third title code or by beating world 3, and cleared at each
    * title pass.
    */
   public boolean altSkin;
   /**
    * While true, the player is pushed right at a fixed speed and fires straight right. A hit that
    * would kill costs the ride, a knock-back and one energy instead. Set by pickup 214 or the
    * pause code, and cleared on such a hit, when the boss appears and at each new life.
    */
   public boolean riding;
   public int selection;
   /**
    * Best score. loadRecord reads it from the record store, and it is raised when a run ends, a
    * stage is aborted, the ending is declined or the last life is lost.
    */
   public int highScore;
   /**
    * Highest stage index reached so far, capped at maxStage. It rises only when a stage is cleared
    * and its index plus one is above the current value.
    */
   public int unlockedStage;
   /**
    * Index of the last fixed stage. Clearing it plays the ending sequence, and the first title
    * code plays its jingle only while unlockedStage is below it.
    */
   public int maxStage;
   // bits 0-3 lives, 4-5 sound, 8-10 hazards switched off, 14-15 language
   public int settings;
   /**
    * Spare lives. A run starts with the lives setting minus one, and losing a life when this is
    * already 0 leads to the game-over screen.
    */
   public int lives;
   public int score;
   /**
    * 0 means no gun, 1 comes from pickup 200, and 2 comes from pickup 204 or the pause code. Shot
    * speed is 4 + 2 × level, so 6 or 8. Some targets bounce level-1 shots that level-2 shots
    * destroy.
    */
   public int weaponLevel;
   /**
    * Highest value the sound bits of settings can take. The setup menu cycles them modulo
    * soundModes + 1, so 0, 1 and 2.
    */
   public int soundModes;
   /**
    * One mask per logical key, matched against the getKeyState bits; a key counts as down when any
    * of its bits is set. Every readKeys caller uses this index order: 0 is jump and moving up in
    * setup, 1 is moving down in setup, 2 and 3 are left and right and also move through the title
    * menu, 4 confirms, 5 goes back or pauses, 6 is a second confirm and toggles auto-fire, and 7
    * opens the protection purchase.
    */
   public int[] keyMasks;
   /**
    * For each key, the number of polls in a row it has been down, capped at 5. A value of 1 marks
    * the first poll of a press, so callers test == 1 for a single step and > 0 for a held key.
    */
   public int[] keyHeld;
   /**
    * Cleared before each blocking key wait, and the waits run while it stays false. The frame loop
    * also treats a true value as the signal to put back its in-game soft-key labels.
    */
   public boolean keyHandled;
   /**
    * Counter raised by the thread from startTickThread. Timed loops spin until it differs from the
    * last value they saw, so it sets the frame pace.
    */
   public int tick;
   /**
    * Height of the black HUD band at the top. Stage drawing is translated down by this amount.
    */
   public int topMargin;
   /**
    * Maps a logical image number to its slot in the images array, with -1 where the index file
    * gives none. loadIndexedImages builds it with 274 entries.
    */
   public int[] imageIndex;
   /**
    * The same mapping for the sprites array, 60 entries built by loadImages.
    */
   public int[] spriteIndex;
   /**
    * True only while playStage runs. flushScreen and setActionKeyEnabled read it.
    */
   public static boolean inStage = false;
   public Image titleImage;
   public Image logoImage;
   /**
    * Keeps the tick thread looping. The thread sets tickerStopped as it exits, and stopThread
    * waits for that flag.
    */
   public boolean tickerRunning;
   public boolean tickerStopped;
   /**
    * Track last started by playTrack. stopMusic closes this track's player, and the player
    * listener compares it to decide whether a restart is still wanted.
    */
   public int currentTrack;
   /**
    * Read from the record store by loadRecord. Together with purchased false, it turns on the
    * trial limit on world 0 level 1.
    */
   public boolean trialEnabled;
   /**
    * Lets the frame loop count toward showing the sponsor banner. It is switched off while dying
    * and during the clear iris, and resetBanner turns it on again at each life.
    */
   public boolean bannerEnabled;
   /**
    * While true, the helper's age counter stops, so its 200-frame stay is extended. playStage
    * clears it at each life.
    */
   public boolean helperPaused;
   /**
    * Both continue flags are set to true at each new life, so the game-over continue question can
    * be offered again after a later loss.
    */
   public boolean continueOffered;
   public boolean continueAvailable;
   /**
    * Frames played on the trial stage. It is reset to 0 at each life and after a successful
    * purchase, and it opens the fee page on reaching 200.
    */
   public int trialTicks;
   /**
    * Frames counted toward showing the banner. Reset by resetBanner and when a banner finishes.
    */
   public int bannerTicks;
   /**
    * Wrapper around the "buy" record store. Record 1 holds "1" once a purchase has gone through.
    */
   public SaveData purchaseStore;
   public boolean purchased;
   public PlayerListener playerListener;
   /**
    * Set when the player confirms going back to the menu. It ends the frame loop and makes
    * playStage return false.
    */
   public boolean stageAborted;
   /**
    * Companion state. [0] is x in the object frame, drawn at x + 32; [1] is y; [2] is the kind,
    * 210 or 212, with 0 meaning none; and [3] is its age in frames.
    */
   public int[] helper;
   /**
    * Left edge of the player's 32-pixel-tall box in world pixels. The foot probes sit at playerX +
    * 2 and + 13, and the feet are at playerY + 32.
    */
   public int playerX;
   public int playerY;
   public String language;
   /**
    * Number of drawSplash calls so far, used as the position of the loading bar.
    */
   public int loadProgress;

   /**
    * Creates the score store and the game flow object and keeps them in static Main fields. The
    * constructor calls this only after midlet is set, because ScoreStore is built from it.
    */
   public void initModules() {
      Main.scoreStore = new ScoreStore(midlet);
      ScoreStore.setup(1, 1);
      Main.gameFlow = new GameFlow(Main.display, Main.scoreStore, this);
   }

   /**
    * Refreshes savedPoints before GameFlow shows its points screen.
    */
   private void showPointsMenu() {
      this.savedPoints = ScoreStore.getPoints();
      GameFlow.showPointsMenu();
   }

   /**
    * Read, add and write, then read back so savedPoints matches the store. For example, 300 stored
    * plus 7 gives 307.
    */
   private void addBeanPoints(int points) {
      this.savedPoints = ScoreStore.loadPoints();
      ScoreStore.savePoints(points + this.savedPoints);
      this.savedPoints = ScoreStore.getPoints();
   }

   /**
    * Performs one send. It passes feeId and feeIndex on, then lowers sendCount and reports 0 in
    * sendStatus once the count reaches zero. An exception from the call reports 1 and leaves
    * sendCount unchanged. It runs on the thread started by sendMessages, reached through
    * sendPending.
    */
   private void sendFeeMessage() {
      try {
         ((SmsFeeApi) midlet).a(this.feeId, this.feeIndex);
         --this.sendCount;
         if (this.sendCount <= 0) {
            this.sendStatus = 0;
         }

         // Short pause after each send; sleep swallows any interruption.
         this.sleep(10);
      } catch (Exception e) {
         this.sendStatus = 1;
      }

   }

   /**
    * Starts sending on a new thread and returns at once, so the caller has to poll sendStatus,
    * which stays -1 until the thread reports. The loop bound reads sendCount again on every pass,
    * and each successful send lowers it. A count of 1 therefore gives exactly one pass: 0 < 1
    * sends, then 1 < 0 ends the loop, and the same holds when the send throws.
    */
   private void sendMessages(int count) {
      this.sendStatus = -1;
      this.sendCount = count;
      (new Thread() {
         public void run() {
            for (int i = 0; i < sendCount; ++i) {
               AdventureCanvas.sendPending(AdventureCanvas.this);
            }

         }
      }).start();
      System.out.println("send end");
      Main.display.setCurrent(this);
   }

   private void exitApp() {
      midlet.destroyApp(false);
      midlet.notifyDestroyed();
   }

   /**
    * Asks the platform to open the portal link, then shuts the MIDlet down. Each step swallows its
    * own exceptions, so the shutdown still runs when the request fails.
    */
   private void openWebsiteAndExit() {
      try {
         midlet.platformRequest("http://wap.portal.example");
      } catch (Exception e) {
      }

      try {
         midlet.destroyApp(false);
         midlet.notifyDestroyed();
         midlet.notifyAll();
      } catch (Exception e) {
      }

   }

   /**
    * Blocks in a redraw loop, about 130 ms per pass, until key 4 is first pressed. It shows the
    * stage score and its bean-point value, score / 140, the same division saveScore uses: a score
    * of 7000 shows 50.
    */
   private void showScoreScreen(Graphics g) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);

      while (true) {
         this.sleep(100);
         this.translateOrigin(this.gfx, 0, 0);
         this.gfx.setColor(3342489);
         this.fillArea(this.gfx, 0, 0, 240, 262);
         this.gfx.setColor(16777215);

         int y = 91;
         g.drawString("\u6e38\u620f\u79ef\u5206:", 120, y, Graphics.HCENTER | Graphics.TOP);
         y += 20;
         g.drawString(this.score + "", 120, y, Graphics.LEFT | Graphics.TOP);
         y += 20;
         g.drawString("\u8c46\u5b50\u79ef\u5206:", 120, y, Graphics.HCENTER | Graphics.TOP);
         y += 20;
         g.drawString(this.score / 140 + "", 120, y, Graphics.HCENTER | Graphics.TOP);
         y += 20;
         this.setSoftKey(0, "\u786e\u5b9a");
         this.setSoftKey(1, null);
         this.flushScreen();
         if (this.readKeys()[4] == 1) {
            return;
         }

         this.sleep(30);
      }
   }

   /**
    * Fee confirmation page. It draws the lines as one left-aligned block centred on the widest
    * line. Key 4 starts sending count messages and then waits on a status screen until sendStatus
    * becomes 0 or 1, or until key 5 is pressed. Key 5 on the page itself sets sendStatus to -1 and
    * returns. The caller reads sendStatus afterwards, with 0 meaning the purchase went through.
    */
   private void showTextPage(Graphics g, String[] lines, int count) {
      int maxWidth = 0;
      Font font = Font.getFont(0, 0, 8);
      g.setFont(font);

      for (int i = 0; i < lines.length; ++i) {
         if (maxWidth < font.stringWidth(lines[i])) {
            maxWidth = font.stringWidth(lines[i]);
         }
      }

      // Centres the widest line and moves the block 5 px right: a widest line of 200 px gives x =
      // (240 - 200) / 2 + 5 = 25.
      int startX = (240 - maxWidth) / 2 + 5;

      while (true) {
         this.sleep(100);
         this.translateOrigin(this.gfx, 0, 0);
         this.gfx.setColor(3342489);
         this.fillArea(this.gfx, 0, 0, 240, 262);
         this.gfx.setColor(16777215);
         // Centres the block vertically using line height plus 1 px spacing, then lifts it 20 px.
         // Four lines with a font height of 13 start at (262 - 4 × 14) / 2 - 20 = 83.
         int startY = (262 - lines.length * (font.getHeight() + 1)) / 2;
         startY -= 20;

         for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], startX, startY, 20);
            startY += font.getHeight() + 1;
         }

         this.setSoftKey(0, "\u786e\u5b9a");
         this.setSoftKey(1, "\u8fd4\u56de");
         this.flushScreen();
         int[] keys = this.readKeys();
         if (keys[4] == 1) {
            this.sendMessages(count);
            this.resetInput();
            this.sleep(200);

            // Status screen while the send thread works. Leaving it with key 5 returns with
            // sendStatus still -1, and the thread may still finish afterwards and change the
            // value.
            while (true) {
               int[] waitKeys = this.readKeys();
               this.flushScreen();
               this.gfx.setColor(3342489);
               this.fillArea(this.gfx, 0, 0, 240, 262);
               this.gfx.setColor(16777215);
               this.gfx.drawString("\u4fe1\u606f\u53d1\u9001\u4e2d", 120, 131, 17);
               // Ends once the thread has reported 0 or 1, or when the back key is first pressed.
               if (this.sendStatus >= 0 || waitKeys[5] == 1) {
                  return;
               }

               this.sleep(40);
            }
         }

         // Back from the page clears any earlier result, so the caller sees a failure.
         if (keys[5] == 1) {
            this.sendStatus = -1;
            return;
         }

         this.sleep(30);
      }
   }

   /**
    * Last screen before quitting. Key 4 opens the portal link and quits, and key 5 quits directly;
    * nothing on this page leads back to the menu.
    */
   private void showPortalPage(Graphics g) {
      int maxWidth = 0;
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);

      for (int i = 0; i < portalLines.length; ++i) {
         if (maxWidth < font.stringWidth(portalLines[i])) {
            maxWidth = font.stringWidth(portalLines[i]);
         }
      }

      int startX = (240 - maxWidth) / 2;

      while (true) {
         this.sleep(100);
         this.translateOrigin(this.gfx, 0, 0);
         this.gfx.setColor(3342489);
         this.fillArea(this.gfx, 0, 0, 240, 262);
         this.gfx.setColor(16777215);
         int startY = (262 - portalLines.length * (font.getHeight() + 1)) / 2;

         for (int i = 0; i < portalLines.length; ++i) {
            g.drawString(portalLines[i], startX, startY, Graphics.LEFT | Graphics.TOP);
            startY += font.getHeight() + 1;
         }

         this.setSoftKey(0, "\u786e\u5b9a");
         this.setSoftKey(1, "\u9000\u51fa");
         this.flushScreen();
         int[] keys = this.readKeys();
         if (keys[4] == 1) {
            this.openWebsiteAndExit();
            return;
         }

         if (keys[5] == 1) {
            this.exitApp();
            return;
         }

         this.sleep(20);
      }
   }

   /**
    * Sets defaults, then relies on this order: midlet must be set before initModules, and keyMasks
    * must exist before keyHeld is sized to match it. It ends by reading the stored purchase flag.
    */
   public AdventureCanvas(Main midlet) {
      this.unitStep = 1;
      this.shortDelay = 30;
      this.longDelay = 60;
      this.midDelay = 15;
      this.stateIdle = 0;
      this.stateNone = -1;
      this.stateActive = 1;
      this.musicPlayers = new Player[13];
      this.sineTable = new int[]{0, 6392, 12539, 18204, 23170, 27245, 30273, 32138, 32767, 32138, 30273, 27245, 23170, 18204, 12539, 6392, 0, -6392, -12539, -18204, -23170, -27245, -30273, -32138, -32767, -32138, -30273, -27245, -23170, -18204, -12539, -6392};
      this.paused = false;
      this.quitPrompt = false;
      this.gameOver = false;
      this.lobShots = false;
      this.altSkin = false;
      this.selection = -1;
      this.highScore = 0;
      this.unlockedStage = 0;
      this.maxStage = 15;
      // 35 is 0x23: the lives value is 3 and the sound value is 2. Music and effects both play,
      // and a run starts with 2 spare lives.
      this.settings = 35;
      this.soundModes = 2;
      this.keyMasks = new int[]{131076, 524544, 65552, 262208, 2097152, 4194304, 1048608, 2048};
      this.topMargin = 30;
      this.titleImage = null;
      this.logoImage = null;
      this.tickerRunning = true;
      this.tickerStopped = false;
      this.currentTrack = 0;
      this.trialEnabled = true;
      this.bannerEnabled = true;
      this.continueOffered = true;
      this.continueAvailable = true;
      this.purchased = false;
      // createPlayer attaches this listener only to the looping tracks 0, 5 and 6.
      this.playerListener = new PlayerListener() {
         public void playerUpdate(Player player, String event, Object data) {
            // restart looping music once the device becomes available again
            if (event == PlayerListener.DEVICE_AVAILABLE) {
               try {
                  // Remembers the track, waits a second, and restarts only if no other track was
                  // chosen in the meantime. A track change during the wait therefore cancels the
                  // restart.
                  int track = currentTrack;
                  Thread.sleep(1000L);
                  if (track == currentTrack) {
                     player.start();
                  }
               } catch (Exception e) {
               }
            }

         }
      };
      this.stageAborted = false;
      this.helper = new int[4];
      this.loadProgress = 0;
      this.midlet = midlet;
      this.initModules();
      this.keyHeld = new int[this.keyMasks.length];
      this.purchaseStore = new SaveData();
      this.loadPurchaseState();
   }

   /**
    * Reads record 1 of the "buy" store. "1" sets purchased, and any other value is rewritten as
    * "0". With no record 1, nothing is written and purchased stays false. An exception skips the
    * close call and is only printed.
    */
   private void loadPurchaseState() {
      try {
         this.purchaseStore.open("buy");
         if (this.purchaseStore.hasRecord(1)) {
            if (this.purchaseStore.readRecord(1).equals("1")) {
               this.purchased = true;
            } else {
               this.purchaseStore.writeRecord(1, "0");
               this.purchased = false;
            }
         }

         this.purchaseStore.close();
      } catch (Exception e) {
         System.out.println(e + "");
      }

   }

   /**
    * Marks the purchase in record 1. Failures are ignored, so purchased may then hold only for
    * this session.
    */
   private void savePurchaseState() {
      try {
         this.purchaseStore.open("buy");
         this.purchaseStore.writeRecord(1, "1");
         this.purchaseStore.close();
      } catch (Exception e) {
      }

   }

   /**
    * Polls getKeyState once and updates keyHeld: keys that are down count up 1, 2 and so on,
    * stopping at 5, and keys that are up drop to 0. Holding a key for three polls reads 1, 2, 3.
    * The same array object is returned every time, so an array a caller holds changes at the next
    * poll by any code.
    */
   public int[] readKeys() {
      int state = this.getKeyState();

      for (int i = 0; i < this.keyMasks.length; ++i) {
         if ((state & this.keyMasks[i]) != 0) {
            if (++this.keyHeld[i] > 5) {
               this.keyHeld[i] = 5;
            }
         } else {
            this.keyHeld[i] = 0;
         }
      }

      return this.keyHeld;
   }

   /**
    * Sleeps, then yields so the tick and send threads get time. Interruptions are ignored.
    */
   public void sleep(int millis) {
      try {
         Thread.sleep(millis);
         Thread.yield();
      } catch (Exception e) {
      }

   }

   /**
    * Setup screen with six rows. Keys 0 and 1 move between rows, keys 2 and 3 change the row's
    * value in settings, key 4 or 6 keeps the changes, and key 5 restores the settings the screen
    * opened with. Each value change jumps back to the top of the outer loop to redraw. On confirm,
    * a changed language reloads the title image, the texts and 15 language images into fixed slots
    * of images.
    */
   public void showSetupMenu(Image[] images) throws Throwable {
      int item = 0;
      int original = this.settings;

      setup:
      while (true) {
         this.setSoftKey(0, this.texts.get("softkey.ok"));
         this.setSoftKey(1, this.texts.get("softkey.back"));
         this.translateOrigin(this.gfx, 0, 20);
         this.gfx.setColor(0);
         this.fillArea(this.gfx, 0, -20, 240, 35);
         this.gfx.setColor(16777215);
         this.drawText(this.gfx, this.texts.get("game.setup"), (240 - this.measureText(this.textFont, this.texts.get("game.setup"))) / 2, 5);
         this.translateOrigin(this.gfx, 0, 40);
         this.gfx.setColor(3342489);
         this.fillArea(this.gfx, 0, -10, 240, 262);
         int rowHeight = 20;

         int scroll;
         // Counts how many rows to scroll so the chosen row stays above the soft keys. For row 5
         // the test is 100 > 222 - softKeyHeight, so scroll stays 0 unless the soft-key band is
         // taller than 122 px.
         for (scroll = 0; (item - scroll) * rowHeight > 262 - softKeyHeight - 40; ++scroll) {
         }

         for (int row = scroll; row < 1; ++row) {
            this.drawImage(this.gfx, images[this.imageIndex[260 + row]], 35, (row - scroll) * rowHeight + 2);
         }

         this.drawImage(this.gfx, images[this.imageIndex[252]], 70 - images[this.imageIndex[252]].getWidth() + 30, (0 - scroll) * rowHeight + 8 - 4);
         this.drawImage(this.gfx, images[this.imageIndex[251]], 140, (0 - scroll) * rowHeight + 8 - 4);
         this.gfx.setColor(0);
         this.fillArea(this.gfx, 0, 222, 240, 20);
         this.gfx.setColor(16777215);
         if (scroll == 0) {
            // Only the sound value is written out: yes for any nonzero sound bits, no for 0.
            switch (this.settings >> 4 & 3) {
            case 0:
               this.drawText(this.gfx, this.texts.get("game.no"), 120 - this.measureText(this.textFont, this.texts.get("game.no")) / 2, 0 * rowHeight + this.textHeight);
               break;
            default:
               this.drawText(this.gfx, this.texts.get("game.yes"), 120 - this.measureText(this.textFont, this.texts.get("game.yes")) / 2, 0 * rowHeight + this.textHeight);
               break;
            }
         }

         // Names the selected row near the bottom. Row 0 uses a fixed y, and the other rows sit
         // one text height lower.
         switch (item) {
         case 0:
            this.drawText(this.gfx, this.texts.get("game.tone"), 120 - this.measureText(this.textFont, this.texts.get("game.tone")) / 2, 182);
            break;
         case 1:
            this.drawText(this.gfx, this.texts.get("game.fire"), 120 - this.measureText(this.textFont, this.texts.get("game.fire")) / 2, 202 + this.textHeight);
            break;
         case 2:
            this.drawText(this.gfx, this.texts.get("game.stone"), 120 - this.measureText(this.textFont, this.texts.get("game.stone")) / 2, 202 + this.textHeight);
            break;
         case 3:
            this.drawText(this.gfx, this.texts.get("game.snake"), 120 - this.measureText(this.textFont, this.texts.get("game.snake")) / 2, 202 + this.textHeight);
            break;
         case 4:
            this.drawText(this.gfx, this.texts.get("game.life"), 120 - this.measureText(this.textFont, this.texts.get("game.life")) / 2, 202 + this.textHeight);
            break;
         case 5:
            this.drawText(this.gfx, this.texts.get("game.language"), 120 - this.measureText(this.textFont, this.texts.get("game.language")) / 2, 202 + this.textHeight);
            break;
         default:
            break;
         }

         this.keyHandled = false;
         this.flushScreen();

         while (!this.keyHandled) {
            int[] keys = this.readKeys();
            // Up, down, confirm and back are read only when neither left nor right was just
            // pressed. Otherwise control falls through to the value change for the current row.
            if (keys[2] != 1 && keys[3] != 1) {
               if (keys[0] == 1) {
                  // (item + 5) % 6 steps back with wrap-around, so row 0 goes to row 5.
                  item = (item + 5) % 6;
                  break;
               }

               if (keys[1] == 1) {
                  item = (item + 1) % 6;
                  break;
               }

               if (keys[4] != 1 && keys[6] != 1) {
                  if (keys[5] == 1) {
                     this.settings = original;
                     return;
                  }

                  this.sleep(10);
                  continue;
               }

               // (settings & 0xf000) >> 14 keeps bits 14 and 15, the language value: 0 follows the
               // device locale, 1 means en and 2 means cn. Only a value different from the one at
               // entry triggers the reload.
               if ((this.settings & 0xf000) >> 14 != (original & 0xf000) >> 14) {
                  if ((this.settings & 0xf000) >> 14 == 0) {
                     try {
                        // A locale that starts with neither en nor zh leaves language as it was. A
                        // missing property throws inside the try and falls back to cn.
                        String locale = System.getProperty("microedition.locale").toLowerCase();
                        if (locale.startsWith("en")) {
                           this.language = "en";
                        } else if (locale.startsWith("zh")) {
                           this.language = "cn";
                        }
                     } catch (Exception e) {
                        this.language = "cn";
                     }
                  } else if ((this.settings & 0xf000) >> 14 == 1) {
                     this.language = "en";
                  } else {
                     this.language = "cn";
                  }

                  // The title image and text file are chosen only by whether language equals cn.
                  this.titleImage = this.language.equals("cn") ? Image.createImage("/t_cn.png") : Image.createImage("/t_en.png");
                  this.texts = new TextResources(this.midlet, "/text__" + this.language + ".txt");
                  DataInputStream stream = null;

                  try {
                     // The pack is read in this exact order, each image length-prefixed as
                     // readImage expects. A failure part way leaves the earlier slots replaced and
                     // the rest as they were.
                     stream = new DataInputStream(this.getClass().getResourceAsStream("/" + this.language + "_img.dat"));
                     images[139] = this.readImage(stream);
                     images[140] = this.readImage(stream);
                     images[141] = this.readImage(stream);
                     images[144] = this.readImage(stream);
                     images[145] = this.readImage(stream);
                     images[146] = this.readImage(stream);
                     images[147] = this.readImage(stream);
                     images[149] = this.readImage(stream);
                     images[165] = this.readImage(stream);
                     images[174] = this.readImage(stream);
                     images[175] = this.readImage(stream);
                     images[176] = this.readImage(stream);
                     images[177] = this.readImage(stream);
                     images[178] = this.readImage(stream);
                     images[179] = this.readImage(stream);
                     stream.close();
                  } catch (Exception e) {
                     try {
                        stream.close();
                     } catch (Exception e2) {
                     }
                  }
               }

               return;
            }

            switch (item) {
            case 0:
               if (keys[2] == 1) {
                  // Both directions step the sound value forward: (value + 1) % (soundModes + 1)
                  // cycles 0, 1, 2. Masking with 0xff0f clears bits 4 to 7 before the new value is
                  // shifted in. From 35, with value 2, the result is 3.
                  this.settings = (this.settings & 0xff0f) + (((this.settings >> 4 & 0xf) + 1) % (this.soundModes + 1) << 4);
               }

               if (keys[3] == 1) {
                  this.settings = (this.settings & 0xff0f) + (((this.settings >> 4 & 0xf) + 1) % (this.soundModes + 1) << 4);
               }
               continue setup;
            case 1:
               // Rows 1 to 3 each flip one hazard bit, 0x100, 0x200 or 0x400, on either key.
               // extractItems and the throwing enemy read these bits.
               this.settings ^= 0x100;
               continue setup;
            case 2:
               this.settings ^= 0x200;
               continue setup;
            case 3:
               this.settings ^= 0x400;
               continue setup;
            case 4:
               if (keys[2] == 1) {
                  // The lives value wraps over 0 to 9: left from 0 gives 9, and right from 9 gives
                  // 0.
                  this.settings = (this.settings & 0xfff0) + ((this.settings & 0xf) + 9) % 10;
               }

               if (keys[3] == 1) {
                  this.settings = (this.settings & 0xfff0) + ((this.settings & 0xf) + 1) % 10;
               }
               continue setup;
            case 5:
               if (keys[2] == 1) {
                  // The language value 0 to 2 wraps, and + 2 mod 3 steps back. Masking with 0xfff
                  // clears bits 12 to 15 before the new value is shifted in at bit 14.
                  this.settings = (this.settings & 0xfff) + ((((this.settings & 0xf000) >> 14 & 0xf) + 2) % 3 << 14);
               }

               if (keys[3] == 1) {
                  this.settings = (this.settings & 0xfff) + ((((this.settings & 0xf000) >> 14 & 0xf) + 1) % 3 << 14);
               }
               continue setup;
            default:
               continue setup;
            }
         }
      }
   }

   /**
    * Scrollable help text (help true) or about text in a framed box. The text is wrapped to the
    * box width once. Keys 0 and 1 move the first visible line, and key 4 or 6 returns.
    */
   public void showInfo(boolean help) {
      int firstLine = 0;
      int width = 240;
      int height = 262;
      int marginY = 10;
      int marginX = 10;
      int padding = 10;
      // Number of whole lines that fit inside the box. With textHeight 14 and a 20-px soft-key
      // band, (262 - 20 - 20 - 20) / 16 = 12.
      int visibleLines = (height - softKeyHeight - marginY * 2 - padding * 2) / (this.textHeight + 2);
      int boxWidth = width - marginX * 2;
      int boxHeight = padding * 2 + (this.textHeight + 2) * visibleLines;
      String[] lines = help ? this.texts.wrap("help", 0, this.textFont, width - marginX * 2 - 2) : this.texts.wrap("about", 0, this.textFont, width - marginX * 2 - 2);

      while (true) {
         this.setSoftKey(0, this.texts.get("softkey.ok"));
         this.setSoftKey(1, null);
         this.translateOrigin(this.gfx, 0, 0);
         this.gfx.setColor(0);
         this.fillArea(this.gfx, 0, 0, 240, 262);
         this.gfx.setColor(0);
         this.fillArea(this.gfx, marginX - 2, marginY - 2, boxWidth + 4, boxHeight + 4);
         this.gfx.setColor(16777215);
         this.fillArea(this.gfx, marginX - 1, marginY - 1, boxWidth + 2, boxHeight + 2);
         this.gfx.setColor(16766720);
         this.fillArea(this.gfx, marginX, marginY, boxWidth, boxHeight);
         this.gfx.setColor(0);

         for (int i = 0; i < visibleLines; ++i) {
            // The limits use lines.length - 1 throughout, so the last entry of the wrapped array
            // is never drawn or counted.
            if (firstLine + i < lines.length - 1) {
               this.drawText(this.gfx, lines[firstLine + i], marginX + 3, marginY + padding + i * (this.textHeight + 2) + 1 + this.textFont.getHeight());
            }
         }

         // A small up triangle, rows 6, 4 and 2 px wide, marks text above the box; the matching
         // down triangle below marks text still to come.
         if (firstLine != 0 && lines.length - 1 > visibleLines) {
            this.gfx.drawLine(width / 2 - 2, marginY + padding / 2 - 2, width / 2 + 3, marginY + padding / 2 - 2);
            this.gfx.drawLine(width / 2 - 1, marginY + padding / 2 - 3, width / 2 + 2, marginY + padding / 2 - 3);
            this.gfx.drawLine(width / 2, marginY + padding / 2 - 4, width / 2 + 1, marginY + padding / 2 - 4);
         }

         if (firstLine < lines.length - 1 - visibleLines) {
            this.gfx.drawLine(width / 2 - 2, marginY + boxHeight - padding / 2 + 2, width / 2 + 3, marginY + boxHeight - padding / 2 + 2);
            this.gfx.drawLine(width / 2 - 1, marginY + boxHeight - padding / 2 + 3, width / 2 + 2, marginY + boxHeight - padding / 2 + 3);
            this.gfx.drawLine(width / 2, marginY + boxHeight - padding / 2 + 4, width / 2 + 1, marginY + boxHeight - padding / 2 + 4);
         }

         this.keyHandled = false;
         this.flushScreen();

         while (!this.keyHandled) {
            int[] keys = this.readKeys();
            if (keys[0] == 1) {
               if (--firstLine < 0) {
                  firstLine = 0;
               }
               break;
            }

            if (keys[1] == 1 && lines.length > visibleLines) {
               ++firstLine;
               if (firstLine > lines.length - 1 - visibleLines) {
                  firstLine = lines.length - 1 - visibleLines;
               }
               break;
            }

            if (keys[4] == 1) {
               return;
            }

            if (keys[6] == 1) {
               return;
            }

            this.sleep(10);
         }
      }
   }

   /**
    * When the canvas comes back to the front, the current track restarts only if one was chosen,
    * play is not paused and the banner state is neither 0 nor 2. The screen is then redrawn.
    */
   public void showNotify() {
      this.resetInput();
      if (this.currentTrack != 0 && !this.paused && SponsorBanner.getState() != 0 && SponsorBanner.getState() != 2) {
         this.playCurrentTrack();
      }
      this.flushScreen();
   }

   /**
    * Stops and frees the current player when the canvas is hidden; showNotify builds it again
    * through playTrack.
    */
   public void hideNotify() {
      this.resetInput();
      this.stopMusic();
   }

   /**
    * Loads /<track>.mid, then realizes and prefetches it. Any failure returns null, and playTrack
    * checks for null before starting.
    */
   public Player createPlayer(int track) {
      try {
         Player player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
         player.realize();
         player.prefetch();
         if (track == 0 || track == 5 || track == 6) {
            player.addPlayerListener(this.playerListener);
         }

         return player;
      } catch (Exception e) {
         return null;
      }
   }

   public void playCurrentTrack() {
      this.playTrack(this.currentTrack);
   }

   /**
    * Handles only tracks 0 to 7. Tracks 0, 5 and 6 loop forever and play only when bit 5 of
    * settings is set, that is, sound value 2 or 3. The other tracks play once and need any nonzero
    * sound value. Each start first closes the current player, and currentTrack changes only when a
    * new player was created.
    */
   public void playTrack(int track) {
      try {
         if (track <= 7) {
            if (track != 0 && track != 5 && track != 6) {
               if ((this.settings >> 4 & 3) != 0) {
                  this.stopMusic();
                  if (this.musicPlayers[track] == null) {
                     this.musicPlayers[track] = this.createPlayer(track);
                  }

                  if (this.musicPlayers[track] != null) {
                     this.currentTrack = track;
                     this.musicPlayers[track].setLoopCount(1);
                     this.musicPlayers[track].start();
                  }
               }
            } else if ((this.settings >> 4 & 2) != 0) {
               this.stopMusic();
               if (this.musicPlayers[track] == null) {
                  this.musicPlayers[track] = this.createPlayer(track);
               }

               if (this.musicPlayers[track] != null) {
                  this.currentTrack = track;
                  this.musicPlayers[track].setLoopCount(-1);
                  this.musicPlayers[track].start();
               }
            }
         }
      } catch (Throwable e) {
      }

   }

   /**
    * Stops, frees and closes the player of currentTrack and clears its slot, so the next playTrack
    * call for that track builds a fresh player.
    */
   public void stopMusic() {
      try {
         if (this.musicPlayers != null && this.musicPlayers[this.currentTrack] != null) {
            this.musicPlayers[this.currentTrack].stop();
            this.musicPlayers[this.currentTrack].deallocate();
            this.musicPlayers[this.currentTrack].close();
            this.musicPlayers[this.currentTrack] = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Leaves only by throwing. Each pass shows the title menu, then plays stages from 0 upwards
    * until a stage is lost or aborted, which returns to the title, or until the player declines to
    * go on after the ending, which sets gameOver. Stages 0 to 15 load /map<n>.dat, and later
    * stages are assembled from four random map quarters.
    */
   public void runGameLoop(Image[] images, Image[] sprites) throws Throwable {
      gameLoop:
      while (true) {
         this.score = 0;
         this.riding = false;
         this.weaponLevel = 0;
         this.playTrack(7);
         int inMenu = 1;
         // key sequences entered on the title menu
         int[][] cheatCodes = new int[][]{{2, 2, 3, 3, 0, 0, 1, 1}, {0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3, 0, 2, 1, 3}, {1, 1, 0, 1, 1, 0, 0, 1, 2, 3}};
         // How many keys of each code have been matched so far; rebuilt at each title pass.
         int[] cheatProgress = new int[3];
         this.altSkin = false;
         this.lobShots = false;
         int menuItem = 0;

         menuLoop:
         while (inMenu != 0) {
            this.setSoftKey(0, this.texts.get("softkey.ok"));
            this.setSoftKey(1, this.texts.get("softkey.quit"));
            this.gfx.setColor(3342489);
            this.fillArea(this.gfx, 0, 0, 240, 262);
            this.translateOrigin(this.gfx, 0, this.topMargin);
            this.drawImage(this.gfx, this.titleImage, 120 - this.titleImage.getWidth() / 2, 41);
            this.gfx.setColor(0);
            this.fillArea(this.gfx, 0, -this.topMargin, 240, this.topMargin + 15);
            this.fillArea(this.gfx, 0, 96, 240, 166);
            // Centres the best-score label plus eight 8-px digits and a 10-px gap (56 + 10 px),
            // clamped to x 0.
            int scoreX = (240 - images[this.imageIndex[239]].getWidth() - 56 - 10) / 2;
            this.drawImage(this.gfx, images[this.imageIndex[239]], scoreX < 0 ? 0 : scoreX, 0);
            this.drawImage(this.gfx, images[this.imageIndex[221]], 120 - images[this.imageIndex[221]].getWidth() / 2, 156);
            int digitX = scoreX + images[this.imageIndex[239]].getWidth() + 10;

            // Eight digits, most significant first, drawn from digit images 240 to 249: 12345
            // draws 0, 0, 0, 1, 2, 3, 4, 5.
            for (int divisor = 10000000; divisor > 0; divisor /= 10) {
               this.drawImage(this.gfx, images[this.imageIndex[240 + this.highScore / divisor % 10]], digitX, 1);
               digitX += 8;
            }

            // One label is shown at a time: 0 start, 1 points, 2 setup, 3 help, 4 about, 5 exit,
            // matching the selection switch below.
            switch (menuItem) {
            case 0:
               this.drawImage(this.gfx, images[this.imageIndex[235]], 120 - images[this.imageIndex[235]].getWidth() / 2, 136);
               break;
            case 1:
               if (this.pointsImage == null) {
                  try {
                     this.pointsImage = Image.createImage("/jf.png");
                  } catch (Exception e) {
                  }
               }

               this.gfx.setColor(255, 255, 255);
               this.drawImage(this.gfx, this.pointsImage, 120 - this.pointsImage.getWidth() / 2, 136);
               break;
            case 2:
               this.drawImage(this.gfx, images[this.imageIndex[268]], 120 - images[this.imageIndex[268]].getWidth() / 2, 136);
               break;
            case 3:
               this.drawImage(this.gfx, images[this.imageIndex[269]], 120 - images[this.imageIndex[269]].getWidth() / 2, 136);
               break;
            case 4:
               this.drawImage(this.gfx, images[this.imageIndex[270]], 120 - images[this.imageIndex[270]].getWidth() / 2, 136);
               break;
            case 5:
               this.drawImage(this.gfx, images[this.imageIndex[271]], 120 - images[this.imageIndex[271]].getWidth() / 2, 136);
               break;
            default:
               break;
            }

            if (menuItem == 4 && this.language.equals("VVV")) {
               this.drawImage(this.gfx, images[this.imageIndex[251]], 120 - images[this.imageIndex[235]].getWidth() / 2 + images[this.imageIndex[235]].getWidth() + 28, 136);
               this.drawImage(this.gfx, images[this.imageIndex[252]], 120 - images[this.imageIndex[235]].getWidth() / 2 - 28 - images[this.imageIndex[252]].getWidth(), 136);
            } else {
               // The arrows sit 6 px outside the width of label image 235. The points label gets
               // 12 px more on each side.
               int offset = 0;
               if (menuItem == 1) {
                  offset = 12;
               }

               this.drawImage(this.gfx, images[this.imageIndex[251]], 120 - images[this.imageIndex[235]].getWidth() / 2 + images[this.imageIndex[235]].getWidth() + 6 + offset, 136);
               this.drawImage(this.gfx, images[this.imageIndex[252]], 120 - images[this.imageIndex[235]].getWidth() / 2 - 6 - images[this.imageIndex[252]].getWidth() - offset, 136);
            }

            this.keyHandled = false;
            this.flushScreen();
            this.resetInput();

            while (!this.keyHandled) {
               int[] keys = this.readKeys();

               // For each code still in progress, any just-pressed key other than the expected one
               // resets it, then the expected key moves it on. A wrong key that happens to be a
               // code's first key therefore restarts that code at step 1. Finished codes are not
               // checked again until the next title pass, and finishing one sets keyHandled so the
               // menu redraws.
               for (int code = 0; code < 3; ++code) {
                  if (cheatCodes[code].length > cheatProgress[code]) {
                     for (int key = 0; key < keys.length; ++key) {
                        if (keys[key] == 1 && key != cheatCodes[code][cheatProgress[code]]) {
                           cheatProgress[code] = 0;
                        }
                     }

                     if (keys[cheatCodes[code][cheatProgress[code]]] == 1) {
                        cheatProgress[code]++;
                        if (cheatCodes[code].length <= cheatProgress[code]) {
                           if (code == 0 && this.unlockedStage < this.maxStage) {
                              this.playTrack(12);
                           }

                           if (code == 1) {
                              this.playTrack(12);
                              this.lobShots = true;
                           }

                           if (code == 2) {
                              this.playTrack(12);
                              this.altSkin = true;
                           }

                           this.keyHandled = true;
                        }
                     }
                  }
               }

               // Back asks whether to exit. Yes leads to GameFlow.finishGame when ScoreStore holds
               // 5000 points or more, and otherwise to the portal page, which quits; no returns to
               // the menu.
               if (keys[5] == 1) {
                  if ((this.settings >> 4 & 3) != 0) {
                     try {
                        this.stopMusic();
                     } catch (Throwable e) {
                     }
                  }

                  while (true) {
                     try {
                        this.sleep(100);
                     } catch (Exception e) {
                     }
                     this.translateOrigin(this.gfx, 0, 0);
                     this.gfx.setColor(3342489);
                     this.fillArea(this.gfx, 0, 0, 240, 262);
                     this.gfx.setColor(16777215);
                     this.drawText(this.gfx, this.texts.get("game.exit"), (240 - this.measureText(this.textFont, this.texts.get("game.exit"))) / 2, (262 - this.textHeight) / 2 + this.textHeight);
                     this.setSoftKey(0, this.texts.get("game.yes"));
                     this.setSoftKey(1, this.texts.get("game.no"));
                     this.flushScreen();
                     int[] answer = this.readKeys();
                     if (answer[4] == 1) {
                        if (ScoreStore.getPoints() >= 5000) {
                           GameFlow.finishGame();
                           continue menuLoop;
                        }

                        this.showPortalPage(this.gfx);
                        continue menuLoop;
                     }

                     if (answer[5] == 1) {
                        continue menuLoop;
                     }

                     this.sleep(10);
                  }
               }

               // Keys 2 and 3 move through the six items with wrap-around.
               if (keys[2] == 1) {
                  menuItem = (menuItem + 5) % 6;
                  break;
               }

               if (keys[3] == 1) {
                  menuItem = (menuItem + 1) % 6;
                  break;
               }

               // Confirm: item 0 leaves the menu loop and starts play, items 1 to 4 open their
               // screen and redraw the menu afterwards, and item 5 asks the same exit question as
               // the back key.
               if (keys[4] == 1 || keys[6] == 1) {
                  switch (menuItem) {
                  case 0:
                     inMenu = 0;
                     continue menuLoop;
                  case 1:
                     this.showPointsMenu();
                     this.sleep(1000);
                     continue menuLoop;
                  case 2:
                     this.showSetupMenu(images);
                     continue menuLoop;
                  case 3:
                     this.showInfo(true);
                     continue menuLoop;
                  case 4:
                     this.showInfo(false);
                     continue menuLoop;
                  case 5:
                     if ((this.settings >> 4 & 3) != 0) {
                        try {
                           this.stopMusic();
                        } catch (Throwable e) {
                        }
                     }

                     while (true) {
                        this.sleep(100);
                        this.translateOrigin(this.gfx, 0, 0);
                        this.gfx.setColor(3342489);
                        this.fillArea(this.gfx, 0, 0, 240, 262);
                        this.gfx.setColor(16777215);
                        this.drawText(this.gfx, this.texts.get("game.exit"), (240 - this.measureText(this.textFont, this.texts.get("game.exit"))) / 2, (262 - this.textHeight) / 2 + this.textHeight);
                        this.setSoftKey(0, this.texts.get("game.yes"));
                        this.setSoftKey(1, this.texts.get("game.no"));
                        this.flushScreen();
                        int[] answer = this.readKeys();
                        if (answer[4] == 1) {
                           if (ScoreStore.getPoints() >= 5000) {
                              GameFlow.finishGame();
                              continue menuLoop;
                           }

                           this.showPortalPage(this.gfx);
                           continue menuLoop;
                        }

                        if (answer[5] == 1) {
                           continue menuLoop;
                        }

                        this.sleep(10);
                     }
                  default:
                     continue menuLoop;
                  }
               }

               this.sleep(10);
            }
         }

         // Spare lives for the run are the lives setting minus one, so setting 3 gives 2.
         this.lives = (this.settings & 0xf) - 1;
         int stage = 0;
         this.setSoftKey(0, null);
         this.setSoftKey(1, null);
         do {
            byte[] heights = new byte[132];
            byte[] palette = new byte[16];
            int[] objects;
            // Map file layout: 132 column heights, then 16 palette bytes (four per quarter: base
            // tile number followed by red, green and blue of the sky), then a record count byte,
            // then that many records of six signed shorts.
            if (stage < 16) {
               DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/map" + stage + ".dat"));
               stream.readFully(heights);
               stream.readFully(palette);
               // The count byte is masked, so 0 to 255 records are possible. Each record holds x,
               // y, type and three values whose meaning depends on the type.
               objects = new int[(stream.readByte() & 0xff) * 6];

               for (int i = 0; i < objects.length; i += 6) {
                  objects[i + 0] = stream.readShort();
                  objects[i + 1] = stream.readShort();
                  objects[i + 2] = stream.readShort();
                  objects[i + 3] = stream.readShort();
                  objects[i + 4] = stream.readShort();
                  objects[i + 5] = stream.readShort();
               }

               stream.close();
            } else {
               // later stages are stitched together from four random map quarters
               Random random = new Random(System.currentTimeMillis());
               int[] pieceMaps = new int[4];
               int[][] pieceObjects = new int[4][];

               // Draws four quarters and repeats the whole draw until the height step at each of
               // the three seams, columns 33/34, 65/66 and 97/98, is at most 36. Heights of 40 and
               // 80 at a seam differ by 40, so the draw is repeated.
               do {
                  for (int part = 0; part < 4; ++part) {
                     pieceObjects[part] = null;
                  }

                  // Quarters 0 to 2 may come from any of the 16 maps. The last quarter comes from
                  // map q × 4 + 3 on every fourth stage ((stage & 3) == 3) and otherwise from q ×
                  // 4 + 0, 1 or 2, matching level = stage % 4 in playStage.
                  pieceMaps[0] = random.nextInt() & 0xf;
                  pieceMaps[1] = random.nextInt() & 0xf;
                  pieceMaps[2] = random.nextInt() & 0xf;
                  if ((stage & 3) == 3) {
                     pieceMaps[3] = (random.nextInt() & 3) * 4 + 3;
                  } else {
                     pieceMaps[3] = (random.nextInt() & 3) * 4 + (random.nextInt() & 0xff) % 3;
                  }

                  // Each stream skips to its own slice: heights 0-33, 34-65, 66-97 or 98-131, and
                  // palette bytes 4q to 4q + 3. The skips add up so that every stream reaches the
                  // record count at byte 148.
                  DataInputStream firstStream = new DataInputStream(this.getClass().getResourceAsStream("/map" + pieceMaps[0] + ".dat"));
                  firstStream.readFully(heights, 0, 34);
                  firstStream.skip(98L);
                  firstStream.readFully(palette, 0, 4);
                  firstStream.skip(12L);
                  pieceObjects[0] = new int[(firstStream.readByte() & 0xff) * 6];

                  for (int j = 0; j < pieceObjects[0].length; j += 6) {
                     pieceObjects[0][j + 0] = firstStream.readShort();
                     pieceObjects[0][j + 1] = firstStream.readShort();
                     pieceObjects[0][j + 2] = firstStream.readShort();
                     pieceObjects[0][j + 3] = firstStream.readShort();
                     pieceObjects[0][j + 4] = firstStream.readShort();
                     pieceObjects[0][j + 5] = firstStream.readShort();
                  }

                  firstStream.close();
                  System.gc();
                  DataInputStream secondStream = new DataInputStream(this.getClass().getResourceAsStream("/map" + pieceMaps[1] + ".dat"));
                  secondStream.skip(34L);
                  secondStream.readFully(heights, 34, 32);
                  secondStream.skip(70L);
                  secondStream.readFully(palette, 4, 4);
                  secondStream.skip(8L);
                  pieceObjects[1] = new int[(secondStream.readByte() & 0xff) * 6];

                  for (int j = 0; j < pieceObjects[1].length; j += 6) {
                     pieceObjects[1][j + 0] = secondStream.readShort();
                     pieceObjects[1][j + 1] = secondStream.readShort();
                     pieceObjects[1][j + 2] = secondStream.readShort();
                     pieceObjects[1][j + 3] = secondStream.readShort();
                     pieceObjects[1][j + 4] = secondStream.readShort();
                     pieceObjects[1][j + 5] = secondStream.readShort();
                  }

                  secondStream.close();
                  System.gc();
                  DataInputStream thirdStream = new DataInputStream(this.getClass().getResourceAsStream("/map" + pieceMaps[2] + ".dat"));
                  thirdStream.skip(66L);
                  thirdStream.readFully(heights, 66, 32);
                  thirdStream.skip(42L);
                  thirdStream.readFully(palette, 8, 4);
                  thirdStream.skip(4L);
                  pieceObjects[2] = new int[(thirdStream.readByte() & 0xff) * 6];

                  for (int j = 0; j < pieceObjects[2].length; j += 6) {
                     pieceObjects[2][j + 0] = thirdStream.readShort();
                     pieceObjects[2][j + 1] = thirdStream.readShort();
                     pieceObjects[2][j + 2] = thirdStream.readShort();
                     pieceObjects[2][j + 3] = thirdStream.readShort();
                     pieceObjects[2][j + 4] = thirdStream.readShort();
                     pieceObjects[2][j + 5] = thirdStream.readShort();
                  }

                  thirdStream.close();
                  System.gc();
                  DataInputStream lastStream = new DataInputStream(this.getClass().getResourceAsStream("/map" + pieceMaps[3] + ".dat"));
                  lastStream.skip(98L);
                  lastStream.readFully(heights, 98, 34);
                  lastStream.skip(12L);
                  lastStream.readFully(palette, 12, 4);
                  pieceObjects[3] = new int[(lastStream.readByte() & 0xff) * 6];

                  for (int j = 0; j < pieceObjects[3].length; j += 6) {
                     pieceObjects[3][j + 0] = lastStream.readShort();
                     pieceObjects[3][j + 1] = lastStream.readShort();
                     pieceObjects[3][j + 2] = lastStream.readShort();
                     pieceObjects[3][j + 3] = lastStream.readShort();
                     pieceObjects[3][j + 4] = lastStream.readShort();
                     pieceObjects[3][j + 5] = lastStream.readShort();
                  }

                  lastStream.close();
                  System.gc();
               } while (Math.abs(heights[33] - heights[34]) > 36 || Math.abs(heights[65] - heights[66]) > 36
                     || Math.abs(heights[97] - heights[98]) > 36);

               // Keeps a record only from the map that supplied its quarter, judged by x / 512: x
               // 700 belongs to quarter 1, so it is kept only from the second map. Counting first
               // sizes the merged array exactly.
               int count = 0;

               for (int part = 0; part < 4; ++part) {
                  for (int j = 0; j < pieceObjects[part].length; j += 6) {
                     if (pieceObjects[part][j + 0] / 512 == part) {
                        ++count;
                     }
                  }
               }

               objects = new int[count * 6];
               int pos = 0;

               for (int part = 0; part < 4; ++part) {
                  for (int j = 0; j < pieceObjects[part].length; j += 6) {
                     if (pieceObjects[part][j + 0] / 512 == part) {
                        objects[pos + 0] = pieceObjects[part][j + 0];
                        objects[pos + 1] = pieceObjects[part][j + 1];
                        objects[pos + 2] = pieceObjects[part][j + 2];
                        objects[pos + 3] = pieceObjects[part][j + 3];
                        objects[pos + 4] = pieceObjects[part][j + 4];
                        objects[pos + 5] = pieceObjects[part][j + 5];
                        pos += 6;
                     }
                  }
               }

               for (int part = 0; part < 4; ++part) {
                  pieceObjects[part] = null;
               }

               System.gc();
            }

            System.gc();
            this.resetInput();
            // stage / 4 is the world and stage % 4 is the level: stage 9 is world 2, level 1.
            // Stage 17 passes world 4, which playStage shows as an extra world.
            boolean cleared = this.playStage(images, sprites, heights, palette, objects, stage / 4, stage % 4);
            inStage = false;
            System.gc();
            // A clear that goes past unlockedStage raises it, capped at maxStage. Clearing stage
            // maxStage also runs the ending.
            if (cleared && stage + 1 > this.unlockedStage) {
               this.setSoftKey(0, null);
               this.setSoftKey(1, null);
               if ((this.unlockedStage = stage + 1) > this.maxStage) {
                  this.unlockedStage = this.maxStage;
               }

               if (stage == this.maxStage) {
                  // Ending loop, drawing one frame per tick change. Image 267 drops in over 91
                  // frames while swinging sideways and image 230 blinks. After frame -38 the
                  // animation starts again, now with the OK soft key shown.
                  int lastTick = -1;
                  int frame = 90;
                  this.playTrack(2);

                  while (true) {
                     if (lastTick != this.tick) {
                        lastTick = this.tick;
                        this.translateOrigin(this.gfx, 0, 0);
                        this.gfx.setColor(0);
                        this.fillArea(this.gfx, 0, 0, 240, 262);
                        int top = (262 - softKeyHeight - images[this.imageIndex[266]].getHeight()
                              - images[this.imageIndex[230]].getHeight() - 5) / 2;
                        this.drawImage(this.gfx, images[this.imageIndex[266]], 120 - images[this.imageIndex[266]].getWidth() / 2, top);
                        if (frame >= 0) {
                           // The sideways offset grows with time and follows the wave: frame 45
                           // gives 45 × 6392 / 131072 = 2, and frame 0 gives 90 × -6392 / 131072 =
                           // -4. Meanwhile the image top moves from 127 - h / 2 at frame 90 up to
                           // 37 - h / 2 at frame 0.
                           int swing = (90 - frame) * this.sineTable[31 * (90 - frame) / 90] / 131072;
                           this.drawImage(this.gfx, images[this.imageIndex[267]], 120 + swing, 67 - images[this.imageIndex[267]].getHeight() / 2 + 60 + frame - 90);
                        }

                        // Blinks in a 64-frame cycle, shown for the 32 frames where bit 5 of frame
                        // + 38 is clear.
                        if ((frame + 38 & 0x20) == 0) {
                           this.drawImage(this.gfx, images[this.imageIndex[230]], 120 - images[this.imageIndex[230]].getWidth() / 2, top + images[this.imageIndex[266]].getHeight() + 5);
                        }

                        this.flushScreen();
                        if (--frame <= -38) {
                           this.setSoftKey(0, this.texts.get("softkey.ok"));
                           this.setSoftKey(1, null);
                           frame = 90;
                        }

                        int[] keys = this.readKeys();
                        if (keys[4] != 1 && keys[6] != 1) {
                           continue;
                        }

                        // Continue question. Yes breaks out and play moves on to stage 16, the
                        // first random stage. No records the high score and sets gameOver, so the
                        // run ends after the score screen.
                        while (true) {
                           try {
                              this.sleep(100);
                           } catch (Exception e) {
                           }
                           this.translateOrigin(this.gfx, 0, 0);
                           this.gfx.setColor(51, 0, 153);
                           this.fillArea(this.gfx, 0, 30 + this.topMargin, 240, 20);
                           this.gfx.setColor(16777215);
                           this.drawText(this.gfx, this.texts.get("game.continue"), (240 - this.measureText(this.textFont, this.texts.get("game.continue"))) / 2, 30 + this.topMargin + (20 - this.textHeight) / 2 + this.textHeight);
                           this.setSoftKey(0, this.texts.get("game.yes"));
                           this.setSoftKey(1, this.texts.get("game.no"));
                           this.flushScreen();
                           int[] answer = this.readKeys();
                           if (answer[4] == 1 || answer[6] == 1) {
                              break;
                           }

                           if (answer[5] == 1) {
                              if (this.highScore < this.score) {
                                 this.highScore = this.score;
                              }

                              this.gameOver = true;
                              break;
                           }

                           this.sleep(10);
                        }
                        break;
                     }

                     this.sleep(10);
                  }
               }
            }

            // Every stage result is shown and banked. saveScore sets score back to 0, so each
            // following stage starts counting from zero.
            this.showScoreScreen(this.gfx);
            this.saveScore();
            System.gc();
            // A lost or aborted stage sends the player back to the title.
            if (!cleared) {
               continue gameLoop;
            }

            ++stage;
         } while (!this.gameOver);

         // After the run ends, the high score is checked once more and gameOver is cleared for the
         // next title pass.
         if (this.highScore < this.score) {
            this.highScore = this.score;
         }

         this.gameOver = false;
      }
   }

   /**
    * Gets the sponsor banner ready for a new life: banner counting is on, the banner is reset and
    * hidden, and the tick count restarts.
    */
   public void resetBanner() {
      this.bannerEnabled = true;
      SponsorBanner.reset();
      SponsorBanner.setEnabled(false);
      this.bannerTicks = 0;
   }

   /**
    * Plays one stage until it is cleared (true) or given up (false). The outer loop is one life:
    * it rebuilds per-life state, shows the world and level card, picks music and runs the frame
    * loop. A fall out of the play area ends the life; with no lives left, the continue question
    * decides whether to go on.
    */
   public boolean playStage(Image[] images, Image[] sprites, byte[] heights, byte[] palette, int[] objects, int world, int level) {
      inStage = true;
      // tiles holds one tile image number per 16-px column, -1 for none. ground holds a surface y
      // for every 4 px. buildLevelMap fills both.
      byte[] tiles = new byte[heights.length];
      byte[] ground = new byte[heights.length * 4];
      // World 4 and above becomes an extra world: extraWorld = world - 3, and world is then
      // treated as 0 for everything else, such as the boss type. World 5 gives extraWorld 2.
      int extraWorld = world - 3;
      if (extraWorld <= 0) {
         extraWorld = 0;
      } else {
         world = 0;
      }

      System.gc();
      this.buildLevelMap(images, tiles, ground, heights, palette);
      this.playerX = 32;
      // Key sequence entered on the pause screen. Unlike the title codes, a wrong key does not
      // reset progress.
      int[] pauseCheat = new int[]{2, 2, 3, 3, 0, 0, 1, 1};

      while (true) {
         this.stageAborted = false;
         this.resetBanner();
         int maxEnergy = 8;
         int autoFire = 1;
         // Two player shot slots of six ints each: x, y, x speed, y speed, state (0 free, 1 or 2
         // flying at weapon level 1 or 2, 3 bursting, 4 deflected) and animation frame.
         int[] shots = new int[12];
         int onGround = 0;
         int skinBase = 20;
         if (this.altSkin) {
            skinBase = 40;
         }

         // Starting energy is 8 minus half the extra-world number rounded up, and at least 2:
         // extraWorld 3 gives 8 - 2 = 6.
         int energy = maxEnergy - (extraWorld + 1) / 2;
         if (energy < 2) {
            energy = 2;
         }

         // Each life restarts at the start of the current 512-px quarter: playerX 1000 becomes
         // (968 / 512) × 512 + 32 = 544.
         this.playerX = (this.playerX - 32) / 512 * 512 + 32;
         this.playerY = -32;
         int speedX = 0;
         int speedY = 0;
         int facing = 1;
         int cameraX = this.playerX;
         int lastTick = -1;
         int animFrame = 0;
         int energyTimer = 0;
         int shotCooldown = 0;
         int pose = 0;
         int bouncedShots = 0;
         // The sky starts with the colour of the player's quarter. Each frame later moves every
         // channel one step toward the colour of the quarter the player is in.
         int skyR = palette[(this.playerX - 32) / 512 * 4 + 1] & 0xff;
         int skyG = palette[(this.playerX - 32) / 512 * 4 + 2] & 0xff;
         int skyB = palette[(this.playerX - 32) / 512 * 4 + 3] & 0xff;
         // The camera stops at lastColumn × 16 - viewWidth, which is 1840 for 132 columns, so the
         // last two columns are never shown.
         int lastColumn = heights.length - 2;
         // Every list is rebuilt from objects at each life, so springs, fruit, items and enemies
         // return to their map state. Each ...Start index marks the first entry seen on screen in
         // the last frame, so later scans skip entries already left behind.
         int[] platforms = this.extractPlatforms(objects);
         int platformsLength = platforms.length;
         int platformStart = 0;
         int[] decor = this.extractDecor(objects);
         int decorLength = decor.length;
         int decorStart = 0;
         int[] springs = this.extractSprings(objects);
         int springsLength = springs.length;
         int springStart = 0;
         int[] fruits = this.extractFruits(objects);
         int fruitsLength = fruits.length;
         int fruitStart = 0;
         int[] items = this.extractItems(objects);
         int itemsLength = items.length;
         int itemStart = 0;
         int[] enemies = this.extractEnemies(objects);
         int enemiesLength = enemies.length;
         int enemyStart = 0;
         // The one enemy projectile: [0] x and [1] y without the 32-px offset, [2] image base (0
         // none, 138 thrown, 181 boss shot, 215 burst), [3] animation step, and [4] frames left in
         // which it sinks 1 px.
         int[] projectile = new int[5];
         // Per-life flags kept as ints. dying is set once a fatal hit starts the fall, stageClear
         // once the exit walk or the boss defeat begins, canShoot when auto-fire saw a target in
         // the last frame, and refilling while energy tops up on entering the boss arena.
         int bossSpawned = 0;
         int dying = 0;
         int stageClear = 0;
         int canShoot = 0;
         int refilling = 0;
         // State of the clear effect. 0 starts the closing circle, which then grows by half plus
         // one each frame: 0, 1, 2, 4, 7, 11, ..., 209, 314. -1 holds it while the boss falls, and
         // 256 or more switches the frame to the bonus tally.
         int irisSize = 0;
         int tallyFrame = 0;
         int fruitsCollected = 0;
         int viewWidth = 240;
         this.setSoftKey(0, null);
         this.setSoftKey(1, null);

         // Shows a title card for 40 tick changes with world and level, score and lives. Extra
         // worlds show image 250 in place of a world digit.
         for (int frame = 0; frame < 40; ++frame) {
            this.translateOrigin(this.gfx, 0, 0);
            this.gfx.setColor(3342489);
            this.fillArea(this.gfx, 0, 0, 240, 262);
            this.translateOrigin(this.gfx, 0, -5);
            this.drawImage(this.gfx, images[this.imageIndex[224]], 74, 101);
            if (extraWorld == 0) {
               this.drawImage(this.gfx, images[this.imageIndex[241 + world]], 103, 101);
            } else {
               this.drawImage(this.gfx, images[this.imageIndex[250]], 103, 101);
            }

            this.drawImage(this.gfx, images[this.imageIndex[226]], 114, 101);
            this.drawImage(this.gfx, images[this.imageIndex[241 + level]], 140, 101);
            this.drawImage(this.gfx, images[this.imageIndex[225]], 76, 116);
            int digitX = 172;

            // Score digits are drawn right to left from x 172, least significant first, eight
            // digits in all.
            for (int divisor = 1; divisor <= 10000000; divisor *= 10) {
               this.drawImage(this.gfx, images[this.imageIndex[240 + this.score / divisor % 10]], digitX, 116);
               digitX -= 7;
            }

            if (this.altSkin) {
               this.drawImage(this.gfx, images[this.imageIndex[223]], 95, 144);
            } else {
               this.drawImage(this.gfx, images[this.imageIndex[222]], 95, 144);
            }

            this.drawImage(this.gfx, images[this.imageIndex[250]], 120, 146);
            this.drawImage(this.gfx, images[this.imageIndex[240 + this.lives]], 130, 146);
            this.translateOrigin(this.gfx, 0, 0);
            this.flushScreen();

            try {
               this.sleep(10);
            } catch (Exception e) {
            }

            while (lastTick == this.tick) {
               this.sleep(10);
            }

            lastTick = this.tick;
         }

         // true makes the first frame set the in-game soft-key labels.
         this.keyHandled = true;
         // Level 3, the boss level, plays track 0, level 1 plays track 6 and other levels play
         // track 5; all three loop.
         if (level == 3) {
            this.playTrack(0);
         } else if (level == 1) {
            this.playTrack(6);
         } else {
            this.playTrack(5);
         }

         System.gc();
         this.paused = false;
         this.resetInput();
         this.trialTicks = 0;
         this.helperPaused = false;
         this.helper[2] = 0;
         this.continueOffered = true;
         this.continueAvailable = true;

         // Frame loop: trial check, pause and quit screens, wait for the next tick, move and
         // collide the player, read input and fire, then draw the world, enemies and HUD or the
         // bonus tally, and flush. It ends when stageAborted is set, when the tally finishes by
         // returning true, or when the player drops below y 96 while not clearing or while dying.
         while (!this.stageAborted) {
            // the free trial ends after a while on the first stage
            if (!this.purchased && this.trialEnabled && world == 0 && level == 1 && ++this.trialTicks >= 200) {
               this.paused = true;
               this.stopMusic();
               SponsorBanner.reportEvent((byte) 0);
               SponsorBanner.reportEvent((byte) 0);
               this.feeId = "0001";
               this.feeIndex = 6;
               this.priceText = SmsFeeApi.c(this.feeIndex);
               if (this.priceText == "") {
                  this.priceText = "3";
               }

               // Trial fee page for feeId 0001 at feeIndex 6. A send result of 0 marks the
               // purchase, resets the counter, saves it for later sessions and calls midlet.a(0).
               // Any other result calls midlet.b(1), and play stays paused with trialTicks at 200
               // or more.
               this.showTextPage(this.gfx, new String[]{"\u656c\u7231\u7684\u7528\u6237,\u672c\u6e38\u620f\u8bd5",
                     "\u7528\u5df2\u7ecf\u7ed3\u675f,\u8bf7\u6309\u786e\u8ba4",
                     "\u7ee7\u7eed,\u672c\u6b21\u6536\u8d39" + this.priceText + "\u5143.\u4e2d\u9014",
                     "\u53d6\u6d88\u65e0\u6548\uff0c\u65e0\u5176\u4ed6\u8d39\u7528."}, 1);
               if (this.sendStatus == 0) {
                  this.purchased = true;
                  this.trialTicks = 0;
                  this.savePurchaseState();
                  this.midlet.a(0);
               } else {
                  this.midlet.b(1);
               }
            }

            int cheatStep = 0;

            // While paused, the banner is drawn and input is polled. A clear sequence already at
            // irisSize 256 or more ends the pause at once.
            while (this.paused) {
               if (256 - irisSize <= 0) {
                  this.paused = false;
                  break;
               }

               this.translateOrigin(this.gfx, 0, 0);
               this.gfx.setColor(51, 0, 153);
               this.fillArea(this.gfx, 0, 30 + this.topMargin, 240, 21);
               this.gfx.setColor(16777215);
               this.drawText(this.gfx, this.texts.get("game.pause"), (240 - this.measureText(this.textFont, this.texts.get("game.pause"))) / 2, 30 + this.topMargin + (20 - this.textHeight) / 2 + this.textHeight + 1);
               this.keyHandled = false;
               this.setSoftKey(0, this.texts.get("softkey.continue"));
               this.setSoftKey(1, null);
               this.flushScreen();

               while (!this.keyHandled) {
                  int[] keys = this.readKeys();
                  // Finishing the pause code costs 1000 points, never going below 0, and gives
                  // weapon level 2. Before the boss appears it also starts riding. After the break
                  // the pause screen is drawn again, and the code cannot repeat during this pause
                  // because cheatStep is already at its end.
                  if (pauseCheat.length > cheatStep && keys[pauseCheat[cheatStep]] == 1) {
                     ++cheatStep;
                     if (pauseCheat.length <= cheatStep) {
                        if ((this.score -= 1000) < 0) {
                           this.score = 0;
                        }

                        this.weaponLevel = 2;
                        if (bossSpawned == 0) {
                           this.riding = true;
                        }

                        this.playTrack(12);
                        break;
                     }
                  }

                  // Resuming needs trialTicks under 200, so an expired trial cannot be unpaused
                  // from here until it is paid.
                  if (keys[4] == 1 && this.trialTicks < 200) {
                     try {
                        if ((this.settings >> 4 & 2) != 0) {
                           this.playCurrentTrack();
                        }
                     } catch (Exception e) {
                     }

                     this.paused = false;
                     this.keyHandled = true;
                     break;
                  }

                  this.sleep(10);
               }
            }

            // Quit question. Yes stops the music and aborts the stage. No restarts the music when
            // sound bit 5 is set and resumes play.
            while (this.quitPrompt) {
               try {
                  this.sleep(100);
               } catch (Exception e) {
               }

               this.translateOrigin(this.gfx, 0, 0);
               this.gfx.setColor(51, 0, 153);
               this.fillArea(this.gfx, 0, 30 + this.topMargin, 240, 44);
               this.gfx.setColor(16777215);
               this.drawText(this.gfx, this.texts.get("game.title"), (240 - this.measureText(this.textFont, this.texts.get("game.title"))) / 2, 30 + this.topMargin + (20 - this.textHeight) / 2 + this.textHeight + 1);
               this.drawText(this.gfx, this.texts.get("game.backmenu"), (240 - this.measureText(this.textFont, this.texts.get("game.backmenu"))) / 2, 30 + this.topMargin + (20 - this.textHeight) / 2 + this.textHeight * 2 + 2);
               this.setSoftKey(0, this.texts.get("game.yes"));
               this.setSoftKey(1, this.texts.get("game.no"));
               this.flushScreen();
               int[] keys = this.readKeys();
               if (keys[4] == 1) {
                  try {
                     this.stopMusic();
                  } catch (Exception e) {
                  }

                  this.stageAborted = true;
                  this.quitPrompt = false;
                  break;
               }

               if (keys[5] != 1) {
                  this.sleep(10);
                  continue;
               }

               try {
                  if ((this.settings >> 4 & 2) != 0) {
                     this.playCurrentTrack();
                  }
               } catch (Exception e) {
               }

               this.keyHandled = true;
               this.quitPrompt = false;
               break;
            }

            // Frame pacing: nothing moves until the tick thread has advanced.
            while (lastTick == this.tick) {
               this.sleep(10);
            }

            lastTick = this.tick;
            this.playerX += speedX;
            // The helper is moved by the player's step, so it keeps its place relative to the
            // player.
            this.helper[0] += speedX;
            // The player cannot walk left of the camera. The camera trails 48 px behind the player
            // and stops at the map end.
            if (this.playerX < cameraX) {
               this.playerX = cameraX;
            }

            if (this.playerX - cameraX > 48) {
               cameraX = this.playerX - 48;
            }

            if (cameraX + viewWidth > lastColumn * 16) {
               cameraX = lastColumn * 16 - viewWidth;
            }

            // Foot probes 2 and 13 px right of the player's x; ground is sampled under each of
            // them.
            int leftEdge = this.playerX + 2;
            int rightEdge = this.playerX + 13;
            if (speedX != 0) {
               int edge;
               if (speedX < 0) {
                  edge = leftEdge;
               } else {
                  edge = rightEdge;
               }

               // blocked by a wall; a low step is climbed with a small hop
               if (ground[edge / 4] + 5 <= this.playerY + 32) {
                  // Blocked means the ground under the leading probe is at least 5 px above the
                  // feet. The hop also needs footing and a rise of at most 20 px. With the feet at
                  // 80 against ground at 70, 75 <= 80 blocks and 90 >= 80 hops; either way the
                  // step is undone below.
                  if (onGround != 0 && ground[edge / 4] + 20 >= this.playerY + 32) {
                     speedY = -10;
                     this.playTrack(9);
                  }

                  this.playerX -= speedX;
                  leftEdge = this.playerX + 2;
                  rightEdge = this.playerX + 13;
                  speedX = 0;
               }
            }

            this.playerY += speedY;
            onGround = 0;
            if (dying == 0) {
               // Landing: each probe's ground minus the 32-px height gives the top y that stands
               // on it. Once the player reaches either value, the higher surface wins: probes at
               // 60 and 52 give 52.
               int leftGround = ground[leftEdge / 4] - 32;
               int rightGround = ground[rightEdge / 4] - 32;
               if (this.playerY >= leftGround || this.playerY >= rightGround) {
                  if (leftGround < rightGround) {
                     this.playerY = leftGround;
                  } else {
                     this.playerY = rightGround;
                  }

                  speedY = 0;
                  onGround = 1;
                  if (pose != 4) {
                     pose = 0;
                  }
               }

               // Spring records hold x, y and a state, 0 ready and 1 used; a ready spring's top is
               // 7 px lower. Crossing the top from above, with the previous y at or above it and
               // the current y at or below it, launches the player at -18 from a ready spring and
               // marks it used. A used spring is just a floor.
               for (int springIndex = springStart; springIndex < springsLength; springIndex += 3) {
                  int springX = springs[springIndex + 0] + 32;
                  int springTop = springs[springIndex + 1] - 32;
                  if (springs[springIndex + 2] == 0) {
                     springTop += 7;
                  }

                  if (springX - cameraX >= viewWidth) {
                     break;
                  }

                  if (springX - cameraX >= -48 && rightEdge >= springX && leftEdge < springX + 16 && this.playerY - speedY <= springTop && this.playerY >= springTop) {
                     this.playerY = springTop;
                     if (springs[springIndex + 2] == 0) {
                        this.playTrack(9);
                        springs[springIndex + 2] = 1;
                        speedY = -18;
                        pose = 3;
                        animFrame = 0;
                     } else {
                        speedY = 0;
                        onGround = 1;
                        if (pose != 4) {
                           pose = 0;
                        }
                     }
                  }
               }

               // Platform records hold x, y, image type, motion (1 horizontal, 2 vertical, other
               // values still), lower and upper bound, and in [7] a velocity of ±1. A platform is
               // 64 px wide, 32 px for types 101 and 102 and 48 px for types 103 and 104. The same
               // crossing-from-above test lands the player, and a standing player is carried by
               // the platform's step.
               for (int platformIndex = platformStart; platformIndex < platformsLength; platformIndex += 8) {
                  int platformX = platforms[platformIndex + 0] + 32;
                  int platformTop = platforms[platformIndex + 1] - 32;
                  int platformType = platforms[platformIndex + 2];
                  if (platformX - cameraX >= viewWidth) {
                     break;
                  }

                  if (platformX - cameraX >= -48) {
                     int standing = 0;
                     int platformWidth = 64;
                     if (platformType > 100) {
                        platformWidth = 32;
                     }

                     if (platformType > 102) {
                        platformWidth = 48;
                     }

                     if (rightEdge >= platformX && leftEdge < platformX + platformWidth && this.playerY - speedY <= platformTop && this.playerY >= platformTop) {
                        this.playerY = platformTop;
                        speedY = 0;
                        standing = 1;
                        onGround = 1;
                        if (pose != 4) {
                           pose = 0;
                        }
                     }

                     if (platforms[platformIndex + 3] == 1) {
                        platforms[platformIndex + 0] += platforms[platformIndex + 7];
                        if (standing != 0) {
                           this.playerX += platforms[platformIndex + 7];
                        }

                        // The velocity turns at the bounds: reaching the lower bound sets +1, and
                        // reaching the upper bound sets -1.
                        if (platforms[platformIndex + 0] <= platforms[platformIndex + 4]) {
                           platforms[platformIndex + 7] = 1;
                        }

                        if (platforms[platformIndex + 0] >= platforms[platformIndex + 5]) {
                           platforms[platformIndex + 7] = -1;
                        }
                     }

                     if (platforms[platformIndex + 3] == 2) {
                        platforms[platformIndex + 1] += platforms[platformIndex + 7];
                        if (standing != 0) {
                           this.playerY += platforms[platformIndex + 7];
                        }

                        if (platforms[platformIndex + 1] <= platforms[platformIndex + 4]) {
                           platforms[platformIndex + 7] = 1;
                        }

                        if (platforms[platformIndex + 1] >= platforms[platformIndex + 5]) {
                           platforms[platformIndex + 7] = -1;
                        }
                     }
                  }
               }
            }

            // Gravity adds 2 every frame. Horizontal speed eases 1 toward 0, except during
            // knock-back (pose 5).
            speedY += 2;
            if (pose != 5) {
               if (speedX < 0) {
                  ++speedX;
               }

               if (speedX > 0) {
                  --speedX;
               }
            }

            // A stageClearRequested flag jumps straight to the tally by setting irisSize to 256.
            // On world 3 level 3 it also unlocks the alternate skin and lob shots.
            if (this.stageClearRequested) {
               this.setSoftKey(0, null);
               this.setSoftKey(1, null);
               this.stopMusic();
               stageClear = 1;
               irisSize = 256;
               speedX = 4;
               facing = 1;
               this.stageClearRequested = false;
               if (world == 3 && level == 3) {
                  this.altSkin = true;
                  this.lobShots = true;
               }
            }

            // A credits request shows a message screen until key 4 or 5. paused stays set, so the
            // pause screen follows.
            if (this.creditsRequested) {
               this.creditsRequested = false;
               this.paused = true;
               this.stopMusic();
               this.setSoftKey(0, "\u8fd4\u56de");
               this.setSoftKey(1, null);
               int[] keys;

               do {
                  this.gfx.setColor(3342489);
                  this.fillArea(this.gfx, 0, 0, 240, 262);
                  this.gfx.setColor(16777215);
                  this.drawText(this.gfx, "\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d",
                        (240 - this.textFont.stringWidth("\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d")) / 2,
                        131 - 2 * (this.textHeight + 2));
                  this.drawText(this.gfx, "\u738b\u660e \u795d\u60a8 ",
                        (240 - this.textFont.stringWidth("\u738b\u660e \u795d\u60a8")) / 2,
                        131 - (this.textHeight + 2));
                  this.drawText(this.gfx, "        \u73a9\u7684\u6109\u5feb\uff01",
                        (240 - this.textFont.stringWidth("        \u73a9\u7684\u6109\u5feb\uff01")) / 2, 131);
                  this.drawText(this.gfx, "author@mail.example", (240 - this.textFont.stringWidth("author@mail.example")) / 2,
                        131 + (this.textHeight + 2));
                  this.drawText(this.gfx, "\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d",
                        (240 - this.textFont.stringWidth("\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d\uff0d")) / 2,
                        131 + 2 * (this.textHeight + 2));
                  this.flushScreen();
                  keys = this.readKeys();
               } while (keys[4] != 1 && keys[5] != 1);
            }

            // Normal levels: from four columns before the end, the exit walk starts at speed 4
            // with the clear jingle, track 1, and x is held at the last column.
            if (level < 3) {
               if (this.playerX >= (lastColumn - 4) * 16) {
                  if (stageClear == 0) {
                     this.playTrack(1);
                  }

                  stageClear = 1;
                  speedX = 4;
                  facing = 1;
               }

               if (this.playerX >= lastColumn * 16) {
                  this.playerX = lastColumn * 16;
               }
            } else if (this.playerX >= (lastColumn - 8) * 16 || bossSpawned != 0) {
               // Boss level: from eight columns before the end, or once the boss exists, the
               // camera scrolls 3 px a frame toward the end.
               cameraX += 3;
               if (cameraX + viewWidth > lastColumn * 16) {
                  cameraX = lastColumn * 16 - viewWidth;
               }

               // Spawning the boss ends riding with a knock-back, starts the energy refill and
               // replaces the enemy list with one boss record: x (lastColumn - 2) × 16, y 24, type
               // 170 + 2 × world, hit points 4 + 2 × world in [3], and direction -1 in [5]. World
               // 2 gives type 174 with 8 hit points.
               if (bossSpawned == 0) {
                  if (this.riding) {
                     this.riding = false;
                     animFrame = 0;
                     pose = 5;
                     speedY = -10;
                     speedX = facing * 4;
                     this.playTrack(12);
                     --energy;
                  }

                  refilling = 1;
                  bossSpawned = 1;
                  enemies = new int[16];
                  enemiesLength = enemies.length;
                  enemyStart = 0;
                  enemies[0] = (lastColumn - 2) * 16;
                  enemies[1] = 24;
                  enemies[2] = 170 + world * 2;
                  enemies[3] = 4 + world * 2;
                  enemies[5] = -1;
               }
            }

            if (stageClear == 0) {
               // The refill adds 1 per frame up to 8. Otherwise energy drops by 1 every 81 frames,
               // or every 41 frames while helper 212 is out.
               if (refilling != 0) {
                  if (++energy > 8) {
                     energy = 8;
                     refilling = 0;
                  }

                  System.gc();
               } else {
                  int drainDelay = 80;
                  if (this.helper[2] == 212) {
                     drainDelay = 40;
                  }

                  if (++energyTimer > drainDelay) {
                     energyTimer = 0;
                     --energy;
                  }
               }

               // Below 0 energy, the dying fall starts once (pose 16, hop of -12) and the banner
               // stops counting.
               if (energy < 0) {
                  this.bannerEnabled = false;
                  if (dying == 0 && stageClear == 0) {
                     pose = 16;
                     facing = 1;
                     animFrame = 0;
                     dying = 1;
                     speedX = 0;
                     speedY = -12;
                  }

                  animFrame = animFrame + 1 & 1;
               }

               if (this.riding) {
                  facing = 1;
                  speedX = 3;
               }

               int[] keys = this.readKeys();
               // Key 5 pauses and key 4 asks to quit. continue skips the rest of this pass, so
               // nothing is drawn until the next one.
               if (keys[5] == 1) {
                  try {
                     this.stopMusic();
                  } catch (Exception e) {
                  }

                  this.paused = true;
                  continue;
               }

               if (keys[4] == 1) {
                  try {
                     this.stopMusic();
                  } catch (Exception e) {
                  }

                  this.quitPrompt = true;
                  continue;
               }

               // Movement keys act while held (> 0). Walking speed builds by 2 up to ±3, and
               // riding sets 2 or 4 directly. Jumping and the auto-fire toggle need a fresh press,
               // and facing changes only on the ground.
               if (pose != 5 && dying == 0) {
                  if (keys[2] > 0) {
                     if (onGround != 0) {
                        facing = -1;
                     }

                     if (this.riding) {
                        speedX = 2;
                     } else {
                        speedX -= 2;
                        if (speedX < -3) {
                           speedX = -3;
                        }
                     }
                  }

                  if (keys[3] > 0) {
                     if (onGround != 0) {
                        facing = 1;
                     }

                     if (this.riding) {
                        speedX = 4;
                     } else {
                        speedX += 2;
                        if (speedX > 3) {
                           speedX = 3;
                        }
                     }
                  }

                  if (keys[0] == 1 && onGround != 0) {
                     this.playTrack(9);
                     speedY = -12;
                     pose = 3;
                     animFrame = 0;
                  }

                  if (keys[6] == 1) {
                     autoFire = autoFire != 0 ? 0 : 1;
                  }

                  // Key 7 pauses and opens the protection fee page for feeId 0002 at feeIndex 3.
                  // Only the midlet is told the result, through a(0) or b(1); nothing in this
                  // method changes on success.
                  if (keys[7] == 1) {
                     this.paused = true;
                     this.stopMusic();
                     SponsorBanner.reportEvent((byte) 1);
                     this.feeId = "0002";
                     this.feeIndex = 3;
                     this.priceText = SmsFeeApi.c(this.feeIndex);
                     this.showTextPage(this.gfx, new String[]{"\u65e0\u654c\u7cbe\u7075\u4fdd\u62a4\u60a8\u4e0d\u53d7\u4efb",
                           "\u4f55\u654c\u4eba\u653b\u51fb. \u8d2d\u4e70" + this.priceText + "\u5143",
                           "\u4e2d\u9014\u53d6\u6d88\u65e0\u6548, \u65e0\u5176\u4ed6\u8d39\u7528."}, 1);
                     if (this.sendStatus == 0) {
                        this.midlet.a(0);
                     } else {
                        this.midlet.b(1);
                     }
                  }
               }

               if (dying == 0) {
                  if (shotCooldown > 0) {
                     --shotCooldown;
                  }

                  // Firing needs a gun, a target seen in the last frame (canShoot), a cooldown of
                  // 0 and no knock-back. The first free slot gets speed facing × (4 + 2 × level),
                  // which is 8 at level 2; lob shots take y speed -6 and half that, 4. Firing
                  // clears canShoot and sets a 5-frame cooldown.
                  if (this.weaponLevel != 0 && canShoot != 0 && shotCooldown == 0 && pose != 5) {
                     for (int shot = 0; shot < 12; shot += 6) {
                        if (shots[shot + 4] == 0) {
                           shots[shot + 0] = this.playerX;
                           shots[shot + 1] = this.playerY + 8;
                           if (this.riding) {
                              shots[shot + 2] = 4 + this.weaponLevel * 2;
                           } else {
                              shots[shot + 2] = facing * (4 + this.weaponLevel * 2);
                           }

                           shots[shot + 3] = 0;
                           shots[shot + 4] = this.weaponLevel;
                           shots[shot + 5] = 0;
                           shotCooldown = 5;
                           pose = 4;
                           animFrame = 0;
                           canShoot = 0;
                           if (this.lobShots) {
                              shots[shot + 3] = -6;
                              shots[shot + 2] /= 2;
                           }
                           break;
                        }
                     }
                  }
               }
            }

            // Sky fade toward the palette of the player's quarter. A quarter past the palette, x
            // 2080 or more, leaves the colour as it is.
            int paletteIndex = (this.playerX - 32) / 512 * 4;
            if (paletteIndex < palette.length) {
               int targetR = palette[paletteIndex + 1] & 0xff;
               int targetG = palette[paletteIndex + 2] & 0xff;
               int targetB = palette[paletteIndex + 3] & 0xff;
               if (skyR > targetR) {
                  --skyR;
               } else if (skyR < targetR) {
                  ++skyR;
               }

               if (skyG > targetG) {
                  --skyG;
               } else if (skyG < targetG) {
                  ++skyG;
               }

               if (skyB > targetB) {
                  --skyB;
               } else if (skyB < targetB) {
                  ++skyB;
               }
            }

            this.translateOrigin(this.gfx, 0, this.topMargin);
            this.gfx.setColor(this.toColor(skyR, skyG, skyB));
            this.fillArea(this.gfx, 0, 0, viewWidth, 96);
            // irisRemaining above 0 means a normal frame; at 0 or below, the bonus tally is drawn
            // instead.
            int irisRemaining = 256 - irisSize;
            if (irisRemaining > 0) {
               int firstDecor = decorLength;
               int decorIndex = decorStart;
               decorStart = 0;

               // Decor records hold x, y and an image number. The scan stops at the first entry
               // past the right edge, and the first entry on screen becomes next frame's start;
               // the lists below follow the same pattern.
               for (; decorIndex < decorLength; decorIndex += 3) {
                  int screenX = decor[decorIndex + 0] + 32 - cameraX;
                  if (screenX > viewWidth) {
                     break;
                  }

                  if (screenX >= -48) {
                     this.drawImage(this.gfx, images[this.imageIndex[decor[decorIndex + 2]]], screenX, decor[decorIndex + 1]);
                     if (firstDecor > decorIndex) {
                        firstDecor = decorIndex;
                     }
                  }
               }

               if (firstDecor < decorLength) {
                  decorStart = firstDecor;
               }

               int firstPlatform = platformsLength;
               int platformIndex = platformStart;
               platformStart = 0;

               for (; platformIndex < platformsLength; platformIndex += 8) {
                  int screenX = platforms[platformIndex + 0] + 32 - cameraX;
                  if (screenX > viewWidth) {
                     break;
                  }

                  if (screenX >= -48 && screenX < viewWidth) {
                     this.drawImage(this.gfx, images[this.imageIndex[platforms[platformIndex + 2]]], screenX, platforms[platformIndex + 1]);
                     if (firstPlatform > platformIndex) {
                        firstPlatform = platformIndex;
                     }
                  }
               }

               if (firstPlatform < platformsLength) {
                  platformStart = firstPlatform;
               }

               int firstSpring = springsLength;
               int springIndex = springStart;
               springStart = 0;

               for (; springIndex < springsLength; springIndex += 3) {
                  int screenX = springs[springIndex + 0] + 32 - cameraX;
                  if (screenX > viewWidth) {
                     break;
                  }

                  if (screenX >= -48) {
                     if (springs[springIndex + 2] > 0) {
                        this.drawImage(this.gfx, images[this.imageIndex[116]], screenX, springs[springIndex + 1]);
                     } else {
                        this.drawImage(this.gfx, images[this.imageIndex[115]], screenX, springs[springIndex + 1]);
                     }

                     if (firstSpring > springIndex) {
                        firstSpring = springIndex;
                     }
                  }
               }

               if (firstSpring < springsLength) {
                  springStart = firstSpring;
               }

               int firstFruit = fruitsLength;
               int fruitIndex = fruitStart;
               fruitStart = 0;

               // Fruit records hold x, y and type, with types 105 to 110.
               for (; fruitIndex < fruitsLength; fruitIndex += 3) {
                  int fruitX = fruits[fruitIndex + 0] + 32 - cameraX;
                  int fruitY = fruits[fruitIndex + 1];
                  int fruitType = fruits[fruitIndex + 2];
                  if (fruitX > viewWidth) {
                     break;
                  }

                  if (fruitX >= -48) {
                     // The pickup test places a point 7 px right of and 18 px below the player's
                     // top-left inside the fruit's 16-px box. Collected fruit moves to x -128 so
                     // it is never drawn again. Types below 108 give 1 energy and the others 2,
                     // capped at 8, plus 100 points, and the drain timer restarts.
                     if (fruitX < this.playerX + 7 - cameraX && fruitX + 16 > this.playerX + 7 - cameraX && fruitY < this.playerY + 18
                           && fruitY + 16 > this.playerY + 18 && dying == 0) {
                        fruits[fruitIndex + 0] = -128;
                        if (fruitType < 108) {
                           ++energy;
                        } else {
                           energy += 2;
                        }

                        if (energy > 8) {
                           energy = 8;
                        }

                        this.score += 100;
                        ++fruitsCollected;
                        this.playTrack(10);
                        energyTimer = 0;
                     } else {
                        this.drawImage(this.gfx, images[this.imageIndex[fruitType]], fruitX, fruitY);
                        if (firstFruit > fruitIndex) {
                           firstFruit = fruitIndex;
                        }
                     }
                  }
               }

               if (firstFruit < fruitsLength) {
                  fruitStart = firstFruit;
               }

               int firstItem = itemsLength;
               int itemIndex = itemStart;
               itemStart = 0;

               // Item records hold x, y, type and an animation counter. Types 215 to 217 are a
               // short burst that ends by moving the item to x -127.
               for (; itemIndex < itemsLength; itemIndex += 4) {
                  int itemX = items[itemIndex + 0] + 32;
                  int itemY = items[itemIndex + 1] - 32;
                  int itemType = items[itemIndex + 2];
                  if (itemX - cameraX > viewWidth) {
                     break;
                  }

                  if (itemX - cameraX >= -48) {
                     if (items[itemIndex + 2] >= 215) {
                        if (++items[itemIndex + 2] > 217) {
                           items[itemIndex + 0] = -127;
                        } else {
                           this.drawImage(this.gfx, images[this.imageIndex[items[itemIndex + 2]]], itemX - cameraX, itemY + 32);
                        }
                     } else {
                        // On touch: with helper 210 out, the item bursts. Type 117 kills unless
                        // the player is riding (pose 18). Anything else knocks the player back and
                        // costs 1 energy, and when riding the item bursts and riding ends.
                        if (itemX < this.playerX + 7 && itemX + 16 > this.playerX + 7 && itemY < this.playerY - 15 && dying == 0) {
                           if (this.helper[2] == 210) {
                              items[itemIndex + 2] = 215;
                           } else if (items[itemIndex + 2] >= 117 && !this.riding) {
                              pose = 18;
                              facing = 1;
                              animFrame = 0;
                              dying = 1;
                              speedX = 0;
                              speedY = -12;
                           } else {
                              if (this.riding) {
                                 items[itemIndex + 2] = 215;
                                 this.riding = false;
                              }

                              this.playTrack(12);
                              animFrame = 0;
                              pose = 5;
                              speedY = -10;
                              speedX = facing * 4;
                              --energy;
                           }
                        }

                        // Types 113 and 114 count as auto-fire targets and react to shots: a
                        // level-1 shot bounces back at half speed and is counted in bouncedShots,
                        // and a level-2 shot destroys the item for 100 points.
                        if (itemType == 113 || itemType == 114) {
                           if (autoFire != 0) {
                              canShoot = 1;
                           }

                           for (int shot = 0; shot < 12; shot += 6) {
                              if ((shots[shot + 4] == 1 || shots[shot + 4] == 2) && shots[shot + 0] + 7 >= itemX
                                    && shots[shot + 0] + 7 <= itemX + 16 && shots[shot + 1] + 7 >= itemY + 32
                                    && shots[shot + 1] + 7 <= itemY + 48) {
                                 if (shots[shot + 4] == 1) {
                                    ++bouncedShots;
                                    this.playTrack(11);
                                    shots[shot + 4] = 4;
                                    shots[shot + 2] = -shots[shot + 2] / 2;
                                 } else {
                                    this.score += 100;
                                    items[itemIndex + 0] = -128;
                                    shots[shot + 4] = 3;
                                    shots[shot + 5] = 0;
                                    this.playTrack(8);
                                 }
                              }
                           }
                        }

                        // The image alternates every 4 counts of [3], and only type 117 advances
                        // that counter.
                        this.drawImage(this.gfx, images[this.imageIndex[items[itemIndex + 2] + (items[itemIndex + 3] / 4 & 1)]], itemX - cameraX, itemY + 32);
                        if (items[itemIndex + 2] == 117) {
                           items[itemIndex + 3]++;
                        }
                     }

                     if (firstItem > itemIndex) {
                        firstItem = itemIndex;
                     }
                  }
               }

               if (firstItem < itemsLength) {
                  itemStart = firstItem;
               }

               // Tiles: column c is drawn at 16c - cameraX, starting two columns left of the
               // camera. The top y is the height rounded down to a multiple of 16, raised 16 px
               // for tiles whose image slot is 4 or 7.
               int tileX = -(cameraX % 16) - 32;
               int column = cameraX / 16 - 2;

               for (; tileX <= viewWidth; tileX += 16) {
                  if (tiles[column] >= 0) {
                     int lift;
                     try {
                        if (this.imageIndex[tiles[column]] != 4 && this.imageIndex[tiles[column]] != 7) {
                           lift = 0;
                        } else {
                           lift = 16;
                        }
                     } catch (Exception e) {
                        lift = 0;
                     }

                     this.drawImage(this.gfx, images[this.imageIndex[tiles[column]]], tileX, (heights[column] & 0xf0) - lift);
                  }

                  ++column;
               }

               int firstEnemy = enemiesLength;
               int idx = enemyStart;
               enemyStart = 0;

               // Enemy records hold x (drawn at x + 32), y, type, and in [3] to [7] values that
               // depend on the type. Each type branch sets hitX and hitY for the touch test and,
               // when it can be shot, a shot box with its reward and the type it turns into; the
               // shared tests after the branches apply them.
               for (; idx < enemiesLength; idx += 8) {
                  int enemyX = enemies[idx + 0] + 32;
                  int enemyY = enemies[idx + 1];
                  int enemyType = enemies[idx + 2];
                  int hitX = -1;
                  int hitY = -1;
                  int shotBoxX = -1;
                  int shotBoxY = -1;
                  int shotBoxWidth = 0;
                  int shotReward = 0;
                  int killedType = 0;
                  int launchOnKill = 0;
                  int touchReward = 0;
                  if (enemyX - cameraX > viewWidth) {
                     break;
                  }

                  if (enemyX - cameraX >= -48) {
                     if (enemyType != 111 && enemyType != 112) {
                        // Type 119 falls once [4] is already positive or the player has come
                        // within 4 px of it. It drops under gravity and becomes the burst type 120
                        // on landing. A shot gives 20 points.
                        if (enemyType == 119) {
                           touchReward = 20;
                           hitX = enemyX + 7;
                           hitY = enemyY + 7;
                           if (enemies[idx + 1] < 80) {
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);

                              for (int shot = 0; shot < 12; shot += 6) {
                                 if ((shots[shot + 4] == 1 || shots[shot + 4] == 2) && shots[shot + 0] + 7 >= enemyX
                                       && shots[shot + 0] + 7 <= enemyX + 16 && shots[shot + 1] + 7 >= enemyY
                                       && shots[shot + 1] + 7 <= enemyY + 16) {
                                    this.score += 20;
                                    enemies[idx + 2] = 120;
                                    enemies[idx + 3] = 0;
                                    shots[shot + 4] = 3;
                                    shots[shot + 5] = 0;
                                    this.playTrack(8);
                                 }
                              }

                              if (enemies[idx + 4] > 0 || enemies[idx + 0] + 32 - this.playerX < 4) {
                                 enemies[idx + 4] += 2;
                                 enemies[idx + 1] += enemies[idx + 4];
                                 if (enemies[idx + 1] >= ground[(enemies[idx + 0] + 7 + 32) / 4] - 16) {
                                    enemies[idx + 1] = ground[(enemies[idx + 0] + 7 + 32) / 4] - 16;
                                    enemies[idx + 2] = 120;
                                    enemies[idx + 3] = 0;
                                 }
                              }

                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           } else {
                              enemies[idx + 0] = -128;
                           }
                        } else if (enemyType == 120) {
                           // Type 120 is a burst shown for six frames, then removed.
                           this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                           if (++enemies[idx + 3] > 5) {
                              enemies[idx + 0] = -128;
                           }
                        } else if (enemyType >= 121 && enemyType <= 122) {
                           // Types 121 and 122 swap images every three frames and slide left 2 px,
                           // staying 26 px above the ground, and are removed once y reaches 64.
                           // Their hit box spans ±15 px around x and y. Level-1 shots bounce off,
                           // and level-2 shots kill for 100 points.
                           touchReward = 100;
                           if (++enemies[idx + 3] > 2) {
                              enemies[idx + 3] = 0;
                              if (enemies[idx + 2] == 121) {
                                 enemies[idx + 2] = 122;
                              } else {
                                 enemies[idx + 2] = 121;
                              }
                           }

                           hitX = enemyX + 15;
                           hitY = enemyY + 15;
                           this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);

                           for (int shot = 0; shot < 12; shot += 6) {
                              if ((shots[shot + 4] == 1 || shots[shot + 4] == 2) && shots[shot + 0] + 7 >= enemyX - 15
                                    && shots[shot + 0] + 7 <= enemyX + 15 && shots[shot + 1] + 7 >= enemyY - 15
                                    && shots[shot + 1] + 7 <= enemyY + 15) {
                                 if (shots[shot + 4] == 1) {
                                    ++bouncedShots;
                                    this.playTrack(11);
                                    shots[shot + 4] = 4;
                                    shots[shot + 2] = -shots[shot + 2] / 2;
                                 } else {
                                    this.score += 100;
                                    enemies[idx + 0] = -128;
                                    shots[shot + 4] = 3;
                                    shots[shot + 5] = 0;
                                    this.playTrack(8);
                                 }
                              }
                           }

                           if (enemies[idx + 0] > 0) {
                              enemies[idx + 0] -= 2;
                              enemies[idx + 1] = ground[(enemies[idx + 0] + 7 + 32) / 4] - 26;
                              if (enemies[idx + 1] >= 64) {
                                 enemies[idx + 0] = -128;
                              }
                           }

                           if (autoFire != 0) {
                              canShoot = 1;
                           }
                        } else if (enemyType >= 130 && enemyType <= 131) {
                           // Types 130 and 131 bob on the wave by ±24 px, since 32767 / 1365 is
                           // 24, while drifting left 1 px a frame. A shot gives 200 points.
                           touchReward = 100;
                           int waveY = enemyY + this.sineTable[enemies[idx + 4] % 32] / 1365;
                           if (++enemies[idx + 3] > 2) {
                              enemies[idx + 3] = 0;
                              if (enemies[idx + 2] == 130) {
                                 enemies[idx + 2] = 131;
                              } else {
                                 enemies[idx + 2] = 130;
                              }
                           }

                           hitX = enemyX + 7;
                           hitY = waveY + 7;
                           this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, waveY);
                           shotBoxX = enemyX;
                           shotBoxY = waveY;
                           shotBoxWidth = 16;
                           shotReward = 200;
                           killedType = 132;
                           launchOnKill = 1;
                           enemies[idx + 4]++;
                           enemies[idx + 0]--;
                           if (autoFire != 0) {
                              canShoot = 1;
                           }
                        } else if (enemyType >= 133 && enemyType <= 134) {
                           // Types 133 and 134 swap images every nine frames and step 1 px left
                           // once per swap. They fall under gravity kept in [4], resting 16 px
                           // above the ground, and are removed at y 80.
                           touchReward = 10;
                           if (++enemies[idx + 3] > 8) {
                              enemies[idx + 3] = 0;
                              if (enemies[idx + 2] == 133) {
                                 enemies[idx + 2] = 134;
                              } else {
                                 enemies[idx + 2] = 133;
                              }
                           }

                           hitX = enemyX + 7;
                           hitY = enemyY + 7;
                           shotBoxX = enemyX;
                           shotBoxY = enemyY;
                           shotBoxWidth = 16;
                           shotReward = 20;
                           killedType = 135;
                           launchOnKill = 1;
                           this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                           if (autoFire != 0) {
                              canShoot = 1;
                           }

                           if (enemies[idx + 3] == 0) {
                              enemies[idx + 0]--;
                           }

                           enemies[idx + 1] += (enemies[idx + 4] += 2);
                           if (enemies[idx + 1] > ground[(enemies[idx + 0] + 7 + 32) / 4] - 16) {
                              enemies[idx + 1] = ground[(enemies[idx + 0] + 7 + 32) / 4] - 16;
                              enemies[idx + 4] = 0;
                           }

                           if (enemies[idx + 1] >= 80) {
                              enemies[idx + 0] = -127;
                           }
                        } else if (enemyType == 136) {
                           touchReward = 100;
                           // throws back a shot that was deflected earlier
                           if (++enemies[idx + 3] > 8 && bouncedShots > 0 && projectile[2] == 0 && (this.settings & 0x400) == 0) {
                              // Each throw spends one banked bounce and resets the delay counter.
                              // Thrown shots sink for 6 frames.
                              --bouncedShots;
                              projectile[0] = enemies[idx + 0];
                              projectile[1] = enemies[idx + 1];
                              projectile[2] = 138;
                              projectile[3] = 0;
                              projectile[4] = 6;
                              enemies[idx + 3] = 0;
                           }

                           hitX = enemyX + 7;
                           hitY = enemyY + 7;
                           this.drawImage(this.gfx, images[this.imageIndex[136]], enemyX - cameraX, enemyY);
                           shotBoxX = enemyX;
                           shotBoxY = enemyY;
                           shotBoxWidth = 16;
                           shotReward = 100;
                           killedType = 137;
                           launchOnKill = 1;
                           if (autoFire != 0) {
                              canShoot = 1;
                           }
                        } else if (enemyType >= 140 && enemyType < 144) {
                           // Types 140 to 143 stand on the ground and jump (speed -10, lifted 12
                           // px) when enemyX - playerX is below 48. In the air they move 2 px left
                           // unless that would put them inside the ground, and they draw type + 1
                           // while moving vertically. A first hit turns 140 or 141 into 142, and a
                           // second hit turns it into 144.
                           touchReward = 200;
                           if (enemies[idx + 1] < 80) {
                              if (ground[(enemies[idx + 0] + 7 + 32) / 4] - 16 <= enemies[idx + 1]) {
                                 enemies[idx + 4] = 0;
                                 enemies[idx + 1] = ground[(enemies[idx + 0] + 32 + 7) / 4] - 16;
                                 if (enemies[idx + 0] + 32 - this.playerX < 48) {
                                    enemies[idx + 4] = -10;
                                    enemies[idx + 1] -= 12;
                                 }
                              } else {
                                 enemies[idx + 0] -= 2;
                                 if (ground[(enemies[idx + 0] + 32 + 7) / 4] - 16 <= enemies[idx + 1]) {
                                    enemies[idx + 0] += 2;
                                 }

                                 enemies[idx + 1] += enemies[idx + 4];
                                 enemies[idx + 4] += 2;
                              }

                              hitX = enemies[idx + 0] + 32 + 7;
                              hitY = enemies[idx + 1] + 7;
                              if (enemies[idx + 1] < 80) {
                                 if (enemies[idx + 4] == 0) {
                                    this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                                 } else {
                                    this.drawImage(this.gfx, images[this.imageIndex[enemyType + 1]], enemyX - cameraX, enemyY);
                                 }
                              }

                              shotBoxX = enemyX;
                              shotBoxY = enemyY;
                              shotBoxWidth = 16;
                              shotReward = 100;
                              if (enemyType <= 141) {
                                 killedType = 142;
                                 launchOnKill = 0;
                              } else {
                                 killedType = 144;
                                 launchOnKill = 1;
                              }

                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           }
                        } else if (enemyType != 145 && enemyType != 147) {
                           // Types 149 to 151 cycle three images every five frames and walk left 2
                           // px a frame.
                           if (enemyType >= 149 && enemyType <= 151) {
                              touchReward = 100;
                              if (++enemies[idx + 3] > 4) {
                                 enemies[idx + 3] = 0;
                                 enemies[idx + 2] = 149 + (enemies[idx + 2] - 149 + 1) % 3;
                              }

                              enemies[idx + 0] -= 2;
                              hitX = enemyX + 7 - 1;
                              hitY = enemyY + 7;
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                              shotBoxX = enemyX;
                              shotBoxY = enemyY;
                              shotBoxWidth = 16;
                              shotReward = 100;
                              killedType = 152;
                              launchOnKill = 1;
                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           } else if (enemyType >= 153 && enemyType <= 155) {
                              // Types 153 to 155 cycle their images every two frames and stay in
                              // place; a shot gives 10 points.
                              touchReward = 100;
                              if (++enemies[idx + 3] > 1) {
                                 enemies[idx + 3] = 0;
                                 enemies[idx + 2] = 153 + (enemies[idx + 2] - 153 + 1) % 3;
                              }

                              hitX = enemyX + 7 - 1;
                              hitY = enemyY + 7;
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                              shotBoxX = enemyX;
                              shotBoxY = enemyY;
                              shotBoxWidth = 16;
                              shotReward = 10;
                              killedType = 156;
                              launchOnKill = 1;
                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           } else if (enemyType >= 157 && enemyType <= 158) {
                              // Types 157 and 158 hang from a line drawn down from the top of the
                              // play area. They move between a top bound in [3] and a bottom bound
                              // in [4], with the direction in [6] and the image counter in [5].
                              touchReward = 50;
                              if (++enemies[idx + 5] > 1) {
                                 enemies[idx + 5] = 0;
                                 enemies[idx + 2] = 157 + (enemies[idx + 2] - 157 + 1) % 2;
                              }

                              hitX = enemyX + 7;
                              hitY = enemyY + 7;
                              this.gfx.setColor(16777215);
                              this.drawFrame(this.gfx, enemyX + 7 - cameraX, 0, 0, enemyY + 3);
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                              shotBoxX = enemyX;
                              shotBoxY = enemyY;
                              shotBoxWidth = 16;
                              shotReward = 50;
                              killedType = 159;
                              launchOnKill = 1;
                              if (enemies[idx + 6] == 0) {
                                 enemies[idx + 1]++;
                              } else {
                                 enemies[idx + 1]--;
                              }

                              if (enemies[idx + 1] <= enemies[idx + 3]) {
                                 enemies[idx + 6] = 0;
                              }

                              if (enemies[idx + 1] >= enemies[idx + 4]) {
                                 enemies[idx + 6] = 1;
                              }

                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           } else if (enemyType >= 160 && enemyType <= 163) {
                              // Types 160 to 163 wait until they have scrolled 16 px or more past
                              // the left edge, then charge right 7 px a frame along the ground and
                              // leave at the right edge. They are 32 px wide and give 250 points,
                              // and 160 and 161 take two hits.
                              touchReward = 500;
                              if (enemies[idx + 4] == 0) {
                                 if (enemyX - cameraX <= -16) {
                                    enemies[idx + 4] = 1;
                                 }
                              } else {
                                 if (++enemies[idx + 3] > 2) {
                                    enemies[idx + 3] = 0;
                                    enemies[idx + 2] ^= 1;
                                 }

                                 hitX = enemyX + 7;
                                 hitY = enemyY + 7;
                                 this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                                 shotBoxX = enemyX;
                                 shotBoxY = enemyY;
                                 shotBoxWidth = 32;
                                 shotReward = 250;
                                 if (enemyType <= 161) {
                                    killedType = 162;
                                    launchOnKill = 0;
                                 } else {
                                    killedType = 164;
                                    launchOnKill = 1;
                                 }

                                 enemies[idx + 0] += 7;
                                 enemies[idx + 1] = ground[(enemies[idx + 0] + 7 + 32) / 4] - 15;
                                 if (enemies[idx + 0] + 32 - cameraX >= viewWidth) {
                                    enemies[idx + 0] = -128;
                                 }

                                 if (enemies[idx + 1] >= 80) {
                                    enemies[idx + 0] = -128;
                                 }

                                 if (autoFire != 0) {
                                    canShoot = 1;
                                 }
                              }
                           } else if (enemyType >= 165 && enemyType <= 166) {
                              // Types 165 and 166 bob by ±8 px (32767 / 4096) and move down and
                              // left until y 64. They move every frame unless [4] is exactly 1, in
                              // which case they wait until enemyX - playerX is below 64.
                              touchReward = 50;
                              int waveY = enemyY + this.sineTable[enemies[idx + 4] % 32] / 4096;
                              if (++enemies[idx + 3] > 2) {
                                 enemies[idx + 3] = 0;
                                 enemies[idx + 2] = 165 + (enemies[idx + 2] - 165 + 1) % 2;
                              }

                              hitX = enemyX + 7;
                              hitY = waveY + 7;
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, waveY);
                              shotBoxX = enemyX;
                              shotBoxY = waveY;
                              shotBoxWidth = 16;
                              shotReward = 50;
                              killedType = 167;
                              launchOnKill = 1;
                              if (enemies[idx + 4] != 1 || enemies[idx + 0] + 32 - this.playerX < 64) {
                                 enemies[idx + 4]++;
                                 enemies[idx + 0]--;
                                 enemies[idx + 1]++;
                                 if (enemies[idx + 1] > 64) {
                                    enemies[idx + 1] = 64;
                                 }
                              }

                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           } else if (enemyType == 168) {
                              // Type 168 hops along: x moves by [3] each frame, and y moves by a
                              // velocity in [6] that gains 2 a frame. The velocity is reset to [4]
                              // whenever the enemy is at y 80 or lower, so it leaps back up.
                              touchReward = 100;
                              enemies[idx + 6] += 2;
                              enemies[idx + 0] += enemies[idx + 3];
                              enemies[idx + 1] += enemies[idx + 6];
                              hitX = enemyX + 7;
                              hitY = enemyY + 15;
                              if (enemies[idx + 1] >= 80) {
                                 enemies[idx + 6] = enemies[idx + 4];
                              } else {
                                 this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemies[idx + 0] + 32 - cameraX, enemies[idx + 1]);
                              }

                              shotBoxX = enemyX;
                              shotBoxY = enemyY;
                              shotBoxWidth = 32;
                              shotReward = 100;
                              killedType = 169;
                              launchOnKill = 1;
                              if (autoFire != 0) {
                                 canShoot = 1;
                              }
                           } else if (enemyType >= 170 && enemyType < 178) {
                              // stage boss; its hit points are kept in enemies[3]
                              if (stageClear != 0) {
                                 // Defeat sequence: the boss drops with gravity and a growing
                                 // sideways shake until y 72. Then 80 frames each add 100 points,
                                 // 8000 in all, and at frame 90 the iris is released (irisSize 0)
                                 // with the clear jingle.
                                 if (enemies[idx + 1] < 72) {
                                    this.drawImage(this.gfx, images[this.imageIndex[enemyType + 1]], enemyX - cameraX + enemies[idx + 5], enemies[idx + 1]);
                                    this.drawImage(this.gfx, images[this.imageIndex[180]], enemyX - cameraX, 26);
                                    enemies[idx + 1] += enemies[idx + 3];
                                    enemies[idx + 3] += 2;
                                    enemies[idx + 5]++;
                                    irisSize = -1;
                                    if (enemies[idx + 1] >= 72) {
                                       enemies[idx + 3] = 0;
                                       enemies[idx + 4] = 0;
                                       enemies[idx + 5] = 0;
                                       enemies[idx + 6] = 0;
                                    }
                                 } else {
                                    if (enemies[idx + 4] < 80) {
                                       this.score += 100;
                                       if ((enemies[idx + 3] & enemies[idx + 3] / 10) == 0) {
                                          this.drawImage(this.gfx, images[this.imageIndex[180]], enemyX - cameraX, 26);
                                       }
                                    }

                                    enemies[idx + 3]++;
                                    enemies[idx + 4]++;
                                    if (enemies[idx + 4] == 90) {
                                       irisSize = 0;
                                       this.playTrack(1);
                                    }
                                 }
                              } else {
                                 // Movement: [4] counts 0 to 7, and the boss steps 4 px in
                                 // direction [5] each time [4] / 4 changes, every 4 frames. It
                                 // turns around at lastColumn - 4 and lastColumn - 2 columns. At
                                 // the right end it fires a boss shot when the projectile slot is
                                 // free and then holds still for 10 frames through [7].
                                 if (enemies[idx + 7] == 0) {
                                    int step = enemies[idx + 4] / 4;
                                    enemies[idx + 4] = enemies[idx + 4] + 1 & 7;
                                    if (step != enemies[idx + 4] / 4) {
                                       enemyX += enemies[idx + 5] * 4;
                                       if (enemyX <= (lastColumn - 4) * 16) {
                                          enemies[idx + 5] = 1;
                                       }

                                       if (enemyX >= (lastColumn - 2) * 16) {
                                          enemies[idx + 5] = -1;
                                          if (projectile[2] == 0) {
                                             enemies[idx + 7] = 10;
                                             projectile[0] = enemies[idx + 0] - 8;
                                             projectile[1] = enemies[idx + 1] + 20;
                                             projectile[2] = 181;
                                             projectile[3] = 0;
                                             projectile[4] = 8;
                                          }
                                       }

                                       enemies[idx + 0] = enemyX - 32;
                                    }
                                 } else {
                                    enemies[idx + 7]--;
                                 }

                                 // Touching the boss while it has hit points left is fatal (energy
                                 // -1). enemies[3] is this record's hit points because the boss is
                                 // always the first record.
                                 if (enemies[3] > 0 && this.playerX + 7 >= enemyX && this.playerX + 7 <= enemyX + 24
                                       && this.playerY + 16 >= 24) {
                                    energy = -1;
                                 }

                                 // Shots count only while the boss is not flashing ([6] is 0). A
                                 // shot inside its 24-px span hits between y 18 and 38, which
                                 // starts 16 flash frames and removes one hit point. Elsewhere in
                                 // the span, level-1 shots bounce and level-2 shots burst.
                                 if (enemies[idx + 6] == 0) {
                                    for (int shot = 0; shot < 12; shot += 6) {
                                       if (shots[shot + 4] == 1 || shots[shot + 4] == 2) {
                                          if (shots[shot + 0] + 7 >= enemyX && shots[shot + 0] + 7 <= enemyX + 24) {
                                             if (shots[shot + 1] + 7 >= 18 && shots[shot + 1] + 7 <= 38) {
                                                enemies[idx + 6] = 16;
                                                enemies[idx + 4] = 0;
                                                enemies[3]--;
                                                shots[shot + 4] = 0;
                                                shots[shot + 5] = 0;
                                                this.playTrack(8);
                                             } else {
                                                if (shots[shot + 4] == 1) {
                                                   shots[shot + 4] = 4;
                                                   shots[shot + 2] = -shots[shot + 2] / 2;
                                                   this.playTrack(11);
                                                } else {
                                                   shots[shot + 4] = 3;
                                                }

                                                shots[shot + 5] = 0;
                                                this.playTrack(8);
                                             }
                                          }

                                          // At 0 hit points the stage is cleared. The boss starts
                                          // falling from y 26 at speed -10, the iris is held at -1
                                          // and the player walks right. Beating the world 3 boss
                                          // also unlocks the alternate skin and lob shots.
                                          if (enemies[3] <= 0) {
                                             System.gc();
                                             enemies[idx + 1] = 26;
                                             enemies[idx + 3] = -10;
                                             enemies[idx + 4] = 0;
                                             enemies[idx + 5] = 0;
                                             stageClear = 1;
                                             irisSize = -1;
                                             speedX = 4;
                                             facing = 1;
                                             if (world == 3) {
                                                this.altSkin = true;
                                                this.lobShots = true;
                                             }
                                          }
                                       }
                                    }
                                 } else {
                                    enemies[idx + 6]--;
                                 }

                                 if (enemies[idx + 6] > 0) {
                                    this.drawImage(this.gfx, images[this.imageIndex[enemyType + 1]], enemyX - cameraX, 18);
                                 } else {
                                    this.drawImage(this.gfx, images[this.imageIndex[enemyType + 0]], enemyX - cameraX, 18);
                                 }

                                 if (enemies[idx + 7] == 0) {
                                    this.drawImage(this.gfx, images[this.imageIndex[178 + enemies[idx + 4] / 4]], enemyX - cameraX, 26);
                                 } else {
                                    this.drawImage(this.gfx, images[this.imageIndex[180]], enemyX - cameraX, 26);
                                 }

                                 if (autoFire != 0) {
                                    canShoot = 1;
                                 }
                              }
                           } else if (enemyType != 200 && enemyType != 204 && enemyType != 214) {
                              // Types 215 to 217 show a burst at y 26 and vanish. Every other
                              // type, including defeated forms, moves by velocity [3] under
                              // gravity until y 80 and is then removed.
                              if (enemyType >= 215 && enemyType <= 217) {
                                 this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, 26);
                                 if (++enemies[idx + 2] > 217) {
                                    enemies[idx + 0] = -127;
                                 }
                              } else if (enemies[idx + 1] < 80) {
                                 this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                                 enemies[idx + 1] += enemies[idx + 3];
                                 enemies[idx + 3] += 2;
                              } else {
                                 enemies[idx + 0] = -128;
                              }
                           } else if (enemyY < 80) {
                              // Pickups 200, 204 and 214 stand still and only offer a touch point.
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                              hitX = enemyX + 7;
                              hitY = enemyY + 7;
                           }
                        } else {
                           // Types 145 and 147 bounce: gravity acts on [6], which is reset to [3]
                           // each frame they are at y 80 or lower. Type 145 takes two hits,
                           // becoming 147 and then 148.
                           touchReward = 200;
                           enemies[idx + 6] += 2;
                           enemies[idx + 1] += enemies[idx + 6];
                           hitX = enemyX + 7;
                           hitY = enemyY + 7;
                           if (enemies[idx + 1] >= 80) {
                              enemies[idx + 6] = enemies[idx + 3];
                           } else {
                              this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemies[idx + 0] + 32 - cameraX, enemies[idx + 1]);
                           }

                           shotBoxX = enemyX;
                           shotBoxY = enemyY;
                           shotBoxWidth = 32;
                           shotReward = 100;
                           if (enemyType == 145) {
                              killedType = 147;
                              launchOnKill = 0;
                           } else {
                              killedType = 148;
                              launchOnKill = 1;
                           }

                           if (autoFire != 0) {
                              canShoot = 1;
                           }
                        }
                     } else if (enemyY < 80) {
                        // Types 111 and 112 are crates. A flying shot breaks them, and a touch
                        // kicks them with the player's speed and an upward speed of 6; a kicked
                        // crate breaks when it lands. 111 breaks into 112. 112 breaks into 200
                        // when the player has no gun, otherwise into 204, 214, helper 210 or
                        // helper 212 for [3] values 1 to 4, and into nothing for other values.
                        int broken = 0;
                        this.drawImage(this.gfx, images[this.imageIndex[enemyType]], enemyX - cameraX, enemyY);
                        hitX = enemyX + 7;
                        hitY = enemyY + 7;

                        for (int shot = 0; shot < 12; shot += 6) {
                           if ((shots[shot + 4] == 1 || shots[shot + 4] == 2) && shots[shot + 0] + 7 >= enemyX
                                 && shots[shot + 0] + 7 <= enemyX + 16 && shots[shot + 1] + 7 >= enemyY
                                 && shots[shot + 1] + 7 <= enemyY + 16) {
                              shots[shot + 4] = 3;
                              shots[shot + 5] = 0;
                              this.playTrack(12);
                              broken = 1;
                           }
                        }

                        if (enemies[idx + 6] != 0) {
                           hitX = -1;
                           enemies[idx + 0] += enemies[idx + 4];
                           enemies[idx + 1] += enemies[idx + 5];
                           enemies[idx + 5] += 2;
                           if (enemies[idx + 1] > ground[(enemies[idx + 0] + 7 + 32) / 4] - 16) {
                              broken = 1;
                              enemies[idx + 1] = ground[(enemies[idx + 0] + 7 + 32) / 4] - 16;
                           }
                        }

                        if (broken != 0) {
                           if (enemyType == 111) {
                              enemies[idx + 2] = 112;
                           } else if (this.weaponLevel == 0) {
                              enemies[idx + 2] = 200;
                           } else if (enemies[idx + 3] == 1) {
                              enemies[idx + 2] = 204;
                           } else if (enemies[idx + 3] == 2) {
                              enemies[idx + 2] = 214;
                           } else if (enemies[idx + 3] == 3) {
                              this.helper[0] = enemies[idx + 0];
                              this.helper[1] = enemies[idx + 1];
                              this.helper[2] = 210;
                              this.helper[3] = 0;
                              enemies[idx + 0] = -127;
                           } else if (enemies[idx + 3] == 4) {
                              this.helper[0] = enemies[idx + 0];
                              this.helper[1] = enemies[idx + 1];
                              this.helper[2] = 212;
                              this.helper[3] = 0;
                              enemies[idx + 0] = -127;
                           } else {
                              enemies[idx + 0] = -128;
                           }
                        }

                        if (autoFire != 0) {
                           canShoot = 1;
                        }
                     }

                     // Shared shot test: a flying shot whose centre point is inside the shot box
                     // scores the reward and turns the enemy into its defeated type, and the shot
                     // bursts. With launchOnKill, the enemy also gets an upward speed of 6 in [3],
                     // so it rises 6, 4 and 2 px and then falls out.
                     if (shotBoxX >= 0 && shotBoxY >= 0) {
                        for (int shot = 0; shot < 12; shot += 6) {
                           if ((shots[shot + 4] == 1 || shots[shot + 4] == 2) && shots[shot + 0] + 7 >= shotBoxX
                                 && shots[shot + 0] + 7 <= shotBoxX + shotBoxWidth && shots[shot + 1] + 7 >= shotBoxY
                                 && shots[shot + 1] + 7 <= shotBoxY + 16) {
                              this.score += shotReward;
                              enemies[idx + 2] = killedType;
                              if (launchOnKill != 0) {
                                 enemies[idx + 3] = -6;
                              }

                              shots[shot + 4] = 3;
                              shots[shot + 5] = 0;
                              this.playTrack(8);
                           }
                        }
                     }

                     // Shared touch test: the player's centre x within ±6 px of hitX, and the span
                     // from playerY + 8 to + 24 reaching hitY ±6.
                     if (hitX >= 0 && hitY >= 0 && this.playerX + 7 >= hitX - 6 && this.playerX + 7 <= hitX + 6
                           && this.playerY + 24 >= hitY - 6 && this.playerY + 8 <= hitY + 6) {
                        System.gc();
                        if (enemyType != 111 && enemyType != 112) {
                           // Pickups: 200 gives weapon level 1 without lowering level 2, 204 gives
                           // level 2, and 214 starts riding.
                           if (enemyType == 200) {
                              this.playTrack(10);
                              if (this.weaponLevel != 2) {
                                 this.weaponLevel = 1;
                              }

                              enemies[idx + 0] = -128;
                           } else if (enemyType == 204) {
                              this.playTrack(10);
                              this.weaponLevel = 2;
                              enemies[idx + 0] = -128;
                           } else if (enemyType == 214) {
                              this.playTrack(10);
                              this.riding = true;
                              enemies[idx + 0] = -128;
                           } else if (enemyType == 119) {
                              if (this.helper[2] == 210) {
                                 enemies[idx + 2] = 215;
                                 enemies[idx + 3] = 0;
                              } else if (this.riding) {
                                 this.riding = false;
                                 animFrame = 0;
                                 pose = 5;
                                 speedY = -10;
                                 speedX = facing * 4;
                                 this.playTrack(12);
                                 --energy;
                              } else if (dying == 0) {
                                 pose = 19;
                                 facing = 1;
                                 animFrame = 0;
                                 dying = 1;
                                 speedX = 0;
                                 speedY = -12;
                              }
                           } else if (this.helper[2] == 210) {
                              // Other enemies: helper 210 destroys them for touchReward points;
                              // riding costs the ride and 1 energy and bursts the enemy; otherwise
                              // the touch is fatal.
                              this.score += touchReward;
                              enemies[idx + 2] = 215;
                              enemies[idx + 3] = 0;
                           } else if (this.riding) {
                              this.riding = false;
                              animFrame = 0;
                              pose = 5;
                              speedY = -10;
                              speedX = facing * 4;
                              this.playTrack(12);
                              --energy;
                              enemies[idx + 2] = 215;
                              enemies[idx + 3] = 0;
                           } else {
                              energy = -1;
                           }
                        } else {
                           enemies[idx + 4] = speedX;
                           enemies[idx + 5] = -6;
                           enemies[idx + 6] = 1;
                        }
                     }

                     if (firstEnemy > idx) {
                        firstEnemy = idx;
                     }
                  }
               }

               if (firstEnemy < enemiesLength) {
                  enemyStart = firstEnemy;
               }

               // The projectile flies left 3 px a frame and sinks 1 px during its first [4]
               // frames. It alternates two images every 4 frames and ends 64 px past the left
               // edge. A ridden hit turns it into a burst.
               if (projectile[2] != 0) {
                  if (projectile[2] != 215) {
                     projectile[0] -= 3;
                     if (projectile[4] > 0) {
                        projectile[4]--;
                        projectile[1]++;
                     }

                     this.drawImage(this.gfx, images[this.imageIndex[projectile[2] + projectile[3] / 4]], projectile[0] + 32 - cameraX, projectile[1]);
                     projectile[3] = (projectile[3] + 1) % 8;
                     if (projectile[0] + 32 < cameraX - 64) {
                        projectile[2] = 0;
                     }

                     // The projectile x has no 32-px offset, hence playerX + 7 - 32.
                     if (dying == 0 && stageClear == 0 && this.playerX + 7 - 32 >= projectile[0] && this.playerX + 7 - 32 <= projectile[0] + 16
                           && this.playerY + 24 >= projectile[1] && this.playerY + 8 <= projectile[1] + 16) {
                        System.gc();
                        if (this.helper[2] == 210) {
                           projectile[2] = 0;
                        } else if (this.riding) {
                           this.riding = false;
                           animFrame = 0;
                           pose = 5;
                           speedY = -10;
                           speedX = facing * 4;
                           this.playTrack(12);
                           --energy;
                           projectile[2] = 215;
                           projectile[3] = 0;
                        } else {
                           energy = -1;
                        }
                     }
                  } else {
                     this.drawImage(this.gfx, images[this.imageIndex[215 + projectile[3]]], projectile[0] + 32 - cameraX, projectile[1]);
                     if (++projectile[3] > 2) {
                        projectile[2] = 0;
                     }
                  }
               }

               // The player, helper, shots and energy bar are drawn while play continues, and also
               // while the boss falls with irisSize at -1.
               if (stageClear == 0 || irisSize < 0) {
                  if (this.playerY + 32 < 96 && this.playerX - cameraX + 16 < viewWidth) {
                     if (this.riding) {
                        // Riding uses sprites skinBase + 6 to 7 facing right or + 8 to 9 facing
                        // left, changing every 4 frames.
                        animFrame = (animFrame + 1) % 8;
                        if (facing < 0) {
                           this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + 8 + animFrame / 4]], this.playerX - cameraX, this.playerY);
                        } else {
                           this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + 6 + animFrame / 4]], this.playerX - cameraX, this.playerY);
                        }
                     } else {
                        // Standing or walking steps animFrame by 2 modulo 12, which gives sprite
                        // offsets 0, 0, 1, 1, 2, 2. The shooting pose lasts 4 frames, and poses 5
                        // and above are single images. Facing left adds 10 to the sprite number.
                        if (pose == 0) {
                           animFrame = (animFrame + 2) % 12;
                        }

                        if (pose == 4 && ++animFrame > 3) {
                           pose = 0;
                        }

                        if (pose >= 5) {
                           animFrame = 0;
                        }

                        if (facing == 1) {
                           this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + 0 + pose + animFrame / 4]], this.playerX - cameraX, this.playerY);
                        } else {
                           this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + 10 + pose + animFrame / 4]], this.playerX - cameraX, this.playerY);
                        }
                     }
                  }

                  // The helper follows 16 px left of and 4 px above the player, moving 2 px per
                  // axis each frame, until its age reaches 200. It then flies up and left 5 px a
                  // frame and disappears above the top.
                  if (this.helper[2] != 0) {
                     if (!this.helperPaused) {
                        this.helper[3]++;
                     }

                     if (this.helper[3] >= 200) {
                        this.helper[0] -= 5;
                        this.helper[1] -= 5;
                        if (this.helper[1] < 0) {
                           this.helper[2] = 0;
                        } else {
                           this.drawImage(this.gfx, images[this.imageIndex[this.helper[2] + (this.helper[3] & 1)]], this.helper[0] + 32 - cameraX, this.helper[1]);
                        }
                     } else {
                        if (this.helper[0] + 32 < this.playerX - 16) {
                           this.helper[0] += 2;
                        }

                        if (this.helper[0] + 32 > this.playerX - 16) {
                           this.helper[0] -= 2;
                        }

                        if (this.helper[1] < this.playerY - 4) {
                           this.helper[1] += 2;
                        }

                        if (this.helper[1] > this.playerY - 4) {
                           this.helper[1] -= 2;
                        }

                        this.drawImage(this.gfx, images[this.imageIndex[this.helper[2] + (this.helper[3] & 1)]], this.helper[0] + 32 - cameraX, this.helper[1]);
                     }
                  }

                  // Shots move by their x speed and by half their y speed, and the y speed gains 1
                  // each frame, so a straight shot sinks slowly: y speeds 0, 1, 2, 3 move it 0, 0,
                  // 1, 1 px. A shot lasts while it is on screen, above y 80 and above the ground
                  // under it. States 1 and 4 cycle images 200 to 203, state 2 cycles 204 to 206,
                  // and state 3 shows 215 to 217 once and frees the slot.
                  for (int shot = 0; shot < 12; shot += 6) {
                     if (shots[shot + 4] != 0) {
                        shots[shot + 0] += shots[shot + 2];
                        shots[shot + 1] += shots[shot + 3] / 2;
                        shots[shot + 3]++;
                        if (shots[shot + 0] + 16 >= cameraX && shots[shot + 0] <= cameraX + viewWidth && shots[shot + 1] < 80
                              && ground[(shots[shot + 0] + 8) / 4] >= shots[shot + 1] + 8) {
                           if (shots[shot + 4] == 1) {
                              shots[shot + 5] = shots[shot + 5] + 1 & 3;
                              this.drawImage(this.gfx, images[this.imageIndex[200 + shots[shot + 5]]], shots[shot + 0] - cameraX, shots[shot + 1]);
                           } else if (shots[shot + 4] == 2) {
                              shots[shot + 5] = (shots[shot + 5] + 1) % 3;
                              this.drawImage(this.gfx, images[this.imageIndex[204 + shots[shot + 5]]], shots[shot + 0] - cameraX, shots[shot + 1]);
                           } else if (shots[shot + 4] == 3) {
                              this.drawImage(this.gfx, images[this.imageIndex[215 + shots[shot + 5]]], shots[shot + 0] - cameraX, shots[shot + 1]);
                              if (++shots[shot + 5] >= 3) {
                                 shots[shot + 4] = 0;
                              }
                           } else if (shots[shot + 4] == 4) {
                              shots[shot + 5] = shots[shot + 5] + 1 & 3;
                              this.drawImage(this.gfx, images[this.imageIndex[200 + shots[shot + 5]]], shots[shot + 0] - cameraX, shots[shot + 1]);
                           }
                        } else {
                           shots[shot + 4] = 0;
                        }
                     }
                  }

                  // Eight energy cells 5 px apart from x 198: full (image 253) below energy and
                  // empty (image 254) from energy up.
                  for (int bar = 0; bar < 8; ++bar) {
                     if (bar < energy) {
                        this.drawImage(this.gfx, images[this.imageIndex[253]], viewWidth - 42 + bar * 5, 2);
                     } else {
                        this.drawImage(this.gfx, images[this.imageIndex[254]], viewWidth - 42 + bar * 5, 2);
                     }
                  }
               }

               this.translateOrigin(this.gfx, 0, 0);
               // Progress marker: the player's column scaled to the bar width. x 1056 is column
               // 66, and 224 × 66 / 132 = 112.
               int markerX = (viewWidth - 16) * (this.playerX / 16) / heights.length;
               this.gfx.setColor(0);
               this.fillArea(this.gfx, 0, this.topMargin + 96, 240, 262 - (this.topMargin + 96));
               this.drawImage(this.gfx, images[this.imageIndex[60]], 0, this.topMargin + 112);
               this.drawImage(this.gfx, images[this.imageIndex[64]], viewWidth - 16, this.topMargin + 112);
               this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase]], markerX, this.topMargin + 96);
               this.translateOrigin(this.gfx, 0, 0);
               // Soft keys are hidden during the iris. Otherwise they are put back once after
               // keyHandled was set, for example by the title card or a resume from pause.
               if (stageClear != 0 && irisSize >= 0) {
                  this.setSoftKey(0, null);
                  this.setSoftKey(1, null);
               } else if (this.keyHandled) {
                  System.gc();
                  this.setSoftKey(1, this.texts.get("softkey.pause"));
                  this.setSoftKey(0, this.texts.get("softkey.title"));
               }

               // Top HUD: the life icon and count on the left, then world and level built right to
               // left from x 230. Each image is placed its own width plus a gap to the left of the
               // previous one.
               int hudOffset = 90;
               this.gfx.setColor(0, 0, 0);
               this.fillArea(this.gfx, 0, 0, 240, this.topMargin);
               this.translateOrigin(this.gfx, 0, 0);
               if (this.altSkin) {
                  this.drawImage(this.gfx, images[this.imageIndex[223]], 5, 95 - hudOffset);
               } else {
                  this.drawImage(this.gfx, images[this.imageIndex[222]], 5, 95 - hudOffset);
               }

               this.drawImage(this.gfx, images[this.imageIndex[250]], 25, 95 - hudOffset);
               this.drawImage(this.gfx, images[this.imageIndex[240 + this.lives]], 32, 95 - hudOffset);
               int levelX = 230 - images[this.imageIndex[241 + level]].getWidth();
               this.drawImage(this.gfx, images[this.imageIndex[241 + level]], levelX - 5, 95 - hudOffset);
               int dashX = levelX - (images[this.imageIndex[226]].getWidth() + 5);
               this.drawImage(this.gfx, images[this.imageIndex[226]], dashX - 5, 95 - hudOffset);
               int worldX;
               if (extraWorld == 0) {
                  worldX = dashX - (images[this.imageIndex[241 + world]].getWidth() + 5);
                  this.drawImage(this.gfx, images[this.imageIndex[241 + world]], worldX - 5, 95 - hudOffset);
               } else {
                  worldX = dashX - (images[this.imageIndex[250]].getWidth() + 5);
                  this.drawImage(this.gfx, images[this.imageIndex[250]], worldX - 5, 95 - hudOffset);
               }

               int labelX = worldX - (images[this.imageIndex[224]].getWidth() + 3);
               this.drawImage(this.gfx, images[this.imageIndex[224]], labelX - 5, 95 - hudOffset);
               this.translateOrigin(this.gfx, 0, 0);
               if (autoFire != 0) {
                  this.drawImage(this.gfx, images[this.imageIndex[229]], 5, 111 - hudOffset);
               } else {
                  this.drawImage(this.gfx, images[this.imageIndex[228]], 5, 111 - hudOffset);
               }

               this.translateOrigin(this.gfx, 0, 0);
               // The score is drawn as eight digits right to left from x 235, 7 px apart.
               this.drawImage(this.gfx, images[this.imageIndex[225]], 185 - images[this.imageIndex[225]].getWidth() - 15, 107 - hudOffset);
               int digitX = 130;

               for (int divisor = 1; divisor <= 10000000; divisor *= 10) {
                  this.drawImage(this.gfx, images[this.imageIndex[240 + this.score / divisor % 10]], 105 + digitX, 107 - hudOffset);
                  digitX -= 7;
               }

               this.translateOrigin(this.gfx, 0, 0);
               if (stageClear != 0 && irisSize >= 0) {
                  // closing iris around the player after the stage is cleared
                  this.bannerEnabled = false;
                  this.gfx.setColor(3342489);

                  for (int band = 0; band < 16; ++band) {
                     // Each of 16 horizontal bands is filled outside a half width of sine[band] ×
                     // remaining / 65536, widest in band 8: with remaining at 256 that is 32767 ×
                     // 256 / 65536 = 127 px. The areas above and below the circle are filled
                     // completely.
                     int halfWidth = this.sineTable[band] * irisRemaining / 65536;
                     int left = this.playerX + 7 - cameraX - halfWidth;
                     int right = this.playerX + 7 - cameraX + halfWidth;
                     int top = this.playerY + 16 - irisRemaining / 2 + (band + 0) * irisRemaining / 16;
                     int bottom = this.playerY + 16 - irisRemaining / 2 + (band + 1) * irisRemaining / 16;
                     if (top < 0) {
                        top = 0;
                     }

                     if (bottom < 0) {
                        bottom = 0;
                     }

                     if (bottom - top > 0) {
                        if (left > 0) {
                           this.fillArea(this.gfx, 0, top, left, bottom - top);
                        }

                        if (right < 240) {
                           this.fillArea(this.gfx, right, top, 240 - right, bottom - top);
                        }
                     }
                  }

                  if (this.playerY + 16 - irisRemaining / 2 > 0) {
                     this.fillArea(this.gfx, 0, 0, 240, this.playerY + 16 - irisRemaining / 2);
                  }

                  this.fillArea(this.gfx, 0, this.playerY + 16 + irisRemaining / 2, 240, 262 - (this.playerY + 16 - irisRemaining / 2));
                  irisSize += irisSize / 2 + 1;
                  // The player is drawn again over the fill so it stays visible inside the circle,
                  // shifted by topMargin since the origin is back at 0.
                  if (this.playerY + 32 < 96 && this.playerX - cameraX + 16 < viewWidth) {
                     if (this.riding) {
                        animFrame = (animFrame + 1) % 8;
                        this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + 6 + animFrame / 4]], this.playerX - cameraX, this.playerY + this.topMargin);
                     } else {
                        animFrame = (animFrame + 2) % 12;
                        this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + animFrame / 4]], this.playerX - cameraX, this.playerY + this.topMargin);
                     }
                  }
               }
            } else {
               // stage clear tally
               this.translateOrigin(this.gfx, 0, 0);
               int progress = tallyFrame;
               System.gc();
               if (progress > 16) {
                  progress = 16;
               }

               // The bonus is 500 per energy cell plus 50 per fruit, with 5000 more when every
               // fruit was taken, which includes a stage with no fruit. 6 cells and 10 of 10
               // fruits give 3000 + 500 + 5000 = 8500.
               int bonus = energy * 500 + fruitsCollected * 50;
               if (fruitsCollected == fruitsLength / 3) {
                  bonus += 5000;
               }

               this.gfx.setColor(3342489);
               this.fillArea(this.gfx, 0, 0, 240, 262);
               int runnerX;
               int runnerY;
               // On the boss level, the runner glides from the player's position to (16, 80) over
               // 16 frames; on other levels it stands at (16, 80).
               if (level == 3) {
                  runnerX = 16 * progress / 16 + (this.playerX - cameraX) * (16 - progress) / 16;
                  runnerY = 80 * progress / 16 + this.playerY * (16 - progress) / 16;
               } else {
                  runnerX = 16;
                  runnerY = 80;
               }

               int digitsRight = 134;
               animFrame = (animFrame + 2) % 12;
               this.drawImage(this.gfx, sprites[this.spriteIndex[skinBase + animFrame / 4]], runnerX, runnerY);
               this.drawImage(this.gfx, images[this.imageIndex[226]], 60, 101);
               this.drawImage(this.gfx, images[this.imageIndex[225]], 86, 101);
               int digitX = digitsRight + 9;

               for (int divisor = 1; divisor <= 10000000; divisor *= 10) {
                  // The bonus and the total count up over 16 frames as bonus × progress / 16.
                  this.drawImage(this.gfx, images[this.imageIndex[240 + bonus * progress / 16 / divisor % 10]], 15 + digitX, 102);
                  digitX -= 7;
               }

               this.drawImage(this.gfx, images[this.imageIndex[273]], 60, 116);
               this.drawImage(this.gfx, images[this.imageIndex[225]], 86, 116);
               digitX = digitsRight + 9;

               for (int divisor = 1; divisor <= 10000000; divisor *= 10) {
                  this.drawImage(this.gfx, images[this.imageIndex[240 + (this.score + bonus * progress / 16) / divisor % 10]], 15 + digitX, 117);
                  digitX -= 7;
               }

               // After 33 tally frames, the bonus is added to score and the stage ends as cleared.
               if (tallyFrame > 32) {
                  System.gc();
                  this.score += bonus;
                  return true;
               }

               ++tallyFrame;
            }

            // From the 80th counted frame on, while the banner is enabled and not finished, it is
            // shown and started on every frame. Once it finishes, it is hidden and the count
            // restarts.
            if (this.bannerEnabled) {
               if (!SponsorBanner.isFinished() && ++this.bannerTicks >= 80) {
                  SponsorBanner.show(this.gfx, SponsorBanner.messages[1][0], 30, 235, 120);
                  SponsorBanner.start();
                  SponsorBanner.setMode(1);
               }

               if (SponsorBanner.isFinished()) {
                  SponsorBanner.setEnabled(false);
                  this.bannerTicks = 0;
               }
            }

            this.keyHandled = false;
            this.flushScreen();
            // The life ends when the player falls below y 96, except while clearing without dying,
            // when the exit walk continues until the tally returns.
            if ((stageClear == 0 || dying != 0) && this.playerY + 32 >= 96) {
               System.gc();
               break;
            }
         }

         System.gc();
         // An aborted stage records the high score and returns false.
         if (this.stageAborted) {
            if (this.highScore < this.score) {
               this.highScore = this.score;
            }

            return false;
         }

         this.riding = false;
         this.weaponLevel = 0;
         // Losing a life removes riding and the gun. With no lives left, the game-over screen
         // appears, a new high score is marked with image 233, and the continue question follows.
         // With lives left, track 3 plays and the life restarts after a second.
         if (--this.lives < 0) {
            this.playTrack(4);
            this.translateOrigin(this.gfx, 0, this.topMargin);
            this.gfx.setColor(0);
            this.fillArea(this.gfx, 0, 96, viewWidth, 166);
            if (this.highScore < this.score) {
               this.drawImage(this.gfx, images[this.imageIndex[233]], 120 - images[this.imageIndex[233]].getWidth() / 2, 117);
               this.highScore = this.score;
            }

            this.gfx.setColor(16777215);
            this.drawText(this.gfx, SponsorBanner.messages[2][0], 120 - this.textFont.stringWidth(SponsorBanner.messages[2][0]) / 2, 40 + this.textHeight - 8);
            this.drawText(this.gfx, SponsorBanner.messages[2][1], 120 - this.textFont.stringWidth(SponsorBanner.messages[2][1]) / 2, 55 + this.textHeight);
            this.setSoftKey(0, "\u662f");
            this.setSoftKey(1, "\u5426");
            this.flushScreen();

            // Yes opens the continue fee page for feeId 0003, then refills lives from the setting
            // and restarts the life. No returns false.
            while (this.continueOffered) {
               int[] keys = this.readKeys();
               if (keys[4] == 1 && this.continueAvailable) {
                  this.continueAvailable = false;
                  SponsorBanner.reportEvent((byte) 2);
                  this.feeId = "0003";
                  this.feeIndex = 3;
                  this.priceText = SmsFeeApi.c(this.feeIndex);
                  this.showTextPage(this.gfx, new String[]{"\u6e38\u620f\u7ed3\u675f,\u662f\u5426\u7eed\u5173?",
                        "\u6309\u786e\u5b9a\u53ef\u62e5\u67092\u547d\u7ee7\u7eed",
                        "\u672c\u6b21\u6e38\u620f. \u8d2d\u4e70" + this.priceText + "\u5143",
                        "\u4e2d\u9014\u53d6\u6d88\u65e0\u6548, \u65e0\u5176\u4ed6\u8d39\u7528."}, 1);
                  if (this.sendStatus == 0) {
                     this.midlet.a(0);
                  } else {
                     this.midlet.b(1);
                  }

                  this.lives = (this.settings & 0xf) - 1;
                  this.continueOffered = false;
                  this.resetInput();
                  break;
               }

               if (keys[5] == 1 && this.continueAvailable) {
                  return false;
               }

               this.flushScreen();
               this.sleep(100);
            }
         } else {
            this.playTrack(3);
            this.sleep(1000);
         }
      }
   }

   /**
    * Turns column heights into tile numbers and a ground profile with one entry per 4 px. Heights
    * of 96 or more are pits whose ground is set to 127, below the play area. From column 2 on,
    * each column picks a tile shape from its quarter's base tile. A step of 4 or more takes base +
    * 4 or + 3 and spans three columns with a ramp in ground. A band change next to it takes base +
    * 0 or + 2, and anything else takes base + 1; these cover two columns. A shape missing from
    * imageIndex falls back to the base tile.
    */
   public void buildLevelMap(Image[] images, byte[] tiles, byte[] ground, byte[] heights, byte[] palette) {
      for (int i = 0; i < tiles.length; ++i) {
         tiles[i] = -1;
      }

      for (int i = 0; i < ground.length; ++i) {
         ground[i] = heights[i / 4];
         if (ground[i] >= 96) {
            ground[i] = 127;
         }
      }

      tiles[0] = 1;
      int column = 2;

      while (column < tiles.length) {
         // The quarter is (column - 2) / 32, masked to 0 to 3, and its base tile is palette byte 4
         // × quarter.
         byte base = palette[((column - 2) / 32 & 3) * 4 + 0];
         if (heights[column] >= 96) {
            ++column;
            continue;
         }

         if (column + 2 >= tiles.length) {
            tiles[column] = (byte) (1 + base);
            if (this.imageIndex[tiles[column]] == -1) {
               tiles[column] = base;
            }

            column += 2;
            continue;
         }

         if (heights[column + 1] - heights[column] >= 4) {
            tiles[column] = (byte) (4 + base);
            if (this.imageIndex[tiles[column]] == -1) {
               tiles[column] = base;
            }

            for (int i = 0; i < 12; ++i) {
               // Ramp of 12 ground entries over 16 px: height 48 gives 48, 49, 50, 52, 53, 54, 56,
               // 57, 58, 60, 61, 62.
               ground[i + column * 4] = (byte) (heights[column] + i * 16 / 12);
            }

            column += 3;
            continue;
         }

         if (heights[column] - heights[column + 1] >= 4) {
            tiles[column] = (byte) (3 + base);
            if (this.imageIndex[tiles[column]] == -1) {
               tiles[column] = base;
            }

            for (int i = 0; i < 12; ++i) {
               ground[i + column * 4] = (byte) (heights[column] - i * 16 / 12);
            }

            column += 3;
            continue;
         }

         // If the previous column's 16-px band value is greater than this one's, this column takes
         // base + 0. A band increase between the next two columns takes base + 2.
         if (heights[column - 1] / 16 > heights[column] / 16) {
            tiles[column] = (byte) (0 + base);
            if (this.imageIndex[tiles[column]] == -1) {
               tiles[column] = base;
            }

            column += 2;
            continue;
         }

         if (heights[column + 2] / 16 > heights[column + 1] / 16) {
            tiles[column] = (byte) (2 + base);
            if (this.imageIndex[tiles[column]] == -1) {
               tiles[column] = base;
            }

            column += 2;
            continue;
         }

         tiles[column] = (byte) (1 + base);
         if (this.imageIndex[tiles[column]] == -1) {
            tiles[column] = base;
         }

         column += 2;
      }

   }

   /**
    * Copies types 105 to 110 as x, y, type triples. Counting first sizes the result exactly, and
    * with no matches the result has length zero.
    */
   public int[] extractFruits(int[] objects) {
      int count = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] >= 105 && objects[i + 2] < 111) {
            ++count;
         }
      }

      int[] result = new int[count * 3];
      int pos = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] >= 105 && objects[i + 2] < 111) {
            result[pos * 3 + 0] = objects[i + 0];
            result[pos * 3 + 1] = objects[i + 1];
            result[pos * 3 + 2] = objects[i + 2];
            ++pos;
         }
      }

      return result;
   }

   /**
    * Copies types 1 to 92 as x, y and image number triples; type 0 is left out.
    */
   public int[] extractDecor(int[] objects) {
      int count = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] > 0 && objects[i + 2] < 93) {
            ++count;
         }
      }

      int[] result = new int[3 * count];
      int pos = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] > 0 && objects[i + 2] < 93) {
            result[pos * 3 + 0] = objects[i + 0];
            result[pos * 3 + 1] = objects[i + 1];
            result[pos * 3 + 2] = objects[i + 2];
            ++pos;
         }
      }

      return result;
   }

   /**
    * Copies types 100 to 104 as 8-int records: the six map values plus two more slots, with [7]
    * holding the velocity.
    */
   public int[] extractPlatforms(int[] objects) {
      int count = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] >= 100 && objects[i + 2] < 105) {
            ++count;
         }
      }

      int[] result = new int[8 * count];
      int pos = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] >= 100 && objects[i + 2] < 105) {
            result[pos * 8 + 0] = objects[i + 0];
            result[pos * 8 + 1] = objects[i + 1];
            result[pos * 8 + 2] = objects[i + 2];
            result[pos * 8 + 3] = objects[i + 3];
            result[pos * 8 + 4] = objects[i + 4];
            result[pos * 8 + 5] = objects[i + 5];
            // A platform with a range is made absolute. Motion 0 becomes vertical around y, and
            // motion 1 stays horizontal around x. For example, y = 40 with range -16..16 becomes
            // 24..56. Movement starts in the + direction.
            if (result[pos * 8 + 4] != 0 || result[pos * 8 + 5] != 0) {
               if (result[pos * 8 + 3] == 0) {
                  result[pos * 8 + 3] = 2;
                  result[pos * 8 + 4] += result[pos * 8 + 1];
                  result[pos * 8 + 5] += result[pos * 8 + 1];
               } else if (result[pos * 8 + 3] == 1) {
                  result[pos * 8 + 3] = 1;
                  result[pos * 8 + 4] += result[pos * 8 + 0];
                  result[pos * 8 + 5] += result[pos * 8 + 0];
               }

               result[pos * 8 + 7] = 1;
            }

            ++pos;
         }
      }

      return result;
   }

   /**
    * Copies type 111 and types 119 to 169. Types 112, 120, the boss types and the pickup types are
    * not taken from the map.
    */
   public int[] extractEnemies(int[] objects) {
      int count = 0;

      for (int i = 0; i < objects.length; i += 6) {
         // Enemy records are widened from 6 to 8 ints; [6] and [7] start at 0 for per-enemy
         // state.
         if (objects[i + 2] == 111 || objects[i + 2] >= 119 && objects[i + 2] < 170) {
            ++count;
         }
      }

      int[] result = new int[8 * count];
      int pos = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] == 111 || objects[i + 2] >= 119 && objects[i + 2] < 170) {
            result[pos * 8 + 0] = objects[i + 0];
            result[pos * 8 + 1] = objects[i + 1];
            result[pos * 8 + 2] = objects[i + 2];
            result[pos * 8 + 3] = objects[i + 3];
            result[pos * 8 + 4] = objects[i + 4];
            result[pos * 8 + 5] = objects[i + 5];
            ++pos;
         }
      }

      return result;
   }

   /**
    * Copies type 115 as x and y, with state [2] starting at 0, ready.
    */
   public int[] extractSprings(int[] objects) {
      int count = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] == 115) {
            ++count;
         }
      }

      int[] result = new int[3 * count];
      int pos = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if (objects[i + 2] == 115) {
            result[pos * 3 + 0] = objects[i + 0];
            result[pos * 3 + 1] = objects[i + 1];
            ++pos;
         }
      }

      return result;
   }

   /**
    * Keeps types 113, 114 and 117. It drops 117 when bit 0x100 is set and drops 113 and 114 when
    * bit 0x200 is set. Counter [3] starts at 0.
    */
   public int[] extractItems(int[] objects) {
      int count = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if ((objects[i + 2] == 113 || objects[i + 2] == 114 || objects[i + 2] == 117) && (objects[i + 2] != 117 || (this.settings & 0x100) == 0)
               && (objects[i + 2] > 114 || (this.settings & 0x200) == 0)) {
            ++count;
         }
      }

      int[] result = new int[4 * count];
      int pos = 0;

      for (int i = 0; i < objects.length; i += 6) {
         if ((objects[i + 2] == 113 || objects[i + 2] == 114 || objects[i + 2] == 117) && (objects[i + 2] != 117 || (this.settings & 0x100) == 0)
               && (objects[i + 2] > 114 || (this.settings & 0x200) == 0)) {
            result[pos * 4 + 0] = objects[i + 0];
            result[pos * 4 + 1] = objects[i + 1];
            result[pos * 4 + 2] = objects[i + 2];
            ++pos;
         }
      }

      return result;
   }

   /**
    * Entry from the MIDlet. It clears the screen, reads the record, fixes language to cn and loads
    * the title, logo and texts. It then loads both image archives while moving the splash bar,
    * starts the tick thread and enters runGameLoop. Any throwable from these steps ends here with
    * a stack trace.
    */
   public void startApp(MIDlet owner) {
      try {
         this.gfx = this.getGraphics();
         this.gfx.setColor(0);
         this.fillArea(this.gfx, 0, 0, 240, 262);
         this.loadRecord();

         try {
            this.language = "cn";
            this.titleImage = this.language.equals("cn") ? Image.createImage("/t_cn.png") : Image.createImage("/t_en.png");
            this.logoImage = Image.createImage("/hudsonsoft.png");
            this.drawSplash();
            this.texts = new TextResources(owner, "/text__" + this.language + ".txt");
         } catch (Exception e) {
         }

         this.drawSplash();
         // Sprites load before the indexed images, and both loaders move the splash bar for each
         // image.
         Image[] sprites = this.loadImages("/img2.dat");
         Image[] images = this.loadIndexedImages("/img.dat", sprites);
         this.startTickThread();
         this.repaint();
         this.serviceRepaints();
         this.runGameLoop(images, sprites);
         this.saveScore();
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * Banks score / 140 as bean points and clears score: 14000 gives 100, and anything below 140
    * gives 0.
    */
   public void saveScore() {
      this.addBeanPoints(this.score / 140);
      this.score = 0;
   }

   /**
    * Reads record 1 of the "adventure" store when the store holds any record: an int high score,
    * then a boolean trial flag. Any failure keeps the defaults.
    */
   public void loadRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("adventure", true);
         if (store.getNextRecordID() != 1) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.highScore = stream.readInt();
            this.trialEnabled = stream.readBoolean();
            stream.close();
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * The thread raises tick after each 1-ms sleep and yield until tickerRunning is false, then
    * sets tickerStopped.
    */
   public void startTickThread() {
      (new Thread() {
         public void run() {
            while (tickerRunning) {
               ++tick;

               try {
                  AdventureCanvas.this.sleep(1);
               } catch (Exception e) {
               }
            }

            tickerStopped = true;
         }
      }).start();
   }

   /**
    * Stops the tick thread and waits in 10-ms steps until it has exited.
    */
   public void stopThread() {
      this.tickerRunning = false;

      while (!this.tickerStopped) {
         try {
            this.sleep(10);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Archive layout: an int count, then for each image an int length and that many bytes, decoded
    * by Image.createImage. The .index file holds exactly 45 pairs of shorts, a logical number
    * followed by a slot, for spriteIndex; other entries stay -1. Any failure prints a stack trace
    * and returns null.
    */
   public Image[] loadImages(String path) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         Image[] result = new Image[stream.readInt()];

         for (int i = 0; i < result.length; ++i) {
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            result[i] = Image.createImage(data, 0, data.length);
            this.drawSplash();
         }

         stream.close();
         DataInputStream indexStream = new DataInputStream(this.getClass().getResourceAsStream(path + ".index"));
         this.spriteIndex = new int[60];

         for (int i = 0; i < this.spriteIndex.length; ++i) {
            this.spriteIndex[i] = -1;
         }

         for (int i = 0; i < 45; ++i) {
            this.spriteIndex[indexStream.readShort()] = indexStream.readShort();
         }

         indexStream.close();
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Same layout as loadImages, but zero-length entries are left null, and the index file holds
    * one pair per image for the 274-entry imageIndex.
    */
   public Image[] loadIndexedImages(String path, Image[] sprites) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         Image[] result = new Image[stream.readInt()];

         for (int i = 0; i < result.length; ++i) {
            byte[] data = new byte[stream.readInt()];
            if (data.length > 0) {
               stream.readFully(data);
               result[i] = Image.createImage(data, 0, data.length);
               this.drawSplash();
            }
         }

         stream.close();
         DataInputStream indexStream = new DataInputStream(this.getClass().getResourceAsStream(path + ".index"));
         this.imageIndex = new int[274];

         for (int i = 0; i < this.imageIndex.length; ++i) {
            this.imageIndex[i] = -1;
         }

         for (int i = 0; i < result.length; ++i) {
            this.imageIndex[indexStream.readShort()] = indexStream.readShort();
         }

         indexStream.close();
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Redraws the splash screen with a 90-px loading bar. Progress advances one step per 5 calls
    * and is capped at 45, so the fill width of 2 × progress never passes the frame: with 100
    * earlier calls the fill is 40 px.
    */
   public void drawSplash() {
      this.gfx.setColor(0);
      this.fillArea(this.gfx, 0, 0, 240, 262);
      this.drawImage(this.gfx, this.logoImage, 120 - this.logoImage.getWidth() / 2, (262 - this.titleImage.getHeight()) / 2 + this.titleImage.getHeight() + 10 - 20);
      this.drawImage(this.gfx, this.titleImage, (240 - this.titleImage.getWidth()) / 2, (262 - this.titleImage.getHeight()) / 2 - 20);
      this.gfx.setColor(16777215);
      int progress = this.loadProgress++ / 5;
      if (progress > 45) {
         progress = 45;
      }

      int barY = 247 - softKeyHeight - 40;
      this.drawFrame(this.gfx, 75, barY, 90, 5);
      this.fillArea(this.gfx, 75, barY, progress * 2, 5);
      this.flushScreen();
   }

   /**
    * Anchored at the bottom left, so y gives the bottom of the text; callers add textHeight when
    * they place text by its top.
    */
   public void drawText(Graphics g, String text, int x, int y) {
      if (g != null && text != null) {
         g.drawString(text, x, y, Graphics.LEFT | Graphics.BOTTOM);
      }

   }

   /**
    * Anchored at the top left. A null image draws nothing, which covers the slots
    * loadIndexedImages leaves null.
    */
   public void drawImage(Graphics g, Image image, int x, int y) {
      if (g != null && image != null) {
         g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
      }

   }

   public void drawFrame(Graphics g, int x, int y, int width, int height) {
      if (g != null) {
         g.drawRect(x, y, width, height);
      }

   }

   public void fillArea(Graphics g, int x, int y, int width, int height) {
      if (g != null) {
         g.fillRect(x, y, width, height);
      }

   }

   /**
    * Sets an absolute translation by undoing the current one: going from (0, 30) to (0, 20)
    * translates by -10.
    */
   public void translateOrigin(Graphics g, int x, int y) {
      if (g != null) {
         g.translate(x - g.getTranslateX(), y - g.getTranslateY());
      }

   }

   /**
    * Returns 0 for a null font or a null text.
    */
   public int measureText(Font font, String text) {
      return font != null && text != null ? font.stringWidth(text) : 0;
   }

   /**
    * Paints the back buffer through paintBuffer, then forces an immediate repaint with
    * repaintEnabled off. The flag is switched back on only during unpaused stage play.
    */
   public void flushScreen() {
      try {
         this.paintBuffer(this.gfx);
         this.repaintEnabled = false;
         this.repaint();
         this.serviceRepaints();
      } catch (Exception e) {
      }

      if (inStage && !this.paused) {
         this.repaintEnabled = true;
      }

   }

   /**
    * Reads one length-prefixed image. A zero length returns null and reads nothing more.
    */
   public Image readImage(DataInputStream stream) throws IOException {
      byte[] data = new byte[stream.readInt()];
      if (data.length > 0) {
         stream.readFully(data);
         return Image.createImage(data, 0, data.length);
      }
      return null;
   }

   /**
    * Acts only during a stage. Enabling sets bit 0x200000 in actionFlags, the same bit as
    * keyMasks[4], and gives code 21 to soft key 0. Disabling clears the bit and gives code 21 to
    * soft key 1.
    */
   public void setActionKeyEnabled(boolean enabled) {
      if (inStage) {
         if (enabled) {
            this.actionFlags |= 0x200000;
            this.setSoftKeyCode(0, 21);
         } else {
            this.actionFlags &= ~0x200000;
            this.setSoftKeyCode(1, 21);
         }
      }
   }

   /**
    * Static bridge through which the send thread from sendMessages reaches sendFeeMessage.
    */
   public static void sendPending(AdventureCanvas canvas) {
      canvas.sendFeeMessage();
   }
}
