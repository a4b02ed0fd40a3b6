/*
 * Places item pickups on the block grid and applies them when collected. spawn puts one on a cell
 * with a random type. checkPickups collects any pickup the player stands on, applies its effect to
 * the player, lives, energy, enemies or targetsLeft, and starts a popup for types 0 to 4.
 * updatePopups counts each popup's timer down, and that timer both hides the popup and sets the
 * frame and height that drawPopups uses. loadImages must fill the image arrays before draw or
 * drawPopups run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item pickups placed on the board grid. Every static method walks all ten slots of pickups, so
 * each slot must hold an object.
 */
public final class Pickup {
    static Pickup[] pickups = new Pickup[10];
    private static Image[] effectImages = new Image[7];
    private static Image[] popupImages = new Image[5];
    private int type;
    private int pixelX;
    private int pixelY;
    private int column;
    int row;
    boolean active;
    boolean popupVisible;
    /**
     * Popup countdown, set to 15 on collection.
     */
    private int timer;
    private int imageIndex;

    /**
     * effectImages load only into empty slots, but popupImages are reloaded on every call; both
     * come from group 6.
     */
    static void loadImages() {
        for (int i = 0; i < effectImages.length; i++) {
            if (effectImages[i] == null) {
                effectImages[i] = GameResources.loadImage(6, "" + i);
            }
        }
        for (int i = 0; i < popupImages.length; i++) {
            popupImages[i] = GameResources.loadImage(6, "s" + i);
        }
    }

    /**
     * Places the pickup with the same pixel formula as blocks, so column 2 and row 1 give pixel
     * 48, 34, and then picks a random type.
     */
    final void spawn(boolean z, int i, int i2) {
        this.column = i;
        this.row = i2;
        this.pixelX = (this.column * 18) + 12;
        this.pixelY = (this.row * 18) + 16;
        this.active = true;
        this.type = GameResources.randomInt(0, 5);
        EffectSprite.spawnEffect(this.pixelX + 9, this.pixelY + 18, 5, this.column, this.row);
    }

    static void checkPickups() {
        for (int i = 0; i < pickups.length; i++) {
            // A pickup is collected when the player stands on its cell, unless the player is in
            // state 3, dying.
            if (pickups[i].active && pickups[i].column == GameCanvas.player.col && pickups[i].row == GameCanvas.player.row && GameCanvas.player.state != 3) {
                pickups[i].active = false;
                // Only types 0 to 4 get a popup, because imageIndex selects one of the five
                // popupImages.
                if (pickups[i].type <= 4) {
                    pickups[i].popupVisible = true;
                    pickups[i].imageIndex = pickups[i].type;
                    pickups[i].timer = 15;
                }
                // Apply the effect of the collected pickup
                switch (pickups[i].type) {
                    case 0:
                        GameCanvas.addScore(1000);
                        break;
                    case 1:
                        // Step size goes from 2 to 3 to 6 and then stays at 6; any other value is
                        // left for the check below.
                        if (GameCanvas.player.stepSize == 2) {
                            GameCanvas.player.stepSize = 3;
                        } else if (GameCanvas.player.stepSize == 3) {
                            GameCanvas.player.stepSize = 6;
                        } else if (GameCanvas.player.stepSize >= 6) {
                            GameCanvas.player.stepSize = 6;
                        }
                        // The step is cut to a divisor of 18 so that a whole number of steps
                        // crosses one cell; a step of 4 has remainder 2 and becomes 2.
                        if (18 % GameCanvas.player.stepSize != 0) {
                            GameCanvas.player.stepSize -= 18 % GameCanvas.player.stepSize;
                        }
                        break;
                    case 2:
                        // Damage, lives and energy each rise up to a cap of 3, 10 and 84.
                        GameCanvas.player.damage++;
                        if (GameCanvas.player.damage >= 3) {
                            GameCanvas.player.damage = 3;
                            break;
                        }
                        break;
                    case 3:
                        GameCanvas.lives++;
                        if (GameCanvas.lives >= 10) {
                            GameCanvas.lives = 10;
                            break;
                        }
                        break;
                    case 4:
                        // Energy is not added once time is up, but the cap still applies.
                        if (!GameCanvas.timeUp) {
                            GameCanvas.energy += 16;
                        }
                        if (GameCanvas.energy >= 84) {
                            GameCanvas.energy = 84;
                            break;
                        }
                        break;
                    case 5:
                        // Every active, non-aggressive enemy is put into state 3 and gets effect 4
                        // drawn on it.
                        for (int i2 = 0; i2 < GameCanvas.enemies.length; i2++) {
                            if (GameCanvas.enemies[i2].active && !GameCanvas.enemies[i2].aggressive) {
                                GameCanvas.enemies[i2].setState((byte) 3);
                                EffectSprite.spawnEffect(GameCanvas.enemies[i2].pixelX, GameCanvas.enemies[i2].pixelY, 4, pickups[i].column, pickups[i].row);
                            }
                        }
                        break;
                    case 6:
                        GameCanvas.addScore(200);
                        EffectSprite.spawnEffect(pickups[i].pixelX + 9, pickups[i].pixelY + 18 - 2, 4, pickups[i].column, pickups[i].row);
                        // Counts as one target collection, so it can set Actor.blocked just as
                        // collecting the last target does in Block.update().
                        Block.targetsLeft--;
                        if (Block.targetsLeft <= 0) {
                            Actor.blocked = true;
                            break;
                        }
                        break;
                }
            }
        }
    }

    final void draw(Graphics graphics) {
        if (this.active) {
            graphics.setClip(0, 0, 240, 320);
            // Type 6 has a shadow and a two-frame image whose halves switch every three ticks;
            // other types draw one image anchored at the bottom-centre of the cell.
            if (this.type == 6) {
                graphics.drawImage(GameResources.shadowImage, (this.column * 18) + 12 + 9, (this.row * 18) + 16 + 18 + 1, 33);
                if (GameCanvas.ticksMod(6) < 3) {
                    GameResources.drawImageAt(graphics, 0, 0, effectImages[this.type].getWidth() / 2, effectImages[this.type].getHeight(), this.pixelX + 2, this.pixelY - 22, effectImages[this.type]);
                    return;
                } else {
                    GameResources.drawImageAt(graphics, effectImages[this.type].getWidth() / 2, 0, effectImages[this.type].getWidth() / 2, effectImages[this.type].getHeight(), this.pixelX + 2, this.pixelY - 22, effectImages[this.type]);
                    return;
                }
            } else {
                graphics.drawImage(effectImages[this.type], this.pixelX + 9, this.pixelY + 18, 33);
            }
        }
    }

    static void updatePopups() {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].popupVisible) {
                pickups[i].timer--;
                // The popup stays shown while timer runs from 15 down to 0, and it hides on the
                // update that takes the timer below 0.
                if (pickups[i].timer < 0) {
                    pickups[i].popupVisible = false;
                }
            }
        }
    }

    static void drawPopups(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].popupVisible) {
                // Popup images hold three frames stacked vertically, and timer / 5 picks the
                // frame. The y offset timer * 2 - 30 lifts the popup as the timer falls, from
                // pixelY - 6 at 12 to pixelY - 30 at 0.
                GameResources.drawImageAt(graphics, 0, (popupImages[pickups[i].imageIndex].getHeight() / 3) * (pickups[i].timer / 5), popupImages[pickups[i].imageIndex].getWidth(), popupImages[pickups[i].imageIndex].getHeight() / 3, pickups[i].pixelX - 5, pickups[i].pixelY + (pickups[i].timer << 1) - 30, popupImages[pickups[i].imageIndex]);
            }
        }
    }
}
