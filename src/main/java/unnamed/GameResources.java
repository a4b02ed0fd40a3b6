/*
 * Central static store for the game's images, plus helpers for loading, saving progress, random
 * numbers, text wrapping and clipped drawing. The load* methods fill the static image fields from
 * /res subfolders chosen by loadImage's folder index, and other classes read those fields
 * directly. saveRecord and loadRecord move the level and the selected character through a single
 * record in a RecordStore. start runs run on its own thread, which switches music and rebuilds the
 * stage, and running stays true until that work is done.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏图片加载、记录存取及绘制辅助方法
 */
public final class GameResources implements Runnable {

    /**
     * Shared generator behind randomInt.
     */
    private static Random random = new Random();
    /**
     * Used by loadRecord; saveRecord opens its own local store instead.
     */
    private static RecordStore recordStore;
    /**
     * 按任意键图
     */
    static Image anykeyImage;
    /**
     * 界面背景图片
     */
    static Image[] gameBackImages = new Image[10];
    /**
     * 文字按钮
     */
    static Image[] buttonImages = new Image[2];
    /**
     * 菜单背景
     */
    static Image[] menuBackImages = new Image[2];
    /**
     * 声音图
     */
    static Image[] soundImages = new Image[3];
    /**
     * 主菜单图
     */
    static Image[] mainMenuImages = new Image[8];
    /**
     * 状态栏图
     */
    static Image[] statusBarImages = new Image[10];
    /**
     * 读条图
     */
    static Image[] loadingImages = new Image[2];
    /**
     * 游戏菜单图
     */
    static Image[] gameMenuImages = new Image[7];
    /**
     * 选人图
     */
    static Image[] selectImages = new Image[7];
    /**
     * 提示图
     */
    static Image[] tipImages = new Image[5];
    /**
     * 箭头图
     */
    static Image arrowImage;
    /**
     * 退出图
     */
    static Image exitImage;
    /**
     * 菜单图
     */
    static Image menuButtonImage;
    /**
     * 过渡图
     */
    static Image transitionImage;
    /**
     * 胜利图
     */
    static Image winImage;
    /**
     * 失败图
     */
    static Image failImage;
    /**
     * 影子图
     */
    static Image shadowImage;
    /**
     * 操作图
     */
    static Image[] controlImages = new Image[7];

    /**
     * Set to true in start and cleared at the end of run, so callers can poll it to see whether
     * the stage rebuild has finished.
     */
    static boolean running;

    /**
     * Folder 0 is the /res root and folder 12 is snow/. The particle images go straight into
     * ParticleField.images, whose length sets how many are read.
     */
    static void loadMenuImages() {
        //加载菜单图片 按钮图片/菜单背景图片/音效图片
        for (int i = 0; i < buttonImages.length; i++) {
            buttonImages[i] = loadImage(0, "button" + i);
        }
        for (int i = 0; i < menuBackImages.length; i++) {
            menuBackImages[i] = loadImage(0, "menuback" + i);
        }
        for (int i = 0; i < soundImages.length; i++) {
            soundImages[i] = loadImage(0, "soundImg" + i);
        }
        for (int j = 0; j < loadingImages.length; j++) {
            loadingImages[j] = loadImage(0, "loading" + j);
        }
        for (int i = 0; i < ParticleField.images.length; i++) {
            ParticleField.images[i] = loadImage(12, i + "");
        }
    }

    static void loadAnykeyImages() {
        anykeyImage = GameResources.loadImage(0, "anykey");
        for (int i = 0; i < mainMenuImages.length; i++) {
            // Main menu frames come from mainmenu/ as 0.png to 7.png.
            mainMenuImages[i] = GameResources.loadImage(2, i + "");
        }
    }

    static void loadGameImages() {
        for (int i = 0; i < controlImages.length; i++) {
            controlImages[i] = GameResources.loadImage(13, i + "");
        }
        shadowImage = GameResources.loadImage(0, "shadow");
        arrowImage = GameResources.loadImage(0, "arrow");
        menuButtonImage = GameResources.loadImage(0, "caidan");
        transitionImage = GameResources.loadImage(0, "guodu");
        for (int i = 0; i < gameBackImages.length; i++) {
            // Slots 0 to 4 are not each loaded by index. Every pass with i up to 4 loads the
            // background for the current band, level / 10, into that band's slot, while slots 5 to
            // 9 are loaded by index. Example: level 23 fills slot 2 with gameBack2 and leaves
            // slots 0, 1, 3 and 4 unchanged.
            if (i <= 4) {
                gameBackImages[GameCanvas.level / 10] = GameResources.loadImage(1, "gameBack" + GameCanvas.level / 10);
            } else {
                gameBackImages[i] = GameResources.loadImage(1, "gameBack" + i);
            }
        }
        Bullet.image = GameResources.loadImage(0, "bombImage");
        for (int i = 0; i < statusBarImages.length; i++) {
            statusBarImages[i] = GameResources.loadImage(7, i + "");
        }

        for (int i = 0; i < gameMenuImages.length; i++) {
            gameMenuImages[i] = GameResources.loadImage(9, i + "");
        }
        for (int i = 0; i < tipImages.length; i++) {
            tipImages[i] = GameResources.loadImage(10, i + "");
        }
    }

