/*
 * Animates ten wireframe cubes for a title screen: they drop onto a floor, bounce and drift, then
 * fly into one of ten formations while the camera makes a full turn, and are flung upward to start
 * again. A 128-tick countdown in update picks the phase: above 64 gravity and bouncing, at 64
 * velocities aimed at the formation, at 48 a snap onto the exact targets, and at 0 a relaunch and
 * the next formation. setViewport must run before update, since it supplies the projection centre
 * and camera distance. update projects each cube, and render draws the stored screen points with
 * two messages from MenuScreen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CubeAnimation {
    private int viewWidth;
    private int viewHeight;
    private int centerX;
    private int centerY;
    /**
     * Camera turn around the vertical axis, in units of 1024 per full turn.
     */
    private int rotation = 0;
    private int cameraDistance;
    /**
     * Index of the current formation, 0 to 9, advanced each time the timer reaches 0.
     */
    private int formation = 0;
    /**
     * Counts down once per update from 128 and is reset to 128 on reaching 0.
     */
    private int timer;
    /**
     * Number of cubes updated and drawn. Formations with fewer cubes lower it, and it returns to
     * 10 at relaunch.
     */
    private int cubeCount = 10;
    /**
     * Left edge of the scrolling message, starting at the right edge of the view.
     */
    private int panX;
    private Cube[] cubes = new Cube[10];
    /**
     * Corners of a cube 64 units wide, centred on its position. Corners 0 to 3 form the face at y
     * -32 and corners 4 to 7 the face at y +32, the numbering that the face tests in draw rely on.
     */
    private static final short[] cornerX = new short[]{-32, 32, 32, -32, -32, 32, 32, -32};
    private static final short[] cornerY = new short[]{-32, -32, -32, -32, 32, 32, 32, 32};
    private static final short[] cornerZ = new short[]{32, 32, -32, -32, 32, 32, -32, -32};
    /**
     * Each pair of arrays gives per-cube x and y targets for one formation. Their lengths, 10, 10,
     * 9, 9, 7, 10, 10 and 4, match the cubeCount that update sets, and every target has z 0.
     */
    private static final short[] formStartX = new short[]{-128, -96, -64, -32, 0, 32, 64, 96, 128, 0};
    private static final short[] formStartY = new short[]{0, -64, -128, -192, -256, -192, -128, -64, 0, -64};
    private static final short[] formWaveX = new short[]{-64, -64, -64, -64, -64, 0, 64, 64, 64, 0};
    private static final short[] formWaveY = new short[]{0, -64, -128, -192, -256, 0, -64, -128, -192, -256};
    private static final short[] formGridX = new short[]{0, 0, 0, 0, 0, -64, 64, -64, 64};
    private static final short[] formGridY = new short[]{0, -64, -128, -192, -256, 0, 0, -256, -256};
    private static final short[] formArcX = new short[]{96, 32, -32, -64, -64, -64, -32, 32, 96};
    private static final short[] formArcY = new short[]{0, 0, -32, -96, -128, -160, -224, -256, -256};
    private static final short[] formLineX = new short[]{0, 0, 0, 0, 0, -64, 64};
    private static final short[] formLineY = new short[]{0, -64, -128, -192, -256, -256, -256};
    private static final short[] formVX = new short[]{-32, -96, -96, -96, -32, 32, 96, 96, 96, 32};
    private static final short[] formVY = new short[]{0, -64, -128, -192, -256, -256, -192, -128, -64, 0};
    private static final short[] formDiamondX = new short[]{-96, -96, -96, -96, -32, 32, 96, 96, 96, 96};
    private static final short[] formDiamondY = new short[]{-192, -128, -64, 0, -256, -256, 0, -64, -128, -192};
    private static final short[] formEmptyX = new short[]{0, 0, 0, 0};
    private static final short[] formEmptyY = new short[]{-256, -192, -128, 0};

    public CubeAnimation() {
        this.timer = 128;
        int i = 0;
        for (i = 0; i < 10; ++i) {
            // Each cube gets its own copy of the template corners, so changing one cube's corners
            // would not touch the shared arrays.
            this.cubes[i] = new Cube();
            int i2 = 0;
            for (i2 = 0; i2 < 8; ++i2) {
                this.cubes[i].cornerX[i2] = cornerX[i2];
                this.cubes[i].cornerY[i2] = cornerY[i2];
                this.cubes[i].cornerZ[i2] = cornerZ[i2];
            }
        }
        this.resetCubes();
    }

    private void resetCubes() {
        int i = 0;
        for (i = 0; i < 10; ++i) {
            // Shifting nextInt right by 23 gives -256 to 255 for x and z. Shifting by 24 gives
            // -128 to 127, so posY starts between -528 and -273, well above the floor at 160.
            this.cubes[i].posX = TrigMath.random.nextInt() >> 23;
            this.cubes[i].posY = -400 + (TrigMath.random.nextInt() >> 24);
            this.cubes[i].posZ = TrigMath.random.nextInt() >> 23;
            this.cubes[i].velY = 0;
        }
    }

    public final void setViewport(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.centerX = this.viewWidth >> 1;
        this.centerY = this.viewHeight >> 1;
        this.panX = width;
        // Taller views get a nearer camera: a height of 208 gives 700 - 208 = 492.
        this.cameraDistance = 400 + 300 - this.viewHeight;
    }

    public final void update() {
        // The decrement comes before the phase checks, so the first update after construction runs
        // with timer 127.
        --this.timer;
        int i;
        if (this.timer > 64) {
            i = 0;
            for (i = 0; i < this.cubeCount; ++i) {
                // A cube sits at exactly 160 only on the tick its bounce clamped it there, so its
                // drift is re-rolled once per bounce. For example, oldX 100 and targetX -60 give
                // (-160) >> 5 = -5 per tick.
                if (this.cubes[i].posY != 160) continue;
                int oldX = this.cubes[i].posX;
                int oldZ = this.cubes[i].posZ;
                int targetX = TrigMath.random.nextInt() >> 23;
                int targetZ = TrigMath.random.nextInt() >> 23;
                // These set horizontal drift covering 1/32 of the gap per tick.
                this.cubes[i].velX = targetX - oldX >> 5;
                this.cubes[i].velZ = targetZ - oldZ >> 5;
            }
            this.rotation = 0;
        } else if (this.timer == 64) {
            short[] targetsX = formStartX;
            short[] targetsY = formStartY;
            // Formations 1 and 2 share the wave layout, and formations 3 and 6 share the grid
            // layout.
            switch (this.formation) {
                case 0: {
                    targetsX = formStartX;
                    targetsY = formStartY;
                    this.cubeCount = 10;
                    break;
                }
                case 2: 
                case 1: {
                    targetsX = formWaveX;
                    targetsY = formWaveY;
                    this.cubeCount = 10;
                    break;
                }
                case 6: 
                case 3: {
                    targetsX = formGridX;
                    targetsY = formGridY;
                    this.cubeCount = 9;
                    break;
                }
                case 4: {
                    targetsX = formArcX;
                    targetsY = formArcY;
                    this.cubeCount = 9;
                    break;
                }
                case 5: {
                    targetsX = formLineX;
                    targetsY = formLineY;
                    this.cubeCount = 7;
                    break;
                }
                case 7: {
                    targetsX = formVX;
                    targetsY = formVY;
                    this.cubeCount = 10;
                    break;
                }
                case 8: {
                    targetsX = formDiamondX;
                    targetsY = formDiamondY;
                    this.cubeCount = 10;
                    break;
                }
                case 9: {
                    targetsX = formEmptyX;
                    targetsY = formEmptyY;
                    this.cubeCount = 4;
                }
            }
            for (i = 0; i < this.cubeCount; ++i) {
                int oldX = this.cubes[i].posX;
                int oldY = this.cubes[i].posY;
                int oldZ = this.cubes[i].posZ;
                int targetX = targetsX[i];
                // Velocities cover 1/16 of the gap per tick, and the exact target is kept in
                // targetX, targetY and targetZ for the snap at 48. Adding 128 puts the lowest row
                // at 128, above the 160 floor.
                int targetY = targetsY[i] + 128;
                // The arithmetic shift rounds toward negative infinity, so a gap of -264 gives -17
                // per tick. The 16 ticks before the snap at 48 then move -272, and the snap
                // removes the leftover error.
                this.cubes[i].velX = targetX - oldX >> 4;
                this.cubes[i].velY = targetY - oldY >> 4;
                this.cubes[i].velZ = 0 - oldZ >> 4;
                this.cubes[i].targetX = targetX;
                this.cubes[i].targetY = targetY;
                this.cubes[i].targetZ = 0;
            }
        } else if (this.timer == 48) {
            i = 0;
            for (i = 0; i < this.cubeCount; ++i) {
                // Snapping replaces the rounded approach with the exact target and stops all
                // motion until relaunch.
                this.cubes[i].posX = this.cubes[i].targetX;
                this.cubes[i].posY = this.cubes[i].targetY;
                this.cubes[i].posZ = this.cubes[i].targetZ;
                this.cubes[i].velX = 0;
                this.cubes[i].velY = 0;
                this.cubes[i].velZ = 0;
            }
        } else if (this.timer == 0) {
            // All ten cubes are relaunched, including any left out of a smaller formation, which
            // still sit where they were. A velY of -64 sends them up, since larger y is lower.
            this.cubeCount = 10;
            i = 0;
            for (i = 0; i < this.cubeCount; ++i) {
                this.cubes[i].velY = -64;
            }
            this.timer = 128;
            if (++this.formation == 10) {
                this.formation = 0;
            }
        }
        i = 0;
        for (i = 0; i < this.cubeCount; ++i) {
            // Inside project the corners are projected before the move, so the screen points show
            // the position from before this tick's motion.
            this.cubes[i].project(this.centerX, this.centerY, this.rotation, this.cameraDistance);
            if (this.timer > 64) {
                // Gravity adds 10 to velY each tick only during the drop phase. During the
                // formation phase the cubes move at constant speed.
                this.cubes[i].velY += 10;
            }
            if (this.timer > 48) {
                int level;
                // Brightness follows height: level is 224 - posY, so the floor at 160 gives 64,
                // posY 0 gives 224, and anything at y -31 or higher clamps to 255.
                this.cubes[i].brightness = (level = -this.cubes[i].projOffsetY + 160 + 64) < 0 ? 0 : (level > 255 ? 255 : level);
            } else {
                // From tick 48 onward brightness climbs 16 per tick and drops back to 128 once it
                // passes 512. draw clamps it to 255, so values from 256 to 512 show as full white.
                this.cubes[i].brightness += 16;
                if (this.cubes[i].brightness > 512) {
                    this.cubes[i].brightness = 128;
                }
            }
            // Stretches the cube vertically with its speed: velY -64 gives 20480 (1.25 times as
            // tall), and velY 64 gives 12288.
            this.cubes[i].scale = 16384 - (this.cubes[i].velY << 6);
        }
        if (this.timer <= 64) {
            // Turns the camera one full turn over the last 64 ticks: timer 48 gives 256, a quarter
            // turn, and timer 1 gives 1008.
            this.rotation = 1024 * (64 - this.timer) / 64;
        }
    }

    public final void render(Graphics graphics) {
        int i = 0;
        for (i = 0; i < this.cubeCount; ++i) {
            this.cubes[i].draw(graphics);
        }
        Font font = graphics.getFont();
        // The shade, 128 + (timer * 4 & 127), runs from 128 to 252 and repeats every 32 ticks,
        // which makes the title colour pulse.
        int shade = 128 + (this.timer << 2 & 127);
        graphics.setColor(shade, shade, 255);
        graphics.drawString(MenuScreen.messages[13], this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0x8080FF);
        graphics.drawString(MenuScreen.messages[14], this.panX, this.viewHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The message scrolls left 2 pixels per render and wraps to the right edge once its whole
        // width is off the left side.
        this.panX -= 2;
        if (this.panX < -font.stringWidth(MenuScreen.messages[14])) {
            this.panX = this.viewWidth;
        }
    }

    /**
     * One wireframe cube: its model-space corners, the screen points from the last project call,
     * and its position, velocity and brightness, all driven by CubeAnimation.
     */
    private static final class Cube {
        public short[] cornerX = new short[8];
        public short[] cornerY = new short[8];
        public short[] cornerZ = new short[8];
        public short[] screenX = new short[8];
        public short[] screenY = new short[8];
        /**
         * The cube's own spin, added to the camera rotation when the corners are turned. angleStep
         * is added to angle after each projection.
         */
        public int angle = 0;
        public int angleStep = 0;
        /**
         * Horizontal and vertical corner scales in 14-bit fixed point, where 16384 means 1.0.
         * update sets scale from velY on each tick.
         */
        public int widthScale = 16384;
        public int scale = 16384;
        public int targetX;
        public int targetY;
        public int targetZ;
        public int posX = 0;
        public int posY = 0;
        public int posZ = 0;
        public int projOffsetX;
        public int projOffsetY;
        public int projDepth = 0;
        public int velX = 0;
        public int velY = 0;
        public int velZ = 0;
        public int cornerCount = 8;
        /**
         * Grey level used by draw, which clamps it to 0 to 255.
         */
        public int brightness = 256;
        /**
         * Set when any corner projects at or behind depth 0; draw then skips the cube.
         */
        public boolean hidden;

        /**
         * Rotates the cube position by rotation around the vertical axis, keeping the rotated
         * depth in projDepth. Each corner is then projected as (view << 7) / depth + origin, so one
         * unit is one pixel at depth 128. Motion is applied only after every corner has projected.
         */
        public final void project(int originX, int originY, int rotation, int distance) {
            this.hidden = false;
            int cos = TrigMath.cos(rotation);
            int sin = TrigMath.sin(rotation);
            // Rotates the position by the camera angle using 14-bit fixed-point cos and sin. x and
            // z become the horizontal offset and the depth, and y is unchanged.
            this.projOffsetX = (this.posX * cos >> 14) + (this.posZ * sin >> 14);
            this.projDepth = (this.posX * -sin >> 14) + (this.posZ * cos >> 14);
            this.projOffsetY = this.posY;
            int spinCos = TrigMath.cos(this.angle + rotation);
            int spinSin = TrigMath.sin(this.angle + rotation);
            int corner = 0;
            while (corner < this.cornerCount) {
                int x = this.cornerX[corner] * this.widthScale >> 14;
                int y = this.cornerY[corner] * this.scale >> 14;
                short z = this.cornerZ[corner];
                int depth;
                if ((depth = (x * -spinSin >> 14) + (z * spinCos >> 14) + this.projDepth + distance) <= 0) {
                    // a corner behind the camera hides the whole cube
                    this.hidden = true;
                    // Returning here also skips this tick's motion and bounce, so a hidden cube
                    // stays where it is for this tick.
                    return;
                }
                int viewX = (x * spinCos >> 14) + (z * spinSin >> 14) + this.projOffsetX;
                int viewY = y + this.projOffsetY;
                // Perspective divide: a corner at viewX 64 and depth 256 lands (64 << 7) / 256 =
                // 32 pixels right of the origin.
                this.screenX[corner] = (short)((viewX << 7) / depth + originX);
                this.screenY[corner] = (short)((viewY << 7) / depth + originY);
                ++corner;
            }
            this.posX += this.velX;
            this.posY += this.velY;
            this.posZ += this.velZ;
            this.angle += this.angleStep;
            // Bounce: the velocity is reflected and posY is clamped to 160, the exact value that
            // update watches for when it re-rolls the drift.
            if (this.posY > 160) {
                this.velY = -this.velY;
                this.posY = 160;
            }
        }

        /**
         * Outlines a quad by joining its four projected corners in order.
         */
        private void drawFace(Graphics graphics, int first, int second, int third, int fourth) {
            graphics.drawLine(this.screenX[first], this.screenY[first], this.screenX[second], this.screenY[second]);
            graphics.drawLine(this.screenX[second], this.screenY[second], this.screenX[third], this.screenY[third]);
            graphics.drawLine(this.screenX[third], this.screenY[third], this.screenX[fourth], this.screenY[fourth]);
            graphics.drawLine(this.screenX[fourth], this.screenY[fourth], this.screenX[first], this.screenY[first]);
        }

        public final void draw(Graphics graphics) {
            if (this.hidden) {
                return;
            }
            int level = this.brightness;
            if (level < 0) {
                level = 0;
            }
            if (level > 255) {
                level = 255;
            }
            graphics.setColor(level, level, level);
            // Each side face is drawn only when the screen x order of its two top corners shows
            // the face turned toward the viewer.
            if (this.screenX[2] > this.screenX[3]) {
                this.drawFace(graphics, 3, 2, 6, 7);
            }
            if (this.screenX[0] > this.screenX[1]) {
                this.drawFace(graphics, 1, 0, 4, 5);
            }
            if (this.screenX[3] > this.screenX[0]) {
                this.drawFace(graphics, 0, 3, 7, 4);
            }
            if (this.screenX[1] > this.screenX[2]) {
                this.drawFace(graphics, 2, 1, 5, 6);
            }
            // The faces made of corners 0 to 3 and of corners 4 to 7 use the sign of the 2D cross
            // product of two edges from their first corner. The two faces point opposite ways, so
            // they test opposite signs.
            if ((this.screenX[2] - this.screenX[0]) * (this.screenY[1] - this.screenY[0]) - (this.screenX[1] - this.screenX[0]) * (this.screenY[2] - this.screenY[0]) < 0) {
                this.drawFace(graphics, 0, 1, 2, 3);
            }
            if ((this.screenX[6] - this.screenX[4]) * (this.screenY[5] - this.screenY[4]) - (this.screenX[5] - this.screenX[4]) * (this.screenY[6] - this.screenY[4]) > 0) {
                this.drawFace(graphics, 4, 5, 6, 7);
            }
        }
    }
}
