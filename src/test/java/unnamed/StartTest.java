package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
      Game game = Game.toMenu(false);
      assertFalse((Boolean)game.get("MusicPlayer", "musicEnabled"));
      game.quit();
   }
}
