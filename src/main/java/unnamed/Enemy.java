/*
 * Drives the enemies stored in GameCanvas.enemies on an 18-pixel grid. spawnAt and setState set
 * type, speed, facing and velocity, and loadType must have loaded a type's image and frame tables
 * before its enemy is drawn or animated. updateAll, run once per tick, animates each active enemy.
 * In state 1 it steers the enemy at cell boundaries (chasing, shooting, turning at blocks and
 * field edges), moves it and then checks moving blocks and the player. Inactive enemies, except
 * the last slot, count down respawnTimer and reappear on a random free cell.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements enemy behavior with simple wandering AI.
 */
public final class Enemy extends Sprite {
    /**
     * Per-type caches indexed by type 0 to 8, filled once by loadType.
     */
    private static Image[] images = new Image[9];
    private static short[][] frameOffsets = new short[9][];
    private static short[][][] frameTiles = new short[9][][];
    private static byte[][][] frameCells = new byte[9][][];
    /**
     * Pixels moved per tick; kept a divisor of 18 so the enemy lands exactly on each cell
     * boundary.
     */
    private int speed;
    /**
     * When set, blocks ahead no longer make it turn, and it turns at random at cell boundaries.
     */
    boolean aggressive;
    /**
     * When set, moving blocks cannot crush it.
     */
    boolean fast;
    
    boolean respawns;
    /**
     * Counts down each tick while inactive; reappearance happens at zero or below, and only when
     * respawns is set.
     */
    int respawnTimer;
    
    static byte[] extraBytes;
    byte id;
    
    /**
     * Spawns the enemy at a given location.
     */
    final void spawnAt(int type, int x, int y) {
        this.type = (byte)type;
        respawns = true;
        active = true;
        aggressive = false;
        fast = false;
        
        // Type 5 is the only type made both fast and aggressive, which gives it speed 2.
        if (this.type == 5) {
            fast = true;
            aggressive = true;
        }
        
        col = x;
        row = y;
        
        pixelX = 18 * col + 9 + 12;
        pixelY = 18 * row + 16 + 18;
        speed = 1;
        
        if (fast || this.type == 3 || this.type == 6 || this.type == 8)
            speed = 2;
        
        if (this.type == 7)
            speed = 3;
        
        // Adjust speed to ensure even cell crossing.
        if (speed != 0 && 18 % speed != 0)
            speed -= (18 % speed);
        
        facing = GameResources.randomInt(0, 3);
        setState((byte)1);
    }
    
    /**
     * Sets the enemy's state and initial direction.
     */
    final void setState(byte newState) {
        this.state = newState;
        frame = 0;
        vx = 0;
        vy = 0;
        
        // Facing 0 to 3 maps to up, down, left and right through the velocity signs below; any
        // other state leaves the enemy stationary.
        switch (this.state) {
            case 1:
                switch (facing) {
                    case 0:
                        vy = -speed;
                        break;
                    case 1:
                        vy = speed;
                        break;
                    case 2:
                        vx = -speed;
                        break;
                    case 3:
                        vx = speed;
                        break;
                }
                break;
            case 3:
                // Gives 60 to 100 ticks before a respawn attempt. The grid cell is set to 11, 15,
                // the last column and row used by the edge checks, while the pixel position is
                // left as is.
                respawnTimer = 80 + GameResources.randomInt(-20, 20);
                col = 11;
                row = 15;
                break;
        }
    }
    
    /**
     * Draws the enemy if active.
     */
    final void draw(Graphics g) {
        if (active)
            super.draw(g);
    }
    
