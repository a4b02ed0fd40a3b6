/*
 * Runs the whole game from one canvas. A thread started by the constructor runs a loop of about 50
 * ms per frame: it takes a snapshot of the keys in input(), advances the logic in tick(), then
 * forces a paint that completes before the loop waits. Each screen is a number in mainState.
 * input() and paint() both switch on that number, and changeState loads the images a screen needs
 * when it is entered. The in-game menu adds a second level in subState. Key events arrive on the
 * UI thread and are merged into the shared keyState array under the canvas lock, so each press
 * reaches exactly one frame. Most fields are static and shared with the entity classes. paint also
 * advances several animation counters, so those move once per painted frame.
 */
package unnamed;

import IceEscape.MyMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The platform calls paint and the key handlers on its own thread, while run() is the body of the
 * game thread started in the constructor; the two threads share the static fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Help text that loadTextLines wraps. Each '@' is passed to wrapText as the break marker, so
    * every section of the text starts on a new line.
    */
   private static String helpText = "玩家可以选择三种不同类型的便便进行游戏，游戏中要控制便便躲避敌人的同时要将每关的水果吃光后才可以过关,游戏自动保存。@操作说明：@左软键：确定/弹出菜单；右软键：返回/关闭菜单；方向键和数字2468键：控制主角方向移动；数字5键/中心键：确定。主角行走的时候遇到可推动的冰则推冰，移动的冰块可以消灭敌人，遇到不可推动的冰则砸冰。游戏中按5键可以吐冰，吐出的冰可以封冻住敌人。";
   /**
    * Number of help lines shown per page; the paging in drawHelpList and the calculation of
    * lastPage both divide by it.
    */
   private static byte linesPerPage = 8;
   /**
    * Index of the last help page, equal to the page count rounded up minus one. Set by
    * loadTextLines, it clamps pageIndex and hides the more-pages arrow.
    */
   private static int lastPage;
   private static int pageIndex;
   /**
    * Wrap width in pixels for help text. Drawing centres the column by starting each line at (240
    * - 140) / 2 + 3 = 53.
    */
   private static short textWidth = 140;
   private static String[] textLines;
   private static String[] creditLines = new String[]{"内容提供：示例工作室", "示例发行商代理发行", "客服联系人：李华", "电话：4000000000", "email:", "support@mail.example"};
   /**
    * Background loader, started when the loading screen is entered. Its GameResources.running flag
    * sets how fast the loading bar grows and decides when play may begin.
    */
   private static GameResources imageBank = new GameResources();
   static Actor player = new Actor();
   /**
    * Chosen character, 0..2. It selects selectImages[4 + selectedChar] on the select screen and is
    * passed to Actor.loadActor and initActor.
    */
   static int selectedChar;
   /**
    * Six enemy slots, filled once by initResources. resetStage assigns them in order from level
    * data, and tick uses the last slot for the enemy spawned when energy runs out.
    */
   static Enemy[] enemies = new Enemy[6];
   private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * Raw device code of the latest press, cleared on release. input uses it to tell apart keys
    * that keyPressed maps to the same game code, such as -6 among the confirm keys.
    */
   static int lastKeyCode;
   // [0] held key last frame, [1] key pressed this frame, [2] pending press, [3] currently held key
   private static int[] keyState = new int[4];
   /**
    * Current screen: 0 splash, 1 sound prompt, 2 title, 3 main menu, 4 volume, 5 help, 6 credits,
    * 7 exit, 8 play, 9 paused, 10 loading, 11 in-game menu, 12 overwrite warning, 13 no record, 14
    * character select, 15 game over, 16 win, 17 control pages, 20 portal prompt. The value -1 ends
    * the run loop.
    */
   private static byte mainState;
   /**
    * Private and only ever set to true, so the control pages in state 17 appear the first time
    * play is reached in a run of the program, not on every level.
    */
   private static boolean introDone;
   /**
    * Page of the in-game menu shown in state 11: 0 is the option list, 1 volume, 2 help and 3 the
    * quit confirmation.
    */
   private static byte subState;
   static int lives;
   private static int score;
   /**
    * Time bar. It is 84 at the start of each stage and drops by one every 26 frames, so at 50 ms
    * per frame a full bar lasts about 84 * 26 * 0.05 = 109 seconds.
    */
   static int energy;
   /**
    * Latched when energy reaches 0 so that the extra enemy spawns only once; resetStage clears it.
    */
   static boolean timeUp;
   private SplashScreen splash = new SplashScreen();
   static int level;
   static int bonus;
   static boolean playing;
   /**
    * Screen that was showing when the canvas was hidden. The pause screen restores it without
    * calling changeState, so nothing is reloaded.
    */
   private static byte savedState;
   private static boolean bounceDir;
   /**
    * Vertical offset of the title images. paint swings it between -6 and 6, and bounceDir holds
    * the current direction.
    */
   private static int wobble;
   private static int menuCursor;
   private static boolean showExitPrompt;
   /**
    * Horizontal offset of the current control page in state 17. It starts at 240, fully off the
    * right edge, moves 30 px per paint, and rests at 0 until a confirm press sets scrolling.
    */
   private static int scrollX;
   private static int scrollIndex;
   private static boolean scrolling;
   /**
    * Selected row of the in-game option list, 0..3.
    */
   private static int saveCursor;
   /**
    * Tile offset for the menu background. tick cycles it through 41..0, a period that matches the
    * 42 px tile spacing, so the drifting tiles loop without a visible jump.
    */
   private static int bgOffset = 42;
   /**
    * Width of the loading bar in pixels, 0..240. paint advances it, not tick.
    */
   private static int progress;
   private static boolean showLevelBanner;
   private static int bannerTimer;
   private static boolean showBonus;
   private static int bonusX;
   static boolean showCombo;
   static int comboTimer;
   /**
    * Frames since start, increased once per tick. ticksMod and the modulo tests in the draw code
    * take most blink and sprite-frame phases from it.
    */
   private static int frameCounter;

   /**
    * Order matters here. The pools, lives and splash state must exist before the thread starts,
    * because run() begins reading mainState and calling paint straight away.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
      ParticleField.initParticles(25);
      MusicPlayer.playTrack(0);
      initResources();
      changeState((byte)0);
      (new Thread(this)).start();
   }

   /**
    * Allocates every pooled object once and sets the starting lives, score, level and energy. Each
    * enemy keeps its slot index as its id. Later code deactivates these objects rather than
    * replacing them.
    */
   private static void initResources() {
      lives = 3;
      score = 0;
      level = 0;
      energy = 84;
      int i = 0;

      int j;
      for(j = enemies.length; i < j; ++i) {
         enemies[i] = new Enemy();
         enemies[i].id = (byte)i;
      }

      i = 0;

      for(j = EffectSprite.effectPool.length; i < j; ++i) {
         EffectSprite.effectPool[i] = new EffectSprite();
      }

      i = 0;

      for(j = Pickup.pickups.length; i < j; ++i) {
         Pickup.pickups[i] = new Pickup();
      }

      i = 0;

      for(j = Bullet.bullets.length; i < j; ++i) {
         Bullet.bullets[i] = new Bullet();
      }

   }

   /**
    * Loads the art for play: all nine enemy types, the shared game images, the sprites for
    * selectedChar, and the effect, pickup and block images. selectedChar must be settled before
    * this runs.
    */
   static void updateAll() {
      for(int i = 0; i < 9; ++i) {
         Enemy.loadType(i);
      }

      GameResources.loadGameImages();
      Actor.loadActor(selectedChar);
      EffectSprite.loadEffectImages();
      Pickup.loadImages();
      Block.loadImages();
   }

   /**
    * Rebuilds the current level from scratch. It resets target counts and energy, loads the map
    * for level, builds its blocks, places the player, spawns the enemies listed in the level data
    * and shows the level banner.
    */
   static void resetStage() {
      // Passing through keyReleased clears keyState[3] and lastKeyCode, so a key held across the
      // stage change does not move the new player.
      MyMIDlet.canvas.keyReleased(0);
      Block.targetsLeft = 0;
      Block.totalTargets = 0;
      Actor.effectPending = true;
      energy = 84;
      Block.loadMap(level);
      Block.createBlocks();
      player.initActor(selectedChar, Actor.scratchBytes[0], Actor.scratchBytes[1]);

      // Each group of three bytes goes, in order, to one enemy slot: a length of 9 spawns enemies
      // 0..2. The six-slot array limits a level to six groups.
      for(int i = 0; i < Enemy.extraBytes.length / 3; ++i) {
         enemies[i].spawnAt(Enemy.extraBytes[0 + i * 3], Enemy.extraBytes[1 + i * 3], Enemy.extraBytes[2 + i * 3]);
      }

      showLevelBanner = true;
      bannerTimer = 20;
      timeUp = false;
      Block.building = false;
   }

   /**
    * Switches screens and loads what the new screen needs; states without a case only change
    * mainState. A load error is logged, but mainState keeps the new value, so the screen is still
    * entered.
    */
   static void changeState(final byte state) {
      System.out.println("MainState=" + state);
      mainState = state;

      try {
         switch(mainState) {
         case 0:
            GameResources.loadMenuImages();
            break;
         case 2:
            // Releases the sound-prompt images before the title screen's images are loaded.
            for(int i = 0; i < GameResources.soundImages.length; ++i) {
               GameResources.soundImages[i] = null;
            }

            GameResources.loadAnykeyImages();
            break;
         case 5:
            loadTextLines();
            break;
         case 10:
            // Restarts the bar at zero. The loader thread is started only if it is not already
            // running from an earlier visit.
            progress = 0;
            if (!GameResources.running) {
               imageBank.start();
            }
            break;
         case 14:
            // Loads only the select images that are not already held, so returning to this screen
            // reuses them; the cursor always restarts at character 0.
            for(int i = 0; i < GameResources.selectImages.length; ++i) {
               if (GameResources.selectImages[i] == null) {
                  GameResources.selectImages[i] = GameResources.loadImage(11, "" + i);
               }
            }

            selectedChar = 0;
            break;
         case 15:
            GameResources.failImage = GameResources.loadImage(0, "gamefail");
            break;
         case 16:
            GameResources.winImage = GameResources.loadImage(0, "gamewin");
            break;
         case 17:
            // The control pages restart at the first page, off the right edge, ready to slide in.
            scrollIndex = 0;
            scrollX = 240;
            scrolling = false;
            break;
         default:
            break;
         }
      } catch (Exception ex) {
         System.out.println("changeMainState ex = " + ex + "  mainState = " + mainState);
      }
   }

   /**
    * Asks the MIDlet to open the portal page. A failed request is only logged, and both callers go
    * on to quit anyway.
    */
   private static void openHomepage() {
      try {
         MyMIDlet.midlet.platformRequest("http://games.portal.example/gamecms/go/jpgd");
      } catch (ConnectionNotFoundException ex) {
         System.out.println("访问网站出错" + ex);
      }

   }

   /**
    * Maps device codes to game codes: 1 for -1 and 2, 2 for -2 and 8, 3 for -3 and 4, 4 for -4 and
    * 6, 5 for -5, -6 and 5, 6 for -7, 8 for 1, 9 for 3, 7 for 0, 11 for #, 12 for *, and 13 for
    * anything else. The result is stored as both the pending press and the held key. The method is
    * synchronized with input(), so a press cannot land between input's read and its clear.
    */
   public final synchronized void keyPressed(final int keyCode) {
      lastKeyCode = keyCode;
      keyState[2] = keyState[3] = keyCode == -1 || keyCode == KEY_NUM2?1:(keyCode != -2 && keyCode != KEY_NUM8?(keyCode != -3 && keyCode != KEY_NUM4?(keyCode != -4 && keyCode != KEY_NUM6?(keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5?(keyCode == -7?6:(keyCode == KEY_NUM1?8:(keyCode == KEY_NUM3?9:(keyCode == KEY_NUM0?7:(keyCode == KEY_POUND?11:(keyCode == KEY_STAR?12:13)))))):5):4):3):2);
   }

   /**
    * Clears only the held key, not the pending press, so a quick tap is still seen by the next
    * input().
    */
   public final void keyReleased(final int keyCode) {
      keyState[3] = 0;
      lastKeyCode = 0;
   }

   /**
    * Called when the canvas leaves the screen. Unless the game is already paused, it stops the
    * music, remembers the screen and shows the pause message, so a second hide keeps the first
    * saved state.
    */
   public final void hideNotify() {
      if(mainState != 9) {
         MusicPlayer.stopMusic();
         savedState = mainState;
         changeState((byte)9);
      }

   }

   /**
    * Draws the screen for mainState on a fixed 240x320 layout. The anchors are Graphics constants:
    * 17 is top-centre, 20 top-left, 3 centred, 40 bottom-right and 36 bottom-left. Some branches
    * also advance animation state. Any exception is logged, so a missing image skips that frame's
    * drawing instead of ending the game thread.
    */
   protected final void paint(final Graphics graphics) {
      try {
         graphics.setFont(font);
         // The clip is reset every frame because several branches narrow it and leave it narrowed.
         graphics.setClip(0, 0, 240, 320);
         switch(mainState) {
            case 0:
               SplashScreen.paint(graphics);
               break;
            case 1:
               drawBackground(graphics);
               graphics.drawImage(GameResources.soundImages[0], 120, 80, 17);
               graphics.drawImage(GameResources.soundImages[1], 24, 296, 36);
               graphics.drawImage(GameResources.soundImages[2], 216, 296, 40);
               break;
            case 2:
               graphics.setColor(-1);
               graphics.fillRect(0, 0, 240, 320);

               for(int i = 0; i < 7; ++i) {
                  for(int j = 0; j < 7; ++j) {
                     // mainMenuImages[3] holds three frames side by side. ticksMod(6) / 2 gives
                     // 0,0,1,1,2,2, so each frame lasts two ticks.
                     GameResources.drawImageAt(graphics, ticksMod(6) / 2 * GameResources.mainMenuImages[3].getWidth() / 3, 0, GameResources.mainMenuImages[3].getWidth() / 3, GameResources.mainMenuImages[3].getHeight(), 5 + i * 33, 5 + j * 45, GameResources.mainMenuImages[3]);
                  }
               }

               // wobble moves one unit per paint and reverses when its absolute value reaches 6.
               // Starting from 0 it runs 1..6, then 5..-6, then back again, so the title images
               // bob through 13 positions.
               if(bounceDir) {
                  --wobble;
               } else {
                  ++wobble;
               }

               if(Math.abs(wobble) >= 6) {
                  bounceDir = !bounceDir;
               }

               graphics.drawImage(GameResources.mainMenuImages[0], 120, 30, 17);
               graphics.drawImage(GameResources.mainMenuImages[1], 120, 90 + wobble, 17);
               graphics.drawImage(GameResources.mainMenuImages[2], 120, 170 + wobble, 17);
               // The any-key prompt blinks, showing on 5 of every 10 frames.
               if(ticksMod(10) < 5) {
                  graphics.drawImage(GameResources.anykeyImage, 120, 290, 17);
               }
               break;
            case 3:
               drawBackground(graphics);

               for(int i = 0; i < 7; ++i) {
                  // mainMenuImages[5] holds seven equal-height title rows. The menu stacks all seven
                  // 35 px apart, and menuCursor 0..6 picks a row. Other screens cut single rows: 3
                  // for volume, 4 for help, 5 for credits.
                  GameResources.drawImageAt(graphics, 0, GameResources.mainMenuImages[5].getHeight() / 7 * i, GameResources.mainMenuImages[5].getWidth(), GameResources.mainMenuImages[5].getHeight() / 7, (240 - GameResources.mainMenuImages[5].getWidth()) / 2, 55 + i * 35, GameResources.mainMenuImages[5]);
               }

               // Two animated cursors flank the selected row, placed 7 px above that row's top at
               // 55 + cursor * 35.
               GameResources.drawImageAt(graphics, ticksMod(6) / 2 * GameResources.mainMenuImages[3].getWidth() / 3, 0, GameResources.mainMenuImages[3].getWidth() / 3, GameResources.mainMenuImages[3].getHeight(), 43, 48 + menuCursor * 35, GameResources.mainMenuImages[3]);
               GameResources.drawImageAt(graphics, ticksMod(6) / 2 * GameResources.mainMenuImages[3].getWidth() / 3, 0, GameResources.mainMenuImages[3].getWidth() / 3, GameResources.mainMenuImages[3].getHeight(), 173, 48 + menuCursor * 35, GameResources.mainMenuImages[3]);
               break;
            case 4:
               drawBackground(graphics);
               GameResources.drawImageAt(graphics, 0, GameResources.mainMenuImages[5].getHeight() / 7 * 3, GameResources.mainMenuImages[5].getWidth(), GameResources.mainMenuImages[5].getHeight() / 7, (240 - GameResources.mainMenuImages[5].getWidth()) / 2, 35, GameResources.mainMenuImages[5]);
               graphics.drawImage(GameResources.mainMenuImages[6], 120, 85, 17);
               // The volume bars image is revealed in fifths. The clip height is imageHeight / 5 *
               // (volume / 20), and its top moves down by 100 - volume. At volume 60, three fifths
               // show, starting 40 px below the image top; at volume 0 the clip is empty.
               graphics.setClip(0, 120 + (100 - MusicPlayer.volume), 240, GameResources.mainMenuImages[7].getHeight() / 5 * (MusicPlayer.volume / 20));
               graphics.drawImage(GameResources.mainMenuImages[7], 120, 120, 17);
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.buttonImages[1], 216, 296, 40);
               break;
            case 5:
               drawHelpList(graphics);
               break;
            case 6:
               drawBackground(graphics);
               GameResources.drawImageAt(graphics, 0, GameResources.mainMenuImages[5].getHeight() / 7 * 5, GameResources.mainMenuImages[5].getWidth(), GameResources.mainMenuImages[5].getHeight() / 7, (240 - GameResources.mainMenuImages[5].getWidth()) / 2, 35, GameResources.mainMenuImages[5]);
               graphics.drawImage(GameResources.buttonImages[1], 216, 296, 40);
               graphics.setColor(255, 255, 255);

               // Credit lines are stacked one font height plus 2 px apart, starting at y = 116.
               for(int i = 0; i < creditLines.length; ++i) {
                  graphics.drawString(creditLines[i], 120, 116 + i * (font.getHeight() + 2), 17);
               }
               break;
            case 7:
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(GameResources.exitImage, 120, 160, 3);
               graphics.setColor(-1);
               // Exit takes two steps. First a yes/no question is shown; after a confirm, the
               // portal message appears, and input() handles the final confirm-or-quit choice.
               if(showExitPrompt) {
                  String[] lines = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.portal.example"};

                  for(int i = 0; i < lines.length; ++i) {
                     graphics.drawString(lines[i], 120, 80 + i * 22, 17);
                  }

                  graphics.drawString("确定", 1, 320 - font.getHeight(), 20);
                  graphics.drawString("退出", 240 - font.stringWidth("退出"), 320 - font.getHeight(), 20);
               } else {
                  graphics.drawString("是否退出游戏？", 120, 160, 17);
                  graphics.drawString("是", 1, 320 - font.getHeight(), 20);
                  graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
               }
               break;
            case 8:
               drawGame(graphics);
               break;
            case 9:
               drawPaused(graphics);
               break;
            case 10:
               drawBackground(graphics);
               graphics.drawImage(GameResources.loadingImages[0], 120, 45, 17);
               graphics.setColor(12449791);
               graphics.drawString("不要与敌人周旋太久，", 120, 106, 17);
               graphics.drawString("注意时间哦！", 120, 128, 17);
               // The clip limits the seven bar segments, placed 30 px apart from x = 20, to the
               // first progress pixels, so the bar grows as progress rises.
               graphics.setClip(0, 260, progress, 40);

               for(int i = 0; i < 7; ++i) {
                  graphics.drawImage(GameResources.loadingImages[1], 20 + i * 30, 260, 20);
               }

               // The bar moves slowly while the loader runs and fast after it finishes. If loading
               // is already done, the bar fills in 240 / 8 = 30 frames, about 1.5 s; if the loader
               // is still busy, the bar waits at 240.
               if(GameResources.running) {
                  progress += 2;
               } else {
                  progress += 8;
               }

               if(progress >= 240) {
                  if(GameResources.running) {
                     progress = 240;
                  } else {
                     // Play starts only from here, once the bar is full and the loader has
                     // finished.
                     changeState((byte)8);
                  }
               }
               break;
            case 11:
               drawGame(graphics);
               graphics.drawImage(GameResources.gameMenuImages[0], 120, 160, 3);
               // Options page: four rows cut from gameMenuImages[1], 25 px apart. The arrows
               // beside saveCursor step 0..2 px towards each other with the animation phase.
               switch(subState) {
                  case 0:
                     for(int i = 0; i < 4; ++i) {
                        GameResources.drawImageAt(graphics, 0, i * GameResources.gameMenuImages[1].getHeight() / 4, GameResources.gameMenuImages[1].getWidth(), GameResources.gameMenuImages[1].getHeight() / 4, 94, 145 + i * 25, GameResources.gameMenuImages[1]);
                     }

                     graphics.drawImage(GameResources.gameMenuImages[2], 73 + ticksMod(6) / 2, 140 + saveCursor * 25, 20);
                     graphics.drawImage(GameResources.gameMenuImages[3], 154 - ticksMod(6) / 2, 140 + saveCursor * 25, 20);
                     graphics.drawImage(GameResources.buttonImages[0], 44, 296, 40);
                     graphics.drawImage(GameResources.buttonImages[1], 216, 296, 40);
                  default:
                     break;
                  case 1:
                     graphics.drawImage(GameResources.mainMenuImages[6], 120, 92, 17);
                     // Uses the same fifths reveal as the volume screen, with the clip moved 7 px
                     // lower to fit this menu's layout.
                     graphics.setClip(0, 120 + (100 - MusicPlayer.volume) + 7, 240, GameResources.mainMenuImages[7].getHeight() / 5 * (MusicPlayer.volume / 20));
                     graphics.drawImage(GameResources.mainMenuImages[7], 120, 126, 17);
                     break;
                  case 2:
                     drawHelpList(graphics);
                     break;
                  case 3:
                     graphics.drawImage(GameResources.gameMenuImages[4], 120, 150, 17);
                     graphics.drawImage(GameResources.gameMenuImages[5], 35, 220, 20);
                     graphics.drawImage(GameResources.gameMenuImages[6], 180, 220, 20);
               }
               break;
            case 12:
               drawNewGameScreen(graphics);
               break;
            case 13:
               drawBackground(graphics);
               graphics.setColor(12449791);
               graphics.drawString("无游戏记录！", 120, 106, 17);
               graphics.drawImage(GameResources.buttonImages[1], 216, 296, 40);
               break;
            case 14:
               drawSelect(graphics);
               break;
            case 15:
               drawGameOver(graphics);
               break;
            case 16:
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(GameResources.winImage, 0, 0, 20);
               break;
            case 17:
               drawScroll(graphics);
               break;
            default:
               break;
            case 20:
               graphics.setClip(0, 0, 240, 320);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(GameResources.exitImage, 120, 160, 3);
               graphics.setColor(-1);
               String[] lines = new String[]{"是否进入游戏频道", "并退出游戏？"};

               for(int i = 0; i < lines.length; ++i) {
                  graphics.drawString(lines[i], 120, 80 + i * 22, 17);
               }

               graphics.drawString("确定", 1, 320 - font.getHeight(), 20);
               graphics.drawString("返回", 240 - font.stringWidth("返回"), 320 - font.getHeight(), 20);
         }
      } catch (Exception ex) {
         System.out.println("paint ex = " + ex + " mainState = " + mainState);
      }

   }

   /**
    * Pause screen. In input(), any key returns to savedState.
    */
   private static void drawPaused(final Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(12449791);
      graphics.drawString("暂停中，按任意键继续", 120, 106, 17);
   }

   private static void drawHelpList(final Graphics graphics) {
      drawBackground(graphics);
      GameResources.drawImageAt(graphics, 0, GameResources.mainMenuImages[5].getHeight() / 7 << 2, GameResources.mainMenuImages[5].getWidth(), GameResources.mainMenuImages[5].getHeight() / 7, (240 - GameResources.mainMenuImages[5].getWidth()) / 2, 35, GameResources.mainMenuImages[5]);
      graphics.drawImage(GameResources.buttonImages[1], 216, 296, 40);

      for(int i = 0; i < linesPerPage && i + pageIndex * linesPerPage <= textLines.length - 1; ++i) {
         graphics.setColor(12449791);
         graphics.drawString(textLines[i + pageIndex * linesPerPage], (240 - textWidth) / 2 + 3, 76 + i * font.getHeight(), 20);
      }

      if(pageIndex != lastPage) {
         if(frameCounter % 10 < 5) {
            drawArrow(graphics, 120, 264, 1, 15209984, 4);
         }
      }

   }

   private static void drawNewGameScreen(final Graphics graphics) {
      drawBackground(graphics);
      graphics.setColor(12449791);
      graphics.drawString("开始新的游戏将会", 120, 106, 17);
      graphics.drawString("覆盖原有游戏记录", 120, 128, 17);
      graphics.drawString("确定开始新游戏？", 120, 150, 17);
      graphics.drawImage(GameResources.buttonImages[0], 24, 280, 20);
      graphics.drawImage(GameResources.buttonImages[1], 216, 296, 40);
   }

   /**
    * Character select. It draws the frame images, the animated figure of selectedChar between two
    * blinking arrows, and two bars whose clipped widths differ for each character.
    */
   private static void drawSelect(final Graphics graphics) {
      drawBackground(graphics);
      graphics.drawImage(GameResources.selectImages[3], 30, 150, 20);
      GameResources.drawClippedRegion(graphics, 0, 0, GameResources.selectImages[3].getWidth(), GameResources.selectImages[3].getHeight(), 205, 150, GameResources.selectImages[3], 2);
      graphics.drawImage(GameResources.selectImages[0], 120, 130, 17);
      int pose = 0;
      // frameCounter % 9 holds each third of the sheet for three ticks. selectImages[4 +
      // selectedChar] uses indices 4..6 for characters 0..2.
      if(frameCounter % 9 < 3) {
         pose = 0;
      } else if(frameCounter % 9 < 6) {
         pose = GameResources.selectImages[4 + selectedChar].getWidth() / 3;
      } else {
         pose = GameResources.selectImages[4 + selectedChar].getWidth() / 3 << 1;
      }

      GameResources.drawImageAt(graphics, pose, 0, GameResources.selectImages[4 + selectedChar].getWidth() / 3, GameResources.selectImages[4 + selectedChar].getHeight(), 64, 155, GameResources.selectImages[4 + selectedChar]);
      if(frameCounter % 10 < 5) {
         drawArrow(graphics, 52, 174, 2, 16711680, 4);
         drawArrow(graphics, 94, 174, 3, 16711680, 4);
      }

      // The clip widths show a different length of selectImages[1] and [2] for each character, in
      // windows 5 px high.
      switch(selectedChar) {
         case 0:
            graphics.drawImage(GameResources.selectImages[1], 117, 155, 20);
            graphics.setClip(117, 191, 22, 5);
            graphics.drawImage(GameResources.selectImages[2], 117, 191, 20);
            break;
         case 1:
            graphics.setClip(117, 155, 24, 5);
            graphics.drawImage(GameResources.selectImages[1], 117, 155, 20);
            graphics.setClip(117, 191, 68, 5);
            graphics.drawImage(GameResources.selectImages[2], 117, 191, 20);
            break;
         case 2:
            graphics.setClip(117, 155, 36, 5);
            graphics.drawImage(GameResources.selectImages[1], 117, 155, 20);
            graphics.setClip(117, 191, 40, 5);
            graphics.drawImage(GameResources.selectImages[2], 117, 191, 20);
      }

   }

   /**
    * Draws the current control page over the game scene and moves it 30 px left per paint. While
    * idle, the page slides from 240 to 0 in 8 paints and stops. Once a confirm sets scrolling, it
    * keeps moving past -240, and then the next page starts at 240. The prompt image blinks on 5 of
    * 10 frames.
    */
   private static void drawScroll(final Graphics graphics) {
      drawGame(graphics);
      graphics.drawImage(GameResources.controlImages[scrollIndex + 1], 120 + scrollX, 53, 17);
      scrollX -= 30;
      if(scrolling) {
         if(scrollX < -240) {
            scrolling = false;
            scrollX = 240;
            ++scrollIndex;
         }
      } else if(scrollX <= 0) {
         scrollX = 0;
      }

      if(frameCounter % 10 < 5) {
         graphics.drawImage(GameResources.controlImages[0], 120, 260, 17);
      }

   }

   /**
    * Game over keeps the play scene visible behind the fail image.
    */
   private static void drawGameOver(final Graphics graphics) {
      drawGame(graphics);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(GameResources.failImage, 120, 100, 17);
   }

   /**
    * Wraps the help text to textWidth and returns to the first page. lastPage rounds the page
    * count up: 16 lines give pages 0..1 and 17 lines give pages 0..2. With no lines, lastPage
    * would be -1.
    */
   private static void loadTextLines() {
      textLines = GameResources.wrapText(helpText, font, textWidth, '@');
      pageIndex = 0;
      if(textLines.length % linesPerPage == 0) {
         lastPage = textLines.length / linesPerPage - 1;
      } else {
         lastPage = textLines.length / linesPerPage;
      }

   }

   /**
    * Changes the in-game menu page. Only the help page needs work on entry: the text is wrapped
    * again and reset to page 0.
    */
   private static void changeSubState(byte state) {
      subState = state;
      switch(state) {
         case 1:
         default:
            break;
         case 2:
            loadTextLines();
      }

   }

   /**
    * Menu backdrop: a black fill, then a 7 by 5 grid of tiles 42 px apart shifted by bgOffset so
    * they drift left, then the frame image on top.
    */
   private static void drawBackground(final Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);

      for(int i = 0; i < 5; ++i) {
         for(int j = 0; j < 7; ++j) {
            graphics.drawImage(GameResources.menuBackImages[1], -19 + j * 42 + bgOffset, 30 + i * 53, 20);
         }
      }

      graphics.drawImage(GameResources.menuBackImages[0], 0, 0, 20);
   }

   /**
    * Draws play. It lazily loads the background for level / 10 on first use, then draws blocks, a
    * row of twelve floor tiles anchored bottom-centre (33), effects, enemies, popups, the player
    * and the HUD, then the timed tips. The tip counters count down here, once per paint.
    */
   private static void drawGame(final Graphics graphics) {
      if(GameResources.gameBackImages[level / 10] == null) {
         GameResources.gameBackImages[level / 10] = GameResources.loadImage(1, "gameBack" + level / 10);
      }

      graphics.drawImage(GameResources.gameBackImages[level / 10], 0, 0, 20);
      Block.drawScene(graphics);
      graphics.setClip(0, 0, 240, 320);

      for(int i = 0; i < 12; ++i) {
         // The floor-strip image sits five entries after the matching background in
         // gameBackImages.
         graphics.drawImage(GameResources.gameBackImages[level / 10 + 5], 21 + i * 18, 306, 33);
      }

      EffectSprite.drawEffects(graphics);
      graphics.setClip(0, 0, 240, 320);

      for(int i = 0; i < enemies.length; ++i) {
         // An enemy is drawn only when both active and aggressive are set, and the player only
         // when its state is 3; other cases are not drawn by this method.
         if(enemies[i].active && enemies[i].aggressive) {
            enemies[i].draw(graphics);
         }
      }

      Pickup.drawPopups(graphics);
      if(player.state == 3) {
         player.render(graphics);
      }

      drawHud(graphics);
      if(showLevelBanner) {
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(GameResources.tipImages[0], 65, 100, 20);
         drawNumber(graphics, level + 1, 153, 103, GameResources.tipImages[1]);
         // Post-decrement: starting from 20, the banner is drawn 21 times and is hidden on the
         // paint whose check sees 0.
         if(bannerTimer-- <= 0) {
            showLevelBanner = false;
         }
      }

      if(showBonus) {
         graphics.setClip(0, 0, 240, 320);
         // The bonus tip slides in from x = 200 (bonusX 80) at 4 px per paint and stays centred
         // once bonusX reaches 0. It hides when bonusX reaches -120 minus half the image width;
         // with a 100 px image that is -170, after 63 paints.
         if(bonusX <= 0) {
            graphics.drawImage(GameResources.tipImages[2], 120, 100, 17);
         } else {
            graphics.drawImage(GameResources.tipImages[2], 120 + bonusX, 100, 17);
         }

         bonusX -= 4;
         if(bonusX <= -120 - GameResources.tipImages[2].getWidth() / 2) {
            showBonus = false;
         }
      }

      if(showCombo) {
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(GameResources.tipImages[3], 75, 135, 20);
         drawNumber(graphics, bonus, 131, 137, GameResources.tipImages[4]);
         // comboTimer counts down the same way as the banner. When it ends, bonus is cleared so
         // the next combo starts from 0.
         if(comboTimer-- <= 0) {
            showCombo = false;
            bonus = 0;
         }
      }

      graphics.drawImage(GameResources.menuButtonImage, 8, 306, 20);
   }

   /**
    * HUD: an icon of 7 frames in 17 px cells, chosen by frameCounter % 21 / 3 so each frame lasts
    * three ticks; then the energy bar, the level and score numbers, and the lives.
    */
   private static void drawHud(final Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      GameResources.drawImageAt(graphics, 17 * (frameCounter % 21 / 3), 0, 17, 17, 5, 8, GameResources.statusBarImages[0]);
      graphics.drawImage(GameResources.statusBarImages[1], 25, 8, 20);
      // The bar width uses integer division, energy / 4 * 3: 84 gives 63 px, 16 gives 12 px and 3
      // gives 0.
      graphics.setClip(28, 11, energy / 4 * 3, 7);
      graphics.drawImage(GameResources.statusBarImages[2], 28, 11, 20);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(GameResources.statusBarImages[3], 100, 8, 20);
      drawNumber(graphics, level + 1, 116, 10, GameResources.statusBarImages[4]);
      drawNumber(graphics, score, 170, 9, GameResources.statusBarImages[6]);
      // With up to five lives, one icon is drawn per spare life (lives - 1). With more, the HUD
      // draws an icon, a second image and the number lives - 1.
      if(lives <= 5) {
         for(int i = 0; i < lives - 1; ++i) {
            graphics.drawImage(GameResources.statusBarImages[7], 12 + i * 11, 28, 20);
         }
      } else {
         graphics.drawImage(GameResources.statusBarImages[7], 12, 28, 20);
         graphics.drawImage(GameResources.statusBarImages[8], 24, 28, 20);
         drawNumber(graphics, lives - 1, 38, 28, GameResources.statusBarImages[9]);
      }

   }

   static void addScore(final int points) {
      score += points;
   }

   /**
    * Deactivates every pooled object without freeing it, except effects of type 7, and hides the
    * bonus and combo tips. It runs whenever play is left for the main menu.
    */
   static void resetEntities() {
      int i = 0;

      for(int j = EffectSprite.effectPool.length; i < j; ++i) {
         if(EffectSprite.effectPool[i].type != 7) {
            EffectSprite.effectPool[i].active = false;
         }
      }

      i = 0;

      for(int j = Pickup.pickups.length; i < j; ++i) {
         Pickup.pickups[i].active = false;
         Pickup.pickups[i].popupVisible = false;
      }

      i = 0;

      for(int j = Bullet.bullets.length; i < j; ++i) {
         Bullet.bullets[i].active = false;
      }

      i = 0;

      for(int j = enemies.length; i < j; ++i) {
         enemies[i].active = false;
         enemies[i].respawns = false;
      }

      showBonus = false;
      showCombo = false;
   }

   /**
    * Draws value from one image that holds ten equal-width digit cells, taking each digit's source
    * x as digit * width / 10. The digits are centred on x: for "07" with 8 px cells they go at x -
    * 4 and x + 4. Negative values draw nothing.
    */
   private static void drawNumber(final Graphics graphics, final int value, final int x, final int y, final Image numImage) {
      int digitWidth = numImage.getWidth() / 10;
      int imageHeight = numImage.getHeight();
      if(value >= 0) {
         String numStr = String.valueOf(value);
         // single digits are padded with a leading zero
         if(numStr.length() == 1) {
            numStr = "0" + numStr;
         }

         for(int i = 0; i < numStr.length(); ++i) {
            GameResources.drawImageAt(graphics, Integer.parseInt(numStr.substring(i, i + 1)) * digitWidth, 0, digitWidth, imageHeight, i * digitWidth - ((numStr.length() - 1) * digitWidth >> 1) + x, y, numImage);
         }
      }

   }

   private static void drawArrow(final Graphics graphics, final int x, final int y, final int direction, final int color, final int size) {
      graphics.setColor(color);
      switch(direction) {
         case 0:
            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(x - i, y + i, x + i, y + i);
            }

            return;
         case 1:
            for(int i = 0; i < 4; ++i) {
               graphics.drawLine(x - i, y - i, x + i, y - i);
            }

            return;
         case 2:
         case 3:
            graphics.setColor(color);
            int i = 0;

            while(true) {
               if(i < 4) {
                  if(direction == 2) {
                     graphics.drawLine(x + i, y - i, x + i, y + i);
                     ++i;
                     continue;
                  }

                  graphics.drawLine(x - i, y - i, x - i, y + i);
                  ++i;
                  continue;
               }

               return;
            }
      }
   }

   /**
    * Phase 0..divisor-1 of the frame counter, used for blinks and sprite-sheet frames.
    */
   static int ticksMod(final int divisor) {
      return frameCounter % divisor;
   }

   /**
    * Game thread. Each pass reads input, updates, then calls repaint() followed by
    * serviceRepaints() so that paint finishes before the wait. It then busy-waits until 50 ms have
    * passed since the pass began, giving about 20 frames a second. An exception only skips the
    * rest of that pass. Setting mainState to -1 ends the loop and quits the MIDlet.
    */
   public final void run() {
      while(mainState != -1) {
         try {
            long frameEnd = System.currentTimeMillis() + 50L;
            this.input();
            this.tick();
            repaint();
            serviceRepaints();

            while(frameEnd > System.currentTimeMillis()) {
               ;
            }
         } catch (Exception ex) {
            System.out.println(" run er : " + ex);
         }
      }

      MyMIDlet.quit();
   }

   /**
    * Copies the key state under the lock. keyState[1] receives the pending press and [2] is
    * cleared, so each press is handled by one frame only; [0] receives the held key for movement.
    * The current screen then acts on keyState[1].
    */
   private void input() {
      synchronized(this) {
         keyState[1] = keyState[2];
         keyState[0] = keyState[3];
         keyState[2] = 0;
      }

      try {
         int key;
         switch(mainState) {
            case 0:
               SplashScreen.startPhase(keyState[1]);
               break;
            case 1:
               key = keyState[1];
               // Code 5 also comes from -5 and the 5 key. Requiring lastKeyCode -6 means only that
               // key turns music on at volume 60, while code 6 moves on without music.
               if(key == 5 && lastKeyCode == -6) {
                  MusicPlayer.musicEnabled = true;
                  MusicPlayer.volume = 60;
                  MusicPlayer.restartMusic(3);
                  changeState((byte)2);
                  break;
               }

               if(key == 6) {
                  changeState((byte)2);
               }
               break;
            case 2:
               if(keyState[1] != 0) {
                  changeState((byte)3);
                  break;
               }
               break;
            case 3:
               switch(key = keyState[1]) {
                  case 1:
                     // previousIndex and nextIndex keep menuCursor within rows 0..6.
                     menuCursor = GameResources.previousIndex(0, 6, menuCursor);
                     return;
                  case 2:
                     menuCursor = GameResources.nextIndex(0, 6, menuCursor);
                  case 3:
                  case 4:
                  default:
                     break;
                  case 5:
                     // Rows: 0 new game, 1 portal prompt, 2 continue, 3 volume, 4 help, 5 credits,
                     // 6 exit.
                     switch(menuCursor) {
                        case 0:
                           menuCursor = 0;
                           // If a record already exists, the overwrite warning comes first;
                           // otherwise the select screen opens directly.
                           if(GameResources.loadRecord("ice")) {
                              changeState((byte)12);
                              break;
                           }

                           changeState((byte)14);
                           break;
                        case 1:
                           GameResources.exitImage = GameResources.loadImage(0, "M0");
                           changeState((byte)20);
                           break;
                        case 2:
                           menuCursor = 0;
                           // Continuing needs a stored record. Lives and score are reset here
                           // before the loading screen starts.
                           if(GameResources.loadRecord("ice")) {
                              lives = 3;
                              score = 0;
                              changeState((byte)10);
                              break;
                           }

                           changeState((byte)13);
                           break;
                        case 3:
                           changeState((byte)4);
                           break;
                        case 4:
                           changeState((byte)5);
                           break;
                        case 5:
                           changeState((byte)6);
                           break;
                        case 6:
                           GameResources.exitImage = GameResources.loadImage(0, "M0");
                           changeState((byte)7);
                     }
               }
               break;
            case 4:
               switch(key = keyState[1]) {
                  case 1:
                     // Raising from 0 first restarts the music at level 0, so adjustVolume(20)
                     // lifts it out of silence.
                     if(MusicPlayer.volume == 0) {
                        MusicPlayer.musicEnabled = true;
                        MusicPlayer.restartMusic(3);
                        MusicPlayer.volumeControl.setLevel(0);
                        MusicPlayer.volume = 0;
                     }

                     MusicPlayer.adjustVolume(20);
                     break;
                  case 2:
                     MusicPlayer.adjustVolume(-20);
                     // Reaching 0 also turns music off, and it stays off until the volume is
                     // raised again.
                     if(MusicPlayer.volume == 0) {
                        MusicPlayer.musicEnabled = false;
                        MusicPlayer.stopMusic();
                     }
                     break;
                  case 3:
                  case 4:
                  default:
                     break;
                  case 5:
                  case 6:
                     changeState((byte)3);
                     break;
               }
               break;
            case 5:
               switch(key = keyState[1]) {
                  case 1:
                  case 3:
                     // Page moves are clamped to the range 0..lastPage.
                     --pageIndex;
                     if(pageIndex < 0) {
                        pageIndex = 0;
                     }
                     break;
                  case 2:
                  case 4:
                     ++pageIndex;
                     if(pageIndex > lastPage) {
                        pageIndex = lastPage;
                     }
                  default:
                     break;
                  case 5:
                  case 6:
                     changeState((byte)3);
               }
               break;
            case 6:
               if(keyState[1] != 5) {
                  if(keyState[1] != 6) {
                     break;
                  }
               }
               changeState((byte)3);
               break;
            case 7:
               key = keyState[1];
               // In the second step, confirm opens the portal page and falls through to quit; back
               // quits directly.
               if(showExitPrompt) {
                  switch(key) {
                     case 5:
                        openHomepage();
                     case 6:
                        MusicPlayer.stopMusic();
                        mainState = -1;
                     default:
                        break;
                  }
                  break;
               }
               switch(key) {
                  case 5:
                     showExitPrompt = true;
                     break;
                  case 6:
                     // Back from the first question releases the exit image and returns to the
                     // menu.
                     GameResources.exitImage = null;
                     changeState((byte)3);
                     showExitPrompt = false;
               }
               break;
            case 8:
               key = keyState[1];
               // Only the -6 key opens the in-game menu. The held key, whatever it is, is still
               // passed to the player in the same frame.
               if(key == 5 && lastKeyCode == -6) {
                  changeState((byte)11);
               }

               player.requestMove(keyState[0]);
               break;
            case 9:
               if(keyState[1] != 0) {
                  // Any key resumes play. mainState is restored directly rather than through
                  // changeState, and the music restarts with the saved screen number.
                  mainState = savedState;
                  MusicPlayer.restartMusic(savedState);
               }
               break;
            case 11:
               key = keyState[1];
               switch(subState) {
                  case 0:
                     switch(key) {
                        case 1:
                           saveCursor = GameResources.previousIndex(0, 3, saveCursor);
                           break;
                        case 2:
                           saveCursor = GameResources.nextIndex(0, 3, saveCursor);
                        case 3:
                        case 4:
                        default:
                           break;
                        case 5:
                           // Rows: 0 resume, 1 volume, 2 help, 3 quit to the main menu.
                           switch(saveCursor) {
                              case 0:
                                 changeState((byte)8);
                                 break;
                              case 1:
                                 changeSubState((byte)1);
                                 break;
                              case 2:
                                 changeSubState((byte)2);
                                 break;
                              case 3:
                                 changeSubState((byte)3);
                              default:
                                 break;
                           }
                           break;
                        case 6:
                           saveCursor = 0;
                           changeState((byte)8);
                     }
                     break;
                  case 1:
                     switch(key) {
                        case 1:
                           if(MusicPlayer.volume == 0) {
                              MusicPlayer.musicEnabled = true;
                              MusicPlayer.restartMusic(8);
                              MusicPlayer.volumeControl.setLevel(0);
                              MusicPlayer.volume = 0;
                           }

                           MusicPlayer.adjustVolume(20);
                           break;
                        case 2:
                           MusicPlayer.adjustVolume(-20);
                           if(MusicPlayer.volume == 0) {
                              MusicPlayer.musicEnabled = false;
                              MusicPlayer.stopMusic();
                           }
                           break;
                        case 3:
                        case 4:
                        default:
                           break;
                        case 5:
                        case 6:
                           changeSubState((byte)0);
                     }
                     break;
                  case 2:
                     switch(key) {
                        case 1:
                        case 3:
                           --pageIndex;
                           if(pageIndex < 0) {
                              pageIndex = 0;
                           }
                           break;
                        case 2:
                        case 4:
                           ++pageIndex;
                           if(pageIndex > lastPage) {
                              pageIndex = lastPage;
                           }
                        default:
                           break;
                        case 5:
                        case 6:
                           changeSubState((byte)0);
                     }
                     break;
                  case 3:
                     // Confirm leaves the game in this order: menu state, menu music, all entities
                     // off, then the record is saved.
                     if(key == 5) {
                        saveCursor = 0;
                        changeSubState((byte)0);
                        changeState((byte)3);
                        MusicPlayer.restartMusic(3);
                        resetEntities();
                        GameResources.saveRecord("ice");
                     }

                     if(key == 6) {
                        changeSubState((byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 12:
               // Starting over clears level, character, lives and score before the select screen
               // opens; back clears only level and character.
               if((key = keyState[1]) == 5) {
                  level = 0;
                  selectedChar = 0;
                  lives = 3;
                  score = 0;
                  changeState((byte)14);
               }

               if(key == 6) {
                  level = 0;
                  selectedChar = 0;
                  changeState((byte)3);
               }
               break;
            case 13:
               if(keyState[1] == 6) {
                  changeState((byte)3);
               }
               break;
            case 14:
               switch(key = keyState[1]) {
                  case 3:
                     // Code 3 steps forward and code 4 steps back through characters 0..2.
                     selectedChar = GameResources.nextIndex(0, 2, selectedChar);
                     break;
                  case 4:
                     selectedChar = GameResources.previousIndex(0, 2, selectedChar);
                     break;
                  case 5:
                     changeState((byte)10);
                     break;
                  case 6:
                     changeState((byte)3);
                  default:
                     break;
               }
               break;
            case 15:
               // After game over, any key returns to the menu and saves the record; the win screen
               // below also resets level to 0 before saving.
               if(keyState[1] != 0) {
                  changeState((byte)3);
                  MusicPlayer.restartMusic(3);
                  resetEntities();
                  GameResources.saveRecord("ice");
               }
               break;
            case 16:
               if(keyState[1] != 0) {
                  changeState((byte)3);
                  MusicPlayer.restartMusic(3);
                  resetEntities();
                  level = 0;
                  GameResources.saveRecord("ice");
               }
               break;
            case 17:
               // Only the 5 key turns pages here, and only once the page has settled at 0. When
               // scrollIndex has reached 5, the next press starts play, with the held key cleared
               // so that it does not move the player.
               if((key = keyState[1]) == 5 && lastKeyCode == KEY_NUM5) {
                  if(scrollX == 0) {
                     scrolling = true;
                  }

                  if(scrollIndex == 5) {
                     changeState((byte)8);
                     keyState[3] = 0;
                     lastKeyCode = 0;
                  }
               }
               break;
            case 20:
               switch(key = keyState[1]) {
                  case 5:
                     openHomepage();
                     MusicPlayer.stopMusic();
                     mainState = -1;
                     break;
                  case 6:
                     GameResources.exitImage = null;
                     changeState((byte)3);
                     break;
               }
         }
      } catch (Exception ex) {
         System.out.println("input ex = " + ex);
      }
   }

   /**
    * Per-frame update. It cycles bgOffset and frameCounter on every screen, runs the splash timer
    * in state 0, and runs the full game step in state 8.
    */
   private void tick() {
      if(bgOffset <= 0) {
         bgOffset = 42;
      }

      --bgOffset;
      ++frameCounter;

      try {
         switch(mainState) {
            case 0:
               SplashScreen.tick();
            default:
               break;
            case 8:
               // The first time play is reached, the control pages run instead. Leaving them in
               // input() returns to state 8 with introDone set, so the game step then proceeds.
               if(!introDone) {
                  changeState((byte)17);
                  introDone = true;
               } else {
                  // Once all targets are gone during play, the player is switched to action 4. The
                  // state check stops this from repeating every frame.
                  if(playing && Block.targetsLeft <= 0 && player.state != 4) {
                     player.setAction((byte)4);
                  }

                  // Update order: blocks, bullets, player, enemies, effects, then pickups and
                  // their popups.
                  Block.update();
                  Bullet.updateBullets();
                  player.update();
                  Enemy.updateAll();
                  EffectSprite.updateEffects();
                  Pickup.checkPickups();
                  Pickup.updatePopups();
                  // The test frameCounter % 26 == 1 holds once every 26 frames, so energy drops by
                  // one per 26 frames.
                  if(frameCounter % 26 == 1) {
                     --energy;
                     // At 16 the bonus tip starts sliding in from the right.
                     if(energy == 16) {
                        showBonus = true;
                        bonusX = 80;
                     }

                     if(energy <= 0) {
                        energy = 0;
                        if(!timeUp) {
                           // At 0, the last enemy slot is spawned once with arguments 5, 0, 0, and
                           // timeUp blocks repeats until the next stage.
                           enemies[enemies.length - 1].spawnAt(5, 0, 0);
                           timeUp = true;
                        }
                     }
                  }

                  // Block.buildStep runs every frame while Block.building is set; resetStage
                  // clears the flag.
                  if(Block.building) {
                     Block.buildStep();
                  }
               }
            }
         } catch (Exception ex) {
            System.out.println("update ex = " + ex);
         }

      }
}
