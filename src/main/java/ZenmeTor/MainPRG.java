package ZenmeTor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the strings, creates the canvas and runs the game loop, which reads the
 * pause HUD's keys and presents the current screen, message or game field.
 */
public class MainPRG extends MIDlet implements Runnable {
    public static int textOffsetY = 0;
    public static StringTable stringTable;
    public static boolean soundOn = true;
    /* the screen shown, 0 the title; -1 while the game runs */
    public static int screenId = 0;
    /* "" means no message; the canvas compares it with != "" */
    public String message = "";

    ZenmeTorCanvas canvas;
    volatile boolean running;

    public void startApp() {
        if( this.canvas != null )
            return;
        screenId = 0;
        stringTable = new StringTable( "/strings.txt");
        this.canvas = new ZenmeTorCanvas( this);
        this.canvas.initialize( true, this);
        this.canvas.showPauseMenu = true;
        Display.getDisplay( this).setCurrent( this.canvas);
        this.running = true;
        new Thread( this).start();
    }

    public void pauseApp() {
        this.canvas.startTimer();
    }

    public void destroyApp( boolean unconditional) {
        this.running = false;
    }

    public void run() {
        ZenmeTorCanvas canvas = this.canvas;
        while( this.running ) {
            if( canvas.timerRunning ) {
                if( canvas.consumeKey( Canvas.KEY_STAR) ) {
                    canvas.stopTimer();
                } else if( !canvas.showSimpleMenu ) {
                    if( canvas.consumeKey( Canvas.KEY_NUM1) ) {
                        screenId = 0;
                        canvas.stopTimer();
                    } else if( canvas.consumeKey( Canvas.KEY_NUM2) ) {
                        soundOn = !soundOn;
                    } else if( canvas.consumeKey( Canvas.KEY_POUND) ) {
                        destroyApp( true);
                        notifyDestroyed();
                        return;
                    }
                }
            } else if( screenId >= 0 && canvas.consumeKey( Canvas.KEY_NUM5) ) {
                screenId = -1;
            }
            canvas.showSimpleMenu = screenId >= 0;
            if( screenId >= 0 )
                drawScreen();
            else if( this.message != "" )
                drawMessage();
            else
                drawGame( 0);
            canvas.repaintArea( 0, 0, canvas.width, canvas.height);
            try {
                Thread.sleep( 40);
            } catch( InterruptedException ignored ) {
            }
        }
    }

    void drawScreen() {
        drawCentered( stringTable.getString( screenId));
    }

    void drawMessage() {
        drawCentered( this.message);
    }

    /* a cleared screen with one line of text in the middle */
    private void drawCentered( String text) {
        this.canvas.clearBuffer();
        this.canvas.setGrayColor( 255);
        this.canvas.drawTextCentered( 0, this.canvas.centerX, this.canvas.centerY, text);
    }

    /* the project holds no level or sprite data, so the field is the cleared buffer */
    void drawGame( int unused) {
        this.canvas.clearBuffer();
    }
}
