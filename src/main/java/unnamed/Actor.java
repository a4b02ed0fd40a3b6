/*
 * Moves a player actor over a grid of 18-pixel tiles, animates it from per-type sprite tables that
 * are loaded once into static arrays, and pushes or damages the Block entities it walks into.
 * requestMove turns input into pendingAction plus a velocity. update advances the frame, applies
 * pendingAction through setAction, then runs that action's logic: WALK tests blocks and the board
 * edge, while USE, DEATH, VICTORY and PUSH act once their last frame is reached. The static flags
 * canMove, exitOpen and blocked, together with Block.building, gate input. loadActor must have run
 * for a type before any frame lookup for that type.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends Sprite {

	/**
	 * Per-type tables indexed by actor type 0 to 2; loadActor fills them, and a type's entry stays
	 * null until that type is loaded.
	 */
	private static Image[] actorImages = new Image[3];
	/**
	 * Cell rectangles stored as four shorts per cell, read by getCellShorts.
	 */
	private static short[][] actorShortData = new short[3][];
	private static short[][][] actorShortTables = new short[3][][];
	/**
	 * Indexed as [type][stateOffset + facing][frame]; the length of each row sets lastFrame.
	 */
	private static byte[][][] frameData = new byte[3][][];
	/**
	 * Tile pitch in pixels; initActor and the walk code place tile (0,0) at pixel (21, 34).
	 */
	static final int TILE_SIZE = 18;
	static final int SPRITE_SIZE = 16;
	static final int SPRITE_PAD = 1;

	static final byte ACTION_IDLE = 0;
	static final byte ACTION_WALK = 1;
	static final byte ACTION_USE = 2;
	static final byte ACTION_DEATH = 3;
	static final byte ACTION_VICTORY = 4;
	static final byte ACTION_PUSH = 5;
	/**
	 * Pixels moved per update while walking.
	 */
	int stepSize;
	int damage;
	int lastFacing;
	/**
	 * Action that update applies at its next call; one-shot actions keep it equal to themselves
	 * until their handler ends them.
	 */
	byte pendingAction;

	static byte[] scratchBytes;

	/**
	 * While true, requestMove ignores all input.
	 */
	static boolean blocked  = false;
	/**
	 * Consumed when a victory animation ends, spawning effect 7 at (120, 140).
	 */
	static boolean effectPending  = false;
	/**
	 * Set only at the end of update: true when the actor sits exactly on a tile, false while it is
	 * between tiles.
	 */
	private static boolean canMove;

	/** Set when a hit target's layer drops to 0; blocks a repeated move in the facing direction. */
	static boolean exitOpen = false;
	/**
	 * Block damaged when a USE animation ends; hitTarget re-points it along a chain of blocks.
	 */
	private static Block target;

	/** Initialise the actor of the given type at tile (startX, startY). */
	final void initActor(int actorType, int startX, int startY) {
		this.type = (byte) actorType;
		this.active = true;
		this.col = startX;
		this.row = startY;
		// Example: col 2 gives pixelX 57 and row 0 gives pixelY 34; the walk code inverts this
		// with (pixelX - 21) / 18.
		this.pixelX = this.col * TILE_SIZE + 9 + 12;
		this.pixelY = this.row * TILE_SIZE + 16 + 18;
		// setAction copies lastFacing into facing, so both are set to 1 straight after it.
		this.setAction(ACTION_IDLE);
		this.facing = 1;
		this.lastFacing = 1;
		switch (this.type) {
		case 0:
			this.damage = 1;
			this.stepSize = 6;
			break;
		case 1:
			this.damage = 3;
			this.stepSize = 2;
			break;
		case 2:
			this.damage = 2;
			this.stepSize = 3;
			break;
		}
		// Lowers the step by the remainder; with steps 6, 2 and 3 the remainder is 0, so nothing
		// changes.
		if (TILE_SIZE % this.stepSize != 0) {
			this.stepSize -= TILE_SIZE % this.stepSize;
		}
	}

	/** Switch to a new animation action, resetting state. */
	final void setAction(byte newAction) {
		// Resets frame and velocity and restores facing from lastFacing. Only WALK derives a
		// velocity from facing; the one-shot actions set pendingAction to themselves, so update
		// does not switch away from them until their handlers call setAction(ACTION_IDLE).
		this.state = newAction;
		this.facing = this.lastFacing;
		this.pendingAction = 0;
		this.frame = 0;
		this.vx = 0;
		this.vy = 0;
		switch (this.state) {
		case ACTION_IDLE:

			break;
		case ACTION_WALK:
			switch (this.facing) {
			case 0:
				this.vy = -this.stepSize;
				break;
			case 1:
				this.vy = this.stepSize;
				break;
			case 2:
				this.vx = -this.stepSize;
				break;
			case 3:
				this.vx = this.stepSize;
				break;
			}
			break;
		case ACTION_USE:

			this.pendingAction = ACTION_USE;
			break;
		case ACTION_DEATH:
			this.pendingAction = ACTION_DEATH;
			break;
		case ACTION_VICTORY:
			this.pendingAction = ACTION_VICTORY;
			break;

		case ACTION_PUSH:
			this.pendingAction = ACTION_PUSH;
			break;
		}
	}

	/** Load sprite resources for the given actor type (idempotent). */
	static void loadActor(int actorType) {
		// Loads a type only once: image set 4, then /res/actor/<type>.mf read in this order: cell
		// shorts, short table, frame bytes.
		if (actorImages[actorType] == null) {
			actorImages[actorType] = GameResources.loadImage(
					4, "" + actorType);
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(
					"/res/actor/" + actorType + ".mf"));
			try {
				actorShortData[actorType] = GameResources.readShortArray(dis);
				actorShortTables[actorType] = GameResources
						.readShortArray2D(dis);
				frameData[actorType] = GameResources.readByteArray2D(dis);
				dis.close();
				System.gc();
			} catch (Exception ex) {
				System.out.println("read actorImgData ex = " + ex);
			}
		}
	}

	/** Whether the entity is currently facing right. */
	final int getFrameSet() {
		// Returns 1 when facing is 3 (right), otherwise 0.
		return this.facing == 3 ? 1 : 0;
	}

	/** Index of the last animation frame for the current action and facing. */
	private int lastFrame() {
		return frameData[this.type][this.getStateOffset(this.state)
				+ this.facing].length - 1;
	}

	/** Map an action to its animation frame-table offset. */
	final int getStateOffset(int action) {
		// Idle, walk, use and push each own four rows, one per facing 0 to 3. DEATH and VICTORY
		// subtract facing, so offset + facing is always 16 or 17; for example, death with facing 2
		// gives 14 + 2 = 16.
		switch (action) {
		case 0:
			return 0;
		case 1:
			return 4;
		case 2:
			return 8;
		case 3:
			return 16 - this.facing;
		case 4:
			return 17 - this.facing;
		case 5:
			return 12;
		}
		return -1;
	}

	/** Raw frame data for the given pre-computed frame index. */
	final short getFrameValue(int frame) {
		// The argument selects the row; this.frame selects the entry within it.
		return frameData[this.type][frame][this.frame];
	}

	/** Short table for a given frame slot. */
	final short[] getFrameTiles(int frame) {
		// Table slots are numbered from 1.
		return actorShortTables[this.type][frame - 1];
	}

	/** Sprite-sheet source rectangle for the given frame. */
	final short[] getCellShorts(int frame) {
		// Frame numbers are 1-based and may be negative; for example, -3 gives idx 2, which reads
		// shorts 8 to 11.
		int idx = Math.abs(frame) - 1;
		short[] coords = new short[4];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = actorShortData[this.type][idx * 4 + i];
		}
		return coords;
	}

	/** The sprite image for this entity's type. */
	final Image getImage() {
		return actorImages[this.type];
	}

	/** Request movement in the given key/direction code.
	 *  Ignored while a push is active, input is blocked or the actor is between tiles. */
	final void requestMove(int keyCode) {
		if (Block.building || blocked) {
			return;
		}
		// Once a hit has destroyed a block, pressing the key for the current facing again is
		// ignored until update clears exitOpen, which it does when the actor is off tile
		// alignment. Keys 1 to 4 map to facings 0 to 3 (up, down, left, right).
		if (exitOpen) {
			if (keyCode == 1 && this.facing == 0) {
				return;
			}
			if (keyCode == 2 && this.facing == 1) {
				return;
			}
			if (keyCode == 3 && this.facing == 2) {
				return;
			}
			if (keyCode == 4 && this.facing == 3) {
				return;
			}
		}
		if (!Actor.canMove) {
			return;
		}
		// One-shot actions ignore input until they finish.
		if (this.state == Actor.ACTION_USE || this.state == Actor.ACTION_DEATH
				|| this.state == Actor.ACTION_PUSH) {
			return;
		}
		switch (keyCode) {
		case 1:
			// Keys 1 to 4 queue WALK and set both facing and lastFacing, so setAction restores the
			// same direction.
			this.pendingAction = 1;
			this.facing = (this.lastFacing = 0);
			this.vx = 0;
			this.vy = -this.stepSize;
			return;
		case 2:
			this.pendingAction = 1;
			this.facing = (this.lastFacing = 1);
			this.vx = 0;
			this.vy = this.stepSize;
			return;
		case 3:
			this.pendingAction = 1;
			this.facing = (this.lastFacing = 2);
			this.vx = -this.stepSize;
			this.vy = 0;
			return;
		case 4:
			this.pendingAction = 1;
			this.facing = (this.lastFacing = 3);
			this.vx = this.stepSize;
			this.vy = 0;
			return;
		case 5:
			// Key 5 queues a push only when GameCanvas.lastKeyCode is one of these two codes.
			if (GameCanvas.lastKeyCode == 53 || GameCanvas.lastKeyCode == -5) {
				this.pendingAction = ACTION_PUSH;
			}
			return;
		}
		// Any other code, such as a released key, stops motion and queues IDLE, jumping the frame
		// to the end of the current animation.
		this.vx = 0;
		this.vy = 0;
		if (this.state == ACTION_VICTORY) {
			return;
		}
		if (this.state != ACTION_IDLE) {
			this.pendingAction = ACTION_IDLE;
			this.frame = this.lastFrame();
		}
	}

	/** Per-frame update. */
	final void update() {
		// The frame advances before any action switch; setAction then resets it to 0, and the
		// one-shot actions below finish when frame reaches the last frame.
		if (this.frame < this.lastFrame()) {
			this.frame++;
		} else {
			this.frame = 0;
		}
		if (this.state != this.pendingAction) {
			this.setAction(this.pendingAction);
		}
		// Runs after any action switch, so setAction's frame reset to 0 is already in place.
		switch (this.state) {
		case ACTION_WALK: {
			Actor a = this;
			boolean collision = false;
			// A block counts as hit only when the actor is exactly on a tile and the block is the
			// adjacent one in the facing direction; for facing 0, that is the same column with a
			// row one less.
			for (int i = 0; i < Block.blocks.length; i++) {
				Block ent = Block.blocks[i];
				Actor p = a;
				boolean shouldHit = false;
				if (ent.alive) {
					if ((p.pixelX - 12 - 9)
							% Actor.TILE_SIZE != 0
							|| (p.pixelY - 16 - 18)
							% Actor.TILE_SIZE != 0) {
						shouldHit = false;
					} else {
						switch (p.facing) {
						case 0:
							shouldHit = p.col == ent.column
							&& p.row == ent.row + 1;
							break;
						case 1:
							shouldHit = p.col == ent.column
							&& p.row == ent.row - 1;
							break;
						case 2:
							shouldHit = p.row == ent.row
							&& p.col == ent.column + 1;
							break;
						case 3:
							shouldHit = p.row == ent.row
							&& p.col == ent.column - 1;
							break;
						}
					}
				}
				if (shouldHit) {
					// Block types 0 to 2 are sent in the facing direction; if they cannot move,
					// they become the target and the actor starts its USE animation.
					if (Block.blocks[i].type <= 2) {
						Block.blocks[i].direction = a.facing;
						if (Block.blocks[i].canMove()) {
							Block.blocks[i].startMoving();
						} else {
							Actor.target = Block.blocks[i];
							a.setAction(ACTION_USE);
						}
					}
					// An impassable block ends the scan and cancels this step.
					if (!Block.blocks[i].passable) {
						collision = true;
						break;
					}
				}
			}
			// a blocking entity ends this step without moving
			if (collision) {
				break;
			}
			// The board spans columns 0 to 11 and rows 0 to 15; a tile-aligned actor at the edge
			// it faces does not move.
			boolean edge = false;
			Actor p = a;
	if ((a.pixelX - 12 - 9) % Actor.TILE_SIZE == 0
	&& (p.pixelY - 16 - 18) % Actor.TILE_SIZE == 0) {
				switch (p.facing) {
				case 0:
					edge = p.row == 0;
					break;
				case 1:
					edge = p.row == 15;
					break;
				case 2:
					edge = p.col == 0;
					break;
				case 3:
					edge = p.col == 11;
					break;
				}
			}
			if (!edge) {
				a.move();
				// Integer division truncates. Moving right from col 2, pixelX goes 57, 63, 69, 75
				// and col becomes 3 only at 75; moving left, 51 already gives col 1.
				a.col = (a.pixelX - 12 - 9)
				/ Actor.TILE_SIZE;
	a.row = (a.pixelY - 16 - 18)
	/ Actor.TILE_SIZE;
			}
			break;
		}
		case ACTION_USE:
			// Returns to idle first, then applies the damage.
			if (this.frame == this.lastFrame()) {
				this.setAction(ACTION_IDLE);
				this.hitTarget();
			}
			break;
		case ACTION_DEATH:
			// Each death costs a life; at 0 or fewer lives the game switches to state 15,
			// otherwise entities and the stage are reset.
			if (this.frame == this.lastFrame()) {
				GameCanvas.lives--;
				if (GameCanvas.lives <= 0) {
					GameCanvas.changeState((byte) 15);
					break;
				}
				GameCanvas.resetEntities();
				GameCanvas.resetStage();
			}
			break;
		case ACTION_VICTORY:
			if (this.frame == this.lastFrame()) {
				this.setAction(ACTION_IDLE);
				if (Actor.effectPending) {
					EffectSprite.spawnEffect(120, 140, 7, 0, 0);
					Actor.effectPending = false;
				}
			}
			break;

		case ACTION_PUSH:
			if (this.frame == this.lastFrame()) {
				this.setAction(ACTION_IDLE);
				// Control passes to Block at the actor's tile and facing; requestMove ignores
				// input while building is set.
				Block.building = true;
				// Control passes to Block at the actor's tile and facing; requestMove ignores
				// input while building is set.
				Block.buildDirection = this.facing;
				Block.buildColumn = this.col;
				Block.buildRow = this.row;
			}
			break;
		default:
		}
		// One-shot states leave canMove and pendingAction as they are.
		if (this.state == ACTION_VICTORY) {
			return;
		}
		if (this.state == ACTION_DEATH || this.state == ACTION_USE
				|| this.state == ACTION_PUSH) {
			return;
		}
	// Between tiles, WALK is queued and input is locked, so a started step always continues to the
	// next tile. On a tile, IDLE is queued, so requestMove must queue WALK again for every tile
	// walked.
	if ((this.pixelX - 12 - 9) % Actor.TILE_SIZE != 0
	|| (this.pixelY - 16 - 18) % Actor.TILE_SIZE != 0) {
			Actor.canMove = false;
			Actor.exitOpen = false;
			this.pendingAction = 1;
		} else {
			Actor.canMove = true;
			this.pendingAction = 0;
		}
	}

	/** Damage the current target, then chain to the entity behind it in the facing direction. */
	private void hitTarget() {
		// The effect is kind 2 when health lands exactly on 2, otherwise kind 3. Health is then
		// clamped at 0: at 0 the block is destroyed and exitOpen is set, and at 2 or 1 types up to
		// 2 become type 1 or 2.
		Actor.target.health -= this.damage;
		if (Actor.target.health == 2) {
			EffectSprite.spawnEffect(Actor.target.pixelX + 9, Actor.target.pixelY
					+ 18 - 6, 2, this.col,
					this.row);
		} else {
			EffectSprite.spawnEffect(Actor.target.pixelX + 9, Actor.target.pixelY
					+ 18 - 6, 3, this.col,
					this.row);
		}
		if (Actor.target.health <= 0) {
			Actor.target.health = 0;
		}
		switch (Actor.target.health) {
		case 0:
			Actor.exitOpen = true;
			Actor.target.destroy();
			break;
		case 1:
			if (Actor.target.type <= 2) {
				Actor.target.type = 2;
			}
			break;
		case 2:
			if (Actor.target.type <= 2) {
				Actor.target.type = 1;
			}
			break;
		}
		// Chains to a live block of type up to 2 directly beyond the target in the facing
		// direction; for example, facing 3 with the target at column 4 recurses into the block at
		// column 5, which takes the same damage. The break leaves only the switch, so the scan
		// continues against the updated target.
		for (int i = 0; i < Block.blocks.length; i++) {
			if (Block.blocks[i].type <= 2 && Block.blocks[i].alive) {
				switch (this.facing) {
				case 0:
					if (Actor.target.column == Block.blocks[i].column
							&& Actor.target.row == Block.blocks[i].row + 1) {
						Actor.target = Block.blocks[i];
						this.hitTarget();
						break;
					}
					break;
				case 1:
					if (Actor.target.column == Block.blocks[i].column
							&& Actor.target.row == Block.blocks[i].row - 1) {
						Actor.target = Block.blocks[i];
						this.hitTarget();
						break;
					}
					break;
				case 2:
					if (Actor.target.column == Block.blocks[i].column + 1
							&& Actor.target.row == Block.blocks[i].row) {
						Actor.target = Block.blocks[i];
						this.hitTarget();
						break;
					}
					break;
				case 3:
					if (Actor.target.column == Block.blocks[i].column - 1
							&& Actor.target.row == Block.blocks[i].row) {
						Actor.target = Block.blocks[i];
						this.hitTarget();
						break;
					}
					break;
				}
			}
		}
	}

	/** Draw the entity with a shadow. */
	final void render(Graphics g) {
		// The shadow uses anchor HCENTER|TOP one pixel below the sprite and is drawn before it, so
		// the sprite covers it.
		g.setClip(0, 0, 240, 320);
		g.drawImage(GameResources.shadowImage, this.pixelX,
				this.pixelY + Actor.SPRITE_PAD, 17 | 16);
		this.draw(g);
	}

	/** AABB collision test against another Enemy. */
	final boolean collidesWith(Enemy e) {
		// Strict comparisons mean 16-pixel boxes that only touch edges do not collide.
		if (this.pixelX < e.pixelX + Actor.SPRITE_SIZE
				&& this.pixelY < e.pixelY + Actor.SPRITE_SIZE
				&& e.pixelX < this.pixelX + Actor.SPRITE_SIZE
				&& e.pixelY < this.pixelY + Actor.SPRITE_SIZE) {
			return true;
		}
		return false;
	}
}
