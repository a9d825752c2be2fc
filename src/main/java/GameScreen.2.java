import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen drawing for a 176x220 display; every layout constant below assumes that size, with 88 and
 * 110 as the centre.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public int state;
    public volatile boolean running;
    public Graphics3D graphics3D;
    public Hashtable resources;
    public int comboCount3;
    public boolean active;
    public int highScore;
    public Image buttonImage;
    public int counter;
    public String message;
    public int charIndex;
    public int animPhase;
    public Image backgroundImage;
    public Effect3D effect;
    public Figure heroFigure;
    public ActionTable heroActions;
    public AffineTrans cameraTransform;
    public int countdown;
    public Effect3D playerEffect;
    public int comboCount4;
    public String levelName;
    public String[] bodyPages;
    public int linesPerPage;
    public Image backgroundImage2;
    public int boostTimer;
    public int ammoCount;
    public int currentLine;
    public String footer;
    public int pageCount;
    public Image overlayImage;
    public Figure activeFigure;
    public AffineTrans menuTransform;
    public Image activeImage;
    public int screenId;
    public Image flashImage2;
    public FigureLayout figureLayout;
    public Effect3D impactEffect;
    public Image bannerImage2;
    public Image gaugeFrame;
    public Image bossEnergyBarImage;
    public Image badgeImage;
    public int hudOffsetY;
    public int hudBaseY;
    public boolean boostActive;
    public int delayA;
    public int delayB;
    public int gaugeX;
    public int boostLevel;
    public int comboCount2;
    public int focusedItem;
    public int animFrame2;
    public Figure animatedFigure;
    public Figure accessoryFigure;
    public int bodyType;
    public ActionTable actionTable;
    public int aimPitch;
    public AffineTrans baseTransform;
    public int cameraDistance;
    public boolean bodyVisible;
    public int barWidth;
    public int aimX;
    public int aimZ;
    public int score2;
    public Figure dropFigure;
    public AffineTrans dropTransform;
    public boolean animating;
    public int activePickups;
    public int endIndex;
    public Figure[] objectFigures;
    public ActionTable[] objectActions;
    public int[] frameIndex;
    public AffineTrans[] transforms;
    public boolean[] objectActive;
    public Figure[] altPartFigures;
    public AffineTrans[] altPartTransforms;
    public int[] effectTimers;
    public boolean[] effectActive;
    public Effect3D deathEffect;
    public Figure armorFigure;
    public AffineTrans[] armorTrans;
    public boolean[] debrisActive;
    public Figure capFigure;
    public AffineTrans[] capTrans;
    public boolean[] capVisible;
    public Figure enemyLaserModel;
    public AffineTrans[] enemyLaserTransforms;
    public boolean[] coinActive;
    public Figure bootFigure;
    public AffineTrans[] bootTrans;
    public boolean[] bootVisible;
    public Figure backpackFigure;
    public AffineTrans[] backpackTrans;
    public boolean[] backpackVisible;
    public Figure propFigure;
    public AffineTrans[] propTrans;
    public boolean[] orbActive;
    public Figure crateFigure;
    public Figure barrelFigure;
    public Figure crystalFigure;
    public Figure lifeIconModel;
    public Figure bridgeFigure;
    public int[] bridgeTimers;
    public AffineTrans[] bridgeTransforms;
    public boolean[] bridgeActive;
    public Figure pillarFigure;
    public AffineTrans[][] gridTransforms;
    public int gridCols;
    public int gridRows;
    public AffineTrans cameraTransform3;

    // Draws text with the bitmap font: each glyph is a 7x9 cell in the font strip,
    // picked by its position in the character table.
    public final void drawText(Graphics graphics, String s, int i, int j, int k) {
        char ac[] = s.toCharArray();
        if ((k & 1) == 1) {
            i -= (7 * s.length()) / 2;
        }
        if ((k & 2) == 2) {
            j -= 4;
        }
        if ((k & 8) == 8) {
            i -= 7 * s.length();
        }
        for (int l = 0; l < s.length(); l++) {
            // The glyph's position in this table picks its 7 px column in the font strip, so the
            // table order must match the strip image.
            int i1 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:;.,\\-?/@©#'\"!ÑÀÁÂÄÇÈÉÊÌÍÎÒÓÔÖÙÚÛÜß’ ".indexOf(ac[l]);
            // Glyphs starting past the right screen edge are skipped, but x still advances.
            if (i <= 176) {
                // The clip is one 7x9 cell. The strip is shifted left by i1*7 so only the chosen
                // glyph shows through it.
                graphics.setClip(i, j, 7, 9);
                graphics.drawImage(buttonImage, i - (i1 * 7), j, 20);
            }
            i += 7;
        }

        // This restores the full-screen clip. Without it, later drawing would be confined to the
        // last glyph cell.
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Centres the block of 9 px lines on y=110. For example, 3 lines start at 110 - 13 = 97.
     */
    public final void drawLines(Graphics graphics, String as[]) {
        int i = 110 - ((9 * as.length) / 2);
        for (int j = 0; j < as.length; j++) {
            drawText(graphics, as[j], 88, i, 1);
            i += 9;
        }

    }

    public final void drawMessage(Graphics graphics) {
        if (animPhase > 200) {
            drawText(graphics, (new StringBuffer()).append(message).append(" ").toString(), 88, 110, 1);
        } else {
            // Appends the character selected by charIndex, so charIndex must stay within 0..37 of
            // this table. Once animPhase passes 200, a space is drawn in its place.
            drawText(graphics, (new StringBuffer()).append(message).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789. ".charAt(charIndex)).toString(), 88, 110, 1);
        }
    }

    // Types out the title, body lines and footer one character at a time.
    private final void drawDialog(Graphics graphics) {
        if (comboCount4 == 3) {
            if (bodyPages == null) {
                return;
            }
            int i = 50;
            // While the title is still being typed, only the title is drawn.
            if (currentLine == boostTimer && ammoCount < levelName.length()) {
                // Partial text is drawn left-aligned at the x that centres the full string, so the
                // letters don't shift as more appear. The same applies to the body and footer.
                drawText(graphics, levelName.substring(0, ammoCount), 88 - ((7 * levelName.length()) / 2), 50, 20);
                return;
            }
            drawText(graphics, levelName, 88, 50, 1);
            if (backgroundImage2 != null) {
                graphics.drawImage(backgroundImage2, 88 - backgroundImage2.getWidth() / 2, 59, 20);
                // The body starts 2 px below the picture, or 18 px below the title when there is
                // none.
                i = 59 + (backgroundImage2.getHeight() + 2);
            } else {
                i += 18;
            }
            // Fully typed lines run from the page start up to the line before the current one, and
            // never past linesPerPage.
            for (int j = boostTimer; currentLine - 1 > j && j < boostTimer + linesPerPage; j++) {
                drawText(graphics, bodyPages[j], 88, i, 1);
                i += 9;
            }

            if (currentLine > boostTimer && currentLine <= boostTimer + linesPerPage) {
                if (ammoCount <= bodyPages[currentLine - 1].length()) {
                    drawText(graphics, bodyPages[currentLine - 1].substring(0, ammoCount), 88 - (7 * bodyPages[currentLine - 1].length()) / 2, i, 20);
                } else {
                    drawText(graphics, bodyPages[currentLine - 1], 88 - (7 * bodyPages[currentLine - 1].length()) / 2, i, 20);
                }
            }
            // The footer at y=185 appears only for multi-page text. It is typed on the step after
            // the page's last line and drawn whole after that.
            if (pageCount > 1) {
                if (currentLine == boostTimer + linesPerPage + 1) {
                    if (ammoCount <= footer.length()) {
                        drawText(graphics, footer.substring(0, ammoCount), 88 - (7 * footer.length()) / 2, 185, 20);
                        return;
                    } else {
                        drawText(graphics, footer, 88 - (7 * footer.length()) / 2, 185, 20);
                        return;
                    }
                }
                if (currentLine > boostTimer + linesPerPage + 1) {
                    drawText(graphics, footer, 88, 185, 1);
                    return;
                }
            }
        }
    }

    private final void drawBanner(Graphics graphics) {
        AffineTrans affinetrans;
        graphics.drawImage(backgroundImage, 0, 0, 20);
        // The background covers the left half. A mirrored copy at x=88 fills the right half.
        graphics.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(),
                backgroundImage.getHeight(), Sprite.TRANS_MIRROR, 88, 0, 0x14);
        graphics3D.bind(graphics);
        // The try/finally makes sure the Graphics is released even if rendering throws.
        try {
            (affinetrans = new AffineTrans(cameraTransform3)).mul(menuTransform);
            figureLayout.setAffineTrans(affinetrans);
            graphics3D.renderFigure(activeFigure, 0, 0, figureLayout, effect);
            if (comboCount4 != 1) {
                affinetrans.set(cameraTransform3);
                affinetrans.mul(cameraTransform);
                figureLayout.setAffineTrans(affinetrans);
                // Posture frames are 16.16 fixed point, so the frame number is shifted into the
                // integer part.
                heroFigure.setPosture(heroActions, 0, countdown * 0x10000);
                graphics3D.renderFigure(heroFigure, 0, 0, figureLayout, playerEffect);
            }
            graphics3D.flush();
        } finally {
            graphics3D.release(graphics);
        }
    }

    private final void drawHud(Graphics graphics) {

        graphics.drawImage(bannerImage2, 0, hudOffsetY, 20);
        // Scales barWidth so that 50 maps to 54 px.
        int i = (54 * barWidth) / 50;
        graphics.setColor(0xffff00);
        graphics.fillRect(31, hudOffsetY + 6, i, 1);
        drawText(graphics, (new StringBuffer()).append("X").append(comboCount3).toString(), 28, hudOffsetY + 14, 20);
        if (aimZ > 0) {
            if (animFrame2 < 200) {
                // The red bar shrinks as aimZ grows. aimZ 1500 gives 17 - 8 = 9 px, growing
                // leftward from x=145.
                int k = 17 - (17 * aimZ) / 3000;
                graphics.setColor(0xff0000);
                graphics.fillRect(145 - k, hudOffsetY + 6, k, 1);
            }
        } else {
            // The green bar is 17 px at cameraDistance 18000 and 35 px at 27000.
            int j = 17 + ((cameraDistance - 18000) * 36) / 18000;
            graphics.setColor(0xff00);
            graphics.fillRect(145 - j, hudOffsetY + 6, j, 1);
        }
        if (boostActive) {
            graphics.drawImage(bossEnergyBarImage, 0 + gaugeX, hudOffsetY + boostLevel, 20);
            // delayB must be non-zero. delayA equal to delayB gives the full 39 px.
            int l = (39 * delayA) / delayB;
            graphics.setColor(0xff0000);
            graphics.fillRect((0 + gaugeX) + 16, (hudOffsetY + boostLevel) + 6, l, 2);
        }

        graphics.drawImage(badgeImage, 73, hudBaseY, 20);
        // The clip is a 16x16 window, and the frame strip is shifted by aimX*16 to show frame
        // aimX. The next drawText call resets the clip.
        graphics.setClip(152, hudBaseY + 9, 16, 16);
        graphics.drawImage(gaugeFrame, 152 - (aimX * 16), hudBaseY + 9, 20);
        // The sum of highScore and score2 is right-aligned so that it ends at x=146.
        drawText(graphics, (new StringBuffer()).append("").append(highScore + score2).toString(), 146, hudBaseY + 19, 0x18);

        if (!isSpecialScreen() && isInGameState()) {

            drawText(graphics, (new StringBuffer()).append(comboCount2).append("/").append(focusedItem).toString(), 147, hudOffsetY + 14, 0x18);
        }

    }

    private final void paintScene(Graphics graphics) {
        if (flashImage2 != null) {
            // A background narrower than the screen is mirrored into the right half, the same way
            // as in drawBanner.
            if (flashImage2.getWidth() < 176) {
                graphics.drawImage(flashImage2, 0, 0, 20);
                graphics.drawRegion(flashImage2, 0, 0, flashImage2.getWidth(),
                        flashImage2.getHeight(), Sprite.TRANS_MIRROR, 88, 0, 0x14);
            } else {
                graphics.drawImage(flashImage2, 0, 0, 20);
            }
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
        }
        // One transform is reused throughout. Each use first sets it to the camera and then
        // multiplies by the model's local transform.
        AffineTrans affinetrans = new AffineTrans();
        graphics3D.bind(graphics);
        try {
            // gridTransforms is indexed [column][row]. The pillar grid is flushed and released in
            // its own pass before the rest of the scene is rendered.
            if (pillarFigure != null) {
                for (int i = 0; i < gridRows; i++) {
                    for (int i2 = 0; i2 < gridCols; i2++) {
                        affinetrans.set(cameraTransform3);
                        affinetrans.mul(gridTransforms[i2][i]);
                        figureLayout.setAffineTrans(affinetrans);
                        graphics3D.renderFigure(pillarFigure, 0, 0, figureLayout, impactEffect);
                    }

                }
            }
            graphics3D.flush();
        } finally {
            graphics3D.release(graphics);
        }
        graphics3D.bind(graphics);
        try {

            if (bodyVisible) {
                affinetrans.set(cameraTransform3);
                affinetrans.mul(baseTransform);
                figureLayout.setAffineTrans(affinetrans);
                animatedFigure.setPosture(actionTable, 0, aimPitch * 0x10000);
                graphics3D.renderFigure(animatedFigure, 0, 0, figureLayout, impactEffect);

                if (bodyType == 2 || bodyType == 3 || bodyType == 4 || bodyType == 5 || bodyType == 6 || bodyType == 7) {
                    // The accessory reuses the body's layout, so it follows the body's transform.
                    graphics3D.renderFigure(accessoryFigure, 0, 0, figureLayout, deathEffect);
                }

                if (animating) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(dropTransform);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(dropFigure, 0, 0, figureLayout, deathEffect);
                }
            }


            // Objects are taken from the half-open range activePickups..endIndex-1.
            for (int i1 = activePickups; i1 < endIndex; i1++) {
                if (objectActive[i1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(transforms[i1]);
                    figureLayout.setAffineTrans(affinetrans);
                    // Objects without an action table are drawn in their current posture.
                    if (objectActions[i1] != null) {
                        objectFigures[i1].setPosture(objectActions[i1], 0, frameIndex[i1] * 0x10000);
                    }
                    graphics3D.renderFigure(objectFigures[i1], 0, 0, figureLayout, impactEffect);
                }
            }


            // The fixed loop counts here and below must not exceed the lengths of the matching
            // arrays.
            for (int j = 0; j < 1; j++) {
                if (effectActive[j]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(altPartTransforms[j]);
                    figureLayout.setAffineTrans(affinetrans);
                    // effectTimers[j] chooses which figure from altPartFigures is drawn.
                    graphics3D.renderFigure(altPartFigures[effectTimers[j]], 0, 0, figureLayout, deathEffect);
                }
            }


            for (int k = 0; k < 6; k++) {
                if (debrisActive[k]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(armorTrans[k]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(armorFigure, 0, 0, figureLayout, deathEffect);
                }
            }


            for (int l = 0; l < 6; l++) {
                if (coinActive[l]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(enemyLaserTransforms[l]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(enemyLaserModel, 0, 0, figureLayout, deathEffect);
                }
            }

            for (int j1 = 0; j1 < 1; j1++) {
                if (backpackVisible[j1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(backpackTrans[j1]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(backpackFigure, 0, 0, figureLayout, deathEffect);
                }
            }

            for (int k1 = 0; k1 < 6; k1++) {
                if (bootVisible[k1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(bootTrans[k1]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(bootFigure, 0, 0, figureLayout, impactEffect);
                }
            }

            for (int l1 = 0; l1 < 3; l1++) {
                if (orbActive[l1]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(propTrans[l1]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(propFigure, 0, 0, figureLayout, impactEffect);
                }
            }

            for (int i2 = 0; i2 < 1; i2++) {
                if (capVisible[i2]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(capTrans[i2]);
                    figureLayout.setAffineTrans(affinetrans);
                    graphics3D.renderFigure(capFigure, 0, 0, figureLayout, impactEffect);
                }
            }

            for (int j2 = 0; j2 < 2; j2++) {
                if (bridgeActive[j2]) {
                    affinetrans.set(cameraTransform3);
                    affinetrans.mul(bridgeTransforms[j2]);
                    figureLayout.setAffineTrans(affinetrans);
                    // The value picks the model. Values outside 0..4 draw nothing.
                    switch (bridgeTimers[j2]) {
                        case 0:
                            graphics3D.renderFigure(crateFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 1:
                            graphics3D.renderFigure(barrelFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 2:
                            graphics3D.renderFigure(crystalFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 3:
                            graphics3D.renderFigure(bridgeFigure, 0, 0, figureLayout, deathEffect);
                            break;

                        case 4:
                            graphics3D.renderFigure(lifeIconModel, 0, 0, figureLayout, deathEffect);
                            break;
                    }
                }
            }
            // The hero is rendered last and is skipped when comboCount4 is 1.
            if (comboCount4 != 1) {
                affinetrans.set(cameraTransform3);
                affinetrans.mul(cameraTransform);
                figureLayout.setAffineTrans(affinetrans);
                heroFigure.setPosture(heroActions, 0, countdown * 0x10000);
                graphics3D.renderFigure(heroFigure, 0, 0, figureLayout, playerEffect);
            }
            graphics3D.flush();
        } finally {
            graphics3D.release(graphics);
        }
        // The overlay is drawn centred on the screen, over the 3D scene.
        if (activeImage != null) {
            graphics.drawImage(activeImage, 88 - activeImage.getWidth() / 2, 110 - activeImage.getHeight() / 2, 20);
        }

        if (comboCount4 == 3 && bodyPages != null) {
            drawDialog(graphics);
        }
        // The HUD is left out on screens 9 and 23.
        if (screenId != 9 && screenId != 23) {
            drawHud(graphics);
        }

    }
}
