/*
 * Before each test the MIDlet is started headless and its canvas kept; keys then go straight to
 * GameCanvas.keyPressed and keyReleased, and the test thread waits for the real frame loop to run
 * by watching screenState and screenTimer change. Paints are made by calling paint directly into a
 * Recorder, whose list of texts and drawing calls the assertions read. After each test the loop is
 * stopped, the MIDlet destroyed and the saved record store deleted. The last three tests drive a
 * MenuWidget alone, with no canvas or frame loop, calling handleInput once per simulated frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Addiction as MicroEmulator runs a MIDlet headless, with its record store in memory, and
 * plays it by key codes through GameCanvas.
 */
public class AddictionTest {
    /**
     * Number keys are used because GameCanvas.keyBit maps 2, 4, 5, 6 and 8 to the same bits as the
     * game actions up, left, fire, right and down, and NUM 0 to bit 32, the menu toggle.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4;
    private static final int RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, MENU = Canvas.KEY_NUM0;

    private Addiction game;
    private GameCanvas canvas;

    @Before
    public void start() {
        Headless.main(new String[] {"--appclassloader", "system", "Addiction"});
        // The running instance is read back from MIDletBridge, so the test sees the object that
        // Headless.main started.
        game = (Addiction) MIDletBridge.getCurrentMIDlet();
        // Kept in a field because the exit test sets game.canvas to null, and stop() must still be
        // able to pause this canvas.
        canvas = game.canvas;
    }

    /** Ends the MIDlet as the phone does and clears what was saved, so each test starts afresh. */
    @After
    public void stop() throws Exception {
        // Clearing running ends the loop condition in GameCanvas.run; pause then joins the loop
        // thread, or does nothing if the loop has already ended.
        game.running = false;
        canvas.pause();
        game.notifyDestroyed();
        try {
            // The store is absent when nothing was saved, and RecordStoreNotFoundException is then
            // ignored.
            RecordStore.deleteRecordStore("Addiction");
        }
        catch (RecordStoreNotFoundException none) {}
    }

