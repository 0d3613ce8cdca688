/*
 * Draws one frame from a sprite sheet cut into 8x9-pixel cells, centred on the stored position, by
 * clipping to the frame's rectangle and shifting the whole sheet so the chosen cell lands inside
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileAnimation {
   private Image sheet;
   private int tileWidth;
   private int tileHeight;
   private int frame;
   private int tileCount;
   private int rows;
   private int columns;
   private int x;
   private int y;

   TileAnimation(Image sheet, int ignoredA, int ignoredB) {
      this.sheet = sheet;
      this.tileWidth = 8;
      this.tileHeight = 9;
      this.tileCount = this.sheet.getWidth() / this.tileWidth * (this.sheet.getHeight() / this.tileHeight);
      this.rows = this.sheet.getHeight() / this.tileHeight;
      // Cells are numbered row by row; a 32x18 sheet gives 8 cells in 2 rows of 4 columns.
      this.columns = this.tileCount / this.rows;
      this.x = 0;
      this.y = 0;
      this.frame = 0;
   }

   final void draw(Graphics g) {
      int x = this.x - this.tileWidth / 2;
      int extra = 0;
      // trim the part that would fall left of the screen
      if (x < 0) {
         // Example: centre x 2 gives left -2, so the clip starts at 0 and is 6 pixels wide.
         extra = -x;
         x = 0;
      }

      g.setClip(x, this.y - this.tileHeight / 2, this.tileWidth - extra, this.tileHeight);
      // Frame 5 with 4 columns picks column 1, row 1, shifting the sheet 8 pixels left and 9 up.
      g.drawImage(
            this.sheet,
            this.x - this.tileWidth / 2 - this.frame % this.columns * this.tileWidth,
            this.y - this.tileHeight / 2 - this.frame / this.columns * this.tileHeight,
            Graphics.TOP | Graphics.LEFT
      );
   }

   final void setFrame(int frame) {
      this.frame = frame;
   }

   final void setPosition(int x, int ignoredY) {
      this.x = x;
      this.y = 98 * 2;
   }
}
