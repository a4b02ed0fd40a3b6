/*
 * Runs a pool of projectiles held in the three slots of bullets. activate places one at a grid
 * cell and restarts its animation. updateBullets, called once per tick, steps each active bullet
 * through the single sequence in frameIndexes; at the last entry it retires the bullet and spawns
 * an effect one row below. Every slot is dereferenced, so bullets must be filled with instances
 * before the first update.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Implements bullet behavior.
 */
public final class Bullet extends Sprite {
    static Bullet[] bullets;
    static Image image;
    private static short[] cellTable;
    private static short[][] frameTable;
    private static byte[][] frameIndexes;
    
    static {
        bullets = new Bullet[3];
        
        // Four shorts per cell, read by getCellShorts; the 36 entries give nine cells.
        cellTable = new short[] { 0, 0, 19, 19, 19,
        0, 19, 19, 38, 0,
        19, 19, 57, 0, 18,
        18, 0, 19, 16, 16,
        16, 19, 14, 15, 30,
        19, 13, 14, 43, 19,
        9, 10, 52, 19, 11,
        10 };
        
        frameTable = new short[][] {
            { 1, 8, 4, -21, 1,
            6, -7, -15, 1, 1,
            -9, -38 },
            
            { 1, 1, -9, -38, 1,
            5, -8, -16, 1, 9,
            2, -23 },
            
            { 1, 8, 4, -21, 1,
            6, -7, -15, 1, 2,
            -9, -38 },
            
            { 1, 5, -8, -16, 1,
            9, 2, -23, 1, 2,
            -9, -38 },
            
            { 1, 8, 4, -21, 1,
            6, -7, -15, 1, 3,
            -9, -38 },
            
            { 1, 5, -8, -16, 1,
            9, 2, -23, 1, 3,
            -9, -38 },
            
            { 1, 4, -9, -18, 1,
            7, 2, -25 }
        };
        
        // A single sequence of 51 entries; its values 1 to 7 pick rows of frameTable through
        // getFrameTiles, and its length sets how long a bullet lives.
        frameIndexes = new byte[][] { 
            { 1, 1, 1, 1, 2,
            2, 2, 2, 1, 1,
            1, 1, 2, 2, 2,
            2, 3, 3, 3, 3,
            4, 4, 4, 4, 3,
            3, 3, 3, 4, 4,
            4, 4, 5, 5, 5,
            5, 6, 6, 6, 6,
            5, 5, 5, 5, 6,
            6, 6, 6, 7, 7,
            7 } 
        };
    }
    
    /**
     * Returns row 0 for every state, since frameIndexes has only one row.
     */
    final int getStateOffset(int state) {
        return 0;
    }
    
    /**
     * The argument is ignored; the value comes from the current frame alone.
     */
    final short getFrameValue(int i) {
        return frameIndexes[getStateOffset(state)][frame];
    }
    
    final short[] getFrameTiles(int i) {
        return frameTable[i - 1];
    }
    
    final Image getImage() {
        return image;
    }
    
    final short[] getCellShorts(int i) {
        // Numbering is 1-based and the sign is dropped, so getCellShorts(3) and getCellShorts(-3)
        // both read entries 8 to 11, giving {38, 0, 19, 19}.
        i = Math.abs(i) - 1;
        short[] shorts = new short[4];
        
        for (int j = 0; j < shorts.length; j++)
            shorts[j] = cellTable[4 * i + j];
        
        return shorts;
    }
    
    /**
     * Activates a bullet at a given location.
     */
    final void activate(int col, int row) {
        this.col = col;
        this.row = row;
        // Uses the same cell-to-pixel formula as Enemy, so col 2, row 3 gives (57, 88).
        pixelX = this.col * 18 + 12 + 9;
        pixelY = this.row * 18 + 16 + 18;
        active = true;
        frame = 0;
    }
    
    /**
     * Updates all bullets.
     */
    static void updateBullets() {
        for (int i = 0; i < bullets.length; i++)
            if (bullets[i].active) {
                Bullet b = bullets[i];
                
                // With 51 entries this fires once frame reaches 50, so a bullet lasts 51 calls
                // after activate; the effect is placed 18 pixels and one row below.
                if (b.frame >= frameIndexes[b.getStateOffset(b.state)].length - 1) {
                    b.active = false;
                    EffectSprite.spawnEffect(b.pixelX, b.pixelY + 18, 6, b.col, b.row + 1);
                } else {
                    b.frame++;
                }
            }
    }
}
