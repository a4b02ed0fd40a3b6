/*
 * Plays the first stage through key presses on a board arranged by reflection. Each test calls
 * Game.toPlay, parks the loop with arrange, places blocks, enemies or pickups, resumes play and
 * then waits on fields for the outcome. A player standing on a cell sits at pixel col*18+21 and
 * row*18+34. The checks cover walking, pushing and breaking ice, the spit line, targets, pickups,
 * bombs, energy, lost lives, the in-game menu and pausing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The jobs of play, each through the game started as a player starts it. */
public class PlayTest {
   private Game game;

   @After
   public void end() {
      if(game != null) {
         game.quit();
      }
   }

   /**
    * Returns the first live block at the cell, or null. Broken blocks stay in Block.blocks with
    * alive false, which is why alive is checked.
    */
   private Object block(int col, int row) {
      for(Object block : game.blocks()) {
         if((Boolean)game.get(block, "alive") && game.num(block, "column") == col && game.num(block, "row") == row) {
            return block;
         }
      }
      return null;
   }

   @Test
   public void characterSelectAndLoadingStartTheFirstStage() throws Exception {
      game = Game.toMenu(false);
      game.press(Game.FIRE);
      game.waitState(14, 2000);
      game.press(Game.LEFT);
      assertEquals(1, game.num("GameCanvas", "selectedChar"));
      game.press(Game.LEFT);
      game.press(Game.LEFT);
      assertEquals(0, game.num("GameCanvas", "selectedChar"));
      game.press(Game.RIGHT);
      assertEquals(2, game.num("GameCanvas", "selectedChar"));
      game.press(Game.FIRE);
      game.waitState(17, 8000);
      // Loading puts the player on the start cell held in Actor.scratchBytes, and for character 2
      // it sets stepSize 3 and damage 2.
      Object player = game.player();
      byte[] start = (byte[])game.get("Actor", "scratchBytes");
      assertEquals(start[0], game.num(player, "col"));
      assertEquals(start[1], game.num(player, "row"));
      assertEquals(3, game.num(player, "stepSize"));
      assertEquals(2, game.num(player, "damage"));
      assertTrue(game.blocks().length > 0);
      assertTrue((Boolean)game.get(game.enemy(0), "active"));
      for(int i = 0; i < 40 && game.state() == 17; ++i) {
         game.press(Game.KEY5);
         game.sleep(250);
      }
      game.waitState(8, 2000);
   }

   @Test
   public void directionKeysWalkTileByTileAndStopAtEdgesAndBlocks() throws Exception {
      game = Game.toPlay(0);
      game.arrange(5, 8);
      game.addBlock(3, 8, 8);
      game.play();
      game.press(Game.RIGHT);
      game.waitFor(() -> game.num(game.player(), "pixelX") == 6 * 18 + 21, 1000);
      assertEquals(6, game.num(game.player(), "col"));
      game.hold(Game.RIGHT, 600);
      assertEquals(7, game.num(game.player(), "col"));
      game.press(Game.UP);
      game.waitFor(() -> game.num(game.player(), "row") == 7 && game.num(game.player(), "pixelY") == 7 * 18 + 34, 1000);
      game.arrange(11, 0);
      game.play();
      game.hold(Game.RIGHT, 400);
      game.hold(Game.UP, 400);
      assertEquals(11, game.num(game.player(), "col"));
      assertEquals(0, game.num(game.player(), "row"));
   }

   @Test
   public void pushedIceSlidesUntilBlockedAndKillsTheEnemiesOnItsWay() throws Exception {
      game = Game.toPlay(0);
      game.arrange(2, 8);
      Object ice = game.addBlock(0, 3, 8);
      game.addBlock(3, 9, 8);
      game.enemyAt(0, 0, 4, 8, 1);
      game.enemyAt(1, 2, 6, 8, 1);
      game.play();
      game.hold(Game.RIGHT, 100);
      game.waitFor(() -> game.num(ice, "column") == 8 && !(Boolean)game.get(ice, "moving"), 2000);
      game.waitFor(() -> (Boolean)game.get("GameCanvas", "showCombo"), 1000);
      assertEquals(2, game.num("GameCanvas", "bonus"));
      game.waitFor(() -> !(Boolean)game.get(game.enemy(0), "active") && !(Boolean)game.get(game.enemy(1), "active"), 2000);
      assertEquals(100 + 200, game.num("GameCanvas", "score"));
      assertEquals(2, game.num(game.player(), "col"));
   }

