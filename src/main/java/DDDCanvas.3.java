import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;

class DDDCanvas extends FullCanvas implements Runnable {
	private int hDW;
	private int hDH;
	private int gameState = 0;
	private int nextGameState = 0;
	private int lastGameState = -1;
	private int nextSubState = 0;
	private boolean initNpcTalk = false;
	private int subState = 0;
	private int iconOffset = 0;
	private int iconOffsetDestination;
	private boolean isShown = true;
	private int levelWidth;
	private int levelHeight;
	private int actualRoofActor = -1;
	private int openRoof = -1;
	private int actualMap = -1;
	private byte wayBack = 0;
	private int mapToWarp = -1;
	private int xScroll = 0;
	private int yScroll = 0;
	private int actualVehicle = 0;
	private int actScreenHeight;
	private int justPX = -1;
	private int justPY = -1;
	private int justPX_left = -1;
	private int justPY_top = -1;
	private int justPX_right = -1;
	private int justPY_bottom = -1;
	private boolean isDungeonMap = false;
	private boolean isLevelBoss = false;
	private int afterAnimTrigger = 0;
	private int[][] particles = (int[][])null;
	int trapType = -1;
	private int mcXDisp;
	private int mcYDisp;
	private String userName = null;
	private int[][] charParams = new int[200][];
	private int[] spriteWidth = new int[107];
	private int[] spriteHeight = new int[107];
	private boolean posChanged;
	private int actualDir = -1;
	private int selectedEnemy = -1;
	private int fireingSprite = -1;
	private int actualWeapon = 0;
	private int actualRange = 1;
	private int killedEnemy = -1;
	private int attributeAttackDefense = 0;
	private int attributeSkills = 0;
	private int enemyCount = 0;
	Object[] oInventory = null;
	Object[] oMagic = null;
	Object[] oArmor = null;
	Object[] oWeapons = null;
	String textBoxContent = "";
	private boolean showTextBox = false;
	private int actualPageOffset = 0;
	private int lightDuration = 0;
	private int nextEnemyAdd;
	static int[] game_vars = new int[96];
	String inputWord = "";
	private String[] actualChoiceBox = null;
	private boolean finishOk;
	private int overallIndex = -1;
	private int actualChoice = 0;
	private int tempVar1 = 0;
	private int univCounter = 0;
	private int blinkAnimCounter;
	private int blinkAnimPhase;
	private int blinkCounter;
	private int blinkIndex;
	private int poisonCount = 600;
	public boolean quitMe = false;
	private int actualKeyCode;
	private int actualReleaseCode;
	private boolean aKeyIsPressed = false;
	private boolean aKeyIsReleased = false;

