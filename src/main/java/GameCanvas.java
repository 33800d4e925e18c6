import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas Addiction shows. Its frame loop runs the title animation and the menus; the key
 * callbacks only record keys, which the next frame acts on, so a menu never changes while it
 * paints.
 */
public class GameCanvas
extends Canvas
implements Runnable {
    public Addiction game;
    public Display display;
    public int width;
    public int height;
    // 4 is the title screen, the state every closing menu press sets; 5 means a menu is open.
    public int screenState = 4;
    // frames since screenState last changed
    public int screenTimer = 0;
    private CubeAnimation animation = new CubeAnimation();
    private volatile Thread thread;
    // Bits as MenuWidget.handleInput reads them: 1 left, 2 right, 4 fire, 8 up, 16 down; 32 is NUM 0.
    private int keysHeld;
    private int keysPressed;

    public GameCanvas() {
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.animation.setViewport(this.width, this.height);
    }

    public final void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Ends the frame loop and waits for its last frame, unless the loop itself pauses, as Exit Game
     * does from a frame.
     */
    public final void pause() {
        Thread loop = this.thread;
        this.thread = null;
        if (loop != null && loop != Thread.currentThread()) {
            try {
                loop.join();
            }
            catch (InterruptedException interruptedException) {}
        }
    }

    public final void run() {
        while (this.game.running && this.thread == Thread.currentThread()) {
            this.frame();
            this.repaint();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException interruptedException) {}
        }
    }

    private synchronized void frame() {
        int pressed = this.keysPressed;
        this.keysPressed = 0;
        int state = this.screenState;
        if (state == 4) {
            // NUM 0 opens the Main Menu and FIRE the New Game list, as the title offers.
            if ((pressed & 36) != 0) {
                this.game.menuScreen.showMenu((pressed & 32) != 0 ? 0 : 1);
                this.screenState = 5;
            }
            this.animation.update();
        } else if ((pressed & 32) != 0 || !this.game.menuScreen.handlePress(this.keysHeld | pressed, pressed)) {
            this.screenState = 4;
        }
        this.screenTimer = this.screenState == state ? this.screenTimer + 1 : 0;
    }

    protected synchronized void paint(Graphics graphics) {
        if (this.screenState == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.width, this.height);
            this.animation.render(graphics);
        } else {
            this.game.menuScreen.paint(graphics);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyCode == KEY_NUM0 ? 32 : this.keyBit(keyCode);
        this.keysHeld |= bit;
        this.keysPressed |= bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        this.keysHeld &= ~this.keyBit(keyCode);
    }

    // Game actions and the number keys 4, 6, 5, 2 and 8, mapped as OptionMenu.handleKey maps them.
    private int keyBit(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (action == LEFT || keyCode == KEY_NUM4) {
            return 1;
        }
        if (action == RIGHT || keyCode == KEY_NUM6) {
            return 2;
        }
        if (action == FIRE || keyCode == KEY_NUM5) {
            return 4;
        }
        if (action == UP || keyCode == KEY_NUM2) {
            return 8;
        }
        if (action == DOWN || keyCode == KEY_NUM8) {
            return 16;
        }
        return 0;
    }
}
