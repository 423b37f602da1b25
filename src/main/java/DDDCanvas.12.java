import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

/*
 * the canvas class for the game
 */
class DDDCanvas extends FullCanvas implements Runnable
{
	private boolean isMusicOn = true;

	private int gameState = 0;
	private int nextGameState = 0;
	private int lastGameState = -1;
	private int nextSubState = 0;

	private boolean initNpcTalk = false;

	// have a substate to handle different move out events and others
	// do not touch the actual states
	private int subState = 0;

	private int iconOffsetDestination;

	private String currentHeroCode = null;

	private byte[][] levelMap;

	private byte[][] levelMap2 = null;

	private short[][] roofIds = null;

	private int openRoof = -1;

	private int actualMap = -1;

	private short[] secretPassages = new short[7];

	private int oldXPosInLevel;

	private int oldYPosInLevel;

	/*
	 * parameters of all the chars including the moving obstacles
	 */
	private int[][] charParams = new int[200][];

	/*
	 * defines the width of all the char images
	 */
	private int[] spriteWidth = new int[107];

	/*
	 * number of the selected enemy, negative if none is selected
	 */
	private int selectedEnemy = -1;

	/*
	 * index of the selected weapon in oWeapons
	 */
	private int actualWeapon = 0;

	private int equippedChoice = -1;

	/*
	 * the actual range of your weapon
	 */
	private int actualRange = 1;

	/*
	 * the first and last pointer for the actual chars array
	 */
	private int firstPointer;

	private int lastPointer;

	Object[] oEnemyData = null;

	Object[] oInventory = null;

	Object[] oMagic = null;

	Object[] oArmor = null;

	Object[] oWeapons = null;

	String textBoxContent = "";

	private boolean showChoiceBox = false;

	/*
	 * number of the actual page if multiple pages are on the help menu
	 */
	private int actualPageOffset = 0;

	// actual Game Vars
	static int[] game_vars = new int[96];

	private String[] actualChoiceBox = null;

	private boolean[] actualChoiceBoxGreyout = null;

	private int[] inventoryValues = null;

	private String[] inventoryDescription = null;

	private boolean finishOk;

	private int actualChoice = 0;

	private boolean isChestOpen(int segment)
	{
		int segmentType = charParams[segment][12];
		int conditionId = 0;
		switch (segmentType)
		{
		case 111:
			conditionId = 1284;
			break;

		case 112:
			conditionId = 1540;
			break;

		case 113:
			conditionId = 1796;
			break;

		case 114:
			conditionId = 5;
			break;

		case 115:
			conditionId = 261;
			break;

		case 116:
			conditionId = 517;
			break;

		case 117:
			conditionId = 773;
			break;

		case 118:
			conditionId = 1029;
			break;

		case 119:
			conditionId = 1285;
			break;

		case 120:
			conditionId = 1541;
			break;

		case 121:
			conditionId = 1797;
			break;

		case 122:
			conditionId = 6;
			break;

		case 123:
			conditionId = 262;
			break;

		case 124:
			conditionId = 518;
			break;

		case 125:
			conditionId = 774;
			break;

		case 126:
			conditionId = 1030;
			break;
		}

		return isConditionSet(conditionId);
	}

	/*
	 * sets param 14 of all chars standing below the given roof (-1 for all
	 * roofs): 0 if the roof is open, 1 if it is closed
	 */
	private void syncNpcsToRoof(int roofId, boolean open)
	{
		int segment = firstPointer;
		while (segment != -1)
		{
			if (charParams[segment][5] >= 22 || charParams[segment][5] == 13 || charParams[segment][5] == 14)
			{
				int x = (charParams[segment][0] + spriteWidth[charParams[segment][5]]) >> 4;
				int y = (charParams[segment][1] + charParams[segment][11]) >> 4;
				for (int roof = 0; roof < roofIds.length; roof++)
				{
					if (roofId == -1 || roofId == roofIds[roof][0])
					{
						if (x >= roofIds[roof][1] && x <= roofIds[roof][3])
						{
							if (y >= roofIds[roof][2] && y < (roofIds[roof][4] - 1))
							{
								if (open)
								{
									charParams[segment][14] = 0;
								}
								else
								{
									charParams[segment][14] = 1;

								}
							}
						}
					}
				}
			}
			if (segment != lastPointer)
			{
				segment = charParams[segment][9];
			}
			else
			{
				segment = -1;
			}
		}
	}

