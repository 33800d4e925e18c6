/*
 * Runs as the MIDlet entry point and holds the game's settings and hi-scores as public fields,
 * passing itself to the canvas and the menu screen. The constructor seeds the shared random
 * generator, loads saved settings from the "Addiction" record store over the defaults, counts the
 * launch, and builds the canvas and menu. The platform then drives startApp and pauseApp, and
 * destroyApp writes everything back before dropping the canvas. saveGame and loadGame write and
 * read one untagged record, so both must list the same fields in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Addiction
extends MIDlet {
    public GameCanvas canvas;
    public MenuScreen menuScreen = null;
    
    /**
     * Settings are small unsigned numbers kept in char fields. gameMode and oldPlayers are not
     * part of the saved record, so they restart from these defaults on each launch.
     */
    public char gameMode = 22;    
    public char playerBatSize = 1;
    public char cpuBatSize = 1;
    public char ballSize = 1;
    public char playerBatSpeed = 1;
    public char oldMinBalls = 1;
    public char oldMaxBalls = 8;
    public char minBalls = 1;
    public char maxBalls = 8;
    public char oldPlayers = 1;
    public char players = 1;
    public char difficulty = 1;
    public int roundTime = 30;
    public int maxGravity = 20;
    public int maxTurbulence = 20;
    public char maxRounds = 10;
    public char deathMatchPoints = 10;
    public boolean fillObjects = true;
    public boolean batPush = true;
    public boolean showTargets = false;
    /**
     * Static, so it belongs to the class rather than to this MIDlet, yet it is still saved and
     * restored along with the instance fields.
     */
    public static int volume = 100;
    /**
     * Holds 23 slots, zeroed in the constructor before loadGame overwrites the saved ones.
     */
    public int[] hiScores;
    
    /**
     * Loaded from the record and then incremented in the constructor, so with no save present it
     * goes from 0 to 1, and 1 is what the next save writes.
     */
    public int launchCount = 0;
    public int timeout = 4800;

    public int frameDelay = 4;
    /**
     * True between startApp and either pauseApp or destroyApp.
     */
    public boolean running = true;
    /**
     * Open only inside saveGame or loadGame. Each resets it to null first, so a failed open leaves
     * nothing for their close step to touch.
     */
    public RecordStore recordStore;

    public Addiction() {
        this.recordStore = null;
        // A fixed seed makes the random sequence the same on each launch.
        TrigMath.seedRandom();
        this.hiScores = new int[23];
        int i = 0;
        for (i = 0; i < 23; ++i) {
            this.hiScores[i] = 0;
        }
        // On a missing store or a short record, loadGame returns early. Fields read before the
        // failure keep their loaded values and the rest keep the defaults above.
        this.loadGame();
        ++this.launchCount;
        this.canvas = new GameCanvas();
        // Gives the canvas its back-reference and display before the menu screen is built from
        // this object.
        this.canvas.game = this;
        this.canvas.display = Display.getDisplay(this);
        this.menuScreen = new MenuScreen(this);
    }

    /**
     * Also runs again after pauseApp, setting running back and re-showing the canvas.
     */
    public final void startApp() {
        this.running = true;
        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.start();
    }

    public final void pauseApp() {
        this.running = false;
        this.canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Saving comes first because it reads hiScores, which is set to null below.
        this.saveGame();
        this.canvas.pause();
        this.running = false;
        Display.getDisplay(this).setCurrent(null);
        this.canvas = null;
        this.hiScores = null;
    }

    public final void quit() {
        // destroyApp alone only saves and tears down; notifyDestroyed then tells the platform this
        // MIDlet has finished.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Deletes the whole store first so the new record replaces the old one completely. Returns
     * true once written and false on I/O or record-store errors, and rethrows anything else after
     * closing the store.
     */
    private boolean saveGame() {
        this.recordStore = null;
        try {
            try {
                RecordStore.deleteRecordStore("Addiction");
            }
            catch (RecordStoreNotFoundException recordStoreNotFoundException) {
                // no previous save to remove
            }
            this.recordStore = RecordStore.openRecordStore("Addiction", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout is twelve chars (2 bytes each), twenty-four ints (4 bytes each,
            // nineteen of them hi-scores) and three booleans (1 byte each), 123 bytes in all.
            // loadGame reads it back in this exact order.
            dataOutputStream.writeChar(this.playerBatSize);
            dataOutputStream.writeChar(this.cpuBatSize);
            dataOutputStream.writeChar(this.ballSize);
            dataOutputStream.writeChar(this.oldMinBalls);
            dataOutputStream.writeChar(this.oldMaxBalls);
            dataOutputStream.writeChar(this.minBalls);
            dataOutputStream.writeChar(this.maxBalls);
            dataOutputStream.writeChar(this.players);
            dataOutputStream.writeChar(this.difficulty);
            dataOutputStream.writeInt(this.roundTime);
            dataOutputStream.writeInt(this.maxGravity);
            dataOutputStream.writeInt(this.maxTurbulence);
            dataOutputStream.writeChar(this.maxRounds);
            dataOutputStream.writeChar(this.deathMatchPoints);
            dataOutputStream.writeBoolean(this.fillObjects);
            dataOutputStream.writeBoolean(this.batPush);
            dataOutputStream.writeBoolean(this.showTargets);
            dataOutputStream.writeChar(this.playerBatSpeed);
            dataOutputStream.writeInt(volume);
            dataOutputStream.writeInt(this.launchCount);
            // Only the first 19 of the 23 hi-score slots are written, and loadGame reads the
            // same 19; the other four stay 0 from the constructor.
            for (int i = 0; i < 19; ++i) {
                dataOutputStream.writeInt(this.hiScores[i]);
            }
            // Flushing pushes any buffered bytes into the array stream before its contents are
            // copied out.
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            // After the delete the store is new and has no record 1, so setRecord throws and
            // addRecord creates the record; a new store hands out 1 as its first record ID.
            try {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
            catch (InvalidRecordIDException invalidRecordIDException) {
                this.recordStore.addRecord(data, 0, data.length);
            }
            dataOutputStream.close();
            byteArrayOutputStream.close();
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {}
            return true;
        }
        catch (IOException iOException) {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {}
            return false;
        }
        catch (RecordStoreException recordStoreException) {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {}
            return false;
        }
        catch (Throwable throwable) {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {}
            throw throwable;
        }
    }

    /**
     * Opens without creating, so on first launch the missing store throws
     * RecordStoreNotFoundException, a RecordStoreException, and every field keeps its default. The
     * finally block closes the store on every path.
     */
    private void loadGame() {
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore("Addiction", false);
            // Reads record 1, the one saveGame writes.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.playerBatSize = dataInputStream.readChar();
            this.cpuBatSize = dataInputStream.readChar();
            this.ballSize = dataInputStream.readChar();
            this.oldMinBalls = dataInputStream.readChar();
            this.oldMaxBalls = dataInputStream.readChar();
            this.minBalls = dataInputStream.readChar();
            this.maxBalls = dataInputStream.readChar();
            this.players = dataInputStream.readChar();
            this.difficulty = dataInputStream.readChar();
            this.roundTime = dataInputStream.readInt();
            this.maxGravity = dataInputStream.readInt();
            this.maxTurbulence = dataInputStream.readInt();
            this.maxRounds = dataInputStream.readChar();
            this.deathMatchPoints = dataInputStream.readChar();
            this.fillObjects = dataInputStream.readBoolean();
            this.batPush = dataInputStream.readBoolean();
            this.showTargets = dataInputStream.readBoolean();
            this.playerBatSpeed = dataInputStream.readChar();
            volume = dataInputStream.readInt();
            this.launchCount = dataInputStream.readInt();
            for (int i = 0; i < 19; ++i) {
                this.hiScores[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (IOException iOException) {
            return;
        }
        catch (RecordStoreException recordStoreException) {
            return;
        }
        finally {
            try {
                if (this.recordStore != null) {
                    this.recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {
                // closing failures are ignored
            }
        }
    }
}
