/*
 * Drives the IceEscape MIDlet inside a headless MicroEmulator. The constructor boots the emulator,
 * wraps its MicroEmulator in a proxy that records platformRequest URLs, and keeps the MIDlet, its
 * class loader and its display access. The starters chain start, toMenu and toPlay, and each one
 * waits with waitFor for GameCanvas.mainState to reach the next screen before it presses the next
 * key. The reflective helpers resolve class names through the MIDlet's loader, so they read and
 * write the same static fields the running game uses. Board helpers such as arrange, addBlock and
 * enemyAt write those fields directly while the frame loop is parked on state 13.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts IceEscape.MyMIDlet in MicroEmulator, headless, through its MIDlet class loader as the
 * README's start does, presses keys on the canvas and reads the game's state back by reflection.
 */
final class Game {
   /**
    * Key codes go straight to DisplayAccess.keyPressed. The negative values stand for the
    * directional, fire and soft keys as the canvas reads them, and KEY5 is 53, the character code
    * of '5'.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY5 = 53;

   /**
    * Holds the URLs the game passed to platformRequest, in call order. The proxy records them
    * instead of passing them on, so tests can assert which links were asked for.
    */
   final List<String> requests = new ArrayList<String>();
   private final MIDlet midlet;
   /**
    * type() loads game classes through this loader, so the statics it reaches belong to the
    * running game and not to copies loaded by the test's own loader.
    */
   private final ClassLoader loader;
   /**
    * Feeds key events to the current displayable, which is the canvas once startApp has set it.
    */
   private final DisplayAccess display;

