import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DDDCanvas extends FullCanvas implements Runnable {

	private boolean isMusicOn = true;	//sound
	protected DarkDim midlet;
	Random random = null;
  //general
  private int gameState = 0;
  private int nextGameState = 0;
  private int lastGameState = -1;
  private int nextSubState = 0;
  private int subState = 0;
	private int iconOffset = 0;
	private int iconOffsetDestination;
	private boolean isShown = true;
  
  private int beforePauseState;
  
  private String currentHeroCode = null;
  
  //map-specific things
  private Image tileSet = null;
  private Image logo1 = null;
  private Image logo2 = null;
  private Image blackTile = null;
  private int actualMap = -1;
  private int xScroll = 0;
  private int yScroll = 0;
  private int actualVehicle = 0;
  private short mapWarps[][] = new short[31][6];
  
  //buffer
  private Graphics bBGraphics = null;
  private int bufferXTiles, bufferYTiles;
//yOffset added to make background tiles scroll harmoniously
  private int yOffset = 0;
  private short[][] tileMatrix;
              
  //tile animation stuff
  private short[][] animTiles;
  private short[] waveAnims = {0xb9, 0xb7, 0xb9, 0x94};
  private int lastAnimTPointer;
  private int waveAnimCount = 10;
  
  //bridge tiles
  private short[][] bridgeTiles;
  private int lastBridgeTPointer;
  private int onTheMove;
  
  private boolean isLevelBoss = false;
  private int afterAnimTrigger = 0;

  //player and gameplay
  private String userName = null;
  private int charParams[][] = new int[200][];
  private int actualDir = -1;
  private int selectedEnemy = -1;
  private int lastSelectedEnemy = -1;
  private int actualWeapon = 0;
  private int actualRange = 1;
  
  Object oMagic[] = null;
  Object oWeapons[] = null;

  
  //keyboard and dialog boxes
  String textBoxContent = "";
  private boolean isConfirmDialog = false;
  private boolean showTextBox = false;
  private boolean showChoiceBox = false;
  private int nextPageIndex = 0;
  private int actualPageOffset = 0;
  
  //	0: exit game
	private int confirmTrigger = -1;
  
  //global game variables
  static int game_vars[] = new int[96];
  private String[] actualChoiceBox = null;
  private boolean[] actualChoiceBoxGreyout = null;
  private boolean finishOk;
  private int overallIndex = -1;
  private int actualChoice = 0;
  
  //counting
  private int univAnimCount = 50;
  private int univAnimPhase = 0;
  
  private int univCounter = 0;

	public boolean errorHappend = false;
  
	private int actualKeyCode, actualRunningCode, actualReleaseCode;

	private boolean aKeyIsPressed = false;
	private boolean aKeyIsReleased = false;
  
  private void handleLogoFading() {
    switch (subState) {
      case 1:
        univCounter += 5;
        if (univCounter >= 0xff) {
          subState = 2;
        }
        break;
      case 2:
        univCounter -= 5;
        if (univCounter <= 0) {
          subState = 3;
        }
        break;
      case 3:
        univCounter += 5;
        if (univCounter >= 0xff) {
          subState = 4;
        }
        break;
      case 4:
        univCounter -= 5;
        if (univCounter <= 0) {
					if (isMusicOn == true) {
						playMidi("/title.mid", 1, true);
					}
          gameState = 0x1a;
        }
        break;
      default:
        break;
    }
  }

  private void fadeLogos(Graphics Graphics) {
    Graphics.setClip(0, 0, 240, 320);
    Graphics.setColor(univCounter, univCounter, univCounter);
    Graphics.fillRect(0, 0, 240, 320);
    switch (subState) {
      case 1:
      case 2:
        Graphics.drawImage(logo1, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
      case 4:
        Graphics.drawImage(logo2, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        break;
      default:
        break;
    }
  }
    /**
   * Draws a single 16x16 tile into a graphics object.<br>
   * 
   *  
   * @param tile the original tile index of the big tileset
   * @param x the horizontal position to be drawn, in 16x16 tile count
   * @param y the vertical position to be drawn, in 16x16 tile count
   * @param spriteImage the tileset as Image
   * @param Graphics the graphics object
   */
	private void drawTile(int tile, int x, int y, Image spriteImage, Graphics Graphics)
	{
    int srcX = ((tile & 0xf) << 4);
    int srcY = (tile & 0xfff0);
    int destX = (x << 4);
    int destY = (y << 4);
    
	Graphics.setClip(destX, destY, 16, 16);

	if (tile == -1) {
		Graphics.drawImage(blackTile,
				   destX,
				   destY,
				   Graphics.LEFT | Graphics.TOP);
		return;
	}
	
    Graphics.drawImage(spriteImage,
                      destX - (srcX),
                      destY - (srcY),
                      Graphics.LEFT | Graphics.TOP);
	}
	
    private void drawTileOverSprites(int tile, int x, int y, Image spriteImage, Graphics Graphics)
    {
    int srcX = ((tile & 0xf) << 4);
    int srcY = (tile & 0xfff0);

	Graphics.setClip(x, y, 16, 16);

	if (tile == -1) {
		Graphics.drawImage(blackTile,
						  x,
						  y,
						  Graphics.LEFT | Graphics.TOP);
		return;
	}
	
    Graphics.drawImage(spriteImage,
                      x - (srcX),
                      y - (srcY),
                      Graphics.LEFT | Graphics.TOP);
    }

  
  private void removeAnimTile(short x, short y) {
    short pos = getAnimTileIndex(x, y);
    if (pos != -1) {
      if (pos != lastAnimTPointer) {
        animTiles[pos][0] = animTiles[lastAnimTPointer][0];
        animTiles[pos][1] = animTiles[lastAnimTPointer][1];
        animTiles[pos][2] = animTiles[lastAnimTPointer][2];
      }
      lastAnimTPointer--;
    }
  }

  private void addAnimTile(short x, short y, short originalTile) {
    if (lastAnimTPointer >= (animTiles.length - 1)) {
      return;
    }
    lastAnimTPointer++;
    animTiles[lastAnimTPointer][0] = x;
    animTiles[lastAnimTPointer][1] = y;
    animTiles[lastAnimTPointer][2] = originalTile;
  }

  private boolean isAnimTile(int tile) {
    if (tile < 0x1e) {
      return false;
    }
    if (tile > 0x25 && tile < 0xa3) {
      return false;
    }
    if (tile > 0xc0 && tile < 0xcf) {
      return false;
    }
    return true;
  }

  private int mapAnimTile(int tile) {
    if (tile >= 0x1e && tile <= 0x25) {
      return tile + 0xa5;
    }
    if (tile >= 0xcf && tile <= 0xd2) {
      return tile - 4;
    }
    if (tile >= 0xa3 && tile <= 0xc0) {
      return 0x94;
    }
    return tile;
  }

  private void cacheAnimTile(int tile, int x, int y) {
    if (actualMap == 0) { //yes, we want this hard-coded here
      if (isAnimTile(tileMatrix[x][y]) ||
        (tileMatrix[x][y] == 0x94 && getAnimTileIndex((short)x, (short)y) != -1)) {
        removeAnimTile((short) x, (short) y);
      }
      if (isAnimTile(tile)) {
        addAnimTile((short) x, (short) y, (short) tile);
      }
    }
  }

  private short getAnimTileIndex(short x, short y) {
    short count = 0;
    boolean weiter = true;
    while (weiter == true && count <= lastAnimTPointer) {
      if (animTiles[count][0] == x && animTiles[count][1] == y) {
        weiter = false;
      } else {
        count++;
      }
    }
    if (weiter == true) {
      return -1;
    }
    return count;
  }

  private void handleTileAnims() {
    boolean ddoUnivAnim = false, doWaveAnim = false;
    short x, y;
    short pos;
    int tile, i, k;

    //cache 2 randomly seeded wave spawn points per cycle
    for (k=0; k<2; k++) {
      x = (short)(Math.abs(random.nextInt()) % bufferXTiles);
      y = (short)(Math.abs(random.nextInt()) % bufferYTiles);
        if (tileMatrix[x][y] == 0x94) {
          addAnimTile(x, y, (short) 0);
        }
    }

    //the other animations
    univAnimCount--;
    if (univAnimCount <= 0) {
      univAnimPhase++;
      ddoUnivAnim = true;
      if (univAnimPhase > 1) {
        univAnimPhase = 0;
        univAnimCount = 50;
      } else {
        univAnimCount = 40;
      }
    }

    //the waves
    waveAnimCount--;
    if (waveAnimCount <= 0) {
      waveAnimCount = 10;
      doWaveAnim = true;
    }

    //now run through the stored animated tiles
    i = 0;
    while (i <= lastAnimTPointer) {
      x = animTiles[i][0];
      y = animTiles[i][1];
      tile = tileMatrix[x][y];
      if (tile == 0x94) {
        if (doWaveAnim) {
          //1:draw actual wave tile
          pos = animTiles[i][2];
          if (pos < waveAnims.length) {
            tile = waveAnims[pos];
          }
          //2:move pointer and check if animation is finished
          pos++;
          if (pos >= waveAnims.length) {
            removeAnimTile(x, y);
          } else {
            animTiles[i][2] = pos;
          }
          drawTile(tile, x, y, tileSet, bBGraphics);
        }
      } else {
        if (ddoUnivAnim) {
          //draw actual tile
          if (univAnimPhase == 0) {
            tile = mapAnimTile(tile);
          }
          drawTile(tile, x, y, tileSet, bBGraphics);
        }
      }
      i++;
    }
  }

  private void removeBridgeTile(short x, short y) {
    short pos = getBridgeTileIndex(x, y);
    if (pos != -1) {
      if (pos != lastBridgeTPointer) {
        bridgeTiles[pos][0] = bridgeTiles[lastBridgeTPointer][0];
        bridgeTiles[pos][1] = bridgeTiles[lastBridgeTPointer][1];
        bridgeTiles[pos][3] = bridgeTiles[lastBridgeTPointer][3];
        bridgeTiles[pos][4] = bridgeTiles[lastBridgeTPointer][4];
        bridgeTiles[pos][2] = bridgeTiles[lastBridgeTPointer][2];
      }
      lastBridgeTPointer--;
    }
  }

  private void addBridgeTile(short x, short y, short step, short dir, short originalTile) {
    if (lastBridgeTPointer >= (bridgeTiles.length - 1)) {
      return;
    }
    lastBridgeTPointer++;
    bridgeTiles[lastBridgeTPointer][0] = x;
    bridgeTiles[lastBridgeTPointer][1] = y;
    bridgeTiles[lastBridgeTPointer][3] = (short) (step << 4);
    bridgeTiles[lastBridgeTPointer][4] = (short) (dir << 4);
    bridgeTiles[lastBridgeTPointer][2] = originalTile;
  }

  private void cacheBridgeTile(int tile, int x, int y, int step, int dir) {
    if (isBridgeTile(tileMatrix[x][y], true)) {
      removeBridgeTile((short) x, (short) y);
    }
    if (isBridgeTile(tile, true)) {
      addBridgeTile((short) x, (short) y, (short) step, (short) dir, (short) tile);
    }
  }

  private short getBridgeTileIndex(short x, short y) {
    short count = 0;
    boolean weiter = true;
    while (weiter == true && count <= lastBridgeTPointer) {
      if (bridgeTiles[count][0] == x && bridgeTiles[count][1] == y) {
        weiter = false;
      } else {
        count++;
      }
    }
    if (weiter == true) {
      return -1;
    }
    return count;
  }
  
  private void doBridgePainting(Graphics g) {
    int i;
    
    i = 0;
    while (i <= lastBridgeTPointer) {
      drawTileOverSprites(tileMatrix[bridgeTiles[i][0]][bridgeTiles[i][1]],
							  bridgeTiles[i][3] - xScroll, //xof * 16 - xScroll,
							  bridgeTiles[i][4] -  yScroll + yOffset, //yof * 16 - yScroll + yOffset,
							  tileSet, g);
      i++;
    }
  }

	private int getLowestWarpId(int warpId) {
		int wpi = 0;
		while (wpi < 30) {
			if (mapWarps[wpi][0] == warpId) {
				return wpi;
			}
			if (mapWarps[wpi][3] == warpId) {
				return wpi;
			}
			wpi++;
		}
		return -1;
	}
        
	private boolean isSoftKey(int key) {
		return (key == 0xfffffffa || key == 0xfffffff9);
	}
	
	
	/**
	 * here we just collect the event and store it.
	 */
	protected final void keyPressed(int keyCode) {

		if (isShown == false) return;

		actualKeyCode = keyCode;
		aKeyIsPressed = true;
	}

	protected final void keyReleased(int keyCode) {

		actualReleaseCode = keyCode;
		aKeyIsReleased = true;
	}

	protected final void keyPressed_(int keyCode) {
    int gameKey;

	  if (errorHappend == true) { //if it doesn't work it doesn't work
		midlet.exitMIDlet();
	  } else if ( keyCode == 35) { // cheat: extra gold
		  if (userName.equals("132BiM06"))
			game_vars[23] += 100;
	  }
	  else  if (keyCode == 42 && userName.equals("132BiM06")) {
      game_vars[0] += 20;
      getNewLevel(game_vars[0]);		
		
	  }

    if (showTextBox) {
      if (isConfirmDialog) {        
        if (!isSoftKey(keyCode)) {
          return;
        }
        
        //clear screen
        removeTextBox();
		killParticles();

		if (keyCode == -6 && confirmTrigger != -1) {
					switch (confirmTrigger) {
						case 0:  //exit game
							stopMidi();

							storeMusicSwitch();
							midlet.exitMIDlet();
							break;
					}
					confirmTrigger = -1;
		}
      } else {
        //clear screen
		removeTextBox();
		killParticles();

        if (afterAnimTrigger == 2) {
          callOneShootTrigger();
        }

        if (lostInDarkness()) {
          return;
        }
        
        if (gameState == 2) {
          if (subState == 17 || subState == 19) {
            returnFromFight();
            return;
          } else if (subState == 25) {
            subState = nextSubState;
          } else if (subState == 0x14 || subState == 0x16) {
            subState = 0xd;
          } else if (subState == 4 || subState == 8) {
            //nothing to do in these states
          } else {
            if (onTheMove == 2) {
              if (subState == 0) {
                if (nextSubState != 13 && nextSubState != 9) {
                  subState = nextSubState;
                } else {
                  switchOnTheMove();
                }
              }
            } else {
              switchOnTheMove();
            }
          }
        } else {
          if (gameState == 0x1f) {
            String invocation = userName;
            if (userName.equals("132BiM06")) {
              invocation = "FDG";
            }
            textBoxContent = "\"Wake up, " + invocation + "!" +
                    "Your adventure isn't over yet! " +
                    "You were badly hurt, but the worst of it is over now. " + 
                    "Your death cost you a little bit of gold and experience, " +
                    "but you don\u2019t mind exchanging them for another chance, right? " +
                    "Go now, and save the world!\"";
            isLevelBoss = false;
            setYOffset(0, 0);
            actualPageOffset = 0;
            gameState = 0x20;
            return;
          } else if (gameState == 1 && subState == 3) {
            if (afterAnimTrigger != 0) {
              callOneShootTrigger();
              return;
            }
          } else {
            if (gameState == 0x19) {
              gameState = nextGameState;
              subState = nextSubState;
              nextGameState = -1;
            }
            return;
          }
					
        }
      }
    }

    gameKey = getGameKey(keyCode);
    if (gameState == 1) {
			if (subState == 2) {
				return;
			}
			switch (gameKey) {
				case UP: {
					handleChar(0, 1, 1, 0);
					actualRunningCode = keyCode;
				}
				break;
				case LEFT: {
					handleChar(0, 1, 3, 0);
					actualRunningCode = keyCode;
				}
				break;
				case RIGHT: {
					handleChar(0, 1, 2, 0);
					actualRunningCode = keyCode;
				}
				break;
				case DOWN: {
					handleChar(0, 1, 0, 0);
					actualRunningCode = keyCode;
				}
				break;
				case FIRE: {
					initIconMenu();
				}
				break;
				default: {
					if (keyCode == -7) {
						if (actualMap == 0) {
							if (actualVehicle == 1) {
								doDownSwing();
							} else if (actualVehicle == 2) {
								doLanding();
								return;
							}
						}
					} else if (keyCode == -6 && subState != 2) {
						initMainMenu(0x14);
					}
				}
			}
    } else if (gameState == 2) {
      keyPressedFight(keyCode,gameKey);
    } else if (gameState == 3) {
      keyPressedKeyboard(keyCode);
    } else if (gameState == 4) {
      if (overallIndex < 0) {
        keyPressedKeyboard(keyCode);
      } else if (overallIndex < 4) {
        keyPressedChoiceBox(keyCode);
      } else if (overallIndex == 4) {
        keyPressedChoiceBars(keyCode);
      }
    } else if (gameState == 7 || gameState == 5 || gameState == 9 || gameState == 0x15 ||
      gameState == 0xa || gameState == 0xb || gameState == 0xc || gameState == 0xd ||
      gameState == 0xe || gameState == 0x13 || gameState == 0x14 || gameState == 0x16) {
      keyPressedChoiceBox(keyCode);
    } else if (gameState == 6 || gameState == 0x12) {
      keyPressedChoiceBars(keyCode);
    } else if (gameState == 0xf) {
      keyPressedIconMenu(keyCode, gameKey);
    } else if (gameState == 0x10) { //start and select will do
      if (gameKey == 8 || keyCode == -7) {
        gameState = nextGameState;
        subState = nextSubState;
        if (nextGameState == 2) {
          subState = 0xd;
        }
      }
    } else if (gameState == 0x1a) { //title screen
            initMainMenu(0x15);
    } else if (gameState == 0x1b || gameState == 0x1c || gameState == 0x1d || 
      gameState == 0x1e || gameState == 0x20) {
      if (gameKey == 8 || keyCode == -7) {
        //either scroll or finish
        if (nextPageIndex > 0) {
          actualPageOffset = nextPageIndex;
        } else {
          finishOk = true;
        }
      }
		} else if (gameState == 34) {
					if (keyCode == -7) {
							isMusicOn = false;
							gameState = 33;
							subState = 1;
					}
					if (keyCode == -6) {
							isMusicOn = true;
							gameState = 33;
							subState = 1;
					}
    } else if (gameState == 38) {
      if (keyCode == -7) { //back to game
        gameState = beforePauseState;
        if (gameState == 1) {
          handleChar(0,0,-1,0);
        }
      }
    }
 }
  
  private void keyPressedFight(int keyCode, int gameKey) {
    boolean hasMoved = false;
    if (subState == 1 || subState == 2 || subState == 6) {
      switch (gameKey) {
        case UP: {
          actualDir = 1;
          hasMoved = true;
        }
        break;
        case LEFT: {
          actualDir = 3;
          hasMoved = true;
        }
        break;
        case RIGHT: {
          actualDir = 2;
          hasMoved = true;
        }
        break;
        case DOWN: {
          actualDir = 0;
          hasMoved = true;
        }
        break;
        case FIRE: {
          if (subState == 1 ||
              subState == 2) {
            lastSelectedEnemy = selectedEnemy;
            if (subState == 2){
              int magicIndex = mapSelectedInventoryToIndex(oMagic,actualChoiceBox[actualChoice]);
              actMagic(getObjectParam(oMagic,1,magicIndex),magicIndex);
              actualRange = ((byte[])oWeapons[5])[actualWeapon];
            } else {
              if (actualRange > 1) {
                if (charParams[0][4]!=6&&subState!=0x10) {
                  afterAnimTrigger = 13;
                  handleChar(0,6,getAttackDir(0,selectedEnemy),0);
                  
                }
              } else {
                dogFightHero();
              }
            }
          }
        }
        break;
        default: {
          if (keyCode == -7 &&
              (subState == 1 ||
              subState == 2 ||
              subState == 6)) {
            setFocus(0, false);
            gameState = 2;
            subState = 0xd;
          }
        }
        break;
      }
      if (subState == 6) {
        if (hasMoved && checkWaysToGo(0,actualDir,0,null)) {
          //start the automatic movement
          initAutoRun(0,actualDir);
          
          //move on to after-move screen
          nextSubState = 9;
          subState = 7;
        } else {
          actualDir = -1;
        }
      }
    } else if (subState == 4) {
      switchOnTheMove();
    } else if (subState == 8) {
      gameState = nextGameState;
      nextGameState = -1;
      subState = nextSubState;
      initIconMenu();
    }
  }
  
  private void initIconMenu() {
    if (gameState == 1) { //cut down control
      handleChar(0,0,-1,0);
    }
    nextGameState = gameState;
    nextSubState = subState;
    iconOffset = 0;
    finishOk = false;
    univAnimPhase = 0;
    univAnimCount = 0;
    iconOffsetDestination = 360;
    gameState = 15;
    subState = 2;
  }
  
  private void initMainMenu(int renderedLastDialogue) {
    lastGameState = gameState;
    if (gameState == 1) { //cut down control
      handleChar(0,0,-1,0);
    }
    
		if (renderedLastDialogue == 0x14) {
			actualChoiceBox = new String[5];
			actualChoiceBox[0] = "Save";
			actualChoiceBox[1] = "Load";
			if (isMusicOn == true) {
				actualChoiceBox[2] = "Music: on";
			} else {
				actualChoiceBox[2] = "Music: off";
			}
			actualChoiceBox[3] = "Help";
			actualChoiceBox[4] = "Quit game";
			} else if (renderedLastDialogue == 0x15) {
        int arrayLength = 6;
				if (currentHeroCode != null) {
            arrayLength++;
        }
        actualChoiceBox = new String[arrayLength];
        actualChoiceBox[0] = "Load game";
				actualChoiceBox[1] = "New game";
				if (isMusicOn == true) {
				actualChoiceBox[2] = "Music: on";
				} else {
				actualChoiceBox[2] = "Music: off";
				}
				actualChoiceBox[3] = "Help";
				actualChoiceBox[4] = "Credits";
				actualChoiceBox[5] = "Quit game";
				
        if (currentHeroCode != null) {
            actualChoiceBox[arrayLength - 1] = "Show code";
        }
      }
    actualChoiceBoxGreyout = null;
    showChoiceBox = true;
    actualChoice = 0;
    finishOk = false;
    gameState = renderedLastDialogue;
  }
  
  private void initSaveGameChoice() {
    getFileNames();
    actualChoiceBoxGreyout = null;
    showChoiceBox = true;
    actualChoice = 0;
    finishOk = false;
    
  }
  
  private void keyPressedIconMenu(int keyCode, int gameKey) {
    boolean iconChanged = false;
    if (subState == 0) {
      switch (keyCode) {
        case '1': {
          iconChanged = true;
          iconOffsetDestination = 360;
        }
        break;
        case '2': {
          iconChanged = true;
          iconOffsetDestination = 315;
        }
        break;
        case '3': {
          iconChanged = true;
          iconOffsetDestination = 270;
        }
        break;
        case '4': {
          iconChanged = true;
          iconOffsetDestination = 225;
        }
        break;
        case '6': {
          iconChanged = true;
          iconOffsetDestination = 180;
        }
        break;
        case '7': {
          iconChanged = true;
          iconOffsetDestination = 135;
        }
        break;
        case '8': {
          iconChanged = true;
          iconOffsetDestination = 90;
        }
        break;
        case '9': {
          iconChanged = true;
          iconOffsetDestination = 45;
        }
        default:
      }
      
      if (iconChanged) {
        univCounter = 0;
        subState = 3;
      } else {
        switch (gameKey) {
          case UP:
          case LEFT: {
            actualDir = 5;
            iconOffsetDestination = iconOffset + 45;
            if (iconOffsetDestination > 360) {
              iconOffsetDestination -= 360;
            }
            subState = 1;
          }
          break;
          case RIGHT:
          case DOWN: {
            actualDir = -5;
            iconOffsetDestination = iconOffset - 45;
            if (iconOffsetDestination < 0) {
              iconOffsetDestination += 360;
            }
            subState = 1;
          }
          break;
          case FIRE: {
            menuEvaluation();
          }
          default:
        }
      }
      
      if (keyCode == -7) {
        if (nextGameState != 2) {
          gameState = nextGameState;
          nextGameState = -1;
          subState = nextSubState;
        }
      } else if (keyCode == -6) {
        if (nextGameState != 2) {
          initMainMenu(0x14);
        }
      }
      
    }
    
  }

}