	private int findSecretPassage()
	{
		int segment = firstPointer;
		while (segment != -1)
		{
			int type = charParams[segment][5];
			if (type > 14 && type < 18)
			{
				int passageId = charParams[segment][12];
				if (passageId > 100 && isInRange(0, segment, 3))
				{
					return passageId;
				}
			}
			if (segment != lastPointer)
			{
				segment = charParams[segment][9];
			}
			else
			{
				segment = -1;
			}
		}
		return -1;
	}

	private boolean findTablet()
	{
		int tabletVar = -1;
		int segment = firstPointer;
		while (segment != -1 && tabletVar == -1)
		{
			if (charParams[segment][5] == 20 && isInRange(0, segment, 3))
			{
				tabletVar = charParams[segment][12];
			}
			if (segment != lastPointer)
			{
				segment = charParams[segment][9];
			}
			else
			{
				segment = -1;
			}
		}
		if (tabletVar == -1)
		{
			return false;
		}
		if (game_vars[tabletVar] > 0)
		{
			return false;
		}
		game_vars[tabletVar] = 1;
		return true;
	}

	private void openSecretPassages()
	{
		int segment = firstPointer;
		while (segment != -1)
		{
			int type = charParams[segment][5];
			if (type > 14 && type < 18)
			{
				int passageId = charParams[segment][12];
				if (passageId > 100)
				{
					if (secretPassages[passageId - 101] == 1)
					{
						alterRoof(passageId, true);
					}
					else
					{
						syncNpcsToRoof(passageId, false);
					}
				}
			}
			if (segment != lastPointer)
			{
				segment = charParams[segment][9];
			}
			else
			{
				segment = -1;
			}
		}
	}

	private void alterRoof(int roofId, boolean open)
	{
		int oldYPosInLevel = 0;
		int oldXPosInLevel = 0;
		if (openRoof == roofId && open)
		{
			return;
		}
		syncNpcsToRoof(roofId, open);
		roofTiling(roofId);
		this.oldXPosInLevel = -10;
		this.oldYPosInLevel = -10;
	}

	/*
	 * swaps the tiles of the given roof (-1 for all roofs) between levelMap
	 * and levelMap2
	 */
	private void roofTiling(int roofId)
	{
		if (levelMap2 == null)
		{
			return;
		}
		for (int roof = 0; roof < roofIds.length; roof++)
		{
			if (roofId == -1 || roofId == roofIds[roof][0])
			{
				short startX = roofIds[roof][1];
				short startY = roofIds[roof][2];
				short endX = roofIds[roof][3];
				short endY = roofIds[roof][4];
				for (int x = startX; x <= endX; x++)
				{
					for (int y = startY; y <= endY; y++)
					{
						byte temp = levelMap2[y][x];
						// first check if we have a roof tile:
						if ((temp & 0xFF) < 255)
						{
							levelMap2[y][x] = levelMap[y][x];
							levelMap[y][x] = temp;
						}

					}
				}

			}
		}

	}

	private short[][] readRoofIds(String filename)
	{
		short ret[][] = null;
		try
		{

			DataInputStream contentStream = new DataInputStream(this.getClass().getResourceAsStream("/" + filename + ".def"));
			short roofCount = contentStream.readShort();
			ret = new short[roofCount][5];
			for (int i = 0; i < roofCount; i++)
			{
				ret[i][0] = contentStream.readByte();
				for (int j = 1; j < 5; j++)
				{
					ret[i][j] = contentStream.readShort();
				}
			}
			contentStream.close();
			contentStream = null;
		}

		catch (Exception e)
		{
		}
		return ret;
	}

