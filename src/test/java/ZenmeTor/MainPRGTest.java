/*
 * Drives the whole MIDlet in MicroEmulator and checks what the game loop does with keys and what
 * it draws. The `midlet()` helper starts one shared instance. `press` and `await` synchronise with
 * the loop thread by polling the state it changes, not by fixed sleeps. `hide` puts another
 * Displayable in front of the canvas so the canvas enters its paused state. The tests compare
 * alpha-stripped pixels of the back buffer or of a painted image against images drawn with plain
 * MIDP Graphics.
 */
package ZenmeTor;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** The MIDlet as MicroEmulator starts it; the flow test ends it, so it runs last. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING)
public class MainPRGTest {
    /**
     * Shared with ZenmeTorCanvasTest, which takes its canvas from here and then destroys the
     * MIDlet.
     */
    static MainPRG midlet;

    /** Starts the MIDlet in MicroEmulator, once per JVM and again after it has been stopped. */
    static MainPRG midlet() {
        // The instance is started again when `running` is false, for example after the flow test
        // or ZenmeTorCanvasTest has called `destroyApp`. The arguments keep the record store in
        // memory and load the MIDlet with the system class loader, so the tests see the same
        // static fields as the game.
        if( midlet == null || !midlet.running ) {
            Headless.main( new String[] {"--rms", "memory", "--appclassloader", "system", "ZenmeTor.MainPRG"});
            midlet = (MainPRG) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static void await( String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 10 ms. After 5 seconds the assertion fails with the
        // message `what`, so a loop that never reacts fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 5000;
        while( !condition.getAsBoolean() ) {
            assertTrue( what, System.currentTimeMillis() < end);
            Thread.sleep( 10);
        }
    }

    /** Presses a key and waits until the game loop has consumed it. */
    static void press( ZenmeTorCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed( key);
        // The loop only consumes a key in the branch that handles it. KEY_NUM5 is taken only while
        // unpaused on a screen, and KEY_NUM1 only while paused with the full menu. Pressing a key
        // in the wrong state therefore times out here.
        await( "key " + key + " read by the loop", () -> !canvas.isKeyDown( key));
    }

    /** Shows another screen for a while, then the canvas again. */
    static void hide( ZenmeTorCanvas canvas, long millis) throws InterruptedException {
        Display display = Display.getDisplay( midlet);
        display.setCurrent( new Form( "hidden"));
        // Waiting for `timerRunning` ensures the loop is already in its pause branch before the
        // next key is pressed.
        await( "paused by the hide", () -> canvas.timerRunning);
        Thread.sleep( millis);
        display.setCurrent( canvas);
    }

    /** The RGB of an area of an image, row by row. */
    static int[] pixels( Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB( rgb, 0, w, x, y, w, h);
        // Clears the alpha byte so that plain 0xRRGGBB constants and images from different sources
        // compare equal.
        for( int index = 0; index < rgb.length; index++ )
            rgb[index] &= 0xffffff;
        return rgb;
    }

    static int[] pixels( Image image) {
        return pixels( image, 0, 0, image.getWidth(), image.getHeight());
    }

    /** A black screen with text drawn white, centred at (centerX, y), in the given font. */
    static Image textImage( ZenmeTorCanvas canvas, String text, Font font, int y) {
        Image image = Image.createImage( canvas.width, canvas.height);
        Graphics graphics = image.getGraphics();
        // A new Image's Graphics starts with black, so this fills the whole screen black before
        // the colour changes to white.
        graphics.fillRect( 0, 0, canvas.width, canvas.height);
        graphics.setColor( 0xffffff);
        graphics.setFont( font);
        // With null text the result is an all-black screen, the expected game field.
        if( text != null )
            graphics.drawString( text, canvas.centerX, y, Graphics.TOP | Graphics.HCENTER);
        return image;
    }

    @Test
    public void a_startShowsTheTitleOnTheCanvas() throws InterruptedException {
        ZenmeTorCanvas canvas = midlet().canvas;
        await( "canvas current", () -> Display.getDisplay( midlet).getCurrent() == canvas);
        assertEquals( DeviceFactory.getDevice().getDeviceDisplay().getWidth(), canvas.width);
        assertEquals( DeviceFactory.getDevice().getDeviceDisplay().getHeight(), canvas.bufferImage.getHeight());
        int[] title = pixels( textImage( canvas, MainPRG.stringTable.getString( 0), canvas.smallFont, canvas.centerY));
        // The loop draws asynchronously every 40 ms, so the buffer is polled until it matches
        // rather than checked once.
        await( "title in the back buffer", () -> java.util.Arrays.equals( title, pixels( canvas.bufferImage)));
    }

    @Test
    public void b_loopGoesOnAfterALongHide() throws InterruptedException {
        ZenmeTorCanvas canvas = midlet().canvas;
        // A pause longer than many loop ticks. The star press then proves the loop thread is still
        // running and consuming keys.
        hide( canvas, 1500);
        press( canvas, Canvas.KEY_STAR);
        await( "resumed", () -> !canvas.timerRunning);
    }

    @Test
    public void c_flowThroughGameAndPauseMenu() throws InterruptedException {
        ZenmeTorCanvas canvas = midlet().canvas;
        press( canvas, Canvas.KEY_NUM5);
        assertEquals( -1, MainPRG.screenId);
        // The loop copies `screenId >= 0` into `showSimpleMenu` on its next pass, so this waits
        // for that pass.
        await( "full menu in the game", () -> !canvas.showSimpleMenu);

        hide( canvas, 600);
        Image screen = Image.createImage( canvas.width, canvas.height);
        // Painting directly while paused draws the pause HUD over the frame.
        canvas.paint( screen.getGraphics());
        int lineHeight = canvas.smallFont.getHeight();
        // The box has one row more when a sound is loaded. For example, with lineHeight 12 and
        // sound loaded, the height is 12 * 4 + 20 = 68 and boxY = centerY - 34.
        int boxHeight = lineHeight * (ZenmeTorCanvas.soundLoaded ? 4 : 3) + 20;
        int boxX = canvas.centerX - 47;
        int boxY = canvas.centerY - boxHeight / 2;
        int[] rgb = pixels( screen);
        assertEquals( "pause box", 0xffaa99, rgb[(boxY + 4) * canvas.width + boxX + 3]);
        // A pixel expected to be black inside the first row area of the full menu.
        assertEquals( "full menu's title row", 0, rgb[(boxY + lineHeight + 3) * canvas.width + boxX + 3]);

        long pausedAt = canvas.timerStart;
        press( canvas, Canvas.KEY_STAR);
        assertFalse( canvas.timerRunning);
        // The 600 ms hide must not count as game time, so at most 200 ms may have passed.
        assertTrue( "the pause is not game time", canvas.getGameTime() - pausedAt < 200);

        boolean soundOn = MainPRG.soundOn;
        hide( canvas, 0);
        press( canvas, Canvas.KEY_NUM2);
        assertEquals( !soundOn, MainPRG.soundOn);
        // KEY_NUM1 is only read while paused with the full menu, hence the hide before KEY_NUM2.
        press( canvas, Canvas.KEY_NUM1);
        assertEquals( 0, MainPRG.screenId);
        assertFalse( canvas.timerRunning);

        // The pound key only quits from the full menu, which exists only in the game. This
        // re-enters the game before pausing again.
        press( canvas, Canvas.KEY_NUM5);
        hide( canvas, 0);
        press( canvas, Canvas.KEY_POUND);
        // `notifyDestroyed` makes the bridge stop reporting this instance.
        await( "MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse( midlet.running);
    }
}