   @Test
   public void iceThatCannotMoveBreaksLayerByLayerThroughTheBlocksBehind() throws Exception {
      game = Game.toPlay(0);
      game.randomLow();
      game.arrange(2, 8);
      Object first = game.addBlock(0, 3, 8);
      Object second = game.addBlock(0, 4, 8);
      game.addBlock(3, 5, 8);
      Object trapped = game.enemy(0);
      game.set(trapped, "respawnTimer", 1000000);
      game.set(second, "capturedEnemyId", game.get(trapped, "id"));
      game.play();
      game.hold(Game.RIGHT, 100);
      game.waitFor(() -> game.num(first, "health") == 2, 2000);
      assertEquals(1, game.num(first, "type"));
      assertEquals(2, game.num(second, "health"));
      game.down(Game.RIGHT);
      game.waitFor(() -> !(Boolean)game.get(second, "alive"), 3000);
      game.up(Game.RIGHT);
      assertFalse((Boolean)game.get(first, "alive"));
      assertTrue((Boolean)game.get(trapped, "active"));
      assertEquals(4, game.num(trapped, "col"));
      assertEquals(200, game.num("GameCanvas", "score"));
      Object pickup = ((Object[])game.get("Pickup", "pickups"))[0];
      game.waitFor(() -> (Boolean)game.get(pickup, "active"), 2000);
      assertEquals(3, game.num(pickup, "column"));
   }

   @Test
   public void fiveSpitsALineOfIceThatTrapsTheEnemiesOnIt() throws Exception {
      game = Game.toPlay(0);
      game.arrange(2, 8);
      game.addBlock(3, 9, 8);
      Object enemy = game.enemyAt(0, 0, 6, 8, 2);
      game.play();
      game.press(Game.RIGHT);
      game.waitFor(() -> game.num(game.player(), "col") == 3 && game.num(game.player(), "pixelX") == 3 * 18 + 21, 1000);
      game.press(Game.KEY5);
      game.waitFor(() -> block(8, 8) != null && !(Boolean)game.get("Block", "building"), 2000);
      for(int col = 4; col <= 8; ++col) {
         assertEquals(0, game.num(block(col, 8), "type"));
      }
      assertFalse((Boolean)game.get(enemy, "active"));
      assertEquals(game.num(enemy, "id"), game.num(block(game.num(enemy, "col"), 8), "capturedEnemyId"));
   }

   @Test
   public void takingEveryTargetClearsTheLevelAndTheLastLevelWins() throws Exception {
      game = Game.toPlay(0);
      game.arrange(2, 8);
      game.addBlock(14, 3, 8);
      game.set("Block", "targetsLeft", 2);
      game.set("Block", "totalTargets", 2);
      game.set("GameCanvas", "energy", 10);
      game.play();
      game.hold(Game.RIGHT, 100);
      // Half way the taken target comes back where the player stands, and is taken again.
      game.waitFor(() -> game.num("GameCanvas", "level") == 1, 8000);
      assertEquals(200, game.num("GameCanvas", "score"));
      assertEquals(84, game.num("GameCanvas", "energy"));
      assertFalse((Boolean)game.get("Actor", "blocked"));
      game.waitFor(() -> game.blocks().length > 0, 2000);
      game.arrange(2, 8);
      game.addBlock(14, 2, 8);
      game.set("Block", "targetsLeft", 1);
      game.set("Block", "totalTargets", 2);
      game.set("GameCanvas", "level", 49);
      game.play();
      game.waitState(16, 8000);
      game.press(Game.FIRE);
      game.waitState(3, 2000);
      assertEquals(0, game.num("GameCanvas", "level"));
   }

   @Test
   public void eachPickupDoesItsWorkAndShowsItsPopup() throws Exception {
      game = Game.toPlay(0);
      game.arrange(1, 8);
      for(int type = 0; type < 7; ++type) {
         game.pickupAt(type, type, 2 + type, 8);
      }
      Object enemy = game.enemyAt(0, 0, 10, 0, 3);
      game.set("GameCanvas", "energy", 50);
      game.set("Block", "targetsLeft", 4);
      game.play();
      game.down(Game.RIGHT);
      game.waitFor(() -> game.num(game.player(), "col") == 8, 3000);
      game.up(Game.RIGHT);
      game.waitFor(() -> !(Boolean)game.get(((Object[])game.get("Pickup", "pickups"))[6], "active"), 1000);
      Object player = game.player();
      assertEquals(6, game.num(player, "stepSize"));
      assertEquals(2, game.num(player, "damage"));
      assertEquals(4, game.num("GameCanvas", "lives"));
      // 50 and 16, less a drain or two while walking
      assertTrue(game.num("GameCanvas", "energy") >= 64);
      assertEquals(3, game.num("Block", "targetsLeft"));
      assertEquals(3, game.num(enemy, "state"));
      game.waitFor(() -> !(Boolean)game.get(enemy, "active"), 2000);
      assertEquals(1000 + 200 + 100, game.num("GameCanvas", "score"));
      Object[] pickups = (Object[])game.get("Pickup", "pickups");
      assertTrue((Boolean)game.get(pickups[4], "popupVisible"));
      assertFalse((Boolean)game.get(pickups[5], "popupVisible"));
   }

