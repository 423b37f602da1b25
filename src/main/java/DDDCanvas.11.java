import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DDDCanvas extends FullCanvas implements Runnable {
	
	Random random = null;
	
	private int hDW, hDH;
	private int gameState = 0;
	private int nextGameState = 0;
	private int nextSubState = 0;
	private int subState = 0, iconOffsetDestination;

	private static int[] sintab = new int[]{0, 5711, 11380, 16962, 22415, 27696, 32768, 37590, 42126,
			46341, 50203, 53684, 56756, 59395, 61584, 63303, 64540, 65286, 65536};
	
	private int levelWidth, levelHeight;
	private byte[][] levelMap;
	private short[][] roofIds = null;
	private int xScroll = 0, yScroll = 0;
	private int actScreenHeight;
	private int yOffset = 0;
	private int oldXPosInLevel;
	private int afterAnimTrigger = 0;
	int trapType = -1;
	private int charParams[][] = new int[200][];
	private int spriteWidth[] = new int[107];
	private int selectedEnemy = -1;
	private int lastSelectedEnemy = -1;
	private int fireingSprite = -1;
	private int actualRange = 1;
	private int firstPointer;
	private int lastPointer;
	private int firstEmptyPointer;
	private int lastCharIndex = 0;
	private int enemyCount = 0;
	private static byte[] level_enemys = new byte[] {1,1,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,4,4,4,4,4,4,5,5,5,5,5,5,6,6,6};
	Object[] oEnemyData = null;
	private int lightDuration = 0;
	private Image fightIcons = null;

	static int[] game_vars = new int [96];
	
	private int univAnimCount = 50, univAnimPhase = 0;
	private int poisonCount = 600;
	
private void drawIconCircle(int kDegrees, int radius, Graphics g) {
	String[] kIconName = {"Move", "Attack", "Magic", "Equipment", "Search", "Items", "Status", "Wait"};
	int xc = charParams[0][0] - xScroll + 8;
	int yc = charParams[0][1] - yScroll + yOffset + 12;
	if ((xc - 60) < 0 || (xc + 60) > 240) {
		xc = hDW;
		yc = hDH + yOffset;
	} else {
		if ((yc - 60) < yOffset || (yc + 60) > (actScreenHeight + yOffset)) {
			xc = hDW;
			yc = hDH + yOffset;
		}
	} //center-point of the 'cursor'
	
	if (subState == 0 || subState == 3) {
		univAnimCount++;
		if (univAnimCount > 3
				|| (subState == 3 && univAnimCount > 1)) {
			univAnimPhase = (univAnimPhase + 1) % 2;
			univAnimCount = 0;
		}
	} else {
		univAnimPhase = 0;
	}

	int numOfIcons = 0;
	if (kDegrees == 0) {
		kDegrees = 360; 
	}
	for (int i = 0; i < 360; i += 45) {
		int iconX = getCircleX(i + kDegrees, radius) + xc - 11;
		int iconY = getCircleY(i + kDegrees, radius) + yc - 11;
		g.setClip(iconX, iconY, 24, 23);
		int lookForAnim;
		if (nextGameState == 2 && numOfIcons == 0) {
			lookForAnim = 8;
		} else {
			lookForAnim = numOfIcons;
		}
		if (univAnimPhase == 0
		|| (subState != 3 && (360 - kDegrees) != numOfIcons * 45)
		|| (subState == 3 && (360 - iconOffsetDestination) != i)) {
			g.drawImage(fightIcons, iconX, iconY - 24 * lookForAnim, Graphics.TOP | Graphics.LEFT);
		} 
		numOfIcons++;
	}
	if (subState == 0) {
		kIconName[0] = nextGameState != 2 ? "Interact" : "Move";
		drawLabel(kIconName[(8 - (kDegrees / 45))], xc, yc - radius - 30, Graphics.HCENTER, g);
	}
}

private int sqrt(int a) {
	int newnum = 1, tmpnum = 1, lastnum = 1;
	while(newnum < a) {
		tmpnum++;
		lastnum = newnum;
		newnum = tmpnum * tmpnum;
	}
	if (Math.abs(a - newnum) > Math.abs(a - lastnum)) {
		tmpnum--;
	}
	return tmpnum;
}

private int getAngle(int x, int y) {
	int rad = sqrt((x*x) + (y*y));
	int an = 5, cx = getCircleX(5, rad);
	while(x != cx) {
		an += 5;
		cx = getCircleX(an, rad);
	}
	return Math.abs(90 - an);	
}

private int getCircleX(int deg, int radius) {
	int orientation = 0;
	if (deg > 360) {
		deg -= 360;
	}
	if (deg > 90) {
		if (deg <= 180) {
			deg = 180 - deg;
		} else if (deg <= 270) {
			deg -= 180;
			orientation = 1;
		} else {
			deg = 360 - deg;
			orientation = 1;
		}
	}

	int vector = ((sintab[(deg /5)] * radius) >> 16);                   

	if (orientation == 1) {
		vector = - vector;
	}
	return  vector;
}

private int getCircleY(int deg, int radius) {
	if (deg > 90) {
		return getCircleX(deg - 90, radius);
	} else {
		return getCircleX(deg + 270, radius);
	} 
}

private int getTerrainPos(short[][] map, int maxChoice, boolean inWater) {

	int width = 0, randPlace;

	for(int count=0; count < maxChoice; count++) {
		if 
		( (isWaterTile(getTile(map[count][0] >> 4, (map[count][1]+8) >> 4)) && inWater )
		|| (!isWaterTile(getTile(map[count][0] >> 4, (map[count][1]+8) >> 4)) && !inWater)) {
			width++;
		} 

	}

	randPlace = Math.abs(random.nextInt()) % width;
	int count = -1; // incremented before the first check
	int second_round = 1; // set to 0 once a matching position was seen
	do {
		count++;
		if 
		( (isWaterTile(getTile(map[count][0] >> 4, (map[count][1]+8) >> 4)) && inWater )
		|| (!isWaterTile(getTile(map[count][0] >> 4, (map[count][1]+8) >> 4)) && !inWater)) {
			randPlace--;
			second_round = 0;
		}
		if ((randPlace) <= 0 && second_round == 0) { // stop at the chosen match
			return count;
		}
	} while(true);
}

private int selectFirstEnemy(boolean inRange, boolean toIteract) {
	int walker = 0, j = 0, _return = -1, enemyInRange = 0;
	
	boolean p = true;
	
	if (firstPointer != 0) {
		walker = firstPointer;
	} else {
		if (firstPointer == lastPointer) {
			return -1;
		} else {
			walker = charParams[firstPointer][9];
		}
	}
	int runner = walker;
	do {
		if ((charParams[runner][1] + charParams[runner][11]  >= 
		charParams[walker][1] + charParams[walker][11] ||
		runner == walker)
		 && runner != 0 && (!inRange || isInRange(0, runner, actualRange))) {
			enemyInRange++;
			if (!toIteract || viewLine(runner)) {
				walker = runner;
				_return = walker;
				j++;
			}
		}
		if (runner != lastPointer) {
			runner = charParams[runner][9];
		}
		else 
			p = false;
	}
	while(p);


	if (_return == -1) {
		if (enemyInRange == 0) { 
			return -1;
		} else {
			if (j == 0) {  
				return -2;
			}
		}
	}

	//select the left char
	walker = this.firstPointer;

	p = true;

	do {
		int xStart = charParams[walker][1];
		int xEnd = charParams[_return][1];
		int yStart = charParams[walker][1] + charParams[walker][11];
		int yEnd = charParams[_return][1] + charParams[_return][11];

		
		
		if 
		(((yStart >= xEnd && yStart <= yEnd)
		|| (xStart >= xEnd && xStart <= yEnd)
		|| (yEnd >= xStart && yEnd <= yStart)
		|| (yEnd >= xStart && yEnd <= yStart))
				&& walker != 0 && (!inRange || isInRange(0, walker, actualRange)) && (!toIteract || viewLine(walker))) {
			if (charParams[walker][0] < charParams[_return][0]) {
				_return = walker; 
			}
		}
		
		if (walker != lastPointer) {
			walker = charParams[walker][9];
		}
		else
			p = false;

	} while(p);

		return _return;
}

private int getScreenOverlap(int sprite) {
	int x_start = charParams[sprite][0] - xScroll;
	int y_start = charParams[sprite][1] - yScroll + yOffset;
	int x_end = x_start + spriteWidth[charParams[sprite][5]];
	int y_end = y_start + charParams[sprite][11];
	if (x_end + 16 > 240) {
		return 2;
	}
	if (y_end + 16 > actScreenHeight + yOffset) {
		return 0;
	}
	if (x_start - 16 < 0) {
		return 3;
	}
	if (y_start - 16 < yOffset) {
		return 1;
	}
	return -1;
}

private boolean isOnScreen(int spriteIndex) {
	int x_start = charParams[spriteIndex][0] - xScroll;
	int y_start = charParams[spriteIndex][1] - yScroll + yOffset;
	int x_end = x_start + spriteWidth[charParams[spriteIndex][5]];
	int y_end = y_start + charParams[spriteIndex][11];
	if (x_start > 240) {
		return false;
	}
	if (y_start > actScreenHeight + yOffset) {
		return false;
	}
	if (x_end < 0) {
		return false;
	}
	if (y_end < yOffset) {
		return false;
	}
	return true;
}

private int selectFirstEnemyInList(boolean inRange, boolean toIteract) {
	int walker = 0, j = 0;
	if (lastSelectedEnemy != -1) {
		walker = lastSelectedEnemy;
	} else {
		walker = firstPointer;
	}
	int runner = walker;
	do {
		if (runner != 0 && ((inRange && isInRange(0, runner, actualRange)) || !inRange)) {
			j++;
			if (!toIteract || viewLine(runner)) {
				return runner;
			}
		}
		if (runner != lastPointer) {
			runner = charParams[runner][9];
		} else
			runner = firstPointer;
	}
	while (runner != walker);

	if (j == 0) {  
			return -1;
	} else {
		return -2;
	}
}

private int getNearestEnemy(int actPointer, int mode, boolean inRange) {
	if (actPointer == 0) {
		return actPointer;
	}
	int walker = actPointer;
	switch (mode) {
		case 0:
		case 2:
			if (walker == lastPointer) {
				walker = firstPointer;
			} else {
				walker = charParams[walker][9];
			}
			break;
		case 1:
		case 3:
			if (walker == firstPointer) {
				walker = lastPointer;
			} else {
				walker = charParams[walker][10];
			}
			break;
	}
	int runner = walker;
	do {
		if (runner != 0 && (!inRange || isInRange(0, runner, actualRange)) && viewLine(runner)) {
			return runner;
		} else {
			if (mode == 1 || mode == 3) {
				if (runner != firstPointer) {
					runner = charParams[runner][10];
				} else
					runner = lastPointer;
			} else {
				if (mode == 0 || mode == 2) {
					if (runner != lastPointer) {
						runner = charParams[runner][9];
					} else
						runner = firstPointer;
				} 
			}
		}
	} while (runner != walker);
	return -1;
}

private int getEnemyNumFromLevel() {
	return level_enemys[game_vars[13] - 1];
}

private int getEnemyTypeFromLevel(boolean is_corpse, boolean ignore_side) {
	int cand = 0;
	int walk = 0;
	boolean j = false;
	for (int i = 0; i < 32; i++) {
		if (getEnemyParam(oEnemyData, 2, i) <= game_vars[13]
		&& (ignore_side
		|| ((getEnemyParam(oEnemyData, 11, i) == 7) && is_corpse
			|| (getEnemyParam(oEnemyData, 11, i) != 7) && !is_corpse))) {
			cand++;
		}
	}
	int which_cand = Math.abs(random.nextInt()) % cand;
	walk = -1;
	do {
		walk++;
		if (getEnemyParam(oEnemyData, 2, walk) <= game_vars[13] &&
		(ignore_side ||
			((getEnemyParam(oEnemyData, 11, walk) == 7) && is_corpse ||
			(getEnemyParam(oEnemyData, 11, walk) != 7) && !is_corpse) ) ) {
			which_cand--;
			j = true;
		} 
	} while (which_cand >= 0 || !j);
	return walk;
}

private boolean insertEnemy() {
	boolean invite = false;
	if (firstEmptyPointer == -1) {
		return invite;
	}
	int type = getEnemyTypeFromLevel(false, true);
	int spriteType = getEnemyParam(oEnemyData, 11, type);
	int pos_x = charParams[0][0];
	int pos_y = charParams[0][1];
	int rand_x, rand_y;
	int retrys = 0;
	do {
		rand_x = pos_x + random.nextInt() % (320 + 160);
		rand_y = pos_y + random.nextInt() % (actScreenHeight * 2);
		
		if (rand_x > 0 && rand_y > 0 && rand_x < (levelWidth - 16) && rand_y < (levelHeight - 24)
		&& (rand_x < pos_x - 120 || rand_x > pos_x + 120) //outside the visible area
		&& (rand_y < pos_y + yOffset - (actScreenHeight / 2) || rand_y > pos_y + yOffset + (actScreenHeight / 2))	
		&& freePlaceForSprite(spriteType, rand_x, rand_y)) {
			lastCharIndex = initChar(spriteType, lastCharIndex, rand_x, rand_y, 3, 1, type, 0, 0, true);
			invite = true;
		}
		retrys++;
		if ((retrys >= 5)) {
			break;
		}
	} while (!invite);
	return invite;
}

private void removeDistancedEnemys() {
	int walker = firstPointer;
	int j = -1, k= -1; 
	int pos_x = charParams[0][0];
	int pos_y = charParams[0][1];
	ccc: while (walker != -1) {
		int sprite_type = charParams[walker][5];
		if (sprite_type < 13 && sprite_type > 0) {
			if (random.nextInt() % 10 > 5) {
				if (j == -1) {
					j = walker;
				} else {
					k = walker;
					break ccc;
				}
			}
		}
		if (walker != lastPointer) {
			walker = charParams[walker][9];
		} else
			walker = -1;
	}
	if (j != -1) {
		if (charParams[j][0] > pos_x + 480 || charParams[j][0] < pos_x - 480) {
			removeFromCharList(j);
			enemyCount--;
		} else {
			if (charParams[j][1] > pos_y + actScreenHeight * 2 
			|| charParams[j][1] < pos_y - actScreenHeight * 2) {
				removeFromCharList(j);
				enemyCount--;
			}
		}
		if (k != -1) {
			if (charParams[k][0] > pos_x + 480 || charParams[k][0] < pos_x - 480) {
				removeFromCharList(k);
				enemyCount--;
			} else {
				if (charParams[k][1] > pos_y + actScreenHeight * 2 
				|| charParams[k][1] < pos_y - actScreenHeight * 2) {
					removeFromCharList(k);
					enemyCount--;
				}
			}
		}
	}
}

private int insertNpcSeeker(int x_pos, int y_pos) {
	return initChar(21, lastCharIndex, x_pos, y_pos, 0, 0, 0, 0, 0, true);
}

private void hitTrap(int trapIndex) {
	int wodrawType = charParams[trapIndex][5];
	handleChar(0, 0, -1, 0);
	int i = (charParams[trapIndex][0] + 8) >> 4;
	int j = (charParams[trapIndex][1] + 8)  >> 4;
	levelMap[j][i] = -110;
	oldXPosInLevel = -10; //force level refresh
	if (wodrawType == 19) { //special trap
		boolean toss = (random.nextInt() < 0) ? true : false;
		int x = ((charParams[trapIndex][0] + 8) >> 4);
		int y = ((charParams[trapIndex][1] + 8) >> 4);
		int tile = -1;
		while (tile != 0x86 && y > 0) {
			tile = getTile(x, y);
			if (tile != 0x86) {
				y--;
			}
		}
		if (toss) {
			trapType = 1;
			lastCharIndex = initChar(101, lastCharIndex, x << 4, y << 4, 
			0, 0, 0, 0, 0, true);	
		} else {
			trapType = 0;
			lastCharIndex = initChar(100, lastCharIndex, x << 4, y << 4, 
			0, 0, 0, 0, 0, true);	
		}
		selectedEnemy = lastCharIndex;
		gameState = 24;
		nextGameState = 1;
		nextSubState = 0;
	} else {
		trapType = Math.abs(random.nextInt() % 6) + 2;
		switch (trapType) {
			case 2:
			initParticles(charParams[trapIndex][0] - xScroll, 
			charParams[trapIndex][1] +
			(charParams[trapIndex][11] >> 1) - yScroll + yOffset - 32, 18, 5, 60);
			break;
			case 3:
			initParticles(charParams[trapIndex][0] - xScroll, 
			charParams[trapIndex][1] +
			(charParams[trapIndex][11] >> 1) - yScroll + yOffset - 32, 33, 5, 60);
			break;
			case 4:
			initParticles(charParams[trapIndex][0] + 8 - xScroll, 
			charParams[trapIndex][1] +
			(charParams[trapIndex][11] >> 1) - yScroll + yOffset, 31, 3, 66);
			break;
			case 5:
			initParticles(charParams[trapIndex][0] + 32 - xScroll, 
			charParams[trapIndex][1] +
			(charParams[trapIndex][11] >> 1) - yScroll + yOffset, 32, 4, 66);
			break;
			case 6:
			initParticles(charParams[0][0] + (spriteWidth[0] >> 1) - xScroll,
			charParams[0][1] + (charParams[0][11] >> 1) - yScroll + yOffset, 4, 1, 36);
			break;
			case 7:
			initParticles(charParams[trapIndex][0] + 8 - xScroll, 
			charParams[trapIndex][1] +
			charParams[trapIndex][11] - yScroll + yOffset, 32, 3, 66);
			break;
		}
		subState = 2;
		nextSubState = 0;
		afterAnimTrigger = 14;
		charParams[trapIndex][12] = 1;
	}
}

private void trapEvaluation() {
	boolean evaded = true;
	String ms = "You\'ve walked into ";
	String item_msg = "";
	int loss = 0;
	int astral_loss = 0;
	if (trapType < 5) {
		evaded = (dice(100) > game_vars[4]) ? true : false;
	}
	switch (trapType) {
		case 2:
		ms += "a rock trap ";
		loss = dice(6) + 1;
		break;
		case 3:
		ms += "an acid trap ";
		loss = dice(11) + 1;
		break;
		case 4:
		ms += "an explosive trap ";
		loss = dice(26) + 1;
		break;
		case 5:
		ms += "a wind trap ";
		item_msg = " and the magic wind blows out the light";
		lightDuration = 0;
		break;
		case 6:
		ms += "a gas trap ";
		if (game_vars[10] < 8) {
			game_vars[10]++;
			poisonCount = 60 * 10;
		}
		item_msg = " and have been poisoned";
		break;
		case 7:
		ms += "an Astral trap ";
		astral_loss = dice(19) + 1;
		break;
	}
	if (evaded) {
		ms += "";
		if (loss != 0) {
			item_msg = " and have lost " + loss + " vitality points.";
			game_vars[8] -= loss;
			if (game_vars[8] <= 0) {
				handleChar(0, 5, 0, 0);
				afterAnimTrigger = 5;
				nextSubState = 3;
				prepareTextBox(ms + item_msg);
				return;
			}
		} else {
			if (astral_loss > 0) {
				item_msg = " and have lost " + astral_loss + " astral points.";
				game_vars[9] -= astral_loss;
				if (game_vars[9] < 0) {
					game_vars[9] = 0;
				}
			} else {
				item_msg += ".";
			}
		}
	} else {
		ms += "and evaded it.";
	}
	initTextBox(ms + item_msg);
	gameState = 25;
	nextGameState = 1;
	nextSubState = 0;
}

private int solveTrap(int trapIndex) {
	if (game_vars[59] <= 0) {
		return 4;
	}
	if (game_vars[60] <= 0) {
		return 3;
	}
	int walker = this.firstPointer;
	int nearest_trap = -1;
	int this_dst, last_dst = 0;
	int x = charParams[0][0];
	int y = charParams[0][1];
	if (trapIndex == -1) {
		while (walker != -1) {
			int sprite = charParams[walker][5];
			if ((sprite == 18 || sprite == 19) && isInRange(0, walker, 3)) {
				int xDiff = Math.abs(charParams[walker][0] - x);
				int yDiff = Math.abs(charParams[walker][1] - y);
				this_dst = xDiff * xDiff + yDiff * yDiff;
				if (nearest_trap == -1) {
					nearest_trap = walker;
					last_dst = this_dst;
				} else if (this_dst < last_dst) {
					nearest_trap = walker;
					last_dst = this_dst;
				}
			}
			if (walker != lastPointer) {
				walker = charParams[walker][9];
			} else
				walker = -1;
		}
		// no usable trap found
		if (nearest_trap == -1 || charParams[nearest_trap][12] == 1) {
			return 0;
		}
	} else {
		nearest_trap = trapIndex;
	}
	game_vars[60]--;
	if (Math.abs(random.nextInt() % 100) > game_vars[27]) {
		fireingSprite = nearest_trap;
		prepareTextBox("Your clumsiness triggers the trap. ");
		gameState = 1;
		hitTrap(nearest_trap);
		return 1;
	} else {
		initParticles(charParams[nearest_trap][0] + 8 - xScroll, 
		charParams[nearest_trap][1] + 8 - yScroll + yOffset, 12, 1, 36);
		subState = 2;
		nextSubState = 0;
		afterAnimTrigger = 15;
		selectedEnemy = nearest_trap;
	}
	return 2;
}

private void correctTrapTiles() {
	int walker = this.firstPointer;
	while (walker != -1) {
		if (charParams[walker][5] == 18 || charParams[walker][5] == 19) {
			if (charParams[walker][12] == 1) {
				int i = (charParams[walker][0] + 8) >> 4;
				int j = (charParams[walker][1] + 8) >> 4;
				levelMap[j][i] = -110;
			}
		}
		if (walker != lastPointer) {
			walker = charParams[walker][9];
		} else
			walker = -1;
	}
}

private boolean isIndoor(int x, int y, int curRouf) {
	x >>= 4; y >>= 4;
	for (int j = 0; j < roofIds.length; j++) {
		if (curRouf == roofIds[j][0] && 
			x >= roofIds[j][1] && x <= roofIds[j][3] &&
			y >= roofIds[j][2] && y <= roofIds[j][4]) {
			 return true;
		}
	}
	return false;
}
}