    /**
     * Each key is pressed and released; one frame acts on it and the next sees it up, as a player
     * taps. Then the phone paints.
     */
    private Recorder press(int... keys) throws InterruptedException {
        // keyReleased clears only keysHeld, so the press stays in keysPressed until a frame
        // consumes it. The first frame acts on the press, and the second sees the key up, which
        // ends any held-key repeat.
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            frames(2);
        }
        return paint();
    }

    private void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
            // One frame always changes the mark. If the state is unchanged, screenTimer goes up by
            // one, for example from 4<<32|7 to 4<<32|8. If the state changes, the state half
            // differs, for example becoming 5<<32|0.
            long mark = frameMark();
            await(() -> frameMark() != mark);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 2 ms and fails the test with "timed out" if the condition still does not
        // hold after 5000 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    private long frameMark() {
        // frame() and paint() synchronize on the canvas, so holding the same lock reads a state
        // and timer pair from the same frame.
        synchronized (canvas) {
            // The cast to long before the shift keeps the state out of the timer's 32 bits; the
            // timer counts up from zero, so OR-ing it in does not sign-extend over the state.
            return (long)canvas.screenState << 32 | canvas.screenTimer;
        }
    }

    private Recorder paint() {
        Recorder graphics = new Recorder();
        // Called on the test thread instead of through repaint; paint is synchronized, so it never
        // interleaves with a frame.
        canvas.paint(graphics);
        return graphics;
    }

    private static int frameLoops() {
        int loops = 0;
        // Counts the threads whose current stack passes through GameCanvas.run, which is zero once
        // the loop has returned.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    ++loops;
                }
            }
        }
        return loops;
    }

    /** Keeps what a paint draws, in order: texts, colours, lines and boxes. */
    static final class Recorder extends Graphics {
        /**
         * Every recorded call in order, as a kind word followed by its arguments, for example
         * "fill 0 0 176 208".
         */
        final List<String> calls = new ArrayList<String>();
        final List<String> texts = new ArrayList<String>();

        /**
         * Returns the default font, so menu code can measure text at real widths; the help test
         * checks line widths with the same font.
         */
        public Font getFont() {
            return Font.getDefaultFont();
        }

        public void setColor(int rgb) {
            calls.add("color " + rgb);
        }

        public void setColor(int red, int green, int blue) {
            // Packs the parts into one 0xRRGGBB value, so both setColor forms record the same
            // entry; (176, 176, 176) is recorded as "color 11579568", that is 0xB0B0B0.
            setColor(red << 16 | green << 8 | blue);
        }

        public void fillRect(int x, int y, int width, int height) {
            calls.add("fill " + x + " " + y + " " + width + " " + height);
        }

        public void drawRect(int x, int y, int width, int height) {
            calls.add("rect " + x + " " + y + " " + width + " " + height);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            calls.add("line " + x1 + " " + y1 + " " + x2 + " " + y2);
        }

        public void drawString(String text, int x, int y, int anchor) {
            calls.add("text " + text);
            texts.add(text);
        }
    }

    @Test
    public void startRunsTheTitleAnimation() throws Exception {
        // Waits until the MIDlet has made the canvas current before reading its state.
        await(() -> Display.getDisplay(game).getCurrent() == canvas);
        assertEquals(4, canvas.screenState);
        frames(1);
        Recorder first = paint();
        frames(2);
        Recorder later = paint();
        assertEquals("Addiction v2.1", first.texts.get(0));
        // Only line calls are compared, because they come from the moving animation; two frames
        // apart their coordinates must differ.
        first.calls.removeIf(call -> !call.startsWith("line"));
        later.calls.removeIf(call -> !call.startsWith("line"));
        assertFalse(first.calls.isEmpty());
        assertNotEquals(first.calls, later.calls);
    }

    @Test
    public void numZeroTogglesTheMenuAndFireOpensNewGame() throws Exception {
        // From the title, bit 32 calls showMenu(0). Pressed again inside a menu, NUM 0 sets
        // screenState back to 4, and FIRE from the title calls showMenu(1).
        assertEquals("Main Menu", press(MENU).texts.get(0));
        assertEquals(0, game.menuScreen.menuIndex);
        press(MENU);
        assertEquals(4, canvas.screenState);
        assertEquals("New Game", press(FIRE).texts.get(0));
        assertEquals(1, game.menuScreen.menuIndex);
    }

    @Test
    public void mainMenuMovesWrapsAndOpensEachMenu() throws Exception {
        for (int item = 0; item < 5; ++item) {
            press(MENU);
            for (int i = 0; i < item; ++i) {
                press(DOWN);
            }
            // Each pass reopens the Main Menu with its cursor on the first item, so item downs
            // reach entry item, which opens menu item + 1.
            assertEquals(MenuScreen.menuTitles[item + 1], press(FIRE).texts.get(0));
            assertEquals(item + 1, game.menuScreen.menuIndex);
            press(MENU);
        }
        // The arrow keys reach the menu by their game actions; up from the top wraps to the bottom.
        int up = canvas.getKeyCode(Canvas.UP), down = canvas.getKeyCode(Canvas.DOWN);
        // Four ups from the first item land on menu 5. The up wraps to the last entry and three
        // more move back, so the Main Menu has eight entries.
        press(MENU, up, up, up, up, canvas.getKeyCode(Canvas.FIRE));
        assertEquals(5, game.menuScreen.menuIndex);
        // The first NUM 0 closes Help and the second reopens the Main Menu at its top; eight downs
        // then come round to the first entry.
        press(MENU, MENU);
        for (int i = 0; i < 8; ++i) {
            press(down);
        }
        press(FIRE);
        assertEquals(1, game.menuScreen.menuIndex);
    }

    @Test
    public void newGameStoresTheModeAndCloses() throws Exception {
        // FIRE opens the New Game list, three downs move to its fourth entry, and FIRE stores that
        // entry as mode 3 and returns to the title.
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertEquals(3, game.gameMode);
        assertEquals(4, canvas.screenState);
    }

    @Test
    public void gameOptionsChangeWrapAndAreWritten() throws Exception {
        press(MENU, DOWN, FIRE);
        press(LEFT, LEFT); // Difficulty: Normal, Easy, then wraps to Dont Blink
        press(DOWN, DOWN, DOWN, RIGHT); // Max Rounds: 10 wraps to 1
        press(DOWN, DOWN, DOWN, DOWN, RIGHT, LEFT, LEFT); // Volume: 100 wraps to 0, back to 100, then 90
        press(FIRE);
        assertEquals(2, game.menuScreen.menuIndex);
        assertEquals(3, game.difficulty);
        assertEquals(1, game.maxRounds);
        assertEquals(90, Addiction.volume);
        press(UP, UP, UP, UP, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // Max Rounds 2, Done
        assertEquals(2, game.maxRounds);
        assertEquals(30, game.roundTime);
        assertEquals(4, canvas.screenState);
        // Opened again, Done starts unpressed.
        Recorder page = press(MENU, DOWN, FIRE, UP);
        // Reads the colour recorded five calls before the Done text. It was pressed when the menu
        // last closed, so 0xB0B0B0 shows it reset.
        assertEquals("color " + 0xB0B0B0, page.calls.get(page.calls.indexOf("text Done") - 5));
        // volume is static, so it outlives this MIDlet and would carry into later tests unless
        // restored.
        Addiction.volume = 100;
    }

    @Test
    public void batAndBallCheckboxesToggleAndBallCountsSetChanged() throws Exception {
        press(MENU, DOWN, DOWN, FIRE);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE); // Bat Push off, Show Targets on
        assertFalse(game.batPush);
        assertTrue(game.showTargets);
        assertFalse(game.menuScreen.changed);
        press(UP, UP, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE); // Max Balls 9, Done
        assertEquals(9, game.maxBalls);
        assertTrue(game.menuScreen.changed);
        assertTrue(game.fillObjects);
        assertEquals(4, canvas.screenState);
    }

    @Test
    public void hiScoresListEachModeWithItsScore() throws Exception {
        for (int i = 0; i < 22; ++i) {
            // Distinct values 500 to 521 let each score be matched to its mode.
            game.hiScores[i] = 500 + i;
        }
        Map<String, String> listed = new LinkedHashMap<String, String>();
        Recorder page = press(MENU, DOWN, DOWN, DOWN, FIRE);
        for (int i = 0; i < 66; ++i) {
            // Maps each painted line to the one after it, so a mode name maps to the score drawn
            // next to it. The extra pairs that map a score to the next name are never looked up.
            for (int line = 1; line + 1 < page.texts.size(); ++line) {
                listed.put(page.texts.get(line), page.texts.get(line + 1));
            }
            // Sixty-six downs, three per mode, scroll far enough that every mode is painted at
            // least once.
            page = press(DOWN);
        }
        for (int i = 0; i < 22; ++i) {
            assertEquals(String.valueOf(500 + i), listed.get(MenuScreen.menuItems[4][i]));
        }
        press(FIRE);
        assertEquals(4, canvas.screenState);
    }

    @Test
    public void helpWrapsToTheCanvasWithSeparatorsAtTabs() throws Exception {
        Recorder page = press(MENU, DOWN, DOWN, DOWN, DOWN, FIRE);
        int first = page.calls.indexOf("text Addiction v2.0 (Demo)");
        int second = page.calls.indexOf("text To buy please visit");
        // The separator colour 0x808080 must be set between these two lines, where the text has a
        // tab.
        assertTrue(first > 0 && page.calls.subList(first, second).contains("color " + 0x808080));
        Set<String> shown = new LinkedHashSet<String>();
        for (int i = 0; !page.texts.contains("Done"); ++i) {
            // Bounds the scrolling at 200 pages, so help text that never reaches Done fails the
            // test instead of looping.
            assertTrue(i < 200);
            for (String line : page.texts.subList(1, page.texts.size())) {
                assertTrue(line, Font.getDefaultFont().stringWidth(line) <= canvas.width);
                shown.add(line);
            }
            page = press(DOWN);
        }
        // Lines are collected in order of first appearance, then whitespace is collapsed. The
        // joined text must equal the help text, so no words are lost in wrapping.
        String lines = String.join(" ", shown).replaceAll("\\s+", " ").trim();
        assertEquals(MenuScreen.menuItems[5][0].replaceAll("\\s+", " ").trim(), lines);
        press(FIRE);
        assertEquals(4, canvas.screenState);
    }

    @Test
    public void demoModeAndReturnToGameCloseTheMenu() throws Exception {
        press(MENU, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, canvas.screenState);
        // Demo Mode returns to the title but leaves menuOpen set; Return to Game, two ups from the
        // top, also closes.
        assertTrue(game.menuScreen.menuOpen);
        press(MENU, UP, UP, FIRE);
        assertEquals(4, canvas.screenState);
    }

    @Test
    public void exitGameSavesAndANewStartLoadsItBack() throws Exception {
        game.roundTime = 77;
        game.hiScores[18] = 9;
        press(MENU, UP);
        // press() would wait for two frames, but the frame that acts on Exit Game ends the loop.
        // So the key is only pressed, and the test waits for no thread to be running
        // GameCanvas.run.
        canvas.keyPressed(FIRE);
        await(() -> frameLoops() == 0);
        assertNull(game.canvas);
        RecordStore store = RecordStore.openRecordStore("Addiction", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(123, store.getRecordSize(1));
        store.closeRecordStore();
        Addiction next = new Addiction();
        // A new instance loads the saved record, so launchCount goes from 1 to 2 and the changed
        // fields come back.
        assertEquals(2, next.launchCount);
        assertEquals(77, next.roundTime);
        assertEquals(9, next.hiScores[18]);
        RecordStore.deleteRecordStore("Addiction");
        // With the store deleted, a new instance starts from the defaults again.
        next = new Addiction();
        assertEquals(1, next.launchCount);
        assertEquals(30, next.roundTime);
    }

    @Test
    public void pauseStopsTheFrameLoopAndStartRunsOneAgain() throws Exception {
        game.pauseApp();
        // pause joins the loop thread, so no loop is left once pauseApp returns.
        assertEquals(0, frameLoops());
        long mark = frameMark();
        Thread.sleep(200);
        // 200 ms is four 50 ms frames; an unchanged mark shows none ran.
        assertEquals(mark, frameMark());
        game.startApp();
        // start() only makes a thread when none is set, so a second startApp still leaves one
        // loop.
        game.startApp();
        frames(2);
        assertEquals(1, frameLoops());
    }

    @Test
    public void loadGameOnAShortRecordKeepsTheFieldsReadBeforeTheCut() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Addiction", true);
        // Eleven bytes: five two-byte values, then one byte that is cut off. 0 then 2 is read as
        // 2, and the fifth value, 0 then 6, as 6. Fields past the cut keep a fresh start's values.
        store.addRecord(new byte[] {0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0}, 0, 11);
        store.closeRecordStore();
        Addiction loaded = new Addiction();
        assertEquals(2, loaded.playerBatSize);
        assertEquals(6, loaded.oldMaxBalls);
        assertEquals(1, loaded.minBalls);
        assertEquals(30, loaded.roundTime);
        assertEquals(1, loaded.launchCount);
    }

    private static Recorder paint(MenuWidget menu) {
        Recorder page = new Recorder();
        menu.paint(page, 20);
        return page;
    }

    private static void move(MenuWidget menu, int keys) {
        // One frame with the keys held, then one with none, so each call is a single tap and the
        // held-key repeat never starts.
        menu.handleInput(keys, 0);
        menu.handleInput(0, 0);
    }

    @Test
    public void menuWidgetScrollsWhenTheCursorLeavesThePageAndWraps() {
        MenuWidget menu = new MenuWidget(32, 64, true);
        // a title line and four item lines
        menu.setSize(176, 5 * (Font.getDefaultFont().getHeight() + 2));
        for (int i = 0; i < 10; ++i) {
            menu.addSelectable("item " + i, i);
        }
        paint(menu); // scrolling starts once paint has measured the lines
        for (int i = 0; i < 4; ++i) {
            // Four downs take the cursor from item 0 to item 4, below the page of items 0 to 3, so
            // the page scrolls to start at item 1.
            move(menu, 16);
        }
        assertEquals("item 1", paint(menu).texts.get(1));
        for (int i = 0; i < 4; ++i) {
            move(menu, 8);
        }
        assertEquals("item 0", paint(menu).texts.get(1));
        // Up from item 0 wraps to item 9, and the last page shows items 6 to 9.
        move(menu, 8);
        assertEquals("item 6", paint(menu).texts.get(1));
        // FIRE in the pressed argument returns the value given to addSelectable for the item under
        // the cursor.
        assertEquals(9, menu.handleInput(0, 4));
        move(menu, 16);
        assertEquals("item 0", paint(menu).texts.get(1));
    }

    @Test
    public void heldUpOrDownRepeatsAfterSixteenFrames() {
        MenuWidget menu = new MenuWidget(32, 64, true);
        for (int i = 0; i < 10; ++i) {
            menu.addSelectable("item " + i, i);
        }
        // The first held frame moves, the next 16 wait, and from then on every frame moves.
        for (int frame = 0; frame < 17; ++frame) {
            // Frame 1 moves from item 0 to item 1, and frames 2 to 17 only count.
            menu.handleInput(16, 0);
        }
        // From the eighteenth held frame each call moves once before FIRE selects, giving 2 and
        // then 3.
        assertEquals(2, menu.handleInput(16, 4));
        assertEquals(3, menu.handleInput(16, 4));
    }

    @Test
    public void menuWidgetKeepsTheLastWrappedLineAndRoomForASliderInEachItem() {
        MenuWidget menu = new MenuWidget(4, 4, true);
        menu.setSize(176, 200);
        paint(menu); // addWrappedText measures with the font of the last paint
        menu.title = "Text";
        // The newline splits the text into two lines. Both are painted after the title, including
        // the last line, which has no newline after it.
        assertTrue(menu.addWrappedText("first\nlast", 0));
        assertEquals(Arrays.asList("Text", "first", "last"), paint(menu).texts);
        menu.reset();
        for (int i = 0; i < 4; ++i) {
            // After reset, each of the four sliders is accepted.
            assertTrue(menu.addSlider("slider " + i, 1, 9, 1, true, i));
        }
    }
}