   private Game() throws Exception {
      // Set before Headless.main so that AWT is in headless mode when the emulator starts.
      System.setProperty("java.awt.headless", "true");
      // Clears any MIDlet left current by an earlier launch, so the one read after Headless.main
      // belongs to this launch.
      MIDletBridge.setCurrentMIDlet(null);
      // Launches the game's compiled classes as a MIDlet. Afterwards MIDletBridge holds the new
      // MIDlet and its emulator.
      Headless.main(new String[]{"--appclasspath", "target/classes", "IceEscape.MyMIDlet"});
      final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
      // Every emulator call passes through except platformRequest. That call is recorded and
      // answered false, which in MIDP means the MIDlet need not exit for the request to go ahead.
      MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
         if(method.getName().equals("platformRequest")) {
            requests.add((String)args[0]);
            return Boolean.FALSE;
         }
         return method.invoke(emulator, args);
      }));
      midlet = MIDletBridge.getCurrentMIDlet();
      loader = midlet.getClass().getClassLoader();
      display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   static Game start() throws Exception {
      Game game = new Game();
      // The game is ready once MyMIDlet.canvas is set and mainState reads 0.
      game.waitFor(() -> game.state() == 0 && game.get("IceEscape.MyMIDlet", "canvas") != null, 5000);
      return game;
   }

   /** Splash with the sound choice, logo animation and any-key screen, up to the main menu. */
   static Game toMenu(boolean music) throws Exception {
      return toMenu(start(), music);
   }

   static Game toMenu(Game game, boolean music) throws Exception {
      // Waits for the logo phase to end, then makes the sound choice: SOFT_LEFT turns music on and
      // SOFT_RIGHT leaves it off. State 2 is the any-key screen, and FIRE there leads to the menu,
      // state 3.
      game.waitFor(() -> !(Boolean)game.get("SplashScreen", "logoPhase"), 3000);
      game.press(music ? SOFT_LEFT : SOFT_RIGHT);
      game.waitState(2, 8000);
      game.press(FIRE);
      game.waitState(3, 2000);
      return game;
   }

   /** From the menu: new game, the character of the given index, loading and the intro pages. */
   static Game toPlay(int character) throws Exception {
      Game game = toMenu(false);
      // FIRE on the first menu entry opens character select, state 14.
      game.press(FIRE);
      game.waitState(14, 2000);
      // Each LEFT moves the choice one on from character 0, so n presses pick character n.
      // PlayTest shows LEFT going 0, 1, 2 and back to 0.
      for(int i = 0; i < character; ++i) {
         game.press(LEFT);
      }
      game.press(FIRE);
      game.waitState(17, 8000);
      // State 17 shows the intro pages and KEY5 turns them. With 40 tries at 250 ms each, the wait
      // is bounded to about ten seconds before play starts in state 8.
      for(int i = 0; i < 40 && game.state() == 17; ++i) {
         game.press(KEY5);
         game.sleep(250);
      }
      game.waitState(8, 2000);
      return game;
   }

   /** Holds the key for longer than a 50 ms frame, then releases it. */
   void press(int key) {
      hold(key, 120);
      // The pause after release gives the frame loop time to see the key go up, so two presses in
      // a row count as two.
      sleep(80);
   }

   void hold(int key, long ms) {
      down(key);
      sleep(ms);
      up(key);
   }

   void down(int key) {
      display.keyPressed(key);
   }

   void up(int key) {
      display.keyReleased(key);
   }

   /** Shows another screen over the canvas, as an incoming call does, then the canvas again. */
   void hideAndShow() {
      Display display = Display.getDisplay(midlet);
      Object canvas = display.getCurrent();
      // Setting a Form current hides the canvas, as a call would. The sleeps let the frame loop
      // see each change of display.
      display.setCurrent(new Form("call"));
      sleep(300);
      display.setCurrent((javax.microedition.lcdui.Displayable)canvas);
      sleep(200);
   }

   int state() {
      // mainState is GameCanvas's screen number. The tests use, among others, 3 for the menu, 8
      // for play and 13 for the quiet screen that arrange holds.
      return ((Number)get("GameCanvas", "mainState")).intValue();
   }

   void waitState(int state, long ms) {
      waitFor(() -> state() == state, ms);
   }

   void waitFor(Check check, long ms) {
      // Polls every 20 ms until the check passes. A RuntimeException from the check, such as a
      // null cast while a field is unset, counts as not yet. On timeout the error names the state
      // the game is in, for example "timed out in state 17".
      long end = System.currentTimeMillis() + ms;
      while(true) {
         try {
            if(check.ok()) {
               return;
            }
         } catch(RuntimeException ex) {
            // not there yet
         }
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + state());
         }
         sleep(20);
      }
   }

   /** Whether the MIDlet has quit. */
   boolean ended() {
      // A null context is taken to mean the emulator has destroyed the MIDlet.
      return MIDletBridge.getMIDletContext(midlet) == null;
   }

   /** Ends the frame loop: run() sees mainState -1 and quits. */
   void quit() {
      set("GameCanvas", "mainState", -1);
      // Gives the loop time to see -1 and call MyMIDlet.quit before the next launch.
      sleep(150);
   }

   Class<?> type(String name) {
      try {
         // A bare name is a class in package unnamed, so "Block" loads unnamed.Block, while
         // "IceEscape.MyMIDlet" is used as given. A missing class becomes an
         // IllegalStateException.
         return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
      } catch(ClassNotFoundException ex) {
         throw new IllegalStateException(ex);
      }
   }

   Object get(String cls, String name) {
      return read(type(cls), null, name);
   }

   void set(String cls, String name, Object value) {
      write(type(cls), null, name, value);
   }

   Object get(Object target, String name) {
      return read(target.getClass(), target, name);
   }

   void set(Object target, String name, Object value) {
      write(target.getClass(), target, name, value);
   }

   int num(Object target, String name) {
      // A String target names a class and reads a static field; any other object is read as an
      // instance. Number covers byte, short and int fields alike, so a byte type of 2 gives 2.
      return ((Number)(target instanceof String ? get((String)target, name) : get(target, name))).intValue();
   }

   Object call(String cls, String name, Object... args) {
      return invoke(type(cls), null, name, args);
   }

   Object call(Object target, String name, Object... args) {
      return invoke(target.getClass(), target, name, args);
   }

   Object player() {
      return get("GameCanvas", "player");
   }

   Object enemy(int i) {
      return ((Object[])get("GameCanvas", "enemies"))[i];
   }

   Object[] blocks() {
      return (Object[])get("Block", "blocks");
   }

   /** A new block of the given type at a cell, added to Block.blocks as createBlocks makes them. */
   Object addBlock(int type, int col, int row) {
      // Takes the cell's pixel place on the 18-pixel grid: column 8 gives 8*18+12 = 156 and row 8
      // gives 8*18+16 = 160. A new block has health 3 and holds no enemy (-1), and types above 13,
      // such as the target type 14, are passable.
      Object block = newInstance("Block");
      set(block, "alive", true);
      set(block, "type", type);
      set(block, "column", col);
      set(block, "row", row);
      set(block, "pixelX", col * 18 + 12);
      set(block, "pixelY", row * 18 + 16);
      set(block, "health", 3);
      set(block, "capturedEnemyId", -1);
      set(block, "passable", type > 13);
      // The field is typed Block[], so the one-longer copy must be made with the game's own Block
      // class or the write would be rejected.
      Object[] old = blocks();
      Object[] now = (Object[])java.lang.reflect.Array.newInstance(type("Block"), old.length + 1);
      System.arraycopy(old, 0, now, 0, old.length);
      now[old.length] = block;
      set("Block", "blocks", now);
      return block;
   }

   /**
    * Holds the frame loop on a quiet screen (state 13), empties the board, the pools and the
    * enemies, and puts the player at a cell. play() goes back to play.
    */
   void arrange(int col, int row) {
      set("GameCanvas", "mainState", 13);
      // Lets the loop settle on state 13 before the board is emptied, so no frame runs over a
      // half-cleared board.
      sleep(120);
      call("GameCanvas", "resetEntities");
      set("Block", "blocks", java.lang.reflect.Array.newInstance(type("Block"), 0));
      set("Block", "building", false);
      // initActor is passed the selected character, so the player keeps the chosen type at its new
      // cell.
      call(player(), "initActor", get("GameCanvas", "selectedChar"), col, row);
   }

   void play() {
      set("GameCanvas", "mainState", 8);
   }

   /** An enemy of a type at a cell, walking in a direction (0 up, 1 down, 2 left, 3 right). */
   Object enemyAt(int slot, int type, int col, int row, int facing) {
      Object enemy = enemy(slot);
      call(enemy, "spawnAt", type, col, row);
      set(enemy, "facing", facing);
      call(enemy, "setState", 1);
      return enemy;
   }

   Object pickupAt(int slot, int type, int col, int row) {
      Object pickup = ((Object[])get("Pickup", "pickups"))[slot];
      call(pickup, "spawn", false, col, row);
      set(pickup, "type", type);
      return pickup;
   }

   /** Every GameResources.randomInt(min, max) gives min from now on. */
   void randomLow() {
      set("GameResources", "random", new java.util.Random() {
         public int nextInt() {
            return 0;
         }
      });
   }

   Object newInstance(String cls) {
      try {
         // getDeclaredConstructor together with setAccessible reaches a no-arg constructor that is
         // not public.
         java.lang.reflect.Constructor<?> c = type(cls).getDeclaredConstructor();
         c.setAccessible(true);
         return c.newInstance();
      } catch(Exception ex) {
         throw new IllegalStateException(ex);
      }
   }

   void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch(InterruptedException ex) {
         throw new IllegalStateException(ex);
      }
   }

   private static Field field(Class<?> c, String name) {
      // Walks up through the superclasses, so fields declared in a parent class resolve from a
      // subclass instance. An unknown name ends in an IllegalArgumentException.
      for(; c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch(NoSuchFieldException ex) {
            // look in the superclass
         }
      }
      throw new IllegalArgumentException(name);
   }

   private static Object read(Class<?> c, Object target, String name) {
      try {
         return field(c, name).get(target);
      } catch(IllegalAccessException ex) {
         throw new IllegalStateException(ex);
      }
   }

   private static void write(Class<?> c, Object target, String name, Object value) {
      Field f = field(c, name);
      try {
         // convert narrows the value first. set(block, "type", 14) therefore works on a byte
         // field, where plain Field.set would reject an Integer.
         f.set(target, convert(f.getType(), value));
      } catch(IllegalAccessException ex) {
         throw new IllegalStateException(ex);
      }
   }

   private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
      // Matches by name and argument count only. The first match is called, looking in the
      // subclass before its parents, and its arguments are narrowed the same way fields are.
      // Exceptions thrown inside the game's method come back wrapped in an IllegalStateException.
      for(; c != null; c = c.getSuperclass()) {
         for(Method m : c.getDeclaredMethods()) {
            if(m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               Object[] values = new Object[args.length];
               for(int i = 0; i < args.length; ++i) {
                  values[i] = convert(m.getParameterTypes()[i], args[i]);
               }
               m.setAccessible(true);
               try {
                  return m.invoke(target, values);
               } catch(Exception ex) {
                  throw new IllegalStateException(ex);
               }
            }
         }
      }
      throw new IllegalArgumentException(name);
   }

   private static Object convert(Class<?> type, Object value) {
      // Narrows only byte, short and int targets; every other value passes through as given. A
      // value of 300 for a byte becomes 44.
      if(value instanceof Number) {
         Number n = (Number)value;
         if(type == byte.class) {
            return n.byteValue();
         }
         if(type == short.class) {
            return n.shortValue();
         }
         if(type == int.class) {
            return n.intValue();
         }
      }
      return value;
   }

   /**
    * A condition that waitFor polls. It may throw a RuntimeException while the game's state is not
    * ready yet.
    */
   interface Check {
      boolean ok();
   }
}
