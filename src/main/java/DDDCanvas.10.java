import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class DDDCanvas extends FullCanvas implements Runnable 
{
	
	private boolean isMusicOn = true;

	// Random number generator
	Random random = null;

	// MAIN STATES OF GAME AND SUBSTATES
	private int gameState = 0;
	private int lastGameState = -1;
	private int subState = 0;

	// NAMES FOR THE MAPS, WRITTEN INTO THE SAVEGAME HEADER
	private static String[] mapSNames = 
	{ "Worldmap", "Achwad", "Castle", "Castle Upper Floor", "Cerfax", "Mubrak",
		"Pirates 1", "Pirates 2", "Pirates 3", "Pirates 4", "Uyrp 1",
		"Uyrp 2", "Walfjord" };

	// THE TILESHEET
	private Image tileSet = null;

	/*
	 * VARIABLES USED FOR THE LEVELMAP
	 */
	// WIDTH AND HEIGHT OF LEVEL IN PIXEL
	private int levelWidth;
	private int levelHeight;

	// WIDTH AND HEIGHT OF LEVEL IN COUNT OF TILES
	private int levelXTiles;
	private int levelYTiles;

	// MAIN ARRAY CONTAINING THE TILE NUMBERS
	private byte[][] levelMap;

	// MEMORIZE OPEN ROOF, -1 IF NONE IS OPEN
	private int openRoof = -1;

	// ACTUAL AND LAST MAP IN MEMORY
	// ACTUAL WILL BE -1 AS LONG AS NO MAP IS LOADED
	private int actualMap = -1;
	private int lastMap = -1;

	// WAY BACK VALUE READ FROM THE LEVEL FILE, -1 IF NONE
	private byte wayBack = 0;

	// FILENAME OF THE TILESET
	private String actualTileSet = "";

	/**
	 * Scroll position of the map in pixels.
	 */
	private int xScroll = 0;
	private int yScroll = 0;

	// SET WHEN THE LEVEL IS WIDER OR HIGHER THAN THE SCREEN
	boolean hScroll;
	boolean vScroll;

	// Actual vehicle
	// 0 = walking. 1 = horse. 2 = ship.
	private int actualVehicle = 0;

	// SAVED STATE OF THE SECRET PASSAGES
	private short[] secretPassages = new short[6 + 1];

	private int shipSaveX = -1;
	private int shipSaveY = -1;
	private int shipSaveDir = -1;

	// ARRAY FOR SAVING THE POSITIONS WHICH WERE SET
	// ON A MAP TABLE. TOTAL 31 ENTRIES CAN BE SAVED.
	// 0 = MAP INDEX, 1 = POS X ON A, 2 = POS Y ON A,
	// 3 = MAP INDEX B, 4 = POS X ON B, 5 = POS Y ON B.
	// POS X AND Y == -1 -> THERE IS NO POSITION SAVED YET.
	// ENTRY 30 HOLDS THE MAP AND POSITION BEFORE ENTERING A FIGHT.
	private short[][] mapWarps = new short[30 + 1][6];

	// SET WHEN THE FIGHT TAKES PLACE ON A DUNGEON MAP
	private boolean isDungeonMap = false;

	private int onTheMove;
	private boolean isLevelBoss = false;

	// Trigger called after the particle animation has ended
	private int afterAnimTrigger = 0;
	private int[][] particles = null;
	private int pCount;

	/**	 * Array of sprite images.	 **/
	private Image[] charImages = new Image[8];

	private String userName = null;

	/**
	 * Array containing basic parameters for the characters.<BR>
	 * <BR>
	 * <CODE>[0]</CODE> = Pixel x position.<BR>
	 * <CODE>[1]</CODE> = Pixel y position.<BR>
	 * <CODE>[2]</CODE> = Movement direction of the character.<BR>
	 * <CODE>[4]</CODE> = Dead status of the character.<BR>
	 * <CODE>[5]</CODE> = Character type.<BR>
	 * <CODE>[12]</CODE> = Fixed enemy type used when a fight starts.<BR>
	 */
	private int[][] charParams = new int[200][];

	/**
	 * Same array as <CODE>charParams</CODE>
	 */
	private int[][] charParamsSave = null;

	/**
	 * Height of each sprite in pixels.
	 */
	private int[] spriteHeight = new int[107];

	/**
	 * X-position of the mainchar last frame.
	 */
	private int lastXPos = 0;

	/**
	 * Y-Position of the mainchar last frame.
	 */
	private int lastYPos = 0;

	/**
	 * Actual direction of maincharacter.<BR>
	 * It will be -1 if the mainchar has stopped last frame.
	 */
	private int actualDir = -1;

	/**
	 * Last selected enemy (important for finding a new enemy).
	 */
	private int lastSelectedEnemy = -1;

	/**
	 * Current weapon.
	 */
	private int actualWeapon = 0;

	/**
	 * Range value of current weapon.
	 */
	private int actualRange = 1;

	/**
	 * Value of monster count.
	 */
	private int monsterCount = 0;

	/**
	 * Experience points won in a fight.
	 */
	private int experienceCount = 0;

	/**
	 * Gold won in a fight.
	 */
	private int goldCount = 0;

	/**
	 * Last enemy killed in a battle.
	 */
	private int killedEnemy = -1;

	/**
	 * Attribute points the player has gained by level increases.
	 */
	private int attributeAttackDefense = 0;
	private int attributeSkills = 0;

	/**
	 * Index of the first pointer of the character list.
	 */
	private int firstPointer;

	/**
	 * Index of the last pointer of the character list.
	 */
	private int lastPointer;

	// Index of the last character
	private int lastCharIndex = 0;
	
	/**
	 * The amount of enemies on the map.
	 */
	private int enemyCount = 0;

	/**
	 * The enemy array.
	 */
	Object[] oEnemyData = null;

	/**
	 * Weapon array
	 */
	Object[] oWeapons = null;

	private int lightDuration = 0;

	private int shieldRoundsLeft = 0;
	private int dopedRoundsLeft = 0;

	// Status of the potions
	private int currentPotion = -1;

	private int[] potionDuration =
	{ 0, 0, 0 };

	private int speedRounds;

	/*** ARRAYS FOR THE STATUS OF THE STORY ***/

	// Story condition bits
	static byte[] conditions = new byte[8 - 1];

	/**
	 * Story flags, stored with the savegame.
	 */
	static int[] formerQuestionFlags = new int[132];

	/*
	 * Current game variables. [0] is the experience, [13] the level of the
	 * player.
	 */
	static int[] game_vars = new int[96];
	private String[] actualChoiceBox = null;
	private int[] inventoryValues = null;

	// UNIVERSAL ANIMATION COUNT FOR ALL RUNS AND RESTING CHARACTERS

	/**
	 * Value for the next animation count to use for any character of any
	 * animated thing.
	 */
	private int univAnimCount = 50;

	/**
	 * Current phase of the universal animation.
	 */
	private int univAnimPhase = 0;

	// Animation status for blinking
	private int blinkAnimCounter;
	private int blinkAnimPhase;
	private int blinkCounter;
	private int blinkIndex;


	private void killParticles() {
		if(pCount == 0) {
			return;
		}
		
		pCount = 0;
		particles = null;
	
		if (afterAnimTrigger != 0) {
			callOneShootTrigger();
		}
	}

private void drawParticles(Graphics g) {
		for (int i = 0; i < pCount; i++) {
			int x = particles[i][2];
			int y = particles[i][3];
			g.setClip(x, y, 2, 2);
			
			g.drawImage(charImages[5], x - particles[i][5], y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Loads a map for a fight screen.
	 * @param copyMap Index of the character that started the fight
	 * @param bossFight True for the boss fight
	 */
	private void loadFightMap(int copyMap, boolean bossFight) {
		int fight_map_id = 0;
		int enemey_level = 0;

		gameState = 8;
		lastMap = actualMap;

		isDungeonMap = false;

		setPosToMapTable(13, 30, charParams[0][0], charParams[0][1]);

		mapWarps[30][0] = (short) actualMap; // Special: Returns the ending
		// level in here.

		// Coordinates of the character on the map
		int cX = charParams[0][0] + 8;
		int cY = charParams[0][1] + 24;

		if (bossFight) {
			fight_map_id = 8;
			subState = 23;
		} else {
			fight_map_id = getFightMapType(copyMap, cX, cY);
		}

		boolean bTerrainOnly = true;

		// pick the fight level depending on the map type
		switch (fight_map_id) {
			case 8:
				enemey_level = Math.abs(random.nextInt() % 10) + 24;
				isDungeonMap = true;
				break;
			case 1:
			case 3:
			case 4:
				enemey_level = Math.abs(random.nextInt() % 11);
				break;
			case 2:
				enemey_level = Math.abs(random.nextInt() % 5) + 18;
				break;
			case 5:
				enemey_level = Math.abs(random.nextInt() % 2) + 11;
				break;
			case 6:
				enemey_level = Math.abs(random.nextInt() % 5) + 13;
				break;
			case 7:
				enemey_level = 23;
				break;
		}

		actualMap = 13;
		saveMapActors();

		lastCharIndex = 0;
		initMainChar();

		loadWalkMap("/fight.dts");
		loadLevel("/fight.blm", -1, enemey_level, copyMap, true);
		actualTileSet = "/fight.png";
		tileSet = loadImage(actualTileSet);

		// Change tiles a bit
		if ((bTerrainOnly == false && fight_map_id == 1) || fight_map_id == 3
				|| fight_map_id == 4) {
			for (int yT = 0; yT < levelXTiles; yT++) {
				for (int xT = 0; xT < levelYTiles; xT++) {
					if (levelMap[xT][yT] > 8) {
						levelMap[xT][yT] = 0;
					}

					if (fight_map_id == 3) {
						levelMap[xT][yT] += 9;
					} else if (fight_map_id == 4) {
						levelMap[xT][yT] += 9 * 2;
					}
				}
			}
		}

		// Reset the character list
		firstPointer = 0;
		lastPointer = 0;
		prepareCharList();

		if (!hScroll)
			xScroll = 0;
		if (!vScroll)
			yScroll = 0;

		initTextBox(getAllEnemyNames());
		setYOffset(30, -1);

		// Get first enemy in range and set the cursor for this
		setFocus(selectFirstEnemy(false, false), true);
		updateTileBuffer(xScroll, yScroll);
		actualDir = -1;

		// Reset fight mode values
		subState = 0;
		univAnimCount = 10;
		univAnimPhase = 0;
		blinkIndex = -1;
		blinkCounter = 0;

		// Play the fight music if music is on
		if (isMusicOn) {
			if (bossFight)
				playMidi("/lastfight.mid", 1, true);
			else
				playMidi("/fight.mid", 1, true);
		}

		onTheMove = 0;

		gameState = 2;
		subState = 4;
	}

	// Reset all variables for fight modes back to normal
	private void resetFightVars() {
		dopedRoundsLeft = 0;
		shieldRoundsLeft = 0;
		resetAllPotions();
	}

	// Exit fight mode and restore the map
	private void returnFromFight() {
		resetFightVars();
		setYOffset(0, 0);
		actualMap = lastMap;
		warpToMap(30, false);
		restoreMapActors();

		// Open secret passages if one of the SPs was opened
		if (isMapForSecretPassage(actualMap))
			openSecretPassages();

		if (isDungeonMap)
			correctTrapTiles();

		if (actualVehicle == 1)
			initHorse();
		else if (actualVehicle == 2)
			initShip(true, false);
		if (killedEnemy != -1) {
			removeFromCharList(killedEnemy);
			enemyCount--;

			if (charParams[killedEnemy][5] == 56) {
				setCondition(513);
				isLevelBoss = false;
			}

			killedEnemy = -1;
			checkLevelIncrease();
		}

		lastSelectedEnemy = -1;

		charParams[0][4] = 0; // set main char to alive

		// RESET THE MAIN vars
		gameState = 1;
		subState = 0;

		initBlinking(0);
	}

	// CHECK IF THE LEVEL OF THE PLAYER HAS INCREASED
	private boolean checkLevelIncrease() {
		int actualLev = getNewLevel(game_vars[0]);

		// IF THE LEVEL HAS INCREASED
		if (actualLev != game_vars[13]) {
			initTextBox("You have reached level " + actualLev + "! ");
			attributeAttackDefense += actualLev - game_vars[13];
			attributeSkills += (actualLev - game_vars[13]) * 2;

			game_vars[13] = actualLev;
			return true;
		}

		return false;
	}

	// Start the blinking animation
	private void initBlinking(int option) {
		blinkIndex = option;

		if (option == 0 && gameState == 1) {
			blinkAnimCounter = 5;
			blinkAnimPhase = 0;
			blinkCounter = 10;
			subState = 1;
		} else {
			blinkAnimCounter = 3;
			blinkAnimPhase = 1;
			blinkCounter = 7;
		}
	}

	/*
	 * FUNCTIONS FOR EDITING THE MAPSTABLE
	 */
	private void resetPosInMapTable(int mapPosition) {
		mapWarps[mapPosition][1] = mapWarps[mapPosition][2] = -1;
		mapWarps[mapPosition][4] = mapWarps[mapPosition][5] = -1;
	}

	private void setPosToMapTable(int mapId, int mapPosition, int ptX, int ptY)
	{
		if (mapWarps[mapPosition][0] == mapId) {
			// the entry belongs to side A of this map
			if (mapWarps[mapPosition][1] == -1) {
				mapWarps[mapPosition][1] = (short) ptX;
				mapWarps[mapPosition][2] = (short) ptY;
			} else if (mapWarps[mapPosition][3] == mapId) {
				mapWarps[mapPosition][4] = (short) ptX;
				mapWarps[mapPosition][5] = (short) ptY;
			}
		} else // otherwise save it on the B side
		{
			mapWarps[mapPosition][4] = (short) ptX;
			mapWarps[mapPosition][5] = (short) ptY;
		}
	}

	private boolean createSaveGames() {
		RecordStore rms = null;
		boolean cre = false;

		// OPEN TO CHECK
		try {
			rms = RecordStore.openRecordStore("SaveGames", false);
		} catch (RecordStoreNotFoundException rnfe) {
			cre = true;
		} catch (Exception e) {
			return false;
		}

		if (cre == false) {
			try {
				rms.closeRecordStore();
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			byte[] record = null;
			rms = null;

			// CREATE THE EMPTY SLOTS
			try {
				// OPEN THE DATA STREAM
				ByteArrayOutputStream bais = new ByteArrayOutputStream();
				DataOutputStream dis = new DataOutputStream(bais);

				// NAME OF AN EMPTY SLOT
				dis.writeUTF("*** le");
				dis.writeUTF("er ***");

				// GAME LEVEL
				dis.writeInt(0);

				// FILL IN TO ARRAY
				record = bais.toByteArray();
				dis.close();

				// OPEN AND WRITE SAVE FILE
				rms = RecordStore.openRecordStore("SaveGames", true);
				for (int i = 0; i < 3; i++) {
					rms.addRecord(record, 0, record.length);
				}

				rms.closeRecordStore();
			} catch (Exception e) {
				return false;
			}
		}

		return true;
	}

	// SAVING THE ACTUAL GAME INTO A SLOT
	private boolean saveGame(int sIndex) {
		// VAR FOR RECORDSTORE AND BYTEARRAY FOR FILLING IN
		RecordStore rms = null;
		byte[] data = null;
		ByteArrayOutputStream bais = null;
		DataOutputStream dis = null;

		// WRITE DATA-ARRAY TO SAVE INTO THE CURRENT INDEX
		try {
			bais = new ByteArrayOutputStream();
			dis = new DataOutputStream(bais);

			// NAME OF THE HERO
			dis.writeUTF(userName);

			// MAP NAME
			dis.writeUTF("/" + mapSNames[actualMap]);

			// ACTUAL LEVEL
			dis.writeInt(game_vars[13]);

			// SAVE ALL GAME VARS
			for (int i = 0; i < game_vars.length; i++) {
				dis.writeInt(game_vars[i]);
			}

			// WRITE ALL CONDITION VARS
			for (int i = 0; i < conditions.length; i++) {
				dis.writeByte(conditions[i]);
			}

			// SAVE THE QUESTION VALUES
			for (int i = 0; i < formerQuestionFlags.length; i++) {
				dis.writeInt(formerQuestionFlags[i]);
			}

			if (lastGameState == 2) {
				// SAVE MAP AND POSITION FROM BEFORE THE FIGHT
				dis.writeInt(mapWarps[30][0]);
				dis.writeInt(charParamsSave[0][0]);
				dis.writeInt(charParamsSave[0][1]);
				dis.writeInt(charParamsSave[0][2]);
			} else {
				// SAVE ACTUAL MAP AND MAIN PLAYER POSITION
				dis.writeInt(actualMap);
				dis.writeInt(charParams[0][0]);
				dis.writeInt(charParams[0][1]);
				dis.writeInt(charParams[0][2]);
			}

			// SHIP SAVING
			dis.writeInt(shipSaveX);
			dis.writeInt(shipSaveY);
			dis.writeInt(shipSaveDir);

			// SKILL AND ATTACK VALUES
			dis.writeInt(attributeAttackDefense);
			dis.writeInt(attributeSkills);

			// DURATIONS OF SPELLS AND POTIONS
			dis.writeInt(lightDuration);
			dis.writeInt(shieldRoundsLeft);
			dis.writeInt(dopedRoundsLeft);
			dis.writeInt(currentPotion);
			dis.writeInt(potionDuration[0]);
			dis.writeInt(potionDuration[1]);
			dis.writeInt(potionDuration[2]);

			dis.writeInt(speedRounds);

			// Save actual vehicle and weapon
			dis.writeInt(actualVehicle);
			dis.writeInt(actualWeapon);

			// SAVE OPEN ROOF
			dis.writeInt(openRoof);

			// SAVE THE STATE OF THE SECRET PASSAGES
			for (int i = 0; i < secretPassages.length; i++)
				dis.writeShort(secretPassages[i]);

			// CREATE THE STREAM FOR STORING
			data = bais.toByteArray();
			dis.close();
		} catch (Exception e) {
			return false;
		}

		if (data == null)
			return false;

		// OPEN DATA STREAM FOR STORING
		int index = sIndex + 1;
		try {
			rms = RecordStore.openRecordStore("SaveGames", true);
			rms.setRecord(index, data, 0, data.length);

			rms.closeRecordStore(); // CLOSE STREAM
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// LOAD AN EXISTING SAVEGAME
	private boolean loadGame(int sIndex) {
		// VAR FOR RECORDSTORE AND BYTEARRAY FOR FILLING IN
		RecordStore rms = null;
		byte[] data = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		// MAP AND POSITION OF THE MAIN CHARACTER
		int mapIndex = 0;
		int mapX = 0;
		int mapY = 0;
		int mapDir = 0;

		// VALUES APPLIED AFTER THE MAP HAS BEEN CHANGED
		int savedLight = 0;
		int savedRoof = -1;

		// OPEN THE SAVEGAME STORE AND READ
		try {
			int index = sIndex + 1;

			// START LOADING
			rms = RecordStore.openRecordStore("SaveGames", true);

			data = rms.getRecord(index);
			bais = new ByteArrayInputStream(data);
			dis = new DataInputStream(bais);

			// LOAD NAME OF THE HERO
			userName = dis.readUTF();

			// SKIP MAP NAME AND LEVEL, THEY ARE ONLY SHOWN IN THE SLOT LIST
			dis.readUTF();
			dis.readInt();

			// LOAD ALL GAME VARS
			for (int i = 0; i < game_vars.length; i++) {
				game_vars[i] = dis.readInt();
			}

			// LOAD ALL CONDITION VARS
			for (int i = 0; i < conditions.length; i++)
				conditions[i] = dis.readByte();

			// LOAD THE QUESTION VALUES.
			for (int i = 0; i < formerQuestionFlags.length; i++)
				formerQuestionFlags[i] = dis.readInt();

			mapIndex = dis.readInt();
			mapX = dis.readInt();
			mapY = dis.readInt();
			mapDir = dis.readInt();

			lastXPos = mapX;
			lastYPos = mapY;

			// LOAD SHIP POSITION AND DATA
			shipSaveX = dis.readInt();
			shipSaveY = dis.readInt();
			shipSaveDir = dis.readInt();

			// LOAD SKILL AND ATTACK VALUES
			attributeAttackDefense = dis.readInt();
			attributeSkills = dis.readInt();

			// LOAD DURATIONS OF SPELLS AND POTIONS
			savedLight = dis.readInt();
			shieldRoundsLeft = dis.readInt();
			dopedRoundsLeft = dis.readInt();
			currentPotion = dis.readInt();
			potionDuration[0] = dis.readInt();
			potionDuration[1] = dis.readInt();
			potionDuration[2] = dis.readInt();

			speedRounds = dis.readInt();

			// Load actual vehicle and weapon
			actualVehicle = dis.readInt();
			actualWeapon = dis.readInt();
			actualRange = ((byte[]) oWeapons[5])[actualWeapon];

			// READ OPEN ROOF
			savedRoof = dis.readInt();

			// READ THE STATE OF THE SECRET PASSAGES
			for (int i = 0; i < secretPassages.length; i++)
				secretPassages[i] = dis.readShort();

			// LOAD THE SAVED MAP
			changeMap(mapIndex, -1, true);

			initActualVehicle(mapX, mapY, mapDir);

			lightDuration = savedLight;

			// restore the open roof
			if (savedRoof != -1) {
				alterRoof(savedRoof, true);
				openRoof = savedRoof;
			}

			updateTileBuffer(xScroll, yScroll);

			// CLOSE DATA STREAM FOR LOADING
			rms.closeRecordStore();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// get the slot names and levels for the savegame browser
	private void getFileNames()
	{
		RecordStore rms = null;
		byte[] data = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		try {
			rms = RecordStore.openRecordStore("SaveGames", true);
			int size = rms.getNumRecords();
			actualChoiceBox = new String[size];
			inventoryValues = new int[size];

			for (int i = 0; i < size; i++) {
				data = rms.getRecord(i + 1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				actualChoiceBox[i] = dis.readUTF() + dis.readUTF();
				inventoryValues[i] = dis.readInt();
			}

			// CLOSE THE STREAMS
			rms.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// LOAD THE ENTERED HERO-CODE
	private String loadHeroCode() {
		RecordStore rms = null;
		byte[] data = new byte[30];

		try {
			rms = RecordStore.openRecordStore("HeroCode", false);
			int dataLen = rms.getRecord(1, data, 0);

			String heroCode = new String(data, 0, dataLen);

			rms.closeRecordStore();
			rms = null;
			data = null;

			return heroCode;
		} catch (Exception e) {
		}

		return null;
	}

	// SAVE THE HERO-CODE
	private void saveHeroCode(String heroCode) {
		RecordStore rms = null;
		byte[] data = null;

		// DELETE THE OLD RECORDSTORE BEFORE SAVING THE NEW CODE
		try {
			RecordStore.deleteRecordStore("HeroCode");
		} catch (Exception e) {
		}

		try {
			rms = RecordStore.openRecordStore("HeroCode", true);
			data = heroCode.getBytes();
			rms.addRecord(data, 0, data.length);

			// CLOSE THE STREAM
			rms.closeRecordStore();

			rms = null;
			data = null;
		} catch (Exception e) {
		}
	}

	// LOAD A LEVEL FROM THE LEVELMAP-FILE AND PLACE ITS CHARACTERS
	private void loadLevel(String levFile, int levType, int enemyLevel,
			int cFight, boolean initPositions) {
		DataInputStream in = null;
		int actIndex = 0;

		try {
			in = new DataInputStream(this.getClass().getResourceAsStream(
					levFile));

			// SKIP ALL LEVELS BEFORE THE REQUIRED LEVEL
			while (actIndex < enemyLevel) {
				int nValue = in.readShort();

				for (int i = 0; i < nValue; i++)
					in.readByte();

				nValue = in.readShort() * in.readShort();

				for (int i = 0; i < nValue; i++)
					in.readByte();

				// SKIP THE CHARACTER ENTRIES
				nValue = in.readByte() & 0xFF;

				for (int i = 0; i < nValue; i++) {
					in.readByte();
					in.readShort();
					in.readShort();
					in.readByte();
					in.readByte();
				}

				actIndex++;
			}

			int summonIsPossible = in.readShort();

			if (summonIsPossible == 1) {
				wayBack = in.readByte();
			} else {
				// WAY BACK NOT POSSIBLE, SET TO -1 AS A FLAG SIGNAL
				wayBack = -1;
			}

			// SIZE OF THE LEVEL IN TILES
			levelXTiles = in.readShort();
			levelYTiles = in.readShort();

			levelWidth = levelXTiles << 4;
			levelHeight = levelYTiles << 4;
			hScroll = levelWidth >= 240;
			vScroll = levelHeight >= 320;

			levelMap = new byte[levelYTiles][levelXTiles];

			for (int y = 0; y < levelYTiles; y++)
				in.readFully(levelMap[y]);

			// READ CHAR-DATA
			int charCount = in.readByte() & 0xFF;

			if (gameState == 8) {
				// LOAD ALL PLAYER AND ENEMY POSITIONS FROM THE FILE
				int enCount = 0;
				int pCount = 0;
				short[][] eData = new short[20][2];
				short[][] pData = new short[20][2];

				for (int i = 0; i < charCount; i++) {
					// X AND Y POSITION OF THE GIVEN CHARACTER
					byte charIndex = in.readByte();
					short cX = in.readShort();
					short cY = in.readShort();
					in.readByte();
					in.readByte();

					if (charIndex == -1) {
						pData[pCount][0] = cX;
						pData[pCount++][1] = cY;
					} else if (charIndex == -2) {
						eData[enCount][0] = cX;
						eData[enCount++][1] = cY;
					}
				}

				// SET CHARACTERS ON THE MAP AFTER LOADING
				setCharsOnFightMap(eData, pData, enCount, pCount, cFight);

			} else if (initPositions == true) {
				boolean notPlaced = true;
				byte charType;
				short cX;
				short cY;

				for (int i = 0; i < charCount; i++) {
					// X AND Y POSITION OF THE GIVEN CHARACTER
					charType = in.readByte();
					cX = in.readShort();
					cY = in.readShort();

					// SPECIFIC QUEST ID + MAP POSITION
					byte qID = (byte) (in.readByte() & 0xFF);
					int mapPosition = in.readByte() & 0xFF;

					// A TYPE OF -1 MARKS A POSITION OF THE PLAYER
					if (charType == -1) {
						if (mapPosition == cFight) {
							posMainChar(cX, cY + 8);
							notPlaced = false;
						}

						setPosToMapTable(levType, mapPosition, cX, cY);
						continue;
					}

					// characters with quest ID 68 are left out once condition 513 is set
					if (qID == 68 && isConditionSet(513))
						continue;

					if (charType >= 0) {
						cY += 8;
						int charPos = initChar(22, // sprite type
									lastCharIndex, // value for next
									// character index
									cX, // x
									cY, // y
									0, 
									0, 
									mapPosition,
									charType,
									qID,
									false);

						lastCharIndex = charPos;
					} else {
						int sprite = 0;

						switch (charType) {
							case -7:
								sprite = 20;
								break;
							case -6:
								sprite = 19;
								mapPosition = 0;
								break;
							case -5:
								sprite = 18;
								mapPosition = 0;
								break;
							case -4:
								sprite = 17;
								break;
							case -3:
								sprite = 16;
								break;
							case -2:
								sprite = 15;
								break;
						}

						if (sprite == 20) {
							if (mapPosition == 2)
								mapPosition = 36;
							else if (mapPosition == 3)
								mapPosition = 47;
							else if (mapPosition == 5)
								mapPosition = 51;
						}
						
						int charPos =initChar(sprite, lastCharIndex, cX, cY,
								0,
								0,
								mapPosition,
								charType,
								qID,
								false);
						// SET NEW LAST CHAR FOR THE NEXT CHARACTER
						lastCharIndex = charPos;
					}
				}

				// PLACE THE MAIN PLAYER IF NO POSITION IN THE FILE MATCHED
				if (notPlaced == true) {
					if (cFight != -1)
						posMainChar(mapWarps[cFight][4], mapWarps[cFight][5]);
					else
						posMainChar(lastXPos, lastYPos);
				}
			}

			in.close();
			in = null;
		} catch (Exception e) {
		}
	}

	/*
	 * Set the player and the enemies on a fight map using the player and enemy
	 * positions of the level
	 */
	private void setCharsOnFightMap(short[][] eData, short[][] pData, int enAm,
			int pAm, int mapPosition) {
		monsterCount = 0;
		experienceCount = 0;
		goldCount = 0;

		// SET THE PLAYER ON A RANDOM PLAYER POSITION
		int playerPos = Math.abs(random.nextInt()) % pAm;
		posMainChar(pData[playerPos][0], pData[playerPos][1] - 8);

		// FIXED ENEMY TYPE (-1 FOR RANDOM ENEMIES) AND AMOUNT OF ENEMIES
		int rEnemy = 0;
		int enemyAmount = 0;

		if (subState == 23) {
			// boss fight: one fixed enemy
			rEnemy = 32;
			enemyAmount = 1;
		} else {
			rEnemy = charParams[mapPosition][12];
			enemyAmount = getEnemyNumFromLevel();
		}

		int lev = 0;
		int sId = 0;

		for (int i = 0; i < enemyAmount; i++) {
			// CHOOSE A POSITION FOR THE ENEMY
			if (rEnemy == -1 || subState == 23
					|| (rEnemy != -1 && charParams[mapPosition][5] == 11)) {
				sId = Math.abs(random.nextInt()) % enAm;
			} else {
				sId = getTerrainPos(eData, enAm, getEnemyParam(oEnemyData, 1, rEnemy) == 2);
			}

			boolean isOnWater = isWaterTile(getTile(eData[sId][0] >> 4,
					(eData[sId][1] + 8) >> 4));

			if (rEnemy == -1) {
				// GET RANDOM ENEMY FOR LEVEL AND POSITION
				lev = getEnemyTypeFromLevel(isOnWater, false);
			} else {
				lev = rEnemy;
				rEnemy = -1; // the fixed enemy has been placed
			}

			// SPRITE, EXPERIENCE AND GOLD OF THE ENEMY
			int smId = getEnemyParam(oEnemyData, 11, lev);
			experienceCount += getEnemyParam(oEnemyData, 4, lev);
			goldCount += getEnemyParam(oEnemyData, 12, lev);

			// ALIGN SPRITES THAT ARE NOT 16 PIXELS HIGH
			if (spriteHeight[smId] != 16)
				eData[sId][1] += 16 - spriteHeight[smId];

			int charPos = initChar(smId, // sprite
					lastCharIndex, eData[sId][0], // x
					eData[sId][1], // y
					0,
					0,
					lev,
					getEnemyParam(oEnemyData, 5, lev),
					getEnemyParam(oEnemyData, 7, lev),
					false);

			// NUMBER OF MONSTERS
			monsterCount++;

			// SET THE NEW LAST CHAR FOR THE NEXT ENEMY
			// AND REMOVE THE USED ENEMY POSITION
			lastCharIndex = charPos;

			if (sId < enAm - 1) {
				eData[sId][0] = eData[enAm - 1][0];
				eData[sId][1] = eData[enAm - 1][1];
			}

			enAm--;
		}
}

}