	private Object[] readObjectsDef(String filename, int colCount, int nameCol)
	{
		Object[] ret = new Object[colCount];
		String[] entrynames = null;
		String[] entrycomments = null;
		short[] entryMapIds = null;
		byte[][] propertyArrays = null;
		try
		{

			DataInputStream contentStream = new DataInputStream(this.getClass().getResourceAsStream("/" + filename + ".def"));
			short entryCount = contentStream.readShort();
			entrynames = new String[entryCount];
			entrycomments = new String[entryCount];
			propertyArrays = new byte[colCount - 3][entryCount];
			entryMapIds = new short[entryCount];
			for (int i = 0; i < entryCount; i++)
			{
				entrynames[i] = contentStream.readUTF();
				int index = 0;
				for (int j = 1; j < colCount; j++)
				{
					if (j == nameCol)
					{
						entrycomments[i] = contentStream.readUTF();
					}
					else if (j == colCount - 1)
					{
						entryMapIds[i] = contentStream.readShort();
					}
					else
					{
						propertyArrays[index++][i] = contentStream.readByte();
					}
				}
			}
			contentStream.close();
			contentStream = null;
		}

		catch (Exception e)
		{
		}
		ret[0] = entrynames;
		int index = 0;
		for (int i = 1; i < colCount; i++)
		{
			if (i == nameCol)
			{
				ret[i] = entrycomments;
			}
			else if (i == colCount - 1)
			{
				ret[i] = entryMapIds;
			}
			else
			{
				ret[i] = propertyArrays[index++];
			}
		}

		return ret;
	}

	private Object[] readEnemyTypes()
	{
		Object[] ret = new Object[13];
		String[] entrynames = null;
		byte[] ATKs = null;
		byte[] DEFs = null;
		short[] HPs = null;
		byte[] walkSpeed = null;
		byte[] pt = null;
		byte[] range = null;
		byte[] nxtAtcT = null;
		byte[] drop1 = null;
		byte[] drop2 = null;
		byte[] exp = null;
		byte[] money = null;
		short[] corpseMapIds = null;
		try
		{

			DataInputStream contentStream = new DataInputStream(this.getClass().getResourceAsStream("/enemys.def"));
			short entryCount = contentStream.readShort();
			entrynames = new String[entryCount];
			ATKs = new byte[entryCount];
			DEFs = new byte[entryCount];
			HPs = new short[entryCount];
			walkSpeed = new byte[entryCount];
			pt = new byte[entryCount];
			range = new byte[entryCount];
			nxtAtcT = new byte[entryCount];
			drop1 = new byte[entryCount];
			drop2 = new byte[entryCount];
			exp = new byte[entryCount];
			money = new byte[entryCount];
			corpseMapIds = new short[entryCount];
			for (int i = 0; i < entryCount; i++)
			{
				entrynames[i] = contentStream.readUTF();
				ATKs[i] = contentStream.readByte();
				DEFs[i] = contentStream.readByte();
				HPs[i] = contentStream.readShort();
				walkSpeed[i] = contentStream.readByte();
				pt[i] = contentStream.readByte();
				range[i] = contentStream.readByte();
				nxtAtcT[i] = contentStream.readByte();
				drop1[i] = contentStream.readByte();
				drop2[i] = contentStream.readByte();
				exp[i] = contentStream.readByte();
				money[i] = contentStream.readByte();
				corpseMapIds[i] = contentStream.readShort();
			}
			contentStream.close();
			contentStream = null;
		}

		catch (Exception e)
		{
		}
		ret[0] = entrynames;
		ret[1] = ATKs;
		ret[2] = DEFs;
		ret[3] = HPs;
		ret[4] = walkSpeed;
		ret[5] = pt;
		ret[6] = range;
		ret[7] = nxtAtcT;
		ret[8] = drop1;
		ret[9] = drop2;
		ret[10] = exp;
		ret[11] = money;
		ret[12] = corpseMapIds;

		return ret;
	}

