import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/* class controlling the whole game */
class DDDCanvas extends FullCanvas implements Runnable
{
	/******************************************************************************
	 *                                                                            *
	 * Global variables for the world                                             *
	 *                                                                            *
	 ******************************************************************************/

	Random random = null;

	/** state machine */
	private int gameState			= 0;
	private int nextGameState		= 0;
	private int nextSubState		= 0;
	private int subState			= 0;

	/** size of the actual level */
	private int levelWidth, levelHeight;

	private int openRoof			= -1;
	private int actualMap			= -1;
	private int xScroll				= 0;
	private int yScroll				= 0;
	private int destXPos			= 0;
	private int destYPos			= 0;
	private int actualVehicle		= 0;
	private int shipSaveX			= -1;
	private int onTheMove;                  //is it heroes (1) or enemys (2) move?
	private int afterAnimTrigger	= 0;
	private String userName			= null;

	/**
	 * the data about the characters
	 */
	private int[][]				charParams		= new int[200][];
	private int[][][]			chFrames		= new int[107][][];
	private int[]				spriteWidth		= new int[107];

	/*
	 * Save data
	 */

	/** last position of the main character*/
	private int				lastXPos		= 0;
	private int				lastYPos		= 0;
	private int				lastDir			= 0;

	private int					actualDir		= -1;
	private int					selectedEnemy	= -1;			//selected enemy (ranged)
	private int					lastSelectedEnemy = -1;			//last selected enemy (ranged)
	private int					enemyToRemove	= -1;			//index of dying enemy
	private int					focusedSprite	= -1;			//the sprite always in focus
	private int					fireingSprite	= -1;
	private int					actualRange		= 1;			//which range has the actual weapon

	/*
	 * Variables describing characters from the fight
	 */
	/**how many monsters are there in the actual room*/
	private int					monsterCount	= 0;
	private int					experienceCount	= 0;
	private int					goldCount		= 0;

	/** permanent internal variables for enemies */
	private int					killedEnemy		= -1;
	private int					eStrategy		= 0;			//current strategy of the one selected enemy
	private int					eSubStrategy	= 0;			//current substrategy of the one selected enemy
	/**first and last creature on the battlefield*/
	private int					firstPointer;
	private int					lastPointer;

	/*
	 * Variables for defining new character sprites
	 */
	private int lastCharIndex = 0;

	Object[] oEnemyData = null;

	private boolean textBoxPrepared	= false;
	/** choice list if req */
	private boolean showChoiceBox	= false;

	/******************************************************************************
	 *                                                                            *
	 * Game Variables in the Level                                                *
	 *                                                                            *
	 ******************************************************************************/

	static int[] game_vars = new int[96];
	String inputWord = "";
	private String[] actualChoiceBox = null;
	private boolean[] actualChoiceBoxGreyout = null;
	private boolean finishOk;

	/** the actual overall branch */
	private int overallIndex = -1;
	/** actual choice from the list */
	private int actualChoice = 0;
	/** temporary variables */
	private int tempVar1 = 0;
	private int tempVar2 = 0;
	private int tempVar3 = 0;

	/**
	* universal counter for viechles, flicker etc
	*/
	private int univAnimCount = 50;
	private int univAnimPhase = 0;

	/** slows the enemies down while the hero travels by ship */
	private int enemySlow = 0;

	/** countdown until the next meal is consumed */
	private int lunchCount = 60 * 60;
	private int poisonCount = 60 * 10;

	/******************************************************************************
	 *                                                                            *
	 * Methods for processing poison and food                                     *
	 *                                                                            *
	 ******************************************************************************/

