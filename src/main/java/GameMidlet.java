/*
 * Holds the game's shared static state (level, score, lives, world, canvas, image bank) and the
 * helpers the rest of the game calls on it: level-based timing for spawns, bombs and pickups,
 * point layouts, a one-slot image cache, tiled fills and bitmap text. init must run before
 * startApp, since it sets instance and the canvas that startApp shows. The drawing helpers need
 * resources to be non-null. Level drives the timing methods and buildPoints, whose layout is
 * cached until the layout id changes. destroyApp saves the running screen before releasing world
 * and resources.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   static GameMidlet instance;
   static ImageBank resources;
   /**
    * Used only through randomInt.
    */
   private static Random random = new Random();
   static int counter = 0;
   static Image splashImage;
   static FireGameCanvas gameCanvas;
   static PlayScreen screen;
   static GameWorld world;
   static boolean canContinue;
   static int lives;
   static int score;
   static int level;
   /**
    * -1 means no image is cached; loadImage compares it with the requested id.
    */
   private static int loadedImageId;
   private static Image cachedImage;
   /**
    * Layout returned by buildPoints, kept until the layout id changes or clearPoints runs;
    * pointSetId 0 means none is held.
    */
   private static Cell[] pointSet;
   private static int pointSetId;
   // glyph widths of the bitmap font, 13 glyphs per row
   private static int[][] charWidths = new  int[][]{
         {8, 8, 8, 8, 8, 8, 8, 8, 5, 8, 8, 8, 12}, {8, 8, 8, 8, 8, 8, 8, 8, 8, 12, 8, 8, 8},
         {5, 7, 8, 13, 7, 4, 7, 4, 9, 4, 4, 6, 7}, {6, 8, 7, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8}
   };

   public final void init() {
      instance = this;

      // A missing or unreadable splash leaves splashImage null, so any code drawing it has to
      // allow for null.
      try {
         splashImage = Image.createImage("/x.png");
      } catch (Exception e) {
         splashImage = null;
      }

      world = new GameWorld();
      world.load();
      canContinue = false;
      loadedImageId = -1;
      gameCanvas = new FireGameCanvas();

      FireGameCanvas.loadSettings();
   }

   static void advanceLevel() {
      ++level;
   }

   /**
    * Nulls each element before dropping the array, then resets pointSetId so the next buildPoints
    * call rebuilds; does nothing when no layout is held.
    */
   static void clearPoints() {
      if (pointSet != null) {
         for (int i = 0; i < pointSet.length; ++i) {
            pointSet[i] = null;
         }

         pointSet = null;
         pointSetId = 0;
         System.gc();
      }
   }

   /**
    * Example: level 4 gives (3/3)%3+1 = 2, level 7 gives 3, level 10 wraps back to 1, and level 0
    * also gives 1 since Java division truncates toward zero.
    */
   final Cell[] buildPoints() {
      // layout cycles 1..3, changing every three levels
      int id = (level - 1) / 3 % 3 + 1;
      // The cached array is returned while the id it was built for matches.
      if (pointSetId == id) {
         return pointSet;
      } else {
         // The old array is released before the new one is allocated.
         clearPoints();
         switch (id) {
            case 1 -> {
               pointSet = new Cell[10];
               pointSet[0] = new Cell(42, 33);
               pointSet[1] = new Cell(82, 30);
               pointSet[2] = new Cell(126, 38);
               pointSet[3] = new Cell(45, 72);
               pointSet[4] = new Cell(81, 71);
               pointSet[5] = new Cell(120, 72);
               pointSet[6] = new Cell(49, 111);
               pointSet[7] = new Cell(80, 110);
               pointSet[8] = new Cell(115, 112);
               pointSet[9] = new Cell(76, 157);
            }
            case 2 -> {
               pointSet = new Cell[17];
               pointSet[0] = new Cell(34, 43);
               pointSet[1] = new Cell(66, 38);
               pointSet[2] = new Cell(98, 38);
               pointSet[3] = new Cell(133, 39);
               pointSet[4] = new Cell(34, 85);
               pointSet[5] = new Cell(66, 83);
               pointSet[6] = new Cell(95, 83);
               pointSet[7] = new Cell(127, 86);
               pointSet[8] = new Cell(37, 124);
               pointSet[9] = new Cell(64, 121);
               pointSet[10] = new Cell(94, 123);
               pointSet[11] = new Cell(123, 124);
               pointSet[12] = new Cell(30, 163);
               pointSet[13] = new Cell(43, 163);
               pointSet[14] = new Cell(73, 161);
               pointSet[15] = new Cell(112, 163);
               pointSet[16] = new Cell(126, 162);
            }
            case 3 -> {
               pointSet = new Cell[13];
               pointSet[0] = new Cell(61, 47);
               pointSet[1] = new Cell(90, 47);
               pointSet[2] = new Cell(117, 48);
               pointSet[3] = new Cell(36, 80);
               pointSet[4] = new Cell(61, 80);
               pointSet[5] = new Cell(89, 79);
               pointSet[6] = new Cell(116, 80);
               pointSet[7] = new Cell(35, 118);
               pointSet[8] = new Cell(63, 114);
               pointSet[9] = new Cell(89, 113);
               pointSet[10] = new Cell(116, 113);
               pointSet[11] = new Cell(42, 151);
               pointSet[12] = new Cell(122, 149);
            }
         }

         // Recording the id lets later calls in the same three-level band return this same array.
         pointSetId = id;
         return pointSet;
      }
   }

   static int getEnemyCount() {
      return level * 5;
   }

   /**
    * The base of 300 is raised for levels 1-3 and lowered by 5 a level from level 10, with a floor
    * of 100; a random part below 1500 is added.
    */
   static int getSpawnDelay() {
      // Worked values: level 1 gives 300 + 9*50 = 750, level 20 gives 300 - 100 = 200, level 50
      // gives 50, raised to the floor of 100.
      int min = 300;
      if (level <= 3) {
         min += (10 - level) * 50;
      }

      if (level > 9) {
         min -= level * 5;
      }

      if (min < 100) {
         min = 100;
      }

      // randomInt(level * 10) needs level above 0, since a bound of zero throws
      // ArithmeticException.
      return min + randomInt(1500 - randomInt(level * 10));
   }

   static int getBombDelay() {
      if (level <= 3) {
         // Before level 4 this returns 65535, far beyond any delay the later branch gives.
         return 65535;
      } else {
         int min = 2000;
         if (level <= 9) {
            // At level 4 the base is 2000 + 12 * 120 = 3440 and at level 9 it is 2840; from level
            // 10 it stays at 2000.
            min += (16 - level) * 120;
         }

         // Level 12 example: 2000 plus a value below 5000 minus an inner draw of up to 119.
         return min + randomInt(5000 - randomInt(level * 10));
      }
   }

   /**
    * Up to level 3 the delay is a fixed 65535; after that it grows with level, e.g. level 4 adds
    * up to 5999 on top of up to 14999.
    */
   static int getPickupDelay() {
      int value = 65535;
      if (level > 3) {
         value = randomInt(15000) + randomInt(level * 1500);
      }

      return value;
   }

   static boolean isDriftStage() {
      // Same layout id as buildPoints; true only for id 3, that is levels 7-9, 16-18 and so on.
      switch ((level - 1) / 3 % 3 + 1) {
         case 3:
            return true;
         default:
            return false;
      }
   }

   static void clearImageCache() {
      loadedImageId = -1;
      cachedImage = null;
      System.gc();
   }

   /**
    * Keeps at most one image in memory, freeing the old one before loading a new id. Ids other
    * than 0, 1 and 2, or a failed load, give null, and since loadedImageId still records that id,
    * repeated calls return the same null without retrying.
    */
   final Image loadImage(int id) {
      if (loadedImageId != id) {
         clearImageCache();

         try {
            if (id == 0) {
               cachedImage = Image.createImage("/b0.png");
            } else if (id == 1) {
               cachedImage = Image.createImage("/b1.png");
            } else if (id == 2) {
               cachedImage = Image.createImage("/b2.png");
            }
         } catch (Exception e) {
         }

         loadedImageId = id;
      }

      return cachedImage;
   }

   public void startApp() {
      // callSerially queues the canvas's run method on the event thread, which requires
      // FireGameCanvas to be Runnable; setCurrent then makes it the visible screen.
      Display.getDisplay(instance).callSerially(gameCanvas);
      Display.getDisplay(instance).setCurrent(gameCanvas);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      // The running screen is saved here, before world and resources are released below.
      FireGameCanvas.state = 13;
      if (screen != null) {
         screen.saveGame(true);
         PlayScreen.screenState = 1;
      }

      world.release();
      world = null;
      resources.release();
      resources = null;
      gameCanvas = null;
      screen = null;
      cachedImage = null;
      System.gc();
   }

   public static void shutdown() {
      // destroyApp saves and frees game state first, then launch shows the exit screen for a
      // WRAPPER or destroys any other MIDlet, and only after that is instance cleared.
      instance.destroyApp(true);
      WRAPPER.launch(instance);
      instance = null;
   }

   static void fillTiled(Graphics g, int x, int y, int width, int height) {
      // The caller's clip is saved and restored at the end, because the fill narrows it to the
      // target rectangle.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      Image tile = resources.getImage(25);
      // The clip keeps whole tiles that overrun the rectangle from drawing outside it.
      g.setClip(x, y, width, height);
      // align the tiling to even coordinates
      if (x % 2 > 0) {
         // Example: x = 5, width = 10 becomes x = 4, width = 11, so the right edge stays at 15;
         // negative odd values give a negative remainder and are left as they are.
         ++width;
         --x;
      }

      if (y % 2 > 0) {
         ++height;
         --y;
      }

      for (int px = x; px < x + width; px += tile.getWidth()) {
         for (int py = y; py < y + height; py += tile.getHeight()) {
            g.drawImage(tile, px, py, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   static int randomInt(int bound) {
      // Gives 0 to bound - 1 for a positive bound, because the remainder's magnitude is below
      // bound; a bound of 0 throws ArithmeticException.
      return Math.abs(random.nextInt() % bound);
   }

   static void drawLabelBox(Graphics g, String label, int x, int y, int width, int height, boolean success) {
      // The box is the text width plus 35, centred on a 176-pixel width: a 40-pixel label gives a
      // 75-pixel box starting at 50.
      int textWidth = textWidth(label) + 10;
      int boxWidth = textWidth + 25;
      int boxLeft = (176 - boxWidth) / 2;
      // The tiled fill is drawn first, 4 pixels right and down of the box, so the box drawn over
      // it leaves only that offset edge showing.
      fillTiled(g, boxLeft + 4, 93, boxWidth, 25);
      g.setColor(16776153);
      g.fillRoundRect(boxLeft, 89, boxWidth, 25, 7, 7);
      g.setColor(0);
      g.drawRoundRect(boxLeft, 89, boxWidth, 25, 7, 7);
      Image bubble = success ? resources.getImage(27) : resources.getImage(26);
      // The bubble is bottom-aligned to the box bottom, 89 + 25 = 114, and the text starts 31
      // pixels in, right of it.
      g.drawImage(bubble, boxLeft, 114 - bubble.getHeight(), Graphics.TOP | Graphics.LEFT);
      drawBitmapText(label, boxLeft + 31, 96, g);
      System.gc();
   }

   static int textWidth(String s) {
      int width = 0;
      int i = 0;

      // Each glyph in the lookup adds its width minus one, as the drawing advances; anything else,
      // uppercase included, adds 3. Example "a1": a at offset 0 adds 7, and 1 at offset 43 (row 3,
      // column 4, width 6) adds 5, giving 12.
      while (i < s.length()) {
         int offset = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789".indexOf(s.charAt(i));
         if (offset < 0) {
            width += 3;
         } else {
            width += charWidths[offset / 13][offset % 13] - 1;
         }

         ++i;
      }

      return width;
   }

   static void drawTextCentered(String s, int y, Graphics g, Canvas canvas) {
      drawBitmapText(s, (canvas.getWidth() - textWidth(s)) / 2, y, g);
   }

   static void drawTextLeft(String s, int y, Graphics g) {
      drawBitmapText(s, 3, y, g);
   }

   static void drawTextRight(String s, int y, Graphics g, Canvas canvas) {
      drawBitmapText(s, canvas.getWidth() - textWidth(s) - 3, y, g);
   }

   /**
    * The font image holds four 12-pixel rows of glyphs packed side by side, in the same order and
    * widths as textWidth uses. Each glyph is drawn by clipping to its cell and shifting the whole
    * image left by the widths before it in its row and up by row * 12; for c (row 0, column 2) the
    * shift is 16 pixels left.
    */
   static void drawBitmapText(String s, int x, int y, Graphics g) {
      Image font = resources.getImage(5);

      for (int i = 0; i < s.length(); ++i) {
         int offset = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789".indexOf(s.charAt(i));
         if (offset < 0) {
            x += 3;
         } else {
            int row = offset / 13;
            int column = offset % 13;
            g.setClip(x, y, charWidths[row][column], 12);
            offset = 0;

            for (int j = 0; j < column; ++j) {
               offset += charWidths[row][j];
            }

            g.drawImage(font, x - offset, y - row * 12, Graphics.TOP | Graphics.LEFT);
            x += charWidths[row][column] - 1;
         }
      }
   }

   static void drawDigits(String s, int x, int y, Graphics g) {
      Image font = resources.getImage(7);

      for (int i = 0; i < s.length(); ++i) {
         // The digit image is one row of 6x7 cells, so digit d is shifted d * 6 pixels left; other
         // characters advance 3.
         int offset = "0123456789".indexOf(s.charAt(i));
         if (offset < 0) {
            x += 3;
         } else {
            g.setClip(x, y, 6, 7);
            g.drawImage(font, x - offset * 6, y, Graphics.TOP | Graphics.LEFT);
            x += 6;
         }
      }
   }
}
