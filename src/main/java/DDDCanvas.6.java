import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

class DDDCanvas extends FullCanvas implements Runnable {

    protected DarkDim midlet;
    Random random = null;

    private int gameState = 0;
    private int nextSubState, subState = 0;
    private int levelWidth, levelHeight;
    private int xScroll = 0, yScroll = 0;
    private int destXPos = 0, destYPos = 0;
    private int yOffset = 0;
    private boolean isDungeonMap = false;
    private int onTheMove;
    private int afterAnimTrigger = 0;
    private int pCountHit;

    private int[][] charParams = new int[200][];
    private int[][][] chFrames = new int[107][][];
    private int[] spriteWidth = new int[107];
    private int[] spriteHeight = new int[107];

    private int selectedEnemy = -1;
    private int enemyToRemove = -1;
    private int fireingSprite = -1;
    private int actualWeapon = 0;
    private int actualRange = 1;
    private int fightResult = 0;
    private int eStrategy = 0;
    private int eSubStrategy = 0;

    private int firstPointer, lastPointer;
    private int firstEmptyPointer, lastEmptyPointer;

    private int lastCharIndex = 0;

    Object[] oEnemyData = null;
    Object[] oWeapons = null;
    private int dopedRoundsLeft = 0;
    private int nextFollow;
    static int[] game_vars = new int[96];

    private void prepareCharList() {
        int i;
        int v;
        int ll;

        if (lastCharIndex == 0) {
            firstPointer = lastPointer = 0;
            linkUnusedElements();
            return;
        }
        v = charParams[0][1] + charParams[0][11];
        firstPointer = 0;
        for (i = 1; i <= lastCharIndex; i++) {
            if (charParams[i][1] + charParams[i][11] < v) {
                v = charParams[i][1] + charParams[i][11];
                firstPointer = i;
            }
        }
        v = charParams[0][1] + charParams[0][11];
        lastPointer = 0;
        for (i = 1; i <= lastCharIndex; i++) {
            if (charParams[i][1] + charParams[i][11] >= v) {
                v = charParams[i][1] + charParams[i][11];
                lastPointer = i;
            }
        }
        int k, l, startlistpos, listpos, linkcount;
        boolean canLink;

        listpos = startlistpos = firstPointer;
        linkcount = 0;
        ll = charParams[firstPointer][1] + charParams[firstPointer][11];
        do {
            l = Integer.MAX_VALUE;
            canLink = false;
            for (k = 0; k <= lastCharIndex; k++) {
                if (l >= charParams[k][1] + charParams[k][11]) {
                    if (charParams[k][9] == -1) // charParams[k][9] is next pointer
                    {
                        l = charParams[k][1] + charParams[k][11]; //charParams[k][1] is Y_position
                        listpos = k;
                        canLink = true;
                    }
                }
            }
            if (canLink) {
                charParams[startlistpos][9] = listpos;
                charParams[listpos][10] = startlistpos;
                startlistpos = listpos;
                charParams[listpos][9] = 0;
            }
        } while (canLink);
        lastPointer = listpos;
        linkUnusedElements();
    }

    private void linkUnusedElements() {
        int i;
        charParams[lastCharIndex + 1] = new int[13];
        for (i = lastCharIndex + 2; i < 200; i++) {
            charParams[i] = new int[13];
            charParams[i - 1][9] = i;
            charParams[i][10] = i - 1;
        }
        firstEmptyPointer = lastCharIndex + 1;
        lastEmptyPointer = 199;
    }

    private void removeFromCharList(int param) {
        if (param == -1) {
            return;
        }
        if (param == firstPointer) {
            firstPointer = charParams[param][9];
        } else if (param == lastPointer) {
            lastPointer = charParams[param][10];
        } else {
            charParams[charParams[param][10]][9] = charParams[param][9];
            charParams[charParams[param][9]][10] = charParams[param][10];
        }
        if (firstEmptyPointer == -1) {
            firstEmptyPointer = lastEmptyPointer = param;
        } else {
            charParams[lastEmptyPointer][9] = param;
            charParams[param][10] = lastEmptyPointer;
            lastEmptyPointer = param;
        }
    }

    private int[] getFirstEmptyCharParam() {
        return charParams[firstEmptyPointer];
    }