	private boolean handleHeroPoison() {
		// every 600 ticks the poison takes its effect
		boolean died = false;
		if ( game_vars[10] > 0 ) {
			if ( --poisonCount <= 0 ) {
				poisonCount = 60 * 10;
				int poisonDamage = Math.abs(random.nextInt() % game_vars[10]) + 1;
				game_vars[8] -= poisonDamage;

				// check if the hero died
				if (game_vars[8] <= 0) {
					prepareForDying();
					handleChar(0, 5, 0, 0);
					afterAnimTrigger = 5;
					died = true;
					subState = 3;
					prepareTextBox( "Due to poison you've lost " + ( poisonDamage == 1? "a vitality point": poisonDamage + " vitality points" ) + " and die as a result of the poisoning." );
				} else {
					if ( actualVehicle != 0 && actualMap == 0) {
						// on a vehicle in the outer world the hero only stops
						handleChar(0, 0, -1, 0);  
						prepareTextBox( "Due to poison you've lost " + ( poisonDamage == 1? "a vitality point": poisonDamage + " vitality points" ) + "." );
					} else {
						handleChar(0, 3, -1, 0);
						afterAnimTrigger = 12;
						died = true;
						subState = 3;
						prepareTextBox( "Due to poison you've lost " + ( poisonDamage == 1? "a vitality point": poisonDamage + " vitality points" ) + "." );
					}
				}
			}
		}
		return died;
	}

	private boolean handleMealUsage() {
		// never stops and performed always
		--lunchCount;
		boolean died = false;
		if (game_vars[21] > 0) {
			//food left: eat a ration whenever the counter runs out
			if ( lunchCount <= 0 ) {
				game_vars[21] -= 1;
				lunchCount = 60 * 60;

				// check if there's anything left
				if (game_vars[21] <= 0) {
					prepareTextBox( "Your food supply is exhausted. Buy some food quickly before you starve to death!" );
					handleChar(0, 0, -1, 0);
					// continue for some time and then decrement the vitality counter
					lunchCount = 60 * 5;
				}
			}
		} else {
			//no food left. Decrement the vitality counter directly
			if ( lunchCount <= 0 ) {
				game_vars[8] -= 1;
				if (game_vars[8] <= 0) {
					prepareForDying();
					handleChar(0, 5, 0, 0);
					afterAnimTrigger = 5;
					prepareTextBox( "You've starved to death." );
					died = true;
					subState = 3;
				}
				lunchCount = 60 * 5;
			}
		}
		return died;
	}

	/******************************************************************************
	 *                                                                            *
	 * GameEngine implementation                                                  *
	 *                                                                            *
	 ******************************************************************************/
	private void animAllChars(boolean run) {
		//loop through all chars in the list
		int pointerIndex = this.firstPointer;
		boolean animate = true;
		if (actualVehicle == 1 && actualMap == 0 && run) {
			// on the ship the other characters only move every second tick
			animate = false;
			if (++enemySlow > 1) {
				enemySlow = 0;
				animate = true;
			}
		}

		while (pointerIndex != -1) {
			if (animate || pointerIndex == 0) {
				//all deceased and statues are left behind here
				int charID = charParams[pointerIndex][5];
				if ( charID < 13 && chFrames[charParams[pointerIndex][5]] != null
					&& charParams[pointerIndex][8] != 3
					&& ( gameState == 1 || charParams[pointerIndex][4] != 0 || charParams[pointerIndex][5] == 0 || charParams[pointerIndex][5] > 11 ) ) {
					if (charParams[pointerIndex][7]-- <= 0) {
						//character frame has been shown long enough, choose next frame in row
						charParams[pointerIndex][7] = chFrames[charParams[pointerIndex][5]][charParams[pointerIndex][4]][4];
						handleChar(pointerIndex, -1, -1, 1);
					}

					if (charID != 0 && run) {
						//the main character is not moved here
						moveChar(pointerIndex);
					}
				}
			}

			if (pointerIndex != lastPointer) {
				pointerIndex = charParams[pointerIndex][9];
			} else {
				pointerIndex = -1;
			}
		}
	}

