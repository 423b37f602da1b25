import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas of the game. Handles animations, map-scrolling, fight-system etc. and much more.
 */
class DDDCanvas extends FullCanvas implements Runnable {
	/**
	 * The random generator
	 */
	Random random = null;

	/**
	 * The actual game-state during menus etc.
	 */
	private int gameState = 0;

	/**
	 * The actual sub-state of the game
	 */
	private int subState = 0;

	/**
	 * The actual map-number
	 */
	private int actualMap = -1;

	/**
	 * The actual map x-scroll
	 */
	private int xScroll = 0;

	/**
	 * The actual map y-scroll
	 */
	private int yScroll = 0;

	/**
	 * Could we scroll to left-right?
	 */
	boolean hScroll;

	/**
	 * Could we scroll up/down?
	 */
	boolean vScroll;

	/**
	 * The actual player-vehicle
	 */
	private int actualVehicle = 0;

	/**
	 * The actual player's y offset
	 */
	private int yOffset = 0;

	/**
	 * The particle-array
	 */
	private int[][] particles = null;

	/**
	 * the actual particle-count
	 */
	private int pCount;

	/**
	 * the particle init-x-position
	 */
	private int pInitX;

	/**
	 * the particle init-Y-position
	 */
	private int pInitY;

	/**
	 * the particle init-color
	 */
	private int pInitColor;

	/**
	 * the particle-animation wait-counter
	 */
	private int pWait;

	private int pInitType;

	private boolean pAddFinished;

	/**
	 * The player's name
	 */
	private String userName = null;

	/**
	 * The parameters of the characters that are on the actual landscape
	 */
	private int[][] charParams = new int[200][];

	/**
	 * The saved parameters of the characters that are on a town or the landscape
	 */
	private int[][] charParamsSave = null;

	/**
	 * The index of the selected enemy, -1 if none
	 */
	private int selectedEnemy = -1;

	/**
	 * The actual range to draw, -1 if none
	 */
	private int actualRange = 1;

	/**
	 * The first character that will be painted
	 */
	private int firstPointer;

	/**
	 * The last character that will be painted
	 */
	private int lastPointer;

	/**
	 * The first empty character element
	 */
	private int firstEmptyPointer;

	/**
	 * The last empty character element
	 */
	private int lastEmptyPointer;

	/**
	 * The index of the last active character
	 */
	private int lastCharIndex = 0;

	/**
	 * The amount of enemies in an environment
	 */
	private int enemyCount = 0;

	/**
	 * The amount of enemies in an saved environment
	 */
	private int oldEnemyCount = 0;

	/**
	 * The saved first character that will be painted
	 */
	private int firstPointerS;

	/**
	 * The saved last character that will be painted
	 */
	private int lastPointerS;

	/**
	 * The saved first empty character element
	 */
	private int firstEmptyPointerS;

	/**
	 * The saved last empty character element
	 */
	private int lastEmptyPointerS;

	/**
	 * The saved index of the last active character
	 */
	private int lastCharIndexS;

	/**
	 * The actual text on the text-box content
	 */
	String textBoxContent = "";

	/**
	 * Is the actual box-content a text-box or a choice box
	 */
	private boolean showChoiceBox = false;

	/**
	 * The index on the next page
	 */
	private int nextPageIndex = 0;

	/**
	 * The actual start line index for the actal box
	 */
	private int actualPageOffset = 0;

	/**
	 * The array of the game-variables
	 */
	static int[] game_vars = new int[96];

	/**
	 * The image for the small font
	 */
	Image[] fontSmall = new Image[6];

	/**
	 * The font-index array for the small font
	 */
	byte[][] charIndexFontSmall = null;

	/**
	 * The actual virtual-keyboard case
	 */
	int vKeyboardCase = 0;

	/**
	 * The actual index in the virtual keyboard rows
	 */
	int vKBIndex = 0;

	/**
	 * The last char-mode
	 */
	int lastVKBMod = 0;

