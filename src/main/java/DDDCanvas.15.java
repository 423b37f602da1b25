import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DDDCanvas extends FullCanvas implements Runnable {

	// Screen characteristics
	private int actScreenHeight;
	private int yOffset = 0;

	// Scroll characteristics
	private int xScroll = 0, yScroll = 0;

	// The set of sprite-images
	private Image charImages[] = new Image[8];
	// Per object: 0 x, 1 y, 3 frame, 5 type, 6 image, 9 next object,
	// 11 draw height, 12 enemy id, 13 energy
	private int charParams[][] = new int[200][];
	private int spriteWidth[] = new int[107];
	private int spriteHeight[] = new int[107];

	// Selected enemy and the list of objects
	private int selectedEnemy = -1;
	private int firstPointer, lastPointer;

	// Data for enemies
	Object[] oEnemyData = null;

	// Text for textbox
	String textBoxContent = "";

	// Fonts
	Image fontSmall[] = new Image[6];
	byte charIndexFontSmall[][] = null;


	/**
	 *Draws the Icon showing the charcteristics of the dragon
	 */
	private final void drawStatusIcon(int objIndex, int xPos, int yPos,
			Graphics g) {
		g.setClip(xPos, yPos, 12, 12);
		g.drawImage(charImages[7], xPos - objIndex * 12, yPos,
				0x14 /* LEFT | TOP */);
	}


	/**
	 *Draws the object with sprite 'spriteIndex' at location (xPos,yPos)
	 */
	private final void drawSprite(int spriteIndex, int xPos, int yPos, Graphics g) {
		int imageIndex = charParams[spriteIndex][6];

		int actFrame = charParams[spriteIndex][3];
		Image spriteImg = charImages[imageIndex];

		int objIndex = charParams[spriteIndex][5];
		int height = spriteHeight[objIndex];
		int width = spriteWidth[objIndex];

		int yFrame, xFrame;
		yFrame = xFrame = 0;
		if (objIndex==13 && isChestOpen(spriteIndex))
			actFrame++;

		if (height == 16) {
			xFrame = (actFrame & 7) << 4;
			yFrame = (actFrame >> 3) << 4;
		} else if (height == 24) {
			if (imageIndex == 6) { // image 6 has 8 frames of 24 pixels per row
				xFrame = (actFrame & 7) * 24;
				yFrame = ((actFrame & 0xFFF8) * 3);
			} else {
				xFrame = (actFrame & 0x0F) << 4;
				yFrame = ((actFrame & 0xFFF0) >> 1) * 3;
			}
		}
		if (height == 8) {
			xFrame = (actFrame & 0x0F) << 3;
			yFrame = (actFrame >> 4) << 3;
		}

		g.setClip(xPos, yPos, width, height);
		g.drawImage(charImages[charParams[spriteIndex][6]], xPos
				- xFrame, yPos - yFrame, 0x14 /* LEFT | TOP */);
	}


	/**
	 *Get the length of the string in pixels
	 *@param (String) The text to calculate the length of
	 *@param (byte[][]) The font-character-indices
	 *@return (int) The displayed width of the string in pixels
	 */
	private int getStringLen(String text, byte charIndex[][]) {
		int x = 0;

		if (text==null) return 0;
		for (int i=0,l=text.length();i<l; i++) {
			x += charIndex[text.charAt(i)][2];
		}
		return x;
	}


	/**
	 *Draws a square representing the dragons range
	 *@param (int) the dragon
	 *@param (int) the range
	 *@param (int) color
	 */
	private void drawRange(int spriteIndex, int range, int color, Graphics g) {
		int sx1, sx2, sx3, sx4;
		int sy1, sy2, sy3, sy4;
		int _x, _y;

		_x = charParams[spriteIndex][0] & 0xfffffff0;
		_y = (charParams[spriteIndex][1]
				+ charParams[spriteIndex][11] - 1) & 0xfffffff0;

		g.setClip(0, yOffset, 240, actScreenHeight);
		g.setColor(color);
		sx3 = sx1 = sx2 = sx4 = _x;
		sx1 += 16;
		sx4 += 16;

		sy1 = sy2 = sy3 = sy4 = _y;
		sy1 -= range * 16;
		sy2 -= range * 16;
		sy2 += 16;
		sy3 += (range + 1) * 16;
		sy4 += range * 16;
		for (int i = 0; i <= range; i++) {
			g.drawLine(sx1 - xScroll, sy1 - yScroll + yOffset, sx2 - xScroll,
					sy1 - yScroll + yOffset);
			g.drawLine(sx2 - xScroll, sy1 - yScroll + yOffset, sx2 - xScroll,
					sy2 - yScroll + yOffset);
			g.drawLine(sx3 - xScroll, sy1 - yScroll + yOffset, sx4 - xScroll,
					sy1 - yScroll + yOffset);
			g.drawLine(sx4 - xScroll, sy1 - yScroll + yOffset, sx4 - xScroll,
					sy2 - yScroll + yOffset);
			g.drawLine(sx1 - xScroll, sy3 - yScroll + yOffset, sx2 - xScroll,
					sy3 - yScroll + yOffset);
			g.drawLine(sx2 - xScroll, sy3 - yScroll + yOffset, sx2 - xScroll,
					sy4 - yScroll + yOffset);
			g.drawLine(sx3 - xScroll, sy3 - yScroll + yOffset, sx4 - xScroll,
					sy3 - yScroll + yOffset);
			g.drawLine(sx4 - xScroll, sy3 - yScroll + yOffset, sx4 - xScroll,
					sy4 - yScroll + yOffset);

			sx1 -= 16;
			sx2 -= 16;
			sx3 += 16;
			sx4 += 16;
			sy1 += 16;
			sy2 += 16;
			sy3 -= 16;
			sy4 -= 16;
		}
	}


	/**
	 *Is the enemy in range of the dragon?
	 *@param (int) the dragon
	 *@param (int) the enemy
	 *@param (int) the range in tiles
	 *@return (boolean) if enemy is in range
	 */
	private boolean isInRange(int spriteIndexA, int spriteIndexB, int range) {
		int typA = charParams[spriteIndexA][5];
		int x1 = charParams[spriteIndexA][0]
				+ (spriteWidth[typA] >> 1);
		int y1 = charParams[spriteIndexA][1]
				+ charParams[spriteIndexA][11];
		x1 &= 0xfffffff0;
		y1 &= 0xfffffff0;
		x1 += 8;
		y1 += 8;

		int typB = charParams[spriteIndexB][5];
		int x2 = charParams[spriteIndexB][0]
		      + (spriteWidth[typB] >> 1);
		int y2 = charParams[spriteIndexB][1]
		      + charParams[spriteIndexB][11];
		x2 &= 0xfffffff0;
		y2 &= 0xfffffff0;
		x2 += 8;
		y2 += 8;

		if (y2 < y1 - range * 16)
			return false;
		if (y2 > y1 + range * 16)
			return false;
		range = range * 16 - Math.abs(y2 - y1);
		if (x2 < x1 - range)
			return false;
		if (x2 > x1 + range)
			return false;
		return true;
	}


	/**
	 *Sets the destination of the object to the tile next to the player
	 *@param (int) the object
	 *@param (int) directon
	 */
	private void teleport(int objectIndex, int dir) {
		int typ = charParams[0][5];
		int x1 = (charParams[0][0] + (spriteWidth[typ] >> 1)
				& 0xfffffff0) + 8;
		int y1 = (charParams[0][1]
				+ charParams[0][11] & 0xfffffff0) + 8;
 
		switch (dir) {
		case 0: // south
			y1 += 16;
			break;
		case 1: // north
			y1 -= 16;
			break;
		case 2: // east
			x1 += 16;
			break;
		case 3: // west
			x1 -= 16;
			break;
		}

		typ = charParams[objectIndex][5];
		destXPos = x1 - (spriteWidth[typ] >> 1);
		destYPos = y1 - charParams[objectIndex][11];
	}

	/**
	 *Which teleports are allowed?
	 */
	private int getTeleportDir() {
		for (int i = 0; i <= 3; i++) {
			if (checkWaysToGo(0, i, 0, null))
				return i;
		}
		return -1;
	}


	/**
	 *Draws possible ways to go
	 *@param (int) the spriteNr
	 *@param (int) direction (0 south, 1 north, 2 east, 3 west, -1 draw all)
	 *@param (int) color
	 *@param (Graphics) the graphics object
	 *@return (boolean) is this way clear?
	 */
	private boolean checkWaysToGo(int spriteIndex, int direction, int color,
			Graphics g) {
		int x1, y1, x2, y2, x3, y3;
		int tileAllow = -1;

		x1 = charParams[spriteIndex][0] & 0xfffffff0;
		y1 = (charParams[spriteIndex][1] + charParams[spriteIndex][11] - 1) & 0xfffffff0;
		int spriteType = charParams[spriteIndex][5];
		if (spriteType == 7)
			tileAllow = -2;
		else if (spriteType == 11 && !isDungeonMap)
			tileAllow = -3;

		if (direction == -1) {
			g.setClip(0, yOffset, 240, actScreenHeight);
			g.setColor(color);
		}

		//Left
		x2 = x1 - 16;
		y2 = y1 + 16;
		if (direction == 3 || direction == -1) {
			if (!freePlaceForSprite(tileAllow, x2, y1) || isSpriteOnTile(spriteIndex, x2, y1) || x2<0 || (isOutsideFightBorder(spriteIndex, -16, 0)&& isLevelBoss)) {
				if (direction == 3)
					return false;
				if (direction == -1) {
					g.drawLine(x1 - xScroll, y1 - yScroll + yOffset, x1
							- xScroll, y2 - yScroll + yOffset);
				}
			} else {
				if (direction == 3)
					return true;
				if (direction == -1) {
					g.drawLine(x2 - xScroll, y1 - yScroll + yOffset, x1
							- xScroll, y1 - yScroll + yOffset);
					g.drawLine(x2 - xScroll, y1 - yScroll + yOffset, x2
							- xScroll, y2 - yScroll + yOffset);
					g.drawLine(x2 - xScroll, y2 - yScroll + yOffset, x1
							- xScroll, y2 - yScroll + yOffset);
				}
			}
		}

		//Right
		x1 += 16;
		x2 = x1 + 16;
		if (direction == 2 || direction == -1) {
			if (!freePlaceForSprite(tileAllow, x1, y1) || isSpriteOnTile(spriteIndex, x1, y1) || x2 > levelWidth || (isOutsideFightBorder(spriteIndex, 16, 0)&& isLevelBoss)) {
				if (direction == 2)
					return false;
				if (direction == -1) {
					g.drawLine(x1 - xScroll, y1 - yScroll + yOffset, x1
							- xScroll, y2 - yScroll + yOffset);
				}
			} else {
				if (direction == 2)
					return true;
				if (direction == -1) {
					g.drawLine(x1 - xScroll, y1 - yScroll + yOffset, x2
							- xScroll, y1 - yScroll + yOffset);
					g
							.drawLine(x2 - xScroll, y1 - yScroll + yOffset, x2
									- xScroll, y2 - yScroll + yOffset);
					g.drawLine(x1 - xScroll, y2 - yScroll + yOffset, x2
							- xScroll, y2 - yScroll + yOffset);
				}
			}
		}

		//Up
		x3 = x1 - 16;
		y3 = y1 - 16;
		if (direction == 1 || direction == -1) {
			if (!freePlaceForSprite(tileAllow, x3, y3) || isSpriteOnTile(spriteIndex, x3, y3) || y3<0 || (isOutsideFightBorder(spriteIndex, 0, -16)&& isLevelBoss)) {
				if (direction == 1)
					return false;
				if (direction == -1) {
					g.drawLine(x3 - xScroll, y1 - yScroll + yOffset, x1
							- xScroll, y1 - yScroll + yOffset);
				}
			} else {
				if (direction == 1)
					return true;
				if (direction == -1) {
					g.drawLine(x3 - xScroll, y3 - yScroll + yOffset, x3
							- xScroll, y1 - yScroll + yOffset);
					g.drawLine(x3 - xScroll, y3 - yScroll + yOffset, x1
							- xScroll, y3 - yScroll + yOffset);
					g.drawLine(x1 - xScroll, y3 - yScroll + yOffset, x1
							- xScroll, y1 - yScroll + yOffset);
				}
			}
		}

		//Down 
		y3 = y2 + 16;
		if (direction == 0 || direction == -1) {
			if (!freePlaceForSprite(tileAllow, x3, y2) || isSpriteOnTile(spriteIndex, x3, y2) || y3 > levelHeight || (isOutsideFightBorder(spriteIndex, 0, 16)&& isLevelBoss)) {
				if (direction == 0)
					return false;
				if (direction == -1) {
					g.drawLine(x3 - xScroll, y2 - yScroll + yOffset, x1
							- xScroll, y2 - yScroll + yOffset);
				}
			} else {
				if (direction == 0)
					return true;
				if (direction == -1) {
					g.drawLine(x3 - xScroll, y2 - yScroll + yOffset, x3
							- xScroll, y3 - yScroll + yOffset);
					g.drawLine(x3 - xScroll, y3 - yScroll + yOffset, x1
							- xScroll, y3 - yScroll + yOffset);
					g.drawLine(x1 - xScroll, y2 - yScroll + yOffset, x1
							- xScroll, y3 - yScroll + yOffset);
				}
			}
		}
		return false;
	}


	private int univAnimPhase = 0;
	private int univCounter = 0;
	private int univStep = 0;

	/**
	 *Initialize generalized linecolor pulsating
	 */
	private void initColorMorph() {
		univCounter = 0;
		univStep = 1;
	}


	/**
	 *Generalized linecolor pulsating
	 *@param (int) start color
	 *@param (int) end color
	 *@return (int) the interpolated color
	 */
	private int getMorphedLineColor(int startColor, int endColor) {
		int r1 = startColor >> 16;
		int g1 = (startColor >> 8) & 0xff;
		int b1 = startColor & 0xff;
		int r2 = endColor >> 16;
		int g2 = (endColor >> 8) & 0xff;
		int b2 = endColor & 0xff;

		r1 = r1 + ((r2 - r1) * univCounter) / 16;
		g1 = g1 + ((g2 - g1) * univCounter) / 16;
		b1 = b1 + ((b2 - b1) * univCounter) / 16;

		startColor = r1 << 16;
		startColor |= g1 << 8;
		startColor |= b1;

		univCounter += univStep;
		if (univCounter > 16) {
			univCounter = 15;
			univStep = -1;
		} else if (univCounter < 0) {
			univCounter = 1;
			univStep = 1;
		}
		return startColor;
	}


	/**
	 *Checks whether another sprite stands on a field
	 *@param (int) The sprite-ID that is to be ignored (-1 means no ignore)
	 *@param (int) The x position of the field
	 *@param (int) The y position of the field
	 *@return (boolean) true if a sprite is on the field
	 */
	private boolean isSpriteOnTile(int spriteIndex, int x, int y) {
		boolean isOnTile;
		int x2 = x + 16 - 1;
		int y2 = y + 16 - 1;
		int object = firstPointer;
		do {
			int objectX = charParams[object][0]
					+ (spriteWidth[charParams[object][5]] >> 1);
			int objectY = charParams[object][1]
					+ (charParams[object][11] - 1);
			//this sprite must not be added to the result
			isOnTile = true;
			if (object == spriteIndex)
				isOnTile = false;
			else if (objectY < y) //sprite must be in range
				isOnTile = false;
			else if (objectY > y2)
				isOnTile = false;
			else if (objectX < x)
				isOnTile = false;
			else if (objectX > x2)
				isOnTile = false;

			if (object == lastPointer)
				return isOnTile;
			else
				object = charParams[object][9];
		} while (!isOnTile);
		return true;
	}


	private void drawStatusBar(int x, int y, int actVal, int maxVal, int gfxType, Graphics g) {
		int xPic = 0;
		int yPic = 40;
		int barWidth = 45;
		int frameWidth = 47;
		int actWidth;

		if (gfxType == 1) { // enemy
			xPic = 92;
			barWidth = 31;
			frameWidth = 33;
		}


		actWidth = maxVal>0 ? barWidth * actVal / maxVal : 0;

		//Draw frame
		g.setClip(x, y, frameWidth, 4);
		g.drawImage(frameBorders, x - xPic, y - yPic, 0x14 /* LEFT | TOP */);

		//Draw box
		g.setClip(x+1, y+1, actWidth , 2);
		g.drawImage(frameBorders, x + 1 - xPic - frameWidth, y + 1 - yPic, 0x14 /* LEFT | TOP */);
	}


	/**
	 * Draws the embracing cursor for an selected sprite
	 */
	private void drawSelectCursor(int spriteIndex, Graphics g) {
		int xPic = 128;
		int x = charParams[spriteIndex][0] - xScroll - 2;
		int y = charParams[spriteIndex][1] - yScroll - 2 + yOffset;
		int width = spriteWidth[charParams[spriteIndex][5]];

		x -= univAnimPhase;
		y -= univAnimPhase;
		int x2 = x + (width - 4 + (univAnimPhase << 1));
		int y2 = y + (charParams[spriteIndex][11] - 4 + (univAnimPhase << 1));

		g.setClip(x, y, 8, 8);
		g.drawImage(frameBorders, x - xPic, y, 0x14 /* LEFT | TOP */);
		xPic += 8;
		g.setClip(x2, y, 8, 8);
		g.drawImage(frameBorders, x2 - xPic, y, 0x14 /* LEFT | TOP */);
		xPic += 16;
		g.setClip(x2, y2, 8, 8);
		g.drawImage(frameBorders, x2 - xPic, y2, 0x14 /* LEFT | TOP */);
		xPic -= 8;
		g.setClip(x, y2, 8, 8);
		g.drawImage(frameBorders, x - xPic, y2, 0x14 /* LEFT | TOP */);
	}


	/**
	 *Draws the frame with an embedded energy bar of the selected enemy
	 *@param Graphics The graphics-context
	 */
	private void drawLabel(int objIndex, Graphics g) {
		// select enemy
		String enemyName = getObjectName(oEnemyData, charParams[objIndex][12]);
		int maxEnergy = getEnemyParam(oEnemyData, 5, charParams[objIndex][12]);

		// calculate length of box
		int lenOfCaption = getStringLen(enemyName, charIndexFontSmall);
		int xPos = charParams[objIndex][0] - xScroll - 14;
		if (xPos < 0)
			xPos = 0;
		else if (xPos + lenOfCaption + 4 > 240)
			xPos = 240 - lenOfCaption - 4;
		int yPos = charParams[objIndex][1] - yScroll - 20 + yOffset;
		if (yPos < yOffset)
			yPos = charParams[objIndex][1] + charParams[objIndex][11] + 13 - yScroll;

		// Draw box
		drawFramedBox(xPos, yPos, lenOfCaption + 4, 14, 0, g);
		drawString(enemyName, xPos + 2, yPos + 2, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);

		// Draw status bar
		drawStatusBar(xPos, yPos - 8, charParams[selectedEnemy][13], maxEnergy, 1, g);

		// Draw status icons
		drawStatusIcons(selectedEnemy, xPos + lenOfCaption + 6, yPos + 2, g);
	}


	private void drawLabel(String text, int x, int y, int alignment, Graphics g) {
		int boxX = 0;
		int textWidth = getStringLen(text, charIndexFontSmall);
		if (alignment == 1) // hcenter
			boxX = x - (textWidth + 4) / 2;
		else if (alignment == 8) // right
			boxX = x - (textWidth + 4);
		drawFramedBox(boxX, y, textWidth + 4, 14, 0, g);
		drawString(text, boxX + 2, y + 2, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
	}


	/** Draws a string using the given character font
	 *	@param text The string to be drawn
	 *	@param xPos The x coordinate where the top left of the string is to be drawn
	 *	@param yPos The y coordinate where the top left of the string is to be drawn
	 *	@param maxWidth The maximum width (in pixels) that can be used by the string. Use 0 for no limit
	 *	@param font The pixel data for the font, where each character is 10 pixels high
	 *	@param charIndex The source position (bytes 0 and 1) and width (byte 2) of each character
	 *	@param g The graphics context to be drawn on
	 *	@param draw Whether to actually draw the string using the Java commands. Use this for a speed increase when just trying to determine the width of the string
	 *	@param startChar The character offset to start drawing at (eg. to start drawing not at the beginning of the string)
	 *	@param maxLines The maximum number of lines to be drawn. Use 0 for 256
	 *	@return The width of the string in pixels (if maxWidth is 0) or the number of lines
	 */
	private int drawString(String text, int xPos, int yPos, int maxWidth, Image font, byte charIndex[][], Graphics g, boolean draw, int startChar, int maxLines) {
		int x = 0;
		int y = 0;
		int lines = 1;
		boolean skipChar = false;

		if (maxLines == 0)
			maxLines = 256;

		if (text == null)
			return 1;

		int length = text.length();
		int i;
		for (i = startChar; i < length && lines <= maxLines; i++) {
			char a = text.charAt(i);

			// Line break
			if (a == (char) 10) {
				yPos += 10;
				x = 0;
				lines++;
			} else {
				// Check whether the next word still fits into the line
				if (a == (char) 32 && i < (length - 1)) {
					int j = i + 1;
					int xMin = 4;
					char b = text.charAt(j);

					while (j < length && b != (char) 32 && b != (char) 10) {
						xMin += charIndex[b][2];
						if (++j < length)
							b = text.charAt(j);
					}

					if (maxWidth != 0 && x + xMin > maxWidth - 6) {
						yPos += 10;
						x = 0;
						lines++;
						skipChar = true;
					}
				}

				// The space that caused the line break is not drawn
				if (skipChar)
					skipChar = false;
				else {
					byte fontSpriteData[] = charIndex[a];
					byte charWidth = fontSpriteData[2];
					if (draw) {
						g.setClip(xPos + x, yPos, charWidth, 10);
						g.drawImage(font, xPos + x - fontSpriteData[0], yPos - fontSpriteData[1], 0x14 /* LEFT | TOP */);
					}
					x += charWidth;
				}
			}
		}
		if (text == textBoxContent) {
			if (lines > maxLines)
				nextPageIndex = i;
			else
				nextPageIndex = 0;
		}
		if (draw)
			g.setClip(0, 0, 240, 320);
		if (maxWidth == 0)
			return x;
		return lines;
	}


	/**
	 * Draws a framed box
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param fill 0: plain frame <br>
	 *             1: other border tiles plus marks in the centre of each side
	 * @param g
	 */
	private void drawFramedBox(int x, int y, int w, int h, int fill, Graphics g) {
		int xpic = 0;
		int ypic = 0;
		int x1, y1, x3, y2;
		int val1, val2;

		y1 = y + h - 8;
		y2 = y + 8;
		x3 = x + 8;
		x1 = x + w - 8;

		if (fill == 0) {
			xpic = 80;
		} else {
			ypic = -16;
		}
		drawBorderTile(x, y, xpic, g);
		drawBorderTile(x1, y, xpic + 8, g);
		drawBorderTile(x, y1, xpic + 16, g);
		drawBorderTile(x1, y1, xpic + 24, g);

		// Left & right lines and the inner area
		if (h > 16) {
			do {
				drawBorderTile(x, y2, xpic + 32, g);
				drawBorderTile(x1, y2, xpic + 40, g);
				val2 = x1 - x - 8;
				if (val2 <= 160) {
					g.setClip(x3, y2, val2, 8);
					g.drawImage(frameBorders, x3, y2 - 10, 0x14 /* LEFT | TOP */);
				} else {
					g.setClip(x3, y2, 160, 8);
					g.drawImage(frameBorders, x3, y2 - 10, 0x14 /* LEFT | TOP */);
					g.setClip(x3 + 160, y2, val2 - 160, 8);
					g.drawImage(frameBorders, x3 + 160, y2 - 10, 0x14 /* LEFT | TOP */);
				}
				y2 += 8;
			} while (y2 < y1);

			if (y2 > y1) {
				val1 = y2 - y1;
				y2 -= 8;
				g.setClip(x3, y2, x1 - x3, val1);
				g.drawImage(frameBorders, x3, y2 - 10, 0x14 /* LEFT | TOP */);
			}
		}

		// Top & bottom lines
		val2 = x1 - x3;
		if (val2 <= 160) {
			g.setClip(x3, y, x1 - x3, 8);
			g.drawImage(frameBorders, x3, y -8 + ypic, 0x14 /* LEFT | TOP */);

			g.setClip(x3, y1, x1 - x3, 8);
			g.drawImage(frameBorders, x3, y1 -16 + ypic, 0x14 /* LEFT | TOP */);
		} else {
			g.setClip(x3, y, 160, 8);
			g.drawImage(frameBorders, x3, y - 8 + ypic, 0x14 /* LEFT | TOP */);
			g.setClip(x3, y1, 160, 8);
			g.drawImage(frameBorders, x3, y1 - 16 + ypic, 0x14 /* LEFT | TOP */);
			val1 = x3 + 160;
			g.setClip(val1, y, val2 - 160, 8);
			g.drawImage(frameBorders, val1, y - 8 + ypic, 0x14 /* LEFT | TOP */);
			g.setClip(val1, y1, val2 - 160, 8);
			g.drawImage(frameBorders, val1, y1 - 16 + ypic, 0x14 /* LEFT | TOP */);
		}

		if (fill == 1) {
			// Draw lines in the centre (depending on height)
			if (h > 15) {
				drawBorderTile(x, (h >> 1) + y - 4, 64, g);
				drawBorderTile(x1, (h >> 1) + y - 4, 64 + 8, g);
			}

			// Draw lines in the centre (depending on width)
			if (w > 15) {
				drawBorderTile((w >> 1) + x - 4, y, 48, g);
				drawBorderTile((w >> 1) + x - 4, y1, 48 + 8, g);
			}
		}
	}


	private void drawBorderTile(int x, int y, int xpic, Graphics g) {
		g.setClip(x, y, 8, 8);
		g.drawImage(frameBorders, x - xpic, y, 0x14 /* LEFT | TOP */);
	}


	private int levelWidth;
	private int levelHeight;
	private int destXPos = 0;
	private int destYPos = 0;
	private Image frameBorders = null;	
	private boolean isDungeonMap = false;
	private boolean isLevelBoss = false;
	private int nextPageIndex = 0;
}