	private String getAllEnemyNames()
	{
		String ret = "";
		int segment = firstPointer;
		while (segment != -1)
		{
			if (charParams[segment][5] != 0)
			{
				ret = ret + getObjectName(oEnemyData, charParams[segment][12]);
			}
			if (segment != lastPointer)
			{
				segment = charParams[segment][9];
				ret = ret + "\n";
			}
			else
			{
				segment = -1;
			}
		}
		return ret;
	}

	private String getObjectName(Object[] data, int objId)
	{
		return getStringFromObject(data, objId, 0);
	}

	private String getStringFromObject(Object[] data, int objId, int stringCol)
	{
		String[] stringArray = (String[]) data[stringCol];
		return stringArray[objId];
	}

	private int getObjectParam(Object[] data, int ParamCol, int objId)
	{
		byte[] byteArray = (byte[]) data[ParamCol];
		return byteArray[objId] & 0xFF;
	}

	private void menuAction(int itemId)
	{
		switch (itemId)
		{
			case 0:
				// jump to weapons menu
				initWeaponsChoiceBox();
				break;
			case 1:
				// jump to armor menu
				initArmorChoiceBox();
				break;
			default:
				gameState = nextGameState;
				nextGameState = -1;
		}

	}

	private void mainMenuEvaluation()
	{
		finishOk = false;
		if (gameState == 20)
		{
			switch (actualChoice)
			{
				case 0:
					initSaveGameChoice();
					gameState = 22;
					return;
				case 1:
					initSaveGameChoice();
					gameState = 19;
					return;
				case 2:
					// music turn on/off
					if (isMusicOn)
					{
						actualChoiceBox[2] = "Music: off";
						isMusicOn = false;
						stopMidi();
					}
					else
					{
						actualChoiceBox[2] = "Music: on";
						isMusicOn = true;
						startMusic();
					}
					return;
				case 3:
					// help pages
					textBoxContent = loadTextFile("help.txt");
					actualPageOffset = 0;
					gameState = 28;
					return;

				case 4:
					initConfirmDialog("Do you really want to quit the game?", 0);
					break;
				case 5:
					initTextBox(getHeroCode());
					break;
			}
		}
		else if (gameState == 21)
		{
			switch (actualChoice)
			{
				case 0:
					lastGameState = 26;
					initSaveGameChoice();
					gameState = 19;
					return;
				case 1:
					gameState = 0;
					initGame();
					return;
				case 2:
					// music turn on/off
					if (isMusicOn)
					{
						actualChoiceBox[2] = "Music: off";
						isMusicOn = false;
						stopMidi();
					}
					else
					{
						actualChoiceBox[2] = "Music: on";
						isMusicOn = true;
						startMusic();
					}
					return;
				case 3:
					// help pages
					textBoxContent = loadTextFile("help.txt");
					actualPageOffset = 0;
					gameState = 28;
					return;
				case 4:
					textBoxContent = getCredits();
					actualPageOffset = 0;
					gameState = 30;
					return;
				case 5:
					initConfirmDialog("Do you really want to quit the game?", 0);
					break;
				case 6:
					initTextBox(currentHeroCode);
					break;
			}
		}
		gameState = lastGameState;
		lastGameState = -1;
	}