	/**
	 * The actual input-word for the Virtual keyboard
	 */
	String inputWord = "";

	/**
	 * The headline on the virtual keyboard
	 */
	String headLine = null;

	/**
	 * The max length of the Input word
	 */
	int vKBMaxLen = 0;

	/**
	 * The array of game-texts for begin of the game
	 */
	private static String[] beginText = {
			"Select your difficulty level",
			"Do you want to create your own character or do you want to leave it up to chance?",
			"Would you prefer to be better in attack or defense?",
			"Which should be your best skill?" };

	/**
	 * The current choice-box Elements
	 */
	private String[] actualChoiceBox = null;

	/**
	 * The overall index in the beginText-array
	 */
	private int overallIndex = -1;

	/**
	 * The actual item in the choice box
	 */
	private int actualChoice = 0;

	/**
	 * Temporary variables, used for the remaining points and the highlighted attribute bar
	 */
	private int tempVar1 = 0;

	private int tempVar3 = 0;

	/**
	 * The actual animation phase
	 */
	private int blinkAnimPhase;

	/**
	 * The actual index of the blinking actor
	 */
	private int blinkIndex;

	/**
	 * Paints the sprites of the current actors
	 * 
	 * @param g
	 * 
	 */
	private void paintSprites(Graphics g) {
		// loop through all characters
		int actChar = firstPointer;
		boolean charLoop = true;

		if (actualMap == 0) {

			// first draw the background actors
			do {
				int actType = charParams[actChar][5];
				if (((actType == 7 || actType == 106) || (actType == 0 && actualVehicle == 2))
						&& (actChar != blinkIndex || blinkAnimPhase == 0)) {
					drawSprite(actChar, charParams[actChar][0] - xScroll, charParams[actChar][1] - yScroll
							+ yOffset, g);
				}

				if (actChar != lastPointer) {
					actChar = charParams[actChar][9];
				}
				else {
					charLoop = false;
				}
			} while (charLoop);

			doBridgePainting(g);

			actChar = firstPointer;
			charLoop = true;

			do {
				int actType = charParams[actChar][5];
				if ((actType < 13 || ((actType >= 22 && actType < 100) || actType == 14 || actType == 13)
						&& charParams[actChar][14] == 0 && (isOnScreen(actChar)) || (actType >= 100 && actType < 106))
						&& actType != 7 && actType != 106 && !(actType == 0 && actualVehicle == 2)
						&& (actChar != blinkIndex || blinkAnimPhase == 0)) {
					drawSprite(actChar, charParams[actChar][0] - xScroll, charParams[actChar][1]
							- yScroll + yOffset, g);
				}

				if (actChar != lastPointer) {
					actChar = charParams[actChar][9];
				}
				else {
					charLoop = false;
				}
			} while (charLoop);
		}
		else {
			// now draw all characters
			do {
				int actType = charParams[actChar][5];
				if ((actType < 13 || ((actType >= 22 && actType < 100) || actType == 14 || actType == 13)
						&& charParams[actChar][14] == 0 && (isOnScreen(actChar)) || (actType >= 100 && actType < 106))
						&& (actChar != blinkIndex || blinkAnimPhase == 0)) {
					drawSprite(actChar, charParams[actChar][0] - xScroll, charParams[actChar][1]
							- yScroll + yOffset, g);
				}
				if (actChar != lastPointer) {
					actChar = charParams[actChar][9];
				}
				else {
					charLoop = false;
				}
			} while (charLoop);
		}
		drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll + yOffset - 14, g);

