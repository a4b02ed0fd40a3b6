/*
 * Keeps the board's blocks in the static array blocks. loadMap reads a level's cell bytes, and
 * createBlocks turns every non-empty cell into a block on a 12-column grid of 18-pixel cells.
 * buildStep then adds new solid blocks one cell at a time along buildDirection, and a new block
 * can trap an enemy that destroy() later releases. update moves pushed blocks, lets the player
 * collect target blocks (type above 13) and settles the combo bonus, while drawScene paints
 * blocks, pickups, bullets, enemies and the player in row order. loadMap must run before
 * createBlocks, and loadImages must run before any block is drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Block {
    boolean alive;
    /**
     * While true the block plays its fade-in strip in draw() and is skipped by update(); draw()
     * clears the flag after ten frames.
     */
    private boolean appearing;
    private int appearFrame;
    int type;
    boolean showIcon = true;
    /**
     * Set by update() on blocks of types 0 to 2 that share a cell with a live target; drawScene
     * then bobs an arrow above such a block.
     */
    private boolean coversTarget;
    /**
     * Top-left pixel of the block; for a block resting on a cell this equals column * 18 + 12 and
     * row * 18 + 16.
     */
    int pixelX;
    int pixelY;
    int column;
    int row;
    /**
     * Per-tick pixel movement set by startMoving(): plus or minus 6 on one axis, so a move from a
     * resting cell reaches the next cell after three ticks.
     */
    private int velocityX;
    private int velocityY;
    private static Image[] bodyImages = new Image[26];
    static Image[] iconImages = new Image[17];
    /**
     * Scratch list used only while createBlocks fills blocks; it is set to null afterwards.
     */
    private static Vector pending = new Vector();
    /**
     * Each target block counts twice here, which matches the single revival of collected targets
     * at the half-way point in update(); type 6 pickups also subtract one.
     */
    static int targetsLeft;
    /**
     * 0 up, 1 down, 2 left, 3 right, as read by canMove() and startMoving().
     */
    int direction;
    boolean moving;
    /**
     * Id of the enemy trapped inside this block, or -1; only buildStep() sets an id other than -1.
     */
    private int capturedEnemyId;
    int health;
    static Block[] blocks;
    /**
     * Target blocks are passable, so canMove() lets a sliding block run onto their cells.
     */
    boolean passable;
    private static byte[] mapData;
    /**
     * building stays true until buildStep() stops, and buildColumn and buildRow hold the cell that
     * the next step grows from.
     */
    static boolean building;
    static int buildDirection;
    static int buildColumn;
    static int buildRow;
    static int totalTargets;

    /**
     * Reads /res/scene/<i>.mf as an int count followed by that many cell bytes, then a one-byte
     * count with its bytes for Enemy.extraBytes, then a one-byte count with its bytes for
     * Actor.scratchBytes. Any exception is printed and reading stops, leaving the arrays as far as
     * they were replaced.
     */
    static void loadMap(int i) {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/scene/" + i + ".mf"));
        try {
            mapData = new byte[dataInputStream.readInt()];
            for (int i2 = 0; i2 < mapData.length; i2++) {
                mapData[i2] = dataInputStream.readByte();
            }
            Enemy.extraBytes = new byte[dataInputStream.readByte()];
            for (int i3 = 0; i3 < Enemy.extraBytes.length; i3++) {
                Enemy.extraBytes[i3] = dataInputStream.readByte();
            }
            Actor.scratchBytes = new byte[dataInputStream.readByte()];
            for (int i4 = 0; i4 < Actor.scratchBytes.length; i4++) {
                Actor.scratchBytes[i4] = dataInputStream.readByte();
            }
            dataInputStream.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("readMapData ex = " + e);
        }
    }

    /**
     * Reads mapData row by row with 12 cells per row, and a byte of -1 is an empty cell. For
     * example, index 27 gives column 3 and row 2, which puts the block at pixel 66, 52.
     */
    static void createBlocks() {
        pending = new Vector();
        for (int i = 0; i < mapData.length; i++) {
            if (mapData[i] != -1) {
                Block block = new Block();
                block.alive = true;
                block.appearing = false;
                block.appearFrame = 0;
                block.type = mapData[i];
                // Each target adds 2 to targetsLeft and totalTargets copies the running value, so
                // five targets give 10 when targetsLeft starts at 0.
                if (block.type > 13) {
                    targetsLeft += 2;
                    totalTargets = targetsLeft;
                }
                // Targets show no icon and do not stop sliding blocks in canMove().
                if (block.type > 13) {
                    block.showIcon = false;
                    block.passable = true;
                }
                block.column = i % 12;
                block.row = i / 12;
                block.pixelX = (block.column * 18) + 12;
                block.pixelY = (block.row * 18) + 16;
                pending.addElement(block);
                block.health = 3;
                block.capturedEnemyId = -1;
            }
        }
        // The order of the blocks array sets which block is drawn first within a row.
        blocks = new Block[pending.size()];
        pending.copyInto(blocks);
        pending = null;
    }

    // Adds one block to the line being built; enemies on the new cell get trapped inside it.
    static void buildStep() {
        Vector vector = new Vector();
        boolean captured = false;
        byte capturedId = -1;
        Block block;
        // Each case looks at the next cell in buildDirection. It stops building if a live solid
        // block is there; otherwise it appends a type 0 block and moves buildColumn or buildRow
        // onto that cell. blocks is replaced by a copy that is one longer, so code holding the old
        // array does not see the new block.
        switch (buildDirection) {
            case 0:
                for (int i = 0; i < blocks.length; i++) {
                    // Only solid blocks (type 13 or below) stop the line, so a live target on the
                    // cell gets built over.
                    if (blocks[i].type <= 13 && blocks[i].alive && blocks[i].column == buildColumn && blocks[i].row == buildRow - 1) {
                        building = false;
                        return;
                    }
                }
                for (int i2 = 0; i2 < GameCanvas.enemies.length; i2++) {
                    // The first non-aggressive enemy in the target cell is deactivated, and the new
                    // block keeps its id; others in the cell stay free.
                    if (!captured && GameCanvas.enemies[i2].active && !GameCanvas.enemies[i2].aggressive && GameCanvas.enemies[i2].col == buildColumn && GameCanvas.enemies[i2].row == buildRow - 1) {
                        GameCanvas.enemies[i2].active = false;
                        // The huge respawnTimer marks the enemy as trapped. destroy() looks for a
                        // respawnTimer above 1000 to find the enemy and release it.
                        GameCanvas.enemies[i2].respawnTimer = 1000000;
                        captured = true;
                        capturedId = GameCanvas.enemies[i2].id;
                    }
                }
                // Copying into the vector and back grows blocks by one while keeping the earlier
                // blocks in their order.
                for (int i3 = 0; i3 < blocks.length; i3++) {
                    vector.addElement(blocks[i3]);
                }
                block = new Block();
                if (captured) {
                    block.capturedEnemyId = capturedId;
                } else {
                    block.capturedEnemyId = -1;
                }
                block.alive = true;
                block.type = 0;
                block.column = buildColumn;
                block.row = buildRow - 1;
                block.pixelX = (block.column * 18) + 12;
                block.pixelY = (block.row * 18) + 16;
                block.health = 3;
                vector.addElement(block);
                blocks = new Block[vector.size()];
                vector.copyInto(blocks);
                // Moving up, the line ends once row 0 is filled: from buildRow 1 the block lands
                // on row 0, buildRow becomes 0 and building is cleared.
                buildRow--;
                if (buildRow <= 0) {
                    building = false;
                    return;
                }
                break;
            case 1:
                for (int i4 = 0; i4 < blocks.length; i4++) {
                    if (blocks[i4].type <= 13 && blocks[i4].alive && blocks[i4].column == buildColumn && blocks[i4].row == buildRow + 1) {
                        building = false;
                        return;
                    }
                }
                for (int i5 = 0; i5 < GameCanvas.enemies.length; i5++) {
                    if (!captured && GameCanvas.enemies[i5].active && !GameCanvas.enemies[i5].aggressive && GameCanvas.enemies[i5].col == buildColumn && GameCanvas.enemies[i5].row == buildRow + 1) {
                        GameCanvas.enemies[i5].active = false;
                        GameCanvas.enemies[i5].respawnTimer = 1000000;
                        captured = true;
                        capturedId = GameCanvas.enemies[i5].id;
                    }
                }
                for (int i6 = 0; i6 < blocks.length; i6++) {
                    vector.addElement(blocks[i6]);
                }
                block = new Block();
                if (captured) {
                    block.capturedEnemyId = capturedId;
                } else {
                    block.capturedEnemyId = -1;
                }
                block.alive = true;
                block.type = 0;
                block.column = buildColumn;
                block.row = buildRow + 1;
                block.pixelX = (block.column * 18) + 12;
                block.pixelY = (block.row * 18) + 16;
                block.health = 3;
                vector.addElement(block);
                blocks = new Block[vector.size()];
                vector.copyInto(blocks);
                buildRow++;
                // Moving down, building ends once buildRow reaches 15.
                if (buildRow >= 15) {
                    building = false;
                    return;
                }
                break;
            case 2:
                for (int i7 = 0; i7 < blocks.length; i7++) {
                    if (blocks[i7].type <= 13 && blocks[i7].alive && blocks[i7].column == buildColumn - 1 && blocks[i7].row == buildRow) {
                        building = false;
                        return;
                    }
                }
                // Moving left from column 0 there is no cell to fill, so building ends without
                // adding a block.
                if (buildColumn == 0) {
                    building = false;
                    return;
                }
                for (int i8 = 0; i8 < GameCanvas.enemies.length; i8++) {
                    if (!captured && GameCanvas.enemies[i8].active && !GameCanvas.enemies[i8].aggressive && GameCanvas.enemies[i8].col == buildColumn - 1 && GameCanvas.enemies[i8].row == buildRow) {
                        GameCanvas.enemies[i8].active = false;
                        GameCanvas.enemies[i8].respawnTimer = 1000000;
                        captured = true;
                        capturedId = GameCanvas.enemies[i8].id;
                    }
                }
                for (int i9 = 0; i9 < blocks.length; i9++) {
                    vector.addElement(blocks[i9]);
                }
                block = new Block();
                if (captured) {
                    block.capturedEnemyId = capturedId;
                } else {
                    block.capturedEnemyId = -1;
                }
                block.alive = true;
                block.type = 0;
                block.column = buildColumn - 1;
                block.row = buildRow;
                block.pixelX = (block.column * 18) + 12;
                block.pixelY = (block.row * 18) + 16;
                block.health = 3;
                vector.addElement(block);
                blocks = new Block[vector.size()];
                vector.copyInto(blocks);
                buildColumn--;
                // Column 0 is the left edge, so building ends once it is filled.
                if (buildColumn <= 0) {
                    building = false;
                    return;
                }
                break;
            case 3:
                for (int i10 = 0; i10 < blocks.length; i10++) {
                    if (blocks[i10].type <= 13 && blocks[i10].alive && blocks[i10].column == buildColumn + 1 && blocks[i10].row == buildRow) {
                        building = false;
                        return;
                    }
                }
                // Column 11 is the right edge of the 12-column grid.
                if (buildColumn == 11) {
                    building = false;
                    return;
                }
                for (int i11 = 0; i11 < GameCanvas.enemies.length; i11++) {
                    if (!captured && GameCanvas.enemies[i11].active && !GameCanvas.enemies[i11].aggressive && GameCanvas.enemies[i11].col == buildColumn + 1 && GameCanvas.enemies[i11].row == buildRow) {
                        GameCanvas.enemies[i11].active = false;
                        GameCanvas.enemies[i11].respawnTimer = 1000000;
                        captured = true;
                        capturedId = GameCanvas.enemies[i11].id;
                    }
                }
                for (int i12 = 0; i12 < blocks.length; i12++) {
                    vector.addElement(blocks[i12]);
                }
                block = new Block();
                if (captured) {
                    block.capturedEnemyId = capturedId;
                } else {
                    block.capturedEnemyId = -1;
                }
                block.alive = true;
                block.type = 0;
                block.column = buildColumn + 1;
                block.row = buildRow;
                block.pixelX = (block.column * 18) + 12;
                block.pixelY = (block.row * 18) + 16;
                block.health = 3;
                vector.addElement(block);
                blocks = new Block[vector.size()];
                vector.copyInto(blocks);
                buildColumn++;
                if (buildColumn >= 11) {
                    building = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Treats the sprite's pixelX and pixelY as the bottom-centre of an 18-pixel box and tests that
     * box against this block's 18-pixel square, with touching edges not counting. For a block at x
     * 12 and a sprite at x 39, the sprite's box starts at 30, which only touches the block's right
     * edge at 30, so the result is false.
     */
    final boolean overlaps(Sprite sprite) {
        int i = sprite.pixelX - 9;
        int i2 = sprite.pixelY - 18;
        if (this.pixelX >= i + 18 || this.pixelY >= i2 + 18 || i >= this.pixelX + 18 || i2 >= this.pixelY + 18) {
            return false;
        }
        return true;
    }

    /**
     * Shadows are drawn first, anchored bottom-centre (33), so everything else drawn in the frame
     * covers them.
     */
    static void drawScene(Graphics graphics) {
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            if (!GameCanvas.enemies[i].aggressive && GameCanvas.enemies[i].active) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(GameResources.shadowImage, GameCanvas.enemies[i].pixelX, GameCanvas.enemies[i].pixelY + 1, 33);
            }
        }
        // Draw row by row so nearer objects overlap farther ones
        for (int i2 = 0; i2 < 16; i2++) {
            for (int i3 = 0; i3 < Pickup.pickups.length; i3++) {
                if (Pickup.pickups[i3].row == i2) {
                    Pickup.pickups[i3].draw(graphics);
                }
            }
            for (int i4 = 0; i4 < blocks.length; i4++) {
                if (blocks[i4].row == i2 && blocks[i4].type > 13) {
                    blocks[i4].draw(graphics);
                }
            }
            for (int i5 = 0; i5 < blocks.length; i5++) {
                if (blocks[i5].row == i2 && blocks[i5].type <= 13) {
                    blocks[i5].draw(graphics);
                }
            }
            // Arrows mark solid blocks that cover a live target, and the arrow's y offset switches
            // between -7 and -5 every five ticks.
            for (int i6 = 0; i6 < blocks.length; i6++) {
                if (blocks[i6].coversTarget) {
                    if (GameCanvas.ticksMod(10) < 5) {
                        graphics.drawImage(GameResources.arrowImage, blocks[i6].pixelX + 3, blocks[i6].pixelY - 7, 20);
                    } else {
                        graphics.drawImage(GameResources.arrowImage, blocks[i6].pixelX + 3, blocks[i6].pixelY - 5, 20);
                    }
                }
            }
            for (int i7 = 0; i7 < Bullet.bullets.length; i7++) {
                if (Bullet.bullets[i7].active && Bullet.bullets[i7].row == i2) {
                    Bullet.bullets[i7].draw(graphics);
                }
            }
            for (int i8 = 0; i8 < GameCanvas.enemies.length; i8++) {
                if (GameCanvas.enemies[i8].row == i2 && GameCanvas.enemies[i8].active && !GameCanvas.enemies[i8].aggressive) {
                    GameCanvas.enemies[i8].draw(graphics);
                }
            }
            // The player is not drawn while in state 3.
            if (GameCanvas.player.row == i2 && GameCanvas.player.state != 3) {
                GameCanvas.player.draw(graphics);
            }
        }
        // After the row pass, non-aggressive enemies on the player's cell with a larger pixelY
        // than the player are drawn again, so they appear in front of the player.
        for (int i9 = 0; i9 < GameCanvas.enemies.length; i9++) {
            if (!GameCanvas.enemies[i9].aggressive && GameCanvas.player.col == GameCanvas.enemies[i9].col && GameCanvas.player.row == GameCanvas.enemies[i9].row && GameCanvas.player.pixelY < GameCanvas.enemies[i9].pixelY) {
                GameCanvas.enemies[i9].draw(graphics);
            }
        }
    }

    /**
     * Runs once per tick. It slides moving blocks, handles the player collecting targets,
     * refreshes coversTarget and then settles the combo bonus, skipping blocks that are dead or
     * still appearing.
     */
    static void update() {
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i].alive && !blocks[i].appearing) {
                if (blocks[i].moving) {
                    Block block = blocks[i];
                    block.pixelX += block.velocityX;
                    block.pixelY += block.velocityY;
                    // column and row follow the pixel position by integer division, so in the
                    // middle of a move they name the lower-numbered of the two cells; for example,
                    // x 42 gives column 1.
                    block.column = (block.pixelX - 12) / 18;
                    block.row = (block.pixelY - 16) / 18;
                    // A moving block stops only when it sits exactly on a cell and canMove()
                    // fails. With speed 6 and 18-pixel cells, that alignment comes every third
                    // tick.
                    if ((block.pixelX - 12) % 18 == 0 && (block.pixelY - 16) % 18 == 0 && !block.canMove()) {
                        block.velocityX = 0;
                        block.velocityY = 0;
                        block.moving = false;
                    }
                }
                // A live target on the player's cell is collected unless the player is in state 3.
                if (blocks[i].column == GameCanvas.player.col && blocks[i].row == GameCanvas.player.row && GameCanvas.player.state != 3 && blocks[i].type > 13) {
                    GameCanvas.addScore(100);
                    EffectSprite.spawnEffect(blocks[i].pixelX + 9, blocks[i].pixelY + 18 + 8, 1, blocks[i].column, blocks[i].row);
                    targetsLeft--;
                    blocks[i].alive = false;
                    int newType = GameResources.randomInt(14, 22);
                    // At half way, all collected targets come back as a new type
                    if (targetsLeft == totalTargets / 2) {
                        for (int i2 = 0; i2 < blocks.length; i2++) {
                            if (blocks[i2].type > 13 && !blocks[i2].alive) {
                                blocks[i2].alive = true;
                                blocks[i2].appearing = true;
                                blocks[i2].type = newType;
                            }
                        }
                    }
                    if (targetsLeft <= 0) {
                        Actor.blocked = true;
                    }
                }
                // Only types 0 to 2 track whether a live target shares their cell, and the flag is
                // cleared first so that it drops once the target is gone.
                if (blocks[i].type <= 2) {
                    blocks[i].coversTarget = false;
                    for (int i3 = 0; i3 < blocks.length; i3++) {
                        if (blocks[i3].type >= 14 && blocks[i3].column == blocks[i].column && blocks[i3].row == blocks[i].row && blocks[i3].alive) {
                            blocks[i].coversTarget = true;
                        }
                    }
                }
            }
        }
        // Any moving block, or a combo already on show, ends update here and leaves bonus
        // unchanged.
        for (int i4 = 0; i4 < blocks.length; i4++) {
            if (blocks[i4].moving || GameCanvas.showCombo) {
                return;
            }
        }
        // With all blocks at rest, a bonus of 2 or more starts a 20-tick combo display; a lower
        // bonus is reset to 0.
        if (GameCanvas.bonus >= 2) {
            GameCanvas.showCombo = true;
            GameCanvas.comboTimer = 20;
            return;
        }
        GameCanvas.bonus = 0;
    }

    /**
     * An appearing block shows one 15-pixel frame of transitionImage per call, taken from x =
     * appearFrame * 15 (frame 3 starts at 45). After the tenth call the block draws normally.
     */
    private void draw(Graphics graphics) {
        if (this.appearing) {
            GameResources.drawImageAt(graphics, 0 + (this.appearFrame * 15), 0, 15, 15, this.pixelX, this.pixelY, GameResources.transitionImage);
            this.appearFrame++;
            if (this.appearFrame >= 10) {
                this.appearing = false;
            }
        } else if (this.alive) {
            graphics.setClip(0, 0, 240, 320);
            if (this.type < 14) {
                // A block holding an enemy uses bodyImages[type + 23] and iconImages[type + 14];
                // with 26 and 17 images, those indexes exist only for types 0 to 2.
                if (this.capturedEnemyId != -1) {
                    graphics.drawImage(bodyImages[this.type + 23], this.pixelX, this.pixelY, 20);
                } else {
                    graphics.drawImage(bodyImages[this.type], this.pixelX, this.pixelY, 20);
                }
                if (this.showIcon) {
                    if (this.capturedEnemyId != -1) {
                        // The icon is centred above the block and raised by the height of the
                        // plain icon for this type.
                        graphics.drawImage(iconImages[this.type + 14], this.pixelX + 9, this.pixelY - iconImages[this.type].getHeight(), 17);
                    } else {
                        graphics.drawImage(iconImages[this.type], this.pixelX + 9, this.pixelY - iconImages[this.type].getHeight(), 17);
                    }
                }
            }
            // Target images hold three frames side by side. ticksMod(9) shows each frame for three
            // ticks, drawn 4 pixels above the cell.
            if (this.type > 13) {
                if (GameCanvas.ticksMod(9) < 3) {
                    GameResources.drawImageAt(graphics, 0, 0, bodyImages[this.type].getWidth() / 3, bodyImages[this.type].getHeight(), this.pixelX, this.pixelY - 4, bodyImages[this.type]);
                } else if (GameCanvas.ticksMod(9) < 6) {
                    GameResources.drawImageAt(graphics, bodyImages[this.type].getWidth() / 3, 0, bodyImages[this.type].getWidth() / 3, bodyImages[this.type].getHeight(), this.pixelX, this.pixelY - 4, bodyImages[this.type]);
                } else {
                    GameResources.drawImageAt(graphics, (bodyImages[this.type].getWidth() / 3) << 1, 0, bodyImages[this.type].getWidth() / 3, bodyImages[this.type].getHeight(), this.pixelX, this.pixelY - 4, bodyImages[this.type]);
                }
            }
        }
    }

    // False when the board edge or a solid block lies in the moving direction.
    final boolean canMove() {
        boolean atEdge;
        switch (this.direction) {
            case 0:
                atEdge = this.row == 0;
                break;
            case 1:
                atEdge = this.row == 15;
                break;
            case 2:
                atEdge = this.column == 0;
                break;
            case 3:
                atEdge = this.column == 11;
                break;
            default:
                atEdge = false;
                break;
        }
        // Grid edges are checked first, with row 0, row 15, column 0 and column 11 as the limits.
        if (atEdge) {
            return false;
        }
        switch (this.direction) {
            case 0:
                // Then any live, non-passable block on the neighbouring cell stops the move, so
                // targets never do.
                for (int i = 0; i < blocks.length; i++) {
                    if (blocks[i].alive && this.column == blocks[i].column && this.row == blocks[i].row + 1 && !blocks[i].passable) {
                        return false;
                    }
                }
                break;
            case 1:
                for (int i2 = 0; i2 < blocks.length; i2++) {
                    if (blocks[i2].alive && this.column == blocks[i2].column && this.row == blocks[i2].row - 1 && !blocks[i2].passable) {
                        return false;
                    }
                }
                break;
            case 2:
                for (int i3 = 0; i3 < blocks.length; i3++) {
                    if (blocks[i3].alive && this.row == blocks[i3].row && this.column == blocks[i3].column + 1 && !blocks[i3].passable) {
                        return false;
                    }
                }
                break;
            case 3:
                for (int i4 = 0; i4 < blocks.length; i4++) {
                    if (blocks[i4].alive && this.row == blocks[i4].row && this.column == blocks[i4].column - 1 && !blocks[i4].passable) {
                        return false;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sets speed 6 on the axis of direction only; the other axis keeps its value, which update()
     * resets to 0 whenever a block stops.
     */
    final void startMoving() {
        this.moving = true;
        switch (this.direction) {
            case 0:
                this.velocityY = -6;
                return;
            case 1:
                this.velocityY = 6;
                return;
            case 2:
                this.velocityX = -6;
                return;
            case 3:
                this.velocityX = 6;
                return;
            default:
                return;
        }
    }

    /**
     * Marks the block dead and scores 100 for every type. Only types 0 to 2 go further: they free
     * the enemy held inside or, when empty, spawn effect 0 at the bottom-centre of the cell.
     */
    final void destroy() {
        this.alive = false;
        this.coversTarget = false;
        GameCanvas.addScore(100);
        if (this.type > 2) {
            return;
        }
        if (this.capturedEnemyId != -1) {
            // Release the enemy trapped inside this block
            for (int i = 0; i < GameCanvas.enemies.length; i++) {
                // A trapped enemy is matched by id, must still be inactive and must carry the
                // respawnTimer marker from buildStep(). It reappears at the bottom-centre of this
                // block's cell; column 2 gives x = 2 * 18 + 9 + 12 = 57.
                if (GameCanvas.enemies[i].id == this.capturedEnemyId && !GameCanvas.enemies[i].active && GameCanvas.enemies[i].respawnTimer > 1000) {
                    GameCanvas.enemies[i].active = true;
                    GameCanvas.enemies[i].col = this.column;
                    GameCanvas.enemies[i].row = this.row;
                    GameCanvas.enemies[i].pixelX = (this.column * 18) + 9 + 12;
                    GameCanvas.enemies[i].pixelY = (this.row * 18) + 16 + 18;
                }
            }
            // A block that held an enemy spawns no effect.
            return;
        }
        EffectSprite.spawnEffect(this.pixelX + 9, this.pixelY + 18, 0, this.column, this.row);
    }

    /**
     * Loads from group 3 only the slots that are still null, named b0 to b25 and t0 to t16, so
     * repeated calls keep images already loaded.
     */
    static void loadImages() {
        for (int i = 0; i < bodyImages.length; i++) {
            if (bodyImages[i] == null) {
                bodyImages[i] = GameResources.loadImage(3, "b" + i);
            }
        }
        for (int i2 = 0; i2 < iconImages.length; i2++) {
            if (iconImages[i2] == null) {
                iconImages[i2] = GameResources.loadImage(3, "t" + i2);
            }
        }
    }

    /**
     * Returns its argument unchanged.
     */
    static int identity(int i) {
        return i;
    }

    /**
     * Returns its argument unchanged.
     */
    static int sameValue(int i) {
        return i;
    }
}