	private void menuEvaluation()
	{
		int offset = (360 - iconOffsetDestination) / 45;
		offset = offset % 8;
		finishOk = false;
		switch (offset)
		{
			case 0:
				if (nextGameState == 1)
				{
					initNpcTalk = true;
					gameState = nextGameState;
					subState = nextSubState;
					nextGameState = -1;
				}
				else if (nextGameState == 2)
				{
					gameState = nextGameState;
					nextGameState = -1;
					subState = 6;
					initColorMorph();
				}
				break;
			case 1:
				// search for enemies
				if (nextGameState == 2)
				{
					actualRange = ((byte[]) oWeapons[5])[actualWeapon];
					selectedEnemy = selectFirstEnemyInList(actualRange != -1, true);
					if (selectedEnemy < 0)
					{
						if (selectedEnemy == -1)
						{
							initTextBox("No enemies within range!");
						}
						else if (selectedEnemy == -2)
						{
							initTextBox("No enemies in sight!");
						}
						setFocus(0, false);
						gameState = 2;
						subState = 20;
						break;
					}
					else
					{
						gameState = nextGameState;
						nextGameState = -1;
						subState = 1;

						initColorMorph();
						nextGameState = 2;
						setFocus(selectedEnemy, false);
					}

				}
				else
				{
					initTextBox("You can't attack anyone here. ");
					gameState = nextGameState;
					nextGameState = -1;
				}
				break;
			case 2:
				// menu cast
				initMagicChoiceBox();
				break;
			case 3:
				initWeaponsChoiceBox();
				break;
			case 4:
				if (nextGameState == 2)
				{
					gameState = nextGameState;
					subState = 25;
					nextSubState = 13;
					initTextBox("You don't have time for that right now!");
					break;
				}
				if (isMapForSecretPassage(actualMap))
				{
					int secretPassageId = findSecretPassage();
					if (secretPassageId != -1 && secretPassages[secretPassageId - 101] != 1)
					{
						alterRoof(secretPassageId, true);
						syncNpcsToRoof(secretPassageId, true);
						secretPassages[secretPassageId - 101] = 1;
						gameState = nextGameState;
						nextGameState = -1;
						break;
					}
				}
				else
				{
					if (findTablet())
					{
						initTextBox("You have found a clay tablet.");
						gameState = nextGameState;
						nextGameState = -1;
						break;
					}
				}
				initTextBox("There is nothing special here.");
				gameState = nextGameState;
				nextGameState = -1;
				break;
			case 5:
				// open inventory
				initInventoryChoiceBox();
				break;
			case 6:
				gameState = 16;
				actualPageOffset = 0;
				break;
			case 7:
				gameState = nextGameState;
				if (nextGameState == 2)
				{
					switchOnTheMove();
				}
				break;
		}

	}

	private int getGoldForInventory()
	{
		int length = ((String[]) oInventory[0]).length;
		int value = 0;
		byte varIndex = 0;
		int count = 0;
		for (int index = 0; index < length; index++)
		{
			varIndex = ((byte[]) oInventory[1])[index];
			count = game_vars[varIndex];
			if (count > 0)
			{
				value += count * ((short[]) oInventory[3])[index];
			}
		}
		length = ((String[]) oArmor[0]).length;
		for (int index = 1; index < length; index++)
		{
			varIndex = ((byte[]) oArmor[1])[index];
			count = game_vars[varIndex];
			if (count > 0)
			{
				value += count * ((short[]) oArmor[5])[index];
			}
		}
		length = ((String[]) oWeapons[0]).length;
		for (int index = 1; index < length; index++)
		{
			varIndex = ((byte[]) oWeapons[1])[index];
			count = game_vars[varIndex];
			if (count > 0)
			{
				value += count * ((short[]) oWeapons[7])[index];
			}
		}
		length = ((String[]) oMagic[0]).length;
		for (int index = 1; index < length; index++)
		{
			varIndex = ((byte[]) oMagic[1])[index];
			count = game_vars[varIndex];
			if (count > 0)
			{
				value += count * ((short[]) oMagic[6])[index];
			}
		}
		return value;
	}

	private void initInventoryChoiceBox()
	{

		int length = ((String[]) oInventory[0]).length;
		int items = getInventorySize(oInventory, length);
		if (items == 0)
		{
			actualChoiceBox = null;
			gameState = 11;
			showChoiceBox = true;
			return;
		}

		initInventoryChoice(items);
		if (actualChoiceBox != null)
		{
			byte varIndex = 0;
			int count = 0;
			int invPos = 0;
			for (int index = 0; index < length; index++)
			{
				varIndex = ((byte[]) oInventory[1])[index];
				count = game_vars[varIndex];
				if (count > 0)
				{
					actualChoiceBox[invPos] = getObjectName(oInventory, index);
					inventoryValues[invPos] = count;
					inventoryDescription[invPos] = getStringFromObject(oInventory, index, 2);
					invPos++;
				}
			}
		}

		gameState = 11;
	}

