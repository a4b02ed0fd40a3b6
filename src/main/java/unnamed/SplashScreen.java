/*
 * Runs the startup sequence: a logo screen for 20 ticks, then a sound prompt that waits for
 * startPhase, then a scripted logo animation stepped by tick and drawn by paint. When the script
 * ends it switches the game to state 2 and frees its images and MIDI player. The static flags
 * logoPhase, menuPhase and animating, shared by tick, startPhase and paint, choose what is drawn.
 * The constructor must run before paint, because it loads the images paint draws and the player
 * that startPhase starts.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Splash screen that plays the company logo animation and optional music.
 * Also displays the sound-toggle prompt at startup.
 */
public final class SplashScreen {

	private static boolean musicOn = false;
	/**
	 * Starts true, so tick steps the script even while the logo and prompt are shown.
	 */
	private static boolean animating = true;
	private static boolean logoPhase = true;
	private static boolean menuPhase = true;

	private static Image gameLogo;
	private static Image soundAsk;
	/**
	 * Set by startPhase; the end of the script only triggers the state change after it is set.
	 */
	private static boolean started = false;
	/** 0 = music enabled, 1 = music disabled. */
	private static int mode = 0;
	/**
	 * 0 means no earlier frame, so the pacing wait is skipped.
	 */
	private static long lastFrameTime = 0;
	private static int frameDelay = 40; // minimum milliseconds per frame
	/**
	 * Counts ticks during the logo phase; reaching 20 ends it.
	 */
	private static int introTicks = 0;
	private static Image logo51; // logo 5-1
	private static Image logo52; // logo 5-2
	private static Player midiPlayer; // plays sound1.mid
	private static Image background;
	/**
	 * Frames logo0 to logo5, indexed by the image numbers in animScript.
	 */
	private static Image[] logos;
	/**
	 * Current row of animScript; it also advances during the logo and prompt phases, and
	 * startPhase resets it to 0.
	 */
	private static int frameIndex = 0;

	// horizontal positions of the three logo slots
	private static int[] logoX = { 73 - 6, 126 - 6, 178 - 6 };

	/** Vertical offsets used by the sliding rows. */
	private static int[] offsets = { 16, 14, 5, 1, -3, -2, 2 };
	/** Frame selectors for the bouncing logo. */
	private static int[] yOffsets = { 18, 15, -2, 0 };

	/**
	 * Animation script.
	 * Each row is { image1, y1, image2, y2, image3, y3, delayMs [, extra] }.
	 * Image -1 hides a slot, 3 and 4 draw at the left and right slot position,
	 * 5 draws the bouncing logo frame chosen by the y value.
	 */
	private static int[][] animScript = {
		{  2, offsets[6],   0, offsets[6],   1, offsets[6],  frameDelay },
		{  2, offsets[2],   0, offsets[2],   1, offsets[2],  800 },
		{  2, offsets[1],   0, offsets[1],   1, offsets[1],  frameDelay },
		{  2, offsets[0],   0, offsets[0],   1, offsets[0],  frameDelay, 2 },
		{ -1, yOffsets[0], -1, yOffsets[0], -1, yOffsets[0], frameDelay },
		{ -1, yOffsets[0],  5, yOffsets[0], -1, yOffsets[0], frameDelay },
		{ -1, yOffsets[0],  5, yOffsets[1], -1, yOffsets[0], frameDelay },
		{ -1, yOffsets[0],  5, yOffsets[2], -1, yOffsets[0], frameDelay },
		{ -1, yOffsets[0],  5, yOffsets[3], -1, yOffsets[0], frameDelay },
		{ -1, yOffsets[0],  5, yOffsets[0], -1, yOffsets[0], frameDelay },
		{ -1, yOffsets[0],  5, yOffsets[1],  5, yOffsets[0], frameDelay, 1 },
		{ -1, yOffsets[0],  5, yOffsets[2],  5, yOffsets[1], frameDelay },
		{  5, yOffsets[0],  5, yOffsets[3],  5, yOffsets[2], frameDelay },
		{  5, yOffsets[1],  5, yOffsets[0],  5, yOffsets[3], frameDelay },
		{  5, yOffsets[2],  5, yOffsets[1],  5, yOffsets[0], frameDelay },
		{  5, yOffsets[3],  5, yOffsets[2],  5, yOffsets[1], frameDelay },
		{  5, yOffsets[0],  5, yOffsets[3],  5, yOffsets[2], frameDelay },
		{  5, yOffsets[1],  5, yOffsets[0],  5, yOffsets[3], frameDelay },
		{  5, yOffsets[2],  2, offsets[0],   5, yOffsets[0], frameDelay },
		{  5, yOffsets[3],  2, offsets[1],   5, yOffsets[1], frameDelay },
		{  5, yOffsets[0],  2, offsets[2],   5, yOffsets[2], frameDelay },
		{  5, yOffsets[1],  2, offsets[3],   5, yOffsets[3], frameDelay },
		{  5, yOffsets[2],  2, offsets[4],   5, yOffsets[0], frameDelay },
		{  5, yOffsets[3],  2, offsets[5],   5, yOffsets[1], frameDelay },
		{  3, offsets[0],   2, offsets[6],   5, yOffsets[2], frameDelay },
		{  3, offsets[1],   2, offsets[6],   5, yOffsets[3], frameDelay },
		{  3, offsets[2],   2, offsets[6],   5, yOffsets[0], frameDelay },
		{  3, offsets[3],   2, offsets[6],   5, yOffsets[1], frameDelay },
		{  3, offsets[4],   2, offsets[6],   5, yOffsets[2], frameDelay },
		{  3, offsets[5],   2, offsets[6],   5, yOffsets[3], frameDelay },
		{  4, offsets[0],   2, offsets[6],   3, offsets[6],  frameDelay },
		{  4, offsets[1],   2, offsets[6],   3, offsets[6],  frameDelay },
		{  4, offsets[2],   2, offsets[6],   3, offsets[6],  frameDelay },
		{  4, offsets[6],   2, offsets[6],   3, offsets[6],  1000 }
	};