   @Test
   public void aBombBlastBreaksTheIceAndKillsThePlayerInIt() throws Exception {
      game = Game.toPlay(0);
      game.randomLow();
      game.arrange(6, 6);
      Object ice = game.addBlock(0, 4, 4);
      game.enemyAt(0, 2, 5, 5, 0);
      game.play();
      game.waitFor(() -> game.num(game.player(), "state") == 3, 5000);
      game.waitFor(() -> !(Boolean)game.get(ice, "alive"), 2000);
      game.waitFor(() -> game.num("GameCanvas", "lives") == 2, 3000);
   }

   @Test
   public void energyDrainsBringTheTipAndOnceAStageTheChasingEnemy() throws Exception {
      game = Game.toPlay(0);
      game.arrange(11, 15);
      game.set("GameCanvas", "energy", 17);
      game.play();
      game.waitFor(() -> (Boolean)game.get("GameCanvas", "showBonus"), 2000);
      assertEquals(16, game.num("GameCanvas", "energy"));
      game.set("GameCanvas", "energy", 1);
      Object chaser = game.enemy(5);
      game.waitFor(() -> (Boolean)game.get(chaser, "active"), 2000);
      assertEquals(5, game.num(chaser, "type"));
      assertEquals(0, game.num("GameCanvas", "energy"));
      game.set(chaser, "active", false);
      game.sleep(1500);
      assertFalse((Boolean)game.get(chaser, "active"));
   }

   @Test
   public void touchingAnEnemyCostsALifeAndTheLastOneEndsTheGame() throws Exception {
      game = Game.toPlay(0);
      game.arrange(5, 8);
      game.enemyAt(0, 0, 5, 8, 0);
      game.play();
      // the stage restarts with the player at its start
      game.waitFor(() -> game.num("GameCanvas", "lives") == 2 && game.num(game.player(), "state") != 3
            && game.num(game.player(), "col") == ((byte[])game.get("Actor", "scratchBytes"))[0], 3000);
      game.arrange(5, 8);
      game.set("GameCanvas", "lives", 1);
      game.set("GameCanvas", "level", 4);
      game.enemyAt(0, 0, 5, 8, 0);
      game.play();
      game.waitState(15, 3000);
      game.press(Game.FIRE);
      game.waitState(3, 1000);
      assertTrue((Boolean)game.call("GameResources", "loadRecord", "ice"));
      assertEquals(4, game.num("GameCanvas", "level"));
   }

   @Test
   public void theGameMenuResumesShowsVolumeAndHelpAndQuitsWithASave() throws Exception {
      game = Game.toPlay(0);
      game.set("GameCanvas", "level", 2);
      game.press(Game.SOFT_LEFT);
      game.waitState(11, 1000);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      assertEquals(1, game.num("GameCanvas", "subState"));
      game.press(Game.SOFT_RIGHT);
      game.press(Game.DOWN);
      game.press(Game.FIRE);
      assertEquals(2, game.num("GameCanvas", "subState"));
      assertTrue(((String[])game.get("GameCanvas", "textLines")).length > 1);
      game.press(Game.SOFT_RIGHT);
      game.press(Game.UP);
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.waitState(8, 1000);
      game.press(Game.SOFT_LEFT);
      game.waitState(11, 1000);
      game.press(Game.UP);
      game.press(Game.FIRE);
      assertEquals(3, game.num("GameCanvas", "subState"));
      game.press(Game.FIRE);
      game.waitState(3, 1000);
      assertTrue((Boolean)game.call("GameResources", "loadRecord", "ice"));
      assertEquals(2, game.num("GameCanvas", "level"));
   }

   @Test
   public void hidingTheCanvasPausesAndAnyKeyResumes() throws Exception {
      game = Game.toPlay(0);
      // Hiding the canvas during play pauses the game in state 9. Any key, here RIGHT, returns it
      // to play in state 8.
      game.hideAndShow();
      assertEquals(9, game.state());
      game.press(Game.RIGHT);
      game.waitState(8, 1000);
   }
}