	private void initArmorChoiceBox()
	{
		initWeaponOrArmorChoiceBox(oArmor, 3, "You aren't strong enough to wear this armor!");
		if (actualChoiceBox == null)
		{
			gameState = 13;
			return;
		}
		if (game_vars[7] != -1)
		{
			equippedChoice = mapIndexToSelectedInventory(oArmor, game_vars[7]);// set
																				// equipped
																				// by
																				// default
		}
		else
		{
			equippedChoice = -1;
		}
		actualChoice = 0;
		gameState = 13;
	}

	private void initWeaponsChoiceBox()
	{
		initWeaponOrArmorChoiceBox(oWeapons, 4, "You aren't agile enough use this weapon!");
		if (actualChoiceBox == null)
		{
			gameState = 13;
			return;
		}
		if (actualWeapon != -1)
		{
			equippedChoice = mapIndexToSelectedInventory(oWeapons, actualWeapon);// set
																					// equipped
																					// by
																					// default
		}
		else
		{
			equippedChoice = -1;
		}
		actualChoice = 0;
		gameState = 12;
	}

	private int mapSelectedInventoryToIndex(Object[] weaponList, String name)
	{
		int length = ((String[]) weaponList[0]).length;
		for (int weapIndex = 0; weapIndex < length; weapIndex++)
		{
			if (name.equals(getObjectName(weaponList, weapIndex)))
			{
				return weapIndex;
			}
		}
		return -1;
	}

	private int mapIndexToSelectedInventory(Object[] weaponList, int index)
	{
		String name = getObjectName(weaponList, index);
		int length1 = actualChoiceBox.length;
		for (int weapIndex = 0; weapIndex < length1; weapIndex++)
		{
			if (name.equals(actualChoiceBox[weapIndex]))
			{
				return weapIndex;
			}
		}
		return -1;
	}

	private void checkSoldItems()
	{
		if (lostActualWeaponOrArmor(oWeapons, actualWeapon))
		{
			actualWeapon = 0;
			actualRange = ((byte[]) oWeapons[5])[actualWeapon];
		}
		if (lostActualWeaponOrArmor(oArmor, game_vars[7]))
		{
			game_vars[7] = 0;
		}
	}

	private boolean lostActualWeaponOrArmor(Object[] weaponList, int actualWeapon)
	{
		byte varIndex = ((byte[]) weaponList[1])[actualWeapon];
		if (varIndex >= 0)
		{
			return game_vars[varIndex] <= 0;
		}
		return false;
	}

	private void initWeaponOrArmorChoiceBox(Object[] weaponList, int minPerentage, String errorMessage)
	{
		int count = 0;
		int length = ((String[]) weaponList[0]).length;
		int items = getInventorySize(weaponList, length);
		if (items == 0)
		{
			actualChoiceBox = null;
			showChoiceBox = true;
			return;
		}
		initInventoryChoice(items);
		byte varIndex = 0;
		int invPos = 0;
		boolean enabled = true;
		for (int index = 0; index < length; index++)
		{
			varIndex = ((byte[]) weaponList[1])[index];
			if (varIndex == -1 || game_vars[varIndex] > 0)
			{
				enabled = true;
				actualChoiceBox[invPos] = getObjectName(weaponList, index);
				inventoryValues[invPos] = ((byte[]) weaponList[3])[index];
				// greyed out if the required game var is too low
				if (((byte[]) weaponList[2])[index] > game_vars[minPerentage])
				{
					enabled = false;
					inventoryDescription[invPos] = errorMessage;
				}
				else
				{
					inventoryDescription[invPos] = getStringFromObject(weaponList, index, 4);
				}
				actualChoiceBoxGreyout[invPos] = !enabled;
				invPos++;
			}
		}
	}
}
