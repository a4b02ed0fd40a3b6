package IceEscape;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas on its first startApp and shows
 * it. GameCanvas calls quit() when its frame loop ends.
 */
public final class MyMIDlet extends MIDlet {
   public static MyMIDlet midlet;
   public static GameCanvas canvas;

   public MyMIDlet() {
      midlet = this;
   }

   protected void startApp() {
      if(canvas == null) {
         canvas = new GameCanvas();
      }

      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public static void quit() {
      midlet.notifyDestroyed();
   }
}
