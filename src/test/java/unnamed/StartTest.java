/*
 * Checks that reaching the menu leaves the music flag on or off per the boolean given to
 * Game.toMenu, reading internal fields by class and field name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
   @Test
   public void okTurnsMusicOnAndReachesTheMenu() throws Exception {
      Game game = Game.toMenu(true);
      assertTrue((Boolean)game.get("MusicPlayer", "musicEnabled"));
      assertEquals(60, game.num("MusicPlayer", "volume"));
      game.quit();
   }

   @Test
   public void rightSoftKeyLeavesMusicOff() throws Exception {
      Game game = Game.start();
      // Taken before the menu transition so its state can still be checked afterwards.
      Player logoMusic = (Player)game.get("SplashScreen", "midiPlayer");
      Game.toMenu(game, false);
      assertFalse((Boolean)game.get("MusicPlayer", "musicEnabled"));
      // the logo's unplayed music is closed once its animation ends
      assertEquals(Player.CLOSED, logoMusic.getState());
      game.quit();
   }
}