    /**
     * Returns a cut position for wrapText, or 0 when str fits and has no separator. At separator
     * ch at index i it returns i + 1 (j holds i - 1, so j + 2), or 1 when ch comes first. When the
     * width first exceeds wid at index i > 0 it returns i, cutting before that char, or 1 at index
     * 0. Example: "ab@cd" returns 3.
     */
    private static int measureLine(String str, Font font, int wid, char ch, boolean ME_isSingle) {
        int j = 0;
        int lineWidth = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ch) {
                if (i == 0) {
                    return j + 1;
                } else {
                    return j + 2;
                }
            }
            lineWidth += font.charWidth(str.charAt(i));
            if (lineWidth > wid) {
                return j + 1;
            }
            j = i;
        }
        return 0;
    }

    /**
     * Cuts at each '@' and drops the '@', or cuts where measureLine's width check stops. The text
     * left after the last cut is always added, so the result has at least one element. Example:
     * "ab@cd" gives "ab" and "cd".
     */
    static String[] wrapText(String str, Font font, int width, char ch) {
        Vector v1 = new Vector();
        String line;
        int index;
        while ((index = measureLine(str, font, width, '@', false)) != 0) {
            if (str.charAt(index - 1) == '@') {
                line = str.substring(0, index - 1);
            } else {
                line = str.substring(0, index);
            }
            v1.addElement(line);
            str = str.substring(index, str.length());
        }
        v1.addElement(str);
        String[] s1 = new String[v1.size()];
        v1.copyInto(s1);
        v1.removeAllElements();
        return s1;
    }

    /**
     * Wraps from end to 0. Example: with end 3 it goes 2, 3, 0.
     */
    static int nextIndex(int start, int end, int index) {
        if (index != end) {
            index += 1;
        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Wraps from 0 to end. Example: with end 3 it goes 1, 0, 3.
     */
    static int previousIndex(int start, int end, int index) {
        if (index != 0) {
            index -= 1;
        } else {
            index = end;
        }
        return index;
    }

    /**
     * Writes level and then selectedChar as two big-endian ints, creating the store if it is
     * missing. The first record added gets id 1, so later saves overwrite it with setRecord(1,
     * ...). On success both values are reset to 0; on any exception they are kept and false is
     * returned.
     */
    public static boolean saveRecord(String name) {
        RecordStore recordstore = null;
        int id = 0;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
            dos.writeInt(GameCanvas.level);
            dos.writeInt(GameCanvas.selectedChar);
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dos.close();
            recordstore = RecordStore.openRecordStore(name, true);
            if (recordstore.getNumRecords() == 0) {
                recordstore.addRecord(data, 0, data.length);
            } else {
                recordstore.setRecord(1, data, 0, data.length);
            }
            recordstore.closeRecordStore();
            GameCanvas.level = 0;
            GameCanvas.selectedChar = 0;
            return true;
        } catch (Exception e) {
            System.out.println("存储游戏异常 = " + e);
        }
        return false;
    }

    /**
     * Reads the two ints back in save order. With createIfNecessary false a missing store throws,
     * and the exception is caught and reported as false. A record that is too short also fails,
     * possibly after level has already been replaced.
     */
    public static boolean loadRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            if (recordStore == null) {
                return false;
            }
            byte[] recordData = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordData);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            GameCanvas.level = dataInputStream.readInt();
            GameCanvas.selectedChar = dataInputStream.readInt();
            byteArrayInputStream.close();
            dataInputStream.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println(" load record err:" + e);
            return false;
        }
        return true;
    }

    /**
     * A short length followed by that many shorts, the same layout as effectFrameData.
     */
    static short[] readShortArray(DataInputStream dis) throws IOException {
        short[] data = new short[dis.readShort()];
        for (int t = 0; t < data.length; t++) {
            data[t] = dis.readShort();
        }
        return data;
    }

    /**
     * A byte count of rows, each a short length and shorts. readByte is signed, so a count byte
     * above 127 gives a negative size and throws.
     */
    static short[][] readShortArray2D(DataInputStream dis) throws IOException {
        short[][] data = new short[dis.readByte()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new short[dis.readShort()];
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = dis.readShort();
            }
        }
        return data;
    }

    /**
     * A byte count of rows, each a byte length and bytes. Both lengths are signed bytes, so at
     * most 127 entries each.
     */
    static byte[][] readByteArray2D(DataInputStream dis) throws IOException {
        byte[][] data = new byte[dis.readByte()][];
        for (int i = 0; i < data.length; i++) {
            data[i] = new byte[dis.readByte()];
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = dis.readByte();
            }
        }
        return data;
    }

    /**
     * running is set before the thread starts, so a caller polling it never sees false before run
     * begins.
     */
    public final void start() {
        Thread t = new Thread(this);
        running = true;
        t.start();
    }

    public final void run() {
        // Music id 8 selects the in-game track, then the stage is rebuilt on this thread before
        // running is cleared.
        MusicPlayer.restartMusic(8);
        GameCanvas.updateAll();
        GameCanvas.resetStage();
        running = false;
    }

    static int randomInt(int min, int max) {
        // nextInt may be negative, so the remainder lies in -(max-min)..(max-min); abs folds it
        // into 0..max-min before min is added. Example: randomInt(0, 11) yields 0 to 11.
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }

    static Image loadImage(int folder, String filename) {
        try {
            // The folder index picks from this list, and 0 is /res/ itself. An index outside the
            // list throws, since only IOException is caught. A missing file prints an error and
            // returns null.
            String[] folders = {"", "game/", "mainmenu/", "map/", "actor/", "effect/", "prop/", "statusbar/", "enemy/", "gamemenu/", "tip/", "select/", "snow/", "caozuo/"};
            filename = "/res/" + folders[folder] + filename + ".png";
            return Image.createImage(filename);
        } catch (IOException ex) {
            System.out.println("createImage er name = " + filename + " ex = " + ex);
        }
        return null;
    }

    static void drawFrame(Graphics g, short[] frame, int x, int y, int transform, Image image) {
        // frame holds x, y, width and height of a cell within image. The clip limits drawing to
        // the target rectangle, so only that cell shows.
        short frameX = frame[0];
        short frameY = frame[1];
        short frameWidth = frame[2];
        short frameHeight = frame[3];
        g.setClip(x, y, frameWidth, frameHeight);
        // Transform 0 shifts the whole image so the cell lands at (x, y). Transforms 1, 2 and 3
        // map to Sprite TRANS_MIRROR (2), TRANS_MIRROR_ROT180 (1) and TRANS_ROT180 (3). Any other
        // value draws nothing. Anchor 20 is TOP|LEFT.
        switch (transform) {
            case 0:
                g.drawImage(image, x - frameX, y - frameY, 20);
                break;
            case 1:
                g.clipRect(x, y, frameWidth, frameHeight);
                g.drawRegion(image, frameX, frameY, frameWidth, frameHeight, 2, x, y, 20);
                break;
            case 2:
                g.clipRect(x, y, frameWidth, frameHeight);
                g.drawRegion(image, frameX, frameY, frameWidth, frameHeight, 1, x, y, 20);
                break;
            case 3:
                g.clipRect(x, y, frameWidth, frameHeight);
                g.drawRegion(image, frameX, frameY, frameWidth, frameHeight, 3, x, y, 20);
                break;
        }
    }

    static void drawImageAt(Graphics g, int sx, int sy, int sw, int sh, int x, int y, Image image) {
        // Clip-and-shift draws only the (sx, sy, sw, sh) part of image at (x, y), then restores
        // the full 240x320 clip.
        g.setClip(x, y, sw, sh);
        g.drawImage(image, x - sx, y - sy, 20);
        g.setClip(0, 0, 240, 320);
    }

    // 固定在 (205, 150) 处镜像绘制图片左上角的区域
    static void drawClippedRegion(Graphics g, int x, int y, int width, int height, int regionX, int regionY, Image image, int transform) {
        g.setClip(205, 150, width, height);
        g.clipRect(205, 150, width, height);
        // Transform 2 is TRANS_MIRROR, and the clip is set back to full screen afterwards.
        g.drawRegion(image, 0, 0, width, height, 2, 205, 150, 20);
        g.setClip(0, 0, 240, 320);
    }
}
