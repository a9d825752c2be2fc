import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Tela do jogo em Micro3D: colisoes do jogador com itens, armadilhas e objetos,
 * tiros contra objetos, camera e rotacao do bonus.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public int stage;
	public Hashtable resources;
	public int comboCount3;
	public boolean paused;
	public int counter;
	public int bufferCount;
	public int hitCount;
	public int bgX;
	public int bgY;
	public int energy;
	public int charIndex;
	public int ammo2;
	public Image cursorImage;
	public Image jumpImage;
	public Image arrowImage;
	public Image boostImage;
	public Image barImage;
	public Image activeImage;
	public int animFrame;
	public boolean cheatToggled;
	public int cameraMode;
	public RandomSource random;
	public int score;
	public int comboCount2;
	public int bodyType;
	public int aimPitch;
	public AffineTrans baseTransform;
	public int cameraDistance;
	public Vector3D playerPos;
	public int barWidth;
	public int aimX;
	public int aimZ;
	public int score2;
	public AffineTrans dropTransform;
	public int dropTimer;
	public boolean animating;
	public int angleX;
	public int angleY;
	public int angleZ;
	public int activePickups;
	public int endIndex;
	public int[] objectTypes;
	public int[] objectRadii;
	public int[] objectHeights;
	public int[] frameIndex;
	public int[] states;
	public int[] health;
	public Vector3D[] objectPositions;
	public boolean[] objectActive;
	public boolean[] active;
	public int[] objectDelays;
	public Vector3D[] debrisPositions;
	public boolean[] debrisActive;
	public Vector3D[] coinPositions;
	public boolean[] coinActive;
	public Vector3D[] minePositions;
	public boolean[] bootVisible;
	public Vector3D[] bulletPositions;
	public boolean[] backpackVisible;
	public Vector3D[] orbPositions;
	public int[] orbOffsetX;
	public int[] orbOffsetY;
	public boolean[] orbActive;
	public boolean[] orbVisible;
	public int[] bridgeTimers;
	public Vector3D[] bridgePositions;
	public boolean[] bridgeActive;
	public int bridgeStep;
	public Vector3D cameraPosition2;
	public AffineTrans cameraTransform3;
	public Vector3D axisX;
	public Vector3D axisY;
	public Vector3D axisZ;

	/**
	 * Coleta as orbes proximas do jogador.
	 * @param dt tempo decorrido em ms.
	 */
	private final void collectOrbs(int dt) {
		for (int i = 0; i < 3; i++) {
			int dist;
			// The orb pickup radius is 3100, wider than the 2100 used for items and traps and the
			// 1600 used for power and enemy shots.
			if (orbActive[i] && orbVisible[i]
					&& (dist = Util3D.sqrt((playerPos.getX() - orbPositions[i].getX())
							* (playerPos.getX() - orbPositions[i].getX())
							+ (playerPos.getY() - orbPositions[i].getY())
							* (playerPos.getY() - orbPositions[i].getY())
							+ (playerPos.getZ() - orbPositions[i].getZ())
							* (playerPos.getZ() - orbPositions[i].getZ()))) < 3100) {
				// A pickup resets cameraDistance to 36000, while damage shrinks it toward 18000.
				cameraDistance = 36000;

				orbVisible[i] = false;
				// Offsets return to 0 so a reshown orb starts from its base position.
				orbOffsetX[i] = 0;
				orbOffsetY[i] = 0;
				score2 += 200;
				bridgeStep += 200;
			}
		}
	}

	/**
	 * Verifica se o jogador encostou em uma mina.
	 * @param dt tempo decorrido em ms.
	 */
	private final void hitTraps(int dt) {
		// Fixed loop bounds require at least 6 mines, 6 shots of each kind, 3 orbs, 2 items and 1
		// power slot in the arrays.
		for (int i = 0; i < 6; i++) {
			int dist;
			if (bootVisible[i] && (dist = Util3D.sqrt((playerPos.getX() - minePositions[i].getX())
					* (playerPos.getX() - minePositions[i].getX())
					+ (playerPos.getY() - minePositions[i].getY())
					* (playerPos.getY() - minePositions[i].getY())
					+ (playerPos.getZ() - minePositions[i].getZ())
					* (playerPos.getZ() - minePositions[i].getZ()))) < 2100) {
				if (cameraDistance > 18000) {
					cameraDistance -= (dt * 6000) / 1000;
				} else {
					cameraDistance = 18000;
				}

				bootVisible[i] = false;

				// The explosion is placed 600 in front of the player in -z, not at the trap.
				spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ() - 600);

				reduceHealth(15);
			}
		}
	}

	/**
	 * Coleta os itens proximos do jogador e aplica o efeito de cada tipo.
	 * @param dt tempo decorrido em ms.
	 */
	private final void collectItems(int dt) {
		for (int i = 0; i < 2; i++) {
			int dist;
			if (bridgeActive[i]
					&& (dist = Util3D.sqrt((playerPos.getX() - bridgePositions[i].getX())
							* (playerPos.getX() - bridgePositions[i].getX())
							+ (playerPos.getY() - bridgePositions[i].getY())
							* (playerPos.getY() - bridgePositions[i].getY())
							+ (playerPos.getZ() - bridgePositions[i].getZ())
							* (playerPos.getZ() - bridgePositions[i].getZ()))) < 2100) {
				bridgeActive[i] = false;

				// bridgeTimers[i] selects the effect. Values outside 0..4 only deactivate the
				// item.
				switch (bridgeTimers[i]) {
					case 0:
						aimX = 1;

						activeImage = cursorImage;
						// animFrame 0 restarts the pickup banner for the new image.
						animFrame = 0;
						break;
					case 1:
						aimX = 2;

						activeImage = jumpImage;
						animFrame = 0;
						break;
					case 2:
						aimX = 3;

						activeImage = arrowImage;
						animFrame = 0;
						break;
					case 3:
						// recupera a barra, limitada a 50
						barWidth += 15;
						if (barWidth > 50) {
							barWidth = 50;
						}
						activeImage = boostImage;
						animFrame = 0;
						break;
					case 4:
						comboCount3++;

						activeImage = barImage;
						animFrame = 0;
						break;
				}
			}
		}
	}

	/**
	 * Coleta o item de energia proximo do jogador.
	 * @param dt tempo decorrido em ms.
	 */
	private final void collectPower(int dt) {
		for (int i = 0; i < 1; i++) {
			int dist;

			if (backpackVisible[i]
					&& (dist = Util3D.sqrt((playerPos.getX() - bulletPositions[i].getX())
							* (playerPos.getX() - bulletPositions[i].getX())
							+ (playerPos.getY() - bulletPositions[i].getY())
							* (playerPos.getY() - bulletPositions[i].getY())
							+ (playerPos.getZ() - bulletPositions[i].getZ())
							* (playerPos.getZ() - bulletPositions[i].getZ()))) < 1600) {
				backpackVisible[i] = false;
				// The 3000 is granted only when aimZ has run out. Picking this up while aimZ is
				// still positive does not refresh it.
				if (aimZ <= 0) {
					aimZ = 3000;
				}
			}
		}
	}

	/**
	 * Testa os tiros contra os objetos ativos e os tiros inimigos contra o jogador.
	 * @param dt tempo decorrido em ms.
	 */
	private final void checkCollisions(int dt) {
		// balas colidindo com objetos
		for (int b = 0; b < 6; b++) {
			if (debrisActive[b]) {
				// The inner loop does not recheck debrisActive[b], so one shot that overlaps
				// several objects in the same pass can hit each of them. Only objects with indices
				// from activePickups up to, but not including, endIndex are tested.
				for (int i = activePickups; i < endIndex; i++) {
					if (objectActive[i]) {
						// The squared sum must fit in an int. If the gap is equal on all three
						// axes, values above about 26750 per axis wrap the sum. The same holds for
						// every distance test in this class.
						int dist = Util3D.sqrt((objectPositions[i].getX() - debrisPositions[b].getX())
								* (objectPositions[i].getX() - debrisPositions[b].getX())
								+ (objectPositions[i].getY() - debrisPositions[b].getY())
								* (objectPositions[i].getY() - debrisPositions[b].getY())
								+ (objectPositions[i].getZ() - debrisPositions[b].getZ())
								* (objectPositions[i].getZ() - debrisPositions[b].getZ()));

						switch (objectTypes[i]) {
							// Type 5 absorbs the shot with no explosion and no damage.
							case 5:
								if (dist < objectRadii[i] + 1000) {
									debrisActive[b] = false;
								}
								break;
							case 25:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									// State 0 takes no damage here, but the explosion still spawns
									// and the shot is consumed either way.
									if (states[i] == 1 || states[i] == 3 || states[i] == 2 || states[i] == 4
											|| states[i] == 5) {
										health[i] -= 10;
										score -= 10;
										updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}

									debrisActive[b] = false;
								}
								break;
							case 7:
							case 8:
							case 13:
							case 17:
							case 12:
							case 16:
							case 20:
							case 21:
							case 22:
								if (dist < objectRadii[i] + 1000) {
									health[i] -= 10;
									debrisActive[b] = false;
								}
								break;
							case 9:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									// so sofre dano no estado 1
									if (states[i] == 1) {
										health[i] -= 10;

										score -= 10;

										states[i] = 6;
										frameIndex[i] = 11;
										debrisActive[b] = false;

										updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}
								}
								break;
							case 10:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									if (states[i] != 0) {
										health[i] -= 10;

										score -= 10;

										updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}
									debrisActive[b] = false;
								}
								break;

							case 26:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									if (states[i] == 1 || states[i] == 3 || states[i] == 2 || states[i] == 5
											|| states[i] == 6 || states[i] == 4) {

										health[i] -= 10;

										score -= 10;

										updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());
									}

									debrisActive[b] = false;
								}
								break;

							case 11:
								if (dist < objectRadii[i] + 1000) {
									// so e atingido abaixo de z = 28672
									if (objectPositions[i].getZ() < 448 * 64) {
										spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
												objectPositions[i].getZ());

										debrisActive[b] = false;

										if (states[i] == 1) {

											health[i] -= 10;

											score -= 10;

											updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
													objectPositions[i].getZ());
										}
									}
								}
								break;

							case 24:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
									debrisActive[b] = false;

									updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
								}
								break;
							case 18:
							case 14:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									debrisActive[b] = false;

									updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
								}
								break;

							case 19:
								if (dist < objectRadii[i] + 1000) {
									spawnExplosion(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());

									debrisActive[b] = false;

									updateSpawner(objectPositions[i].getX(), objectPositions[i].getY(),
											objectPositions[i].getZ());
								}
								break;

						}
					}
				}
			}
		}

		// tiros inimigos atingindo o jogador
		for (int b = 0; b < 6; b++) {
			int dist;
			if (coinActive[b]
					&& (dist = Util3D.sqrt((playerPos.getX() - coinPositions[b].getX())
							* (playerPos.getX() - coinPositions[b].getX())
							+ (playerPos.getY() - coinPositions[b].getY())
							* (playerPos.getY() - coinPositions[b].getY())
							+ (playerPos.getZ() - coinPositions[b].getZ())
							* (playerPos.getZ() - coinPositions[b].getZ()))) < 1600) {
				coinActive[b] = false;

				// This applies the same one-second gate as reduceHealth with a fixed loss of 5,
				// but it leaves bodyType and aimPitch unchanged. The shot is consumed even while
				// the gate is closed.
				if (dropTimer >= 1000) {
					if (!cheatToggled) {
						barWidth -= 5;
					}

					dropTimer = 0;
				}
			}
		}
	}

	/**
	 * Testa a colisao do jogador com cada objeto ativo conforme o tipo.
	 * @param dt tempo decorrido em ms.
	 */
	private final void updateObjects(int dt) {
		for (int i = activePickups; i < endIndex; i++) {
			if (objectActive[i]) {
				switch (objectTypes[i]) {
					case 2:
						// cilindro ao longo de y
						int dist;
						// This is a capsule-less cylinder test. Radial distance in x/z is compared
						// with radius + 600. Along y, the object spans from its position up to
						// position + objectHeights[i], padded by 600 on both ends.
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]
								&& playerPos.getY() + 600 > objectPositions[i].getY()
								&& playerPos.getY() - 600 < objectPositions[i].getY() + objectHeights[i]) {
							// Each contact pulls cameraDistance down at 6000 per second. A single
							// step can land below 18000, for example 18500 with dt 100 gives
							// 17900. It is set back to 18000 only on a later contact.
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							// This clears only active[i], and the object stays in the test.
							// Repeated contact keeps calling reduceHealth, and the one-second gate
							// limits the damage.
							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 3:
						// cilindro ao longo de x
						if ((dist = Util3D.sqrt((playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]
								&& playerPos.getX() + 600 > objectPositions[i].getX()
								&& playerPos.getX() - 600 < objectPositions[i].getX() + objectHeights[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 4:
						// cilindro ao longo de z
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY()))) < 600 + objectRadii[i]
								&& playerPos.getZ() + 600 > objectPositions[i].getZ()
								&& playerPos.getZ() - 600 < objectPositions[i].getZ() + objectHeights[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 0:
					case 1:
					case 12:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 26:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							// Types 25 and 26 deal 20 per gated hit and change neither the camera
							// nor active[i].
							reduceHealth(20);
						}
						break;
					case 25:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							reduceHealth(20);
						}
						break;
					case 18:
					case 19:
					case 14:
					case 24:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							reduceHealth(5);
						}
						break;
					case 5:
						// objeto destruido ao tocar o jogador
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							// Type 5 is removed from all further tests by clearing objectActive,
							// not only active.
							objectActive[i] = false;

							active[i] = false;

							spawnExplosion(playerPos.getX(), playerPos.getY(), playerPos.getZ() - 600);

							reduceHealth(15);
						}
						break;
					case 8:
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							if (cameraDistance > 18000) {
								cameraDistance -= (dt * 6000) / 1000;
							} else {
								cameraDistance = 18000;
							}

							active[i] = false;

							reduceHealth(5);
						}
						break;
					case 6:
						// objeto coletavel
						if ((dist = Util3D.sqrt((playerPos.getX() - objectPositions[i].getX())
								* (playerPos.getX() - objectPositions[i].getX())
								+ (playerPos.getY() - objectPositions[i].getY())
								* (playerPos.getY() - objectPositions[i].getY())
								+ (playerPos.getZ() - objectPositions[i].getZ())
								* (playerPos.getZ() - objectPositions[i].getZ()))) < 600 + objectRadii[i]) {
							// The active flag makes the pickup count once. Without it, every frame
							// in range would add 200 again.
							if (active[i]) {
								cameraDistance = 36000;

								active[i] = false;

								objectDelays[i] = 0;

								comboCount2++;

								score2 += 200;

								bridgeStep += 200;
							}
						}
						break;
				}
			}
		}
	}

	/**
	 * Posiciona a camera conforme o modo atual, seguindo o jogador com folga.
	 * @param dt tempo decorrido em ms.
	 */
	private final void updateCamera(int dt) {
		switch (cameraMode) {
			case -1:
			// Modes -1 and 7 ignore the player and fix the camera at the origin.
			case 7:
				// camera fixa na origem
				cameraPosition2.setX(0);
				cameraPosition2.setY(0);
				cameraPosition2.setZ(0);

				// 4096 is unit length in this fixed-point format. lookAt takes position, view
				// direction (+z) and up (+y).
				axisX.set(4096, 0, 0);
				axisY.set(0, 4096, 0);

				axisZ.set(0, 0, 4096);

				cameraTransform3.setIdentity();
				cameraTransform3.lookAt(cameraPosition2, axisZ, axisY);
				break;
			case 2:
				// The camera trails inside a dead zone of 512 in x and 1210 in y. It moves only to
				// keep the player at that edge. For example, a gap of 800 in x snaps the camera to
				// player x ± 512.
				if (cameraPosition2.getX() > playerPos.getX()
						&& cameraPosition2.getX() - playerPos.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() + 512);
				} else if (cameraPosition2.getX() < playerPos.getX()
						&& playerPos.getX() - cameraPosition2.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() - 512);
				}

				if (cameraPosition2.getY() > playerPos.getY()
						&& cameraPosition2.getY() - playerPos.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() + 1210);
				} else if (cameraPosition2.getY() < playerPos.getY()
						&& playerPos.getY() - cameraPosition2.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() - 1210);
				}

				// camera logo atras do jogador em z
				cameraPosition2.setZ(playerPos.getZ() - 2688);

				axisX.set(4096, 0, 0);
				axisY.set(0, 4096, 0);
				axisZ.set(0, 0, 4096);
				cameraTransform3.setIdentity();
				cameraTransform3.lookAt(cameraPosition2, axisZ, axisY);
				break;
			default:
				if (cameraPosition2.getX() > playerPos.getX()
						&& cameraPosition2.getX() - playerPos.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() + 512);
				} else if (cameraPosition2.getX() < playerPos.getX()
						&& playerPos.getX() - cameraPosition2.getX() > 512) {
					cameraPosition2.setX(playerPos.getX() - 512);
				}

				if (cameraPosition2.getY() > playerPos.getY()
						&& cameraPosition2.getY() - playerPos.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() + 1210);
				} else if (cameraPosition2.getY() < playerPos.getY()
						&& playerPos.getY() - cameraPosition2.getY() > 1210) {
					cameraPosition2.setY(playerPos.getY() - 1210);
				}

				cameraPosition2.setZ(0);

				axisX.set(4096, 0, 0);
				axisY.set(0, 4096, 0);
				axisZ.set(0, 0, 4096);
				cameraTransform3.setIdentity();
				cameraTransform3.lookAt(cameraPosition2, axisZ, axisY);
				break;
		}
	}

	/**
	 * Atualiza o temporizador de dano e gira o bonus nos tres eixos.
	 * @param dt tempo decorrido em ms.
	 */
	private final void updateRotation(int dt) {
		// Mode 5 spins the bonus without advancing dropTimer.
		if (cameraMode == 5) {
			animating = true;
		} else {
			if (dropTimer < 1000) {
				dropTimer += dt;

				// no modo 2 a rotacao pisca aleatoriamente
				if (cameraMode == 2) {
					// The threshold is 2^30. While the grace timer runs in mode 2, the spin
					// switches on and off per frame by this draw.
					if (random.nextInt() > 1073741824) {
						animating = true;
					} else {
						animating = false;
					}
				} else {
					animating = true;
				}
			} else {
				animating = false;
			}
		}

		if (animating) {
			// A full turn is 4096 units, so 128 per second takes 32 s per turn. The integer step
			// truncates: dt = 7 gives 7 * 128 / 1000 = 0, so frames under 8 ms never advance the
			// angles.
			angleY += (dt * 128) / 1000;

			// Wrapping sets the angle to 0 instead of subtracting 4096, so any overshoot is
			// dropped. For example, 4090 plus a step of 12 becomes 0, not 6.
			if (angleY >= 4096) {
				angleY = 0;
			}

			angleZ += (dt * 128) / 1000;

			if (angleZ >= 4096) {
				angleZ = 0;
			}

			angleX += (dt * 128) / 1000;

			if (angleX >= 4096) {
				angleX = 0;
			}

			AffineTrans trans;

			(trans = new AffineTrans()).setIdentity();
			dropTransform.set(baseTransform);
			trans.rotationX(angleX);
			dropTransform.mul(trans);

			trans.setIdentity();
			trans.rotationY(angleY);
			dropTransform.mul(trans);

			trans.setIdentity();
			trans.rotationZ(angleZ);
			dropTransform.mul(trans);
		}
	}

	/**
	 * Aplica dano ao jogador, no maximo uma vez a cada 1000 ms.
	 * @param damage quantidade retirada da barra.
	 */
	private final void reduceHealth(int damage) {
		// dropTimer doubles as a post-hit grace period. After any hit it restarts at 0, and
		// updateRotation adds dt while it is below 1000, so the next damage needs about one second
		// of frames outside camera mode 5. In mode 5 the timer is never advanced, so after a hit
		// no further damage lands until the mode changes.
		if (dropTimer >= 1000) {
			// With cheatToggled the bar is left alone, but the timer still resets and the body
			// change still runs, so the grace period and the hit pose behave the same.
			if (!cheatToggled) {
				barWidth -= damage;
			}
			dropTimer = 0;

			// This switches to body 7 and aimPitch 57 only when the body is not already 7 or 8. A
			// hit during that pose does not restart it.
			if (bodyType != 7 && bodyType != 8) {
				bodyType = 7;

				aimPitch = 57;
			}
		}
	}
}
