/*
 * Provides the game's drawing surface and runtime services on a MIDP canvas. Game code draws
 * sprites, text and rectangles into an offscreen image through buffer, then calls repaintArea,
 * which waits until paint has either copied that image to the screen or, once the buffers are
 * released, had MainPRG draw straight onto the screen graphics. Key events fill key-state arrays
 * that the game polls and clears with consumeKey, and a pause timer keeps paused time out of
 * getGameTime. Images and sounds come from jar resources or, failing that, from a packed file
 * whose index loadResourceIndex must have read first. The class also offers a fixed-point cosine
 * table, palette swapping for PNG images, record store helpers and MIDI players held in numbered
 * slots.
 */
package ZenmeTor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class ZenmeTorCanvas extends Canvas {
    /**
     * Number of sound slots. The players, streams and volumeControls arrays are parallel and
     * indexed by slot.
     */
    static final int MAX_SOUNDS = 10;
    VolumeControl[] volumeControls;
    Player[] players;
    InputStream[] streams;
    /**
     * Slot of the last player started. It goes back to 0 when that player is stopped or fails to
     * start.
     */
    int currentPlayer;

    /**
     * Set as soon as any sound loads, and static, so it is shared by all instances. drawHud then
     * adds a sound line and makes its box one line taller.
     */
    static boolean soundLoaded = false;
    Random random;
    /**
     * Cosine in hundredths for whole degrees 0 to 360, filled by initCosTable. It holds zeros
     * until that method runs.
     */
    int[] cosTable;
    RecordStore recordStore;

    /**
     * Graphics that every drawing helper writes through. It is normally the offscreen image's
     * graphics, is the screen graphics only during paint's direct path, and is null after
     * releaseBuffers.
     */
    public Graphics buffer;
    public Image bufferImage;
    String pendingText;

    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /**
     * Inclusive clip rectangle, so clipRight and clipBottom are the last drawable pixel. applyClip
     * intersects it with the current clip when a draw passes FLAG_CLIP.
     */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public boolean enabled;

    /* constants */
    static final int MAX_KEY_CODE = 300;
    static final int GAME_KEY_COUNT = 20;

    /**
     * Key states split by the sign of the key code: positive codes index positiveKeys and negative
     * codes index negativeKeys by magnitude. Codes whose magnitude is MAX_KEY_CODE or more are
     * never stored.
     */
    public boolean[] positiveKeys;
    public boolean[] negativeKeys;
    public boolean[] gameKeys;
    public Image[] sprites;

    static boolean smallScreen = false;
    /**
     * Volatile because repaintArea spins on it while paint, on the UI thread, clears it.
     */
    static volatile boolean repaintPending;

    /**
     * Bit flags for the draw calls: FLAG_CLIP adds applyClip, and FLAG_MIRROR draws a frame
     * mirrored one pixel column at a time.
     */
    static final int FLAG_CLIP = 1;
    static final int FLAG_MIRROR = 2;

    /**
     * True from startTimer to stopTimer. That span is added to pausedTotal and so kept out of
     * getGameTime, and while it lasts paint draws the HUD if showPauseMenu is set.
     */
    public boolean timerRunning;
    public boolean showPauseMenu;
    public boolean showSimpleMenu;
    public long timerStart;
    public long pausedTotal;

    Class ownerClass;
    MainPRG game;

    Font smallFont;
    Font largeFont;
    /**
     * CRC-32 lookup table, static and shared, but each instance fills it once through its own
     * crcTableReady flag.
     */
    private static long[] crcTable = new long[256];
    private boolean crcTableReady;
    String resourceName;
    /**
     * Parallel arrays filled by loadResourceIndex from the packed file named by resourceName.
     */
    String[] resourceNames;
    int[] resourceSizes;
    int[] resourceOffsets;

    /**
     * Must run after the constructor and after the canvas has its size. It sizes the canvas,
     * creates the offscreen image cleared to black and selects the small font. A height of 146 is
     * handled as 160 and sets smallScreen. With resetClipBounds false, the clip fields keep their
     * earlier values.
     */
    public void initialize(boolean resetClipBounds, MainPRG prg) {
        this.game = prg;
        this.width = this.getWidth();
        this.height = this.getHeight();
        if( this.height == 146 ) {
            this.height = 160;
            smallScreen = true;
        }
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        System.out.println( new StringBuffer().append(this.width).append(", ").append(this.height).toString());
        this.bufferImage = Image.createImage( this.width, this.height);
        this.buffer = null;
        this.buffer = this.bufferImage.getGraphics();
        fillRectColor( 0, 0, this.width, this.height, 0, 0, 0);
        this.largeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        this.smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.buffer.setFont( this.smallFont);
        if( !resetClipBounds )
            return;
        this.clipLeft = 0;
        this.clipTop = 0;
        this.clipRight = this.width;
        this.clipBottom = this.height;
    }

    /**
     * After this call paint takes its direct path. Drawing helpers called outside paint would then
     * dereference a null buffer.
     */
    public void releaseBuffers() {
        this.buffer = null;
        this.bufferImage = null;
        System.gc();
    }

    /**
     * Negative draws are negated before the remainder, so -17 with a limit of 5 gives 2. A limit
     * of 0 throws ArithmeticException.
     */
    public int randomInt( int limit) {
        int value = this.random.nextInt();
        if( value < 0 )
            value = - value;
        return value % limit;
    }

    public void drawTextLeft( int unused, int drawX, int drawY, String text) {
        // (drawX, drawY) is the text's top-left corner, moved down by MainPRG.textOffsetY.
        this.buffer.drawString( text, drawX, drawY + MainPRG.textOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTextCentered( int unused, int drawX, int drawY, String text) {
        // drawX is the horizontal centre of the text.
        this.buffer.drawString( text, drawX, drawY + MainPRG.textOffsetY, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Tries the image as a jar resource first. Only on IOException does it look up the name in the
     * packed file through loadResourceData, so loadResourceIndex must have run by then. A failure
     * only prints a message and leaves the slot unchanged.
     */
    public void loadSprite( int index, String name) {
        try {
            this.sprites[index] = Image.createImage( name);
            System.out.println( new StringBuffer().append("LoadBob Successful: ").append(name).toString());
        } catch( IOException e ) {
            byte[] resource = loadResourceData( name);
            if( resource != null ) {
                try {
                    this.sprites[index] = Image.createImage( resource, 0, resource.length);
                    System.out.println( new StringBuffer().append("LoadBob Successful From Res: ").append(name).toString());
                } catch( Exception exc ) {
                    System.out.println( new StringBuffer().append("LoadBob Failed From Res: ").append(name).toString());
                }
            } else {
                System.out.println( new StringBuffer().append("LoadBob Failed From Res: ").append(name).toString());
            }
        }
    }

    public void clearSprite( int index) {
        this.sprites[index] = null;
    }

    /**
     * Opens the stream only to test that it exists and closes it straight away.
     * loadImageWithPalette uses the result to choose between the jar and the packed file.
     */
    public boolean resourceExists( String name) {
        InputStream resourceStream = this.getClass().getResourceAsStream( name);
        if( resourceStream == null )
            return false;
        try {
            resourceStream.close();
        } catch( IOException ignored ) {
        }
        return true;
    }

    /**
     * FLAG_CLIP only narrows whatever clip is already set; it does not reset it first. An empty
     * sprite slot is reported and skipped rather than thrown.
     */
    public void drawSprite( int index, int x, int y, int flags) {
        if( (flags & FLAG_CLIP) != 0 )
            applyClip();
        try {
            this.buffer.drawImage( this.sprites[index], x, y, Graphics.TOP | Graphics.LEFT);
        } catch( NullPointerException ignored ) {
            System.out.println( new StringBuffer().append("Error putting bob ").append(index).toString());
        }
    }

    public void setGrayColor( int gray) {
        this.buffer.setColor( gray, gray, gray);
    }

    /**
     * Draws the pause box, 93 pixels wide and centred on the screen. Its height is three text
     * lines plus 20, or four lines plus 20 once soundLoaded is set. If string 43 is "NULL", a
     * fixed text is drawn instead. showSimpleMenu shows only string 43; otherwise a framed title
     * and key lines are drawn.
     */
    private void drawHud( Graphics graphics) {
        StringTable stringTable = MainPRG.stringTable;
        int anchor = Graphics.TOP | Graphics.HCENTER;
        if( !smallScreen )
            graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int lineHeight = graphics.getFont().getHeight();
        int boxHeight;
        if( soundLoaded )
            boxHeight = lineHeight * 4 + 20;
        else
            boxHeight = lineHeight * 3 + 20;
        int boxX = this.centerX - 47;
        int boxY = this.centerY - boxHeight / 2;
        graphics.setColor( 255, 170, 153);
        graphics.fillRect( boxX, boxY, 93, boxHeight);
        graphics.setColor( 0, 0, 0);
        graphics.drawRect( boxX + 1, boxY + 1, 90, boxHeight - 3);
        int soundStateString;
        // Picks which string describes the sound state on the sound line, 9 or 10, according to
        // MainPRG.soundOn.
        if( MainPRG.soundOn )
            soundStateString = 9;
        else
            soundStateString = 10;
        String text = MainPRG.stringTable.getString( 43);
        if( text.equals("NULL") ) {
            graphics.drawString( "Pause - Press *", this.centerX, this.centerY - lineHeight / 2, anchor);
            return;
        }
        if( this.showSimpleMenu ) {
            graphics.drawString( text, this.centerX, this.centerY - lineHeight / 2, anchor);
        } else {
            boxY++;
            graphics.drawRect( boxX + 1, boxY, 90, lineHeight + 2);
            boxY += 2;
            graphics.drawString( stringTable.getString(13), this.centerX, boxY, anchor);
            int line2Y = boxY + (lineHeight + 3);
            graphics.drawString( new StringBuffer().append("* - ").append(stringTable.getString( 42)).toString(), this.centerX, line2Y, anchor);
            int line3Y = line2Y + lineHeight;
            graphics.drawString( new StringBuffer().append("1 - ").append(stringTable.getString( 5)).toString(), this.centerX, line3Y, anchor);
            int line4Y = line3Y + lineHeight;
            if( soundLoaded ) {
                graphics.drawString( new StringBuffer().append("2 - ").append(stringTable.getString( 8)).append(" ").append(stringTable.getString( soundStateString)).toString(), this.centerX, line4Y, anchor);
                line4Y += lineHeight;
            }
            graphics.drawString( new StringBuffer().append("# - ").append(stringTable.getString( 7)).toString(), this.centerX, line4Y, anchor);
        }
    }

    public void clearBuffer() {
        this.buffer.setColor( 0, 0, 0);
        this.buffer.fillRect( 0, 0, this.width, this.height);
    }

    /**
     * Handles a pending repaint once, then clears the flag, which releases repaintArea's wait.
     * With an offscreen buffer it copies the image; without one it points buffer at the screen
     * graphics and has MainPRG draw the current screen, message or game directly. The HUD is drawn
     * on top on every paint while the timer runs.
     */
    protected void paint( Graphics graphics) {
        if( repaintPending ) {
            if( this.buffer != null ) {
                graphics.clipRect( 0, 0, this.width, this.height);
                graphics.setClip( 0, 0, this.width, this.height);
                graphics.drawImage( this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                this.buffer = graphics;
                if( MainPRG.screenId >= 0 )
                    this.game.drawScreen();
                else
                if( this.game.message != "" )
                    this.game.drawMessage();
                else
                    this.game.drawGame( 0);
                this.buffer = null;
            }
            repaintPending = false;
        }
        if( this.timerRunning && this.showPauseMenu )
            drawHud( graphics);
    }

    protected void showNotify() {
        System.out.println("showNotify");
    }

    /**
     * Starts the pause interval when the canvas leaves the screen, so hidden time is not counted
     * in getGameTime.
     */
    protected void hideNotify() {
        System.out.println("hideNotify");
        startTimer();
    }

    /**
     * Reads a key and clears it, so a single press is reported once however long it is held. Key 0
     * always gives false.
     */
    public boolean consumeKey( int key) {
        if( key == 0 )
            return false;
        boolean wasDown = isKeyDown( key);
        setKey( key, false);
        return wasDown;
    }

    /**
     * Key 0 falls into the negative branch and uses negativeKeys[0].
     */
    public void setKey( int key, boolean pressed) {
        if( abs( key) >= MAX_KEY_CODE )
            return;
        if( key > 0 )
            this.positiveKeys[key] = pressed;
        else
            this.negativeKeys[- key] = pressed;
    }

    public boolean isKeyDown( int key) {
        if( abs( key) >= MAX_KEY_CODE )
            return false;
        if( key > 0 )
            return this.positiveKeys[key];
        return this.negativeKeys[- key];
    }

    protected void keyPressed( int keyCode) {
        try {
            setKey( keyCode, true);
        } catch( Exception ignored ) {
        }
    }

    protected void keyReleased( int keyCode) {
        setKey( keyCode, false);
    }

    /**
     * Clears gameKeys as well, which the key event handlers never set.
     */
    public void clearAllKeys() {
        int index;
        for( index = 0; index < this.gameKeys.length; index++ )
            this.gameKeys[index] = false;
        for( index = 0; index < this.positiveKeys.length; index++ )
            this.positiveKeys[index] = false;
        for( index = 0; index < this.negativeKeys.length; index++ )
            this.negativeKeys[index] = false;
    }

    /**
     * Game time runs at two thirds of wall-clock milliseconds, less all paused time. For example,
     * 3000 ms of real time adds 2000 units.
     */
    public long getGameTime() {
        return System.currentTimeMillis() * 2L / 3L - this.pausedTotal;
    }

    /**
     * A second call while the timer runs does nothing, so timerStart keeps the start of the first
     * call.
     */
    public void startTimer() {
        if( !this.timerRunning ) {
            this.timerRunning = true;
            this.timerStart = getGameTime();
        }
    }

    /**
     * Adds the length of the finished pause to pausedTotal. If start read 2000 and stop reads
     * 2600, pausedTotal grows by 600 and getGameTime is back where it was when the pause began.
     */
    public void stopTimer() {
        if( this.timerRunning ) {
            this.timerRunning = false;
            this.pausedTotal += getGameTime() - this.timerStart;
        }
    }

    /* requests a repaint and waits until paint() has handled it */
    public void repaintArea( int left, int top, int right, int bottom) {
        // Set before repaint so that paint, even when called synchronously by serviceRepaints,
        // sees the request.
        repaintPending = true;
        if( this.buffer != null )
            this.buffer.setClip( left, top, right - left + 1, bottom - top + 1);
        this.repaint( left, top, right, bottom);
        this.serviceRepaints();
        // Spins until paint clears the flag, so the caller does not draw into the buffer while it
        // is still being copied.
        while( repaintPending ) {
        }
    }

    public void fillRectColor( int x, int y, int rectW, int rectH, int red, int green, int blue) {
        this.buffer.setColor( red, green, blue);
        this.buffer.fillRect( x, y, rectW, rectH);
    }

    public void fillRectGray( int x, int y, int rectW, int rectH, int gray) {
        fillRectColor( x, y, rectW, rectH, gray, gray, gray);
    }

    /**
     * Finds the length by reading the whole stream in 4096-byte chunks. Any exception while
     * reading gives -1.
     */
    public int getResourceSize( String name) {
        DataInputStream stream = new DataInputStream( this.ownerClass.getResourceAsStream( name));
        int total = 0;
        byte[] chunk = new byte[4096];
        try {
            while( true ) {
                int read = stream.read( chunk);
                if( read <= 0 )
                    break;
                total += read;
            }
            stream.close();
            stream = null;
        } catch( Exception e ) {
            try {
                stream.close();
            } catch( Exception ignoredInner ) {
            }
            return -1;
        }
        return total;
    }

    /**
     * Standard reflected CRC-32 table: each byte is shifted eight times and XORed with the
     * polynomial whenever a one bit drops out.
     */
    private void buildCrcTable() {
        for( int index = 0; index < 256; index++ ) {
            long value = index;
            for( int bit = 0; bit < 8; bit++ ) {
                if( (value & 1L) != 0L )
                    value = 0xedb88320L ^ value >> 1;
                else
                    value >>= 1;
            }
            crcTable[index] = value;
        }
        this.crcTableReady = true;
    }

    /**
     * Feeds data[start] up to data[end - 1] into crc. The & 255 masks the sign extension of
     * negative bytes, so a byte of -1 indexes entry 255.
     */
    private long updateCrc( long crc, byte[] data, int start, int end) {
        long result = crc;
        if( !this.crcTableReady )
            buildCrcTable();
        for( int index = start; index < end; index++ )
            result = crcTable[(int)((result ^ data[index]) & 255L)] ^ result >> 8;
        return result;
    }

    /**
     * Standard CRC-32: the register starts all ones and is inverted at the end, giving the value
     * PNG stores after each chunk.
     */
    private long computeCrc( byte[] data, int start, int end) {
        return updateCrc( 0xffffffffL, data, start, end) ^ 0xffffffffL;
    }

    /* loads a PNG, overwrites its PLTE chunk with the given palette and rewrites the chunk CRC */
    Image loadImageWithPalette( String name, byte[] palette) {
        byte[] fileData;
        int fileLength;
        // Names missing from the jar are taken from the packed file; otherwise the file is sized
        // first and then read in full.
        if( !resourceExists( name) ) {
            fileData = loadResourceData( name);
            if( fileData == null )
                return null;
            fileLength = fileData.length;
        } else {
            fileLength = getResourceSize( name);
            if( fileLength == -1 )
                return null;
            DataInputStream stream = new DataInputStream( this.ownerClass.getResourceAsStream( name));
            fileData = new byte[fileLength];
            try {
                stream.readFully( fileData);
                stream.close();
            } catch( Exception e ) {
                try {
                    stream.close();
                } catch( Exception ignoredInner ) {
                }
                System.out.println("Error Creating Image1");
                System.out.println( e.getMessage());
                return null;
            }
        }
        int matches = 0;
        int paletteEntries = 0;
        int pos;
        // Before each test, paletteEntries is rebuilt from the two bytes before pos, the low half
        // of the big-endian chunk length, divided by 3. A length of 0x0030 gives 16 entries. After
        // a full match the loop's pos++ leaves pos on the first palette byte.
        for( pos = 0; pos < fileData.length && matches < 4; pos++ ) {
            if( pos > 1 )
                paletteEntries = ((fileData[pos - 1] & 255) + ((fileData[pos - 2] & 255) << 8)) / 3;
            matches = 0;
            if( fileData[pos] == 80 ) {
                matches++;
                pos++;
                if( fileData[pos] == 76 ) {
                    matches++;
                    pos++;
                    if( fileData[pos] == 84 ) {
                        matches++;
                        pos++;
                        if( fileData[pos] == 69 )
                            matches++;
                    }
                }
            }
            // A partial match stepped onto the byte that broke it, so that byte is scanned again.
            if( matches > 0 && matches < 4 )
                pos--;
        }
        // Start of the palette data. The chunk type begins 4 bytes earlier, and the CRC covers the
        // type and the data.
        int paletteStart = pos;
        if( matches < 4 ) {
            System.out.println( new StringBuffer().append("Error, file ").append(name).append(" doesn't contain a palette!").toString());
        } else {
            // Copies RGB triples up to whichever is smaller, the given palette or the chunk's
            // entry count. A shorter palette leaves the remaining entries as they were.
            for( int index = 0; index < palette.length && index / 3 < paletteEntries; index += 3 ) {
                fileData[pos] = palette[index];
                pos++;
                fileData[pos] = palette[index + 1];
                pos++;
                fileData[pos] = palette[index + 2];
                pos++;
            }
        }
        long crc = computeCrc( fileData, paletteStart - 4, paletteStart + paletteEntries * 3);
        // The chunk CRC comes right after the palette data and is written big-endian, high byte
        // first.
        int crcPos = paletteStart + paletteEntries * 3;
        fileData[crcPos] = (byte)((crc & ~0xffffffL) >> 24);
        fileData[crcPos + 1] = (byte)((crc & 0xff0000L) >> 16);
        fileData[crcPos + 2] = (byte)((crc & 0xff00L) >> 8);
        fileData[crcPos + 3] = (byte)(crc & 0xffL);
        Image image;
        try {
            image = Image.createImage( fileData, 0, fileLength);
        } catch( Exception e ) {
            return null;
        }
        System.gc();
        return image;
    }

    void loadSpriteWithPalette( int index, String name, byte[] palette) {
        this.sprites[index] = loadImageWithPalette( name, palette);
    }

    public void setFullClip() {
        // Resets the clip to the whole screen plus one pixel each way; there is no previous clip
        // to intersect with.
        this.buffer.setClip( 0, 0, this.width + 1, this.height + 1);
    }

    /**
     * Intersects with the current clip, so it only narrows what the caller set with setClip.
     */
    public void applyClip() {
        this.buffer.clipRect( this.clipLeft, this.clipTop, this.clipRight - this.clipLeft + 1, this.clipBottom - this.clipTop + 1);
    }

    /* draws one frame of sprite index, a strip of frames frameWidth pixels wide side by side */
    public void drawSpriteStripFrame( int index, int x, int y, int frame, int frameWidth, int flags) {
        // Shifts the strip left so that frame number frame starts at x. With frameWidth 16 and
        // frame 2, the image is drawn at x - 32.
        int start = x - frameWidth * frame;
        if( (flags & FLAG_MIRROR) != 0 ) {
            // Mirrored by single columns. Column c shows strip column frameWidth*frame +
            // frameWidth - 1 - c, because the image moves 2 pixels for each 1-pixel move of the
            // clip.
            for( int column = 0; column < frameWidth; column++ ) {
                this.buffer.setClip( x + column, 0, 1, this.height + 1);
                if( (flags & FLAG_CLIP) != 0 )
                    applyClip();
                this.buffer.drawImage( this.sprites[index], start + (column * 2 - (frameWidth - 1)), y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // The clip spans the whole screen height, so only the width selects the frame.
            this.buffer.setClip( x, 0, frameWidth, this.height + 1);
            if( (flags & FLAG_CLIP) != 0 )
                applyClip();
            this.buffer.drawImage( this.sprites[index], start, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each frames row holds source x, source y, width and height. The image is offset so that that
     * rectangle lands at (x, y) with the clip set to its size.
     */
    public void drawSpriteFrame( int index, int x, int y, int frame, short[][] frames, int flags) {
        short frameOffsetX = frames[frame][0];
        short frameOffsetY = frames[frame][1];
        short frameW = frames[frame][2];
        short frameH = frames[frame][3];
        if( (flags & FLAG_MIRROR) != 0 ) {
            for( int column = 0; column < frameW; column++ ) {
                this.buffer.setClip( x + column, y, 1, frameH);
                if( (flags & FLAG_CLIP) != 0 )
                    applyClip();
                // Each step moves the one-pixel clip right by 1 and the image right by 2. Column x
                // + column therefore shows source column frameOffsetX + frameW - 1 - column, so the
                // frame is mirrored. With frameOffsetX 20 and frameW 4, columns x to x+3 show 23,
                // 22, 21, 20.
                this.buffer.drawImage( this.sprites[index], x - frameOffsetX + (column * 2 - (frameW - 1)), y - frameOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            this.buffer.setClip( x, y, frameW, frameH);
            if( (flags & FLAG_CLIP) != 0 )
                applyClip();
            this.buffer.drawImage( this.sprites[index], x - frameOffsetX, y - frameOffsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Only allocates arrays and sets defaults. Sizes, buffers, fonts and the cosine table come
     * later from initialize and initCosTable.
     */
    public ZenmeTorCanvas( MainPRG prg) {
        this.volumeControls = new VolumeControl[MAX_SOUNDS];
        this.players = new Player[MAX_SOUNDS];
        this.streams = new InputStream[MAX_SOUNDS];
        this.currentPlayer = 0;
        this.random = new Random();
        this.cosTable = new int[361];
        this.positiveKeys = new boolean[MAX_KEY_CODE];
        this.negativeKeys = new boolean[MAX_KEY_CODE];
        this.gameKeys = new boolean[GAME_KEY_COUNT];
        this.sprites = new Image[100];
        this.ownerClass = this.getClass();
        this.crcTableReady = false;
        this.enabled = true;
        this.timerRunning = false;
        this.showSimpleMenu = true;
        this.pausedTotal = 0L;
        this.bufferImage = null;
        this.buffer = null;
    }

    /* reads the name/offset/size table of a packed resource file */
    public void loadResourceIndex( String name) {
        // The packed file starts with a table of 40-byte entries: a 32-byte name padded with
        // spaces, then an int offset and an int size.
        byte[] nameBuffer = new byte[32];
        this.resourceName = name;
        DataInputStream stream = new DataInputStream( this.ownerClass.getResourceAsStream( this.resourceName));
        if( stream == null )
            return;
        try {
            // The entry count is taken from the first entry's offset, which must equal the table
            // size. Five entries make a 200-byte table, and 200 / 40 = 5.
            stream.skip( 32);
            int count = stream.readInt() / 40;
            stream.close();
            this.resourceNames = new String[count];
            this.resourceOffsets = new int[count];
            this.resourceSizes = new int[count];
            // Reopened to read the table from the start, since the first stream has already moved
            // past the first offset.
            stream = new DataInputStream( this.ownerClass.getResourceAsStream( this.resourceName));
            for( int entry = 0; entry < count; entry++ ) {
                int fill = 0;
                int read;
                // Reads until one call returns exactly the bytes still needed, adding up earlier
                // partial reads.
                for( int remaining = 32; (read = stream.read( nameBuffer, fill, remaining)) != remaining; fill += read )
                    remaining -= read;
                int nameLength = 32;
                // Trims trailing spaces by scanning back from the end and stopping at the first
                // non-space byte. "title.png" padded with 23 spaces gives a length of 9.
                for( int pos = nameBuffer.length - 1; pos >= 0; pos-- ) {
                    if( nameBuffer[pos] == 32 )
                        nameLength = pos;
                    else
                        pos = -1;
                }
                this.resourceNames[entry] = new String( nameBuffer, 0, nameLength);
                this.resourceOffsets[entry] = stream.readInt();
                this.resourceSizes[entry] = stream.readInt();
            }
            stream.close();
        } catch( Exception e ) {
            try {
                System.out.println("Error resource file!");
                stream.close();
            } catch( Exception ignoredInner ) {
            }
        }
    }

    /**
     * Matches only the part after the last '/', so "/gfx/a.png" looks up "a.png". When names
     * repeat, the last entry wins. Needs loadResourceIndex to have filled resourceNames.
     */
    public byte[] loadResourceData( String name) {
        int found = -1;
        int nameStart = 0;
        for( int pos = 0; pos < name.length(); pos++ ) {
            if( name.charAt( pos) == '/' )
                nameStart = pos + 1;
        }
        String baseName = name.substring( nameStart);
        for( int index = 0; index < this.resourceNames.length; index++ ) {
            if( this.resourceNames[index].equals( baseName) )
                found = index;
        }
        if( found < 0 )
            return null;
        byte[] data = new byte[this.resourceSizes[found]];
        DataInputStream stream = new DataInputStream( this.ownerClass.getResourceAsStream( this.resourceName));
        int fill = 0;
        int remaining = data.length;
        try {
            // Offsets count from the start of the packed file, table included.
            stream.skip( this.resourceOffsets[found]);
            int read;
            for( ; (read = stream.read( data, fill, remaining)) != remaining; fill += read )
                remaining -= read;
            stream.close();
        } catch( Exception e ) {
            try {
                stream.close();
            } catch( Exception ignoredInner ) {
            }
        }
        // If reading fails, the array is still returned, with whatever was read before the
        // failure.
        return data;
    }

    /**
     * Sets anchors about every 22.5 degrees and fills the gaps linearly.
     */
    public void initCosTable() {
        this.cosTable[0] = 100;
        this.cosTable[22] = 92;
        this.cosTable[45] = 70;
        this.cosTable[68] = 37;
        this.cosTable[90] = 0;
        this.cosTable[112] = -37;
        this.cosTable[135] = -70;
        this.cosTable[158] = -92;
        this.cosTable[180] = -100;
        this.cosTable[202] = -92;
        this.cosTable[225] = -70;
        this.cosTable[248] = -37;
        this.cosTable[270] = 0;
        this.cosTable[292] = 37;
        this.cosTable[315] = 70;
        this.cosTable[338] = 92;
        this.cosTable[360] = 100;
        interpolateCos( 0, 22);
        interpolateCos( 22, 45);
        interpolateCos( 45, 68);
        interpolateCos( 68, 90);
        interpolateCos( 90, 112);
        interpolateCos( 112, 135);
        interpolateCos( 135, 158);
        interpolateCos( 158, 180);
        interpolateCos( 180, 202);
        interpolateCos( 202, 225);
        interpolateCos( 225, 248);
        interpolateCos( 248, 270);
        interpolateCos( 270, 292);
        interpolateCos( 292, 315);
        interpolateCos( 315, 338);
        interpolateCos( 338, 360);
    }

    /**
     * Integer interpolation truncated toward zero. Between cosTable[0] = 100 and cosTable[22] =
     * 92, index 10 gets 100 + (-8 * 10) / 22 = 97.
     */
    private void interpolateCos( int from, int to) {
        int startValue = this.cosTable[from];
        int endValue = this.cosTable[to];
        int span = to - from;
        for( int index = from + 1; index < to; index++ )
            this.cosTable[index] = startValue + (endValue - startValue) * (index - from) / span;
    }

    /**
     * Angles outside 0 to 359 return 0 and are not wrapped.
     */
    public int cos( int angle) {
        if( angle < 360 && angle >= 0 )
            return this.cosTable[angle];
        return 0;
    }

    /**
     * Uses sin(a) = cos(a - 90), wrapped into the table. For example, sin(0) reads cosTable[270],
     * which is 0, and sin(90) reads cosTable[0], which is 100.
     */
    public int sin( int angle) {
        if( angle < 360 && angle >= 0 ) {
            angle -= 90;
            if( angle < 0 )
                angle += 360;
            return this.cosTable[angle];
        }
        return 0;
    }

    public int sign( int value) {
        if( value > 0 )
            return 1;
        if( value < 0 )
            return -1;
        return 0;
    }

    public int abs( int value) {
        if( value >= 0 )
            return value;
        return -value;
    }

    public int min( int first, int second) {
        if( first < second )
            return first;
        return second;
    }

    public int max( int first, int second) {
        if( first > second )
            return first;
        return second;
    }

    /**
     * Creates the store if it does not exist. Every other record method uses the store opened
     * here.
     */
    public boolean openRecordStore( String name) {
        try {
            this.recordStore = RecordStore.openRecordStore( name, true);
            return true;
        } catch( Exception ignored ) {
            return false;
        }
    }

    /**
     * Returns -1 when counting fails, for example when no store is open.
     */
    public int getRecordCount() {
        int count = -1;
        try {
            count = this.recordStore.getNumRecords();
        } catch( Exception ignored ) {
        }
        return count;
    }

    /**
     * Closes the store opened by openRecordStore; the name argument is not used.
     */
    public void closeRecordStore( String name) {
        try {
            this.recordStore.closeRecordStore();
        } catch( Exception ignored ) {
        }
    }

    public boolean addRecord( String name, String record) {
        // Converts the text with the platform's default character encoding.
        byte[] bytes = record.getBytes();
        try {
            this.recordStore.addRecord( bytes, 0, bytes.length);
            return true;
        } catch( Exception ignored ) {
            return false;
        }
    }

    public String readLastRecord( int unused) {
        String text = "";
        try {
            // Reads the record whose ID is one below the next ID to be assigned, which is the one
            // added most recently. Each byte becomes one char. On any failure the result is an
            // empty string.
            byte[] record = this.recordStore.getRecord( this.recordStore.getNextRecordID() - 1);
            for( int index = 0; index < record.length; index++ )
                text = new StringBuffer().append(text).append((char) record[index]).toString();
            return text;
        } catch( Exception ignored ) {
        }
        return text;
    }

    /**
     * Stops a loaded player. Resets currentPlayer to 0 if it pointed at this slot.
     */
    private void stopPlayer( int index) {
        if( this.players[index] != null ) {
            if( this.currentPlayer == index )
                this.currentPlayer = 0;
            try {
                this.players[index].stop();
                this.players[index].realize();
            } catch( MediaException ignored ) {
            }
        }
    }

    void stopSound( int index) {
        stopPlayer( index);
    }

    /**
     * Stops slots 1 to 7 first, so a new sound replaces the one playing in those slots. The volume
     * is set only when the player has a VolumeControl.
     */
    private boolean startPlayer( int index, int loops, int volume) {
        if( this.players[index] == null )
            return false;
        for( int channel = 1; channel < 8; channel++ )
            stopSound( channel);
        try {
            if( this.volumeControls[index] != null )
                this.volumeControls[index].setLevel( volume);
            this.players[index].setLoopCount( loops);
            this.players[index].start();
            this.currentPlayer = index;
            return true;
        } catch( Exception ignored ) {
            this.currentPlayer = 0;
            return false;
        }
    }

    void playSound( int index, int loops, int volume) {
        startPlayer( index, loops, volume);
    }

    /**
     * Builds a MIDI player from the jar resource, realizes it, looks up its VolumeControl, which
     * may be null, and prefetches it, leaving it stopped and ready for playSound.
     */
    private void loadSound( int index, String name) {
        try {
            this.streams[index] = this.ownerClass.getResourceAsStream( name);
            this.players[index] = Manager.createPlayer( this.streams[index], "audio/midi");
            this.players[index].realize();
            this.volumeControls[index] = null;
            this.volumeControls[index] = (VolumeControl) this.players[index].getControl("VolumeControl");
            this.players[index].prefetch();
            stopSound( index);
            soundLoaded = true;
        } catch( Exception e ) {
            System.out.println( new StringBuffer().append("NoSound ").append(name).append(" ").append(e.toString()).append(" >> ").append(this.players[index]).toString());
            // Closes the opened stream and any partly made player; the slot stays empty.
            if( this.players[index] != null )
                this.players[index].close();
            this.players[index] = null;
            try {
                this.streams[index].close();
            } catch( Exception ignored ) {
            }
        }
    }

    public void replaceSound( int index, String name) {
        // Frees the old player and its stream first, so the slot never holds two players.
        releasePlayer( index);
        loadSound( index, name);
    }

    /**
     * Stops, deallocates and closes the player, then closes its stream and empties the slot. An
     * exception part way through is ignored.
     */
    public void releasePlayer( int index) {
        if( this.players[index] != null ) {
            try {
                stopSound( index);
                this.players[index].deallocate();
                this.players[index].close();
                this.players[index] = null;
                this.streams[index].close();
                this.streams[index] = null;
                System.gc();
            } catch( Exception ignored ) {
            }
        }
    }
}
