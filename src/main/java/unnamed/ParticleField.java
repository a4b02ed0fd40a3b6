package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Initializes and manages the background particle effects.
 */
public final class ParticleField {
    private static int[] particleX;
    private static int[] particleY; 
    private static byte[] particleSize;
    private static byte[] particleSpeed;
    private static int[] particleType;
    private static final Random random = new Random();
    
    static Image[] images = new Image[3];
    
    /**
     * Initializes the particle field.
     */
    public static void initParticles(int count) {
        // Five particles are always created; each gets a position, size, speed and a type from
        // GameResources.randomInt(0, 2).
        particleX = new int[25];
        particleY = new int[25];
        particleSize = new byte[25];
        particleSpeed = new byte[25];
        particleType = new int[25];
        
        for (int i = 0; i < 25; i++) {
            // Scales a value from random.nextInt(100) across a 240-wide area; the Y line does
            // the same for 320.
            particleX[i] = 240 * (random.nextInt(100)) / 100;
            particleY[i] = 320 * (random.nextInt(100)) / 100;
            particleSize[i] = (byte)(3 + 3 * (random.nextInt(100)) / 100);
            particleSpeed[i] = (byte)(2 + 1 * (2 * (random.nextInt(100))) / 100);
            particleType[i] = GameResources.randomInt(0, 2);
        }
    }
}