	/**
	 * This handles the fight and overview screen.
	 */
	private void handleFight() {
		animAllChars( false );

		switch (subState) {
		case 1: // choose a target
	    case 2:
			if (actualDir != -1) {
				//send direction to move cursor
				selectedEnemy = getNearestEnemy(selectedEnemy, actualDir, actualRange != -1);
				setFocus(selectedEnemy, false);
				actualDir = -1;
			}
			univAnimCount--;
			if ( univAnimCount <= 0 ){
				univAnimCount = 10;
				univAnimPhase++;
				if ( univAnimPhase > 1 ) {
					univAnimPhase = 0;
				}
			}
			break;
		case 5: // scroll
			//get next scrolling direction
			int xDiff = destXPos - xScroll;
			int yDiff = destYPos - yScroll;
			site: {
				if (getScreenOverlap(selectedEnemy) == -1) {
					if (nextGameState == 17) {
						initIconMenu();
					} else {
						gameState = nextGameState;
						nextGameState = -1;
						subState = nextSubState;
					}
					break site;
				}
				if (Math.abs(xDiff) > Math.abs(yDiff)) {
					if (xDiff > 1) {
						//move to the right
						xScroll += 2;
						yScroll += 2 * yDiff / Math.abs(xDiff);
					} else if (xDiff < -1) {
						//move to the left
						xScroll -= 2;
						yScroll += 2 * yDiff / Math.abs(xDiff);
					} else {
						xScroll += xDiff;
					}
				} else {
					if (yDiff > 1) {
						//move down
						yScroll += 2;
						xScroll += 2 * xDiff / Math.abs(yDiff);
					} else if (yDiff < -1) {
						//move up
						yScroll -= 2;
						xScroll += 2 * xDiff / Math.abs(yDiff);
					} else {
                        yScroll += yDiff;
					}
				}
			}
			break;
		case 7:
			//the hero walks automatically
			autoRun(0);
			break;
		/*
		 * Characters and enemies alternate in moving. Now we have to decide
		 * who's turn it is.
		 */
		case 9: // select the one who starts
		case 10:
			selectEnemyForFight();
			break;
		case 11: // set proper enemy strategy
			startEnemysTurn();
			break;
		case 12: // the enemy walks
			autoRun(selectedEnemy);
			break;
		case 13:
			//scroll back to the hero, then open the icon menu
			destXPos = getXScroll(0);
			destYPos = getYScroll(0);
			selectedEnemy = 0;
			subState = 5;
			nextGameState = 17;
			break;
		case 14:
			//scroll to the selected enemy, then start its turn
			destXPos = getXScroll(selectedEnemy);
			destYPos = getYScroll(selectedEnemy);
			subState = 5;
			nextGameState = 2;
			nextSubState = 11;
			break;
		case 16: // bullets flying
			moveBullet(focusedSprite);
			if (charParams[focusedSprite][5] > 101) {
				if (charParams[focusedSprite][7]-- <= 0) {
					//character frame has been shown long enough, choose next frame in row
					charParams[focusedSprite][7] = chFrames[charParams[focusedSprite][5]][charParams[focusedSprite][4]][4];
					handleChar(focusedSprite, -1, -1, 1);
				}
			}
			setFocus(focusedSprite, false);
			break;

		case 21: //switch on the move
			switchOnTheMove();
			break;

		case 24: //check poison
			checkHeroPoison();
			break;
		} 
	}
	
