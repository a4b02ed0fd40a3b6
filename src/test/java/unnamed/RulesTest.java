/*
 * Calls single game rules directly on one game loaded for the whole class and parked in state 13,
 * then reads each outcome right after the call. Before each test, arrange empties the board and
 * puts the player at 5,8, and the score is zeroed. The helpers drive Block.buildStep for a spit
 * line, Block.canMove for a push, Actor.hitTarget for a hit and EffectSprite.updateEffects until
 * an effect ends. Static flags such as Actor.blocked and GameCanvas.playing carry over between
 * tests, so tests that set them put them back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, called in a game that has loaded its first stage and is held
 * on a quiet screen, so that its frame loop leaves the board alone.
 */
public class RulesTest {
   private static Game game;

   @BeforeClass
   public static void load() throws Exception {
      game = Game.toPlay(0);
   }

   @AfterClass
   public static void end() {
      game.quit();
   }

   @Before
   public void clear() {
      // Every test starts from the same board: empty, with the player at 5,8 and a score of 0.
      game.arrange(5, 8);
      game.set("GameCanvas", "score", 0);
   }

   private Object block(int col, int row) {
      for(Object block : game.blocks()) {
         if((Boolean)game.get(block, "alive") && game.num(block, "column") == col && game.num(block, "row") == row) {
            return block;
         }
      }
      return null;
   }

   private void spit(int direction, int col, int row) {
      // Sets up a build as KEY5 would and steps it until it ends. Direction 0 is up, 1 down, 2
      // left and 3 right, and the line starts on the cell after the given one.
      game.set("Block", "building", true);
      game.set("Block", "buildDirection", direction);
      game.set("Block", "buildColumn", col);
      game.set("Block", "buildRow", row);
      while((Boolean)game.get("Block", "building")) {
         game.call("Block", "buildStep");
      }
   }

   private boolean canMove(Object block, int direction) {
      game.set(block, "direction", direction);
      return (Boolean)game.call(block, "canMove");
   }

   @Test
   public void iceLinesStopAtSolidBlocksAndTheBoardsEdges() {
      game.addBlock(3, 9, 4);
      spit(3, 5, 4);
      assertEquals(4, game.blocks().length);
      assertTrue(block(6, 4) != null && block(8, 4) != null);
      spit(2, 2, 6);
      assertTrue(block(0, 6) != null && block(1, 6) != null);
      spit(0, 3, 2);
      assertTrue(block(3, 0) != null && block(3, 1) != null);
      spit(1, 10, 13);
      assertTrue(block(10, 14) != null && block(10, 15) != null);
      assertEquals(10, game.blocks().length);
      // a target does not stop the line: it is covered
      game.addBlock(14, 7, 10);
      spit(3, 5, 10);
      assertTrue(block(11, 10) != null);
      spit(3, 11, 12);
      assertEquals(17, game.blocks().length);
   }

   @Test
   public void blocksMoveUntilAnEdgeOrASolidBlockButOverTargets() {
      // Ice in the corner at 0,0 cannot go up or left but can go down, and a wall at 1,0 stops it
      // going right. At 11,15, moving down or right would leave the board. A target above does not
      // stop a move up.
      Object ice = game.addBlock(0, 0, 0);
      assertFalse(canMove(ice, 0));
      assertFalse(canMove(ice, 2));
      assertTrue(canMove(ice, 1));
      game.addBlock(3, 1, 0);
      assertFalse(canMove(ice, 3));
      Object corner = game.addBlock(0, 11, 15);
      assertFalse(canMove(corner, 1));
      assertFalse(canMove(corner, 3));
      game.addBlock(14, 11, 14);
      assertTrue(canMove(corner, 0));
   }

   @Test
   public void breakingABlockFreesOnlyTheEnemyItTraps() {
      // Both enemies in the line's path are trapped. Destroying the block at column 8 frees only
      // the enemy it held, at column 8, while the other keeps the respawnTimer of 1000000 that
      // trapping set. The type 5 enemy is not trapped by a line running through it.
      Object first = game.enemyAt(0, 0, 6, 4, 0);
      Object second = game.enemyAt(1, 0, 8, 4, 0);
      spit(3, 5, 4);
      assertFalse((Boolean)game.get(first, "active"));
      assertFalse((Boolean)game.get(second, "active"));
      game.call(block(8, 4), "destroy");
      assertTrue((Boolean)game.get(second, "active"));
      assertEquals(8, game.num(second, "col"));
      assertFalse((Boolean)game.get(first, "active"));
      assertEquals(1000000, game.num(first, "respawnTimer"));
      // the fast, flying enemy is not trapped
      Object flying = game.enemyAt(2, 5, 3, 9, 0);
      spit(3, 1, 9);
      assertTrue((Boolean)game.get(flying, "active"));
   }

