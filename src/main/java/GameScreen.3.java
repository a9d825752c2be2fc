import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Canvas that draws whatever screenMode selects and owns fixed-size pools for shots, particles,
 * rings and debris. Each pool pairs position or velocity arrays with a boolean array marking a
 * slot in use. The spawn methods claim the first free slot and do nothing when every slot is busy.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener{
        public int mode;
        public volatile boolean running;
        public Graphics3D graphics3D;
        public Hashtable figureCache;
        public Hashtable resources;
        public boolean musicEnabled;
        public boolean musicEnabled2;
        public int difficulty;
        public boolean paused;
        public MIDlet midlet;
        public Image logoImage;
        public Image loadingImage;
        public int bufferCount;
        public int hitCount;
        public int stepCount;
        public int stepIndex;
        public Image backgroundImage;
        public Image iconImage;
        public int elapsedTicks;
        public int bonus;
        public Effect3D blinkEffect;
        public int pageCount;
        public Figure activeFigure;
        public static final String[] mainMenuItems = new String[]{"PLAY", "OPTIONS", "EXIT", "HELP", "HIGH SCORES", "ABOUT"};
        /**
         * Entries 1 and 2 must match optionItemsOff, because paint uses this array for them
         * whatever the settings are.
         */
        public static final String[] optionItemsOn = new String[]{"RUMBLE: ON", "RESET GAME", "BACK", "MUSIC: ON"};
        public static final String[] optionItemsOff = new String[]{"RUMBLE: OFF", "RESET GAME", "BACK", "MUSIC: OFF"};
        public static final String[] yesNoItems = new String[]{"NO", "YES"};
        public static final String[] retryItems = new String[]{"RETRY: NO", "RETRY: YES"};
        public Figure deathFigure;
        public static final String[] pauseItems = new String[]{"RESUME", "EXIT TO MAIN MENU", "OPTIONS"};
        public AffineTrans menuTransform;
        public int currentState;
        public int activeSubState;
        public int actionTimer;
        public int displayedItem;
        public int phaseCount;
        public Image offscreenImage;
        public boolean bonusActive;
        public boolean canContinue;
        public int screenMode;
        public int demoTimer;
        public RandomSource random;
        public FigureLayout figureLayout;
        public int delayA;
        public Figure animatedFigure;
        public ActionTable actionTable;
        public int aimPitch;
        public AffineTrans baseTransform;
        public int aimX;
        public int activePickups;
        public int endIndex;
        public int[] objectTypes;
        public int[] objectRadii;
        public int[] frameIndex;
        public int[] states;
        public int[] health;
        public Vector3D[] objectPositions;
        public boolean[] objectActive;
        public Vector3D[] altPartPositions;
        public boolean[] effectActive;
        public Vector3D[] debrisPositions;
        public Vector3D[] debrisVelocities;
        public boolean[] debrisActive;
        public Vector3D[] homingPositions;
        public Vector3D[] homingDirections;
        public boolean[] capVisible;
        public int[] homingTargets;
        public Vector3D[] coinPositions;
        public Vector3D[] enemyLaserVelocities;
        public boolean[] coinActive;
        public Vector3D[] minePositions;
        public boolean[] bootVisible;
        public Vector3D[] bulletPositions;
        public Vector3D[] bulletVelocities;
        public boolean[] backpackVisible;
        public Vector3D[] orbPositions;
        public int[] orbOffsetX;
        public int[] orbOffsetY;
        public boolean[] orbActive;
        public boolean[] orbVisible;
        public int[] bridgeTimers;
        public AffineTrans[] bridgeTransforms;
        public Vector3D[] bridgePositions;
        public boolean[] bridgeActive;
        public int bridgeIndex;
        public int bridgeStep;
        public AffineTrans cameraTransform3;
        public MajorCarnage3DMidlet gameMidlet;

        // paint()
        public final void paint(Graphics g) {
            if (g == null || this.graphics3D == null) return;
            if (running) {
                int barWidth;
                AffineTrans trans;
                switch (screenMode) {
                    case -1:
                        if (iconImage != null) {
                            g.drawImage(
                                    backgroundImage,
                                    0,
                                    0,
                                    Graphics.TOP | Graphics.LEFT
                            );
                            // Transform 2 is Sprite.TRANS_MIRROR in MIDP, so the background is
                            // drawn again, mirrored, from x = 88, half of the 176-pixel width.
                            g.drawRegion(
                                    backgroundImage,
                                    0,
                                    0,
                                    backgroundImage.getWidth(),
                                    backgroundImage.getHeight(),
                                    2,
                                    88,
                                    0,
                                    Graphics.TOP | Graphics.LEFT
                            );
                            // bonus picks the layout. 0 draws only the icon at y = elapsedTicks. 1
                            // puts the 3D figure under that icon. 2 fixes the icon at y = 2. Any
                            // other value leaves just the background.
                            switch (bonus) {
                                case 0:
                                    g.drawImage(
                                            iconImage,
                                            88 - iconImage.getWidth() / 2,
                                            elapsedTicks,
                                            Graphics.TOP | Graphics.LEFT
                                    );
                                    break;
                                case 1:
                                    // bind and release must pair, so the finally releases the
                                    // Graphics even if rendering throws. The icon is drawn only
                                    // after release so it lands on top of the 3D figure.
                                    this.graphics3D.bind(g);

                                    try {
                                        trans = new AffineTrans(this.cameraTransform3);
                                        // Matrix products don't commute. This order applies
                                        // baseTransform to the figure first, then
                                        // cameraTransform3.
                                        trans.mul(this.baseTransform);
                                        this.figureLayout.setAffineTrans(trans);
                                        // The frame argument is 16.16 fixed point, so aimPitch
                                        // picks a whole frame of action 0. For example, aimPitch 3
                                        // gives 196608.
                                        this.animatedFigure.setPosture(
                                                this.actionTable,
                                                0,
                                                this.aimPitch * 65536
                                        );
                                        this.graphics3D.renderFigure(
                                                this.animatedFigure,
                                                0,
                                                0,
                                                this.figureLayout,
                                                this.blinkEffect
                                        );
                                        // flush has to come before release, or the figure may
                                        // never reach the Graphics.
                                        this.graphics3D.flush();
                                    } finally {
                                        this.graphics3D.release(g);
                                    }
                                    g.drawImage(
                                            iconImage,
                                            88 - iconImage.getWidth() / 2,
                                            elapsedTicks,
                                            Graphics.TOP | Graphics.LEFT
                                    );
                                    drawBanner(g, "OK");
                                    break;
                                case 2:
                                    // Same as bonus 1 except the icon sits at a fixed y = 2.
                                    this.graphics3D.bind(g);

                                    try {
                                        trans = new AffineTrans(this.cameraTransform3);
                                        trans.mul(this.baseTransform);
                                        this.figureLayout.setAffineTrans(trans);
                                        this.animatedFigure.setPosture(
                                                this.actionTable,
                                                0,
                                                this.aimPitch * 65536
                                        );
                                        this.graphics3D.renderFigure(
                                                this.animatedFigure,
                                                0,
                                                0,
                                                this.figureLayout,
                                                this.blinkEffect
                                        );
                                        this.graphics3D.flush();
                                    } finally {
                                        this.graphics3D.release(g);
                                    }
                                    g.drawImage(
                                            iconImage,
                                            88 - iconImage.getWidth() / 2,
                                            2,
                                            Graphics.TOP | Graphics.LEFT
                                    );
                                    drawBanner(g, "OK");
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 6:
                    case 10:
                        this.paintScene(g);
                        break;
                    case 7:
                        switch (currentState) {
                            case 3:
                                this.drawFigures(g);
                                drawBanner(g, "OK");
                                drawTitleBanner(g, "EXIT");
                                if (activeSubState == currentState) {
                                    // displayedItem indexes the menu array directly. It must stay
                                    // within 0..5 here, 0..3 for options, 0..1 for yes/no and
                                    // retry, and 0..2 for pause. The selection is drawn only while
                                    // activeSubState equals currentState.
                                    drawSelection(g, wrapText(mainMenuItems[displayedItem], 50));
                                }
                                break;
                            case 4:
                                this.drawFigures(g);
                                drawBanner(g, "OK");
                                drawTitleBanner(g, "BACK");
                                if (activeSubState == currentState) {
                                    // Only items 0 and 3 have different on and off labels. Item 0
                                    // follows musicEnabled2 and item 3 follows musicEnabled. Items
                                    // 1 and 2 are the same in both arrays, so the default takes
                                    // the on array.
                                    switch (displayedItem) {
                                        case 0:
                                            if (musicEnabled2) {
                                                drawSelection(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawSelection(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        case 3:
                                            if (musicEnabled) {
                                                drawSelection(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawSelection(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        default:
                                            drawSelection(g, wrapText(optionItemsOn[displayedItem], 50));
                                            break;
                                    }
                                }

                                break;
                            case 5:
                            case 6:
                                this.drawFigures(g);
                                drawBanner(g, "OK");
                                drawTitleBanner(g, "BACK");
                                if (activeSubState == currentState) {
                                    drawSelection(g, wrapText(yesNoItems[displayedItem], 50));
                                }

                                break;
                            case 7:
                            case 8:
                            case 9:
                                this.drawFigures(g);
                                if (isStateWarning() || isStateDone()) {
                                    // NEXT appears only when there is more than one page to step
                                    // through.
                                    if (pageCount > 1) {
                                        drawBanner(g, "NEXT");
                                    }

                                    drawTitleBanner(g, "BACK");
                                }

                                if (isStateWaiting()) {
                                    drawBanner(g, "OK");
                                    drawTitleBanner(g, "BACK");
                                }

                                drawDialog(g);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                    case 17:
                        g.drawImage(
                                backgroundImage,
                                0,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        g.drawRegion(
                                backgroundImage,
                                0,
                                0,
                                backgroundImage.getWidth(),
                                backgroundImage.getHeight(),
                                2,
                                88,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        drawText(g, "LOADING...", 88, 165, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16776960);
                        barWidth = 0;
                        if (hitCount > 0) {
                            // Maps hitCount 0..100 to a bar 0..166 pixels wide starting at x = 5,
                            // which leaves 5 pixels at the right of the 176-wide screen. For
                            // example, 50 gives 83. Integer division truncates, and zero or
                            // negative counts keep the width at 0.
                            barWidth = hitCount * 166 / 100;
                        }

                        g.fillRect(5, 180, barWidth, 20);
                        drawBanner(g, "PAUSE");
                        break;
                    case 9:
                        // The scene is rendered into offscreenImage only the first time after
                        // bonusActive is cleared. Later frames copy that image, so the scene
                        // behind the menu stays frozen and is not redrawn each frame.
                        if (!bonusActive) {
                            bonusActive = true;
                            this.paintScene(offscreenImage.getGraphics());
                        }

                        g.drawImage(
                                offscreenImage,
                                0,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        this.drawHud(g);
                        switch (currentState) {
                            case 4:
                                // Menus drawn over the game place activeFigure with menuTransform
                                // rather than baseTransform.
                                this.graphics3D.bind(g);

                                try {
                                    trans = new AffineTrans(this.cameraTransform3);
                                    trans.mul(this.menuTransform);
                                    this.figureLayout.setAffineTrans(trans);
                                    this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.blinkEffect);
                                    this.graphics3D.flush();
                                } finally {
                                    this.graphics3D.release(g);
                                }

                                drawBanner(g, "OK");
                                drawTitleBanner(g, "BACK");
                                if (activeSubState == currentState) {
                                    switch (displayedItem) {
                                        case 0:
                                            if (musicEnabled2) {
                                                drawSelection(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawSelection(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        case 3:
                                            if (musicEnabled) {
                                                drawSelection(g, wrapText(optionItemsOn[displayedItem], 50));
                                                break;
                                            }

                                            drawSelection(g, wrapText(optionItemsOff[displayedItem], 50));
                                            break;
                                        default:
                                            drawSelection(g, wrapText(optionItemsOn[displayedItem], 50));
                                            break;
                                    }
                                }

                                break;
                            case 6:
                                this.graphics3D.bind(g);

                                try {
                                    trans = new AffineTrans(this.cameraTransform3);
                                    trans.mul(this.menuTransform);
                                    this.figureLayout.setAffineTrans(trans);
                                    this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.blinkEffect);
                                    this.graphics3D.flush();
                                } finally {
                                    this.graphics3D.release(g);
                                }

                                drawBanner(g, "OK");
                                drawTitleBanner(g, "BACK");
                                if (activeSubState == currentState) {
                                    drawSelection(g, wrapText(yesNoItems[displayedItem], 50));
                                }

                                break;
                            case 10:
                                this.graphics3D.bind(g);

                                try {
                                    trans = new AffineTrans(this.cameraTransform3);
                                    trans.mul(this.menuTransform);
                                    this.figureLayout.setAffineTrans(trans);
                                    this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.blinkEffect);
                                    this.graphics3D.flush();
                                } finally {
                                    this.graphics3D.release(g);
                                }

                                drawBanner(g, "OK");
                                drawTitleBanner(g, "BACK");
                                if (activeSubState == currentState) {
                                    drawSelection(g, wrapText(pauseItems[displayedItem], 50));
                                }

                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        this.paintScene(g);
                        drawBanner(g, "OK");
                        // The message box is drawn only in the warning state; otherwise the scene
                        // gets just the OK banner.
                        if (isStateWarning()) {
                            this.drawMessage(g);
                        }

                        break;
                    case 12:
                        this.paintScene(g);
                        drawBanner(g, "OK");
                        break;
                    case 23:
                        if (!bonusActive) {
                            bonusActive = true;
                            this.paintScene(offscreenImage.getGraphics());
                        }

                        g.drawImage(
                                offscreenImage,
                                0,
                                0,
                                Graphics.TOP | Graphics.LEFT
                        );
                        this.drawHud(g);
                        this.graphics3D.bind(g);

                        try {
                            trans = new AffineTrans(this.cameraTransform3);
                            trans.mul(this.menuTransform);
                            this.figureLayout.setAffineTrans(trans);
                            this.graphics3D.renderFigure(activeFigure, 0, 0, this.figureLayout, this.blinkEffect);
                            this.graphics3D.flush();
                        } finally {
                            this.graphics3D.release(g);
                        }

                        drawBanner(g, "OK");
                        if (activeSubState == currentState) {
                            drawSelection(g, wrapText(retryItems[displayedItem], 50));
                        }

                        break;
                    case 24:
                        g.setColor(16777215);
                        // Fills a 176 by 220 area whose centre is (88, 110). Anchor 20 is TOP |
                        // LEFT, so subtracting half the image size centres the image.
                        g.fillRect(0, 0, 176, 220);
                        if (loadingImage != null) {
                            g.drawImage(
                                    loadingImage,
                                    88 - loadingImage.getWidth() / 2,
                                    110 - loadingImage.getHeight() / 2,
                                    20
                            );
                        }

                        break;
                    case 25:
                    case 26:
                        g.setColor(16777215);
                        g.fillRect(0, 0, 176, 220);
                        if (logoImage != null) {
                            g.drawImage(
                                    logoImage,
                                    88 - logoImage.getWidth() / 2,
                                    110 - logoImage.getHeight() / 2,
                                    20
                            );
                        }

                        break;
                    case 27:
                    case 28:
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 2, 88, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(g, "PAUSED", 88, 165, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(16776960);
                        barWidth = 0;
                        if (this.hitCount > 0) {
                            barWidth = this.hitCount * 166 / 100;
                        }

                        g.fillRect(5, 180, barWidth, 20);
                        drawBanner(g, "CONTINUE");
                        break;
                    default:
                        this.paintScene(g);
                        drawBanner(g, "OK");
                        drawTitleBanner(g, "BACK");
                        break;
                }

                if (this.canContinue) {
                    // Drawn after every mode, so it lies over whatever screen is shown.
                    drawText(g, "CHEATER!", 88, 0, Graphics.HCENTER);
                }

            }
        }

        // showNotify/hideNotify
        public final void showNotify() {
            super.showNotify();

            // startApp is called directly each time the canvas is shown, and any
            // MIDletStateChangeException it throws is ignored.
            try {
                gameMidlet.startApp();
            } catch (MIDletStateChangeException e) {
            }
        }

        /**
         * Hiding the canvas pauses the MIDlet through pauseApp.
         */
        public final void hideNotify() {
            super.hideNotify();
            gameMidlet.pauseApp();
        }

        // пауза
        public final void requestRedraw() {
            // This only stops music and does not ask for a repaint.
            stopAllMusic();
        }

        public final void resumeFromPause() {
            // With running cleared, paint draws nothing until it is set again.
            running = false;
            stopAllMusic();

            // In modes 1 and 18 the previous mode is kept in demoTimer. The pause menu (state 10,
            // pauseItems) then opens on its first entry, with deathFigure as the figure. The
            // checks run in sequence, but none of the later ones match 9, so at most one switch
            // happens.
            if (screenMode == 1 || screenMode == 18) {
                demoTimer = screenMode;
                screenMode = 9;
                currentState = 10;
                activeSubState = 10;
                activeFigure = deathFigure;
                displayedItem = 0;
                phaseCount = 0;
                actionTimer = 0;
            }
            // The loading screens 8 and 17 become their paused forms 27 and 28. Those show PAUSED
            // and a CONTINUE banner over the same progress bar.
            if (screenMode == 8) {
                screenMode = 27;
            }
            if (screenMode == 17) {
                screenMode = 28;
            }

            clearKeys();
        }

        // вспомогательное
        public final int textWidth(String text) {
             // Assumes a fixed 7 pixels per character, so "PAUSED" measures 42.
             return text.length() * 7;
        }

        /**
         * Three orb slots. A new orb starts with orbOffsetX 0 and orbOffsetY 2500.
         */
        private void spawnParticle(int x, int y, int z) {
            for (int i = 0; i < 3; ++i) {
                if (!orbActive[i]) {
                    orbActive[i] = true;
                    orbVisible[i] = true;
                    orbPositions[i].setX(x);
                    orbPositions[i].setY(y);
                    orbPositions[i].setZ(z);
                    orbOffsetX[i] = 0;
                    orbOffsetY[i] = 2500;
                    return;
                }
            }
        }

        /**
         * Six spark slots, held in bootVisible and minePositions.
         */
        private void spawnSpark(int x, int y, int z) {
            for (int i = 0; i < 6; ++i) {
                if (!bootVisible[i]) {
                    bootVisible[i] = true;
                    minePositions[i].setX(x);
                    minePositions[i].setY(y);
                    minePositions[i].setZ(z);
                    return;
                }
            }
        }

        /**
         * Two ring slots. The transform is identity plus a translation read back from the stored
         * position, so it only moves the ring to (x, y, z). idx is kept in bridgeTimers[i].
         */
        private void spawnRing(int x, int y, int z, int idx) {
            for (int i = 0; i < 2; ++i) {
                if (!bridgeActive[i]) {
                    bridgeActive[i] = true;
                    bridgePositions[i].setX(x);
                    bridgePositions[i].setY(y);
                    bridgePositions[i].setZ(z);
                    bridgeTransforms[i].setIdentity();
                    bridgeTransforms[i].m03 = bridgePositions[i].getX();
                    bridgeTransforms[i].m13 = bridgePositions[i].getY();
                    bridgeTransforms[i].m23 = bridgePositions[i].getZ();
                    bridgeTimers[i] = idx;
                    return;
                }
            }
        }

        /**
         * Every call counts up bridgeIndex. When bridgeStep exceeds 15000, a kind-4 ring is
         * spawned at once and bridgeStep is reset, while bridgeIndex keeps counting. Otherwise
         * every 20th call tries a spawn and resets bridgeIndex, even if both ring slots are busy
         * and nothing appears.
         */
        private void updateSpawner(int x, int y, int z) {
            bridgeIndex++;
            if (bridgeStep > 15000) {
                spawnRing(x, y, z, 4);
                bridgeStep = 0;
            } else if (bridgeIndex >= 20) {
                // A value above -134217728 (-2^27) spawns kind 3. Otherwise the kind follows aimX
                // 0, 1 or 2, and any other aimX spawns nothing.
                if (random.nextInt() > -134217728) {
                    spawnRing(x, y, z, 3);
                } else if (aimX == 0) {
                    spawnRing(x, y, z, 0);
                } else if (aimX == 1) {
                    spawnRing(x, y, z, 1);
                } else if (aimX == 2) {
                    spawnRing(x, y, z, 2);
                }

                bridgeIndex = 0;
            }
        }

        /**
         * One slot, so a new bullet is refused while another is in flight.
         */
        private void spawnBullet(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 1; ++i) {
                if (!backpackVisible[i]) {
                    backpackVisible[i] = true;
                    bulletPositions[i].setX(x);
                    bulletPositions[i].setY(y);
                    bulletPositions[i].setZ(z);
                    bulletVelocities[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Six enemy-shot slots, held in coinActive, coinPositions and enemyLaserVelocities.
         */
        private void spawnEnemyShot(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 6; ++i) {
                if (!coinActive[i]) {
                    coinActive[i] = true;
                    coinPositions[i].setX(x);
                    coinPositions[i].setY(y);
                    coinPositions[i].setZ(z);
                    enemyLaserVelocities[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Shares the single slot at index 0 with spawnPlayerShot, so only one of the two shots
         * exists at a time.
         */
        private void spawnHomingShot(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 1; ++i) {
                if (!capVisible[i]) {
                    capVisible[i] = true;
                    homingPositions[i].setX(x);
                    homingPositions[i].setY(y);
                    homingPositions[i].setZ(z);
                    homingDirections[i].set(direction);

                    // first active object that a homing shot can lock on to
                    int target = -1;

                    // Picks the lowest-index active object whose type checkShotHits can hit,
                    // leaving out type 5. homingTargets gets -1 when none qualifies.
                    for (int j = activePickups; j < endIndex; ++j) {
                        if (objectActive[j]
                                && (objectTypes[j] == 7
                                || objectTypes[j] == 13
                                || objectTypes[j] == 20
                                || objectTypes[j] == 21
                                || objectTypes[j] == 22
                                || objectTypes[j] == 16
                                || objectTypes[j] == 17
                                || objectTypes[j] == 14
                                || objectTypes[j] == 18
                                || objectTypes[j] == 19
                                || objectTypes[j] == 8
                                || objectTypes[j] == 12
                                || objectTypes[j] == 9
                                || objectTypes[j] == 10
                                || objectTypes[j] == 11
                                || objectTypes[j] == 25
                                || objectTypes[j] == 26
                                || objectTypes[j] == 24)) {
                            target = j;
                            break;
                        }
                    }

                    homingTargets[i] = target;
                    break;
                }
            }
        }

        /**
         * Same slot as spawnHomingShot, but it chooses no target and leaves homingTargets[i] as it
         * was.
         */
        private void spawnPlayerShot(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 1; ++i) {
                if (!capVisible[i]) {
                    capVisible[i] = true;
                    homingPositions[i].setX(x);
                    homingPositions[i].setY(y);
                    homingPositions[i].setZ(z);
                    homingDirections[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Six debris slots.
         */
        private void spawnDebris(int x, int y, int z, Vector3D direction) {
            for (int i = 0; i < 6; ++i) {
                if (!debrisActive[i]) {
                    debrisActive[i] = true;
                    debrisPositions[i].setX(x);
                    debrisPositions[i].setY(y);
                    debrisPositions[i].setZ(z);
                    debrisVelocities[i].set(direction);
                    return;
                }
            }
        }

        /**
         * Only one explosion slot. While one is showing, any further explosion is dropped,
         * including one for a second hit in the same checkShotHits call.
         */
        private void spawnExplosion(int x, int y, int z) {
            for (int i = 0; i < 1; ++i) {
                if (!effectActive[i]) {
                    effectActive[i] = true;
                    altPartPositions[i].setX(x);
                    altPartPositions[i].setY(y);
                    altPartPositions[i].setZ(z);
                    return;
                }
            }
        }

        /**
         * Tests the shot in slot 0 against every active object from activePickups up to endIndex -
         * 1. A hit needs distance < objectRadii[j] + 512, so with a radius of 1000 anything closer
         * than 1512 counts. Each hit frees the shot slot and sets homingTargets[0] to -1. The
         * object loop keeps going after a hit, so other objects in range are hit in the same call.
         * The parameter is not read.
         */
        private void checkShotHits(int unused) {
            for (int i = 0; i < 1; ++i) {
                if (capVisible[i]) {
                    for (int j = activePickups; j < endIndex; ++j) {
                        if (objectActive[j]) {
                            int distance;
                            // The squared gaps are summed in int, so each axis gap must stay below
                            // about 26754 to avoid overflow. 3 × 26754² is 2147329548, just under
                            // 2^31.
                            distance = Util3D.sqrt(
                                    (objectPositions[j].getX() - homingPositions[i].getX())
                                            * (objectPositions[j].getX() - homingPositions[i].getX())
                                            + (objectPositions[j].getY() - homingPositions[i].getY())
                                            * (objectPositions[j].getY() - homingPositions[i].getY())
                                            + (objectPositions[j].getZ() - homingPositions[i].getZ())
                                            * (objectPositions[j].getZ() - homingPositions[i].getZ())
                            );
                            switch (objectTypes[j]) {
                                // Type 5 stops the shot and shows an explosion but takes no
                                // damage.
                                case 5:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 7:
                                case 8:
                                case 13:
                                case 16:
                                case 17:
                                case 20:
                                case 21:
                                case 22:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        // Health is cut by 15 with no clamp, so it can go below
                                        // zero.
                                        health[j] -= 15;
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 9:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        // Type 9 takes damage only in state 1, which also moves it
                                        // to state 6 at frame 11. In other states the shot is
                                        // still used up.
                                        if (states[j] == 1) {
                                            health[j] -= 15;
                                            // delayA falls by the same 15 whenever type 9, 10, 11,
                                            // 25 or 26 takes damage.
                                            delayA -= 15;
                                            states[j] = 6;
                                            frameIndex[j] = 11;
                                        }
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 10:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        // Type 10 takes damage only in states 1 to 4.
                                        if (states[j] == 4
                                                || states[j] == 2
                                                || states[j] == 1
                                                || states[j] == 3) {
                                            health[j] -= 15;
                                            delayA -= 15;
                                        }
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 11:
                                    // Type 11 is hit only while its z is below 28672, and the shot
                                    // passes it otherwise. Damage also needs state 1.
                                    if (distance < objectRadii[j] + 512
                                            && objectPositions[j].getZ() < 28672) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                        if (states[j] == 1) {
                                            health[j] -= 15;
                                            delayA -= 15;
                                        }
                                    }
                                    break;
                                case 12:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        health[j] -= 15;
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 14:
                                case 18:
                                case 19:
                                case 24:
                                    // These types stop the shot with an explosion but take no
                                    // damage.
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                    }
                                    break;
                                case 25:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                        // Type 25 is damaged in every state.
                                        health[j] -= 15;
                                        delayA -= 15;
                                    }
                                    break;
                                case 26:
                                    if (distance < objectRadii[j] + 512) {
                                        spawnExplosion(
                                                objectPositions[j].getX(),
                                                objectPositions[j].getY(),
                                                objectPositions[j].getZ()
                                        );
                                        capVisible[i] = false;
                                        homingTargets[i] = -1;
                                        // Type 26 takes damage only in states 1 to 5.
                                        if (states[j] == 1
                                                || states[j] == 3
                                                || states[j] == 2
                                                || states[j] == 4
                                                || states[j] == 5) {
                                            health[j] -= 15;
                                            delayA -= 15;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