	public void run() {
		try
		{
			int unusedState = -1;
			// last entrance for which the "blocked" message was shown
			int lastBlockedEntrance = -1;
	
			while (!quitMe) {
				long frameStart = System.currentTimeMillis();
				if (gameState != 1 || subState != 3 && subState != 2) {
					if (aKeyIsPressed) {
						keyPressed_(actualKeyCode);
						aKeyIsPressed = false;
					}
	
					if (aKeyIsReleased) {
						keyReleased_(actualReleaseCode);
						aKeyIsReleased = false;
					}
				}

				int playerX;
				int playerY;
				switch (gameState) {
					case 1:
						if (!showTextBox && subState != 2) {
							animAllChars(true);
							if (subState == 3 || handleMealUsage() | handleHeroPoison()) {
								break;
							}
							initTextBox();
							if (isDungeonMap && lightDuration > 0) {
								--lightDuration;
								if (lightDuration == 0) {
									initTextBox("Your torch has gone out.");
								}
							}

							if (isMapForEnemies(actualMap)) {
								--nextEnemyAdd;
								if (nextEnemyAdd % 100 == 0) {
								}

								if (nextEnemyAdd < 1) {
									if (isMapFull()) {
										nextEnemyAdd = 400 - game_vars[13] * 8;
										if (isDungeonMap) {
											nextEnemyAdd *= 2;
										}

										removeDistancedEnemys();
									} else if (insertEnemy()) {
										++enemyCount;
										nextEnemyAdd = 500 - game_vars[13] * 10;
										removeDistancedEnemys();
									}
								}
							}
						}

						playerX = charParams[0][0];
						playerY = charParams[0][1];
						posChanged = false;
						int unusedOffset = 0;
						int temp = -1;
						actualDir = charParams[0][2];
						int collision = checkCollision(0, 0, 0, true, false);
						int step = 2;
						if (charParams[0][4] == 1) {
							int freeWay;
							switch(actualDir) {
								case 0:
									if (playerY <= levelHeight - 24) {
										freeWay = checkFreeWay(0, 2, actualDir, actualVehicle == 2);
										if (freeWay == 0) {
											int blocker = checkCollision(0, 0, 2, true, true);
											if (blocker == -1 || charParams[blocker][1] < playerY) {
												playerY += step;
											}
										} else if (freeWay < 3) {
											int tempDir = getTempDir(actualDir, freeWay);
											if (tempDir != -1) {
												if (tempDir == 3) {
													playerX -= step;
												} else {
													playerX += step;
												}
											}
										}
									}
	
									if (actualMap != 0 && playerY >= levelHeight - 26) {
										mapToWarp = wayBack;
									}
									break;
								case 1:
									if (playerY >= 0) {
										freeWay = checkFreeWay(0, 2, actualDir, actualVehicle == 2);
										if (freeWay == 0) {
											int blocker = checkCollision(0, 0, -2, true, true);
											if (blocker == -1 || charParams[blocker][1] > playerY) {
												playerY -= step;
											}
										} else if (freeWay < 3) {
											int tempDir = getTempDir(actualDir, freeWay);
											if (tempDir != -1) {
												if (tempDir == 3) {
													playerX -= step;
												} else {
													playerX += step;
												}
											}
										}
									}
	
									if (actualMap != 0 && playerY <= 2) {
										mapToWarp = wayBack;
									}
									break;
								case 2:
									if (playerX <= levelWidth - spriteWidth[0]) {
										freeWay = checkFreeWay(0, 2, actualDir, actualVehicle == 2);
										if (freeWay == 0) {
											int blocker = checkCollision(0, 2, 0, true, true);
											if (blocker == -1 || charParams[blocker][0] < playerX) {
												playerX += step;
											}
										} else if (freeWay < 3) {
											int tempDir = getTempDir(actualDir, freeWay);
											if (tempDir != -1) {
												if (tempDir == 1) {
													playerY -= step;
												} else {
													playerY += step;
												}
											}
										}
									}
	
									if (actualMap != 0 && playerX >= levelWidth - spriteWidth[0] - 2) {
										mapToWarp = wayBack;
									}
									break;
								case 3:
									if (playerX >= 0) {
										freeWay = checkFreeWay(0, 2, actualDir, actualVehicle == 2);
										if (freeWay == 0) {
											int blocker = checkCollision(0, -2, 0, true, true);
											if (blocker == -1 || charParams[blocker][0] > playerX) {
												playerX -= step;
											}
										} else if (freeWay < 3) {
											int tempDir = getTempDir(actualDir, freeWay);
											if (tempDir != -1) {
												if (tempDir == 1) {
													playerY -= step;
												} else {
													playerY += step;
												}
											}
										}
									}
	
									if (actualMap != 0 && playerX <= 2) {
										mapToWarp = wayBack;
									}
									break;
								default:
									break;
							}
						}

						mcYDisp = hDH - (spriteHeight[0] >> 1);
						mcXDisp = hDW - (spriteWidth[0] >> 1);
						if (playerX < mcXDisp) {
							xScroll = 0;
						} else if (playerX + (spriteWidth[0] >> 1) > levelWidth - hDW) {
							xScroll = levelWidth - 240;
						} else {
							xScroll = playerX - mcXDisp;
						}

						if (playerY < mcYDisp) {
							yScroll = 0;
						} else if (playerY + (spriteHeight[0] >> 1) > levelHeight - hDH) {
							yScroll = levelHeight - actScreenHeight;
						} else {
							yScroll = playerY - mcYDisp;
						}

						if (justPX_left != -1) {
							if (playerX > charParams[0][0]) {
								justPX = justPX_right;
							} else if (playerX < charParams[0][0]) {
								justPX = justPX_left;
							}

							justPX_left = -1;
						}

						if (justPY_top != -1) {
							if (playerY < charParams[0][1]) {
								justPY = justPY_top;
							} else if (playerY > charParams[0][1]) {
								justPY = justPY_bottom;
							}

							justPY_top = -1;
						}

						updateTileBuffer(xScroll, yScroll);
						if (actualMap == 0) {
							handleTileAnims();
						}

						if (collision != -1) {
							int charType = charParams[collision][5];
							if (charType < 13 && actualVehicle != 2 || (charType == 7 || charType == 11) && actualVehicle == 2) {
								if (subState != 1) {
									killedEnemy = collision;
									loadFightMap(collision, false);
								} else {
									collision = -1;
								}
							} else if (charType > 14 && charType < 18 && actualVehicle != 2) {
								if (charParams[collision][12] < 100) {
									if (actualMap == 0 && !isConditionSet(3) && charParams[collision][12] == 6) {
										if (lastBlockedEntrance != collision) {
											initTextBox("The cave entrance is blocked by a secret mechanism.");
											lastBlockedEntrance = collision;
										}
									} else {
										mapToWarp = charParams[collision][12];
									}
								} else if (!isMapForSecretPassage(actualMap) && actualRoofActor == -1) {
									actualRoofActor = charParams[collision][12];
									if (openRoof == -1 || !isIndoor(playerX + 8, playerY + 8, openRoof)) {
										if (openRoof != -1) {
											alterRoof(openRoof, false);
										}

										alterRoof(actualRoofActor, true);
										openRoof = actualRoofActor;
									}
								}

								collision = -1;
							} else if (charType == 18 || charType == 19) {
								if (subState != 1 && charParams[collision][12] == 0) {
									fireingSprite = collision;
									hitTrap(collision);
								}

								collision = -1;
							} else {
								collision = -1;
							}
						} else if (!isMapForSecretPassage(actualMap) && actualRoofActor != -1) {
							if (!isIndoor(playerX + 8, playerY + 8, actualRoofActor) && openRoof == actualRoofActor) {
								alterRoof(actualRoofActor, false);
								openRoof = -1;
							}

							actualRoofActor = -1;
						} else {
							lastBlockedEntrance = -1;
						}

						if (!posChanged && collision == -1) {
							charParams[0][0] = playerX;
							if (charParams[0][1] != playerY) {
								charParams[0][1] = playerY;
								checkYPosInCharList(0);
							}
						}

						if (initNpcTalk) {
							initNpcTalk = false;
							int npcIndex = initNpcTalk();
							if (npcIndex != -1) {
								if (charParams[npcIndex][5] == 106) {
									initShip(false, false);
									actualVehicle = 2;
								} else if (charParams[npcIndex][14] == 0) {
									talkToNpc(charParams[npcIndex][12], true);
									int talkedNpc = npcIndex;
								} else {
									initTextBox("There is no one you can talk to here");
								}
							} else {
								initTextBox("There is no one you can talk to here");
							}
						}

						if (mapToWarp != -1) {
							warpToMap(mapToWarp, true);
						}

						if (!showTextBox) {
							if (particles != null) {
								handleParticles();
							}

							if (subState == 1) {
								--blinkAnimCounter;
								if (blinkAnimCounter < 0) {
									blinkAnimPhase = (blinkAnimPhase + 1) % 2;
									blinkAnimCounter = 5;
									--blinkCounter;
									if (blinkCounter <= 0) {
										subState = 0;
										blinkAnimPhase = 0;
										blinkIndex = -1;
										if (afterAnimTrigger != 0) {
											callOneShootTrigger();
										}
									}
								}
							} else {
								blinkAnimPhase = 0;
								blinkCounter = 0;
								blinkIndex = -1;
							}
						}
						break;
					case 2:
						handleFight();
						updateTileBuffer(xScroll, yScroll);
						if (blinkIndex != -1) {
							--blinkAnimCounter;
							if (blinkAnimCounter < 0) {
								blinkAnimPhase = (blinkAnimPhase + 1) % 2;
								blinkAnimCounter = 3;
								--blinkCounter;
								if (blinkCounter <= 0) {
									blinkIndex = -1;
									blinkAnimPhase = 0;
									if (afterAnimTrigger != 0) {
										callOneShootTrigger();
									}
								}
							}
						}

						if (particles != null) {
							handleParticles();
						}
	
						if (mapToWarp != -1) {
							warpToMap(mapToWarp, true);
						}
						break;
					case 4:
						startSequence();
						break;
					case 7:
						if (finishOk) {
							if (actualChoice == 1) {
								initCharAttributes();
								overallIndex = 5;
								gameState = 4;
								inputWord = userName;
							} else if (actualChoice == 2) {
								initKeyboard("", 8);
								overallIndex = -1;
								gameState = 4;
								initCharAttributes();
								finishOk = false;
							} else {
								textBoxContent = loadTextFile("intro.txt");
								actualPageOffset = 0;
								gameState = 27;
								finishOk = false;
							}
						}
						break;
					case 9:
						if (finishOk) {
							finishOk = false;
							performQuestion(actualChoice);
						}
						break;
					case 10:
					case 11:
					case 12:
					case 13:
						if (finishOk) {
							if (gameState == 12) {
								actualWeapon = mapSelectedInventoryToIndex(oWeapons, actualChoiceBox[actualChoice]);
								actualRange = ((byte[])oWeapons[5])[actualWeapon];
								gameState = nextGameState;
								nextGameState = -1;
								subState = nextSubState;
								switchOnTheMove();
							} else if (gameState == 13) {
								game_vars[7] = mapSelectedInventoryToIndex(oArmor, actualChoiceBox[actualChoice]);
								gameState = nextGameState;
								nextGameState = -1;
								switchOnTheMove();
							} else if (gameState == 10) {
								if (nextGameState == 2) {
									gameState = nextGameState;
									nextGameState = -1;
									actualRange = -1;
									selectedEnemy = preselectCharForMagic(actualRange != -1);
									if (selectedEnemy == -2) {
										initTextBox("No enemies in sight!");
										setFocus(0, false);
										gameState = 2;
										subState = 20;
									} else {
										subState = 2;
									}
								} else {
									int magicIndex = mapSelectedInventoryToIndex(oMagic, actualChoiceBox[actualChoice]);
									actMagic(getObjectParam(oMagic, 1, magicIndex), magicIndex);
									actualRange = ((byte[])oWeapons[5])[actualWeapon];
								}
							} else if (gameState == 11) {
								int inventoryIndex = mapSelectedInventoryToIndex(oInventory, actualChoiceBox[actualChoice]);
								if (!useInventory(((byte[])oInventory[1])[inventoryIndex])) {
									gameState = nextGameState;
									nextGameState = -1;
								}
							} else {
								gameState = nextGameState;
								nextGameState = -1;
								switchOnTheMove();
							}
	
							finishOk = false;
						}
						break;
					case 14:
						if (finishOk) {
							finishOk = false;
							menuAction(actualChoice);
						}
						break;
					case 15:
						if (subState == 1) {
							iconOffset += actualDir;
							if (iconOffset < 0) {
								iconOffset += 360;
							} else if (iconOffset > 360) {
								iconOffset -= 360;
							}
	
							if (iconOffset == iconOffsetDestination) {
								if (finishOk) {
									finishOk = false;
									menuEvaluation();
								} else {
									subState = 0;
									actualDir = -1;
								}
							}
						} else if (subState == 2) {
							iconOffset += 8;
							if (iconOffset >= 40) {
								subState = 0;
								iconOffset = 0;
							}
						} else if (subState == 3) {
							++univCounter;
							if (univCounter > 10) {
								finishOk = false;
								subState = 0;
								menuEvaluation();
							}
						}
						break;
					case 18:
						if (finishOk) {
							if (actualChoiceBox.length == 2) {
								attributeAttackDefense = tempVar1;
							} else {
								attributeSkills = tempVar1;
							}
	
							finishOk = false;
							talkToNpc(11, false);
						}
						break;
					case 19:
						if (finishOk) {
							finishOk = false;
							int savedChoice = 0;
							if (lastGameState == 26) {
								savedChoice = actualChoice;
								initGame();
								actualChoice = savedChoice;
							}
	
							loadGame(actualChoice);
							setYOffset(0, 0);
							gameState = 1;
							subState = 0;
						}
						break;
					case 20:
					case 21:
						if (finishOk) {
							finishOk = false;
							mainMenuEvaluation();
						}
						break;
					case 22:
						if (finishOk) {
							finishOk = false;
							if (saveGame(actualChoice)) {
								initTextBox("The game has been saved.");
							} else {
								initTextBox("An error occurred while saving.");
							}
	
							gameState = lastGameState;
							lastGameState = -1;
						}
						break;
					case 23:
						killedEnemy = findCharOfType(56);
						isLevelBoss = true;
						textBoxContent = "";
						loadFightMap(-1, true);
						break;
					case 24:
						{
							int arrowY = charParams[selectedEnemy][1] + charParams[selectedEnemy][11];
							if (arrowY < charParams[0][1] + 12 && arrowY + 8 >= charParams[0][1] + 12 && dice(100) > game_vars[4]) {
								if (trapType == 0) {
									int damage = dice(17);
									String pointText = " Vitality point";
									if (damage > 1) {
										pointText = pointText + "s";
									}
		
									prepareTextBox("You walked right into an arrow trap and have lost " + damage + pointText + "");
									game_vars[8] -= damage;
								} else {
									int poison = dice(3);
									prepareTextBox("You've been hit by a poison arrow and poisoned.");
									if (game_vars[10] < 8 - poison) {
										game_vars[10] += poison;
									} else {
										game_vars[10] = 8;
									}
		
									poisonCount = 600;
								}
		
								removeFromCharList(selectedEnemy);
								charParams[fireingSprite][12] = 1;
								if (game_vars[8] <= 0) {
									handleChar(0, 5, 0, 0);
									afterAnimTrigger = 5;
									gameState = 1;
									subState = 3;
								} else {
									initTextBox();
									gameState = 25;
									nextGameState = 1;
									nextSubState = 0;
								}
							} else {
								charParams[selectedEnemy][1] += 8;
								if (charParams[selectedEnemy][1] > charParams[0][1] && !isOnScreen(selectedEnemy)) {
									removeFromCharList(selectedEnemy);
									charParams[fireingSprite][12] = 1;
									gameState = nextGameState;
									nextGameState = -1;
									initTextBox("You evaded an arrow trap.");
								}
							}
							break;
						}
					case 27:
						if (finishOk) {
							finishOk = false;
							removeTextBox();
							startTheGame();
						}
					case 28:
					case 30:
						if (finishOk) {
							finishOk = false;
							removeTextBox();
							gameState = lastGameState;
						}
					case 29:
						if (finishOk) {
							finishOk = false;
							removeTextBox();
							if (subState == 1) {
								int savedGold = game_vars[23];
								game_vars[23] += getGoldForInventory();
								String heroCode = getHeroCode();
								textBoxContent = "Your code for Part 2: " + heroCode;
								saveHeroCode(heroCode);
								game_vars[23] = savedGold;
								actualPageOffset = 0;
								subState = 2;
							} else {
								initStaffRoll();
							}
						}
						break;
					case 32:
						if (finishOk) {
							finishOk = false;
							removeTextBox();
							restartTheGame();
						}
						break;
					case 33:
						handleLogoFading();
						break;
					case 36:
						initIntro(false);
						break;
					case 37:
						if (finishOk) {
							finishOk = false;
							gameState = 7;
						}
						break;
					default:
						break;
				}
	
				if (isShown) {
					this.repaint();
					this.serviceRepaints();
				}
	
				// keep each frame at least 35 ms long
				long elapsed = System.currentTimeMillis() - frameStart;
				if (elapsed < 35L) {
					try {
						Thread.sleep(35L - elapsed);
					} catch (Exception e) {
					}
				}
			}
		} catch (Throwable t) {}
	}
}
