/*
 * Drives each main-menu entry through the running game. Key presses move GameCanvas.menuCursor and
 * FIRE opens the entry, then each test asserts on mainState and on fields read back by reflection.
 * Records are written with GameResources.saveRecord under the name "ice", which new game and
 * continue then find. Portal links are checked through Game.requests, because the proxied emulator
 * records them rather than opening them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.Sequence;

import org.junit.After;
import org.junit.Test;

/** The jobs of the menus, each through the game started as a player starts it. */
public class MenuTest {
   /**
    * The one URL that both the more-games entry and the exit confirm request; it is compared with
    * Game.requests.
    */
   private static final String PORTAL = "http://games.portal.example/gamecms/go/jpgd";
   private Game game;

   @After
   public void end() {
      // Tests that end the MIDlet themselves skip this quit, since the frame loop has already
      // stopped.
      if(game != null && !game.ended()) {
         game.quit();
      }
   }

   private void choose(int entry) {
      // Steps down until the cursor reaches the entry. The entry must be one of the cycling
      // indexes 0 to 6, or the loop never ends.
      while(game.num("GameCanvas", "menuCursor") != entry) {
         game.press(Game.DOWN);
      }
      game.press(Game.FIRE);
   }

   private void saveRecord(int level, int character) {
      // saveRecord reads level and selectedChar from GameCanvas, so both are set first. RulesTest
      // shows that the save then resets level to 0.
      game.set("GameCanvas", "level", level);
      game.set("GameCanvas", "selectedChar", character);
      assertTrue((Boolean)game.call("GameResources", "saveRecord", "ice"));
   }

   @Test
   public void upAndDownCycleTheSevenEntries() throws Exception {
      game = Game.toMenu(false);
      // UP from entry 0 wraps to 6, and two DOWNs from there give 0 and then 1.
      game.press(Game.UP);
      assertEquals(6, game.num("GameCanvas", "menuCursor"));
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      assertEquals(1, game.num("GameCanvas", "menuCursor"));
   }

   @Test
   public void newGameOverASavedRecordAsksFirst() throws Exception {
      game = Game.toMenu(false);
      // With a record saved, new game asks first (state 12). SOFT_RIGHT declines and returns to
      // the menu; FIRE goes on to character select with level, lives and score reset to 0, 3 and
      // 0.
      saveRecord(7, 1);
      choose(0);
      game.waitState(12, 1000);
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
      assertEquals(0, game.num("GameCanvas", "level"));
      game.set("GameCanvas", "lives", 0);
      game.set("GameCanvas", "score", 500);
      choose(0);
      game.waitState(12, 1000);
      game.press(Game.FIRE);
      game.waitState(14, 1000);
      assertEquals(0, game.num("GameCanvas", "level"));
      assertEquals(3, game.num("GameCanvas", "lives"));
      assertEquals(0, game.num("GameCanvas", "score"));
   }

   @Test
   public void continueLoadsTheSavedLevelAndCharacterOrSaysThereIsNone() throws Exception {
      game = Game.toMenu(false);
      // Entry 2 first shows the no-record screen, state 13. Once a record for level 3 and
      // character 2 exists, it loads both and restores lives from 1 to 3.
      choose(2);
      game.waitState(13, 1000);
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
      saveRecord(3, 2);
      game.set("GameCanvas", "lives", 1);
      choose(2);
      game.waitState(17, 8000);
      assertEquals(3, game.num("GameCanvas", "level"));
      assertEquals(2, game.num(game.player(), "type"));
      assertEquals(3, game.num("GameCanvas", "lives"));
   }

   /** A phone's volume control, which keeps its level within 0 to 100; MicroEmulator's keeps none. */
   private static final class Volume implements VolumeControl {
      int level = 60;

      public int setLevel(int level) {
         // Clamps to 0 to 100 and returns the level that was set, so 120 gives 100.
         return this.level = Math.max(0, Math.min(100, level));
      }

      public int getLevel() {
         return level;
      }

      public void setMute(boolean mute) {
      }

      public boolean isMuted() {
         return false;
      }
   }

   private int playerState() {
      return ((Player)game.get("MusicPlayer", "player")).getState();
   }

