/*
 * Tests the canvas's services directly on the canvas MainPRG created in MicroEmulator. The
 * MIDlet's loop is stopped first so it neither consumes keys nor redraws the buffer. Before each
 * test the pause timer is stopped and `initialize` is rerun, as `startApp` calls it. Results are
 * checked by comparing pixels with images drawn through MIDP Graphics or with colour constants.
 * Every test that changes a static of MainPRG or ZenmeTorCanvas puts it back in a finally block,
 * because later tests and MainPRGTest share them.
 */
package ZenmeTor;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's services, on the canvas that MainPRG created in MicroEmulator, its loop stopped. */
public class ZenmeTorCanvasTest {
    /**
     * Colours as `pixels` returns them, without alpha.
     */
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;
    static MainPRG midlet;
    static ZenmeTorCanvas canvas;

    @BeforeClass
    public static void stopTheLoop() throws InterruptedException {
        midlet = MainPRGTest.midlet();
        canvas = midlet.canvas;
        // `destroyApp` only clears `running`. The sleep gives the loop time to finish its current
        // 40 ms pass and exit.
        midlet.destroyApp( true);
        Thread.sleep( 500);
    }

    @Before
    public void freshBuffer() {
        canvas.stopTimer();
        // Reruns initialisation so a test that released buffers or narrowed the clip does not
        // affect the next one.
        canvas.initialize( true, midlet);
    }

    static int pixel( Image image, int x, int y) {
        return MainPRGTest.pixels( image, x, y, 1, 1)[0];
    }

    static int[] row( Image image, int x, int y, int count) {
        return MainPRGTest.pixels( image, x, y, count, 1);
    }

    @Test
    public void keysAreHeldUntilReleasedOrConsumed() {
        canvas.keyPressed( Canvas.KEY_NUM5);
        // Negative codes such as the soft keys are expected to be tracked like digit keys, while 6
        // was never pressed.
        canvas.keyPressed( -6);
        assertTrue( canvas.isKeyDown( Canvas.KEY_NUM5));
        assertTrue( canvas.isKeyDown( -6));
        assertFalse( canvas.isKeyDown( 6));
        canvas.keyReleased( -6);
        assertFalse( canvas.isKeyDown( -6));
        assertTrue( canvas.consumeKey( Canvas.KEY_NUM5));
        // `consumeKey` reports a held key once and clears it, so the second call returns false.
        assertFalse( canvas.consumeKey( Canvas.KEY_NUM5));
        // Codes 300 and -300 are expected to be ignored, never reported as held.
        canvas.keyPressed( 300);
        canvas.keyPressed( -300);
        canvas.keyReleased( 300);
        assertFalse( canvas.isKeyDown( 300));
        assertFalse( canvas.isKeyDown( -300));
        canvas.keyPressed( Canvas.KEY_NUM1);
        canvas.keyPressed( -7);
        canvas.gameKeys[3] = true;
        // `clearAllKeys` must also reset the `gameKeys` flags, not only pressed key codes.
        canvas.clearAllKeys();
        assertFalse( canvas.isKeyDown( Canvas.KEY_NUM1));
        assertFalse( canvas.isKeyDown( -7));
        assertFalse( canvas.gameKeys[3]);
    }