		if (!hScroll) {
			xScroll = 0;
		}
		if (!vScroll) {
			yScroll = 0;
		}
	}

	/**
	 * Paints fight actions
	 * 
	 * @param g
	 * 
	 */
	private void paintFightActions_1(Graphics g) {
		int strColor = 0;
		switch (subState) {
			case 20:
			case 1:
				if (actualRange != -1) {
					strColor = getMorphedLineColor(0xffff00, 255);
					drawRange(0, actualRange, strColor, g);
				}
				break;
			case 6:
				if (subState == 6) {
					checkWaysToGo(0, -1, getMorphedLineColor(0xff0000, 255), g);
				}
				break;
			default:
				break;
		}
		if (subState == 1 || subState == 2 || subState == 6) {
			drawLabel("back", 237, 306, 8, g);
		}

	}

	/**
	 * Paints fight actions
	 * 
	 * @param g
	 * 
	 */
	private void paintFightActions_2(Graphics g) {
		switch (subState) {
			case 2:
			case 1:// select enemy?
				if (selectedEnemy > -1 && isOnScreen(selectedEnemy)) {
					drawSelectCursor(selectedEnemy, g);
					if (selectedEnemy != 0) {
						drawLabel(selectedEnemy, g);
					}
				}
				break;
			default:
				break;
		}
		if (subState == 1 || subState == 2 || subState == 6) {
			drawLabel("back", 237, 306, 8, g);
		}
	}

	/**
	 * Method for the virtual keyboard
	 * 
	 * @param g
	 */
	private void paintKeyboard(Graphics g) {
		// draws the virtual "keyboard"

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xffffff);
		g.drawRect(10, 20, 220, 12);

		drawString(inputWord, 12, 22, 0x000000, fontSmall[1], charIndexFontSmall, g, true, 0, 0);

		// cursor behind the input word
		int actLength = getStringLen(inputWord, charIndexFontSmall);
		g.setColor(0xff0000);
		g.drawLine(12 + actLength, 22, 12 + actLength, 30);

		drawVirtualKeyboard(60, 100, fontSmall[1], fontSmall[0], charIndexFontSmall, g);
	}

	/**
	 * inits the virtual keyboard
	 * 
	 */
	private void initKeyboard(String headLine, int vKBMaxLen) {
		vKeyboardCase = 0;
		vKBIndex = 0;
		lastVKBMod = 0;
		inputWord = "";
		this.headLine = headLine;
		this.vKBMaxLen = vKBMaxLen;
	}

	/**
	 * Shows a box, either a text- or a choice-box
	 * 
	 * @param g
	 * 
	 */
	private void paintChoiceBox(boolean isInGame, Graphics g) {
		if (isInGame) {
			paintLandscape(g);
			paintSprites(g);
			g.setClip(0, 0, 240, 320);
			if (showChoiceBox) {
				drawChoiceBox(isInGame, actualChoice, actualChoiceBox, 20, 20, fontSmall[1],
						fontSmall[4], null, charIndexFontSmall, g, 5);
				drawLabel("select", 237, 306, 8, g);
			}
			else {
				drawTextBox(textBoxContent, 245, 60, actualPageOffset, 5, g);
				if (nextPageIndex > 0) {
					// if there are other lines to show in that level
					drawString(">>", 230, 295, 0,
							fontSmall[1], charIndexFontSmall, g, true, 0, 0);
					drawLabel("turn page", 237, 306, 8,
							g);
				}
				else {
					drawLabel("next", 237, 306, 8, g);
				}
			}
		}
		else {
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			int textHeight = drawString(beginText[overallIndex], 20, 20, 200, fontSmall[1],
					charIndexFontSmall, g, false, 0, 0);

			drawFramedBox(15, 5, 210, textHeight * 12 + 5, 0, g);

			drawString(beginText[overallIndex], 20, 10, 200, fontSmall[1], charIndexFontSmall,
					g, true, 0, 0);

			drawChoiceBox(isInGame, actualChoice, actualChoiceBox, 20, 100, fontSmall[1],
					fontSmall[4], null, charIndexFontSmall, g, 0);
			drawLabel("next", 237, 306, 8, g);
		}
	}

	/**
	 * Shows the choice bars
	 * 
	 * @param g
	 * 
	 */
	private void paintChoiceBars(Graphics g) {
		int xpos = 0;
		int ypos = 0;
		Image actualImg = null;
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		drawFramedBox(5, 5, 230, 19, 0, g); // Distribute skill-points
		drawFramedBox(5, 26, 230, 248, 0, g); // points bar

		drawFramedBox(5, 274, 230, 30, 0, g); // Points remaining

		g.setClip(0, 0, 240, 320);
		int pointsPerRect = 0;

		for (int i = 0; i < actualChoiceBox.length; i++) {
			pointsPerRect = 0;

			if (i == tempVar3) {
				g.setColor(0xff);
				g.fillRect(20, 40 + (i << 4), 10, 5);
				pointsPerRect = 10;
			}

			if (i == actualChoice) {
				// we have a marked character bar
				g.setColor(0x00FF00);
				actualImg = fontSmall[4];
			}
			else {
				g.setColor(0xFFFFFF);
				actualImg = fontSmall[1];
			}
			xpos = 3 + drawString(actualChoiceBox[i], 20, 30 + (i << 4), 0, actualImg, charIndexFontSmall,
					g, true, 0, 0);
			if (pointsPerRect > 0) {
				xpos += drawNumber(10, xpos + 20, 30 + (i << 4), fontSmall[2],
						charIndexFontSmall, 0, true, g);
				xpos += drawString("+", xpos + 20, 30 + (i << 4), 0, fontSmall[2],
						charIndexFontSmall, g, true, 0, 0);
			}
			xpos += drawNumber(game_vars[mapCharAttributes(i)], xpos + 20, 30 + (i << 4), actualImg,
					charIndexFontSmall, 0, true, g);

			g.setClip(0, 0, 240, 320);
			g.fillRect(20 + pointsPerRect, 40 + (i << 4), game_vars[mapCharAttributes(i)], 5);

		}

		xpos = 3 + drawString("Distribute your skills:", 10, 10, 0, fontSmall[1], charIndexFontSmall, g,
				true, 0, 0);

		xpos = 3 + drawString("Points remaining:", 10, 277, 0, fontSmall[1], charIndexFontSmall, g,
				true, 0, 0);
		drawNumber(tempVar1, 10 + xpos, 277, fontSmall[1], charIndexFontSmall, 0, true, g);

		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(10, 289, tempVar1, 8);

		if (tempVar1 == 0 || gameState == 18) {
			drawLabel("done", 237, 306,
					8, g);
		}
	}

	/**
	 * Shows the game attributes
	 * 
	 * @param g
	 * 
	 */
	private void paintAttributeScreen(Graphics g) {
		int ypos = 0;
		String showName = null;

		showName = userName;

		if (userName.equals("132BiM06")) {
			showName = "FDG";
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		drawFramedBox(5, 5, 230, 19, 0, g); // name
		drawFramedBox(5, 28, 230, 95, 0, g); // attributes
		drawFramedBox(5, 125, 230, 20, 0, g); // question

		ypos = 3 + drawString("Name:", 10, 10, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawString(showName, 10 + ypos, 10, 0, fontSmall[2], charIndexFontSmall, g, true, 0, 0);

		ypos = 3 + drawString("Attack:", 10, 30, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);

		drawNumber(game_vars[5], 10 + ypos, 30, fontSmall[1], charIndexFontSmall, 0, true, g);

		ypos = 3 + drawString("Defense:", 10, 45, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[6], 10 + ypos, 45, fontSmall[1], charIndexFontSmall, 0, true, g);

		ypos = 3 + drawString("Charm:", 10, 65, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[2], 10 + ypos, 65, fontSmall[1], charIndexFontSmall, 0, true, g);
		ypos = 3 + drawString("Wisdom:", 10, 80, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[27], 10 + ypos, 80, fontSmall[1], charIndexFontSmall, 0, true, g);
		ypos = 3 + drawString("Agility:", 10, 95, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[4], 10 + ypos, 95, fontSmall[1], charIndexFontSmall, 0, true, g);
		ypos = 3 + drawString("Strength:", 10, 110, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[3], 10 + ypos, 110, fontSmall[1], charIndexFontSmall, 0, true, g);
		drawString("Do you accept these settings?", 10, 131, 0, fontSmall[1], charIndexFontSmall, g,
				true, 0, 0);

		drawChoiceBox(false, actualChoice, actualChoiceBox, 10, 150, fontSmall[1], fontSmall[4],
				null, charIndexFontSmall, g, 0);
	}

	/**
	 * Shows the staff roll
	 * 
	 * @param g
	 * 
	 */
	private boolean drawStaffRoll(Graphics g) {
		int idx = 0;
		int ypos = 0;
		int xpos = 0;

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		if (yScroll < 0) {
			idx = Math.abs(yScroll) / 12;
			ypos = yScroll % 12;
		}
		else {
			ypos = yScroll;
		}

		while (ypos < 320 && idx < staffRoll.length) {
			if (staffRoll[idx] != "") {
				xpos = drawString(staffRoll[idx], 0, 0, 0, fontSmall[1], charIndexFontSmall, g, false, 0, 0);
				xpos = 240 - xpos >> 1;
				drawString(staffRoll[idx], xpos, ypos, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
			}
			ypos += 12;
			idx++;
		}
		return ypos > 0;
	}

	/**
	 * Method to save the characters and map-identifiers of the actual actors
	 * 
	 */
	private void saveMapActors() {
		firstPointerS = firstPointer;
		lastPointerS = lastPointer;
		firstEmptyPointerS = firstEmptyPointer;
		lastEmptyPointerS = lastEmptyPointer;
		lastCharIndexS = lastCharIndex;
		charParamsSave = cloneCharParams();
		oldEnemyCount = enemyCount;
	}

	/**
	 * Method to restore the saved characters and map-identifiers of the actors
	 * 
	 */
	private void restoreMapActors() {
		firstPointer = firstPointerS;
		lastPointer = lastPointerS;
		firstEmptyPointer = firstEmptyPointerS;
		lastEmptyPointer = lastEmptyPointerS;
		lastCharIndex = lastCharIndexS;
		charParams = charParamsSave;
		charParamsSave = null;
		enemyCount = oldEnemyCount;
	}

	/**
	 * Method to return a new deep copy of the normal charParams
	 */
	private int[][] cloneCharParams() {
		int arLength = 0;
		int[][] returnParams = new int[200][];

		for (int i = 0; i < charParams.length; i++) {
			arLength = charParams[i].length;
			int[] subArray = new int[arLength];
			for (int j = 0; j < arLength; j++) {
				subArray[j] = charParams[i][j];
			}
			returnParams[i] = subArray;
		}
		return returnParams;
	}

	/**
	 * Method to init particles (random sprites)
	 * 
	 * @param xPos
	 *            xPosition where the particles will start
	 * @param yPos
	 *            yPosition where the particles will start
	 * @param color
	 *            color or animation-id
	 * @param type
	 *            type of particle-movement, 0: random upward angles with falling curve, 1: spreading out in a circle,
	 *            2: contracting into a circle, 3: like 0, 4: moving left, 5: moving down
	 * @param count
	 *            the amount of particles
	 * 
	 */
	private void initParticles(int xPos, int yPos, int color, int type, int count) {
		particles = new int[count][9];
		pCount = 0;
		pInitX = xPos;
		pInitY = yPos;
		pInitColor = color;
		pInitType = type;
		pAddFinished = false;
		pWait = 3;
	}

	/**
	 * Method to add particles (random sprites)
	 * 
	 * @param xPos
	 *            xPosition where the particles will start
	 * @param yPos
	 *            yPosition where the particles will start
	 * @param color
	 *            color(sprite-id), 31 to 33 pick one of three sprites at random
	 * @param type
	 *            type of particle-movement, 0: random upward angles with falling curve, 1: spreading out in a circle,
	 *            2: contracting into a circle, 3: like 0, 4: moving left, 5: moving down
	 * @param count
	 *            the amount of particles
	 * 
	 */
	private void addParticles(int xPos, int yPos, int color, int type, int count) {
		int pcache = pCount;
		int tempVar = 0;

		if (type == 3) {
			type = 0; // type 3 moves like type 0
		}

		for (int i = pcache; i < count + pcache; i++) {
			tempVar = 0;
			switch (type) {
				case 0: // random angle between 320 and 40 degrees
					tempVar = Math.abs(random.nextInt()) % 80;

					if (tempVar > 40) {
						tempVar += 280;
					}

					particles[i][7] = 0; // using it as time-stamp
					particles[i][8] = 100;
					break;
				case 1:

					// angle steps of 10 degrees
					tempVar = i * 10;
					particles[i][7] = 0; // using it as time-stamp
					particles[i][8] = 30;
					break;
				case 2:

					// angle steps of 10 degrees
					tempVar = i * 10;
					particles[i][7] = 30; // using it as time-stamp
					particles[i][8] = 30;
					break;
				case 4:
				case 5:
					particles[i][7] = 0; // using it as time-stamp
					particles[i][8] = 30;
					break;
			}
			if (type != 4 && type != 5) {
				particles[i][4] = tempVar; // angle
				particles[i][0] = xPos; // start x
				particles[i][1] = yPos; // start y
				particles[i][2] = xPos; // current x
				particles[i][3] = yPos; // current y
				particles[i][6] = type; // particle type
			}
			else {
				int tx = 0;
				int ty = 0;
				if (type == 4) {
					tx = xPos + random.nextInt() % 10;
					ty = yPos + random.nextInt() % 12;
				}
				else {
					tx = xPos + random.nextInt() % 12;
					ty = yPos + random.nextInt() % 4;
				}
				particles[i][4] = 0; // angle
				particles[i][0] = tx;
				particles[i][1] = ty;
				particles[i][2] = tx;
				particles[i][3] = ty;
				particles[i][6] = type; // particle type
			}

			if (color >= 31) { //uses various colors
				switch (color) {
					case 31: {
						tempVar = Math.abs(random.nextInt() % 3);
						if (tempVar == 0) {
							particles[i][5] = 0;
						}
						else if (tempVar == 1) {
							particles[i][5] = 6;
						}
						else {
							particles[i][5] = 24;
						}
						break;
					}
					case 32: {
						tempVar = Math.abs(random.nextInt() % 3);
						if (tempVar == 0) {
							particles[i][5] = 8;
						}
						else if (tempVar == 1) {
							particles[i][5] = 12;
						}
						else {
							particles[i][5] = 18;
						}
						break;
					}
					case 33: {
						tempVar = Math.abs(random.nextInt() % 3);
						if (tempVar == 0) {
							particles[i][5] = 10;
						}
						else if (tempVar == 1) {
							particles[i][5] = 20;
						}
						else {
							particles[i][5] = 4;
						}
						break;
					}
				}
			}
			else {
				particles[i][5] = color; // color (=sprite)
			}
		}
		pCount += count;
	}

	/**
	 * Handles the existing particles (for each particle)
	 * 
	 * 
	 */
	private boolean handleParticles() {
		// now we can do the work with the existing particles
		int tempVar = 0;
		int rnd = 0;
		int addCount = 10;

		// particle fields: start x, start y, current x, current y, angle, color, type, time, max time

		if (particles == null) {
			return false;
		}

		try {

			if (!pAddFinished && particles.length > pCount) {
				pWait++;

				if (pWait > 3) {
					pWait = 0;
					if (pInitType > 0 && pInitType < 3) {
						addCount = particles.length;
					}
					else if (pInitType == 3) {
						addCount = 22;
					}
					if (particles.length - pCount < addCount && particles.length - pCount > 0) {
						addParticles(pInitX, pInitY, pInitColor, pInitType, particles.length
								- pCount);
					}
					else {
						addParticles(pInitX, pInitY, pInitColor, pInitType, addCount);
					}
				}

				if (particles.length == pCount) {
					pAddFinished = true;
				}

			}

			for (int i = 0; i < pCount;) {
				boolean particleRemoved = false;
				switch (particles[i][6]) { // move particles to actual position depending on type
					case 0: // particles[i][7] is time-stamp
						particles[i][7] += 2;
						tempVar = particles[i][7];
						particles[i][2] = particles[i][0] + getCircleX(particles[i][4], tempVar)
								+ random.nextInt() %2;
						particles[i][3] = particles[i][1] + getCircleY(particles[i][4], tempVar) + (tempVar*tempVar)/150;

						if (tempVar > particles[i][8]) {
							rnd = Math.abs(random.nextInt()) % 100;

							if (tempVar > particles[i][8] + 50) { // long over time
								if (rnd > 20) { // high chance to die
									killParticle(i);
									particleRemoved = true;
								}
								break;
							}

							if (rnd > 70) {
								killParticle(i);
								particleRemoved = true;
							}
						}
						break;
					case 1: // particles[i][7] is time-stamp
						particles[i][7] += 2;
						tempVar = particles[i][7];
						particles[i][2] = particles[i][0] + getCircleX(particles[i][4], tempVar);
						particles[i][3] = particles[i][1] + getCircleY(particles[i][4], tempVar);
						if (tempVar > particles[i][8]) {
							// max-time reached for this particle
							tempVar = Math.abs(random.nextInt()) % 100;
							if (tempVar > 50) {
								// kill Particle
								killParticle(i);
								particleRemoved = true;
							}
						}
						break;
					case 2:
						particles[i][7] -= 2;
						tempVar = particles[i][7];
						particles[i][2] = particles[i][0] + getCircleX(particles[i][4], tempVar);
						particles[i][3] = particles[i][1] + getCircleY(particles[i][4], tempVar);
						if (tempVar <= 0) {
							// the particle reached the center
							killParticle(i);
							particleRemoved = true;
						}
						break;
					case 4:
						particles[i][7] += 2;

						tempVar = particles[i][7];
						particles[i][2] -= 4; // always move 4 pixels to the left

						if (tempVar > particles[i][8]) {
							rnd = Math.abs(random.nextInt()) % 100;

							if (tempVar > particles[i][8] + 50) { // long over time
								if (rnd > 20) // high chance to die
								{
									killParticle(i);
									particleRemoved = true;
								}
								break;
							}

							if (rnd > 70) {
								killParticle(i);
								particleRemoved = true;
							}
						}
						break;
					case 5:
						particles[i][7] += 2;

						tempVar = particles[i][7];
						particles[i][3] += 2; // always move 2 pixels down

						if (tempVar > particles[i][8]) {
							rnd = Math.abs(random.nextInt()) % 100;

							if (tempVar > particles[i][8] + 50) { // long over time
								if (rnd > 20) // high chance to die
								{
									killParticle(i);
									particleRemoved = true;
								}
								break;
							}

							if (rnd > 70) {
								killParticle(i);
								particleRemoved = true;
							}
						}
						break;

				}

				// a removed particle was replaced by the last one, so check the same index again
				if (!particleRemoved) {
					i++;
				}
			}

			if (pCount > 0) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			if (pCount > 0) {
				return true;
			}

			return false;
		}

	}

	/**
	 * Kills a particle, handles all the special cases we have with deleting
	 * 
	 * 
	 * @param idx
	 *            The id of the particle that we want to delete
	 */
	private void killParticle(int idx) {
		if (pCount < 2) {
			killParticles(); // only one particle left, delete all
			return;
		}

		// move the last particle into the freed slot
		if (idx == pCount - 1) {
			pCount--;
			particles[pCount] = null;
		}
		else {
			particles[idx] = particles[pCount - 1];
			pCount--;
			particles[pCount] = null;
		}
	}
}