   @Test
   public void volumeStepsByTwentyAndZeroTurnsTheMusicOff() throws Exception {
      game = Game.toMenu(true);
      // Volume starts at 60 and each UP adds 20, giving 80 and then 100, where it stops. Five
      // DOWNs reach 0, which turns the music off and stops the player. One UP turns it back on and
      // starts the player again.
      choose(3);
      game.waitState(4, 1000);
      game.set("MusicPlayer", "volumeControl", new Volume());
      game.press(Game.UP);
      assertEquals(80, game.num("MusicPlayer", "volume"));
      game.press(Game.UP);
      game.press(Game.UP);
      assertEquals(100, game.num("MusicPlayer", "volume"));
      for(int i = 0; i < 5; ++i) {
         game.press(Game.DOWN);
      }
      assertEquals(0, game.num("MusicPlayer", "volume"));
      assertFalse((Boolean)game.get("MusicPlayer", "musicEnabled"));
      assertNotEquals(Player.STARTED, playerState());
      game.press(Game.UP);
      assertTrue((Boolean)game.get("MusicPlayer", "musicEnabled"));
      assertEquals(Player.STARTED, playerState());
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
   }

   @Test
   public void helpShowsItsTextInPages() throws Exception {
      game = Game.toMenu(false);
      choose(4);
      game.waitState(5, 1000);
      // lastPage 1 means the help text fills two pages. A second DOWN on the last page and a
      // second UP on the first leave pageIndex where it was.
      assertEquals(1, game.num("GameCanvas", "lastPage"));
      game.press(Game.DOWN);
      game.press(Game.DOWN);
      assertEquals(1, game.num("GameCanvas", "pageIndex"));
      game.press(Game.UP);
      game.press(Game.UP);
      assertEquals(0, game.num("GameCanvas", "pageIndex"));
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
   }

   @Test
   public void aboutShowsTheCreditsAndGoesBack() throws Exception {
      game = Game.toMenu(false);
      choose(5);
      game.waitState(6, 1000);
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
   }

   @Test
   public void moreGamesOpensThePortalAndQuitsOrGoesBack() throws Exception {
      game = Game.toMenu(false);
      // More games is state 20. SOFT_RIGHT returns to the menu with the cursor still on the entry,
      // so FIRE reopens it. FIRE on that screen requests the portal once and ends the MIDlet.
      choose(1);
      game.waitState(20, 1000);
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
      game.press(Game.FIRE);
      game.waitState(20, 1000);
      game.press(Game.FIRE);
      game.waitFor(game::ended, 1000);
      assertEquals(Collections.singletonList(PORTAL), game.requests);
   }

   @Test
   public void exitAsksTwiceAndItsConfirmOpensThePortal() throws Exception {
      game = Game.toMenu(false);
      // UP from the first entry selects exit, the last one. Its first prompt (state 7) goes back
      // on SOFT_RIGHT. FIRE raises a second prompt, and FIRE there requests the portal and quits.
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.waitState(7, 1000);
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
      game.press(Game.FIRE);
      game.waitState(7, 1000);
      game.press(Game.FIRE);
      assertTrue((Boolean)game.get("GameCanvas", "showExitPrompt"));
      game.press(Game.FIRE);
      game.waitFor(game::ended, 1000);
      assertEquals(Collections.singletonList(PORTAL), game.requests);
   }

   @Test
   public void exitsSecondBackQuitsWithoutThePortal() throws Exception {
      game = Game.toMenu(false);
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.press(Game.FIRE);
      // On the second exit prompt, SOFT_RIGHT quits with no platform request at all.
      game.press(Game.SOFT_RIGHT);
      game.waitFor(game::ended, 1000);
      assertTrue(game.requests.isEmpty());
   }

   private long track() {
      Object player = game.get("MusicPlayer", "player");
      // The MIDI sequence's tick length tells the menu track and the game track apart.
      return ((Sequence)game.get(player, "sequence")).getTickLength();
   }

   @Test
   public void theMenuAndGameTracksFollowTheScreensAndKeepTheChosenVolume() throws Exception {
      game = Game.toMenu(true);
      long menu = track();
      choose(3);
      game.set("MusicPlayer", "volumeControl", new Volume());
      // One DOWN from 60 leaves volume 40, and the game track loaded afterwards must keep it.
      // Setting mainState to 8 goes straight from the intro pages to play. In the game menu (state
      // 11), UP, FIRE and FIRE quit to the main menu and its track.
      game.press(Game.DOWN);
      game.press(Game.SOFT_RIGHT);
      game.waitState(3, 1000);
      choose(0);
      game.waitState(14, 1000);
      game.press(Game.FIRE);
      game.waitState(17, 8000);
      assertNotEquals(menu, track());
      assertEquals(Player.STARTED, playerState());
      assertEquals(40, game.num("MusicPlayer", "volume"));
      game.set("GameCanvas", "mainState", 8);
      game.press(Game.SOFT_LEFT);
      game.waitState(11, 1000);
      game.press(Game.UP);
      game.press(Game.FIRE);
      game.press(Game.FIRE);
      game.waitState(3, 1000);
      assertEquals(menu, track());
      assertEquals(Player.STARTED, playerState());
   }
}