    @Test
    public void backBufferDrawsFillsTextAndClip() {
        canvas.clearBuffer();
        canvas.fillRectColor( 2, 2, 3, 3, 255, 0, 0);
        canvas.fillRectGray( 10, 10, 2, 2, 128);
        // A fill from x 2 with width 3 covers x 2, 3 and 4. The gray 128 becomes 0x808080 on all
        // three channels.
        assertArrayEquals( new int[] {0, 0, RED, RED, RED, 0}, row( canvas.bufferImage, 0, 4, 6));
        assertArrayEquals( new int[] {0, 0x808080, 0x808080, 0}, row( canvas.bufferImage, 9, 11, 4));

        canvas.clearBuffer();
        // Text is expected to move down by `textOffsetY`, so text drawn at y 20 and 40 appears at
        // y 25 and 45. The static is reset in finally since every later draw would shift.
        MainPRG.textOffsetY = 5;
        try {
            canvas.setGrayColor( 255);
            canvas.drawTextCentered( 0, canvas.centerX, 20, "Centred");
            canvas.drawTextLeft( 0, 10, 40, "Left");
        } finally {
            MainPRG.textOffsetY = 0;
        }
        Image expected = MainPRGTest.textImage( canvas, "Centred", canvas.smallFont, 25);
        Graphics graphics = expected.getGraphics();
        graphics.setColor( WHITE);
        graphics.setFont( canvas.smallFont);
        graphics.drawString( "Left", 10, 45, Graphics.TOP | Graphics.LEFT);
        assertArrayEquals( MainPRGTest.pixels( expected), MainPRGTest.pixels( canvas.bufferImage));

        canvas.clearBuffer();
        canvas.clipLeft = 20;
        canvas.clipTop = 20;
        canvas.clipRight = 22;
        canvas.clipBottom = 22;
        canvas.applyClip();
        canvas.fillRectGray( 0, 0, canvas.width, canvas.height, 255);
        // Clip bounds are inclusive: 20 to 22 lets x 20, 21 and 22 be filled on row 22, while row
        // 23 stays black.
        assertArrayEquals( new int[] {0, WHITE, WHITE, WHITE, 0}, row( canvas.bufferImage, 19, 22, 5));
        assertEquals( 0, pixel( canvas.bufferImage, 21, 23));
        // Restores the full screen; both corner pixels show the whole area is drawable again.
        canvas.setFullClip();
        canvas.fillRectGray( 0, 0, canvas.width, canvas.height, 255);
        assertEquals( WHITE, pixel( canvas.bufferImage, 0, 0));
        assertEquals( WHITE, pixel( canvas.bufferImage, canvas.width - 1, canvas.height - 1));
    }

    @Test
    public void paintWithoutBufferDrawsScreenMessageOrGame() {
        // Without a back buffer, paint is expected to draw the screen, the message or the game
        // field straight to the target Graphics. The font used is then the default font of a fresh
        // Graphics, not `smallFont`.
        canvas.releaseBuffers();
        Font font = Image.createImage( 1, 1).getGraphics().getFont();
        Object[][] cases = {
            {Integer.valueOf( 0), "", MainPRG.stringTable.getString( 0)},
            {Integer.valueOf( -1), "A message", "A message"},
            {Integer.valueOf( -1), "", null}};
        try {
            for( Object[] each : cases ) {
                MainPRG.screenId = ((Integer) each[0]).intValue();
                midlet.message = (String) each[1];
                Image screen = Image.createImage( canvas.width, canvas.height);
                // Set beforehand so the assertion shows that paint clears it.
                ZenmeTorCanvas.repaintPending = true;
                canvas.paint( screen.getGraphics());
                assertFalse( ZenmeTorCanvas.repaintPending);
                // Painting must not recreate the buffer that was released.
                assertNull( canvas.buffer);
                Image expected = MainPRGTest.textImage( canvas, (String) each[2], font, canvas.centerY);
                assertArrayEquals( (String) each[2], MainPRGTest.pixels( expected), MainPRGTest.pixels( screen));
            }
        } finally {
            MainPRG.screenId = 0;
            midlet.message = "";
        }
    }