    private void insertIntoCharList() {
        try {
            int listpos = firstPointer;
            int yPos = charParams[firstEmptyPointer][1] + charParams[firstEmptyPointer][11];
            int nextPointer;

            if (firstEmptyPointer != lastEmptyPointer) {
                nextPointer = charParams[firstEmptyPointer][9];
            } else {
                nextPointer = -1;
            }

            if (yPos < charParams[listpos][1] + charParams[listpos][11]) {
                charParams[firstEmptyPointer][9] = firstPointer;
                charParams[firstPointer][10] = firstEmptyPointer;
                firstPointer = firstEmptyPointer;
                firstEmptyPointer = nextPointer;
                return;
            }
            do {
                if (yPos < charParams[listpos][1] + charParams[listpos][11]) {
                    charParams[firstEmptyPointer][9] = listpos;
                    charParams[firstEmptyPointer][10] = charParams[listpos][10];
                    charParams[charParams[listpos][10]][9] = firstEmptyPointer;
                    charParams[listpos][10] = firstEmptyPointer;
                    firstEmptyPointer = nextPointer;
                    return;
                }
                listpos = charParams[listpos][9];
            } while (listpos != lastPointer);
            charParams[lastPointer][9] = firstEmptyPointer;
            charParams[firstEmptyPointer][10] = lastPointer;
            lastPointer = firstEmptyPointer;
            firstEmptyPointer = nextPointer;
        } catch (Exception e) {
        }
    }

    private void checkYPosInCharList(int charIndex) {
        boolean moved = false, differ = false, located = true;
        int linkpos, lastlinkpos, startYpos;
        int difference = 0;
        try {
            startYpos = charParams[charIndex][1] + charParams[charIndex][11];
            if (charIndex != firstPointer) {
                lastlinkpos = charParams[charIndex][10];
                while (located && startYpos < charParams[lastlinkpos][1] + charParams[lastlinkpos][11]) {
                    if (lastlinkpos == firstPointer) {
                        located = false;
                    }
                    moved = true;
                    differ = true;
                    difference = lastlinkpos;
                    lastlinkpos = charParams[lastlinkpos][10];
                }
            }
            if (charIndex != lastPointer && !moved) {
                linkpos = charParams[charIndex][9];
                located = true;
                while (located && startYpos > charParams[linkpos][1] + charParams[linkpos][11]) {
                    if (linkpos == lastPointer) {
                        located = false;
                    }
                    moved = true;
                    difference = linkpos;
                    linkpos = charParams[linkpos][9];
                }
            }
            if (moved) {
                shiftElementsInCharList(charIndex, difference, differ);
            }
        } catch (Throwable e) {
            midlet.exitMIDlet();
        }
    }