   private void hit(Object target, int damage, int facing) {
      // Hits the target as the player would, with the given damage and facing, passed through the
      // static Actor.target.
      Object player = game.player();
      game.set(player, "damage", damage);
      game.set(player, "facing", facing);
      game.set("Actor", "target", target);
      game.call(player, "hitTarget");
   }

   @Test
   public void hitsTakeLayersByDamageAndChainThroughTheBlocksBehind() {
      Object near = game.addBlock(0, 5, 7);
      Object far = game.addBlock(0, 5, 6);
      Object wall = game.addBlock(3, 5, 5);
      hit(near, 1, 0);
      assertEquals(2, game.num(near, "health"));
      assertEquals(1, game.num(near, "type"));
      assertEquals(1, game.num(far, "type"));
      hit(near, 1, 0);
      assertEquals(2, game.num(near, "type"));
      assertEquals(1, game.num(far, "health"));
      hit(near, 3, 0);
      assertFalse((Boolean)game.get(near, "alive"));
      assertFalse((Boolean)game.get(far, "alive"));
      assertTrue((Boolean)game.get(wall, "alive"));
      assertTrue((Boolean)game.get("Actor", "exitOpen"));
      assertEquals(200, game.num("GameCanvas", "score"));
      // damage 3 on two layers leaves none, and a chain only follows the facing
      Object left = game.addBlock(0, 4, 8);
      Object right = game.addBlock(0, 6, 8);
      game.set(left, "health", 2);
      hit(left, 3, 2);
      assertEquals(0, game.num(left, "health"));
      assertTrue((Boolean)game.get(right, "alive"));
   }

   @Test
   public void takenTargetsComeBackOnceAtHalfWay() {
      Object[] targets = {game.addBlock(14, 5, 8), game.addBlock(15, 6, 8), game.addBlock(16, 7, 8)};
      game.set("Block", "targetsLeft", 6);
      game.set("Block", "totalTargets", 6);
      for(int col = 5; col <= 7; ++col) {
         game.set(game.player(), "col", col);
         game.call("Block", "update");
      }
      assertEquals(3, game.num("Block", "targetsLeft"));
      for(Object target : targets) {
         assertTrue((Boolean)game.get(target, "alive"));
         assertTrue((Boolean)game.get(target, "appearing"));
      }
      assertEquals(300, game.num("GameCanvas", "score"));
      for(Object target : targets) {
         game.set(target, "appearing", false);
         game.set(game.player(), "col", game.num(target, "column"));
         game.call("Block", "update");
      }
      assertEquals(0, game.num("Block", "targetsLeft"));
      assertTrue((Boolean)game.get("Actor", "blocked"));
      for(Object target : targets) {
         assertFalse((Boolean)game.get(target, "alive"));
      }
      game.set("Actor", "blocked", false);
   }

   private void take(int type) {
      // Puts pickup slot 0 of the given kind on the player's cell at 5,8 and runs one pickup
      // check.
      game.pickupAt(0, type, 5, 8);
      game.call("Pickup", "checkPickups");
   }

   @Test
   public void pickupsStayWithinTheirCaps() {
      Object player = game.player();
      game.set(player, "stepSize", 2);
      take(1);
      assertEquals(3, game.num(player, "stepSize"));
      take(1);
      take(1);
      assertEquals(6, game.num(player, "stepSize"));
      game.set(player, "damage", 2);
      take(2);
      take(2);
      assertEquals(3, game.num(player, "damage"));
      game.set("GameCanvas", "lives", 9);
      take(3);
      take(3);
      assertEquals(10, game.num("GameCanvas", "lives"));
      game.set("GameCanvas", "energy", 80);
      take(4);
      assertEquals(84, game.num("GameCanvas", "energy"));
      game.set("GameCanvas", "energy", 20);
      game.set("GameCanvas", "timeUp", true);
      take(4);
      assertEquals(20, game.num("GameCanvas", "energy"));
      game.set("GameCanvas", "timeUp", false);
      // a dying player takes nothing
      game.set(player, "state", 3);
      take(0);
      assertEquals(0, game.num("GameCanvas", "score"));
      game.set(player, "state", 0);
   }