    /** true when the pause box's row at y shows text, black on the box colour, as drawHud draws it. */
    static boolean boxRowShows( Image screen, String text, int y, Font font) {
        // The same box left edge the HUD uses. The comparison covers 89 columns starting 2 pixels
        // inside that edge, over one font height.
        int boxX = canvas.centerX - 47;
        int height = font.getHeight();
        Image expected = Image.createImage( canvas.width, height);
        Graphics graphics = expected.getGraphics();
        // 255, 170, 153 is the box colour 0xffaa99 that MainPRGTest also checks.
        graphics.setColor( 255, 170, 153);
        graphics.fillRect( 0, 0, canvas.width, height);
        graphics.setColor( 0);
        graphics.setFont( font);
        graphics.drawString( text, canvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
        return Arrays.equals( MainPRGTest.pixels( expected, boxX + 2, 0, 89, height), MainPRGTest.pixels( screen, boxX + 2, y, 89, height));
    }

    @Test
    public void pauseHudShowsSoundRowAndFallsBackWithoutString43() {
        StringTable strings = MainPRG.stringTable;
        boolean soundOn = MainPRG.soundOn;
        boolean soundLoaded = ZenmeTorCanvas.soundLoaded;
        Font font = canvas.smallFont;
        int lineHeight = font.getHeight();
        // Four rows because `soundLoaded` is forced true below, which adds the sound row.
        int boxHeight = lineHeight * 4 + 20;
        int boxY = canvas.centerY - boxHeight / 2;
        canvas.showSimpleMenu = false;
        // Paint only draws the HUD while the timer runs, and `showSimpleMenu` false selects the
        // full menu.
        canvas.startTimer();
        ZenmeTorCanvas.soundLoaded = true;
        try {
            for( int on = 0; on < 2; on++ ) {
                MainPRG.soundOn = on == 1;
                Image screen = Image.createImage( canvas.width, canvas.height);
                canvas.paint( screen.getGraphics());
                assertEquals( "box grown by a row", 0, pixel( screen, canvas.centerX, boxY + boxHeight - 2));
                // The sound row is the fourth row, 6 pixels below the box top. With lineHeight 12
                // that is boxY + 42. Its label follows `soundOn`.
                assertTrue( boxRowShows( screen, on == 1 ? "2 - Sound On" : "2 - Sound Off", boxY + 6 + 3 * lineHeight, font));
            }
            // With the table read from this resource, the HUD is expected to fall back to the
            // fixed text "Pause - Press *", centred vertically on one row.
            MainPRG.stringTable = new StringTable( "/nullpause.txt");
            Image screen = Image.createImage( canvas.width, canvas.height);
            canvas.paint( screen.getGraphics());
            assertTrue( boxRowShows( screen, "Pause - Press *", canvas.centerY - lineHeight / 2, font));
        } finally {
            MainPRG.stringTable = strings;
            MainPRG.soundOn = soundOn;
            ZenmeTorCanvas.soundLoaded = soundLoaded;
            canvas.showSimpleMenu = true;
        }
    }

    @Test
    public void spritesLoadAndDrawPlainClippedAndMirrored() {
        canvas.loadSprite( 0, "/sprite.png");
        canvas.loadResourceIndex( "/pack.bin");
        // The path is expected to resolve through the pack index by its base name.
        canvas.loadSprite( 1, "/gfx/packed.png");
        assertArrayEquals( new int[] {RED, GREEN, BLUE, WHITE}, row( canvas.sprites[1], 0, 1, 4));

        canvas.clearBuffer();
        canvas.drawSprite( 0, 10, 10, 0);
        assertArrayEquals( new int[] {0, RED, GREEN, BLUE, WHITE, 0}, row( canvas.bufferImage, 9, 11, 6));
        canvas.clipLeft = 21;
        canvas.clipRight = 22;
        // With clip columns 21 to 22, only the sprite's second and third pixels land on screen.
        // The columns at 20 and 23 stay black.
        canvas.drawSprite( 0, 20, 10, ZenmeTorCanvas.FLAG_CLIP);
        assertArrayEquals( new int[] {0, GREEN, BLUE, 0}, row( canvas.bufferImage, 20, 10, 4));

        // The test expects this frame to copy sprite columns 1 and 2. Mirroring reverses them:
        // green, blue becomes blue, green.
        short[][] frames = {{1, 0, 2, 2}};
        // The earlier narrow clip would otherwise cut off the frames drawn at x 30 to 61.
        canvas.setFullClip();
        canvas.drawSpriteFrame( 0, 30, 10, 0, frames, 0);
        canvas.drawSpriteFrame( 0, 40, 10, 0, frames, ZenmeTorCanvas.FLAG_MIRROR);
        // Strip frame 1 of width 2 is expected to be columns 2 and 3, blue and white.
        canvas.drawSpriteStripFrame( 0, 50, 10, 1, 2, 0);
        canvas.drawSpriteStripFrame( 0, 60, 10, 1, 2, ZenmeTorCanvas.FLAG_MIRROR);
        assertArrayEquals( new int[] {0, GREEN, BLUE, 0}, row( canvas.bufferImage, 29, 11, 4));
        assertArrayEquals( new int[] {0, BLUE, GREEN, 0}, row( canvas.bufferImage, 39, 11, 4));
        assertArrayEquals( new int[] {0, BLUE, WHITE, 0}, row( canvas.bufferImage, 49, 11, 4));
        assertArrayEquals( new int[] {0, WHITE, BLUE, 0}, row( canvas.bufferImage, 59, 11, 4));

        canvas.clearSprite( 0);
        assertNull( canvas.sprites[0]);
    }

    @Test
    public void paletteSwapReplacesTheGivenEntries() {
        // Two RGB triples: yellow (255, 255, 0) and cyan (0, 255, 255). They are expected to
        // replace the first two colours while blue and white stay.
        byte[] palette = {(byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255};
        canvas.loadResourceIndex( "/pack.bin");
        canvas.loadSpriteWithPalette( 2, "/sprite.png", palette);
        // This name exists only inside the pack, so the palette swap must also work on packed
        // data.
        canvas.loadSpriteWithPalette( 3, "/packed.png", palette);
        // 64 colours (a 192-byte PLTE) after an iCCP chunk, as image editors write it.
        canvas.loadSpriteWithPalette( 4, "/palette64.png", palette);
        // 112 colours: the PLTE length ends in 80, the byte value of 'P'.
        canvas.loadSpriteWithPalette( 5, "/palette112.png", palette);
        for( int index = 2; index < 6; index++ )
            assertArrayEquals( new int[] {0xffff00, 0x00ffff, BLUE, WHITE}, row( canvas.sprites[index], 0, 0, 4));
    }

    @Test
    public void packedResourcesAreFoundByBaseName() {
        canvas.loadResourceIndex( "/pack.bin");
        // Found by base name although the pack is not asked for the directory.
        assertEquals( "packed text", new String( canvas.loadResourceData( "/levels/notes.txt")));
        assertNull( canvas.loadResourceData( "missing.txt"));
        // The size in bytes of the pack resource itself; a missing resource gives -1.
        assertEquals( 187, canvas.getResourceSize( "/pack.bin"));
        assertEquals( -1, canvas.getResourceSize( "/missing.bin"));
        assertTrue( canvas.resourceExists( "/pack.bin"));
        // `resourceExists` is expected to see only standalone resources, not names inside the
        // pack.
        assertFalse( canvas.resourceExists( "/packed.png"));
    }

    @Test
    public void mathsTablesAndHelpers() {
        canvas.initCosTable();
        int[] angles = {0, 60, 90, 180, 270, 360, -90};
        // Values are scaled by 100 from an angle in degrees. For 360 and -90, outside 0 to 359,
        // the test expects 0 for both functions.
        int[] cos = {100, 49, 0, -100, 0, 0, 0};
        int[] sin = {0, 84, 100, 0, -100, 0, 0};
        for( int index = 0; index < angles.length; index++ ) {
            assertEquals( "cos " + angles[index], cos[index], canvas.cos( angles[index]));
            assertEquals( "sin " + angles[index], sin[index], canvas.sin( angles[index]));
        }
        for( int draw = 0; draw < 1000; draw++ ) {
            // Every draw must fall in 0 to 4.
            int value = canvas.randomInt( 5);
            assertTrue( value >= 0 && value < 5);
        }
        assertArrayEquals( new int[] {-1, 0, 1}, new int[] {canvas.sign( -3), canvas.sign( 0), canvas.sign( 7)});
        assertArrayEquals( new int[] {4, 4, 2, 2, 3, 3}, new int[] {canvas.abs( -4), canvas.abs( 4),
            canvas.min( 2, 3), canvas.min( 3, 2), canvas.max( 2, 3), canvas.max( 3, 2)});
    }

    @Test
    public void recordStoreKeepsTheLastRecord() {
        assertTrue( canvas.openRecordStore( "scores"));
        // Two records are added. `readLastRecord` must return the newer one, both before and after
        // the store is closed and reopened.
        canvas.addRecord( "scores", "first");
        canvas.addRecord( "scores", "second");
        assertEquals( 2, canvas.getRecordCount());
        assertEquals( "second", canvas.readLastRecord( 0));
        canvas.closeRecordStore( "scores");
        assertTrue( canvas.openRecordStore( "scores"));
        assertEquals( 2, canvas.getRecordCount());
        assertEquals( "second", canvas.readLastRecord( 0));
        canvas.closeRecordStore( "scores");
    }

    @Test
    public void soundPlaysOneOfChannelsOneToSeven() {
        int[] slots = {2, 7, 8};
        for( int index = 0; index < slots.length; index++ )
            canvas.replaceSound( slots[index], "/note.mid");
        assertTrue( ZenmeTorCanvas.soundLoaded);
        // Slot 8 is outside channels 1 to 7, so starting 7 and 2 later must leave it playing.
        canvas.playSound( 8, 1, 50);
        canvas.playSound( 7, 1, 50);
        assertEquals( Player.STARTED, canvas.players[7].getState());
        // Slots 1 to 7 share one channel: starting 2 is expected to stop 7.
        canvas.playSound( 2, 1, 50);
        assertEquals( Player.STARTED, canvas.players[2].getState());
        assertNotEquals( Player.STARTED, canvas.players[7].getState());
        assertEquals( Player.STARTED, canvas.players[8].getState());
        canvas.stopSound( 2);
        assertNotEquals( Player.STARTED, canvas.players[2].getState());
        for( int index = 0; index < slots.length; index++ ) {
            // Releasing must empty the slot so a later `replaceSound` can load it again.
            canvas.releasePlayer( slots[index]);
            assertNull( canvas.players[slots[index]]);
        }
    }
}
