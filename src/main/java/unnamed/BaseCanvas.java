package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen every page draws into, the soft-key labels and the key state that AdventureCanvas
 * polls.
 */
public abstract class BaseCanvas extends Canvas {
   public int softKeyHeight = 20;
   public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public int textHeight = this.textFont.getHeight();
   public boolean repaintEnabled;
   public boolean creditsRequested;
   public boolean stageClearRequested;
   public int actionFlags;
   /**
    * The bit each soft key raises: [0] left, [1] right.
    */
   private int[] softKeyBits = new int[]{21, 22};
   private String[] softKeys = new String[2];
   /**
    * The width each label's black box took when last drawn.
    */
   private int[] labelWidths = new int[2];
   /**
    * The off-screen screen that paint shows; the tests read its pixels.
    */
   Image screen = Image.createImage(240, 262);
   private int heldKeys;
   private int pressedKeys;

   public Graphics getGraphics() {
      return this.screen.getGraphics();
   }

   public void setSoftKey(int softKey, String label) {
      this.softKeys[softKey] = label;
   }

   public void setSoftKeyCode(int softKey, int bit) {
      this.softKeyBits[softKey] = bit;
   }

   /**
    * Draws each soft-key label in its corner of the bottom softKeyHeight rows, on black that also
    * covers the label it replaces, leaving the origin and colour as they were.
    */
   public void paintBuffer(Graphics g) {
      int x = g.getTranslateX();
      int y = g.getTranslateY();
      int color = g.getColor();
      g.translate(-x, -y);
      g.setFont(this.textFont);

      for (int side = 0; side < 2; ++side) {
         String label = this.softKeys[side];
         int width = label == null ? 0 : this.textFont.stringWidth(label) + 4;
         int cleared = Math.max(width, this.labelWidths[side]);
         g.setColor(0);
         g.fillRect(side * (240 - cleared), 262 - this.softKeyHeight, cleared, this.softKeyHeight);
         this.labelWidths[side] = width;
         g.setColor(16777215);
         if (label != null) {
            g.drawString(label, 2 + side * 236, 262 - 2, (side == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM);
         }
      }

      g.translate(x, y);
      g.setColor(color);
   }

   protected void paint(Graphics g) {
      g.drawImage(this.screen, 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   public int toColor(int r, int g, int b) {
      return r << 16 | g << 8 | b;
   }

   /**
    * The keys held now, together with every key pressed since the last call, so a short tap is
    * seen once.
    */
   public synchronized int getKeyState() {
      int state = this.heldKeys | this.pressedKeys;
      this.pressedKeys = 0;
      return state;
   }

   public synchronized void resetInput() {
      this.heldKeys = 0;
      this.pressedKeys = 0;
   }

   protected synchronized void keyPressed(int keyCode) {
      if (keyCode == KEY_STAR) {
         this.creditsRequested = true;
      }

      int bit = this.keyBit(keyCode);
      this.heldKeys |= bit;
      this.pressedKeys |= bit;
   }

   protected synchronized void keyReleased(int keyCode) {
      this.heldKeys &= ~this.keyBit(keyCode);
   }

   /**
    * Bits 0-9 digits, 10 star, 11 pound, 16-20 left, up, right, down and fire, then the soft keys.
    */
   private int keyBit(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << keyCode - KEY_NUM0;
      }

      switch (keyCode) {
      case KEY_STAR:
         return 1 << 10;
      case KEY_POUND:
         return 1 << 11;
      case -6:
         return 1 << this.softKeyBits[0];
      case -7:
         return 1 << this.softKeyBits[1];
      default:
         break;
      }

      switch (this.getGameAction(keyCode)) {
      case LEFT:
         return 1 << 16;
      case UP:
         return 1 << 17;
      case RIGHT:
         return 1 << 18;
      case DOWN:
         return 1 << 19;
      case FIRE:
         return 1 << 20;
      default:
         return 0;
      }
   }
}