	static {
		// Creates a MusicPlayer when this class is initialised; the instance is not kept.
		new MusicPlayer();
	}

	/** Load the splash images and the logo music. */
	public SplashScreen() {
		loadImages();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream("".getClass().getResourceAsStream(
					"/res/logo/sound1.mid"));
			// The player is realized and prefetched here so that startPhase can start it without a
			// delay; on failure the stream is closed and midiPlayer keeps its earlier value.
			midiPlayer = Manager.createPlayer(dis, "audio/midi");
			midiPlayer.realize();
			midiPlayer.prefetch();
			dis.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println("load Acme music ex = " + ex);
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Advance the splash sequence.
	 *
	 * @param code 5 starts the animation with music,
	 *             6 starts it without music.
	 */
	public static void startPhase(int code) {
		// Ignored during the logo phase and after the prompt has been answered.
		if (logoPhase) {
			return;
		}
		if (menuPhase) {
			if (code == 5) {
				started = true;
				musicOn = true;
				animating = true;
				menuPhase = false;
				frameIndex = 0;
				mode = 0;
				try {
					if (!musicOn) {
						midiPlayer.close();
						midiPlayer = null;
					} else {
						// A player that failed to load leaves the animation running without sound.
						if (midiPlayer == null) {
							return;
						}
						midiPlayer.start();
					}
				} catch (Exception ex) {
					System.out.println("play Acme music ex = " + ex);
				}
			} else if (code == 6) {
				// Code 6 plays nothing; the unused player is closed later by releaseImages, and
				// other codes are ignored.
				started = true;
				musicOn = false;
				animating = true;
				menuPhase = false;
				frameIndex = 0;
				mode = 1;
			}
		}
	}

	public static void paint(Graphics g) {
		// The screen is 240x320; the logo phase draws both logos centred, and the prompt adds
		// soundAsk anchored BOTTOM|LEFT at the bottom edge.
		g.setClip(0, 0, 240, 320);
		if (logoPhase) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(gameLogo, (240 - gameLogo.getWidth()) / 2, 25, 20);
			g.drawImage(logos[2], (240 - logos[2].getWidth()) / 2, 125, 20);
		} else if (menuPhase) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(gameLogo, (240 - gameLogo.getWidth()) / 2, 25, 20);
			g.drawImage(logos[2], (240 - logos[2].getWidth()) / 2, 125, 20);
			g.drawImage(soundAsk, 0, 320, 36);
		} else if (animating) {
			g.setClip( 0,0, g.getClipWidth(), g.getClipHeight() );
			g.setColor(0xffffff);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.drawImage(background, 0, 0, 0);
			// Slot i reads its image at column 2i and its y at column 2i+1.
			for (int i = 0; i < 3; i++) {
				if (animScript[frameIndex][i << 1] != -1) {
					int xPos = logoX[i];
					if (animScript[frameIndex][i << 1] == 3) {
						xPos = logoX[0];
					} else if (animScript[frameIndex][i << 1] == 4) {
						xPos = logoX[2];
					}
					// Image 5 is chosen by its y value: 18 draws logo51, 15 draws logos[5] centred
					// at y 156, -2 draws logo52, and 0 draws nothing. For example, slot 1 with 18
					// draws logo51 at x 119, y 129.
					if (animScript[frameIndex][i << 1] == 5) {
						int[] xAdjust = { 0, -1, -1 };
						if (animScript[frameIndex][(i << 1) + 1] == yOffsets[0]) {
							g.drawImage(logo51, xPos + xAdjust[i], 129, 17);
						} else if (animScript[frameIndex][(i << 1) + 1] == yOffsets[1]) {
							g.drawImage(logos[animScript[frameIndex][i << 1]],
									xPos, 156, 3);
						} else if (animScript[frameIndex][(i << 1) + 1] == yOffsets[2]) {
							g.drawImage(logo52, xPos + xAdjust[i], 128, 17);
						}
					} else {
						// Other images are centred at y + 156; for example, offset 16 gives y 172.
						g.drawImage(logos[animScript[frameIndex][i << 1]],
								xPos,
								animScript[frameIndex][(i << 1) + 1] + 100 + 56,
								3);
					}
				}
			}
		} else {
			// Reached after the animation, when the images have already been released.
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	/** Advance the splash timeline by one frame. */
	static void tick() {
		// Exceptions are swallowed; once the script has run out while the prompt is still up,
		// animScript[frameIndex] is out of range and those ticks return at once.
		try {
			if (logoPhase) {
				introTicks++;
				if (introTicks >= 20) {
					logoPhase = false;
				}
			}
			if (!animating) {
				return;
			}
			// Holds each row for its own delay, so the second row stays 800 ms and the last 1000
			// ms.
			Thread.sleep(animScript[frameIndex][6]);
			frameIndex++;
			long now;
			long delta;
			if (lastFrameTime != 0
					&& (delta = (now = System.currentTimeMillis()) - lastFrameTime) < frameDelay) {
				Thread.sleep(frameDelay - delta);
			}
			lastFrameTime = System.currentTimeMillis();
			// Finishes only when the script has played through and the prompt has been answered.
			if (frameIndex < animScript.length) {
				return;
			}
			if (!started) {
				return;
			}
			animating = false;
			GameCanvas.changeState((byte) 2);
			// Mode 0 sets volume 60 and restarts music 3; mode 1 disables music and mutes it.
			if (mode == 0) {
				MusicPlayer.volume = 60;

				MusicPlayer.musicEnabled = true;
				MusicPlayer.restartMusic(3);
			} else {
				MusicPlayer.musicEnabled = false;
				MusicPlayer.volume = 0;
			}
			// releaseImages runs in both branches, which also closes the logo player.
			if (!musicOn) {
				releaseImages();
				return;
			}
			releaseImages();
		} catch (Exception ex) {
		}
	}

	/** Load splash-screen images from resources. */
	private static void loadImages() {
		// A failed load stops at that image and leaves the later ones null.
		try {
			gameLogo = GameResources.loadImage(0, "logo/gameLogo");
			soundAsk = GameResources.loadImage(0, "logo/soundAsk");
			background = GameResources.loadImage(0, "logo/bg");
			logos = new Image[6];
			for (int i = 0; i < 6; i++) {
				logos[i] = GameResources.loadImage(0, "logo/logo" + i);
			}
			logo51 = GameResources.loadImage(0, "logo/logo51");
			logo52 = GameResources.loadImage(0, "logo/logo52");
		} catch (Exception ex) {
			System.out.println("there is a error when init");
		}
	}

	/** Release images after introduction is done to save memory. */
	private static void releaseImages() {
		// Dropped only once animating is false, when paint reaches just the black-fill branch,
		// which uses none of these images.
		gameLogo = null;
		soundAsk = null;
		background = null;
		logos = null;
		logo51 = null;
		logo52 = null;
		if (midiPlayer != null) {
			midiPlayer.close();
		}
		midiPlayer = null;
		System.gc();
	}
}