    private int getArrowBulletDir(int startX, int startY, int destX, int destY) {
        int x = destX - startX;
        int y = destY - startY;
        int x_u = Math.abs(x);
        int y_u = Math.abs(y);
        if (y_u > 0) {
            int m = (x_u * 10) / y_u;
            if (x < 0) {
                if (y < 0) {
                    if (m < 5) {
                        return 1;
                    } else if (m > 20) {
                        return 3;
                    } else {
                        return 7;
                    }
                } else {
                    if (m < 5) {
                        return 0;
                    } else if (m > 20) {
                        return 3;
                    } else {
                        return 5;
                    }
                }
            } else {/* x >= 0 */
                if (y < 0) {
                    if (m < 5) {
                        return 1;
                    } else if (m > 20) {
                        return 2;
                    } else {
                        return 6;
                    }
                } else {
                    if (m < 5) {
                        return 0;
                    } else if (m > 20) {
                        return 2;
                    } else {
                        return 4;
                    }
                }
            }
        } else {
            if (x > 0) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    private void shootBullet(int from, int kind, int to) {
        int startX, startY, dir = 0;
        startX = charParams[from][0] + (spriteWidth[charParams[from][5]] >> 1) - 8;
        startY = charParams[from][1] + (charParams[from][11] >> 1) - 8;
        destXPos = charParams[to][0] + (spriteWidth[charParams[to][5]] >> 1) - 8;
        destYPos = charParams[to][1] + (charParams[to][11] >> 1) - 8;
        if (kind < 102)
            dir = getArrowBulletDir(startX, startY, destXPos, destYPos);
        lastCharIndex = initChar(kind, lastCharIndex, startX,
                                 startY, dir, 0, 0, 0, 0, true);

        //keep the new bullet in focus
        setFocus(lastCharIndex, false);
        fireingSprite = from;

        subState = 16;
    }

    private void selectEnemyForFight() {
        //new round: mark all enemies as not yet acted
        if (subState == 9) {
            int i = firstPointer;
            boolean chkLoop = true;
            do {
                if (charParams[i][5] != 0) {
                    charParams[i][16] = 0;
                }
                if (i != lastPointer) {
                    i = charParams[i][9];
                } else {
                    chkLoop = false;
                }
            } while (chkLoop);
            subState = 10;
        }
        //select next attacker
        boolean chkLoop = true;
        boolean bEnd = true;
        int i = firstPointer;
        do {
            if (charParams[i][5] != 0 && charParams[i][16] != 1) {
                bEnd = false;
            }
            if (i != lastPointer && bEnd) {
                i = charParams[i][9];
            } else {
                chkLoop = false;
            }
        } while (chkLoop);
        selectedEnemy = i;
        if (bEnd) {
            //all enemies have acted: hand the move over
            switchOnTheMove();
        } else {
            //this enemy acts now
            charParams[i][16] = 1;
            //poison damages the enemy first
            if (charParams[i][15] > 0) {
                int amountLost = Math.abs(random.nextInt() % charParams[i][15]) + 1;
                charParams[i][13] -= amountLost;
                String lostString = new StringBuffer()
              .append(getObjectName(oEnemyData, charParams[i][12]))
                  .append(" loses through the poison ")
                  .append((amountLost == 1 ? "a vitality point" :
                     amountLost + " vitality points")).toString();

                if (charParams[i][13] <= 0) {
                    //the enemy dies
                    afterAnimTrigger = 2;
                    enemyToRemove = i;
                    initBlinking( i );
                    String epilog = lostString + " and succumbs to the poison.";
                    experienceCount -= getEnemyParam(oEnemyData, 4, charParams[i][12]) / 2;
                    // the death is processed after blinking
                    prepareTextBox(epilog + " ");
                    subState = 0;
                    nextSubState = 10;
                } else {
					//the enemy survives
					initTextBox( lostString + "." );
                    subState = 0;
                    nextSubState = 14;
                }
            } else {
                //nothing happens, enemy can attack immediately
                subState = 14;
                nextSubState = 11;
            }
        }
    }

    private void startEnemysTurn() {
        eStrategy = getEnemyStrategy();
        eSubStrategy = getEnemySubStrategy();
        switch (eStrategy) {
        case 0:
            //do nothing
            subState = 10;
            break;
        case 1:
            //shoot a bullet
            shootBullet(selectedEnemy, 103, 0);
            break;
        case 2:
            initBlinking( selectedEnemy );
            afterAnimTrigger = 6;
            break;
        case 3:
            //fight the main character
            dogFightEnemy();
            break;
        case 4:
            //run away from the hero
            startEnemyWalk(true);
            break;
        case 5:
            //do some bullet action
            shootBullet(selectedEnemy,
                        getBulletFromFightType(eSubStrategy),
                        0);
            break;
        case 6:
            //approach the hero
            startEnemyWalk(false);
            break;
        }
    }

    private void startEnemyWalk(boolean flee) {
        actualDir = getEnemyWalkDirection(selectedEnemy,
                                          flee);
        if (actualDir == -1) {
            subState = 10;
        } else {
            initAutoRun(selectedEnemy, actualDir);
            subState = 12;
            nextSubState = 10;
        }
    }

    private int getEnemyWalkDirection(int chIdx, boolean flee) {
        int pathX, pathY, accessX, accessY, dir1, mdX, mdY;

        pathX = (charParams[chIdx][0] +
                 (spriteWidth[charParams[chIdx][5]] >> 1)) &
                0xfffffff0;
        pathX += 8;
        pathY = (charParams[chIdx][1] +
                 (charParams[chIdx][11] >> 1)) &
                0xfffffff0;
        pathY += 8;
        accessX = (charParams[0][0] +
                   (spriteWidth[charParams[0][5]] >> 1)) &
                  0xfffffff0;
        accessX += 8;
        accessY = (charParams[0][1] +
                   (charParams[0][11] >> 1)) & 0xfffffff0;
        accessY += 8;

        // directions ordered from towards the hero to away from him
        int[] possDirs = new int[4];

        mdX = Math.abs(pathX - accessX);
        mdY = Math.abs(pathY - accessY);
        if (mdX < mdY) {
            //try up- or down directions first
            if (pathY < accessY) {
                possDirs[0] = 0;
                possDirs[3] = 1;
            } else {
                possDirs[0] = 1;
                possDirs[3] = 0;
            }
            //then the other axis (left/right)
            if (pathX < accessX) {
                possDirs[1] = 2;
                possDirs[2] = 3;
            } else {
                possDirs[1] = 3;
                possDirs[2] = 2;
            }
        } else if (mdY <= mdX && mdX > 0) {
            //try left or right direction first
            if (pathX < accessX) {
                possDirs[0] = 2;
                possDirs[3] = 3;
            } else {
                possDirs[0] = 3;
                possDirs[3] = 2;
            }
            //then the other axis (up/down)
            if (pathY < accessY) {
                possDirs[1] = 0;
                possDirs[2] = 1;
            } else {
                possDirs[1] = 1;
                possDirs[2] = 0;
            }
        }
        // fleeing tries the directions in reverse order
        boolean bOk = false;
        int index = -1;
        while (! bOk && index < 3 ) {
            index++;
            if ( flee ) {
                dir1 = possDirs[ 3 - index ];
                bOk = checkWaysToGo( chIdx, dir1, 0, null );

                //a blocked way is fine if it leads off the map
                if ( ! bOk ) {
                    if ( dir1 == 3 ) {
                        bOk = ( pathX < 8 ); // left
                    } else if ( dir1 == 2 ) {
                        bOk = ( pathX > levelWidth - 24 ); //right
                    } else if ( dir1 == 1 ) {
                        bOk = ( pathY < 8 ); // up
                    } else {
                        bOk = ( pathY + charParams[chIdx][11] > levelHeight - 8 ); // down
                    }
                }
            }else{
                dir1 = possDirs[index];
                bOk = checkWaysToGo( chIdx, dir1, 0, null );

                //check if we are not walking outside the fight border
                if ( bOk ) {
                    if ( dir1 == 3 ) {
                        bOk = ! isOutsideFightBorder( chIdx, -16, 0); // left
                    } else if ( dir1 == 2 ) {
                        bOk = ! isOutsideFightBorder( chIdx, 16, 0); // right
                    } else if ( dir1 == 1 ) {
                        bOk = ! isOutsideFightBorder( chIdx, 0, -16); // up
                    } else {
                        bOk = ! isOutsideFightBorder( chIdx, 0, 16); // down
                    }
                }
            }
        }

        if (bOk) {
            if ( flee ) {
                return possDirs[3 - index];
            }else{
                return possDirs[index];
            }
        } else {
            return -1;
        }
    }

    private void initAutoRun(int ch, int dir) {
        destXPos = charParams[ch][0];
        destYPos = charParams[ch][1];
        switch (dir) {
        case 0:
            destYPos += 16;
            break;
        case 1:
            destYPos -= 16;
            break;
        case 2:
            destXPos += 16;
            break;
        case 3:
            destXPos -= 16;
            break;
        }
        //start the running animation
        handleChar(ch, 1, dir, 0);
    }

    private void autoRun(int ch) {
        int step;
        int nX = charParams[ch][0];
        int nY = charParams[ch][1];
        actualDir = charParams[ch][2];
        step = charParams[ch][5] == 0 ? 2 : 1;
        lastXPos = nX;
        lastYPos = nY;
        lastDir = actualDir;

        //step with the given speed
        switch (actualDir) {
        case 0:
            nY += step;
            break;
        case 1:
            nY -= step;
            break;
        case 2:
            nX += step;
            break;
        case 3:
            nX -= step;
            break;
        }
        charParams[ch][0] = nX;
        if (charParams[ch][1] != nY) {
            checkYPosInCharList(ch);
        }
        charParams[ch][1] = nY;

        //keep the character in focus
        setFocus(ch, false);

        //now we have to check if we reached the goal
        if (nX == destXPos && nY == destYPos) {
            handleChar(ch, 0, -1, 0);

            //a character leaving the battlefield escapes
            if ( isOutsideFightBorder( ch, 0, 0 ) ) {
                getAway( ch );
            }
            actualDir = -1;

            if (subState == 7 || subState == 9) {
                switchOnTheMove();
            } else if (subState != 19) {
                subState = nextSubState;
            }
        }
    }

    private boolean isOutsideFightBorder(int ch, int dX, int dY) {
        int xPos = charParams[ch][0] + dX;
        int yPos = charParams[ch][1] + dY;
        if (xPos + (spriteWidth[charParams[ch][5]] >> 1) < 80) {
            return true;
        } else if (xPos + (spriteWidth[charParams[ch][5]] >> 1) >= 240) {
            return true;
        } else if (yPos + charParams[ch][11] > 240) {
            return true;
        } else if (yPos + charParams[ch][11] <= 80) {
            return true;
        }
        return false;
    }

    private void getAway(int ch) {
        if (onTheMove == 2) {
            //remove an enemy from the fight
            monsterCount--;
            //a fled enemy yields no experience and gold
            experienceCount -= getEnemyParam(oEnemyData, 4, charParams[ch][12]);
            goldCount -= getEnemyParam(oEnemyData, 12,
                                       charParams[ch][12]);
            removeFromCharList(ch);
            if (ch == lastSelectedEnemy) {
                lastSelectedEnemy = -1;
            }
            checkFightFinished();
        } else if (onTheMove == 1) {
            //the hero flees
            subState = 19;
            killedEnemy = -1;
            initTextBox("You flee from the battle.");
        }
    }

    private void checkFightFinished() {
        if (firstPointer == lastPointer) {
            subState = 17;
            nextSubState = 17;

            //show success message for victory
            String epilog = "Victory!";
            epilog += getGoldString();
            epilog += getExperienceString();
            if (!textBoxPrepared) {
                removeTextBox();
            }
			initTextBox( epilog );
        }
    }

    private String getGoldString() {
        if (game_vars[23] + goldCount > 100000) {
            goldCount = 100000 - game_vars[23];
        }
        if (goldCount > 0) {
            game_vars[23] += goldCount;
            String pieces = "gold piece";
            String str = "";
            if (goldCount > 1) {
                pieces += "s";
            }
            str += " Your money supply has increased by ";
            str += Integer.toString(goldCount);
            str += " " + pieces;
            return str;
        } else {
            return "";
        }
    }

    private int addToExperience(int xcount) {
        int xpForVictory = 0;
        if (game_vars[0] + xcount > 2380) {
            //experience is capped at 2380
            xpForVictory = 2380 - game_vars[0];
        } else {
            xpForVictory = xcount;
        }
        game_vars[0] += xpForVictory;
        return xpForVictory;
    }

    private String getExperienceString() {
        if (game_vars[13] < 33) {
            experienceCount = addToExperience(experienceCount);
            if (experienceCount == 0) {
                //no more experience can be earned
                return ".";
            } else {
                String points = "point";
                String str = "";
                if (experienceCount > 1) {
                    points += "s";
                }
                str += " and your experience has increased by ";
                str += experienceCount;
                str += " " + points;
                return str;
            }
        } else {
            // you can't earn any experience points any longer
            return ".";
        }
    }

    private void startSequence() {
        if (overallIndex == -1) {
            if (finishOk) {
                //store the entered name
                userName = inputWord;
                overallIndex = 0;
                actualChoiceBox = possibleAnswers[0];
                actualChoiceBoxGreyout = null;
                showChoiceBox = true;
                finishOk = false;
            }
        } else if (finishOk) {
            finishOk = false;
            switch (overallIndex) {
            case 0: //continue with the next question
                if (actualChoice == 0) {
                    tempVar1 = 50;
                } else if (actualChoice == 1) {
                    tempVar1 = 35;
                } else {
                    tempVar1 = 20;
                }
                overallIndex = 1;
                actualChoiceBox = possibleAnswers[1];
                actualChoiceBoxGreyout = null;
                break;
            case 1: //ask next question
                if (actualChoice == 0) {
                    overallIndex = 2;
                    actualChoiceBox = possibleAnswers[2];
                    actualChoiceBoxGreyout = null;
                } else {
                    overallIndex = 5;
                    finishOk = true;
                    break;
                }
                break;
            case 2: //talent question
                if (actualChoice == 0) {
                    game_vars[5] += 5;
                } else {
                    game_vars[6] += 5;
                }
                overallIndex = 3;
                actualChoiceBox = possibleAnswers[3];
                actualChoiceBoxGreyout = null;
                break;
            case 3: //question about special excellent qualities
                tempVar3 = actualChoice;
                overallIndex = 4;
                actualChoiceBox = possibleAnswers[5];
                actualChoiceBoxGreyout = null;
                tempVar2 = 0;
                break;
            case 4: //branching to the end
                game_vars[mapCharAttributes(tempVar3)] +=
                   10;
                game_vars[5] += game_vars[3] / 2;
                game_vars[6] += game_vars[4] / 2;
                gameState = 7;
                actualChoice = 0;
                overallIndex = 4;
                actualChoiceBox = possibleAnswers[4];
                tempVar1 = game_vars[2] + game_vars[27] +
                           game_vars[3] + game_vars[4] - 10;
                return;
            case 5: //default attributes
                calcParams();
                tempVar1 = game_vars[2] + game_vars[27] +
                           game_vars[3] + game_vars[4] - 10;
                gameState = 7;
                actualChoice = 0;
                overallIndex = 4;
                actualChoiceBox = possibleAnswers[4];
                return;
            }
            actualChoice = 0;
        }
    }

    private void startTheGame() {
        //load first map
        changeMap(4, 0, true);
        //open roof 101
        alterRoof(101, true);
        openRoof = 101;
        //pos character
        posMainChar(496, 144);
        checkYPosInCharList(0);

        gameState = 1;
        subState = 0;
    }

    private void restartTheGame() {
        game_vars[0] = getEpForThisLevel();
        game_vars[8] = 1;
        game_vars[10] = 0;
        game_vars[9] = 1;
        game_vars[23] = game_vars[23] * 9 / 10;
        shipSaveX = -1;
        if (game_vars[21] < 10) {
            game_vars[21] = 10;
        }
        actualVehicle = 0;
        startTheGame();
    }

    private void initStaffRoll() {
        //staff roll begins from under the screen
        yScroll = 320;
        gameState = 35;
    }
}