    /**
     * Updates all enemies.
     */
    static void updateAll() {
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Enemy enemy;
            if ((enemy = GameCanvas.enemies[i]).active) {
                Enemy e = enemy;
                
                // getStateOffset gives 0 for states 1 and 3, so the animation row is just facing.
                // A dying enemy (state 3) is removed when its row ends and scores (type / 2) * 100
                // + 100 with integer division: type 5 gives 300, type 1 gives 100.
                if (enemy.frame >= frameCells[e.type][enemy.getStateOffset(enemy.state) + e.facing].length - 1) {
                    enemy.frame = 0;
                    if (enemy.state == 3) {
                        enemy.active = false;
                        GameCanvas.addScore((enemy.type / 2) * 100 + 100);
                    }
                } else {
                    enemy.frame = enemy.frame + 1;
                }
                
                switch (enemy.state) {
                    case 1:
                        // Subtracting the cell origin (21, 34) and testing divisibility by 18
                        // tells whether the enemy sits exactly on a cell; steering decisions are
                        // taken only there.
                        if ((enemy.pixelX - 12 - 9) % 18 == 0 && (e.pixelY - 16 - 18) % 18 == 0) {
                            // These types turn toward a player in an orthogonally adjacent cell;
                            // the four positions exclude each other, so at most one branch fires.
                            if (e.type == 1 || e.type == 4 || e.type == 6 || e.type == 8) {
                                if (GameCanvas.player.col == e.col && GameCanvas.player.row == e.row - 1) {
                                    e.facing = 0;
                                    e.setState((byte)1);
                                }
                                
                                if (GameCanvas.player.col == e.col && GameCanvas.player.row == e.row + 1) {
                                    e.facing = 1;
                                    e.setState((byte)1);
                                }
                                
                                if (GameCanvas.player.col == e.col + 1 && GameCanvas.player.row == e.row) {
                                    e.facing = 3;
                                    e.setState((byte)1);
                                }
                                
                                if (GameCanvas.player.col == e.col - 1 && GameCanvas.player.row == e.row) {
                                    e.facing = 2;
                                    e.setState((byte)1);
                                }
                            }
                            
                            if (e.type == 2) {
                                // Only the first free bullet slot is tried. The break ends the
                                // search whether or not the random roll fires, so at most one
                                // bullet is launched per tick.
                                for (int j = 0; j < Bullet.bullets.length; j++) {
                                    if (!Bullet.bullets[j].active) {
                                        if (GameResources.randomInt(0, 7) == 0)
                                            Bullet.bullets[j].activate(e.col, e.row);
                                        
                                        break;
                                    }
                                }
                            }
                            
                            if (e.type == 5) {
                                // Chases along the axis with the larger gap, and ties go
                                // horizontal. Enemy at col 3, row 10 with the player at col 7, row
                                // 8: 4 >= 2, and 3 - 7 < 0, so it faces right (3).
                                if (Math.abs(e.col - GameCanvas.player.col) >= Math.abs(e.row - GameCanvas.player.row)) {
                                    if (e.col - GameCanvas.player.col > 0) {
                                        e.facing = 2;
                                        e.setState((byte)1);
                                    } else {
                                        e.facing = 3;
                                        e.setState((byte)1);
                                    }
                                } else if (e.row - GameCanvas.player.row > 0) {
                                    e.facing = 0;
                                    e.setState((byte)1);
                                } else {
                                    e.facing = 1;
                                    e.setState((byte)1);
                                }
                            }
                        }
                        
                        boolean blocked = false;
                        
                        for (int j = 0; j < Block.blocks.length; j++) {
                            Block nextEntity = Block.blocks[j];
                            Enemy e2 = e;
                            boolean adjacent;
                            if (nextEntity.alive) {
                                // A block counts as adjacent only when it is alive, the enemy is
                                // cell-aligned, and the block fills the next cell in the facing
                                // direction.
                                if ((e2.pixelX - 12 - 9) % 18 == 0 && (e2.pixelY - 16 - 18) % 18 == 0) {
                                    switch (e2.facing) {
                                        case 0:
                                            if (e2.col == nextEntity.column && e2.row == nextEntity.row + 1) {
                                                adjacent = true;
                                                break;
                                            }
                                            
                                            adjacent = false;
                                            break;
                                        case 1:
                                            if (e2.col == nextEntity.column && e2.row == nextEntity.row - 1) {
                                                adjacent = true;
                                                break;
                                            }
                                            
                                            adjacent = false;
                                            break;
                                        case 2:
                                            if (e2.row == nextEntity.row && e2.col == nextEntity.column + 1) {
                                                adjacent = true;
                                                break;
                                            }
                                            
                                            adjacent = false;
                                            break;
                                        case 3:
                                            if (e2.row == nextEntity.row && e2.col == nextEntity.column - 1) {
                                                adjacent = true;
                                                break;
                                            }
                                            
                                            adjacent = false;
                                            break;
                                        default:
                                            adjacent = false;
                                            break;
                                    }
                                } else {
                                    adjacent = false;
                                }
                            } else {
                                adjacent = false;
                            }
                            
                            // Non-aggressive enemies pick a new random facing at an impassable
                            // block and skip movement this tick; aggressive ones ignore blocks
                            // here.
                            if (adjacent && !e.aggressive && !Block.blocks[j].passable) {
                                e.facing = GameResources.randomInt(0, 3);
                                e.setState((byte)1);
                                blocked = true;
                                break;
                            }
                        }
                        
                        if (!blocked) {
                            boolean turn = false;
                            
                            // Turn around at the edge of the field.
                            if ((e.pixelX - 12 - 9) % 18 == 0 && (e.pixelY - 16 - 18) % 18 == 0) {
                                switch (e.facing) {
                                    case 0:
                                        if (e.row == 0) {
                                            turn = true;
                                        }
                                        break;
                                    case 1:
                                        if (e.row == 15) {
                                            turn = true;
                                        }
                                        break;
                                    case 2:
                                        if (e.col == 0) {
                                            turn = true;
                                        }
                                        break;
                                    case 3:
                                        if (e.col == 11) {
                                            turn = true;
                                        }
                                }
                            }
                            
                            // Aggressive enemies also change direction at random on cell
                            // boundaries when the roll returns 1.
                            if (!turn && e.aggressive && (e.pixelX - 12 - 9) % 18 == 0 && (e.pixelY - 16 - 18) % 18 == 0 && GameResources.randomInt(0, 3) == 1) {
                                turn = true;
                            }
                            
                            if (turn) {
                                e.facing = GameResources.randomInt(0, 3);
                                e.setState((byte)1);
                            } else {
                                e.move();
                                // The cell is recomputed from pixels by integer division, so it
                                // changes as soon as a left or up move starts: pixelX 57 (col 2)
                                // moving to 55 gives col 1, while moving right to 59 still gives
                                // col 2.
                                e.col = (e.pixelX - 12 - 9) / 18;
                                e.row = (e.pixelY - 16 - 18) / 18;
                            }
                        }
                        
                        // The loop does not stop at the first hit, so each overlapping moving
                        // block adds one to bonus and restarts the dying state.
                        if (!enemy.fast)
                            for (int j = 0; j < Block.blocks.length; j++) {
                                if (Block.blocks[j].moving && Block.blocks[j].overlaps(enemy)) {
                                    enemy.setState((byte)3);
                                    EffectSprite.spawnEffect(enemy.pixelX, enemy.pixelY, 4, enemy.col, enemy.row);
                                    GameCanvas.bonus++;
                                }
                            }
                        
                        // This check still runs in the same tick even when the enemy has just been
                        // crushed above.
                        if (GameCanvas.player.collidesWith(enemy) && GameCanvas.player.state != 3 && !Actor.blocked)
                            GameCanvas.player.setAction((byte)3);
                }
            } else if (!enemy.equals(GameCanvas.enemies[GameCanvas.enemies.length - 1])) {
                // The last slot of GameCanvas.enemies is excluded from respawning, judged by
                // equals against that element.
                enemy.respawnTimer--;
                
                if (enemy.respawnTimer <= 0 && enemy.respawns) {
                    int col = GameResources.randomInt(0, 11);
                    int row = GameResources.randomInt(0, 15);
                    
                    while (true) {
                        // Both column and row must differ from the player's, so the player's
                        // entire row and column are ruled out. Any block at the cell counts as
                        // occupying it, alive or not, and the loop redraws candidates until a cell
                        // passes.
                        if (col != GameCanvas.player.col && row != GameCanvas.player.row) {
                            boolean occupied = false;
                            
                            for (int k = 0; k < Block.blocks.length; k++) {
                                if (Block.blocks[k].column == col && Block.blocks[k].row == row) {
                                    occupied = true;
                                    break;
                                }
                            }
                            
                            if (!occupied) {
                                enemy.col = col;
                                enemy.row = row;
                                enemy.pixelX = enemy.col * 18 + 9 + 12;
                                enemy.pixelY = enemy.row * 18 + 16 + 18;
                                enemy.active = true;
                                enemy.facing = GameResources.randomInt(0, 3);
                                enemy.setState((byte)1);
                                break;
                            }
                        }
                        
                        col = GameResources.randomInt(0, 11);
                        row = GameResources.randomInt(0, 15);
                    }
                }
            }
        }
    }
    
    /**
     * Loads enemy resources.
     */
    static void loadType(int type) {
        // A null image marks a type as not loaded yet, so the image and frame data are read once
        // per type.
        if (images[type] == null) {
            images[type] = GameResources.loadImage(8, "" + type);
            readFrameData(type);
        }
    }
    
    private static void readFrameData(int type) {
        // Reads, in order: a short count of frameOffsets shorts, a byte count of tile arrays each
        // prefixed by a short length, and a byte count of cell arrays each prefixed by a byte
        // length. Any exception is printed and leaves the type's tables as far as they were
        // filled.
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/res/enemy/" + type + ".mf"));
        
        try {
            frameOffsets[type] = new short[stream.readShort()];
            
            for (int i = 0; i < frameOffsets[type].length; i++)
                frameOffsets[type][i] = stream.readShort();
            
            frameTiles[type] = new short[stream.readByte()][];
            
            for (int i = 0; i < frameTiles[type].length; i++) {
                frameTiles[type][i] = new short[stream.readShort()];
                
                for (int j = 0; j < frameTiles[type][i].length; j++)
                    frameTiles[type][i][j] = stream.readShort();
            }
            
            frameCells[type] = new byte[stream.readByte()][];
            
            for (int i = 0; i < frameCells[type].length; i++) {
                frameCells[type][i] = new byte[stream.readByte()];
                
                for (int j = 0; j < frameCells[type][i].length; j++)
                    frameCells[type][i][j] = stream.readByte();
            }
            
            stream.close();
            System.gc();
        } catch (Exception ex) {
            System.out.println("readFightImgData ex = " + ex);
        }
    }
    
    /**
     * Returns 1 only when the enemy faces left (2), otherwise 0.
     */
    final int getFrameSet() {
        return facing == 2 ? 1 : 0;
    }
    
    /**
     * Here i selects the animation row, as computed in updateAll from the state offset plus
     * facing.
     */
    final short getFrameValue(int i) {
        return frameCells[type][i][frame];
    }
    
    final short[] getFrameTiles(int i) {
        // Tile arrays are numbered from 1.
        return frameTiles[type][i - 1];
    }
    
    final short[] getCellShorts(int i) {
        // Same 1-based, sign-ignoring lookup as Bullet, but in the type's frameOffsets: i = 2
        // reads entries 4 to 7.
        i = Math.abs(i) - 1;
        short[] shorts = new short[4];
        
        for (int j = 0; j < shorts.length; j++)
            shorts[j] = frameOffsets[type][4 * i + j];
        
        return shorts;
    }
    
    final Image getImage() {
        return images[type];
    }
    
    /**
     * Only states 1 and 3 are set by spawnAt, setState callers and the crush path, and both map to
     * offset 0.
     */
    final int getStateOffset(int state) {
        switch (state) {
            case 1:
                return 0;
            case 3:
                return 0;
            default:
                return -1;
        }
    }
}