   @Test
   public void deadEnemiesRespawnAwayFromThePlayerAndBlocksButNotTheLastSlot() {
      // A seeded Random(7) replaces the generator, so spawn places are random but the same on
      // every run. A dead enemy with timer 3 is still dead after two updates. With timer 1 it
      // returns on the next update every time, never on the player's row or column and never on
      // the block at 2,2. Slot 5, the last, stays dead here, and respawns set to false keeps an
      // enemy dead even at timer 0.
      game.randomLow();
      game.set("GameResources", "random", new java.util.Random(7));
      game.addBlock(3, 2, 2);
      Object enemy = game.enemy(0);
      game.call(enemy, "spawnAt", 0, 1, 1);
      game.set(enemy, "active", false);
      game.set(enemy, "respawnTimer", 3);
      Object last = game.enemy(5);
      game.call(last, "spawnAt", 0, 1, 1);
      game.set(last, "active", false);
      game.set(last, "respawnTimer", 0);
      game.call("Enemy", "updateAll");
      game.call("Enemy", "updateAll");
      assertFalse((Boolean)game.get(enemy, "active"));
      for(int i = 0; i < 200; ++i) {
         game.set(enemy, "active", false);
         game.set(enemy, "respawnTimer", 1);
         game.call("Enemy", "updateAll");
         assertTrue((Boolean)game.get(enemy, "active"));
         assertTrue(game.num(enemy, "col") != 5 && game.num(enemy, "row") != 8);
         assertFalse(game.num(enemy, "col") == 2 && game.num(enemy, "row") == 2);
      }
      assertFalse((Boolean)game.get(last, "active"));
      game.set(enemy, "active", false);
      game.set(enemy, "respawnTimer", 0);
      game.set(enemy, "respawns", false);
      game.call("Enemy", "updateAll");
      assertFalse((Boolean)game.get(enemy, "active"));
   }

   @Test
   public void enemiesTurnToAnAdjacentPlayerAndTheFastOneChases() {
      // With random low, the type 4 enemy just above the player turns to face down (1). The type 0
      // enemy beside the player keeps facing 0, and the type 5 enemy at 9,6 turns left (2). A
      // wanderer facing left at column 0 turns up and stays at x = 0*18+21 = 21.
      game.randomLow();
      Object turner = game.enemyAt(0, 4, 5, 7, 0);
      Object wanderer = game.enemyAt(1, 0, 4, 8, 0);
      Object chaser = game.enemyAt(2, 5, 9, 6, 0);
      game.call("Enemy", "updateAll");
      assertEquals(1, game.num(turner, "facing"));
      assertEquals(0, game.num(wanderer, "facing"));
      assertEquals(2, game.num(chaser, "facing"));
      // at the board's edge a wanderer turns
      Object edge = game.enemyAt(3, 0, 0, 3, 2);
      game.call("Enemy", "updateAll");
      assertEquals(0, game.num(edge, "facing"));
      assertEquals(0 * 18 + 21, game.num(edge, "pixelX"));
   }

   private Object effect(int kind, int col, int row) {
      // Spawns an effect of the given kind at the cell's pixel place and returns the first active
      // pooled effect of that kind.
      game.call("EffectSprite", "spawnEffect", col * 18 + 21, row * 18 + 34, kind, col, row);
      for(Object effect : (Object[])game.get("EffectSprite", "effectPool")) {
         if((Boolean)game.get(effect, "active") && game.num(effect, "type") == kind) {
            return effect;
         }
      }
      return null;
   }

   private void runOut(Object effect) {
      // Updates all effects until this one ends, so the other active effects advance too.
      while((Boolean)game.get(effect, "active")) {
         game.call("EffectSprite", "updateEffects");
      }
   }

   @Test
   public void effectsActWhenTheyEnd() {
      // Kind 0 closes the exit when it ends and, with random low, leaves a pickup in slot 0 at its
      // column 3. Kind 1 sets playing when it ends only if no targets are left. Kind 6 at 5,8 is a
      // blast: its first update kills the player at 5,8. By its end the ice at 6,6 is broken,
      // while the ice at 5,9 and the wall at 4,7 remain.
      game.randomLow();
      game.set("Actor", "exitOpen", true);
      runOut(effect(0, 3, 3));
      assertFalse((Boolean)game.get("Actor", "exitOpen"));
      Object pickup = ((Object[])game.get("Pickup", "pickups"))[0];
      assertTrue((Boolean)game.get(pickup, "active"));
      assertEquals(3, game.num(pickup, "column"));
      game.set("Block", "targetsLeft", 1);
      game.set("GameCanvas", "playing", false);
      runOut(effect(1, 4, 4));
      assertFalse((Boolean)game.get("GameCanvas", "playing"));
      game.set("Block", "targetsLeft", 0);
      runOut(effect(1, 4, 4));
      assertTrue((Boolean)game.get("GameCanvas", "playing"));
      game.set("GameCanvas", "playing", false);
      // a blast covers its row and the two above, one column either side
      Object inside = game.addBlock(0, 6, 6);
      Object below = game.addBlock(0, 5, 9);
      Object wall = game.addBlock(3, 4, 7);
      Object blast = effect(6, 5, 8);
      game.call("EffectSprite", "updateEffects");
      assertEquals(3, game.num(game.player(), "state"));
      runOut(blast);
      assertFalse((Boolean)game.get(inside, "alive"));
      assertTrue((Boolean)game.get(below, "alive"));
      assertTrue((Boolean)game.get(wall, "alive"));
      // the pool's last slot takes an effect when all the others are busy
      Object[] pool = (Object[])game.get("EffectSprite", "effectPool");
      // Marks every slot but the last as busy, so the next spawn can only land in the last slot.
      for(int i = 0; i < pool.length - 1; ++i) {
         game.set(pool[i], "active", true);
      }
      game.call("EffectSprite", "spawnEffect", 21, 34, 2, 0, 0);
      assertTrue((Boolean)game.get(pool[pool.length - 1], "active"));
   }

