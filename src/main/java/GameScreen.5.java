import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameCanvas-based game screen: player, shots, rings and scenery updates.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public int gameMode;
    public volatile boolean running;
    public Hashtable resources;
    public int campaignLevel;
    public boolean paused;
    public int screenWidth;
    public int screenHeight;
    public int frameTime;
    public int lastTime;
    public int cameraAngle;
    public int score;
    public int highScore;
    public int stageNumber;
    public int lives;
    public int menuIndex;
    public int keyState;
    public int lastKey;
    public int elapsedTime;
    public int countdown;
    /**
     * Counts rings that left the range while orbVisible was still set. Three of these end the
     * phase.
     */
    public int cameraZ;
    /**
     * Holds the x of the last spawned ring. The next ring is placed within about 4096 of it.
     */
    public int cameraYaw;
    public int cameraPitch;
    public int phase;
    public GameRandom random;
    public int bodyType;
    /**
     * Milliseconds carried over toward the next animation frame. The remainder is kept so that
     * frame timing does not drift.
     */
    public int aimAngle;
    /**
     * Used as the current animation frame index: each bodyType plays its own range of frames, for
     * example 1..18 for type 0 and 21..23 for type 3.
     */
    public int aimPitch;
    public AffineTrans baseTransform;
    public AffineTrans cameraTransform2;
    /**
     * Forward scroll speed in units per second. The scenery, ground and rings each move by -(d *
     * cameraDistance) / 1000 per update, so setting it to 0 stops the world.
     */
    public int cameraDistance;
    /**
     * Vertical step added to playerPos.y once per call, not scaled by d, within ±750.
     */
    public int aimX;
    /**
     * Sideways step added to playerPos.x once per call, not scaled by d. It builds up at 2250
     * units per second and stays within ±750.
     */
    public int aimY;
    public boolean bodyVisible;
    public Vector3D playerPos;
    public Vector3D cameraPosition;
    public int barWidth;
    public int weaponLevel;
    public int shotTimer;
    public int aimZ;
    public Vector3D[] objectPositions;
    public boolean[] objectActive;
    public AffineTrans[] altPartTransforms;
    public Vector3D[] altPartPositions;
    public int[] effectTimers;
    public int[] effectFrames;
    public boolean[] effectActive;
    public AffineTrans[] capTrans;
    public Vector3D[] homingPositions;
    public Vector3D[] homingDirections;
    public boolean[] capVisible;
    public int[] homingTargets;
    public AffineTrans[] bootTrans;
    public Vector3D[] minePositions;
    public boolean[] bootVisible;
    public AffineTrans[] backpackTrans;
    public Vector3D[] bulletPositions;
    public Vector3D[] bulletVelocities;
    public boolean[] backpackVisible;
    public AffineTrans[] propTrans;
    public Vector3D[] orbPositions;
    public int[] orbOffsetX;
    public int[] orbOffsetY;
    public boolean[] orbActive;
    public boolean[] orbVisible;
    public AffineTrans[] bridgeTransforms;
    public Vector3D[] bridgePositions;
    public boolean[] bridgeActive;
    public Figure pillarFigure;
    public Vector3D gridOrigin;
    public AffineTrans[][] gridTransforms;
    public int gridHeadX;
    public int gridCols;
    public int gridRows;
    public int gridSpacing;
    public int dpadDirection;
    public int dpadHold;
    public int actionKey;

    /*
     * Fires the player's shots when the fire key is pressed and the cooldown
     * has passed; the spread depends on the weapon level.
     */
    private final void spawnBonusItems(int dt) {
        shotTimer += dt;
        // A press that comes early stays in actionKey and fires as soon as the 200 ms cooldown has
        // passed. Clearing it makes one press fire only once.
        if (actionKey == 7 && shotTimer > 200) {
            shotTimer = 0;
            actionKey = 0;
            switch (weaponLevel) {
            case 1:
            {
                // Side shot directions follow the current tilt, because they pass through the same
                // transform as the body.
                Vector3D v1 = cameraTransform2.transform(StageConfig.vectorRight);
                Vector3D v2 = cameraTransform2.transform(StageConfig.vectorLeft);
                spawnDebris(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), v1);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), v2);
                return;
            }
                
            // Level 0 fires two parallel shots 384 either side of the body. The other levels add a
            // centre shot and angle the side shots.
            case 0:
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                return;

            case 2:
            {
                Vector3D v1 = cameraTransform2.transform(StageConfig.vectorRight);
                Vector3D v2 = cameraTransform2.transform(StageConfig.vectorLeft);
                spawnDebris(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), v1);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), v2);
                spawnPlayerShot(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                
                return;
            }
            case 3:
            {
                Vector3D v1 = cameraTransform2.transform(StageConfig.vectorRight);
                Vector3D v2 = cameraTransform2.transform(StageConfig.vectorLeft);
                spawnDebris(playerPos.getX(), playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                spawnDebris(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), v1);
                spawnDebris(playerPos.getX() - 384, playerPos.getY() + 256,
                        playerPos.getZ(), v2);
                spawnHomingShot(playerPos.getX() + 384, playerPos.getY() + 256,
                        playerPos.getZ(), cameraPosition);
                break;
            }

            // Any other weapon level fires nothing, but the cooldown and key have already been
            // reset.
            default:
                break;
            }
        }
    }

    /*
     * Picks the body animation for the current phase and input, then
     * advances its frame.
     */
    private final void updateAnimState(int ddd) {
        switch (phase) {
        case 0:
        case 5:
        case 6:
        case 19:
        case 21:
            if (campaignLevel != 1 && campaignLevel != 2 && phase != 21 && phase != 19) {
                bodyType = 0;
                break;
            }
            bodyType = 2;
            break;
        	
        case 1:
        case 18:
            // Type 7 locks out input until its animation, handled below, reaches frame 70.
            if (bodyType != 7) {
                // On the ground at cruising speed, outside campaign levels 1 and 2 and not in
                // phase 18, use the running body.
                if (playerPos.y <= 1112 && cameraDistance == 18000 && campaignLevel != 1 && campaignLevel != 2 && phase != 18) {
                    bodyType = 0;
                    break;
                }
                if (playerPos.y <= 1112 && cameraDistance == 18000 && campaignLevel != 1 && campaignLevel != 2 && phase != 18) {
                    bodyType = 2;
                    break;
                }
                // A press starts the side animation from its first frame only once, not on every
                // call while held.
                if (dpadDirection == 3 && playerPos.x < 9400 && bodyType != 3) {
                    bodyType = 3;
                    aimPitch = 21;
                }
                if (dpadDirection == 4 && playerPos.x > -9400 && bodyType != 5) {
                    bodyType = 5;
                    aimPitch = 38;
                }
                // On release, play the matching return animation. Leave type 4 or 6 alone while it
                // is still running.
                if (dpadDirection == 0) {
                    if (bodyType == 3) {
                        bodyType = 4;
                        aimPitch = 24;
                        break;
                    }
                    if (bodyType == 5) {
                        bodyType = 6;
                        aimPitch = 43;
                        break;
                    }
                    if (bodyType != 4 && bodyType != 6) {
                        bodyType = 2;
                    }
                }
            }
            break;
        	
        case 2:
            if (bodyType != 8) {
                bodyType = 8;
                aimPitch = 71;
            }
            break;
    		
        default:
            break;
        }

        // milliseconds per animation frame
        int reset = 30;
        // While aimZ runs down, frames last 80 ms instead of 30, so the animation plays slower.
        if (aimZ > 0) {
            reset = 80;
        }
        switch (bodyType) {
        case 0:
            aimAngle += ddd;
            if (aimAngle > reset) {
                // Advance by whole frames and keep the remainder. With reset 30, aimAngle 25 plus
                // ddd 40 gives 65: two frames are added and 5 ms is carried.
                aimPitch += aimAngle / reset;
                if (aimPitch >= 19) {
                    aimPitch = 1;
                }
                aimAngle -= (aimAngle / reset) * reset;
                return;
            }
            break;
        case 2:
            aimPitch = 21;
            aimAngle = 0;
            return;
        case 3:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 23) {
                    aimPitch = 23;
                    return;
                }
            }
            break;
        // Return animation: after frame 37 it drops back to idle type 2 at frame 21.
        case 4:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 37) {
                    bodyType = 2;
                    aimPitch = 21;
                    return;
                }
            }
            break;
        case 5:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 42) {
                    aimPitch = 42;
                    return;
                }
            }
            break;
        case 6:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 56) {
                    bodyType = 2;
                    aimPitch = 21;
                    return;
                }
            }
            break;
        case 7:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 70) {
                    if (playerPos.y <= 1112 && cameraDistance == 18000 && campaignLevel != 1 && campaignLevel != 2) {
                        bodyType = 0;
                        aimPitch = 1;
                        return;
                    }
                    bodyType = 2;
                    aimPitch = 21;
                    return;
                }
            }
            break;
        case 8:
            aimAngle += ddd;
            if (aimAngle > reset) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 116) {
                    aimPitch = 116;
                    return;
                }
            }
            break;
        // Types 9 to 12 form a loop. Hold frame 117 for 10000 ms, play up to 129, hold 200 ms,
        // play back down to 117, then repeat.
        case 9:
            aimPitch = 117;
            aimAngle += ddd;
            if (aimAngle > 10000) {
                aimAngle -= (aimAngle / reset) * reset;
                bodyType = 10;
                aimPitch = 117;
                return;
            }
            break;
        case 10:
            aimAngle += ddd;
            // This threshold is fixed at 30 while the step uses reset. With reset 80, aimAngle /
            // reset stays 0 until aimAngle reaches 80.
            if (aimAngle > 30) {
                aimPitch += aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch >= 129) {
                    bodyType = 11;
                    aimPitch = 129;
                    return;
                }
            }
            break;
        case 11:
            aimPitch = 129;
            aimAngle += ddd;
            if (aimAngle > 200) {
                aimAngle -= (aimAngle / reset) * reset;
                bodyType = 12;
                aimPitch = 129;
                return;
            }
            break;
        case 12:
            aimAngle += ddd;
            if (aimAngle > 30) {
                aimPitch -= aimAngle / reset;
                aimAngle -= (aimAngle / reset) * reset;
                if (aimPitch <= 117) {
                    bodyType = 9;
                    aimPitch = 117;
                }
            }
            break;
        default:
            break;
        }
    }
    
    /*
     * Moves the player for the current phase and rebuilds its transform.
     */
    private final void updatePlayerTransform(int d) {
        int deltaZ = 0;
        int deltaY = 0;

        // Runs first so that the bodyType checks below see this frame's animation state.
        updateAnimState(d);

        switch (phase) {
        case -1:
        case 7:
            cameraAngle += 64;
            // Spins by a fixed 64 per call regardless of d, and wraps back to 0 after 4096.
            if (cameraAngle > 4096) {
                cameraAngle = 0;
            }
            cameraTransform2.setIdentity();
            cameraTransform2.setRotation(new Vector3D(0, 4096, 0), cameraAngle);
            baseTransform.setIdentity();
            baseTransform.m03 = 0;
            baseTransform.m13 = -550;
            baseTransform.m23 = 1700;
            baseTransform.mul(cameraTransform2);
            return;

        case 0:
        case 6:
        case 19:
            // Speed is given per second and scaled by the elapsed milliseconds. At d = 50, 11800 /
            // s gives 590 units.
            deltaZ = -(d * 11800) / 1000;
            playerPos.z += deltaZ;
            if (playerPos.getZ() < 2688) {
                playerPos.setZ(2688);
            }

            baseTransform.setIdentity();
            baseTransform.m03 = playerPos.getX();
            baseTransform.m13 = playerPos.getY();
            baseTransform.m23 = playerPos.getZ();
            return;

        case 1:
        case 18:
        {
            int pitch = 0;
            int roll = 0;
            // The phase switches to 2 at once, but the rest of this branch still runs for the
            // current frame.
            if (barWidth <= 0) {
                phase = 2;
                stopMusic(1);
                playMusic(2);
                vibrate2();
            }

            // slow down to cruising speed
            if (cameraDistance > 18000) {
                // Decays at 2000 per second until it settles at 18000.
                cameraDistance -= d * 2000 / 1000;
            } else {
                cameraDistance = 18000;
            }

            if (bodyType != 7) {
                if (dpadDirection == 3 && playerPos.x < 9400) {
                    pitch = 200;
                    // Starting from the running body, sideways speed jumps straight to 300 instead
                    // of building up from 0.
                    if (bodyType == 0) {
                        aimY = 300;
                    } else {
                        aimY += 2250 * d / 1000;
                    }
                    if (aimY > 750) {
                        aimY = 750;
                    }
                } else if (dpadDirection == 4 && playerPos.x > -9400) {
                    pitch = -200;
                    if (bodyType == 0) {
                        aimY = -300;
                    } else {
                        aimY -= 2250 * d / 1000;
                    }
                    if (aimY < -750) {
                        aimY = -750;
                    }
                } else if (dpadDirection == 0) {
                    // Eases back toward 0 on release and never overshoots past it.
                    if (aimY > 0) {
                        aimY -= 2250 * d / 1000;
                        if (aimY < 0) {
                            aimY = 0;
                        }
                    } else if (aimY < 0) {
                        aimY += 2250 * d / 1000;
                        if (aimY > 0) {
                            aimY = 0;
                        }
                    } else {
                        aimY = 0;
                    }
                }

                // Downward movement is allowed only above the floor at 1112. Upward movement is
                // allowed only below the ceiling at 14000.
                if (dpadHold == 6 && playerPos.y > 1112) {
                    roll = 150;
                    aimX -= 2250 * d / 1000;
                    if (aimX < -750) {
                        aimX = -750;
                    }
                } else if (dpadHold == 5 && playerPos.y < 14000) {
                    roll = -150;
                    aimX += 2250 * d / 1000;
                    if (aimX > 750) {
                        aimX = 750;
                    }
                } else if (dpadHold == 0) {
                    if (aimX > 0) {
                        aimX -= 2250 * d / 1000;
                        if (aimX < 0) {
                            aimX = 0;
                        }
                    } else if (aimX < 0) {
                        aimX += 2250 * d / 1000;
                        if (aimX > 0) {
                            aimX = 0;
                        }
                    } else {
                        aimX = 0;
                    }
                }
            }

            // Each call while aimZ is positive halves both steps again, so movement fades quickly.
            if (aimZ > 0) {
                // reduced movement while aimZ runs down
                aimZ -= d;
                aimY /= 2;
                aimX /= 2;
            }

            // Forward vector with 4096 as fixed-point one. It is tilted by the same yaw and roll
            // as the body and then used as the shot direction.
            cameraPosition.set(0, 0, 4096);
            cameraTransform2.setIdentity();
            if (pitch != 0) {
                cameraTransform2.rotationY(pitch);
            }
            if (roll != 0) {
                // Yaw is applied first and roll after it. Changing this order changes the combined
                // tilt.
                AffineTrans t = new AffineTrans();
                t.rotationX(roll);
                cameraTransform2.mul(t);
            }
            cameraPosition = cameraTransform2.transform(cameraPosition);

            baseTransform.setIdentity();

            // move and clamp to the playfield borders
            if (aimY != 0 || aimX != 0) {
                if (aimY != 0) {
                    playerPos.x += aimY;
                }
                if (playerPos.x >= 9400) {
                    playerPos.x = 9400;
                }
                if (playerPos.x <= -9400) {
                    playerPos.x = -9400;
                }

                if (aimX != 0) {
                    playerPos.y += aimX;
                }
                if (playerPos.y <= 1112) {
                    playerPos.y = 1112;
                }
                if (playerPos.y >= 14000) {
                    playerPos.y = 14000;
                }
            }

            baseTransform.m03 = playerPos.getX();
            baseTransform.m13 = playerPos.getY();
            baseTransform.m23 = playerPos.getZ();

            // Translation comes first, then the tilt, so the model rotates in place at playerPos.
            baseTransform.mul(cameraTransform2);

            // Fired last so that shots use this frame's position and tilted cameraPosition.
            spawnBonusItems(d);
            return;
        }

        case 2:
            if (bodyVisible) {
                deltaY = -(d * 11800) / 1000;
                playerPos.y += deltaY;
                // Outside campaign levels 1 and 2, the fall stops on the floor and the scroll
                // halts. The transform is not rebuilt on that call.
                if (campaignLevel != 1 && campaignLevel != 2 && playerPos.getY() < 1112) {
                    cameraDistance = 0;
                    playerPos.y = 1112;
                    return;
                }
                if (campaignLevel != 1 && campaignLevel != 2 || playerPos.getY() >= 1112) {
                    deltaZ = d * 11800 / 1000;
                    playerPos.z += deltaZ;

                    spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ());

                    baseTransform.setIdentity();
                    baseTransform.m03 = playerPos.getX();
                    baseTransform.m13 = playerPos.getY();
                    baseTransform.m23 = playerPos.getZ();
                    break;
                }
                // Levels 1 and 2 only: a last explosion behind the player once the body drops
                // below 1112, after which the body is hidden.
                spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ() - 600);
                cameraDistance = 0;
                playerPos.y = 1112;
                bodyVisible = false;
                return;
            }
            break;

        case 5:
            baseTransform.setIdentity();
            baseTransform.m03 = playerPos.getX();
            baseTransform.m13 = playerPos.getY();
            baseTransform.m23 = playerPos.getZ();
            return;

        default:
            break;
        }
    }

    /*
     * Scrolls the ground grid towards the player and wraps it around.
     */
    private final void updateGroundTiles(int d) {
        if (pillarFigure != null) {
            int dx = -(d * cameraDistance) / 1000; // move towards player
            gridOrigin.z += dx;
            gridHeadX += dx;
            // Once the grid has scrolled more than one spacing, it jumps back to z 1024 so that
            // the tiles seem to repeat endlessly.
            if ((-gridHeadX) > gridSpacing) { // repeat
                gridHeadX = 0;
                gridOrigin.z = 1024;
            }
            for (int z = 0; z < gridRows; z++) {
                for (int x = 0; x < gridCols; x++) {
                    // Indexed [column][row], so the array must be at least gridCols by gridRows.
                    gridTransforms[x][z].setIdentity();
                    gridTransforms[x][z].m03 = gridOrigin.getX() + x * gridSpacing;
                    gridTransforms[x][z].m13 = gridOrigin.getY();
                    gridTransforms[x][z].m23 = gridOrigin.getZ() + z * gridSpacing;
                }
            }
        }
    }

    /*
     * Moves and spins the active rings.
     */
    private final void updateRings(int d) {
        for (int jj = 0; jj < 3; jj++) {
            // Rings live only while 0 < z < 32768. Outside that range, the slot is freed.
            if (orbActive[jj] && orbPositions[jj].getZ() > 0 && orbPositions[jj].getZ() < 32768) {
                // Spin rate is orbOffsetY angle units per second, wrapping at 4096.
                orbOffsetX[jj] += d * orbOffsetY[jj] / 1000;
                if (orbOffsetX[jj] >= 4096) {
                    orbOffsetX[jj] = 0;
                }

                int dx = -(d * cameraDistance) / 1000;
                orbPositions[jj].z += dx;

                propTrans[jj].m03 = orbPositions[jj].getX();
                propTrans[jj].m13 = orbPositions[jj].getY();
                propTrans[jj].m23 = orbPositions[jj].getZ();

                AffineTrans k;
                (k = new AffineTrans()).setIdentity();
                k.rotationZ(orbOffsetX[jj]);
                propTrans[jj].mul(k);
            } else {
                orbActive[jj] = false;
            }
        }
    }

    /*
     * Spawns a new ring every second near the previous one, moves the
     * active rings and counts the missed ones; three misses end the phase.
     */
    private final void updateRingsAndRespawn(int d) {
        countdown += d;

        // The countdown restarts at 0, so any overshoot past 1000 ms is dropped and the interval
        // is slightly more than a second.
        if (countdown > 1000) {
            // A random walk from the previous ring, clamped to x ±14400 and y 6112..9000.
            int x = cameraYaw - 4096 + random.nextInt(8192);
            int y = cameraPitch - 4096 + random.nextInt(8192);

            if (x < -14400) {
                x = -14400;
            }
            if (x > 14400) {
                x = 14400;
            }
            if (y < 6112) {
                y = 6112;
            }
            if (y > 9000) {
                y = 9000;
            }

            cameraYaw = x;
            cameraPitch = y;
            // Spawned at 32767, just inside the far limit of 32768 used by the ring checks.
            spawnParticle(x, y, 32767);

            countdown = 0;
        }

        for (int jj = 0; jj < 3; jj++) {
            if (orbActive[jj] && orbPositions[jj].getZ() > 0 && orbPositions[jj].getZ() < 32768) {
                orbOffsetX[jj] += d * orbOffsetY[jj] / 1000;
                if (orbOffsetX[jj] >= 4096) {
                    orbOffsetX[jj] = 0;
                }

                int dy = -(d * cameraDistance) / 1000;
                orbPositions[jj].z += dy;
                propTrans[jj].m03 = orbPositions[jj].getX();
                propTrans[jj].m13 = orbPositions[jj].getY();
                propTrans[jj].m23 = orbPositions[jj].getZ();

                AffineTrans k;
                (k = new AffineTrans()).setIdentity();
                k.rotationZ(orbOffsetX[jj]);
                propTrans[jj].mul(k);
            } else {
                orbActive[jj] = false;
                if (orbVisible[jj]) {
                    cameraZ++;
                    orbVisible[jj] = false;
                }
            }
        }

        if (cameraZ >= 3) {
            phase = 22;
        }
    }

    private final void updateWings(int d) {
        for (int i = 0; i < 6; i++) {
            if (bootVisible[i] && minePositions[i].getZ() > 0 && minePositions[i].getZ() < 32768) {
                int dx = -(d * cameraDistance) / 1000;
                minePositions[i].z += dx;

                bootTrans[i].m03 = minePositions[i].getX();
                bootTrans[i].m13 = minePositions[i].getY();
                bootTrans[i].m23 = minePositions[i].getZ();
            } else {
                bootVisible[i] = false;
            }
        }
    }

    private final void updateCoins(int d) {
        for (int i = 0; i < 2; i++) {
            if (bridgeActive[i] && bridgePositions[i].getZ() > 0 && bridgePositions[i].getZ() < 32768) {
                // Moves at a fixed 8000 per second, independent of cameraDistance, so it keeps
                // moving even when the scroll has stopped.
                int dx = -(d * 8000) / 1000; // move towards player
                bridgePositions[i].z += dx;

                bridgeTransforms[i].m03 = bridgePositions[i].getX();
                bridgeTransforms[i].m13 = bridgePositions[i].getY();
                bridgeTransforms[i].m23 = bridgePositions[i].getZ();
            } else {
                bridgeActive[i] = false;
            }
        }
    }

    /*
     * Advances the effect animation and moves the effect with the scenery.
     */
    private final void updateSparks(int d) {
        for (int i = 0; i < 1; i++) {
            if (effectActive[i] && altPartPositions[i].getZ() > 0 && altPartPositions[i].getZ() < 32768) {
                effectFrames[i] += d;
                // Once past 49 ms, frames is not reset, so the count goes up on every call. The
                // effect ends about 50 ms plus ten calls after it starts.
                if (effectFrames[i] > 49) {
                    effectTimers[i]++;
                    if (effectTimers[i] >= 10) {
                        effectActive[i] = false;
                        effectFrames[i] = 0;
                        effectTimers[i] = 0;
                    }
                }

                altPartTransforms[i].setIdentity();

                int dx = -(d * cameraDistance) / 1000;
                altPartPositions[i].z += dx;

                altPartTransforms[i].m03 = altPartPositions[i].getX();
                altPartTransforms[i].m13 = altPartPositions[i].getY();
                altPartTransforms[i].m23 = altPartPositions[i].getZ();
            } else {
                effectActive[i] = false;
                effectFrames[i] = 0;
                effectTimers[i] = 0;
            }
        }
    }

    private final void updateHomingMissiles(int d) {
        for (int i = 0; i < 1; i++) {
            if (capVisible[i] && homingPositions[i].getZ() > 0 && homingPositions[i].getZ() < 32768) {

                // no target: fly straight along the stored direction
                if (homingTargets[i] == -1) {
                    capTrans[i].setIdentity();
                    int step = (d * 13800) / 1000;
                    // Direction components use 4096 as fixed-point one. At d = 50 the step is 690,
                    // and a component of 2048 moves 345.
                    homingPositions[i].x += step * homingDirections[i].getX() / 4096;
                    homingPositions[i].y += step * homingDirections[i].getY() / 4096;
                    homingPositions[i].z += step * homingDirections[i].getZ() / 4096;

                    capTrans[i].m03 = homingPositions[i].getX();
                    capTrans[i].m13 = homingPositions[i].getY();
                    capTrans[i].m23 = homingPositions[i].getZ();
                } else if (objectActive[homingTargets[i]]) {
                    Vector3D heading = new Vector3D(
                            (objectPositions[homingTargets[i]].getX() - homingPositions[i].getX()),
                            (objectPositions[homingTargets[i]].getY() - homingPositions[i].getY()),
                            (objectPositions[homingTargets[i]].getZ() - homingPositions[i].getZ()));
                    heading.unit();

                    // build an orientation facing the target
                    Vector3D up = new Vector3D(0, 4096, 0);
                    // The basis columns are left, up and heading, so the model's z axis points at
                    // the target.
                    Vector3D left = Vector3D.outerProduct(up, heading);
                    left.unit();

                    up = Vector3D.outerProduct(heading, left);
                    up.unit();

                    AffineTrans t = new AffineTrans();
                    t.setIdentity();
                    t.m00 = left.getX();
                    t.m10 = left.getY();
                    t.m20 = left.getZ();
                    t.m01 = up.getX();
                    t.m11 = up.getY();
                    t.m21 = up.getZ();
                    t.m02 = heading.getX();
                    t.m12 = heading.getY();
                    t.m22 = heading.getZ();

                    capTrans[i].setIdentity();
                    // Multiply before dividing to keep precision. A heading component of 4096 at d
                    // = 50 gives 13800 * 50 / 1000 = 690.
                    homingPositions[i].x += heading.x * 13800 / 4096 * d / 1000;
                    homingPositions[i].y += heading.y * 13800 / 4096 * d / 1000;
                    homingPositions[i].z += heading.z * 13800 / 4096 * d / 1000;
                    capTrans[i].m03 = homingPositions[i].getX();
                    capTrans[i].m13 = homingPositions[i].getY();
                    capTrans[i].m23 = homingPositions[i].getZ();
                    capTrans[i].mul(t);
                } else {
                    // target gone: explode
                    spawnExplosion(homingPositions[i].x, homingPositions[i].y, homingPositions[i].z);

                    // The target index is kept here. The next call takes the else branch below and
                    // resets it to -1.
                    capVisible[i] = false;
                }
            } else {
                capVisible[i] = false;
                homingTargets[i] = -1;
            }
        }
    }

    private final void updateRocks(int d) {
        for (int i = 0; i < 1; i++) {
            if (backpackVisible[i] && bulletPositions[i].getZ() > 0 && bulletPositions[i].getZ() < 32768) {
                backpackTrans[i].setIdentity();
                // Moves in a straight line at 11800 per second along a fixed-point unit velocity.
                int step = (d * 11800) / 1000;
                bulletPositions[i].x += step * bulletVelocities[i].getX() / 4096;
                bulletPositions[i].y += step * bulletVelocities[i].getY() / 4096;
                bulletPositions[i].z += step * bulletVelocities[i].getZ() / 4096;

                backpackTrans[i].m03 = bulletPositions[i].getX();
                backpackTrans[i].m13 = bulletPositions[i].getY();
                backpackTrans[i].m23 = bulletPositions[i].getZ();
            } else {
                backpackVisible[i] = false;
            }
        }
    }
}
