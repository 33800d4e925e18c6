import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Addiction
extends MIDlet {
    public GameCanvas canvas;
    public MenuScreen messages = null;
    
    public char maxLevel = 22;    
    public char saveVersion = 1;
    public char stamina = 1;
    public char strength = 1;
    public char endurance = 1;
    public char agility = 1;
    public char maxHealth = 8;
    public char speed = 1;
    public char luck = 8;
    public char wisdom = 1;
    public char charisma = 1;
    public char vitality = 1;
    public int money = 30;
    public int days = 20;
    public int cravings = 20;
    public char playerX = 10;
    public char playerY = 10;
    public boolean soundOn = true;
    public boolean vibrationOn = true;
    public boolean tutorialDone = false;
    public static int score = 100;
    public int[] achievements;
    
    public int launchCount = 0;
    public int timeout = 4800;

    public int frameDelay = 4;
    public boolean running = true;
    public RecordStore recordStore;

    public Addiction() {
        this.recordStore = null;
        // A fixed seed makes every launch replay the same random sequence.
        TrigMath.seedRandom();
        // Must exist before loadGame, which writes saved values straight into it.
        this.achievements = new int[23];
        int i = 0;
        for (i = 0; i < 23; ++i) {
            this.achievements[i] = 0;
        }
        this.loadGame();
        // Counted after loading so the stored total includes this launch.
        ++this.launchCount;
        this.canvas = new GameCanvas();
        this.canvas.game = this;
        this.canvas.display = Display.getDisplay((MIDlet)this);
        this.messages = new MenuScreen(this);
    }

    public final void startApp() {
        this.running = true;
        Display.getDisplay((MIDlet)this).setCurrent(this.canvas);
        this.canvas.start();
    }

    public final void pauseApp() {
        this.running = false;
        this.canvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Saving comes first because it reads achievements, which is set to null below.
        this.saveGame();
        this.canvas.pause();
        this.running = false;
        Display.getDisplay((MIDlet)this).setCurrent((Displayable)null);
        this.canvas = null;
        this.achievements = null;
    }

    public final void quit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    /**
     * Returns true once the record is written, and false on an I/O or record store error.
     */
    private boolean saveGame() {
        // Cleared so the close calls below never act on a handle left over from an earlier load or
        // save.
        this.recordStore = null;
        try {
            try {
                // Deleting the store first leaves the new one empty, so setRecord(1) below fails
                // and addRecord creates the record, which a fresh store numbers 1.
                RecordStore.deleteRecordStore((String)"Addiction");
            }
            catch (RecordStoreNotFoundException recordStoreNotFoundException) {
                // no previous save to remove
            }
            this.recordStore = RecordStore.openRecordStore((String)"Addiction", (boolean)true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Record layout is nine 2-byte chars, three ints, two chars, three booleans, one char,
            // two ints and 19 ints, 123 bytes in all.
            dataOutputStream.writeChar((int)this.saveVersion);
            dataOutputStream.writeChar((int)this.stamina);
            dataOutputStream.writeChar((int)this.strength);
            dataOutputStream.writeChar((int)this.agility);
            dataOutputStream.writeChar((int)this.maxHealth);
            dataOutputStream.writeChar((int)this.speed);
            dataOutputStream.writeChar((int)this.luck);
            dataOutputStream.writeChar((int)this.charisma);
            dataOutputStream.writeChar((int)this.vitality);
            dataOutputStream.writeInt(this.money);
            dataOutputStream.writeInt(this.days);
            dataOutputStream.writeInt(this.cravings);
            dataOutputStream.writeChar((int)this.playerX);
            dataOutputStream.writeChar((int)this.playerY);
            dataOutputStream.writeBoolean(this.soundOn);
            dataOutputStream.writeBoolean(this.vibrationOn);
            dataOutputStream.writeBoolean(this.tutorialDone);
            dataOutputStream.writeChar((int)this.endurance);
            dataOutputStream.writeInt(score);
            dataOutputStream.writeInt(this.launchCount);
            // Only the first 19 of the 23 achievement slots are written, and loadGame reads the
            // same 19; the other four stay 0 from the constructor.
            for (int i = 0; i < 19; ++i) {
                dataOutputStream.writeInt(this.achievements[i]);
            }
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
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
     * Fields are read back in exactly the order saveGame writes them, so the two lists must change
     * together. A missing store or record returns early and keeps the field defaults. A short
     * record throws part way through, and the fields read before that point have already been
     * replaced.
     */
    private void loadGame() {
        this.recordStore = null;
        try {
            this.recordStore = RecordStore.openRecordStore((String)"Addiction", (boolean)false);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            this.saveVersion = (char)dataInputStream.readChar();
            this.stamina = (char)dataInputStream.readChar();
            this.strength = (char)dataInputStream.readChar();
            this.agility = (char)dataInputStream.readChar();
            this.maxHealth = (char)dataInputStream.readChar();
            this.speed = (char)dataInputStream.readChar();
            this.luck = (char)dataInputStream.readChar();
            this.charisma = (char)dataInputStream.readChar();
            this.vitality = (char)dataInputStream.readChar();
            this.money = dataInputStream.readInt();
            this.days = dataInputStream.readInt();
            this.cravings = dataInputStream.readInt();
            this.playerX = (char)dataInputStream.readChar();
            this.playerY = (char)dataInputStream.readChar();
            this.soundOn = dataInputStream.readBoolean();
            this.vibrationOn = dataInputStream.readBoolean();
            this.tutorialDone = dataInputStream.readBoolean();
            this.endurance = (char)dataInputStream.readChar();
            score = dataInputStream.readInt();
            this.launchCount = dataInputStream.readInt();
            for (int i = 0; i < 19; ++i) {
                this.achievements[i] = dataInputStream.readInt();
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