   @Test
   public void theLevelClearEffectEndsTheLevelAtItsNineteenthFrame() {
      game.set("GameCanvas", "level", 3);
      game.set("Actor", "blocked", true);
      Object clear = effect(7, 0, 0);
      for(int i = 0; i < 18; ++i) {
         game.call("EffectSprite", "updateEffects");
      }
      assertEquals(3, game.num("GameCanvas", "level"));
      game.call("EffectSprite", "updateEffects");
      assertEquals(4, game.num("GameCanvas", "level"));
      assertFalse((Boolean)game.get("Actor", "blocked"));
      assertTrue((Boolean)game.get(clear, "active"));
      runOut(clear);
   }

   @Test
   public void recordsSaveLevelAndCharacterAndAMissingOrShortOneLoadsNothing() throws Exception {
      game.set("GameCanvas", "level", 12);
      game.set("GameCanvas", "selectedChar", 2);
      assertTrue((Boolean)game.call("GameResources", "saveRecord", "rules"));
      assertEquals(0, game.num("GameCanvas", "level"));
      game.set("GameCanvas", "level", 13);
      assertTrue((Boolean)game.call("GameResources", "saveRecord", "rules"));
      assertTrue((Boolean)game.call("GameResources", "loadRecord", "rules"));
      assertEquals(13, game.num("GameCanvas", "level"));
      assertEquals(0, game.num("GameCanvas", "selectedChar"));
      assertFalse((Boolean)game.call("GameResources", "loadRecord", "missing"));
      RecordStore store = RecordStore.openRecordStore("short", true);
      store.addRecord(new byte[]{0, 0, 0, 5}, 0, 4);
      store.closeRecordStore();
      assertFalse((Boolean)game.call("GameResources", "loadRecord", "short"));
      assertEquals(5, game.num("GameCanvas", "level"));
   }

   @Test
   public void textWrapsAtItsMarksAndWidthAndCountsItsPages() {
      // wrapText breaks the text at each mark, and a trailing mark gives an empty last line. It
      // also breaks at the given width without losing any characters. loadTextLines resets
      // pageIndex and sets lastPage to the number of 8-line pages less one, so 9 lines give
      // (9+7)/8-1 = 1.
      Font font = Font.getDefaultFont();
      assertArrayEquals(new String[]{"ab", "cd"}, (String[])game.call("GameResources", "wrapText", "ab@cd", font, 200, '@'));
      assertArrayEquals(new String[]{"ab", ""}, (String[])game.call("GameResources", "wrapText", "ab@", font, 200, '@'));
      String[] lines = (String[])game.call("GameResources", "wrapText", "abcdefghij", font, font.stringWidth("abcd"), '@');
      assertEquals("abcd", lines[0]);
      assertEquals("abcdefghij", String.join("", lines));
      game.call("GameCanvas", "loadTextLines");
      int count = ((String[])game.get("GameCanvas", "textLines")).length;
      assertEquals((count + 7) / 8 - 1, game.num("GameCanvas", "lastPage"));
      assertEquals(0, game.num("GameCanvas", "pageIndex"));
   }

   @Test
   public void indexesCycleBothWays() {
      // With bounds 0 and 3, nextIndex wraps 3 to 0 and steps 1 to 2, and previousIndex wraps 0 to
      // 3 and steps 2 to 1.
      assertEquals(0, game.call("GameResources", "nextIndex", 0, 3, 3));
      assertEquals(2, game.call("GameResources", "nextIndex", 0, 3, 1));
      assertEquals(3, game.call("GameResources", "previousIndex", 0, 3, 0));
      assertEquals(1, game.call("GameResources", "previousIndex", 0, 3, 2));
   }
}
