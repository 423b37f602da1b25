import com.nokia.mid.ui.FullCanvas;

class DDDCanvas
  extends FullCanvas implements Runnable
{
  private int hDW;
  private int hDH;

  private int gameState = 0;

  private int levelWidth, levelHeight;
  private int actualMap = -1;

  private int xScroll = 0, yScroll = 0, actualVehicle = 0, shipSaveX = -1,
      shipSaveY = -1, shipSaveDir = -1,
      actScreenHeight;

  private int yOffset = 0;

  private int charParams[][] = new int[200][];
  private int chFrames[][][] = new int[107][][];
  private int spriteWidth[] = new int[107], spriteHeight[] = new int[107];
  private boolean posChanged;
  private int focusedSprite = -1;
  private int firstPointer, lastPointer, firstEmptyPointer,
      lastCharIndex = 0;

  private int initChar(int charType, int pointer, int x, int y, int dir,
                       int state, int steps, int border,
                       int item, boolean toBeInsert)
  {
    /*this functions sets all of the characteristics for the local charParams tab
      and it sets frame tab too*/

    int tmpFrames[][];

    int tileNum = 0, framesBetweenDirs = 2, framesWithinDirs = 2;
    int chParams[];

    spriteWidth[charType] = 16;
    spriteHeight[charType] = 24;

    if (charType >= 15 && charType != 21)
    {
      if (charType >= 22 && charType < 100)
      {
        tmpFrames = new int[2][6];
        chParams = new int[15];
        chParams[14] = 0;

        pointer++;
      }
      else if (charType >= 100 && charType < 106)
      { /*this selects animations
         */

        chParams = null;

        if (toBeInsert == true)
        {
          pointer = firstEmptyPointer;
          chParams = getFirstEmptyCharParam();
        }
        else
          pointer++;

        if (charType > 101)
          tmpFrames = new int[2][6];
        else
          tmpFrames = new int[2][8];

        spriteHeight[charType] = 16;
        chParams[6] = 4;
        if (charType > 101)
          chParams[8] = 1;
        else
          chParams[8] = 3;
      }
      else if (charType == 106)
      { //ship
        if (toBeInsert == true)
        {
          pointer = firstEmptyPointer;
          chParams = getFirstEmptyCharParam();
        }
        else
        {
          chParams = new int[13];
          pointer++;
        }

        tmpFrames = new int [3][6];

        spriteWidth[charType] = 24;
        spriteHeight[charType] = 24;

        chParams[6] = 6;
        chParams[8] = 2;

        tileNum = 8;
        chParams[5] = charType;
      }
      else
      {
        tmpFrames = null;
        chParams = new int[14];

        chParams[12] = steps;
        chParams[13] = border;
        chParams[5] = charType;

        switch (charType)
        {
          case 15: //boxes small and big
          case 18: //faust
          case 19: //faust and snowski
          case 20: //dr strange
            spriteHeight[charType] = 16;
            break;

          case 16: //big cages
            spriteHeight[charType] = 32;
            break;

          case 17: //eggboxes
           spriteWidth[charType] = 32;
           spriteHeight[charType] = 16;
              break;
        }

        pointer++;
      }
    }

    else //all movable charakters: standard group
    {
      if (charType == 21) // brawl, animation playing
      {
        spriteWidth[charType] = 8;
        spriteHeight[charType] = 8;
        tmpFrames = null;
      }
      else
        tmpFrames = new int[7][6];

      if (toBeInsert == true)
      {
        pointer = firstEmptyPointer;
        chParams = getFirstEmptyCharParam();
      }
      else
      {
        if (gameState == 8)
        {
          chParams = new int[17];
          chParams[13] = border;
          chParams[14] = item;
          chParams[12] = steps;
        }
        else
          chParams = new int[13];

        pointer++;
      }

      chParams[12] = steps;
    }

    switch (charType)
    {
      case 1: //shadow of faust
        spriteHeight[charType] = 24;

        chParams[6] = 1;
        break;

      case 2: //shadow of main char
        tileNum = 16;
        spriteHeight[charType] = 24;

        chParams[6] = 1;
        break;

      case 3: //shadow of main man with chicken
        tileNum = 32;
        spriteHeight[charType] = 24;

        chParams[6] = 1;
        break;

      case 4: //faust
        tileNum = 0;
        spriteHeight[charType] = 16 ;
        chParams[6] = 2;
        break;

      case 5: //bear, frogC, cat...
        tileNum = 16;
        spriteHeight[charType] = 16;

        chParams[6] = 2;
        break;

      case 6: //knights
        tileNum = 32;
        spriteHeight[charType] = 16;

        chParams[6] = 2;
        break;

      case 7: //chick, rabits, parrots, guineaFowls, frogs, ...
        tileNum = 48;
        spriteHeight[charType] = 16;

        chParams[6] = 2;
        break;

      case 10: //snowski
        tileNum = 64;
        spriteHeight[charType] = 16;
        spriteWidth[charType] = 16;

        chParams[6] = 2;
        chParams[8] = 2;
        break;

      case 11: //snowmen and yellow balls on the floor
        tileNum = 69;
        spriteHeight[charType] = 16;
        spriteWidth[charType] = 16;

        chParams[6] = 2;
        chParams[8] = 1;
        break;

      case 12: //skeletons
        tileNum = 48;
        spriteHeight[charType] = 24;
        chParams[6] = 1;
        break;

      case 8: //golem
        tileNum = 278;
        spriteHeight[charType] = 8;
        spriteWidth[charType] = 8;

        chParams[6] = 2;
        chParams[8] = 1;
        break;

      case 9: //skeletons
        tileNum = 262;
        spriteHeight[charType] = 8;
        spriteWidth[charType] = 8;
        chParams[6] = 2;
        chParams[8] = 1;
        break;

      //special types
      case 22: //golem
        chParams[6] = 3;
        chParams[8] = 2;

        tileNum = item;

        //profil here is set directly
        chParams[12] = steps;
        chParams[13] = border;
        break;

      case 100: //smoke for barrels
        tileNum = 0;
        break;

      case 101: //barrels fall
        tileNum = 8;
        break;

      case 102: //barrel crash
        tileNum = 16;
        break;

      case 103: //eggs knock
        tileNum = 18;
        break;

      case 104: //lightning
        tileNum = 20;
        break;

      case 105: //brawl
        tileNum = 22;
        break;
    }


    chParams[0] = x;
    chParams[1] = y;
    chParams[2] = dir;
    chParams[4] = state;
    chParams[7] = 0;
    chParams[11] = spriteHeight[charType]; //height

    if (charType == 22)
    {
      tmpFrames[0][0] = tileNum;
      tmpFrames[0][1] = tileNum;
      tmpFrames[0][2] = tileNum;
      tmpFrames[0][3] = tileNum;
      tmpFrames[0][4] = 65;
      tmpFrames[0][5] = 0;

      if (item < 70)
      {
        tmpFrames[1][0] = tileNum + 2;
        chParams[5] = charType + item / 2;
      }
      else if (item == 70)
      {
        tmpFrames[1][0] = tileNum + 1;
        chParams[5] = 13;
      }
      else if (item == 72 || item == 73)
      {
        tmpFrames[1][0] = tileNum + 1;
        chParams[5] = 14;
      }
      else
      {
        tmpFrames[1][0] = tileNum + 1;
        chParams[5] = charType + item / 2 + 1;
      }

      spriteWidth[chParams[5]] = 16;
      spriteHeight[chParams[5]] = 24;
      chParams[11] = 24;
      chParams[1] -= 8;
    }
    else if (charType < 15)
    {
      chParams[5] = charType;
      tmpFrames[0][0] = tileNum;
      tmpFrames[0][1] = tileNum + framesWithinDirs;
      tmpFrames[0][2] = tileNum + framesWithinDirs * 2;
      tmpFrames[0][3] = tileNum + framesWithinDirs * 3;
      tmpFrames[0][4] = Integer.MAX_VALUE;
      tmpFrames[0][5] = 0;

      tmpFrames[1][0] = tileNum;
      tmpFrames[1][1] = tileNum + framesBetweenDirs;
      tmpFrames[1][2] = tileNum + framesBetweenDirs * 2;
      tmpFrames[1][3] = tileNum + framesBetweenDirs * 3;
      tmpFrames[1][4] = 3;
      tmpFrames[1][5] = 0;

      if (chParams[8] > 0) //this is excited stationary frames dorred charakter
        tmpFrames[2][0] = tileNum + framesBetweenDirs;
      else
        tmpFrames[2][0] = tileNum + framesBetweenDirs * 4;

      tmpFrames[2][1] = tileNum + framesBetweenDirs * 4 + framesWithinDirs;
      tmpFrames[2][2] = tileNum + framesBetweenDirs * 4 + framesWithinDirs * 2;
      tmpFrames[2][3] = tileNum + framesBetweenDirs * 4 + framesWithinDirs * 3;

      tmpFrames[2][4] = 4;
      if (charType >= 8 && charType != 12)
        tmpFrames[2][5] = 4;
      else
        tmpFrames[2][5] = 1;
    }

    else if (charType >= 100 && charType < 106)
    {
      chParams[5] = charType;
      if (charType < 102)
      {
        tmpFrames[0][0] = tileNum;
        tmpFrames[0][1] = tileNum + 1;
        tmpFrames[0][2] = tileNum + 2;
        tmpFrames[0][3] = tileNum + 3;
        tmpFrames[0][4] = tileNum + 4;
        tmpFrames[0][5] = tileNum + 5;
        tmpFrames[0][6] = tileNum + 6;
        tmpFrames[0][7] = tileNum + 7;
      }
      else
      {
        tmpFrames[0][0] = tileNum;
        tmpFrames[0][1] = tileNum;
        tmpFrames[0][2] = tileNum;
        tmpFrames[0][3] = tileNum;
        tmpFrames[0][4] = 3;
        tmpFrames[0][5] = 0;

        tmpFrames[1][0] = tileNum + 2;
      }

    }

    else if (charType == 106) // ship
    {
      tmpFrames[0][0] = tileNum;
      tmpFrames[0][1] = tileNum + 2;
      tmpFrames[0][2] = tileNum + 4;
      tmpFrames[0][3] = tileNum + 6;
      tmpFrames[0][4] = 35;
      tmpFrames[0][5] = 5;

      tmpFrames[1][0] = tileNum;
      tmpFrames[1][1] = tileNum + 2;
      tmpFrames[1][2] = tileNum + 4;
      tmpFrames[1][3] = tileNum + 6;
      tmpFrames[1][4] = 5;
      tmpFrames[1][5] = 0;

      tmpFrames[2][0] = 16;
      tmpFrames[2][1] = 16;
      tmpFrames[2][2] = 16;
      tmpFrames[2][3] = 16;
      tmpFrames[2][4] = 1;
      tmpFrames[2][5] = 4;

    }
    else
      chParams[5] = charType;

    if (tmpFrames != null)
      chParams[3] = tmpFrames[chParams[4]][chParams[2]];

    if (toBeInsert == true)
      insertIntoCharList();
    else
    {
      chParams[9] = -1;
      chParams[10] = -1;
      charParams[pointer] = chParams;
    }

    chFrames[chParams[5]] = tmpFrames;
    return pointer;
  }

  private void setFocus(int pointer, boolean immediatelyCorrect)
  {
    if (pointer == -1)
      return;

    focusedSprite = pointer;
    if (immediatelyCorrect == true)
      setXYScroll();
    else
      correctOverlap();
  }

  private void setXYScroll()
  {
    xScroll = getXScroll(focusedSprite);
    yScroll = getYScroll(focusedSprite);
  }

  private int getAttackDir(int attacker, int attacked)
  {

    int xA = charParams[attacker][0] + (spriteWidth[charParams[attacker][5]] >> 1),
        yA = charParams[attacker][1] + (charParams[attacker][11] >> 1),
        xD = charParams[attacked][0] + (spriteWidth[charParams[attacked][5]] >> 1),
        yD = charParams[attacked][1] + (charParams[attacked][11] >> 1);

    if (Math.abs(xA - xD) > Math.abs(yA - yD))
    {
      if (xA < xD)
        return 2;
      else
        return 3;
    }
    else
      if (yA < yD)
        return 0;
      else
        return 1;
  }

  private void correctOverlap()
  {
    int x1 = charParams[focusedSprite][0] - xScroll,
        y1 = charParams[focusedSprite][1] - yScroll + yOffset,
        x2 = x1 + spriteWidth[charParams[focusedSprite][5]],
        y2 = y1 + charParams[focusedSprite][11],
        xCorr = 0, yCorr = 0;

    if (x2 + 16 > 240)
      xCorr = x2 + 16 - 240;
    if (y2 + 16 > actScreenHeight + yOffset)
      yCorr = y2 + 16 - actScreenHeight - yOffset;
    if (x1 - 16 < 0)
      xCorr = x1 - 16;
    if (y1 - 16 < yOffset)
      yCorr = y1 - 16 - yOffset;

    xScroll += xCorr;
    yScroll += yCorr;
  }

  private int getYScroll(int pointer)
  {
    int result;

    if (charParams[pointer][1] + (charParams[pointer][11] >> 1) > levelHeight - hDH)
      result = levelHeight - actScreenHeight;
    else if (charParams[pointer][1] + (charParams[pointer][11] >> 1) < hDH)
      result = 0;
    else
      result = charParams[pointer][1] + (charParams[pointer][11] >> 1) - hDH;

    return result;
  }

  private int getXScroll(int pointer)
  {
    int result;

    if (charParams[pointer][0] + (spriteWidth[charParams[pointer][5]] >> 1) > levelWidth - hDW)
      result = levelWidth - 240;
    else if (charParams[pointer][0] + (spriteWidth[charParams[pointer][5]] >> 1) < hDW)
      result = 0;
    else
      result = charParams[pointer][0] + (spriteWidth[charParams[pointer][5]] >> 1) - hDW;

    return result;
  }

  private void posMainChar(int x, int y)
  {
    charParams[0][0] = x;
    charParams[0][1] = y;

    setFocus(0, true);
    posChanged = true;
  }

  private void initMainChar()
  {
    int[] chPar = new int[12];
    int[][] frames = new int[8][6];

    spriteWidth[0] = 16;
    spriteHeight[0] = 24;

    chPar[5] = 0;

    //initializing state
    chPar[6] = 0;
    chPar[7] = 0;
    chPar[8] = 0;
    chPar[9] = -1;
    chPar[10] = -1;

    //height
    chPar[11] = 24;

    frames[0][0] = 0;
    frames[0][1] = 2;
    frames[0][2] = 4;
    frames[0][3] = 6;
    frames[0][4] = 35;
    frames[0][5] = 0;
    frames[1][0] = 8;
    frames[1][1] = 12;
    frames[1][2] = 16;
    frames[1][3] = 20;
    frames[1][4] = 2;
    frames[1][5] = 0;
    frames[2][0] = 24;
    frames[2][1] = 27;
    frames[2][2] = 30;
    frames[2][3] = 33;
    frames[2][4] = 1;
    frames[2][5] = 1;
    frames[3][0] = 36;
    frames[3][1] = 38;
    frames[3][2] = 40;
    frames[3][3] = 42;
    frames[3][4] = 2;
    frames[3][5] = 1;

    frames[4][0] = 44;
    frames[4][1] = 44;
    frames[4][2] = 44;
    frames[4][3] = 44;
    frames[4][4] = 6;
    frames[4][5] = 1;

    frames[5][0] = 48;
    frames[5][1] = 52;
    frames[5][2] = 52;
    frames[5][3] = 52;
    frames[5][4] = 3;
    frames[5][5] = 1;
    frames[6][0] = 52;
    frames[6][1] = 55;
    frames[6][2] = 58;
    frames[6][3] = 61;
    frames[6][4] = 3;
    frames[6][5] = 1;
    frames[7][0] = 52;
    frames[7][1] = 52;
    frames[7][2] = 52;
    frames[7][3] = 52;

    charParams[0] = chPar;
    chFrames[0] = frames;

    handleChar(0, 0, 2, 0);
  }

  private void initActualVehicle(int x, int y, int dir)
  {
    int prevPointer = charParams[0][9],
        nextPointer = charParams[0][10];

    if (actualMap != 0)
      initMainChar();
    else
      switch (actualVehicle)
      {
        case 0:
          initMainChar();
          break;

        case 1:
          initHorse();
          break;

        case 2:
          initShip(false, true);
      }

    charParams[0][9] = prevPointer;
    charParams[0][10] = nextPointer;

    posMainChar(x, y);
    checkYPosInCharList(0);
    handleChar(0, 0, dir, 0);
  }

  private void initHorse()
  {
    int[] chPar = new int[12];
    int[][] frames = new int[3][6];
    int dir = charParams[0][2];

    spriteWidth[0] = 24;
    spriteHeight[0] = 24;

    chPar[0] = charParams[0][0];
    chPar[1] = charParams[0][1];

    chPar[5] = 0;

    //initializing state
    chPar[6] = 6;
    chPar[7] = 0;
    chPar[8] = 0;
    chPar[9] = charParams[0][9];
    chPar[10] = charParams[0][10];

    //height
    chPar[11] = 24;

    frames[0][0] = 0;
    frames[0][1] = 2;
    frames[0][2] = 4;
    frames[0][3] = 6;
    frames[0][4] = 35;
    frames[0][5] = 5;

    frames[1][0] = 0;
    frames[1][1] = 2;
    frames[1][2] = 4;
    frames[1][3] = 6;
    frames[1][4] = 2;
    frames[1][5] = 0;

    frames[2][0] = 8;
    frames[2][1] = 8;
    frames[2][2] = 8;
    frames[2][3] = 8;
    frames[2][4] = 1;
    frames[2][5] = 4;

    charParams[0] = chPar;
    chFrames[0] = frames;

    handleChar(0, 0, dir, 0);
  }

  private void doDownSwing()
  {
    int dir = charParams[0][2],
        x = charParams[0][0] + 4,
        y = charParams[0][1];
    int prevPointer = charParams[0][9],
        nextPointer = charParams[0][10];

      initMainChar();
      charParams[0][9] = prevPointer;
      charParams[0][10] = nextPointer;

      posMainChar(x, y);

      actualVehicle = 0;
  }

  private int findShip()
  {
    return findCharOfType(106);
  }

  private int findCharOfType(int type)
  {
    int result = -1, pointer = firstPointer;

    while (pointer != -1 && result == -1)
    {
      if (charParams[pointer][5] == type)
        result = pointer;

      if (pointer != lastPointer)
        pointer = charParams[pointer][9];
      else
        pointer = -1;
    }

    return result;
  }

  private void initShip(boolean simplyInitializeParams, boolean init)
  {
    spriteWidth[0] = 24;
    spriteHeight[0] = 24;
    int[][] frames = new int[3][6];
    frames[0][0] = 8;
    frames[0][1] = 10;
    frames[0][2] = 12;
    frames[0][3] = 14;
    frames[0][4] = 35;
    frames[0][5] = 5;
    frames[1][0] = 8;
    frames[1][1] = 10;
    frames[1][2] = 12;
    frames[1][3] = 14;
    frames[1][4] = 5;
    frames[1][5] = 0;
    frames[2][0] = 16;
    frames[2][1] = 16;
    frames[2][2] = 16;
    frames[2][3] = 16;
    frames[2][4] = 1;
    frames[2][5] = 4;

    chFrames[0] = frames;

    if (simplyInitializeParams == true)
      return;

    int[] chPar = new int[13];
    int shipPointer;
    int dir = 0;

    if (init == true)
    {
      chPar[0] = charParams[0][0];
      chPar[1] = charParams[0][1];
    
      chPar[5] = 0;
  
      chPar[6] = 6;
      chPar[7] = 0;
      chPar[8] = 0;
      chPar[9] = charParams[0][9];
      chPar[10] = charParams[0][10];
  
      chPar[11] = 24;
  
      dir = charParams[0][2];
    }
    else
    {
      shipPointer = findShip();
      chPar[0] = charParams[shipPointer][0];
      chPar[1] = charParams[shipPointer][1];
      removeFromCharList(shipPointer);
  
      chPar[5] = 0;
  
      chPar[6] = 6;
      chPar[7] = 0;
      chPar[8] = 0;
      chPar[9] = charParams[0][9];
      chPar[10] = charParams[0][10];
  
      chPar[11] = 24;
  
      dir = charParams[shipPointer][2];
    }

    charParams[0] = chPar;

    checkYPosInCharList(0);
    handleChar(0, 0, dir, 0);

    shipSaveX = -1;
  }

  private void createShip(boolean toBeInsert)
  {
    int X = 2065, Y = 1690, dir = 2;
    if (shipSaveX != -1)
    {
      X = shipSaveX;
      Y = shipSaveY;
      dir = shipSaveDir;
    }

    createShip(X, Y, dir, toBeInsert);
  }

  private void saveShip()
  {
    int shipPointer = findShip();
    if (shipPointer == -1)
      return;
    shipSaveX = charParams[shipPointer][0];
    shipSaveY = charParams[shipPointer][1];
    shipSaveDir = charParams[shipPointer][2];
  }

  private void doLanding()
  {
    int dir = charParams[0][2];
    int xC = charParams[0][0] + 4 & (~ 1),
        yC = charParams[0][1] & (~ 1),
        xT = 0, yT = 0;
    int c = 0;

    // search sideways for a free place, moving forward when none is found
    while (c < 24 &&
           freePlaceForSprite(0, xC + xT, yC + yT) == false &&
           freePlaceForSprite(0, xC - xT, yC - yT) == false)
    {
      xT = 0; yT = 0;
      while (xT + yT < 8 &&
             freePlaceForSprite(0, xC + xT, yC + yT) == false &&
             freePlaceForSprite(0, xC - xT, yC - yT) == false)
      {
        switch (dir)
        {
          case 0:
          case 1:
            xT++;
            break;

          case 2:
          case 3:
            yT++;
            break;
        }
      }

      if (freePlaceForSprite(0, xC + xT, yC + yT) == false &&
          freePlaceForSprite(0, xC - xT, yC - yT) == false)
      {
        switch (dir)
        {
          case 0:
            yC++;
            yC++;
            break;

          case 1:
            yC--;
            yC--;
            break;

          case 2:
            xC++;
            xC++;
            break;

          case 3:
            xC--;
            xC--;
            break;
        }
        c++;
      }
    }

    if (freePlaceForSprite(0, xC + xT, yC + yT) == true)
    {
      xC += xT; yC += yT;
    }
    else if (freePlaceForSprite(0, xC - xT, yC - yT) == true)
    {
      xC -= xT; yC -= yT;
    }
    else
    {
      initTextBox("Regrettably, it isn't possible to tie up here");
      handleChar(0, 0, -1, 0);
      return;
    }

    setMainCharAndShip(xC, yC, dir);
  }

  private void setMainCharAndShip(int xC, int yC, int dir)
  {
    int tmpX = charParams[0][0], tmpY = charParams[0][1],
        prevPointer = charParams[0][9],
        nextPointer = charParams[0][10];

    initMainChar();
    charParams[0][9] = prevPointer;
    charParams[0][10] = nextPointer;

    posMainChar(xC, yC);
    checkYPosInCharList(0);

    createShip(tmpX, tmpY, dir, true);
    checkYPosInCharList(findShip());

    saveShip();

    actualVehicle = 0;
  }

  private void prepareForDying()
  {
    if (actualMap != 0)
      return;
    if (actualVehicle == 0)
      return;
    switch (actualVehicle)
    {
      case 1:
        doDownSwing();
        break;

      case 2:
        setMainCharAndShip(charParams[0][0], charParams[0][1],
            charParams[0][2]);
        shipSaveX = -1;
    }
  }

  private void createShip(int xCh, int yCh, int dir, boolean toBeInsert)
  {
    lastCharIndex = initChar(106, lastCharIndex, xCh, yCh, dir,
                   0, 0, 0, 0, toBeInsert);
  }
}
