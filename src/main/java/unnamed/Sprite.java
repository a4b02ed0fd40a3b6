package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every animated board object. The frame hooks give, for the row getStateOffset(state) +
 * facing, the 1-based frame number at frame; that frame's pieces, four shorts each {1, cell, x
 * offset, y offset} from (pixelX, pixelY), the bottom-centre of the grid cell; and each cell's
 * {x, y, width, height} in the image. A negative cell is a mirrored piece.
 */
public abstract class Sprite {
   boolean active;
   byte type;
   byte state;
   int col;
   int row;
   int pixelX;
   int pixelY;
   int facing;
   int frame;
   int vx;
   int vy;

   abstract int getStateOffset(int state);

   abstract short getFrameValue(int row);

   abstract short[] getFrameTiles(int frameNumber);

   abstract short[] getCellShorts(int cell);

   abstract Image getImage();

   /**
    * 1 draws the whole sprite mirrored.
    */
   int getFrameSet() {
      return 0;
   }

   final void move() {
      this.pixelX += this.vx;
      this.pixelY += this.vy;
   }

   void draw(Graphics g) {
      short[] tiles = this.getFrameTiles(this.getFrameValue(this.getStateOffset(this.state) + this.facing));

      for(int i = 0; i + 3 < tiles.length; i += 4) {
         short[] cell = this.getCellShorts(tiles[i + 1]);
         int x = tiles[i + 2];
         // Mirroring the sprite flips each piece and its place around pixelX.
         if(this.getFrameSet() == 1) {
            x = -x - cell[2];
         }

         GameResources.drawFrame(g, cell, this.pixelX + x, this.pixelY + tiles[i + 3], tiles[i + 1] < 0 ^ this.getFrameSet() == 1 ? 1 : 0, this.getImage());
      }

      g.setClip(0, 0, 240, 320);
   }
}