    private void shiftElementsInCharList(int charIndex, int difference, boolean differ) {
        try {
            int k = charParams[charIndex][9];
            int l = charParams[charIndex][10];
            int m = charParams[difference][10];
            int n = charParams[difference][9];

            if (charIndex == firstPointer) {
                firstPointer = charParams[charIndex][9];
            } else if (charIndex == lastPointer) {
                lastPointer = charParams[charIndex][10];
            } else {
                charParams[k][10] = charParams[charIndex][10];
                charParams[l][9] = charParams[charIndex][9];
            }
            if (differ) {
                charParams[charIndex][9] = difference;
                charParams[charIndex][10] = m;
                charParams[difference][10] = charIndex;
                if (difference == firstPointer) {
                    firstPointer = charIndex;
                } else {
                    charParams[m][9] = charIndex;
                }
            } else {
                charParams[charIndex][9] = n;
                charParams[charIndex][10] = difference;
                charParams[difference][9] = charIndex;
                if (difference == lastPointer) {
                    lastPointer = charIndex;
                } else {
                    charParams[n][10] = charIndex;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Detekcia bodu v obrazovke s danym spritom
     */
    private int pointCollision(int x, int y) {
        int listpos = firstPointer;
        boolean end = true;
        do {
            int i = charParams[listpos][5];
            int px = charParams[listpos][0] + 1;
            int py = charParams[listpos][1] + 1;
            int px1 = px + spriteWidth[i] - 4;
            int py1 = py + charParams[listpos][11] - 4;
            if ((x >= px && x <= px1) && (y >= py && y <= py1) && listpos != 0) {
                return listpos;
            }
            if (listpos == lastPointer) {
                end = false;
            } else {
                listpos = charParams[listpos][9];
            }
        } while (end);
        return -1;
    }

    /**
     * Zisti, ci sprite s indexom "param" nema koliziu s inym spritom
     */
    private int checkCollision(int param, int x, int y, boolean smallerType, boolean onwhat) {
        try {
            int i = -1;
            int py = charParams[param][1] + y;
            int py1 = py + charParams[param][11];
            if (smallerType) {
                py += 4;
                py1 -= 4;
            }
            if (param == 0) {
                py += 8;
            }
            if (param != firstPointer) {
                int j = charParams[param][10];
                while (j != -1) {
                    if (charParams[j][1] + charParams[j][11] <= py) {
                        j = -1;
                    } else if (onwhat == false
                            || charParams[j][5] >= 22 && charParams[j][5] < 100
                            || charParams[j][5] == 13) {
                        if (checkXCollision(param, j, x, smallerType) == true) {
                            return j;
                        }
                        if (j == firstPointer) {
                            j = -1;
                        } else {
                            j = charParams[j][10];
                        }
                    } else {
                        if (j == firstPointer) {
                            j = -1;
                        } else {
                            j = charParams[j][10];
                        }
                    }
                }
            }
            if (param != lastPointer) {
                int k = charParams[param][9];
                while (k != -1) {
                    if (charParams[k][1] >= py1) {
                        k = -1;
                    } else if (onwhat == false
                            || charParams[k][5] >= 22 && charParams[k][5] < 100
                            || charParams[k][5] == 13) {
                        if (checkXCollision(param, k, x, smallerType) == true) {
                            return k;
                        }
                        if (k == lastPointer) {
                            k = -1;
                        } else {
                            k = charParams[k][9];
                        }
                    } else {
                        if (k == lastPointer) {
                            k = -1;
                        } else {
                            k = charParams[k][9];
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    private boolean checkXCollision(int param, int k, int x, boolean smallerType) {
        int x1 = charParams[param][0] + x;
        int x2 = charParams[k][0];
        int x3 = x1 + spriteWidth[charParams[param][5]];
        int x4 = x2 + spriteWidth[charParams[k][5]];
        if (smallerType) {
            x1 += 4;
            x3 -= 4;
        }
        if (x3 <= x4 && x3 >= x2) // bocny kontakt praveho okraja 1.bloku
        {
            return true;

        }
        if (x1 <= x4 && x1 >= x2) { // bocny kontakt laveho okraja 1.bloku
            return true;

        }
        if (x4 <= x3 && x4 >= x1) { // bocny kontakt praveho okraja 2.bloku
            return true;

        }
        if (x2 <= x3 && x2 >= x1) { // bocny kontakt laveho okraja 2.bloku
            return true;

        }
        return false;
    }

    private boolean hasCollision(int x1, int x2) {
        int x3, x4, y3, y4;

        x3 = charParams[x1][0] + spriteWidth[charParams[x1][5]] - 1;
        x4 = charParams[x2][0] + spriteWidth[charParams[x2][5]] - 1;
        y3 = charParams[x1][1] + charParams[x1][11] - 1;
        y4 = charParams[x2][1] + charParams[x2][11] - 1;
        if (y3 < charParams[x2][1]) {
            return false;

        }
        if (charParams[x1][1] > y4) {
            return false;

        }
        if (x3 < charParams[x2][0]) {
            return false;

        }
        if (charParams[x1][0] > x4) {
            return false;
        }

        return true;
    }

    /**
     * Pohnutie charaktera
     */
    private void moveChar(int charIndex) {
        int temp2;
        int xpos, ypos;
        int theAI;
        int w1;
        int[] thisChar;

        if (charParams[charIndex][4] != 1) {
            return;

        }
        if (charParams[charIndex][8] == 2) {
            return;

        }
        thisChar = charParams[charIndex];

        theAI = 0;
        if (charParams[charIndex][5] == 7) {
            theAI = 1;
        }
        w1 = charParams[charIndex][5] == 11 && !isDungeonMap ? 1 : 0;

        xpos = thisChar[0];
        ypos = thisChar[1];
        temp2 = thisChar[2]; // Direction of char

        boolean temp = false;
        switch (temp2) {
            case 0: {
                if (ypos < levelHeight - spriteHeight[charParams[charIndex][5]]) {
                    if (w1 != 0) {
                        ypos++;
                    } else if (checkFreeWay(charIndex, 1, 0, theAI == 1) == 0) {
                        ypos++;
                    } else {
                        temp2 = 1;
                        temp = true;
                    }
                } else if (w1 != 0) {
                    temp2 = 1;
                    temp = true;
                }
                break;
            }
            case 1: {
                if (ypos > 0) {
                    if (w1 != 0) {
                        ypos--;
                    } else if (checkFreeWay(charIndex, 1, 1, theAI == 1) == 0) {
                        ypos--;
                    } else {
                        temp2 = 0;
                        temp = true;
                    }
                } else if (w1 != 0) {
                    temp2 = 0;
                    temp = true;
                }
                break;
            }
            case 2: {
                if (xpos < levelWidth - spriteWidth[charParams[charIndex][5]]) {
                    if (w1 != 0) {
                        xpos++;
                    } else if (checkFreeWay(charIndex, 1, 2, theAI == 1) == 0) {
                        xpos++;
                    } else {
                        temp2 = 3;
                        temp = true;
                    }
                } else if (w1 != 0) {
                    temp2 = 3;
                    temp = true;
                }
                break;
            }
            case 3: {
                if (xpos > 0) {
                    if (w1 != 0) {
                        xpos--;
                    } else if (checkFreeWay(charIndex, 1, 3, theAI == 1) == 0) {
                        xpos--;
                    } else {
                        temp2 = 2;
                        temp = true;
                    }
                } else if (w1 != 0) {
                    temp2 = 2;
                    temp = true;
                }
                break;
            }
        }
        if (temp == false) {
            int rand = random.nextInt();
            nextFollow--;
            if (Math.abs(rand % 200) < 2) {
                switch (temp2) {
                    case 0: {
                    }
                    case 1: {
                        temp2 = (rand > 0 ? 2 : 3);
                        temp = true;
                        break;
                    }
                    case 2: {
                    }
                    case 3: {
                        temp2 = (rand > 0 ? 1 : 0);
                        temp = true;
                        break;
                    }
                }
            } else if (nextFollow <= 0) {
                nextFollow = 70 - game_vars[13] / 5;
                int x = charParams[0][0];
                int y = charParams[0][1];
                // Napadne postavicku

                switch (temp2) {
                    case 0: {
                    }
                    case 1: {
                        temp2 = (xpos < x ? 2 : 3);
                        temp = true;
                        break;
                    }
                    case 2: {
                    }
                    case 3: {
                        temp2 = (ypos > y ? 1 : 0);
                        temp = true;
                        break;
                    }
                }
            }
        }
        if (temp == true) {
            handleChar(charIndex, -1, temp2, 0);
        }

        if (thisChar[1] != ypos) {
            checkYPosInCharList(charIndex);
        }
        thisChar[0] = xpos;
        thisChar[1] = ypos;

    }

    private void moveBullet(int bulletSpr) {
        int xpos = charParams[bulletSpr][0];
        int ypos = charParams[bulletSpr][1];

        int fpx = charParams[fireingSprite][0] + (spriteWidth[charParams[fireingSprite][5]] >> 1) - 8;
        int fpy = charParams[fireingSprite][1] + (charParams[fireingSprite][11] >> 1) - 8;

        int shift = 2;
        int difx = destXPos - fpx;
        int dify = destYPos - fpy;
        int distx = Math.abs(difx);
        int disty = Math.abs(dify);
        int newx, newy;

        if (distx >= disty) {
            if (difx < 0) {
                shift = -2;
            }
            newx = xpos + shift;
            newy = fpy + Math.abs(fpx - newx) * dify / distx;
        } else {
            if (dify < 0) {
                shift = -2;
            }
            newy = ypos + shift;
            newx = fpx + Math.abs(fpy - newy) * difx / disty;
        }
        if (charParams[bulletSpr][1] != newy) {
            checkYPosInCharList(bulletSpr);
        }
        charParams[bulletSpr][0] = newx;
        charParams[bulletSpr][1] = newy;
        if ((distx >= disty && newx == destXPos)
                || (distx < disty && newy == destYPos)
                || (newx < 0 || newx > levelWidth || newy < 0 || newy > levelHeight)) {
            removeFromCharList(bulletSpr);
            if (onTheMove == 1) {
                setFocus(0, false);
                actualRange = ((byte[]) oWeapons[5])[actualWeapon];
                initTextBox(attackEnemy(false));
                if (fightResult == 3 || fightResult == 4) {
                    int h = charParams[selectedEnemy][5];
                    initParticles(charParams[selectedEnemy][0] + (spriteWidth[h] >> 1) - xScroll,
                            charParams[selectedEnemy][1] + (charParams[selectedEnemy][11] >> 1) - yScroll + yOffset, getColorFromEnemyType(selectedEnemy),
                            0, getSpatterCount());
                    subState = 0;
                    nextSubState = 0;
                    if (charParams[selectedEnemy][13] <= 0) {
                        afterAnimTrigger = 2;
                        enemyToRemove = selectedEnemy;
                    }
                } else {
                    gameState = 2;
                    subState = 0;
                    nextSubState = 9;
                }
            } else {
                if (eStrategy == 1)
                {
                    String eName = getObjectName(oEnemyData, charParams[selectedEnemy][12]);
                    if (dice(100) > game_vars[4]) {
                        String newtext = eName + " stunned you.";
                        dopedRoundsLeft = 3 + dice(3);
                        prepareTextBox(newtext);
                        afterAnimTrigger = 9;
                        subState = 0;
                        nextSubState = 10;
                        initParticles(charParams[0][0] + (spriteWidth[0] >> 1) - xScroll,
                                charParams[0][1] + (charParams[0][11] >> 1) - yScroll + yOffset, 4, 1, 36);
                    } else {
                        String newtext = "Repelled " + eName + "'s enchantment.";
                        initTextBox(newtext);
                        subState = 0;
                        nextSubState = 10;
                    }
                } else {
                    initTextBox(attackHero());
                    if (fightResult == 3) {
                        afterAnimTrigger = 4;
                        handleChar(0, 3, -1, 0);
                        initParticles(charParams[0][0] + 8 - xScroll, charParams[0][1] + 12 - yScroll + yOffset, getColorFromFightType(eSubStrategy), 0, pCountHit);
                    }
                    if (fightResult == 4) {
                        afterAnimTrigger = 4;
                        handleChar(0, 3, -1, 0);
                        initParticles(charParams[0][0] + 8 - xScroll, charParams[0][1] + 12 - yScroll + yOffset, 4, 1, 36);
                    }
                    if (fightResult == 5) {
                        afterAnimTrigger = 4;
                        handleChar(0, 3, -1, 0);
                        initParticles(charParams[0][0] + 8 - xScroll, charParams[0][1] + 12 - yScroll + yOffset, 14, 1, 36);
                    }
                    subState = 0;
                    nextSubState = 10;
                }
            }
        }
    }

    private void dogFightHero() {
        setFocus(0, false);
        actualRange = ((byte[]) oWeapons[5])[actualWeapon];
        subState = 0;
        afterAnimTrigger = 3;
        handleChar(0, 2, getAttackDir(0, selectedEnemy), 0);
    }

    private void dogFightEnemy() {
        subState = 0;
        afterAnimTrigger = 1;
        handleChar(selectedEnemy, 2, getAttackDir(selectedEnemy, 0), 0);
    }

    private void handleChar(int thisChar, int actionID, int movementID, int speed) {
        int animation, sprite;
        boolean changed = false;
        animation = charParams[thisChar][4];
        sprite = charParams[thisChar][5];

        if (actionID > -1) {
            if (chFrames[charParams[thisChar][5]][actionID][5] != 4) {
                charParams[thisChar][4] = actionID;
                changed = true;
                animation = actionID;
            } else {
                if (afterAnimTrigger != 0) {
                    callOneShootTrigger();
                }
            }
        }
        if (movementID > -1) {
            charParams[thisChar][2] = movementID;
            changed = true;
        }

        if (changed) {

            if (chFrames[sprite][animation][5] == 3) {
                chFrames[sprite][animation][5] = 1;
            }

            if (charParams[thisChar][8] < 1) {
                charParams[thisChar][3] = chFrames[sprite][animation][charParams[thisChar][2]];
            } else {
                charParams[thisChar][3] = chFrames[sprite][animation][0];
            }
            charParams[thisChar][7] = chFrames[sprite][animation][4];
        } // Animujeme postavicku alebo su niektore veci nastavene na stand
        else if (speed > 0 && chFrames[sprite][animation][5] < 4) {
            int direction = 0;
            if (charParams[thisChar][8] < 1) {
                direction = charParams[thisChar][2];
            }

            if (chFrames[sprite][animation][5] != 3) {
                charParams[thisChar][3] += speed;
            }
            if ((direction <= 2) && (charParams[thisChar][8] <= 0)) {
                if (charParams[thisChar][3] >= chFrames[sprite][animation][direction + 1]) {
                    if (chFrames[sprite][animation][5] == 0) {
                        charParams[thisChar][3] = chFrames[sprite][animation][direction];
                    } else if (chFrames[sprite][animation][5] == 1) {
                        chFrames[sprite][animation][5] = 3;
                        charParams[thisChar][3]--;
                        if (afterAnimTrigger != 0) {
                            callOneShootTrigger();
                        }
                    }
                }
            } else {
                if (charParams[thisChar][3] >= chFrames[sprite][animation + 1][0]) {
                    if (chFrames[sprite][animation][5] == 0) { // loop
                        charParams[thisChar][3] = chFrames[sprite][animation][direction];
                    } else if (chFrames[sprite][animation][5] == 1) { // once
                        chFrames[sprite][animation][5] = 3;
                        charParams[thisChar][3]--;
                        if (afterAnimTrigger != 0) {
                            callOneShootTrigger();
                        }
                    }
                }
            }
        }
    }
}
