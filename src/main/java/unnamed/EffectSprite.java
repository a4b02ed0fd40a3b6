/*
 * Runs a fixed pool of short visual effects whose animation data is shared by every effect of the
 * same type. loadEffectImages fills the per-type image and three tables from each type's .mf
 * resource. spawnEffect claims an inactive pool slot. updateEffects, called once per tick, steps
 * each active effect one frame and applies game consequences when an effect reaches its last
 * frame. drawEffects paints active effects. Each pool entry must be constructed before spawnEffect
 * or updateEffects runs, because both read slots without creating them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectSprite extends Sprite {
    /**
     * Indexed by effect type 0 to 7. loadEffectData fills the other three per-type tables
     * alongside this one, so each entry stays null until loadEffectImages has handled that type.
     */
    private static Image[] effectImages = new Image[8];
    /**
     * Per type, a flat list holding four shorts per cell; getCellShorts reads one group of four.
     */
    private static short[][] effectFrameData = new short[8][];
    /**
     * Per type, one short array per entry, looked up by getFrameTiles with a 1-based index.
     */
    private static short[][][] effectOffsets = new short[8][][];
    /**
     * Per type and per state row, one byte per animation step. The row's length sets the last
     * frame index, so it also decides when the end-of-animation handling in updateEffects fires.
     */
    private static byte[][][] effectFlags = new byte[8][][];
    /**
     * Slots are reused, never reallocated, and spawnEffect reads every slot it scans without a
     * null check.
     */
    static EffectSprite[] effectPool = new EffectSprite[40];


    /**
     * Scans in pool order and takes the first inactive slot. It restarts that slot at frame 0 at
     * pixel (x, y) and keeps grid cell (col, row) for the end-of-animation consequences.
     */
    static void spawnEffect(int x, int y, int effectType, int col, int row) {
        EffectSprite effect = null;
        EffectSprite[] spriteArray = effectPool;
        int i = 0;
        do {
            if (i >= spriteArray.length) {
                break;
            }
            if (!spriteArray[i].active) {
                effect = spriteArray[i];
                break;
            }
            i++;
        } while (true);
        effect.pixelX = x;
        effect.pixelY = y;
        effect.col = col;
        effect.row = row;
        // Narrowed to a byte; the type picks the row in every per-type table and the branch in
        // updateEffects.
        effect.type = (byte) effectType;
        effect.frame = 0;
        effect.active = true;
    }

    static void updateEffects() {
        EffectSprite effect;
        effectLoop:
        for (int i = 0; i < effectPool.length; i++) {
            if (effectPool[i] == null || !effectPool[i].active) {
                continue;
            }
            // End-of-animation handling. Every type except 6 is deactivated here; type 6 clears
            // its own flag inside its case, after its block sweep.
            if (effectPool[i].frame == (effectPool[i]).getLastFrameIndex()) {
                if (effectPool[i].type != 6) {
                    (effectPool[i]).active = false;
                }
                switch ((effectPool[i]).type) {
                    case 0:
                        Actor.exitOpen = false;
                        // Only the first pickup that is neither active nor showing its popup is
                        // tried. It gets a 1-in-12 roll (randomInt(0, 11) == 0) to spawn at this
                        // effect's cell, and the loop then jumps whether or not the roll succeeds.
                        // If no pickup is free, the break below lets the frame step as usual.
                        for (int j = 0; j < Pickup.pickups.length; j++) {
                            if (Pickup.pickups[j].active || Pickup.pickups[j].popupVisible) {
                                continue;
                            }
                            int rand = GameResources.randomInt(0, 11);
                            if (rand == 0) {
                                Pickup.pickups[j].spawn(false, (effectPool[i]).col, (effectPool[i]).row);
                            }
                            // 找到空闲道具后直接处理下一个特效，本帧不再推进
                            continue effectLoop;
                        }
                        break;
                    case 1:
                        // Types 1 and 4 set playing again once Block.targetsLeft is zero or below.
                        if (Block.targetsLeft <= 0) {
                            GameCanvas.playing = true;
                        }
                        break;
                    case 4:
                        if (Block.targetsLeft <= 0) {
                            GameCanvas.playing = true;
                        }
                        break;
                    case 6:
                        // Sweeps a 3x3 area covering columns col-1..col+1 and rows row-2..row and
                        // destroys each live block of type 2 or less. Example: col 5, row 7 covers
                        // columns 4-6 and rows 5-7.
                        for (int j = 0; j < 3; j++) {
                            for (int k = 0; k < 3; k++) {
                                for (int l = 0; l < Block.blocks.length; l++) {
                                    if ((Block.blocks[l].type <= 2) && (Block.blocks[l].alive) && ((Block.blocks[l]).column == (effectPool[i]).col - 1 + j) && ((Block.blocks[l]).row == (effectPool[i]).row - 2 + k)) {
                                        Block.blocks[l].destroy();
                                    }
                                }
                            }
                        }
                        (effectPool[i]).active = false;
                        break;
                }
            }

            // Fires on frame 18 whatever the animation length. It clears the entities and advances
            // the level, then calls changeState(16) once level reaches 50, and otherwise rebuilds
            // the stage for the new level.
            if ((effectPool[i]).type == 7) {
                if (effectPool[i].frame == 18) {
                    Actor.blocked = false;
                    GameCanvas.playing = false;
                    GameCanvas.resetEntities();
                    GameCanvas.level++;
                    if (GameCanvas.level >= 50) {
                        GameCanvas.changeState((byte) 16);
                    }else {
                        GameCanvas.resetStage();
                    }
                }
            }
            // This runs only while a type 6 effect is still active, so not on the pass where it
            // ended. It uses the same 3x3 area as the block sweep and puts a player inside it into
            // action 3, unless the player is already in state 3 or Actor.blocked is set.
            if (((effectPool[i]).type == 6) && (effectPool[i].active)) {
                for (int j = 0; j < 3; j++) {
                    for (int k = 0; k < 3; k++) {
                        if (GameCanvas.player.col == effectPool[i].col - 1 + j
                                && GameCanvas.player.row == effectPool[i].row - 2 + k) {
                            if (((GameCanvas.player).state != 3) && (!Actor.blocked)) {
                                GameCanvas.player.setAction((byte) 3);
                            }
                        }
                    }
                }
            }

            // Frames wrap to 0 after the last index, so a row of length n cycles 0..n-1. An effect
            // deactivated above is also reset to frame 0 here.
            effect = effectPool[i];
            if (effectPool[i].frame < effect.getLastFrameIndex()) {
                effect.frame += 1;
            } else {
                effect.frame = 0;
            }
        }
    }

    /**
     * Draws each active effect. For types 0, 1 and 5 it then redraws what sits in the row below
     * the effect's cell so that it stays on top: block icons, plus the player and the icon under
     * the player when the player is in that cell.
     */
    static void drawEffects(Graphics g) {
        int x;
        int y;

        for (int i = 0; i < effectPool.length; i++)
            if (effectPool[i] != null) {
                if (!effectPool[i].active) {
                    continue;
                }
                (effectPool[i]).draw(g);
                //会多画一遍角色
                EffectSprite effect2 = effectPool[i];
                if (effect2.type <= 1 || effect2.type == 5) {
                    // Turns pixel position into grid coordinates using 18-pixel cells and offsets
                    // of 12 and 17; y + 1 is the row then compared. Example: pixelX 48 and pixelY
                    // 53 give x 2 and y 2, so row 3 is checked.
                    x = (effect2.pixelX - 12) / 18;
                    y = (effect2.pixelY - 16 - 1) / 18;
                    for (int j = 0; j < Block.blocks.length; j++) {
                        if ((x == Block.blocks[j].column) && (y + 1 == Block.blocks[j].row)) {
                            if ((Block.blocks[j].alive) && (Block.blocks[j].showIcon)) {
                                // Restores the full 240x320 clip, because earlier drawing may
                                // leave a narrower one. Anchor 17 is HCENTER|TOP, so the icon is
                                // centred 9 pixels right of the block's left edge and its bottom
                                // touches the block's top.
                                g.setClip(0, 0, 240, 320);
                                g.drawImage(Block.iconImages[Block.blocks[j].type], Block.blocks[j].pixelX + 9, Block.blocks[j].pixelY - Block.iconImages[Block.blocks[j].type].getHeight(), 17);
                            }
                        }
                    }
                    if ((x == GameCanvas.player.col) && (y + 1 == GameCanvas.player.row)) {
                        GameCanvas.player.draw(g);
                        for (int j = 0; j < Block.blocks.length; j++) {
                            if ((GameCanvas.player.col == Block.blocks[j].column) && (GameCanvas.player.row + 1 == Block.blocks[j].row) && (Block.blocks[j].alive) && (Block.blocks[j].showIcon)) {
                                g.setClip(0, 0, 240, 320);
                                g.drawImage(Block.iconImages[Block.blocks[j].type], Block.blocks[j].pixelX + 9, Block.blocks[j].pixelY - Block.iconImages[Block.blocks[j].type].getHeight(), 17);
                            }
                        }
                    }
                }
            }

    }

    /**
     * A non-null image marks a type as loaded, so repeated calls only load types not yet done.
     */
    static void loadEffectImages() {
        for (int i = 0; i < 8; i++) {
            if (effectImages[i] == null) {
                effectImages[i] = GameResources.loadImage(5, i + "");
                loadEffectData(i);
            }
        }
    }

    /**
     * Reads /res/effect/<type>.mf in three sections. First comes a short count and that many
     * shorts, then a byte count of short-length short arrays, then a byte count of byte-length
     * byte arrays. A read error is printed, and tables assigned before it keep their values.
     */
    private static void loadEffectData(int type) {
        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/" + "effect/" + type + ".mf"));
        try {
            effectFrameData[type] = new short[dis.readShort()];
            for (int i = 0; i < effectFrameData[type].length; i++) {
                effectFrameData[type][i] = dis.readShort();
            }
            effectOffsets[type] = new short[dis.readByte()][];
            for (int i = 0; i < effectOffsets[type].length; i++) {
                effectOffsets[type][i] = new short[dis.readShort()];
                for (int j = 0; j < effectOffsets[type][i].length; j++) {
                    effectOffsets[type][i][j] = dis.readShort();
                }
            }
            effectFlags[type] = new byte[dis.readByte()][];
            for (int i = 0; i < effectFlags[type].length; i++) {
                effectFlags[type][i] = new byte[dis.readByte()];
                for (int j = 0; j < effectFlags[type][i].length; j++) {
                    effectFlags[type][i][j] = dis.readByte();
                }
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("readEffectData ex = " + e);
        }
    }

    /**
     * Taken from the length of the effectFlags row chosen by the inherited state field for the
     * current type.
     */
    private int getLastFrameIndex() {
        return effectFlags[type][state].length - 1;
    }

    /**
     * Returns a fresh copy of cell |frameIndex|, counted from 1, so the sign is dropped. Example:
     * frameIndex -3 gives i = 2 and reads shorts 8 to 11.
     */
    final short[] getCellShorts(int frameIndex) {
        int i = Math.abs(frameIndex) - 1;
        short[] frameRect = new short[4];
        for (int j = 0; j < frameRect.length; j++) {
            frameRect[j] = effectFrameData[type][(i << 2) + j];
        }
        return frameRect;
    }

    final Image getImage() {
        return effectImages[type];
    }

    /**
     * frameIndex is 1-based here as well; 0 would read index -1.
     */
    final short[] getFrameTiles(int frameIndex) {
        return effectOffsets[type][frameIndex - 1];
    }

    /**
     * Returns the byte for row i at the current frame, widened to short.
     */
    final short getFrameValue(int i) {
        return effectFlags[type][i][frame];
    }

    public final int getStateOffset(int i) {
        return i;
    }
}
