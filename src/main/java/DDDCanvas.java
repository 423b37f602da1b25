import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class DDDCanvas
    extends FullCanvas
    implements Runnable 
{
 
  //------------------------------------------------------------------------------
  private Player      playerMidi  = null;
  private boolean     isMusicOn   = true;

 
  protected DarkDim midlet;
 
  Random    random    = null;         
   
  // game-states
  static final int    GS_INTRO_START      = 0;
  static final int    GS_INIT_NEW_GAME    = 4;    
  static final int    GS_TITLE            = 26;
  static final int    GS_INT_MUSICPREF    = 33;
  static final int    GS_INIT_INTRO       = 34;
  
  static final int MCSIZEX = 8; //size in x of Character in px
  static final int MCSIZEY = 24; //size in y of Character in px
  
  static final int	NUMANIMCOUNT = 50;
  
  //Vehicles
  static final int VEHICLE_WALK = 0;
  
  // screen dimensions
  private int	hDW;
  private	int hDH;
  
  // state control
  private int         gameState     		= GS_INTRO_START;
  private int         nextGameState 		= 0; 
  private int         lastGameState 		= -1;
  private int         nextSubState  		= 0;
  private boolean     initNpcTalk   		= false;
  private boolean     loading       		= false;
  private int         loadingPercent    = 0;
  private int         subState      		= 0;
  private int         iconOffset    		= 0;
  private int         iconOffsetDestination;
  private boolean     isShown       		= true;
  private int         beforePauseState;
  
  // data lists
  private static String[] mapNames = 
    { "overland", "achwad", "castle", "castle2", "druide", "mubrak", "pir1", "pir2", "pir3", "pir4", "uyrp1", "uyrp2", "walfjord" };
  private static String[] mapSNames = 
    { "Worldmap", "Achwad", "Castle", "Castle Upper Floor", "Cerfax", "Mubrak", "Pirates 1", "Pirates 2", "Pirates 3", "Pirates 4", "Uyrp 1", "Uyrp 2", "Walfjord" };
  
 // each 90 degrees in 18 steps
  private static int[] sintab = 
    {   
	  0,   5711,  11380,  16962,  22415,  27696,  32768,  37590,  
	  42126,  46341,  50203,  53684,  56756,  59395,  61584,  63303,  
	  64540,  65286,  65536 
	};
  
  // Abspann: Credits
  private static String[] staffRoll = 
    { 
    "The Dark Dimension I:",
    "The Secret",
    "Version: 1.37",
    "(c) NORTHWIND STUDIOS",
    "www.studio.example",
    "Support:",
    "SUPPORT@STUDIO.EXAMPLE",
    "",
    "Project Management:",
    "Alex Brenner",
    "",
    "Idea:",
    "NightOwl",
    "",
    "Storytelling",
    "and Revision:",
    "Jonas Weber",
    "(Partner Studio)",
    "",
    "Project Consulting:",
    "Lukas Hofer",
    "Daniel Vogt",
    "",
    "Programming:",
    "Martin Keller",
    "",
    "Tool Programming:",
    "Stefan Moser",
  	"",  
  	"Technical Support:",
    "NightOwl",
    "",
    "Graphics:",
  	"Paul Richter",
    "",
  	"Artwork:",
  	"Erik Lang",
  	"Paul Richter",
    "",
  	"Level Design:",
  	"Alex Brenner",
  	"Paul Richter",
    "",
  	"Music:",
  	"Nico Berger",
    "",
  	"Text Editing:",
  	"Alex Brenner",
  	"Felix Braun",
  	"Daniel Vogt",
  	"Tim Schubert",
  	"",
  	"QA:",
  	"Felix Braun",
  	"Ben Wolf",
  	"Adam Nowak",
  	"Daniel Vogt",
  	"Lukas Hofer",
  	"",
  	"Community Manager:",
  	"Tim Schubert",
  	"",
  	"Based on",
  	"an idea by:",
  	"NightOwl",
  	"",
  	"Produced by",
  	"",
  	"NORTHWIND STUDIOS",
  	"",
  	"Thank you very much",
  	"for playing!",
  	"",
  	"To be",
  	"continued..."
  	};
  
  // The final words...
  private static String endText = 
    "And so our hero's first adventure comes to an end. Will he manage to save the princess from the clutches of evil? Will he be able to discover it's name and ban it forever? And will he be able to return to his own dimension some day? Find out for yourself in \nTHE DARK DIMENSION: DRAGON'S BLOOD";
  
  // hero code
  private String        currentHeroCode  		= null;       
    
  // tile set-stuff
  private Image        tileSet             	= null;
  private Image        titlePic            	= null;
  private Image        logo1               	= null;
  private Image        logo2               	= null;  
  private Image				 blackTile						= null;
  
  
  private int          levelWidth;
  private int          levelHeight;
  private int          levelXTiles;
  private int          levelYTiles;
  private byte[][]     levelMap;
  private byte[][] 		 levelMap2						= null;
  private short[][]		 roofIds							= null;
  private int					 actualRoofActor			= -1;
  private int					 openRoof							= -1;
  
  private byte[]       walkMap; 
  private int			     actualMap            = -1;
  private int					 lastMap							= -1;
  private byte					 wayBack							= 0;
  private int					 mapToWarp						= -1;
  private String		     actualTileSet        = "";
 
  //scrolling from level to level
  private int          xScroll              = 0;
  private int          yScroll              = 0;
  private boolean			 justRebuiltX						= false;
  private boolean      justRebuiltY						= false;
  boolean hScroll;
  boolean vScroll;
  
  //positions when changing level
  private int 				 destXPos							= 0; 
  private int					 destYPos							= 0;
  
  // Vehicle choice
  private int          actualVehicle			  				= VEHICLE_WALK;  
  
  //warp table
  private short[]			 secretPassages						= new short[7];
  private int 				 shipSaveX								= -1; //saved ship position
  private int					 shipSaveY								= -1;
  private int					 shipSaveDir							= -1;  
  private short[][]    mapWarps                  = new short[31][6];
  
  // graphics: image and buffer
  private Image			   frameBorders             = null;
  private Image          backBuffer               = null;
  private Graphics			 bBGraphics               = null;
  
  // graphics: sizes and offsets
  private int            bufferWidth;
  private int            bufferHeight;
  private int            bufferXTiles;
  private int            bufferYTiles;
  private int            actScreenHeight;
  private int						 yOffset							= 0; //Temporarily changing YOffset
  
  // current buffer offsets
  private int            xPosInLevel          = 0;
  private int            yPosInLevel          = 0;
  private int            oldXPosInLevel;
  private int            oldYPosInLevel;
  private int            xDisplay             = 0;
  private int            yDisplay             = 0;
  
  // insert new tile-positions
  private int            justPX               = -1;
  private int            justPY               = -1;
  
  private int 		 	     justPX_left          = -1;
  private int          justPY_top           = -1;
  private int 		     	 justPX_right         = -1;
  private int          justPY_bottom        = -1;
  
  
  
  // tilelist for updating
  private short[][]      tileMatrix;
  
  
  // animated tiles, related stuff
  private short[][]	     animTiles;
  private short[]		     waveAnims           = { 185, 183, 185, 148 };
  private int						 lastAnimTPointer		= 0;
  private boolean	isDungeonMap		      	= false;
  private int waveAnimCount              = 10;
  
  // bridge tiles
  private short[][]      bridgeTiles;
  
  private int lastBridgeTPointer		  	= 0;
  
  
  private boolean        cls               = false;

  // on the move
  private int            onTheMove;
  
  private boolean        isLevelBoss       = false;
  private int            afterAnimTrigger  = 0;
  
  // particles
  private int[][] particles          = null;
  private int  pCountHit;
  private int  pCount;
  private int  pAdded; // particles added so far; pCount counts those still alive
  private int  pInitX;
  private int  pInitY;
  private int  pInitColor;
  private int  pWait;
  private int  pInitType;
  private boolean	pAddFinished;
    int trapType           = -1;
  
  //Graphics
  private Image[] charImages          = new Image[8];
  private int mcXDisp;
  private int mcYDisp;
  
  //Characters
  private String 					 userName							= null;
  
  //Characters
  private int[][]      		 charParams         = new int[200][];
  private int[][]      		charParamsSave       = null;
  private int[][][]   		 chFrames            = new int[107][][];
  private int[]						 spriteWidth		     = new int[107];
  private int[]						 spriteHeight		     = new int[107];
  
  private int							 lastXPos						 = 0; //saves the mc position in fight
  private int 						 lastYPos						 = 0;
  private int 						 lastDir							 = 0;
  
  private boolean          posChanged;
  private int							 actualDir						 = -1;
  private int 						 selectedEnemy				 = -1;
  private int							 lastSelectedEnemy     = -1;
  private int							 enemyToRemove				 = -1;
  private int							 focusedSprite				 = -1;
  private int							 fireingSprite  			 = -1;
  private int      				 actualWeapon					 = 0;
  private int           		 equippedChoice				 = -1;
  private int 						 actualRange						 = 1;
  private int							 lastDiced							 = 0;
    
  private int              monsterCount       = 0;
  private int              experienceCount    = 0;
  private int              goldCount          = 0;
  private int							 killedEnemy				 = -1;
  private int							 fightResult				 = 0;
  
//Enemies in fight
  private int 						 eStrategy					 = 0; //Attack Strategy
  private int 						 eSubStrategy      	 = 0; //Situation
  private int							 attributeAttackDefense=0;
  private int							 attributeSkills		 = 0;
  
  private int              firstPointer;
  private int              lastPointer;
  private int              firstEmptyPointer;
  private int              lastEmptyPointer;
  private int              lastCharIndex            = 0;
  private int              enemyCount               = 0;
  private int              oldEnemyCount            = 0;
  
  //SpriteCharList
  private int              firstPointerS;
  private int              lastPointerS;
  private int              firstEmptyPointerS;
  private int              lastEmptyPointerS;
  private int							 lastCharIndexS						= 0;
  
  // rank names
  private static String[] rankNames = 
    { 
    "Adventurer", "Page", "Soldier", "Veteran", "Guardsman", "Mercenary", "Warrior",
    "Officer", "Squire","Elite Warrior", "Praetorian Guard", "Knight", "Knight of the Order",
    "The Knight Templar", "Paladin", "Armorer", "General", "Commander", "Warlord", 
    "Folk Hero", "Champion", "Hero" 
    };
  
  // used for random level enemy determination
  private static byte[] level_enemys = 
    {
    1,1,
    2,2,2,2,2,2,2,2,
    3,3,3,3,3,3,3,3,
    4,4,4,4,4,4,
    5,5,5,5,5,5,
    6,6,6
    };
  
  Object[] 						 oEnemyData         = null;
  Object[]             oInventory         = null;
  Object[]             oMagic			       = null; 
  Object[]             oArmor						 = null; 
  Object[]             oWeapons					 = null; 
  
  
  //textbox & choicebox stuff
  String                  textBoxContent = "";
  private boolean         isConfirmDialog       = false;
  private boolean         showTextBox           = false;
  private boolean         textBoxPrepared       = false;
  private int             textBoxHeight         = 0;
  
  private boolean         showChoiceBox         = false;
  
  private int             nextPageIndex         = 0;
  private int             actualPageOffset      = 0;
  
  private int actualNpcId = 0;
  private int tradingNpcId = 0;
  private boolean npcLeft = false;
  
  //End-Of-Game Situation
  private boolean endOfGame = false;
  
  //Condition Timer
  private int confirmTrigger 					 = -1;
  
  //PotionsTimes
  private int lightDuration             = 0;         		 
  private int shieldRoundsLeft          = 0;
  private int dopedRoundsLeft           = 0;
  private int currentPotion             = -1;
  private int[] potionDuration			= new int[3];
  private int speedRounds								= 0;
  
  //Enemy Animation Timer
  private int nextFollow = 0;
  private int nextEnemyAdd = 0;
  
  // fightIcons
  private Image fightIcons;
  
  // *.blm bytecode
  // currently read byteCode
  static byte[][]   byteCode            = new byte[132][];
  static int							commandInterator				= 0;
  static byte[]           conditions          = new byte[7]; //Lenght of Conditions
  static int[]            formerQuestionFlags = new int[132]; //Size of Questions
  static int[]            questionIds         = new int[31]; //Size of Questions
  
  /**
   * variables for scripting
   */
  static int[]            game_vars            = new int[96]; //Length of Variables
  static String[]         dialogtext           = new String[849]; //Size of Text
  static String          leaveText;
  static boolean          npcInited            = false;
  static boolean          jumpedOut            = false;
  static boolean					tradeMode							= false;
  static String           tempGoods						  = null;
  static int							justDiced							= 0;
  static int 							tempPrice							= 0;
  static int							tempInventory					= 0;
  static boolean					subTalk								= false;
  
  // fonts
  Image[] fontSmall              = new Image[6];
  byte[][] charIndexFontSmall   = null;
  byte[][] numBuffer            = new byte[10][];
  
  // virtual keyboard stuff
  String[] virtualKB            = new String[2];
 int vKeyboardCase             = 0;
 int vKBIndex                  = 0;
 int lastVKBMod                = 0;
 String inputWord              = "";
 String headLine               = null;
 int vKBMaxLen                 = 0;
 
 // character presets
  private static String[] beginText = 
    { 
    "Select your difficulty level", 
    "Do you want to create your own character or do you want to leave it up to chance?",
    "Would you prefer to be better in attack or defense?",
    "Which should be your best skill?" 
    };
  
  private static String[][] possibleAnswers = 
    { 
    {"easy", "medium", "difficult" }, 
    {"Create manually", "Create automatically"},
    {"Attack", "Defense"},
    {"Charm", "Wisdom", "Agility", "Strength" },
    {"Yes", "Create automatically again", "Create manually again" }, 
    {"Charm:", "Wisdom:", "Agility:", "Strength:" }, 
    {"Attack:", "Defense:"} 
    };
  
  private static int[] herbes =
    { 64, 65, 66, 67, 68, 45, -1, -1 };
  
  // menu options
  private String[] actualChoiceBox = null;
  private boolean[] actualChoiceBoxGreyout = null;
  // once-only values
  private int[]    inventoryValues = null;
  private String[] inventoryDescription = null;

  private boolean finishOk = false;
  private int overallIndex = -1;
  private int actualChoice = 0;
  private int pointsLeft = 0;
  private int tempVar2 = 0;
  private int bonusAttribute = 0;
  private int tempVar4 = 0;  

	private int univAnimCount 	= NUMANIMCOUNT;
	private int univAnimPhase 	= 0;
	private int univCounter 		= 0;
	private int univStep 				= 0;
	
	private int enemySlow				= 0;
	
	//blink animation
	private int blinkAnimCounter 	= 0;
	private int blinkAnimPhase		= 0;
	private int blinkCounter 		  = 0;
	private int blinkIndex 				= 0;
	
	private int lunchCount = 3600;
	private int poisonCount = 600;
	
  public boolean quitMe = false;
  public boolean errorHappend = false;
  
  private int crc = 0;
  private int[] crc_table = null;
	
  private int actualKeyCode;
  private int actualRunningCode;
  private int actualReleaseCode;
  private boolean aKeyIsPressed = false;
  private boolean aKeyIsReleased = false;
  
  //------------------------------------------------------------------------------
  public DDDCanvas( DarkDim midlet )
  {
    setFullScreenMode( true );
    
    this.midlet = midlet;
    
    random = new Random(System.currentTimeMillis());    
    
    gameState        = GS_INTRO_START;
    hDW              = 120;
    setYOffset(0,0); //inits actScreenHeight according to paint area    
    
    createSaveGames();
  }
  
  //--------------------------------------------------------------------------------
  private void setYOffset(int yo, int defaultOffs)
  { 
  	if (defaultOffs == -1) defaultOffs = 320-yOffset-actScreenHeight;
  	if (yo != -1) yOffset = yo;
  	
    actScreenHeight = 320-yOffset-defaultOffs;
    hDH = actScreenHeight >> 1;   
  }
  
 //------------------------------------------------------------------------------
  public void initIntro(boolean chars)
  { 
    try
    { 
      titlePic = loadImage( "/title.png" );
      logo1 = loadImage( "/fdglogo.png" );
      logo2 = loadImage( "/gdglogo.png" );
      
      if (chars) {

		    frameBorders = loadImage( "/frames.png" );
				fightIcons = loadImage("/fighticons.png");      
        charIndexFontSmall = loadFont( "/small.cuf" );
        
        initCRC32();
        
        // fonts
        fontSmall[0] = loadFontImage( "/small.cuf", 0, 0, 0 ); //black
        fontSmall[1] = loadFontImage( "/small.cuf", 255, 255, 255 ); //white
        fontSmall[2] = loadFontImage( "/small.cuf", 0, 0, 255 ); //blue
        fontSmall[3] = loadFontImage( "/small.cuf", 255, 0, 0 ); //red
        fontSmall[4] = loadFontImage( "/small.cuf", 0, 255, 0 ); //green
        fontSmall[5] = loadFontImage( "/small.cuf", 120, 120, 120 ); //grey
        if (doesRMSexist("music") && !musicOn())
           {
        	isMusicOn = false;
        	gameState = GS_INT_MUSICPREF;
        	subState = 1;
        	}
        else
        	gameState = GS_INIT_INTRO;
        	
        	univCounter = 0;
        	
        	crc_table = null;
      }
      else
      	{
        	
    		if (isMusicOn)
    		{
    			playMidi("/title.mid", 1, true);
    		}
        gameState = GS_TITLE;
      }
      currentHeroCode = loadHeroCode();
    }
    catch ( Exception exc )
    {
      showAlert( "Error during init." );
    }
}
  //------------------------------------------------------------------------------
  public void initGame()
  {
    logo1              = null;
    logo2              = null;
    titlePic           = null;
  	
    initTileBuffer();
    // map warps
    initMapWarps();
    initSecretPassages();

    initSpriteHeights();
    //init enemy types
    oEnemyData = readEnemyTypes();
    oInventory = readObjectsDef( "inventory", 4, 2 );
    oMagic = readObjectsDef( "magic", 7, 5 );
    oArmor = readObjectsDef( "armor", 6, 4 );
    oWeapons = readObjectsDef( "weapons", 8, 4 );
    blackTile = getBlackTile();
    charImages[0] = loadImage("/hero.png");
    charImages[1] = loadImage("/e24.png");
    charImages[2] = loadImage("/e16.png");
    charImages[3] = loadImage("/npcs.png");
    charImages[4] = loadImage("/bullets.png");
    charImages[5] = loadImage("/particles.png");
    charImages[6] = loadImage("/ship_horse.png");
    charImages[7] = loadImage("/statusicons.png");
    fightIcons = loadImage("/fighticons.png");
    //virtual keyboard stuff
    virtualKB[0] = "abcdefghijklmnopqrstuvwxyzäöüß1234567890";
    virtualKB[1] = "ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ?-.,:;()-_!";
    
    //init game variables/conditions
    for (int i = 0; i < 96; i++)
      game_vars[i] = 0;
    
    for (int i = 0; i < 7; i++)
      conditions[i] = 0;
    
    for (int i = 0; i < formerQuestionFlags.length; i++ )
      formerQuestionFlags[i] = 0;
    
    // character initialization
    initCharAttributes();
    game_vars[13] = 1;
    game_vars[1] = getRank();
    
    // bytecode
    loadText();
    loadByteCode();
    nextFollow = 70-game_vars[13]/5;
    nextEnemyAdd = 400-game_vars[13]*8;
    game_vars[8] = getMaxVitality();
    
    initKeyboard("", 8);
    
    gameState        = GS_INIT_NEW_GAME;
  }
  
  //------------------------------------------------------------------------------
  private void warpToMap(int mapCode, boolean initChars)
  {
    mapToWarp         = -1;
    gameState         = 0;
    
    if (mapCode==30)
    	{
    	changeMap(mapWarps[mapCode][0], mapCode, initChars);
    	resetPosInMapTable(mapCode);
    	} 
    else if (mapWarps[mapCode][0] == actualMap) 
    {
    	if (mapWarps[mapCode][3] == actualMap)
    	{
    		posMainChar(mapWarps[mapCode][1], mapWarps[mapCode][2]);
    		checkYPosInCharList(0);
    	}
    	else 
    		changeMap( mapWarps[mapCode][3], mapCode, initChars );
    }
    else
    {
      changeMap( mapWarps[mapCode][0], mapCode, initChars);
    }
    if (textBoxPrepared)
    	initTextBox();
    gameState         = 1;
    subState = 0;
  }
  
  //------------------------------------------------------------------------------
  private void changeMap( int newMapCode, int warpCode, boolean initChars)
  {
  	stopMidi();
  	openRoof = -1;
    actualMap = newMapCode;
    initTileMatrix(newMapCode);
    switch (actualMap) 
    {    
    	case 0:	isDungeonMap = false;
    		initLevel("/overland", newMapCode, warpCode, initChars);
    		if (game_vars[55]==0)
    			hideMubrak();
    		initActualVehicle(charParams[0][0], charParams[0][1], charParams[0][2]);
    		break;
    	case 6:
    	case 7:
    	case 8:
    	case 9:
    	case 10:
    	case 11:
    		if (actualMap==10)
    			setCondition(256);
    		if (!isDungeonMap && warpCode!=-1)
    			{
    			lightDuration = 0;
    			initTextBox("It's pitch-black here. You need a source of light.");
    			}
    		// falls through
    	case 1:
    		isDungeonMap = actualMap!=1;
    		initLevel("/ach_dun", newMapCode, warpCode, initChars);
    		break;
       	case 2:
      	case 3:
      	case 4:
      	case 12:
      		isDungeonMap = false;
      		initLevel("/castle", newMapCode, warpCode, initChars);
      		break;
      	case 5:
      		isDungeonMap = false;
      		initLevel("/mub", newMapCode, warpCode, initChars);
      		setCondition(512);
      		break;
    }
    //reset guard movement condition
    if (actualMap==5)
    	{
    	if (isConditionSet(1026))
    		guardStepAside();
    	}
    else
    	resetCondition(1026);
    
    if (isMusicOn)
    	playMidi(getMusicForMap(actualMap), 1, true);
  
  }
  
  
  //------------------------------------------------------------------------------
  private void initLevel(String fnPrefix, int actualMap, int warpCode, boolean initChars)
  {	    
  	oldXPosInLevel = -20;
  	oldYPosInLevel = -20;
  	levelMap2 = null;
  	
  	enemyCount = 0;
  	
    // loading bar
    loading        = true;
    setLoadingPercent(0);
    
    // tilesets
    if (!fnPrefix.equals(actualTileSet))
    {
      tileSet            = loadImage(fnPrefix + ".png");
      loadWalkMap(fnPrefix + ".dts");
      actualTileSet      = fnPrefix;
    }
    setLoadingPercent( 20 );   
    //characters
    if (initChars)
    {
    	lastCharIndex = 0;
      initMainChar();
    }
    if (actualMap == 1)
    	{
    	loadLevel("/achwad_roof" + ".blm", actualMap, 0, -1, initChars);
    	levelMap2 = levelMap;	 
    	}
    else if (actualMap == 5)
    	{
    	loadLevel("/mubrak_roof" + ".blm", actualMap, 0, -1, initChars);
    	levelMap2 = levelMap;	
    	}
    else if (actualMap == 12)
    	{
    	loadLevel("/walfjord_roof" + ".blm", actualMap, 0, -1, initChars);
    	levelMap2 = levelMap;	
    	}
    else if (actualMap == 4)
    	{
    	loadLevel("/druide_roof" + ".blm", actualMap, 0, -1, initChars);
    	levelMap2 = levelMap;	
    	}
    else if (isMapForSecretPassage(actualMap))
    	{
    	loadLevel("/"+mapNames[actualMap]+"_roof" + ".blm", actualMap, 0, -1, initChars);
    	levelMap2 = levelMap;	 
    	}
    setLoadingPercent( 35 );
    
    //Level
    loadLevel("/"+mapNames[actualMap]+".blm", actualMap, 0, warpCode, initChars);
    setLoadingPercent( 60 );
    
    int playerX = charParams[0][0];
    int playerY = charParams[0][1];
    			
    if (initChars)
    {
    	if (isMapForEnemies(actualMap)) //spawn enemies
    	{
    		int mEnemyCount = getEnemyNumFromLevel();
    		if (isDungeonMap)
    		{
    			mEnemyCount /= 2;
    			if (mEnemyCount <=0) mEnemyCount = 1;
    		}
    		else
    		{
    			mEnemyCount = mEnemyCount * 3;
        		if (mEnemyCount < 8) mEnemyCount = 8;        			
    		}
    		int placed = 0;
    		int failedTypes = 10; // enemy types that found no place
    		while ((placed < mEnemyCount) && (failedTypes > 0))
    		{
    			int	enemyType = getEnemyTypeFromLevel(false, true);
    			int cType = getEnemyParam(oEnemyData, 11, enemyType);
    			boolean done = false;
    			int count = 10;
    			while (!done && count > 0)
            {
    			int place_x = (playerX) + (random.nextInt() % 480);
 		 			int place_y = (playerY) + (random.nextInt() % (actScreenHeight*2));
            
 		 			// not at the edge of the map and not too close to the player
    			if ( place_x > 0 && place_y > 0 && place_x < (levelWidth-(MCSIZEX*2)) && place_y < (levelHeight-(MCSIZEY))
    					&& ( (place_x) < (playerX-120) || (place_x) > (playerX+120) )
    					&& ( (place_y) < (playerY-actScreenHeight/2) || (place_y) > (playerY+actScreenHeight/2) ) )
    			{
            // enough place for this char there?
            if ( freePlaceForSprite( cType, place_x, place_y ) )
            {
              lastCharIndex = initChar( cType, lastCharIndex, place_x, place_y, 3, 1, enemyType, 0, 0, false );
              placed++;
              done = true;
              enemyCount++;
              }
            else
            	count--;
    			}
            }
    			if (count <= 0)
    				failedTypes--;
        }
      }
    			
    	// also create ship
      if (actualMap == 0 && game_vars[54] != 0 && actualVehicle!=2)
      {
      	createShip(false);
      }
      
      setLoadingPercent( 70 );
      
      // (sort) char list
      firstPointer      = 0;
      lastPointer       = 0;
      prepareCharList();      
    }
		setLoadingPercent( 75 );   
    //Roof
    if (levelMap2!=null)
    {
    	roofIds = readRoofIds(mapNames[actualMap]+"_roof");
    	if (isMapForSecretPassage(actualMap))
    	{
    		if (initChars)
    			openSecretPassages();
    	}
    	else
    		syncNpcsToRoof(-1, false);
    }
    setLoadingPercent( 85 ); 
    // Scroll
    if (!hScroll) xScroll = 0;
    if (!vScroll) yScroll = 0;
    
    if (warpCode != -1)
    	updateTileBuffer(xScroll,yScroll);
    
    setLoadingPercent( 100 );
    loading          = false;
  }
  
  //------------------------------------------------------------------------------
  private boolean isMapForEnemies(int mapToCheck)
{
	return (mapToCheck==0 ||(mapToCheck>5 && mapToCheck<12));
}

  //------------------------------------------------------------------------------
  private boolean isMapFull()
  {
  	if (actualMap == 0) //Overland
  		return enemyCount > 40;
  	if (enemyCount > 20) //Dungeons
  		return true;
  	return false;
  }

  //------------------------------------------------------------------------------
  private boolean isMapForSecretPassage(int mapToCheck) {
		return ((mapToCheck>6 && mapToCheck<12) && mapToCheck != 9); 			 
	}

  //------------------------------------------------------------------------------
  private void initCharAttributes ()
  {
    game_vars[5]     = 50;
    game_vars[6]     = 25;
    game_vars[21]    = 10;
    game_vars[23]    = 200;
    game_vars[3]     = 0;
    game_vars[27]    = 0;
    game_vars[4]     = 0;
    game_vars[2]     = 0;
    
    inputWord = "";
    actualChoice = 0;
  }
  
//------------------------------------------------------------------------------
  private void initSpriteHeights() //heights of the sprite types
  {
  	spriteHeight[1] = 24;
  	spriteHeight[2] = 24;
  	spriteHeight[3] = 24;
  	spriteHeight[4] = 16;
  	spriteHeight[5] = 16;
  	spriteHeight[6] = 16;
  	spriteHeight[7] = 16;
  	spriteHeight[8] = 8;
  	spriteHeight[9] = 8;
  	spriteHeight[10] = 16;
  	spriteHeight[11] = 16;
  	spriteHeight[12] = 24;
  }


    // Fills in the fixed entries of the warp table
    private void initMapWarps() {
        mapWarps[0][0] = 4;
        mapWarps[0][3] = 0;
        mapWarps[1][0] = 2;
        mapWarps[1][3] = 0;
        mapWarps[2][0] = 12;
        mapWarps[2][3] = 0;
        mapWarps[3][0] = 1;
        mapWarps[3][3] = 0;
        mapWarps[4][0] = 5;
        mapWarps[4][3] = 0;
        mapWarps[5][0] = 10;
        mapWarps[5][3] = 0;
        mapWarps[6][0] = 6;
        mapWarps[6][3] = 0;

        mapWarps[7][0] = 3;
        mapWarps[7][3] = 2;

        mapWarps[8][0] = 3;
        mapWarps[8][3] = 2;

        mapWarps[9][0] = 3;
        mapWarps[9][3] = 2;

        mapWarps[10][0] = 3;
        mapWarps[10][3] = 2;

        mapWarps[11][0] = 1;
        mapWarps[11][3] = 0;

        mapWarps[12][0] = 1;
        mapWarps[12][3] = 0;

        mapWarps[13][0] = 10;
        mapWarps[13][3] = 11;

        mapWarps[14][0] = 10;
        mapWarps[14][3] = 11;

        mapWarps[15][0] = 6;
        mapWarps[15][3] = 7;
        mapWarps[16][0] = 6;
        mapWarps[16][3] = 7;
        mapWarps[17][0] = 6;
        mapWarps[17][3] = 7;
        mapWarps[18][0] = 6;
        mapWarps[18][3] = 7;
        mapWarps[19][0] = 7;
        mapWarps[19][3] = 6;
        mapWarps[20][0] = 7;
        mapWarps[20][3] = 6;
        mapWarps[21][0] = 6;
        mapWarps[21][3] = 6;

        mapWarps[22][0] = 7;
        mapWarps[22][3] = 8;
        mapWarps[23][0] = 7;
        mapWarps[23][3] = 8;
        mapWarps[24][0] = 7;
        mapWarps[24][3] = 8;
        mapWarps[25][0] = 7;
        mapWarps[25][3] = 8;
        mapWarps[26][0] = 8;
        mapWarps[26][3] = 9;
        mapWarps[27][0] = 8;
        mapWarps[27][3] = 9;
        mapWarps[28][0] = 8;
        mapWarps[28][3] = 9;
        mapWarps[29][0] = 8;
        mapWarps[29][3] = 9;
        mapWarps[30][0] = 0;
        mapWarps[30][3] = 13;

        // arrays can only be filled with non-zero values if explicitly initialized
        for (int i = 0; i < 31; i++) {
            mapWarps[i][1] = -1;
            mapWarps[i][4] = -1;
        }
    }

    private void initSecretPassages() {
        for (int i = 0; i < secretPassages.length; i++) {
            secretPassages[i] = 0;
        }
    }

	public void run() {
		try
		{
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
					case GS_INIT_NEW_GAME:
						startSequence();
						break;
					case 7:
						if (finishOk) {
							if (actualChoice == 1) {
								initCharAttributes();
								overallIndex = 5;
								gameState = GS_INIT_NEW_GAME;
								inputWord = userName;
							} else if (actualChoice == 2) {
								initKeyboard("", 8);
								overallIndex = -1;
								gameState = GS_INIT_NEW_GAME;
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
								attributeAttackDefense = pointsLeft;
							} else {
								attributeSkills = pointsLeft;
							}
	
							finishOk = false;
							talkToNpc(11, false);
						}
						break;
					case 19:
						if (finishOk) {
							finishOk = false;
							if (inventoryValues[actualChoice] == 0) {
								break; // an empty slot (level 0) is not loaded
							}
							int savedChoice = 0;
							if (lastGameState == GS_TITLE) {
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
		
									prepareTextBox("You walked right into an arrow trap and have lost " + damage + pointText);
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
					case GS_INT_MUSICPREF:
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
					if ( actualVehicle != VEHICLE_WALK && actualMap == 0) {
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
			// on the horse the other characters only move every second tick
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
        int enemyX, enemyY, heroX, heroY, dir, mdX, mdY;

        enemyX = (charParams[chIdx][0] +
                 (spriteWidth[charParams[chIdx][5]] >> 1)) &
                0xfffffff0;
        enemyX += 8;
        enemyY = (charParams[chIdx][1] +
                 (charParams[chIdx][11] >> 1)) &
                0xfffffff0;
        enemyY += 8;
        heroX = (charParams[0][0] +
                   (spriteWidth[charParams[0][5]] >> 1)) &
                  0xfffffff0;
        heroX += 8;
        heroY = (charParams[0][1] +
                   (charParams[0][11] >> 1)) & 0xfffffff0;
        heroY += 8;

        // directions ordered from towards the hero to away from him
        int[] possDirs = new int[4];

        mdX = Math.abs(enemyX - heroX);
        mdY = Math.abs(enemyY - heroY);
        if (mdX < mdY) {
            //try up- or down directions first
            if (enemyY < heroY) {
                possDirs[0] = 0;
                possDirs[3] = 1;
            } else {
                possDirs[0] = 1;
                possDirs[3] = 0;
            }
            //then the other axis (left/right)
            if (enemyX < heroX) {
                possDirs[1] = 2;
                possDirs[2] = 3;
            } else {
                possDirs[1] = 3;
                possDirs[2] = 2;
            }
        } else if (mdY <= mdX && mdX > 0) {
            //try left or right direction first
            if (enemyX < heroX) {
                possDirs[0] = 2;
                possDirs[3] = 3;
            } else {
                possDirs[0] = 3;
                possDirs[3] = 2;
            }
            //then the other axis (up/down)
            if (enemyY < heroY) {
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
                dir = possDirs[ 3 - index ];
                bOk = checkWaysToGo( chIdx, dir, 0, null );

                //a blocked way is fine if it leads off the map
                if ( ! bOk ) {
                    if ( dir == 3 ) {
                        bOk = ( enemyX < 8 ); // left
                    } else if ( dir == 2 ) {
                        bOk = ( enemyX > levelWidth - 24 ); //right
                    } else if ( dir == 1 ) {
                        bOk = ( enemyY < 8 ); // up
                    } else {
                        bOk = ( enemyY + charParams[chIdx][11] > levelHeight - 8 ); // down
                    }
                }
            }else{
                dir = possDirs[index];
                bOk = checkWaysToGo( chIdx, dir, 0, null );

                //check if we are not walking outside the fight border
                if ( bOk ) {
                    if ( dir == 3 ) {
                        bOk = ! isOutsideFightBorder( chIdx, -16, 0); // left
                    } else if ( dir == 2 ) {
                        bOk = ! isOutsideFightBorder( chIdx, 16, 0); // right
                    } else if ( dir == 1 ) {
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
            charParams[ch][1] = nY;
            checkYPosInCharList(ch);
        }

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
                str += " " + points + ".";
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
                    pointsLeft = 50;
                } else if (actualChoice == 1) {
                    pointsLeft = 35;
                } else {
                    pointsLeft = 20;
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
                bonusAttribute = actualChoice;
                overallIndex = 4;
                actualChoiceBox = possibleAnswers[5];
                actualChoiceBoxGreyout = null;
                tempVar2 = 0;
                break;
            case 4: //branching to the end
                game_vars[mapCharAttributes(bonusAttribute)] +=
                   10;
                game_vars[5] += game_vars[3] / 2;
                game_vars[6] += game_vars[4] / 2;
                gameState = 7;
                actualChoice = 0;
                overallIndex = 4;
                actualChoiceBox = possibleAnswers[4];
                pointsLeft = game_vars[2] + game_vars[27] +
                           game_vars[3] + game_vars[4] - 10;
                return;
            case 5: //default attributes
                calcParams();
                pointsLeft = game_vars[2] + game_vars[27] +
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
        actualVehicle = VEHICLE_WALK;
        startTheGame();
    }

    private void initStaffRoll() {
        //staff roll begins from under the screen
        yScroll = 320;
        gameState = 35;
    }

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
        {
          chParams = new int[13];
          pointer++;
        }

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
        case VEHICLE_WALK:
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
    int x = charParams[0][0] + 4,
        y = charParams[0][1];
    int prevPointer = charParams[0][9],
        nextPointer = charParams[0][10];

      initMainChar();
      charParams[0][9] = prevPointer;
      charParams[0][10] = nextPointer;

      posMainChar(x, y);

      actualVehicle = VEHICLE_WALK;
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
    int shipX = charParams[0][0], shipY = charParams[0][1],
        prevPointer = charParams[0][9],
        nextPointer = charParams[0][10];

    initMainChar();
    charParams[0][9] = prevPointer;
    charParams[0][10] = nextPointer;

    posMainChar(xC, yC);
    checkYPosInCharList(0);

    createShip(shipX, shipY, dir, true);
    checkYPosInCharList(findShip());

    saveShip();

    actualVehicle = VEHICLE_WALK;
  }

  private void prepareForDying()
  {
    if (actualMap != 0)
      return;
    if (actualVehicle == VEHICLE_WALK)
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

    private void prepareCharList() {
        int i;
        int footY;

        if (lastCharIndex == 0) {
            firstPointer = lastPointer = 0;
            linkUnusedElements();
            return;
        }
        footY = charParams[0][1] + charParams[0][11];
        firstPointer = 0;
        for (i = 1; i <= lastCharIndex; i++) {
            if (charParams[i][1] + charParams[i][11] < footY) {
                footY = charParams[i][1] + charParams[i][11];
                firstPointer = i;
            }
        }
        footY = charParams[0][1] + charParams[0][11];
        lastPointer = 0;
        for (i = 1; i <= lastCharIndex; i++) {
            if (charParams[i][1] + charParams[i][11] >= footY) {
                footY = charParams[i][1] + charParams[i][11];
                lastPointer = i;
            }
        }
        int k, minFootY, startlistpos, listpos;
        boolean canLink;

        listpos = startlistpos = firstPointer;
        do {
            minFootY = Integer.MAX_VALUE;
            canLink = false;
            for (k = 0; k <= lastCharIndex; k++) {
                if (minFootY >= charParams[k][1] + charParams[k][11]) {
                    if (charParams[k][9] == -1) // charParams[k][9] is next pointer
                    {
                        minFootY = charParams[k][1] + charParams[k][11]; //charParams[k][1] is Y_position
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

    private void removeFromCharList(int charIndex) {
        if (charIndex == -1) {
            return;
        }
        if (charIndex == firstPointer) {
            firstPointer = charParams[charIndex][9];
        } else if (charIndex == lastPointer) {
            lastPointer = charParams[charIndex][10];
        } else {
            charParams[charParams[charIndex][10]][9] = charParams[charIndex][9];
            charParams[charParams[charIndex][9]][10] = charParams[charIndex][10];
        }
        if (firstEmptyPointer == -1) {
            firstEmptyPointer = lastEmptyPointer = charIndex;
        } else {
            charParams[lastEmptyPointer][9] = charIndex;
            charParams[charIndex][10] = lastEmptyPointer;
            lastEmptyPointer = charIndex;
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
            while (listpos != lastPointer) {
                listpos = charParams[listpos][9];
                if (yPos < charParams[listpos][1] + charParams[listpos][11]) {
                    charParams[firstEmptyPointer][9] = listpos;
                    charParams[firstEmptyPointer][10] = charParams[listpos][10];
                    charParams[charParams[listpos][10]][9] = firstEmptyPointer;
                    charParams[listpos][10] = firstEmptyPointer;
                    firstEmptyPointer = nextPointer;
                    return;
                }
            }
            charParams[lastPointer][9] = firstEmptyPointer;
            charParams[firstEmptyPointer][10] = lastPointer;
            lastPointer = firstEmptyPointer;
            firstEmptyPointer = nextPointer;
        } catch (Exception e) {
        }
    }

    private void checkYPosInCharList(int charIndex) {
        boolean moved = false, before = false, located = true;
        int linkpos, lastlinkpos, startYpos;
        int neighbour = 0;
        try {
            startYpos = charParams[charIndex][1] + charParams[charIndex][11];
            if (charIndex != firstPointer) {
                lastlinkpos = charParams[charIndex][10];
                while (located && startYpos < charParams[lastlinkpos][1] + charParams[lastlinkpos][11]) {
                    if (lastlinkpos == firstPointer) {
                        located = false;
                    }
                    moved = true;
                    before = true;
                    neighbour = lastlinkpos;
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
                    neighbour = linkpos;
                    linkpos = charParams[linkpos][9];
                }
            }
            if (moved) {
                shiftElementsInCharList(charIndex, neighbour, before);
            }
        } catch (Throwable e) {
            midlet.exitMIDlet();
        }
    }

    private void shiftElementsInCharList(int charIndex, int neighbour, boolean before) {
        try {
            int k = charParams[charIndex][9];
            int l = charParams[charIndex][10];
            int m = charParams[neighbour][10];
            int n = charParams[neighbour][9];

            if (charIndex == firstPointer) {
                firstPointer = charParams[charIndex][9];
            } else if (charIndex == lastPointer) {
                lastPointer = charParams[charIndex][10];
            } else {
                charParams[k][10] = charParams[charIndex][10];
                charParams[l][9] = charParams[charIndex][9];
            }
            if (before) {
                charParams[charIndex][9] = neighbour;
                charParams[charIndex][10] = m;
                charParams[neighbour][10] = charIndex;
                if (neighbour == firstPointer) {
                    firstPointer = charIndex;
                } else {
                    charParams[m][9] = charIndex;
                }
            } else {
                charParams[charIndex][9] = n;
                charParams[charIndex][10] = neighbour;
                charParams[neighbour][9] = charIndex;
                if (neighbour == lastPointer) {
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
        int dir;
        int xpos, ypos;
        int swims;
        int flies;
        int[] thisChar;

        if (charParams[charIndex][4] != 1) {
            return;

        }
        if (charParams[charIndex][8] == 2) {
            return;

        }
        thisChar = charParams[charIndex];

        swims = 0;
        if (charParams[charIndex][5] == 7) {
            swims = 1;
        }
        flies = charParams[charIndex][5] == 11 && !isDungeonMap ? 1 : 0;

        xpos = thisChar[0];
        ypos = thisChar[1];
        dir = thisChar[2]; // Direction of char

        boolean dirChanged = false;
        switch (dir) {
            case 0: {
                if (ypos < levelHeight - spriteHeight[charParams[charIndex][5]]) {
                    if (flies != 0) {
                        ypos++;
                    } else if (checkFreeWay(charIndex, 1, 0, swims == 1) == 0) {
                        ypos++;
                    } else {
                        dir = 1;
                        dirChanged = true;
                    }
                } else if (flies != 0) {
                    dir = 1;
                    dirChanged = true;
                }
                break;
            }
            case 1: {
                if (ypos > 0) {
                    if (flies != 0) {
                        ypos--;
                    } else if (checkFreeWay(charIndex, 1, 1, swims == 1) == 0) {
                        ypos--;
                    } else {
                        dir = 0;
                        dirChanged = true;
                    }
                } else if (flies != 0) {
                    dir = 0;
                    dirChanged = true;
                }
                break;
            }
            case 2: {
                if (xpos < levelWidth - spriteWidth[charParams[charIndex][5]]) {
                    if (flies != 0) {
                        xpos++;
                    } else if (checkFreeWay(charIndex, 1, 2, swims == 1) == 0) {
                        xpos++;
                    } else {
                        dir = 3;
                        dirChanged = true;
                    }
                } else if (flies != 0) {
                    dir = 3;
                    dirChanged = true;
                }
                break;
            }
            case 3: {
                if (xpos > 0) {
                    if (flies != 0) {
                        xpos--;
                    } else if (checkFreeWay(charIndex, 1, 3, swims == 1) == 0) {
                        xpos--;
                    } else {
                        dir = 2;
                        dirChanged = true;
                    }
                } else if (flies != 0) {
                    dir = 2;
                    dirChanged = true;
                }
                break;
            }
        }
        if (dirChanged == false) {
            int rand = random.nextInt();
            nextFollow--;
            if (Math.abs(rand % 200) < 2) {
                switch (dir) {
                    case 0: {
                    }
                    case 1: {
                        dir = (rand > 0 ? 2 : 3);
                        dirChanged = true;
                        break;
                    }
                    case 2: {
                    }
                    case 3: {
                        dir = (rand > 0 ? 1 : 0);
                        dirChanged = true;
                        break;
                    }
                }
            } else if (nextFollow <= 0) {
                nextFollow = 70 - game_vars[13] / 5;
                int x = charParams[0][0];
                int y = charParams[0][1];
                // Napadne postavicku

                switch (dir) {
                    case 0: {
                    }
                    case 1: {
                        dir = (xpos < x ? 2 : 3);
                        dirChanged = true;
                        break;
                    }
                    case 2: {
                    }
                    case 3: {
                        dir = (ypos > y ? 1 : 0);
                        dirChanged = true;
                        break;
                    }
                }
            }
        }
        if (dirChanged == true) {
            handleChar(charIndex, -1, dir, 0);
        }

        thisChar[0] = xpos;
        if (thisChar[1] != ypos) {
            thisChar[1] = ypos;
            checkYPosInCharList(charIndex);
        }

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
        charParams[bulletSpr][0] = newx;
        if (charParams[bulletSpr][1] != newy) {
            charParams[bulletSpr][1] = newy;
            checkYPosInCharList(bulletSpr);
        }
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
                        dopedRoundsLeft = 3 + dice(3);
                        prepareTextBox(eName + " stunned you.");
                        afterAnimTrigger = 9;
                        subState = 0;
                        nextSubState = 10;
                        initParticles(charParams[0][0] + (spriteWidth[0] >> 1) - xScroll,
                                charParams[0][1] + (charParams[0][11] >> 1) - yScroll + yOffset, 4, 1, 36);
                    } else {
                        initTextBox("Repelled " + eName + "'s enchantment.");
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

	private void callOneShootTrigger() {
		int oldTrigger = this.afterAnimTrigger;
		switch (this.afterAnimTrigger) {
		case 1:
			handleChar(this.selectedEnemy, 0, -1, 0);
			prepareTextBox(attackHero());
			if (this.fightResult != 1 && this.fightResult != 2) {
				if (this.fightResult == 4) {
					this.afterAnimTrigger = 4;
					handleChar(0, 3, -1, 0);
					initParticles(this.charParams[0][0] + 8 - this.xScroll,
							this.charParams[0][1] + 12 - this.yScroll + this.yOffset, 4, 1, 36);
				} else if (this.fightResult == 5) {
					this.afterAnimTrigger = 4;
					handleChar(0, 3, -1, 0);
					initParticles(this.charParams[0][0] + 8 - this.xScroll,
							this.charParams[0][1] + 12 - this.yScroll + this.yOffset, 14, 1, 36);
				} else {
					handleChar(0, 3, -1, 0);
					this.afterAnimTrigger = 4;
					initParticles(this.charParams[0][0] + 8 - this.xScroll,
							this.charParams[0][1] + 12 - this.yScroll + this.yOffset, 0, 0, this.pCountHit);
				}
			} else {
				initTextBox();
				this.subState = 0;
				this.nextSubState = 10;
			}
			break;
		case 2:
			removeFromCharList(this.enemyToRemove);
			if (this.enemyToRemove == this.lastSelectedEnemy)
				this.lastSelectedEnemy = -1;
			checkFightFinished();
			if (this.textBoxPrepared)
				initTextBox();
			break;
		case 3:
			handleChar(0, 0, -1, 0);
			String msg = attackEnemy(false);
			if (this.charParams[this.selectedEnemy][13] <= 0) {
				this.afterAnimTrigger = 2;
				this.enemyToRemove = this.selectedEnemy;
			}
			if (this.subState == 17) {
				msg = msg + "\nVictory!" + getGoldString() + getExperienceString();
				if (!this.textBoxPrepared)
					removeTextBox();
			} else {
				if (this.fightResult == 3 || this.fightResult == 4) {
					int csprType = this.charParams[this.selectedEnemy][5];
					initParticles(
							this.charParams[this.selectedEnemy][0] + (this.spriteWidth[csprType] >> 1)
									- this.xScroll,
							this.charParams[this.selectedEnemy][1]
									+ (this.charParams[this.selectedEnemy][11] >> 1) - this.yScroll
									+ this.yOffset,
							getColorFromEnemyType(this.selectedEnemy), 0, getSpatterCount());
				}
				this.gameState = 2;
				this.subState = 0;
				this.nextSubState = 9;
			}
			initTextBox(msg);
			break;
		case 4:
			if (game_vars[8] <= 0) {
				handleChar(0, 5, 0, 0);
				resetFightVars();
				this.afterAnimTrigger = 5;
				this.subState = 0;
			} else {
				handleChar(0, 0, -1, 0);
				this.subState = 0;
				this.nextSubState = 10;
				initTextBox();
			}
			break;
		case 5:
			this.gameState = 31;
			initTextBox();
			break;
		case 6:
			this.subState = 0;
			teleport(this.selectedEnemy, getTeleportDir());
			initBlinking(this.selectedEnemy);
			this.afterAnimTrigger = 7;
			// no break: continues with case 7
		case 7:
			this.subState = 0;
			this.nextSubState = 10;
			break;
		case 8:
			switchOnTheMove();
			break;
		case 9:
			this.nextSubState = 10;
			initTextBox();
			break;
		case 10:
			String sret = attackEnemy(true);
			if (this.charParams[this.selectedEnemy][13] <= 0) {
				this.afterAnimTrigger = 2;
				this.enemyToRemove = this.selectedEnemy;
			}
			this.subState = 0;
			this.nextSubState = 10;
			initTextBox(sret);
			break;
		case 11:
			handleChar(0, 0, -1, 0);
			initTextBox();
			break;
		case 12:
			handleChar(0, 0, -1, 0);
			if (this.textBoxPrepared)
				initTextBox();
			this.subState = 0;
			break;
		case 13:
			shootBullet(0, 100, this.selectedEnemy);
			handleChar(0, 0, -1, 0);
			break;
		case 14:
			trapEvaluation();
			this.subState = this.nextSubState;
			break;
		case 15:
			String txt;
			int xBrick = this.charParams[this.selectedEnemy][0] + 8 >> 4;
			int yBrick = this.charParams[this.selectedEnemy][1] + 8 >> 4;
			this.charParams[this.selectedEnemy][12] = 1;
			this.levelMap[yBrick][xBrick] = -110;
			this.oldXPosInLevel = -10;
			txt = "You have disarmed the trap";
			if (addToExperience(1) > 0)
				txt = txt + " and receive 1 EP for it.";
			else
				txt = txt + ".";
			initTextBox(txt);
			this.subState = this.nextSubState;
		}
		if (this.afterAnimTrigger == oldTrigger)
			this.afterAnimTrigger = 0;
	}

	private int getColorFromEnemyType(int iEnemyIndex) {
		int iRet;
		switch (this.charParams[iEnemyIndex][12]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 16:
		case 17:
		case 18:
		case 19:
			iRet = 0;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			iRet = 8;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			iRet = 20;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
			iRet = 6;
			break;
		case 24:
		case 25:
		case 26:
		case 27:
			iRet = 12;
			break;
		case 28:
		case 29:
		case 30:
		case 31:
			iRet = 4;
			break;
		default:
			iRet = 0;
		}

		return iRet;
	}

	private int getColorFromFightType(int iFightType) {
		int iRet;
		switch (iFightType) {
		case 4:
			iRet = 0;
			break;
		case 8:
			iRet = 4;
			break;
		case 16:
		case 256:
			iRet = 14;
			break;
		case 32:
			iRet = 18;
			break;
		case 64:
			iRet = 10;
			break;
		case 128:
			iRet = 6;
			break;
		default:
			iRet = 0;
		}
		return iRet;
	}

	private int getBulletFromFightType(int iFightType) {
		int iRet = 100;
		if (this.charParams[this.selectedEnemy][5] == 8)
			iRet = 104;
		else if (this.charParams[this.selectedEnemy][5] == 7)
			iRet = 103;
		else if (this.charParams[this.selectedEnemy][5] == 10)
			iRet = 104;
		else
			switch (iFightType) {
			case 4:
				iRet = 102;
				break;
			case 8:
				iRet = 104;
				break;
			case 16:
				iRet = 100;
				break;
			case 32:
				iRet = 105;
				break;
			case 64:
				iRet = 103;
				break;
			case 256:
				iRet = 105;
				break;
			default:
				iRet = 100;
			}
		return iRet;
	}

	private void switchOnTheMove() {
		if (this.gameState != 2)
			return;

		switch (this.onTheMove) {
		case 1:
			if (this.shieldRoundsLeft > 0)
				this.shieldRoundsLeft--;
			if (isPotionActive(1)) {
				if (this.speedRounds < 1 && this.speedRounds > -1) {
					this.onTheMove = 1;
					this.subState = 24;
					this.speedRounds++;
					consumePotions();
					break;
				}
				if (this.speedRounds == -1) {
					this.speedRounds = 0;
				} else
					this.speedRounds = 0;
			}
			this.onTheMove = 2;
			this.subState = 9;
			consumePotions();
			break;
		case 0:
		case 2:
			if ((this.blinkIndex != -1) || (this.blinkCounter > 0)) {
				this.blinkCounter = 0;
				this.blinkIndex = -1;
				this.blinkAnimPhase = 0;
				if (this.afterAnimTrigger != 0)
					callOneShootTrigger();
			}

			if (this.dopedRoundsLeft > 0) {
				this.dopedRoundsLeft--;
				if (this.shieldRoundsLeft > 0)
					this.shieldRoundsLeft--;
				this.onTheMove = 2;
				this.subState = 9;
			} else {
				this.onTheMove = 1;
				this.subState = 24;
			}
		}
	}

	private String attackEnemy(boolean isMagic) {
		String enemyName = getObjectName(this.oEnemyData, this.charParams[this.selectedEnemy][12]);
		String result = "";
		if (!isMagic)
			this.fightResult = checkEnemyHit();
		else {
			this.fightResult = 3;
		}
		if (this.fightResult == 1) {
			result = enemyName + " was missed!";
			return result;
		}
		if (this.fightResult == 2) {
			result = enemyName + " parried.";
			return result;
		}
		if (this.fightResult == 4) {
			this.charParams[this.selectedEnemy][15] += 2;
			if (this.charParams[this.selectedEnemy][15] > 9)
				this.charParams[this.selectedEnemy][15] = 9;
			result = enemyName + " was poisoned!";
			return result;
		}

		String hitMsg;
		initBlinking(this.selectedEnemy);
		if (!isMagic) {
			handleEnemyHit();
			hitMsg = getHitString();
		} else {
			hitMsg = " by magic.";
		}
		result = enemyName + getEnemyDamageString() + hitMsg;
		return result;
	}

	private void checkHeroPoison() {
		int poison = game_vars[10];
		if (poison > 0) {
			String out = "Due to poison ";
			int lostVitality = Math.abs(this.random.nextInt() % poison) + 1;
			game_vars[8] -= lostVitality;
			String sPoisonOnly = out + "you've lost ";
			if (lostVitality == 1)
				sPoisonOnly = sPoisonOnly + "a vitality point";
			else {
				sPoisonOnly = sPoisonOnly + lostVitality + " vitality points";
			}
			if (game_vars[8] <= 0) {
				game_vars[8] = 0;
				handleChar(0, 5, 0, 0);
				this.afterAnimTrigger = 5;
				this.subState = 0;
				out = sPoisonOnly + " and die as a result of the poisoning.";
				initTextBox(out);
			} else {
				prepareTextBox(sPoisonOnly + ".");
				handleChar(0, 3, -1, 0);
				this.afterAnimTrigger = 11;
				this.subState = 25;
				this.nextSubState = 13;
			}
		} else {
			this.subState = 13;
		}
	}

	private String attackHero() {
		String enemyName = ""
				+ getObjectName(this.oEnemyData, this.charParams[this.selectedEnemy][12]) + "";
		int damage = 0;

		this.fightResult = checkHeroHit();
		if (this.fightResult == 1) {
			return enemyName + " missed " + "you.";
		}
		if (this.fightResult == 2) {
			return "You parry.";
		}
		if (this.fightResult == 4) {
			if (game_vars[10] < 8) {
				game_vars[10] += 1;
				this.poisonCount = 600;
			}
			return enemyName + " poisoned " + "you.";
		}
		if (this.fightResult == 5) {
			if (dice(100) > game_vars[4]) {
				this.dopedRoundsLeft = (3 + dice(3));
				enemyName = enemyName + " stunned ";
			} else {
				enemyName = enemyName + " tried to stun ";
			}
			return enemyName + "you.";
		}
		damage = handleHeroHit();
		enemyName = enemyName + getHeroDamageString(damage) + "you";
		if (this.lastDiced <= 5)
			enemyName = enemyName + " with a good hit.";
		else
			enemyName = enemyName + ".";
		this.pCountHit = getHeroSplatterCount(damage);
		return enemyName;
	}

	private int dice(int limit) {
		return Math.abs(this.random.nextInt()) % limit + 1;
	}

	private int checkEnemyHit() {
		this.lastDiced = dice(100);
		if (this.lastDiced > game_vars[5]) {
			return 1;
		}
		int dex = getEnemyParam(this.oEnemyData, 9,
				this.charParams[this.selectedEnemy][12]);
		if (dice(100) <= dex)
			return 2;

		if (((byte[]) this.oWeapons[6])[this.actualWeapon] != 0) {
			return 4;
		}

		return 3;
	}

	private int checkHeroHit() {
		if (this.eSubStrategy == 8) {
			return 4;
		}
		if (this.eSubStrategy == 16) {
			return 5;
		}
		int charType = this.charParams[this.selectedEnemy][12];

		int dex = getEnemyParam(this.oEnemyData, 8, charType);
		this.lastDiced = dice(100);
		if (this.lastDiced > dex)
			return 1;
		if (dice(100) <= game_vars[6]) {
			return 2;
		}
		return 3;
	}

	private int handleEnemyHit() {
		int armor = this.charParams[this.selectedEnemy][14];
		int weaponPower = ((byte[]) this.oWeapons[3])[this.actualWeapon];
		int rollPower = weaponPower;
		if (rollPower == 0)
			rollPower = 1;
		int minimumDamage = (rollPower * 10 / 30 + 8) / 10;

		int damage = minimumDamage + Math.abs(this.random.nextInt()) % (rollPower - minimumDamage);

		int attack = 0;
		if (game_vars[3] > 55) {
			attack = (game_vars[3] - 50) / 2;
		}
		int multiplyBy = 1;
		if (this.lastDiced <= 10) {
			if (this.lastDiced <= 5)
				multiplyBy = 2;
			armor = 0;
		}
		damage = damage * multiplyBy + attack - armor;
		if (damage < 1)
			damage = 1;
		if (isPotionActive(2))
			damage = damage * 3 / 2;
		if (weaponPower == 0)
			damage = 0;
		this.charParams[this.selectedEnemy][13] -= damage;
		return damage;
	}

	private int handleHeroHit() {
		int armor = getObjectParam(this.oArmor, 3,
				game_vars[7]);
		int charType = this.charParams[this.selectedEnemy][12];
		int enemyStrength = getEnemyParam(this.oEnemyData, 8, charType);
		int enemyWeaponPower = getEnemyParam(this.oEnemyData, 6, charType);
		int minimumDamage = (enemyWeaponPower * 10 / 30 + 8) / 10;
		int damage = minimumDamage + dice(enemyWeaponPower - minimumDamage) - 1;

		int attack = 0;
		if (enemyStrength > 55) {
			attack = (enemyStrength - 50) / 2;
		}
		if (this.lastDiced <= 5) {
			armor = 0;
		}
		if (this.shieldRoundsLeft > 0)
			armor *= 2;
		damage = damage + attack - armor;
		if (isPotionActive(4)) {
			damage = damage * 2 / 3;
		}
		if (damage < 1)
			damage = 1;
		game_vars[8] -= damage;
		if (game_vars[8] < 0)
			game_vars[8] = 0;
		return damage;
	}

	private String getHitString() {
		String sHitOnly = " with a";
		if (this.lastDiced <= 5)
			sHitOnly = sHitOnly + " lucky hit.";
		else if (this.lastDiced <= 10)
			sHitOnly = sHitOnly + " good hit.";
		else
			sHitOnly = ".";
		return sHitOnly;
	}

	private String getEnemyDamageString() {
		int multiply = 10;
		int charType = this.charParams[this.selectedEnemy][12];
		String out = "";
		int scaledVitality = this.charParams[this.selectedEnemy][13] * multiply;
		int vitally = scaledVitality / getEnemyParam(this.oEnemyData, 5, charType);
		if (scaledVitality <= 0)
			out = " killed";
		else if (vitally > 8) {
			out = " hardly scratched";
		} else if (vitally > 6) {
			out = " slightly wounded";
		} else if (vitally > 4) {
			out = " wounded";
		} else if (vitally > 2) {
			out = " badly wounded";
		} else if ((this.charParams[this.selectedEnemy][5] == 10)
				|| (this.charParams[this.selectedEnemy][5] == 12))
			out = " very badly wounded";
		else
			out = " on the run";
		return out;
	}

	private int getSpatterCount() {
		int n = 30;
		int rate = this.charParams[this.selectedEnemy][13] * 10
				/ getEnemyParam(this.oEnemyData, 5,
						this.charParams[this.selectedEnemy][12]);
		if (rate > 8) {
			n = 10;
		} else if (rate > 6) {
			n = 20;
		} else if (rate > 4) {
			n = 30;
		} else if (rate > 2) {
			n = 40;
		} else
			n = 50;
		return n;
	}

	private int getHeroSplatterCount(int dmg) {
		int n = 30;
		if (dmg <= 5) {
			n = 10;
		} else if (dmg < 20) {
			n = 20;
		} else if (dmg < 35) {
			n = 30;
		} else if (dmg > 45) {
			n = 50;
		} else
			n = 40;
		return n;
	}

	private String getHeroDamageString(int dmg) {
		String result = "";
		if (game_vars[8] <= 0) {
			result = " killed ";
		} else {
			if ((dmg <= 5) || (dmg > 60))
				result = " very";
			if (dmg < 20)
				result = result + " barely";
			else if (dmg < 35)
				result = result + " lightly";
			else if (dmg > 45)
				result = result + " critically";
			result = result + " hit ";
		}
		return result;
	}

	private int getEnemySubStrategy() {
		int charType = this.charParams[this.selectedEnemy][12];
		int uninitStrategy = getEnemyParam(this.oEnemyData, 3, charType);
		if ((uninitStrategy & 1) == 1)
			uninitStrategy--;
		else if ((uninitStrategy & 2) == 2)
			uninitStrategy -= 2;
		if (uninitStrategy == 0) {
			return 0;
		}
		if ((uninitStrategy & 8) == 8) {
			if ((uninitStrategy & 16) == 16) {
				if (Math.abs(this.random.nextInt()) % 10 > 0) {
					if (Math.abs(this.random.nextInt()) % 10 > 0) {
						if (this.dopedRoundsLeft > 0)
							return 0;
						return 16;
					}
					return 8;
				}
			} else if (Math.abs(this.random.nextInt()) % 3 == 0)
				return 8;
		}
		if ((uninitStrategy & 4) == 4) {
			return 4;
		}
		if (((uninitStrategy & 16) == 16)
				&& (Math.abs(this.random.nextInt()) % 3 == 0) && (this.dopedRoundsLeft <= 0)) {
			return 16;
		}

		return 0;
	}

	private int getEnemyStrategy() {
		int enemyType = this.charParams[this.selectedEnemy][12];
		int hasShootAttack = getEnemyParam(this.oEnemyData, 14, enemyType);
		int canTeleport = getEnemyParam(this.oEnemyData, 15, enemyType);
		boolean viewLine = viewLine(this.selectedEnemy);
		if ((viewLine) && (this.dopedRoundsLeft <= 0) && (hasShootAttack != 0)
				&& (Math.abs(this.random.nextInt()) % 100 < 10)) {
			return 1;
		}
		if ((canTeleport != 0) && (Math.abs(this.random.nextInt()) % 100 < 15)
				&& (getTeleportDir() != -1)) {
			return 2;
		}

		int result;
		if (isNeighbour(0, this.selectedEnemy)) {
			if (enemyWillEscape(this.selectedEnemy)) {
				result = 4;
				if (Math.abs(this.random.nextInt()) % 2 == 0) {
					if ((getEnemyParam(this.oEnemyData, 3, enemyType)
							& 1) != 0) {
						return 3;
					}
					if ((getEnemyParam(this.oEnemyData, 3, enemyType)
							& 2) != 0) {
						if (viewLine)
							return 5;
					}
					if (this.charParams[this.selectedEnemy][5] != 10)
						return result;
					return 0;
				}
				if (this.charParams[this.selectedEnemy][5] != 10)
					return result;

			} else {
				if ((getEnemyParam(this.oEnemyData, 3, enemyType)
						& 1) != 0) {
					return 3;
				}
				if ((getEnemyParam(this.oEnemyData, 3, enemyType)
						& 2) != 0) {
					if (viewLine) {
						return 5;
					}
				}
				result = 4;
				if (this.charParams[this.selectedEnemy][5] != 10)
					return result;

			}

		} else {
			if ((getEnemyParam(this.oEnemyData, 3, enemyType) & 2) != 0) {
				if (viewLine(this.selectedEnemy)) {
					if (Math.abs(this.random.nextInt()) % 2 == 0) {
						if (enemyWillEscape(this.selectedEnemy)) {
							result = 4;
						} else {
							result = 6;
							if (this.charParams[this.selectedEnemy][5] == 10)
								result = 0;
						}
					} else {
						result = 5;
					}
					return result;
				}
			}

			result = 4;
			if (!enemyWillEscape(this.selectedEnemy)) {
				result = 6;
			}
			if (this.charParams[this.selectedEnemy][5] != 10)
				return result;
		}

		return 0;
	}

	private boolean enemyWillEscape(int posInList) {
		if (this.charParams[posInList][12] == 32)
			return false;
		if (this.charParams[posInList][5] == 10)
			return false;
		int maxLife = getEnemyParam(this.oEnemyData, 5,
				this.charParams[posInList][12]);
		int enemyLifeLevel = 100 * this.charParams[posInList][13] / maxLife;
		return enemyLifeLevel <= 20;
	}

	private boolean isNeighbour(int pos0, int pos1) {
		int char0x = (this.charParams[pos0][0]
				+ (this.spriteWidth[this.charParams[pos0][5]] >> 1) & 0xFFFFFFF0)
				+ 8;
		int char0y = (this.charParams[pos0][1]
				+ (this.charParams[pos0][11] >> 1) & 0xFFFFFFF0)
				+ 8;
		int char1x = (this.charParams[pos1][0]
				+ (this.spriteWidth[this.charParams[pos1][5]] >> 1) & 0xFFFFFFF0)
				+ 8;
		int char1y = (this.charParams[pos1][1]
				+ (this.charParams[pos1][11] >> 1) & 0xFFFFFFF0)
				+ 8;
		int diffx = Math.abs(char0x - char1x);
		if (diffx > 16)
			return false;
		int diffy = Math.abs(char0y - char1y);
		if (diffy > 16)
			return false;
		int diffdiag = Math.abs(diffx - diffy);
		if (diffdiag < 8) {
			return false;
		}

		return true;
	}

	private void initTileMatrix(int initType) {
		if (initType == 0) {
			this.animTiles = new short[this.bufferXTiles * this.bufferYTiles / 3 * 2][3];
			this.bridgeTiles = new short[20][5];
			this.lastAnimTPointer = -1;
			this.lastBridgeTPointer = -1;
		} else {
			this.animTiles = null;
			this.bridgeTiles = null;
		}
		for (int x = 0; x < this.bufferXTiles; x++)
			for (int y = 0; y < this.bufferYTiles; y++)
				this.tileMatrix[x][y] = -1;
	}

    private void initTileBuffer() {

        bufferXTiles = 17;
        bufferYTiles = ((actScreenHeight + 15) >> 4) + 2;

        bufferWidth = bufferXTiles << 4;
        bufferHeight = bufferYTiles << 4;

        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bBGraphics = backBuffer.getGraphics();
        tileMatrix = new short[bufferXTiles][bufferYTiles];

        initTileMatrix(-1);
    }

    private boolean updateTileBuffer(int x, int y) { //paint new tiles at the ends
        int xx, yy;
        boolean inc;
        int dX = x - oldXPosInLevel;
        int dY = y - oldYPosInLevel;
        int exX;
        int exY;
        int screenpartX;
        int buffYOffset;
        int oldYDisplay = 0;
        boolean scrollY = false;
        if (dX == 0 && dY == 0) {
            return true;
        }

        if (dX > -3 && dX < 3 && dY > -3 && dY < 3) {
            if (dX != 0 && hScroll) {
                // on a diagonal move, advance the vertical offset first and remember the old one
                if (dY != 0 && vScroll) {
                    scrollY = true;
                    oldYDisplay = yDisplay;
                    if (dY > 0) { //------------------------------------------------------------------------- down
                        yDisplay += dY;
                        if (yDisplay >= bufferHeight) {
                            yDisplay -= bufferHeight;
                        }
                    } else { //-------------------------------------------------------------------------------- up
                        yDisplay += dY;
                        if (yDisplay < 0) {
                            yDisplay += bufferHeight;
                        }
                    }
                }
                if (dX > 0) { //----------------------------------------------------------------------------- right
                    inc = ((xDisplay & 15) <= 13 && !justRebuiltX) ? false : true;
                    xDisplay += dX;

                    if (xDisplay >= bufferWidth) {
                        xDisplay -= bufferWidth;
                    }
                    xx = (xDisplay >> 4) + bufferXTiles - 1;
                    exX = (x >> 4) + bufferXTiles - 1;

                    if (inc) {
                        xx--;
                        exX--;
                        justRebuiltX = false;
                    }
                    if (xx >= bufferXTiles) {
                        xx -= bufferXTiles;
                    }
                } else { //----------------------------------------------------------------------------- left
                    inc = ((xDisplay & 15) > 1 && !justRebuiltX) ? false : true;
                    xDisplay += dX;

                    if (xDisplay < 0) {
                        xDisplay += bufferWidth;
                    }
                    xx = (xDisplay >> 4) - 1;
                    exX = (x >> 4) - 1;

                    if (inc) {
                        xx++;
                        exX++;
                        justRebuiltX = false;
                    }
                    if (xx < 0) {
                        xx += bufferXTiles;
                    }
                }
                // -----------------------------------------------------------------------------------------------
                if (exX != justPX) {
                    justPY = -1;
                    justPX = exX;
                    yy = y >> 4;
                    buffYOffset = yDisplay >> 4;
                    for (int iii = 0; iii < bufferYTiles; iii++) {
                        if (yy >= 0 && yy < levelYTiles && exX >= 0 && exX < levelXTiles) {
                            int tile = getTile(exX, yy);
                            if (actualMap == 13) {
                                int tile2 = getDitherTile(exX, yy);
                                drawTile(tile, xx, buffYOffset, tileSet, bBGraphics);
                                if (tile2 != -1) {
                                    drawTile(tile2, xx, buffYOffset, tileSet, bBGraphics);
                                }


                            } else {
                                cacheBridgeTile(tile, xx, buffYOffset, exX, yy);
                                if (tileMatrix[xx][buffYOffset] != tile) {
                                    cacheAnimTile(tile, xx, buffYOffset);
                                    tileMatrix[xx][buffYOffset] = (short) tile;
                                    drawPossiblyAnimatedTile(tile, xx, buffYOffset, tileSet, bBGraphics);
                                }


                            }

                        }
                        yy++;
                        buffYOffset++;
                        if (buffYOffset >= bufferYTiles) {
                            buffYOffset -= bufferYTiles;
                        }
                    }
                }
            }
            if (dY != 0 && vScroll) {
                if (dY > 0) {//--------------------------------------------------------------------------- down
                    if (scrollY) {
                        inc = ((oldYDisplay & 15) <= 13 && !justRebuiltY) ? false : true;
                    } else {
                        inc = ((yDisplay & 15) <= 13 && !justRebuiltY) ? false : true;
                        yDisplay += dY;

                        if (yDisplay >= bufferHeight) {
                            yDisplay -= bufferHeight;
                        }
                    }
                    yy = (yDisplay >> 4) + bufferYTiles - 1;
                    exY = (y >> 4) + bufferYTiles - 1;

                    if (inc) {
                        yy--;
                        exY--;
                        justRebuiltY = false;
                    }
                    if (yy >= bufferYTiles) {
                        yy -= bufferYTiles;
                    }
                } else {//-------------------------------------------------------------------------- up
                    if (scrollY) {
                        inc = ((oldYDisplay & 15) > 1 && !justRebuiltY) ? false : true;
                    } else {
                        inc = ((yDisplay & 15) > 1 && !justRebuiltY) ? false : true;
                        yDisplay += dY;
                        if (yDisplay < 0) {
                            yDisplay += bufferHeight;
                        }
                    }
                    yy = (yDisplay >> 4) - 1;
                    exY = (y >> 4) - 1;

                    if (inc) {
                        yy++;
                        exY++;
                        justRebuiltY = false;
                    }
                    if (yy < 0) {
                        yy += bufferYTiles;
                    }
                }

                // ------------------------------------------------------------------------------------
                if (exY != justPY) {
                    justPY = exY;
                    justPX = -1;
                    buffYOffset = x >> 4;
                    screenpartX = xDisplay >> 4;
                    for (int jjj = 0; jjj
                            < bufferXTiles; jjj++) {
                        if (exY >= 0 && exY < levelYTiles && buffYOffset >= 0 && buffYOffset < levelXTiles) {
                            int tile = getTile(buffYOffset, exY);
                            if (actualMap == 13) {
                                int tile2 = getDitherTile(buffYOffset, exY);
                                drawTile(tile, screenpartX, yy, tileSet, bBGraphics);
                                if (tile2 != -1) {
                                    drawTile(tile2, screenpartX, yy, tileSet, bBGraphics);
                                }
                            } else {
                                cacheBridgeTile(tile, screenpartX, yy, buffYOffset, exY);
                                if (tileMatrix[screenpartX][yy] != tile) {
                                    cacheAnimTile(tile, screenpartX, yy);
                                    tileMatrix[screenpartX][yy] = (short) tile;
                                    drawPossiblyAnimatedTile(tile, screenpartX, yy, tileSet, bBGraphics);
                                }
                            }
                        }
                        buffYOffset++;
                        screenpartX++;
                        if (screenpartX >= bufferXTiles) {
                            screenpartX -= bufferXTiles;
                        }
                    }
                }
            }
        } else {
            // jump too large: rebuild the whole buffer
            justRebuiltX = true;
            justRebuiltY = true;
            int x0 = x >> 4;
            int y0 = y >> 4;
            if (hScroll) {
                xDisplay = x & 15;
            } else {
                xDisplay = (levelWidth - 240) / 2;
                xScroll = 0;
            }
            if (vScroll) {
                yDisplay = y & 15;
            } else {
                yDisplay = (levelHeight - actScreenHeight) / 2;
                yScroll = 0;
            }
            if (!hScroll || !vScroll) {
                bBGraphics.setColor(0);
                bBGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                cls();
            }
            for (int col = 0; col < bufferXTiles; col++) {
                for (int row = 0; row < bufferYTiles; row++) {
                    int tile = getTile(col + x0, row + y0);
                    if (actualMap == 13) {
                        int tile2 = getDitherTile(col + x0, row + y0);
                        drawTile(tile, col, row, tileSet, bBGraphics);
                        if (tile2 != -1) {
                            drawTile(tile2, col, row, tileSet, bBGraphics);
                        }
                    } else {
                        cacheAnimTile(tile, col, row);
                        cacheBridgeTile(tile, col, row, col + x0, row + y0);
                        tileMatrix[col][row] = (short) tile;
                        drawPossiblyAnimatedTile(tile, col, row, tileSet, bBGraphics);
                    }
                }
            }
            justPX_left = x0;
            justPX_right = x0 + bufferXTiles - 1;
            justPY_top = y0;
            justPY_bottom = y0 + bufferYTiles - 1;
        }
        oldXPosInLevel = x;
        oldYPosInLevel = y;
        return true;
    }

    public void cls() {
        cls = true;
    }

    protected void hideNotify() {
        if (!isShown) {
            return;
        }
        isShown = false;
        beforePauseState = gameState;
        switch (gameState) {
            case GS_INTRO_START:
            case 3:
            case 21:
            case GS_TITLE:
            case GS_INT_MUSICPREF:
            case GS_INIT_INTRO:
            case 38:
                break;
            default:
                gameState = 38;
                break;
        }

        if (isMusicOn) {
            isMusicOn = false;
            stopMidi();
        }
    }

    protected void showNotify() {
        isShown = true;
    }

    public void paint(Graphics g) {
        int degrees, radius;
        String softKeyLeft = null, softKeyRight = null;

        if (cls) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            cls = false;
        }

        if (loading) {
            drawProgressBar(g);
            return;
        }

        int boxIndex = 0;

        switch (gameState) {
            case 1:

                drawRunning(g);

                if (actualMap == 0) {
                    if (actualVehicle == 1) {
                        softKeyRight = "get off";
                    } else if (actualVehicle == 2) {
                        softKeyRight = "Debark";
                    }
                }
                if (subState != 2) {
                    softKeyLeft = "Menu";
                }
                break;

            case 2:
                drawFight(g);
                break;

            case 3:
                paintKeyboard(g);
                softKeyLeft = "delete";
                softKeyRight = "save";
                break;

            case GS_INIT_NEW_GAME:
                g.setClip(0, 0, 240, 320);
                if (overallIndex < 0) {
                    paintKeyboard(g);
                    softKeyLeft = "delete";
                    softKeyRight = "next";
                } else {
                    if (overallIndex < 4) {
                        paintChoiceBox(false, g);
                    } else if (overallIndex == 4) {
                        paintChoiceBars(g);
                    }
                }
                break;

            case 6:
            case 18:
                paintChoiceBars(g);
                break;

            case 7:
                paintAttributeScreen(g);
                softKeyRight = "next";
                break;

            case 9:
                if (isDungeonMap & lightDuration == 0) {
                    drawDarkness(g);
                    //sprite hero
                    drawSprite(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll
                            + yOffset, g);
                    //status icon hero
                    drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1]
                            - yScroll + yOffset - 14, g);
                } else {
                    paintLandscape(g);
                    paintSprites(g);
                }

                paintChoiceBox(true, g);
                if (tradeMode || actualNpcId == 131) {
                    drawLabel("Gold: " + game_vars[23], 3, 3,
                            Graphics.LEFT, g);
                }
                break;

            case 10:
            case 11:
            case 12:
            case 13:
                if (gameState == 11) {
                    boxIndex = 3;
                } else if (gameState == 12) {
                    boxIndex = 1;
                } else if (gameState == 13) {
                    boxIndex = 2;
                }
                drawHud(g);
                drawItemSelection(actualChoice, actualChoiceBox, inventoryValues,
                        inventoryDescription, 0, 30, 240, 134, fontSmall[1], fontSmall[5],
                        charIndexFontSmall, boxIndex, g);
                break;

            case 14:
            case 20:
            case 21:

                if (lastGameState == 2) {
                    drawFight(g);
                } else if (lastGameState == 1) {
                    drawRunning(g);
                } else if (lastGameState == GS_TITLE) {
                    drawTitlePic(g);
                }
                drawChoiceBox(true, actualChoice, actualChoiceBox, 20, 20,
                        fontSmall[1], fontSmall[4],
                        null, charIndexFontSmall, g, 0);

                softKeyLeft = "select";
                softKeyRight = "back";
                break;

            case 15:
                if (nextGameState != 2 & isDungeonMap & lightDuration == 0) {
                    drawDarkness(g);
                    //sprite hero
                    drawSprite(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll
                            + yOffset, g);
                    //status icon hero
                    drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1]
                            - yScroll + yOffset - 14, g);
                } else {
                    paintLandscape(g);
                    paintSprites(g);
                }
                if (nextGameState == 2) {
                    drawHud(g);
                }

                if (subState == 1 || subState == 0 || subState == 3) {
                    degrees = iconOffset;
                    radius = 40;

                    drawIconCircle(degrees, radius, g);
                } else if (subState == 2) {
                    degrees = 360 - ((((iconOffset * 9) / 5) * 5));
                    radius = iconOffset;

                    drawIconCircle(degrees, radius, g);
                }

                if (nextGameState != 2) {
                    softKeyLeft = "Menu";
                    softKeyRight = "back";
                }
                break;

            case 16:

                if (nextGameState == 1) {
                    drawRunning(g);
                    drawHud(g);
                } else if (nextGameState == 2) {
                    drawFight(g);
                }
                drawHeroStatus(g);
                softKeyRight = "back";
                break;

            case 19:
            case 22:

                if (lastGameState == 2) {
                    drawFight(g);
                } else if (lastGameState == 1) {
                    drawRunning(g);
                } else if (lastGameState == GS_TITLE) {
                    drawTitlePic(g);
                }

                drawItemSelection(actualChoice, actualChoiceBox, inventoryValues, null,
                        0, 122, 240, 75, fontSmall[1], fontSmall[5],
                        charIndexFontSmall, 4, g);

                break;
            case 24:
                drawRunning(g);
                softKeyLeft = "Menu";
                break;
            case GS_TITLE:
                drawTitlePic(g);
                break;

            case 27:
            case 28:
            case 29:
            case 30:
            case 32:

                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240,
                        320);
                drawTextBox(textBoxContent, 0, 304,
                        actualPageOffset, 27, g);

                if (nextPageIndex > 0) { // text continues on another page
                    drawString(">>", 230, 293, 0,
                            fontSmall[1], charIndexFontSmall, g, true, 0, 0);
                    drawLabel("turn page", 237, 306,
                            Graphics.RIGHT, g);
                } else {
                    drawLabel("next", 237, 306,
                            Graphics.RIGHT, g);
                }
                break;

            case GS_INT_MUSICPREF:

                fadeLogos(g);

                break;
            case GS_INIT_INTRO:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawLabel("Enable sound?", 120, 160,
                        Graphics.HCENTER, g);
                softKeyLeft = "Yes";
                softKeyRight = "No";
                break;
            case 35:

                if (drawStaffRoll(g)) {
                    yScroll--;
                } else {
                    gameState = 36;
                }
                break;

            case 38:
                drawLabel("PAUSE", 120, 160, Graphics.HCENTER, g);
                softKeyRight = "continue";
                break;
        } // end switch( gameState)
        //=========================PRINT TEXTBOX w/
        // CONFIRM/ACCEPT==================================
        if (showTextBox) {
            if (gameState != 38) {
                if (isConfirmDialog) {
                    drawTextBox(textBoxContent, 320 - textBoxHeight - 18,
                            textBoxHeight, 0, 0, g);
                    softKeyLeft = "Yes";
                    softKeyRight = "No";
                } else {
                    drawTextBox(textBoxContent, 320 - textBoxHeight,
                            textBoxHeight, 0, 0, g);
                    softKeyLeft = null;
                    softKeyRight = null;
                }
            }
        }// END TEXTBOX

        if (softKeyLeft != null) {
            drawLabel(softKeyLeft, 3, 306,
                    Graphics.LEFT, g);
        }
        if (softKeyRight != null) {
            drawLabel(softKeyRight, 237, 306,
                    Graphics.RIGHT, g);
        }
    }// end paint

    private void drawFight(Graphics g) {
        paintLandscape(g);
        paintFightActionsUnderSprites(g);
        paintSprites(g); // characters
        paintFightActionsOverSprites(g);
        if (particles != null) {
            drawParticles(g);
        }
        drawHud(g);
    }

    private void drawRunning(Graphics g) {
        if (isDungeonMap & lightDuration == 0) {
            drawDarkness(g);
            //sprite hero
            drawSprite(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll + yOffset, g);
            //status icon hero
            drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1]
                    - yScroll + yOffset - 14, g);
        } else {
            paintLandscape(g);
            paintSprites(g);
        }

        if (particles != null) {
            drawParticles(g);
        }
    }

    private void drawHud(Graphics g) {

        String name = userName;
        if (userName.equals("132BiM06")) {
            name = "XYZ";
        }

        drawFramedBox(0, 0, 240, 30, 0, g);
        String vitalityText = name + " VIT " + Integer.toString(game_vars[8]) + "/" + getMaxVitality();
        String astralText = "AST " + Integer.toString(game_vars[9]) + "/" + getMaxAstralEnergy();

        drawString(vitalityText, 5, 5, 0,
                fontSmall[1], charIndexFontSmall, g, true, 0, 0);
        int length = drawString(astralText, 10, 5, 0,
                fontSmall[1], charIndexFontSmall, g, false, 0, 0);
        drawString(astralText, 235 - length, 5, 0,
                fontSmall[1], charIndexFontSmall, g, true, 0, 0);

        // VITALITY BAR
        drawStatusBar(10, 18, game_vars[8], getMaxVitality(), 0, g);

        // ASTRAL ENERGY BAR
        drawStatusBar(204, 18, game_vars[9], getMaxAstralEnergy(), 1, g);

    }

    private void paintLandscape(Graphics g) {

        if (backBuffer != null) {
            g.setClip(0, yOffset, 240, actScreenHeight);
            g.drawImage(backBuffer, -xDisplay, -yDisplay +
                    yOffset,
                    Graphics.TOP | Graphics.LEFT);
            // the buffer wraps around: draw the remaining parts to the right and below
            if (240 - bufferWidth + xDisplay > 0 ||
                    actScreenHeight - bufferHeight + yDisplay > 0) {
                if (240 - bufferWidth + xDisplay > 0) {
                    g.drawImage(backBuffer, 240 -
                            (240 - bufferWidth + xDisplay), -yDisplay +
                            yOffset,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (actScreenHeight - bufferHeight + yDisplay > 0) {
                    g.drawImage(backBuffer, -xDisplay, actScreenHeight -
                            (actScreenHeight - bufferHeight + yDisplay) + yOffset,
                            Graphics.TOP | Graphics.LEFT);
                    if (240 - bufferWidth + xDisplay > 0) {
                        g.drawImage(backBuffer, 240 - (240
                                - bufferWidth + xDisplay), actScreenHeight -
                                (actScreenHeight - bufferHeight + yDisplay) + yOffset,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (!hScroll) {
                xScroll = xDisplay;
            }
            if (!vScroll) {
                yScroll = yDisplay;
            }
        } // end if (backBuffer != null)

    }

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
	private void paintFightActionsUnderSprites(Graphics g) {
		switch (subState) {
			case 20:
			case 1:
				if (actualRange != -1) {
					drawRange(0, actualRange, getMorphedLineColor(0xffff00, 255), g);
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
	private void paintFightActionsOverSprites(Graphics g) {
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
					// text continues on another page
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

			if (i == bonusAttribute) {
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
		drawNumber(pointsLeft, 10 + xpos, 277, fontSmall[1], charIndexFontSmall, 0, true, g);

		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(10, 289, pointsLeft, 8);

		if (pointsLeft == 0 || gameState == 18) {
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
		int xpos = 0;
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

		xpos = 3 + drawString("Name:", 10, 10, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawString(showName, 10 + xpos, 10, 0, fontSmall[2], charIndexFontSmall, g, true, 0, 0);

		xpos = 3 + drawString("Attack:", 10, 30, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);

		drawNumber(game_vars[5], 10 + xpos, 30, fontSmall[1], charIndexFontSmall, 0, true, g);

		xpos = 3 + drawString("Defense:", 10, 45, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[6], 10 + xpos, 45, fontSmall[1], charIndexFontSmall, 0, true, g);

		xpos = 3 + drawString("Charm:", 10, 65, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[2], 10 + xpos, 65, fontSmall[1], charIndexFontSmall, 0, true, g);
		xpos = 3 + drawString("Wisdom:", 10, 80, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[27], 10 + xpos, 80, fontSmall[1], charIndexFontSmall, 0, true, g);
		xpos = 3 + drawString("Agility:", 10, 95, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[4], 10 + xpos, 95, fontSmall[1], charIndexFontSmall, 0, true, g);
		xpos = 3 + drawString("Strength:", 10, 110, 0, fontSmall[1], charIndexFontSmall, g, true, 0, 0);
		drawNumber(game_vars[3], 10 + xpos, 110, fontSmall[1], charIndexFontSmall, 0, true, g);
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
		pAdded = 0;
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
		pAdded += count;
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

			if (!pAddFinished && particles.length > pAdded) {
				pWait++;

				if (pWait > 3) {
					pWait = 0;
					if (pInitType > 0 && pInitType < 3) {
						addCount = particles.length;
					}
					else if (pInitType == 3) {
						addCount = 22;
					}
					if (particles.length - pAdded < addCount && particles.length - pAdded > 0) {
						addParticles(pInitX, pInitY, pInitColor, pInitType, particles.length
								- pAdded);
					}
					else {
						addParticles(pInitX, pInitY, pInitColor, pInitType, addCount);
					}
				}

				if (particles.length == pAdded) {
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

		// move the last particle into the freed slot; the freed row stays behind the living ones for the next batch
		if (idx == pCount - 1) {
			pCount--;
		}
		else {
			int[] freed = particles[idx];
			particles[idx] = particles[pCount - 1];
			pCount--;
			particles[pCount] = freed;
		}
	}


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
	 * @param enemyIndex Index of the character that started the fight
	 * @param bossFight True for the boss fight
	 */
	private void loadFightMap(int enemyIndex, boolean bossFight) {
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
			fight_map_id = getFightMapType(enemyIndex, cX, cY);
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
		loadLevel("/fight.blm", -1, enemey_level, enemyIndex, true);
		actualTileSet = "/fight.png";
		tileSet = loadImage(actualTileSet);

		// Change tiles a bit
		if ((bTerrainOnly == false && fight_map_id == 1) || fight_map_id == 3
				|| fight_map_id == 4) {
			for (int xT = 0; xT < levelXTiles; xT++) {
				for (int yT = 0; yT < levelYTiles; yT++) {
					if (levelMap[yT][xT] > 8) {
						levelMap[yT][xT] = 0;
					}

					if (fight_map_id == 3) {
						levelMap[yT][xT] += 9;
					} else if (fight_map_id == 4) {
						levelMap[yT][xT] += 9 * 2;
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
	private void initBlinking(int charIndex) {
		blinkIndex = charIndex;

		if (charIndex == 0 && gameState == 1) {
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
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				// NAME OF AN EMPTY SLOT
				dos.writeUTF("*** le");
				dos.writeUTF("er ***");

				// GAME LEVEL
				dos.writeInt(0);

				// FILL IN TO ARRAY
				record = baos.toByteArray();
				dos.close();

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
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		// WRITE DATA-ARRAY TO SAVE INTO THE CURRENT INDEX
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// NAME OF THE HERO
			dos.writeUTF(userName);

			// MAP NAME
			dos.writeUTF("/" + mapSNames[lastGameState == 2 ? mapWarps[30][0] : actualMap]);

			// ACTUAL LEVEL
			dos.writeInt(game_vars[13]);

			// SAVE ALL GAME VARS
			for (int i = 0; i < game_vars.length; i++) {
				dos.writeInt(game_vars[i]);
			}

			// WRITE ALL CONDITION VARS
			for (int i = 0; i < conditions.length; i++) {
				dos.writeByte(conditions[i]);
			}

			// SAVE THE QUESTION VALUES
			for (int i = 0; i < formerQuestionFlags.length; i++) {
				dos.writeInt(formerQuestionFlags[i]);
			}

			if (lastGameState == 2) {
				// SAVE MAP AND POSITION FROM BEFORE THE FIGHT
				dos.writeInt(mapWarps[30][0]);
				dos.writeInt(charParamsSave[0][0]);
				dos.writeInt(charParamsSave[0][1]);
				dos.writeInt(charParamsSave[0][2]);
			} else {
				// SAVE ACTUAL MAP AND MAIN PLAYER POSITION
				dos.writeInt(actualMap);
				dos.writeInt(charParams[0][0]);
				dos.writeInt(charParams[0][1]);
				dos.writeInt(charParams[0][2]);
			}

			// SHIP SAVING
			dos.writeInt(shipSaveX);
			dos.writeInt(shipSaveY);
			dos.writeInt(shipSaveDir);

			// SKILL AND ATTACK VALUES
			dos.writeInt(attributeAttackDefense);
			dos.writeInt(attributeSkills);

			// DURATIONS OF SPELLS AND POTIONS
			dos.writeInt(lightDuration);
			dos.writeInt(shieldRoundsLeft);
			dos.writeInt(dopedRoundsLeft);
			dos.writeInt(currentPotion);
			dos.writeInt(potionDuration[0]);
			dos.writeInt(potionDuration[1]);
			dos.writeInt(potionDuration[2]);

			dos.writeInt(speedRounds);

			// Save actual vehicle and weapon
			dos.writeInt(actualVehicle);
			dos.writeInt(actualWeapon);

			// SAVE OPEN ROOF
			dos.writeInt(openRoof);

			// SAVE THE STATE OF THE SECRET PASSAGES
			for (int i = 0; i < secretPassages.length; i++)
				dos.writeShort(secretPassages[i]);

			// CREATE THE STREAM FOR STORING
			data = baos.toByteArray();
			dos.close();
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

	// THE HERO-CODE: LEVEL, EXPERIENCE, ATTRIBUTES AND GOLD IN HEX, WITH A CHECK VALUE
	private String getHeroCode() {
		int[] values = { game_vars[13], game_vars[0] >> 16, game_vars[0] >> 8, game_vars[0],
				game_vars[2], game_vars[27], game_vars[4], game_vars[3], game_vars[5], game_vars[6],
				game_vars[23] >> 16, game_vars[23] >> 8, game_vars[23] };
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		int check = adler32(data, 0, data.length);
		String hex = "0123456789ABCDEF";
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < data.length + 2; i++) {
			int v = i < data.length ? data[i] : check >> ((data.length + 1 - i) * 8);
			code.append(hex.charAt((v >> 4) & 15)).append(hex.charAt(v & 15));
		}
		return code.toString();
	}

	private boolean doesRMSexist(String name) {
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (stores[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	// THE RECORDSTORE "music" HOLDS ONE BYTE: 1 ON, 0 OFF
	private boolean musicOn() {
		try {
			RecordStore rms = RecordStore.openRecordStore("music", false);
			byte[] data = rms.getRecord(1);
			rms.closeRecordStore();
			return data[0] != 0;
		} catch (Exception e) {
		}
		return true;
	}

	private void storeMusicSwitch() {
		try {
			RecordStore rms = RecordStore.openRecordStore("music", true);
			byte[] data = { (byte) (isMusicOn ? 1 : 0) };
			if (rms.getNumRecords() == 0) {
				rms.addRecord(data, 0, 1);
			} else {
				rms.setRecord(1, data, 0, 1);
			}
			rms.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void playMidi(String file, int loops, boolean loop) {
		stopMidi();
		try {
			playerMidi = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
			playerMidi.realize();
			playerMidi.setLoopCount(loop ? -1 : loops);
			playerMidi.start();
		} catch (Exception e) {
			// no sound device: the game goes on without music
			playerMidi = null;
		}
	}

	private void stopMidi() {
		if (playerMidi != null) {
			playerMidi.close();
			playerMidi = null;
		}
	}

	private void startMusic() {
		if (lastGameState == GS_TITLE) {
			playMidi("/title.mid", 1, true);
		} else {
			playMidi(getMusicForMap(actualMap), 1, true);
		}
	}

	// each tileset has its tune, the fight map its own
	private String getMusicForMap(int map) {
		switch (map) {
			case 0:
				return "/overland.mid";
			case 2:
			case 3:
			case 4:
			case 12:
				return "/castle.mid";
			case 5:
				return "/mub.mid";
			case 13:
				return "/fight.mid";
		}
		return "/ach_dun.mid";
	}

	private void showAlert(String text) {
		errorHappend = true;
		Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert, this);
	}

	// LOAD A LEVEL FROM THE LEVELMAP-FILE AND PLACE ITS CHARACTERS
	private void loadLevel(String levFile, int mapId, int enemyLevel,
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
					byte charType = in.readByte();
					short cX = in.readShort();
					short cY = in.readShort();
					in.readByte();
					in.readByte();

					if (charType == -1) {
						pData[pCount][0] = cX;
						pData[pCount++][1] = cY;
					} else if (charType == -2) {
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
					byte qID = in.readByte();
					int mapPosition = in.readByte() & 0xFF;

					// A TYPE OF -1 MARKS A POSITION OF THE PLAYER
					if (charType == -1) {
						if (mapPosition == cFight) {
							posMainChar(cX, cY + 8);
							notPlaced = false;
						}

						setPosToMapTable(mapId, mapPosition, cX, cY);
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
			int pAm, int enemyIndex) {
		monsterCount = 0;
		experienceCount = 0;
		goldCount = 0;

		// SET THE PLAYER ON A RANDOM PLAYER POSITION
		int playerPos = Math.abs(random.nextInt()) % pAm;
		posMainChar(pData[playerPos][0], pData[playerPos][1] - 8);

		// FIXED ENEMY TYPE (-1 FOR RANDOM ENEMIES) AND AMOUNT OF ENEMIES
		int fixedEnemyType = 0;
		int enemyAmount = 0;

		if (subState == 23) {
			// boss fight: one fixed enemy
			fixedEnemyType = 32;
			enemyAmount = 1;
		} else {
			fixedEnemyType = charParams[enemyIndex][12];
			enemyAmount = getEnemyNumFromLevel();
		}

		int enemyType = 0;
		int posIndex = 0;

		for (int i = 0; i < enemyAmount; i++) {
			// CHOOSE A POSITION FOR THE ENEMY
			if (fixedEnemyType == -1 || subState == 23
					|| (fixedEnemyType != -1 && charParams[enemyIndex][5] == 11)) {
				posIndex = Math.abs(random.nextInt()) % enAm;
			} else {
				posIndex = getTerrainPos(eData, enAm, getEnemyParam(oEnemyData, 1, fixedEnemyType) == 2);
			}

			boolean isOnWater = isWaterTile(getTile(eData[posIndex][0] >> 4,
					(eData[posIndex][1] + 8) >> 4));

			if (fixedEnemyType == -1) {
				// GET RANDOM ENEMY FOR LEVEL AND POSITION
				enemyType = getEnemyTypeFromLevel(isOnWater, false);
			} else {
				enemyType = fixedEnemyType;
				fixedEnemyType = -1; // the fixed enemy has been placed
			}

			// SPRITE, EXPERIENCE AND GOLD OF THE ENEMY
			int spriteType = getEnemyParam(oEnemyData, 11, enemyType);
			experienceCount += getEnemyParam(oEnemyData, 4, enemyType);
			goldCount += getEnemyParam(oEnemyData, 12, enemyType);

			// ALIGN SPRITES THAT ARE NOT 16 PIXELS HIGH
			if (spriteHeight[spriteType] != 16)
				eData[posIndex][1] += 16 - spriteHeight[spriteType];

			int charPos = initChar(spriteType, // sprite
					lastCharIndex, eData[posIndex][0], // x
					eData[posIndex][1], // y
					0,
					0,
					enemyType,
					getEnemyParam(oEnemyData, 5, enemyType),
					getEnemyParam(oEnemyData, 7, enemyType),
					false);

			// NUMBER OF MONSTERS
			monsterCount++;

			// SET THE NEW LAST CHAR FOR THE NEXT ENEMY
			// AND REMOVE THE USED ENEMY POSITION
			lastCharIndex = charPos;

			if (posIndex < enAm - 1) {
				eData[posIndex][0] = eData[enAm - 1][0];
				eData[posIndex][1] = eData[enAm - 1][1];
			}

			enAm--;
		}
}
	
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

	int iconIndex = 0;
	if (kDegrees == 0) {
		kDegrees = 360; 
	}
	for (int i = 0; i < 360; i += 45) {
		int iconX = getCircleX(i + kDegrees, radius) + xc - 11;
		int iconY = getCircleY(i + kDegrees, radius) + yc - 11;
		g.setClip(iconX, iconY, 24, 23);
		int iconRow;
		if (nextGameState == 2 && iconIndex == 0) {
			iconRow = 8;
		} else {
			iconRow = iconIndex;
		}
		if (univAnimPhase == 0
		|| (subState != 3 && (360 - kDegrees) != iconIndex * 45)
		|| (subState == 3 && (360 - iconOffsetDestination) != i)) {
			g.drawImage(fightIcons, iconX, iconY - 24 * iconRow, Graphics.TOP | Graphics.LEFT);
		} 
		iconIndex++;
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

private int getTerrainPos(short[][] positions, int maxChoice, boolean inWater) {

	int matchCount = 0, randPlace;

	for(int count=0; count < maxChoice; count++) {
		if 
		( (isWaterTile(getTile(positions[count][0] >> 4, (positions[count][1]+8) >> 4)) && inWater )
		|| (!isWaterTile(getTile(positions[count][0] >> 4, (positions[count][1]+8) >> 4)) && !inWater)) {
			matchCount++;
		} 

	}

	randPlace = Math.abs(random.nextInt()) % matchCount;
	int count = -1; // incremented before the first check
	int noMatchYet = 1; // set to 0 once a matching position was seen
	do {
		count++;
		if 
		( (isWaterTile(getTile(positions[count][0] >> 4, (positions[count][1]+8) >> 4)) && inWater )
		|| (!isWaterTile(getTile(positions[count][0] >> 4, (positions[count][1]+8) >> 4)) && !inWater)) {
			randPlace--;
			noMatchYet = 0;
		}
		if ((randPlace) <= 0 && noMatchYet == 0) { // stop at the chosen match
			return count;
		}
	} while(true);
}

private int selectFirstEnemy(boolean inRange, boolean toIteract) {
	int walker = 0, inSightCount = 0, selected = -1, enemyInRange = 0;
	
	boolean searching = true;
	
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
				selected = walker;
				inSightCount++;
			}
		}
		if (runner != lastPointer) {
			runner = charParams[runner][9];
		}
		else 
			searching = false;
	}
	while(searching);


	if (selected == -1) {
		if (enemyInRange == 0) { 
			return -1;
		} else {
			if (inSightCount == 0) {  
				return -2;
			}
		}
	}

	//select the left char
	walker = this.firstPointer;

	searching = true;

	do {
		int walkerTop = charParams[walker][1];
		int selectedTop = charParams[selected][1];
		int walkerBottom = charParams[walker][1] + charParams[walker][11];
		int selectedBottom = charParams[selected][1] + charParams[selected][11];

		
		
		if 
		(((walkerBottom >= selectedTop && walkerBottom <= selectedBottom)
		|| (walkerTop >= selectedTop && walkerTop <= selectedBottom)
		|| (selectedBottom >= walkerTop && selectedBottom <= walkerBottom)
		|| (selectedBottom >= walkerTop && selectedBottom <= walkerBottom))
				&& walker != 0 && (!inRange || isInRange(0, walker, actualRange)) && (!toIteract || viewLine(walker))) {
			if (charParams[walker][0] < charParams[selected][0]) {
				selected = walker; 
			}
		}
		
		if (walker != lastPointer) {
			walker = charParams[walker][9];
		}
		else
			searching = false;

	} while(searching);

		return selected;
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
	int walker = 0, inRangeCount = 0;
	if (lastSelectedEnemy != -1) {
		walker = lastSelectedEnemy;
	} else {
		walker = firstPointer;
	}
	int runner = walker;
	do {
		if (runner != 0 && ((inRange && isInRange(0, runner, actualRange)) || !inRange)) {
			inRangeCount++;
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

	if (inRangeCount == 0) {  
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

private int getEnemyTypeFromLevel(boolean onWater, boolean anyTerrain) {
	int cand = 0;
	int walk = 0;
	boolean found = false;
	for (int i = 0; i < 32; i++) {
		if (getEnemyParam(oEnemyData, 2, i) <= game_vars[13]
		&& (anyTerrain
		|| ((getEnemyParam(oEnemyData, 11, i) == 7) && onWater
			|| (getEnemyParam(oEnemyData, 11, i) != 7) && !onWater))) {
			cand++;
		}
	}
	int which_cand = Math.abs(random.nextInt()) % cand;
	walk = -1;
	do {
		walk++;
		if (getEnemyParam(oEnemyData, 2, walk) <= game_vars[13] &&
		(anyTerrain ||
			((getEnemyParam(oEnemyData, 11, walk) == 7) && onWater ||
			(getEnemyParam(oEnemyData, 11, walk) != 7) && !onWater) ) ) {
			which_cand--;
			found = true;
		} 
	} while (which_cand >= 0 || !found);
	return walk;
}

private boolean insertEnemy() {
	boolean inserted = false;
	if (firstEmptyPointer == -1) {
		return inserted;
	}
	int type = getEnemyTypeFromLevel(false, true);
	int spriteType = getEnemyParam(oEnemyData, 11, type);
	int pos_x = charParams[0][0];
	int pos_y = charParams[0][1];
	int rand_x, rand_y;
	int retrys = 0;
	do {
		rand_x = pos_x + random.nextInt() % 480;
		rand_y = pos_y + random.nextInt() % (actScreenHeight * 2);
		
		if (rand_x > 0 && rand_y > 0 && rand_x < (levelWidth - 16) && rand_y < (levelHeight - MCSIZEY)
		&& (rand_x < pos_x - 120 || rand_x > pos_x + 120) //outside the visible area
		&& (rand_y < pos_y + yOffset - (actScreenHeight / 2) || rand_y > pos_y + yOffset + (actScreenHeight / 2))	
		&& freePlaceForSprite(spriteType, rand_x, rand_y)) {
			lastCharIndex = initChar(spriteType, lastCharIndex, rand_x, rand_y, 3, 1, type, 0, 0, true);
			inserted = true;
		}
		retrys++;
		if ((retrys >= 5)) {
			break;
		}
	} while (!inserted);
	return inserted;
}

private void removeDistancedEnemys() {
	int walker = firstPointer;
	int j = -1, k= -1; 
	int pos_x = charParams[0][0];
	int pos_y = charParams[0][1];
	while (walker != -1) {
		int sprite_type = charParams[walker][5];
		if (sprite_type < 13 && sprite_type > 0) {
			if (random.nextInt() % 10 > 5) {
				if (j == -1) {
					j = walker;
				} else {
					k = walker;
					break;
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
	int trapSprite = charParams[trapIndex][5];
	handleChar(0, 0, -1, 0);
	int tileX = (charParams[trapIndex][0] + 8) >> 4;
	int tileY = (charParams[trapIndex][1] + 8)  >> 4;
	levelMap[tileY][tileX] = -110;
	oldXPosInLevel = -10; //force level refresh
	if (trapSprite == 19) { //special trap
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
	boolean trapHit = true;
	String ms = "You\'ve walked into ";
	String effectMsg = "";
	int loss = 0;
	int astral_loss = 0;
	if (trapType < 5) {
		trapHit = (dice(100) > game_vars[4]) ? true : false;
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
		effectMsg = " and the magic wind blows out the light";
		lightDuration = 0;
		break;
		case 6:
		ms += "a gas trap ";
		if (game_vars[10] < 8) {
			game_vars[10]++;
			poisonCount = 60 * 10;
		}
		effectMsg = " and have been poisoned";
		break;
		case 7:
		ms += "an Astral trap ";
		astral_loss = dice(19) + 1;
		break;
	}
	if (trapHit) {
		if (loss != 0) {
			effectMsg = " and have lost " + loss + " vitality points.";
			game_vars[8] -= loss;
			if (game_vars[8] <= 0) {
				handleChar(0, 5, 0, 0);
				afterAnimTrigger = 5;
				nextSubState = 3;
				prepareTextBox(ms + effectMsg);
				return;
			}
		} else {
			if (astral_loss > 0) {
				effectMsg = " and have lost " + astral_loss + " astral points.";
				game_vars[9] -= astral_loss;
				if (game_vars[9] < 0) {
					game_vars[9] = 0;
				}
			} else {
				effectMsg += ".";
			}
		}
	} else {
		ms += "and evaded it.";
	}
	initTextBox(ms + effectMsg);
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
	int this_dst, nearestDst = 0;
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
					nearestDst = this_dst;
				} else if (this_dst < nearestDst) {
					nearest_trap = walker;
					nearestDst = this_dst;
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
				int tileX = (charParams[walker][0] + 8) >> 4;
				int tileY = (charParams[walker][1] + 8) >> 4;
				levelMap[tileY][tileX] = -110;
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

	private Object[] readObjectsDef(String filename, int colCount, int descriptionCol)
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
					if (j == descriptionCol)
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
			if (i == descriptionCol)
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
		byte[] minLevels = null;
		short[] HPs = null;
		byte[] experience = null;
		byte[] maxEnergy = null;
		byte[] range = null;
		byte[] nxtAtcT = null;
		byte[] drop1 = null;
		byte[] drop2 = null;
		byte[] flags = null;
		byte[] spriteTypes = null;
		short[] gold = null;
		try
		{

			DataInputStream contentStream = new DataInputStream(this.getClass().getResourceAsStream("/enemys.def"));
			short entryCount = contentStream.readShort();
			entrynames = new String[entryCount];
			ATKs = new byte[entryCount];
			minLevels = new byte[entryCount];
			HPs = new short[entryCount];
			experience = new byte[entryCount];
			maxEnergy = new byte[entryCount];
			range = new byte[entryCount];
			nxtAtcT = new byte[entryCount];
			drop1 = new byte[entryCount];
			drop2 = new byte[entryCount];
			flags = new byte[entryCount];
			spriteTypes = new byte[entryCount];
			gold = new short[entryCount];
			for (int i = 0; i < entryCount; i++)
			{
				entrynames[i] = contentStream.readUTF();
				ATKs[i] = contentStream.readByte();
				minLevels[i] = contentStream.readByte();
				HPs[i] = contentStream.readShort();
				experience[i] = contentStream.readByte();
				maxEnergy[i] = contentStream.readByte();
				range[i] = contentStream.readByte();
				nxtAtcT[i] = contentStream.readByte();
				drop1[i] = contentStream.readByte();
				drop2[i] = contentStream.readByte();
				flags[i] = contentStream.readByte();
				spriteTypes[i] = contentStream.readByte();
				gold[i] = contentStream.readShort();
			}
			contentStream.close();
			contentStream = null;
		}

		catch (Exception e)
		{
		}
		ret[0] = entrynames;
		ret[1] = ATKs;
		ret[2] = minLevels;
		ret[3] = HPs;
		ret[4] = experience;
		ret[5] = maxEnergy;
		ret[6] = range;
		ret[7] = nxtAtcT;
		ret[8] = drop1;
		ret[9] = drop2;
		ret[10] = flags;
		ret[11] = spriteTypes;
		ret[12] = gold;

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
		return ((String[]) data[stringCol])[objId];
	}

	private int getObjectParam(Object[] data, int ParamCol, int objId)
	{
		return ((byte[]) data[ParamCol])[objId] & 0xFF;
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
					lastGameState = GS_TITLE;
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
			gameState = 12;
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

	private boolean lostActualWeaponOrArmor(Object[] weaponList, int itemIndex)
	{
		byte varIndex = ((byte[]) weaponList[1])[itemIndex];
		if (varIndex >= 0)
		{
			return game_vars[varIndex] <= 0;
		}
		return false;
	}

	private void initWeaponOrArmorChoiceBox(Object[] weaponList, int attributeVar, String errorMessage)
	{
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
				if (((byte[]) weaponList[2])[index] > game_vars[attributeVar])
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

    private void initMagicChoiceBox(){
		int StringAnz = ((String[])oMagic[0]).length;
		int noPossibleMagic = 0;

        for (int a=0; a<StringAnz; a++){
            byte magicVar = (((byte[])oMagic[1])[a]);
            if (game_vars[magicVar] > 0){
				noPossibleMagic++;
            }
        }
        if (noPossibleMagic == 0){
            actualChoiceBox = null;
            gameState = 10;
            showChoiceBox = true;
            return;
        }
        initInventoryChoice(noPossibleMagic);

        int invPos = 0;
        for (int a=0; a<StringAnz; a++){
            boolean spellDoable = true;
            byte magicVar = (((byte[])oMagic[1])[a]);
            if (game_vars[magicVar] > 0){
                int astralCost = getAstralcostsForSpell(magicVar,a);
                byte addastralcost = (((byte[])oMagic[3])[a]);
                if (addastralcost != -1) astralCost += game_vars[addastralcost];

                if (astralCost > game_vars[9]){
                    spellDoable = false;
                    inventoryDescription[invPos] = "You don't have enough astral points to cast this spell!";
                }
                inventoryValues[invPos] = astralCost;

                if (spellDoable){
					byte spellherbes = (((byte[])oMagic[4])[a]);
					for (int j=0; j<8; j++){
						if ((spellherbes & 1<<j) != 0)
                        {
							if (game_vars[herbes[j]] <= 0){
								spellDoable = false;
							}
						}
					}
                    if (!spellDoable) inventoryDescription[invPos] = "You don't have all the ingredients!";
                }
                actualChoiceBox[invPos]= getObjectName(oMagic, a);
                actualChoiceBoxGreyout[invPos] = !spellDoable;
                if (spellDoable) inventoryDescription[invPos] = getStringFromObject(oMagic, a, 5);
                invPos++;
            }
        }
		gameState = 10;
	}
    private boolean lostInDarkness(){
        if (actualMap == 13) return false;
        if (!isDungeonMap) return false;
        if (lightDuration != 0) return false;
        if (spellIsPossible(26)) return false;
		if ((game_vars[89] <= 0) && (game_vars[57] <= 0))
        {
			if (game_vars[61] > 0) return false; // die Flügel können noch aus der Höhle führen
			prepareTextBox("Your last source of light has been used up. Good spirits carried you out of the cave.");
			if (( actualMap >= 6) && (actualMap <= 9) )
            {
            	actualMap = 6;
            	warpToMap(6, true);
            } else if ((actualMap == 10) || (actualMap == 11))
            {
            	actualMap = 10;
            	warpToMap(5, true);
            }
		    return true;
        }
	    return false;
    }

    private boolean spellIsPossible(int magicVar){
        if (game_vars[magicVar] == 0) return false;
		int StringAnz = ((String[])oMagic[0]).length;
        for (int a=0; a<StringAnz; a++){
            byte magicVarT = (((byte[])oMagic[1])[a]);
            if (magicVarT == magicVar){
                int astralCost = getAstralcostsForSpell(magicVarT, a);
                byte addastralcost = (((byte[])oMagic[3])[a]);
                if (addastralcost != -1) astralCost += game_vars[addastralcost];
                if (astralCost > game_vars[9]){
                    return false;
                }
				byte spellherbes = (((byte[])oMagic[4])[a]);
				for (int j=0; j<8; j++){
					if ((spellherbes & 1<<j) != 0){
						if (game_vars[herbes[j]] <= 0){
                            return false;
                        }
					}
				}
            }
        }
        return true;
    }
    private int getAstralcostsForSpell(int spellvar, int magicIndex){
        if (spellvar == 30){
            // Kosten richten sich nach der fehlenden Vitalität
			int vitality = getMaxVitality() - game_vars[8];
            if (vitality >= 100) return 15;
			int out = vitality / 10;
			if (vitality % 10 > 0) out++;
			return out + 5;
        }else {
			return ((byte[])oMagic[2])[magicIndex];
        }
    }
    private int preselectCharForMagic(boolean inRange){
		int magicIndex = mapSelectedInventoryToIndex(oMagic, actualChoiceBox[actualChoice]);
        switch (getObjectParam(oMagic, 1, magicIndex)){
            case 26: return 0;
            case 28: return 0;
			case 29: return 0;
			case 30: return 0;
			case 31: return selectFirstEnemyInList(inRange, true);
			case 32: return selectFirstEnemyInList(inRange, true);
			default: return -1;
		}
    }
    private void damageEnemyByMagic(int dmg){
        charParams[selectedEnemy][13] -= dmg;
		afterAnimTrigger = 10;
    }
	private void actMagic(int spellVar, int magicIndex){
		int particleColor = -1;
        boolean defective = false;
		int astralCost = getAstralcostsForSpell(spellVar, magicIndex);

		switch (spellVar){
			case 26:

                lightDuration = -1;

                subState = 0;
				particleColor = 12;
				break;
			case 28:
				game_vars[10] = 0;
                subState = 0;
				particleColor = 4;
				break;
			case 29:
				if (actualMap == 13){
					shieldRoundsLeft = 12;
					particleColor = 28;
                    subState = 0;
				}else {
                    defective = true;
                }
				break;
			case 30:
				int diff = getMaxVitality() - game_vars[8];
				if (diff < 100){
					game_vars[8] = getMaxVitality();
				}else {
                    game_vars[8] += 100;
                }
                subState = 0;
				particleColor = 8;
				break;
			case 31:
				if (actualMap == 13){
					damageEnemyByMagic(5 + (game_vars[2]/5));
                    subState = 0;
                    particleColor = 16;
				}else {
                    defective = true;
                }
				break;
			case 32:
				if (actualMap == 13){
					charParams[selectedEnemy][15] += 2;
                    subState = 0;
					particleColor = 20;
                    String enemyName = getObjectName(oEnemyData, charParams[selectedEnemy][12]);
                    initTextBox(enemyName + " was poisoned.");
                    nextSubState = 9;
				}else {
                    defective = true;
                }
				break;
		}

        if (defective){
            initTextBox("The selected spell can't be cast here.");
            gameState = nextGameState;
            subState = nextSubState;
            nextGameState = -1;
            return;
        }
		if (actualMap != 13){
			selectedEnemy = 0;
			gameState = nextGameState;
			nextGameState = -1;
		}
        if (particleColor != -1){
			subHerbesForMagic(magicIndex);

			game_vars[9] -= astralCost;

			initParticles(charParams[selectedEnemy][0] + (spriteWidth[charParams[selectedEnemy][5]] >> 1) -  xScroll, charParams[selectedEnemy][1] + (charParams[selectedEnemy][11] >> 1) - yScroll + yOffset, particleColor, 1, 36);
            if ((afterAnimTrigger == 0) && (spellVar != 32))
            {
                if (actualMap == 13) afterAnimTrigger = 8;
            }
        }
    }
	private void subHerbesForMagic(int magicIndex){
		byte spellherbes = (((byte[])oMagic[4])[magicIndex]);
		for (int j=0; j<8; j++){
			if ((spellherbes & 1<<j) != 0){
				game_vars[herbes[j]]--;
			}
		}
	}
	private boolean useInventory(int itemVar){
		String msg = "This item can't be used here.";
		switch (itemVar){

			case 22:
				if (nextGameState == 2){
					subState = 22;
				}else {
                    msg = "Your current position is " + (((charParams[0][0]+8)>>4)) + " - " + ((charParams[0][1]+24)>>4) + ".";
                }
				break;
			case 33:	subState = 22;	break;
			case 34:    subState = 22;  break;
			case 35:
				{
					int healing = Math.abs(random.nextInt()%50) + 50;
					int amax = getMaxVitality();
					game_vars[8] += healing;
					if (game_vars[8] > amax) game_vars[8] = amax;
				}
				game_vars[35]--;
				msg = "New vitality flows through your body.";
				break;
			case 36:	subState = 22;	break;
			case 43:
				if (nextGameState == 2){
					msg = "You sing a cheerful tune for your enemies, but they are not impressed.";
				}else if (nextGameState == 1){
					msg = "You sing a cheerful tune.";
				}
				break;
			case 45:	subState = 22;	break;
			case 47:    subState = 22;  break;
			case 50:
				if (actualMap != 0)
				{
					subState = 22;
					break;
				}
				if (actualVehicle == VEHICLE_WALK) {

					initHorse();
					actualVehicle = 1;
					return false;
                }else {
                    msg = "You are already mounted on the horse";
                }
				break;
			case 51:    subState = 22;  break;
			case 54:
				if (nextGameState == 2){
					subState = 22;
				}else {
					if (actualMap == 0){
						if (actualVehicle != 2)
                        {
                            int ship = findShip();
							if (isInRange(0, ship, 8))
                            {
								initShip(false,false);
								actualVehicle = 2;
								return false;
							}else {
                                msg = "The ship is nowhere to be seen";
                            }
						}else {
                            msg = "You are already on board the ship";
                        }
					}
				}
				break;
			case 55:	subState = 22;	break;
			case 56:	subState = 22;	break;
			case 57:
				if (nextGameState == 2){
					subState = 22;
				}else{
					lightDuration = -1;
					msg = "You activate the magic lamp.";
				}
				break;
			case 59:
			case 60:
                if (nextGameState == 2){
					subState = 22;
				}else{
					int solution = solveTrap(-1);
					if (solution == 0){
						msg = "There are no traps nearby.";
						subState = 22;
					}else if (solution == 4){
						msg = "You don't have the ability to disarm traps.";
						subState = 22;
					}else if (solution == 3){
						msg = "You have no trap set.";
						subState = 22;
					}else if (solution == 1){
						return true;
					} else {
						return false;
					}
				}
				break;

			case 61:
				if ((nextGameState == 2) || (!isDungeonMap))
                {
                    subState = 22;
				}else {
                    if (( actualMap >= 6) && (actualMap <= 9) )
                    {
                        actualMap = 6;
                        warpToMap(6, true);
                    } else if ((actualMap == 10) || (actualMap == 11))
                    {
                        actualMap = 10;
                        warpToMap(5, true);
                    }

                    game_vars[61]--;
                    msg = "The wings carried you out of the cave.";
				}
				break;
			case 62:
				{
					int amax = getMaxAstralEnergy();
					game_vars[9] += 15;
					if (game_vars[9] > amax) game_vars[9] = amax;
				}
				game_vars[62]--;
				msg = "New energy boosts your spirit.";
				break;
			case 63:
				if (nextGameState == 2){
					activatePotion(1);
					game_vars[63]--;
					msg = "You feel that the world around you is slowing down...";
				}else {
					subState = 22;
				}
				break;
			case 64:	subState = 22;	break;
			case 65:	subState = 22;	break;
			case 66:	subState = 22;	break;
			case 67:	subState = 22;	break;
			case 68:	subState = 22;	break;
			case 89:
				if (nextGameState == 1){
					lightDuration = 16800;
					msg = "You light a torch.";
					game_vars[89]--;
				}else {
                    subState = 22;
                }
				break;
			case 90:
				if (nextGameState == 2){
					activatePotion(2);
					game_vars[90]--;
					msg = "A feeling of strength flows through your body...";
				}else{
					subState = 22;
				}
				break;
			case 91:
				if (nextGameState == 2){
					activatePotion(4);
					game_vars[91]--;
					msg = "You feel less vulnerable...";
				}else {
					subState = 22;
				}
				break;
			case 92:
				game_vars[10] = 0;
				game_vars[92]--;
				msg = "You feel the poison leaving your body...";
				break;
		}
		initTextBox(msg);

		return false;
	}

    private void activatePotion(int potion){
        currentPotion |= potion;
        switch (potion) {
			case 1:	potionDuration[0] = 4; speedRounds = -1; break;
			case 2:	potionDuration[1] = 7; break;
			case 4: potionDuration[2] = 7; break;
		}
    }
    private void resetAllPotions(){
        for (int a=0; a<3; a++){
            potionDuration[a] = 0;
        }
		currentPotion = 0;
    }

    private void consumePotions(){
		for (int i=0; i<3; i++){
			if ((currentPotion & 1<<i) != 0){
                potionDuration[i]--;
                if (potionDuration[i] <= 0){
                    currentPotion -= 1<<i;
                }
			}
		}
    }
    private boolean isPotionActive(int pot){
        if ((currentPotion & pot) == 0) return false;
        for (int i=0; i<3; i++){
            if (((1<<i) & pot) != pot) continue;
            if (potionDuration[i] > 0) return true;
        }
        return false;
    }

    private int getInventorySize(Object[] liste, int length){
		int out = 0;
		for (int i=0; i<length; i++){
			byte varIndex = ((byte[])liste[1])[i];
            if ((varIndex == -1) || (game_vars[varIndex] > 0)) out++;
		}
		return out;
	}
    private void initInventoryChoice(int size){
		if (size==0){
            actualChoiceBox = null;
            showChoiceBox = true;
            return;
		}
        actualChoiceBox = new String[size];
        actualChoiceBoxGreyout = new boolean[size];
        inventoryValues = new int[size];
        inventoryDescription = new String[size];

        actualChoice = 0;
        showChoiceBox = true;
    }

	private int getEnemyParam(Object[] config, int param, int i){
		int out = 0;
		try {
			switch(param){
				case 1: out = ((byte[])config[1])[i] & 0x0F; break;
				case 2: out = ((byte[])config[2])[i]; break;
				case 3: out = ((short[])config[3])[i]; break;
				case 4: out = ((byte[])config[4])[i]; break;
				case 5: out = ((byte[])config[5])[i]; break;
				case 6: out = ((byte[])config[6])[i]; break;
				case 7: out = ((byte[])config[7])[i]; break;
				case 8: out = ((byte[])config[8])[i]; break;
				case 9: out = ((byte[])config[9])[i]; break;
                case 11: out = ((byte[])config[11])[i]; break;
				case 12: out = ((short[])config[12])[i]; break;
				case 13: out = (((byte[])config[1])[i] >>4) & 0x0F; break;
				case 14: out = ( ((byte[])config[10])[i]     ) &1; break;
				case 15: out = ((((byte[])config[10])[i] >>1)) &1; break;
				case 16: out = ((((byte[])config[10])[i] >>2)) &1; break;
				case 17: out = ((((byte[])config[10])[i] >>3)) &1; break;
			}
		}catch (Exception ex){
		}
		return out;
	}

    private void calcParams(){
		if (Math.abs(random.nextInt()) % 2 == 0){
			game_vars[5] += 5;
		}else {
			game_vars[6] += 5;
		}
        int attrChoice =  Math.abs(random.nextInt()) % 4;
		game_vars[mapCharAttributes(attrChoice)] = 10;

		while (pointsLeft > 0){
			attrChoice =  Math.abs(random.nextInt()) % 4;
			if (game_vars[mapCharAttributes(attrChoice)] < 50){
				game_vars[mapCharAttributes(attrChoice)]++;
				pointsLeft--;
			}
		}

		game_vars[5] += (game_vars[3] / 2);
		game_vars[6] += (game_vars[4] / 2);
    }
    private int mapCharAttributes(int i){
		int out = 0;

		if ((gameState == 18) && (actualChoiceBox.length == 2)){
			switch(i){
				case 0: out = 5; break;
				case 1: out = 6; break;
			}
		}else {
			switch(i)
            {
				case 0: out = 2; break;
				case 1: out = 27; break;
				case 2: out = 4; break;
				case 3: out = 3; break;
			}
		}
		return out;
	}

    private Image getBlackTile(){
		Image ret = Image.createImage(16,16);
		Graphics g = ret.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0,0,16,16);
		return ret;
	}

	// The walk map (.dts): one 4-bit value per tile id of the tileset, two to a byte (high half first),
	// read as walkMap[tile] with tile = levelMap's byte & 0xFF:
	// 0 = ground: walkers pass; 1 = wall: blocks everyone and the line of sight;
	// 2 = water: the ship and swimmers (sprite type 7) pass; 3 = bridge: walkers pass over it, the ship and
	// swimmers under it (on the overland it is drawn over the sprites). Flyers (type 11, outside dungeons) pass all but walls.
	// Outside the map (getTile -1) counts as wall.
	private void loadWalkMap(String datapath){
		try {
			// erster Durchlauf: nur die Dateigröße ermitteln
			InputStream fin = getClass().getResourceAsStream(datapath);
			byte[] walkmap_c = new byte[1024];
			int i =0;
			for (;;){

				int c = fin.read(walkmap_c);
				if (c > -1) i+=c;
				if (c==-1) break;
			}
			fin.close();
			fin = getClass().getResourceAsStream(datapath);

			// jedes Byte enthält zwei 4-Bit-Einträge
			walkMap = new byte[i*2];
			i =0;
			for (;;){
				int j = fin.read();
				if (j == -1) break;
				walkMap[i++] = (byte)(j>>4);
				walkMap[i++] = (byte)(j&15);
				j = 0;
			}
			fin.close();
		}catch (Exception ex){}
	}

	// the tile id at tile column tx, row ty; -1 outside the map
	private int getTile(int tx, int ty){
		if (tx < 0 || ty < 0 || tx >= levelXTiles || ty >= levelYTiles)
			return -1;
		return levelMap[ty][tx] & 0xFF;
	}

	// fight map: outside the arena (tiles 5..14 both ways, see isOutsideFightBorder) the dither tile 255
	// of fight.png is drawn over the normal tile; -1 inside
	private int getDitherTile(int tx, int ty){
		if (tx < 5 || tx > 14 || ty < 5 || ty > 14)
			return 255;
		return -1;
	}

	private boolean isWaterTile(int tile){
		return tile != -1 && walkMap[tile] == 2;
	}

	// overSprites: only where the bridge is drawn over the sprites that pass under it (the overland: bridgeTiles set)
	private boolean isBridgeTile(int tile, boolean overSprites){
		if (tile == -1 || (overSprites && bridgeTiles == null))
			return false;
		return walkMap[tile] == 3;
	}

	/**
	 * Can character ch move step pixels in dir (0 down, 1 up, 2 right, 3 left)? Its feet are tested: its width
	 * and its lowest 16 rows (all rows of a smaller sprite), against walkers' tiles or, with water, the ship's and swimmers'.
	 * @return 0 free; 1 only the first leading corner (left or top) blocked, 2 only the second (right or bottom):
	 * the hero then slides sideways (getTempDir), so 1 and 2 come only when that side step is free; 3 blocked
	 */
	private int checkFreeWay(int ch, int step, int dir, boolean water){
		int h = charParams[ch][11] < 16 ? charParams[ch][11] : 16;
		int x1 = charParams[ch][0];
		int y1 = charParams[ch][1] + charParams[ch][11] - h;
		int x2 = x1 + spriteWidth[charParams[ch][5]] - 1;
		int y2 = y1 + h - 1;
		int result = 0;
		for (int pass = 0; pass < 2; pass++) {
			// pass 0: the move itself; pass 1: the side step of a half-blocked move
			int d = (pass == 0) ? dir : getTempDir(dir, result);
			if (d == -1)
				break;
			// the row or column the feet step into, from (ax, ay) to (bx, by)
			int ax = x1, ay = y1, bx = x2, by = y2;
			switch (d) {
				case 0: ay = by = y2 + step; break;
				case 1: ay = by = y1 - step; break;
				case 2: ax = bx = x2 + step; break;
				case 3: ax = bx = x1 - step; break;
			}
			// test its ends and every 16 pixels between them
			int blocked = 0;
			for (int i = 0; ; i += 16) {
				int px = (ax == bx) ? ax : Math.min(ax + i, bx);
				int py = (ay == by) ? ay : Math.min(ay + i, by);
				boolean last = (px == bx && py == by);
				int tile = getTile(px >> 4, py >> 4);
				boolean free = water ? (isWaterTile(tile) || isBridgeTile(tile, false))
						: (tile != -1 && (walkMap[tile] == 0 || isBridgeTile(tile, false)));
				if (!free)
					blocked |= (i == 0) ? 1 : (last ? 2 : 3);
				if (last)
					break;
			}
			if (pass == 0)
				result = blocked;
			else if (blocked != 0)
				result = 3;
		}
		return result;
	}

	// the side step for a half-blocked move (checkFreeWay 1 or 2): away from the blocked corner; -1 for none
	private int getTempDir(int dir, int freeWay){
		if (freeWay != 1 && freeWay != 2)
			return -1;
		if (dir == 0 || dir == 1)
			return (freeWay == 1) ? 2 : 3;
		return (freeWay == 1) ? 0 : 1;
	}

	/**
	 * kind >= 0: may a sprite of that type stand with its top left corner at x, y (0 = the hero on foot)? Its feet,
	 * 16 wide and its lowest 16 rows, must lie on tiles it can enter: type 7 swims, type 11 flies (walks in dungeons),
	 * the others walk. kind -1 (walker), -2 (swimmer), -3 (flyer): the 16x16 cell at x, y.
	 */
	private boolean freePlaceForSprite(int kind, int x, int y){
		if (kind >= 0) {
			if (spriteHeight[kind] > 16)
				y += spriteHeight[kind] - 16;
			if (kind == 7)
				kind = -2;
			else if (kind == 11 && !isDungeonMap)
				kind = -3;
			else
				kind = -1;
		}
		for (int i = 0; i < 4; i++) {
			int tile = getTile((x + (i & 1) * 15) >> 4, (y + (i >> 1) * 15) >> 4);
			if (tile == -1 || walkMap[tile] == 1)
				return false;
			if (kind == -1 && walkMap[tile] != 0 && !isBridgeTile(tile, false))
				return false;
			if (kind == -2 && !isWaterTile(tile) && !isBridgeTile(tile, false))
				return false;
		}
		return true;
	}

	// line of sight from the hero's feet to ch's: no wall tile (nor the map's edge) on the line between them
	private boolean viewLine(int ch){
		int x1 = charParams[0][0] + (spriteWidth[charParams[0][5]] >> 1);
		int y1 = charParams[0][1] + charParams[0][11] - 8;
		int x2 = charParams[ch][0] + (spriteWidth[charParams[ch][5]] >> 1);
		int y2 = charParams[ch][1] + charParams[ch][11] - 8;
		// a look every 4 pixels
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) >> 2;
		for (int i = 1; i < steps; i++) {
			int tile = getTile((x1 + (x2 - x1) * i / steps) >> 4, (y1 + (y2 - y1) * i / steps) >> 4);
			if (tile == -1 || walkMap[tile] == 1)
				return false;
		}
		return true;
	}

	/**
	 * The fight.blm range for a fight against character enemy, the hero's feet at pixel x, y (see loadFightMap):
	 * 8 in the dungeons (maps 6-11); 2 (levels with water places) for a swimmer (type 7) or the hero on water;
	 * else the enemy's terrain, enemys.def param 1 (1..7), 1 when out of range.
	 */
	private int getFightMapType(int enemy, int x, int y){
		if (actualMap >= 6 && actualMap <= 11)
			return 8;
		if (charParams[enemy][5] == 7 || isWaterTile(getTile(x >> 4, (y - 8) >> 4)))
			return 2;
		int type = getEnemyParam(oEnemyData, 1, charParams[enemy][12]);
		if (type < 1 || type > 7)
			return 1;
		return type;
	}

    private Image loadImage(String path){
		Image bg = null;

		try {
			bg = Image.createImage(path);
		}catch (Exception ex){
			showAlert("Error loading " + path);
		}
		return bg;
	}

	private byte[][] loadFont(String path){
		byte[][] font = null;
		InputStream fin = null;
		DataInputStream fin2 = null;
		try {
			fin = getClass().getResourceAsStream(path);
			fin2 = new DataInputStream(fin);
		}catch (Exception ex){
			showAlert("Fehler beim Öffnen von Fontdatei");
		}

		try {
			int strSizaData = fin2.readShort();
			strSizaData /= 3;
			font = new byte[strSizaData][3];

			for (int i =0; i< strSizaData; i++){
				for (int j=0; j<3; j++){
					font[i][j] = fin2.readByte();
				}
			}
			fin.close();
		}catch (Exception ex){
			showAlert("Fehler beim Lesen von FontDatei");

		}

		return font;
	}

    private Image loadFontImage(String path, int r, int g, int b){

        InputStream fin = null;
		DataInputStream fin2 = null;
		try {
			fin = getClass().getResourceAsStream(path);
			fin2 = new DataInputStream(fin);
			int strSizaData = fin2.readShort();
			for(long i=0; i<strSizaData; i += fin2.skip(strSizaData - i));
			
		}catch (Exception ex){
		}

		int gesamtSyzeOfData = 0;
		byte[] message = null;
		try {
			gesamtSyzeOfData = fin2.readInt();
			message = new byte[gesamtSyzeOfData];
			fin2.readFully(message);
			fin.close();
		}catch (Exception ex){}

		// PLTE-Chunk suchen, erste Palettenfarbe ersetzen und die Chunk-CRC neu berechnen
		int i = -1;
		boolean sucss = false;
		while (sucss == false && i < gesamtSyzeOfData - 4){
			i++;
			if (!((message[i] == 80) && (message[i+1] == 76) && (message[i+2] == 84) && (message[i+3] == 69))) continue;
			message[i+4] = (byte)r;
			message[i+5] = (byte)g;
			message[i+6] = (byte)b;
			sucss = true;
		}
		if (sucss){
			resetCRC32();
			long result = updateCRC32(message, i, 10);

			message[10+i  ] = (byte)((result>>24) & 0xFF);
			message[10+i+1] = (byte)((result>>16) & 0xFF);
			message[10+i+2] = (byte)((result>>8) & 0xFF);
			message[10+i+3] = (byte)(result & 0xFF);

		}
		Image fontImage = null;
		if (message != null) fontImage = Image.createImage(message, 0, gesamtSyzeOfData);
		return fontImage;
    }
private int adler32(byte[] buf, int off, int len) {
		final int BASE = 65521;
		int s1 = 1, s2 = 0;

		int k = 0;
		while (k < len) {
			s1 = (s1 + (buf[k+off] & 0xFF)) % BASE;
			s2 = (s2 + s1    ) % BASE;
			k += 1;
		}
		return (s2 << 16) + s1;
	}

	// CRC-32 as PNG chunks use it
	private void initCRC32() {
		crc_table = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}
			crc_table[n] = c;
		}
	}

	private void resetCRC32() {
		crc = 0xFFFFFFFF;
	}

	private long updateCRC32(byte[] buf, int off, int len) {
		for (int n = off; n < off + len; n++) {
			crc = crc_table[(crc ^ buf[n]) & 0xFF] ^ (crc >>> 8);
		}
		return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}

    private void drawPossiblyAnimatedTile(int tileID, int x, int y, Image tiles, Graphics g){
        int anitileid = tileID;
		if (actualMap == 0 && univAnimPhase == 0) anitileid = mapAnimTile(tileID);
		drawTile(anitileid, x, y, tiles, g);
    }

    private void drawDarkness(Graphics g){
        g.setColor(0x000000);
		g.setClip(0,0,240,320);
		g.fillRect(0,0,240,320);
	}

   private void drawTitlePic(Graphics g){
		if (titlePic == null) return;
        g.setClip(0,0,240,320);
		g.setColor(0x000000);
		g.fillRect(0,0,240,320);
        g.drawImage(titlePic, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }
  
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
          gameState = GS_TITLE;
        }
        break;
      default:
        break;
    }
  }

  private void fadeLogos(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(univCounter, univCounter, univCounter);
    g.fillRect(0, 0, 240, 320);
    switch (subState) {
      case 1:
      case 2:
        g.drawImage(logo1, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
      case 4:
        g.drawImage(logo2, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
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
   * @param g the graphics object
   */
	private void drawTile(int tile, int x, int y, Image spriteImage, Graphics g)
	{
    int srcX = ((tile & 0xf) << 4);
    int srcY = (tile & 0xfff0);
    int destX = (x << 4);
    int destY = (y << 4);
    
	g.setClip(destX, destY, 16, 16);

	if (tile == -1) {
		g.drawImage(blackTile,
				   destX,
				   destY,
				   Graphics.LEFT | Graphics.TOP);
		return;
	}
	
    g.drawImage(spriteImage,
                      destX - (srcX),
                      destY - (srcY),
                      Graphics.LEFT | Graphics.TOP);
	}
	
    private void drawTileOverSprites(int tile, int x, int y, Image spriteImage, Graphics g)
    {
    int srcX = ((tile & 0xf) << 4);
    int srcY = (tile & 0xfff0);

	g.setClip(x, y, 16, 16);

	if (tile == -1) {
		g.drawImage(blackTile,
						  x,
						  y,
						  Graphics.LEFT | Graphics.TOP);
		return;
	}
	
    g.drawImage(spriteImage,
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
        if (tileMatrix[x][y] == 0x94 && getAnimTileIndex(x, y) == -1) {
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
            i--; // the last entry has moved into this slot: it runs too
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
		  if ("132BiM06".equals(userName))
			game_vars[23] += 100;
	  }
	  else  if (keyCode == 42 && "132BiM06".equals(userName)) {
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
    } else if (gameState == GS_INIT_NEW_GAME) {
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
    } else if (gameState == GS_TITLE) { //title screen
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
		} else if (gameState == GS_INIT_INTRO) {
					if (keyCode == -7) {
							isMusicOn = false;
							gameState = GS_INT_MUSICPREF;
							subState = 1;
					}
					if (keyCode == -6) {
							isMusicOn = true;
							gameState = GS_INT_MUSICPREF;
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
  
  private void initMainMenu(int menuState) {
    lastGameState = gameState;
    if (gameState == 1) { //cut down control
      handleChar(0,0,-1,0);
    }
    
		if (menuState == 0x14) {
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
			} else if (menuState == 0x15) {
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
    gameState = menuState;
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

  private int getGameKey(int keyCode) {
    if (isSoftKey(keyCode)) {
      return 0;
    }
    return getGameAction(keyCode);
  }

  private void keyReleased_(int keyCode) {
    // the hero walks as long as his key is held
    if (gameState == 1 && keyCode == actualRunningCode) {
      handleChar(0, 0, -1, 0);
    }
  }

  private void keyPressedKeyboard(int keyCode) {
    // keys 0..39 in rows of ten, 40 = space, 41 = shift
    switch (getGameKey(keyCode)) {
      case LEFT:
        vKBIndex = (vKBIndex + 41) % 42;
        break;
      case RIGHT:
        vKBIndex = (vKBIndex + 1) % 42;
        break;
      case UP:
        if (vKBIndex >= 40) {
          vKBIndex = vKBIndex == 40 ? 30 : 38;
        } else if (vKBIndex >= 10) {
          vKBIndex -= 10;
        }
        break;
      case DOWN:
        if (vKBIndex < 30) {
          vKBIndex += 10;
        } else if (vKBIndex < 40) {
          vKBIndex = vKBIndex % 10 < 8 ? 40 : 41;
        }
        break;
      case FIRE:
        if (vKBIndex == 41) {
          vKeyboardCase ^= 1;
        } else if (inputWord.length() < vKBMaxLen) {
          inputWord += vKBIndex == 40 ? ' ' : virtualKB[vKeyboardCase].charAt(vKBIndex);
        }
        break;
      default:
        if (keyCode == -6 && inputWord.length() > 0) {
          inputWord = inputWord.substring(0, inputWord.length() - 1);
        } else if (keyCode == -7 && inputWord.length() > 0) {
          finishOk = true;
        }
    }
  }

  private void keyPressedChoiceBox(int keyCode) {
    int gameKey = getGameKey(keyCode);
    // the creation screens and the talk show their select label on the right soft key
    int selectKey = (gameState == GS_INIT_NEW_GAME || gameState == 7 || gameState == 9) ? -7 : -6;

    if (gameState == 9 && !showChoiceBox) {
      if (gameKey == FIRE || keyCode == -7) {
        if (nextPageIndex > 0) {
          actualPageOffset = nextPageIndex;
        } else {
          finishOk = true;
        }
      }
      return;
    }
    if (gameKey == UP || gameKey == DOWN) {
      if (actualChoiceBox != null) {
        int len = actualChoiceBox.length;
        actualChoice = (actualChoice + (gameKey == UP ? len - 1 : 1)) % len;
      }
    } else if ((gameKey == LEFT || gameKey == RIGHT) && (gameState == 12 || gameState == 13)) {
      // the Weapon and Armor tabs of the equipment
      if (gameState == 12) {
        initArmorChoiceBox();
      } else {
        initWeaponsChoiceBox();
      }
    } else if (gameKey == FIRE || keyCode == selectKey) {
      if (actualChoiceBox != null
          && (actualChoiceBoxGreyout == null || !actualChoiceBoxGreyout[actualChoice])) {
        finishOk = true;
      }
    } else if (keyCode == -7) { // back
      if (gameState >= 19) {
        gameState = lastGameState;
        lastGameState = -1;
      } else if (gameState >= 10 && gameState <= 14) {
        gameState = nextGameState;
        nextGameState = -1;
        if (gameState == 2) {
          subState = 13;
        }
      }
    }
  }

  private void keyPressedChoiceBars(int keyCode) {
    int attr = mapCharAttributes(actualChoice);
    // in training no bar goes below the value it had before
    int floor = gameState == 18 ? inventoryValues[actualChoice] : 0;

    switch (getGameKey(keyCode)) {
      case UP:
        actualChoice = (actualChoice + actualChoiceBox.length - 1) % actualChoiceBox.length;
        break;
      case DOWN:
        actualChoice = (actualChoice + 1) % actualChoiceBox.length;
        break;
      case RIGHT:
        if (pointsLeft > 0) {
          game_vars[attr]++;
          pointsLeft--;
        }
        break;
      case LEFT:
        if (game_vars[attr] > floor) {
          game_vars[attr]--;
          pointsLeft++;
        }
        break;
      case FIRE:
        keyCode = -7;
      default:
        if (keyCode == -7 && (pointsLeft == 0 || gameState == 18)) {
          finishOk = true;
        }
    }
  }


	/**
	 *Draws the status icon iconIndex (12x12) from charImages[7]
	 */
	private final void drawStatusIcon(int iconIndex, int xPos, int yPos,
			Graphics g) {
		g.setClip(xPos, yPos, 12, 12);
		g.drawImage(charImages[7], xPos - iconIndex * 12, yPos,
				0x14 /* LEFT | TOP */);
	}

	/**
	 * Draws a row of status icons: poison, the three potions, shield, doped
	 */
	private void drawStatusIcons(int ch, int xPos, int yPos, Graphics g) {
		if (ch == 0) {
			if (game_vars[10] > 0) {
				drawStatusIcon(0, xPos, yPos, g);
				xPos += 12;
			}
			for (int i = 0; i < 3; i++) {
				if (isPotionActive(1 << i)) {
					drawStatusIcon(1 + i, xPos, yPos, g);
					xPos += 12;
				}
			}
			if (shieldRoundsLeft > 0) {
				drawStatusIcon(4, xPos, yPos, g);
				xPos += 12;
			}
			if (dopedRoundsLeft > 0) {
				drawStatusIcon(5, xPos, yPos, g);
			}
		} else if (charParams[ch][15] > 0) {
			drawStatusIcon(0, xPos, yPos, g);
		}
		g.setClip(0, 0, 240, 320);
	}


	/**
	 *Draws the object with sprite 'spriteIndex' at location (xPos,yPos)
	 */
	private final void drawSprite(int spriteIndex, int xPos, int yPos, Graphics g) {
		int imageIndex = charParams[spriteIndex][6];

		int actFrame = charParams[spriteIndex][3];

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
	 *Draws a square representing the character's range
	 *@param (int) the character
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
	 *Is the enemy in range of the character?
	 *@param (int) the character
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
		int boxX = x;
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
			char ch = text.charAt(i);

			// Line break
			if (ch == '\n') {
				yPos += 10;
				x = 0;
				lines++;
			} else {
				// Check whether the next word still fits into the line
				if (ch == ' ' && i < (length - 1)) {
					int j = i + 1;
					int xMin = 4;
					char nextCh = text.charAt(j);

					while (j < length && nextCh != ' ' && nextCh != '\n') {
						xMin += charIndex[nextCh][2];
						if (++j < length)
							nextCh = text.charAt(j);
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
					byte fontSpriteData[] = charIndex[ch];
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

    private void drawVirtualKeyboard(int x, int y, Image image, Image highlightImage, byte charIndexLatin[][], Graphics g) {
        int i = 0;
        int keyX = x;

        // background of a single key
        Image backgroundImage = Image.createImage(11, 15);
        Graphics imgGraphics = backgroundImage.getGraphics();
        imgGraphics.setColor(0x000000);
        imgGraphics.fillRect(0, 0, 11, 15);

        imgGraphics.setColor(0x787090);
        imgGraphics.drawRect(0, 0, 10, 14);

        int len = virtualKB[vKeyboardCase].length();
        String s = virtualKB[vKeyboardCase];
        for (; i < len; i++) {
            byte indices[] = charIndexLatin[s.charAt(i)];

            //center the keys, even those weighting more
            int keyOffset = (12 - indices[2]) >> 1;

            //draw the key background
            g.setClip(0, 0, 240, 320);
            g.drawImage(backgroundImage, keyX, y-3, Graphics.LEFT | Graphics.TOP);

            //the currently selected key
            if (i == vKBIndex) {
                //make background white
                g.setColor(0xffffff);
                g.fillRect(keyX+1, y-2, 9, 13);
                //draw inverse
                g.setClip(keyX+keyOffset, y, indices[2], 10);
                g.drawImage(highlightImage, keyX+keyOffset-indices[0], y-indices[1],
                                  Graphics.LEFT | Graphics.TOP);
            }
            else {
                g.setClip(keyX+keyOffset, y, indices[2], 10);
                g.drawImage(image, keyX+keyOffset-indices[0], y-indices[1],
                                   Graphics.LEFT | Graphics.TOP);
            }
            keyX += 12;
            // ten keys per row
            if (keyX >= x + 120) {
                keyX = x;
                y += 16;
            }
        }

        g.setClip(0, 0, 240, 320);
        if (i == vKBIndex) {
            g.setColor(0xffffff);
            g.fillRect(x, y-3, 95, 12);
            drawString("space", x+37, y-3, 0, highlightImage, charIndexLatin, g, true, 0, 0);
        }
        else {
            g.setColor(0x000000);
            g.fillRect(x, y-3, 95, 12);
            drawString("space", x+37, y-3, 0, image, charIndexLatin, g, true, 0, 0);
        }
        i++;
        if (i == vKBIndex) {
            g.setColor(0xffffff);
            g.fillRect(x+96, y-3, 22, 12);
            drawString("shift", x+99, y-2, 0, highlightImage, charIndexLatin, g, true, 0, 0);
        }
        else {
            g.setColor(0x000000);
            g.fillRect(x+96, y-3, 22, 12);
            drawString("shift", x+99, y-2, 0, image, charIndexLatin, g, true, 0, 0);
        }
        g.setColor(0x787090);
        g.drawRect(x, y-3, 94, 11);
        g.drawRect(x+96, y-3, 22, 11);
    }

    private void setLoadingPercent(int progress) {
        loadingPercent = progress;
        this.repaint();
        this.serviceRepaints();
    }

    private void drawProgressBar(Graphics g) {
        int barWidth, barHeight, x, y;
        barWidth = 160;
        barHeight = 16;
        x = (240-barWidth) / 2;
        y = (320-barHeight) / 2;

        g.setClip(0,0,240,320);
        g.setColor(0x000000);
        g.fillRect(x, y , barWidth, barHeight);
        g.setColor(0xffffff);
        g.drawRect(x, y , barWidth, barHeight);

        // set these numbers according to loading progress
        g.fillRect(x+2, y+2, (barWidth-4) * loadingPercent / 100, barHeight-3);
        drawLabel("LOADING", 240 / 2, 153, 1, g);
    }

    private void drawHeroStatus(Graphics g) {
        int x,y,width,height;
        String s, heroName;

        heroName = userName;
        if (userName.equals("000Demo00"))
            heroName = "Demo";

        x=0;
        y=30;
        width=240; height = 274;

        //background
        drawFramedBox(x,y,width,height, 0, g);

        drawString(heroName, 10, y+5, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        int levelLabelWidth = drawString("Level ", 120, y+5, 0, fontSmall[1], charIndexFontSmall, g, true, 0,0);
        drawNumber(game_vars[13],120+levelLabelWidth,y+5, fontSmall[1], charIndexFontSmall, 0, true, g);

        g.setColor(0xffffff);
        g.setClip(0,0,240, 320);
        g.drawLine(x+5, y+15, x + width-5, y+15);
        //draw the rank centred on screen
        s = getNameFromRank(game_vars[1]);
        int lenRank = drawString(s, 120, y+5, 0, fontSmall[1],  charIndexFontSmall, g, false, 0,0);
        drawString(s, hDW - (lenRank >> 1), y+18, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);

        int textOffset = drawString("EXP: ", x+5, y+30, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        drawString(game_vars[0] + "/" + Integer.toString(getEpSumForNextLevel()), x+5+textOffset, y+30, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        if (game_vars[13] >= 33) {
            drawString("Next level: --- EXP", x+5, y+42, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        } else {
            drawString("Next level: " + Integer.toString(getEpForNextLevel()) + " EXP",
                    x+5, y+42, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        }

        drawString("VIT:", x+5, 85, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        drawString("AST:", x+5, 97, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);

        //current and maximum vitality and astral energy
        x = 5;
        int offSet = 100 - drawString(Integer.toString(getMaxVitality()),
                                x, 85, 0,
                                fontSmall[1], charIndexFontSmall, g, false, 0,0);
        drawNumber(game_vars[8],offSet-3,85,
                           fontSmall[1], charIndexFontSmall, 1,
                           true, g);
        drawString("/" + Integer.toString(getMaxVitality()), offSet, 85, 0, 
                                    fontSmall[1], charIndexFontSmall, g, true, 0,0);

        offSet = 100 - drawString(Integer.toString(getMaxAstralEnergy()),
                                x+5, 97, 0,
                                fontSmall[1], charIndexFontSmall, g, false, 0,0);
        drawNumber(game_vars[9],offSet-3,97,  fontSmall[1], charIndexFontSmall, 1,
                                  true, g);
        drawString("/" + Integer.toString(getMaxAstralEnergy()), offSet, 97, 0, fontSmall[1], charIndexFontSmall, g, true, 0,0);

        //food and wealth
        int xStartNumeral = 50;
        drawLabelAndNumber("Food:", game_vars[21],x,
                                                 120, xStartNumeral,g);
        drawLabelAndNumber("Gold: ", game_vars[23],x,
                                                 132, xStartNumeral,g);
        
        //second column
        x = 120;
        xStartNumeral = 171;
        drawLabelAndNumber("ATT:", game_vars[5], x, 120, xStartNumeral,g);
        drawLabelAndNumber("DEF:", game_vars[6], x, 132, xStartNumeral,g);
        drawLabelAndNumber("STR:", game_vars[3], 5, 150, 50,g);
        drawLabelAndNumber("WIS:", game_vars[27], 5, 162, 50,g);
        drawLabelAndNumber("SKL:", game_vars[4], x, 150, xStartNumeral,g);
        drawLabelAndNumber("CHA:", game_vars[2], x, 162, xStartNumeral,g);

        // small image of the hero
        g.setClip(140, 80, 16, 24);
        g.drawImage(charImages[0], 140, 80, Graphics.LEFT | Graphics.TOP);
    }

    private void drawLabelAndNumber(String label, int number, int startX, int y, int startXStartNumeral, Graphics g) {
        drawString(label, startX, y,
                            0, fontSmall[1], charIndexFontSmall, g, true, 0,0);
        drawNumber(number, startXStartNumeral, y,
                   fontSmall[1], charIndexFontSmall, 1, true, g);
    }
    

    private void drawItemSelection(int selectedItem, String selectionItems[],
                                   int selectionItemsNumber[],
                                   String selectionItemsDialogs[], int x, int y, int width, int height, Image image, Image highlightImage, 
                                   byte[][] charIndexLatin, int inventoryMode, Graphics g) {

        int i = 0;
        int scrollOffset = 0;
        int first_item_offset = 35;
        int lastColumn = x + width - 8;
        String nameHeader = null;
        String valueHeader = null;


        int max_number_display = (height - 36)/12;
        if( max_number_display <= selectedItem )
             scrollOffset = selectedItem - max_number_display + 1;

        //background
        drawFramedBox(x,y,width,height, 0, g);


        switch (inventoryMode) {
            case 0:
                nameHeader = "Spells";
                valueHeader = "AST:";
                break;
            case 1:
                valueHeader = "Damage";
                break;
            case 2:
                valueHeader = "Protection";
                break;
            case 3:
                nameHeader = "Item";
                valueHeader = "Number";
                break;
            case 4:
                nameHeader = "Name";
                valueHeader = "Level";
                break;
        }

        if (nameHeader != null) drawString(nameHeader, x + 12, y+8, 0, image, charIndexLatin, g, true, 0,0);
        if (valueHeader != null) drawString(valueHeader,
                    240-getStringLen(valueHeader,charIndexFontSmall) - 8  , y+8, 0, image, charIndexLatin, g, true, 0,0);

        String weaponLabel = "Weapon";
        String armorLabel = "Armor";
        if (inventoryMode == 1) {
            drawString(weaponLabel, x+12, y+8, 0, image, charIndexLatin, g, true, 0,0);
            drawArrow(x + 5, y + 12, 5, 2, false, g);
            drawString(armorLabel, x+12+44, y+8, 0, highlightImage, charIndexLatin, g, true, 0,0);
        } else if (inventoryMode == 2) {
            drawString(weaponLabel, x+12, y+8, 0, highlightImage, charIndexLatin, g, true, 0,0);
            drawArrow(x + 5+45, y + 12, 5, 2, false, g);
            drawString(armorLabel, x+12+44, y+8, 0, image, charIndexLatin, g, true, 0,0);
        }

        g.setColor(0xffffff);
        g.drawLine(x+5, y+first_item_offset-11, x + width-5, y+first_item_offset-11);
        if( selectionItems != null )
        {
            for(i=0; i < selectionItems.length; i++)
            {
                if( i >= max_number_display )
                    break;
                if (i+scrollOffset == selectedItem) {
                    drawArrow(x + 5, y + first_item_offset + i*12, 5, 2, false, g);
                }
                if (( (inventoryMode == 1) ||
                      (inventoryMode == 2) ) &&
                      (i+scrollOffset == equippedChoice)) {
                    drawString(selectionItems[i+scrollOffset], x+12, y+first_item_offset-5+ i*12, 0, fontSmall[4], charIndexLatin, g, 
                                    true, 0,0);
                    if(selectionItemsNumber != null)
                        drawNumber(selectionItemsNumber[i+scrollOffset], lastColumn, y+first_item_offset-5+ i*12, 
                                                               fontSmall[4], charIndexLatin, 
                                                               1, true, g);
                } else {
                    if (actualChoiceBoxGreyout != null &&
                        actualChoiceBoxGreyout[i+scrollOffset] == true) {
                        drawString(selectionItems[i+scrollOffset], x+12, y+first_item_offset-5+ i*12, 0, highlightImage, charIndexLatin, g, true, 0,0);
                        if(selectionItemsNumber != null)
                            drawNumber(selectionItemsNumber[i+scrollOffset], lastColumn, y+first_item_offset-5+ i*12, highlightImage, charIndexLatin, 1, true, g);
                    } else {
                        drawString(selectionItems[i+scrollOffset], x+12, y+first_item_offset-5+ i*12, 0, image, charIndexLatin, g, true, 0,0);
                        if(selectionItemsNumber != null)
                            drawNumber(selectionItemsNumber[i+scrollOffset], lastColumn, y+first_item_offset-5+ i*12, image, charIndexLatin, 1, true, g);
                    }
               }
            }

            //arrow showing that there are more items
            if (selectionItems.length > max_number_display) {
                drawArrow((240 >> 1), y+height - 6, 10, 0, false, g);
            }

            if (inventoryMode != 4) {
            //draw short help text for every item
                if ( (inventoryMode == 1 ||
                         inventoryMode == 2) &&
                         (selectedItem == equippedChoice) ) {
                    drawTextBox("You are already equipped with that", y+height, 320 - y - height-15, 0, 3, g);
                }
                else drawTextBox(selectionItemsDialogs[selectedItem], y+height, 320 - y - height-15, 0, 3, g);
            }

        } else {
            drawFramedBox(x, y+height, width, 320 - y - height-15, 0, g);
        }

        drawLabel("select", 3, 320-14, 4, g);
        drawLabel("back", 240-3, 320-14, 8, g);

    }


    private void initConfirmDialog(String confirmText, int trigger) {

        confirmTrigger = trigger;
        prepareTextBox(confirmText);
        initTextBox();
        isConfirmDialog = true;

    }

    private void initTextBox(String text) {
        prepareTextBox(text);
        initTextBox();
        isConfirmDialog = false;
    }

    private void initTextBox() {
        if( textBoxPrepared ) {
            showTextBox = true;
            textBoxPrepared = false;
        }
    }

    private void prepareTextBox(String text) {
        textBoxContent = textBoxContent + text;
        textBoxPrepared = true;
        textBoxHeight = 10+(drawString(textBoxContent, 5, 0, 240-2*5, fontSmall[1],
                                                        charIndexFontSmall, null,
                                        false, 0,0) * 10);
    }

    private void removeTextBox() {
        showTextBox = false;
        isConfirmDialog = false;
        textBoxPrepared = false;
        textBoxContent = "";
    }


    private void drawTextBox(String text, int y, int height, int startChar, int maxLines, Graphics g) {
        if (height == 0) {
            height = 320 - y;
        }
        
        drawFramedBox(0, y, 240, height, 0, g);
        drawString(text, 5, y+5, 240 - 2*5, fontSmall[1], charIndexFontSmall, g, 
                   true, startChar,maxLines);
        
    }

    private void drawChoiceBox(boolean fit, int selectedIndex, String choices[],
                               int x, int y, Image image, Image highlightImage, Image greyoutImage, byte charIndexLatinSmall[][], Graphics g, int limit) {
        int boxHeight;
        int maxLen = 0;
        int len = 0;
        int displayLimit;
        int scrollOffset = 0;
        int tabLen = 0;

        g.setClip(0,0, 240, 320);

        if (limit == 0) {
            boxHeight = choices.length*12 + 8;
            displayLimit = 255;
        } else {
            boxHeight = limit*12 + 8;
            displayLimit = limit;
        }

        //only display up to displayLimit entries
        if( displayLimit <= selectedIndex )
             scrollOffset = selectedIndex - displayLimit + 1;

        for(int i = 0; i < choices.length; i++) {
            if (tradeMode) len = getStringLenTabbed(choices[i], charIndexLatinSmall);
            else len = getStringLen(choices[i], charIndexLatinSmall);
            if (len > maxLen) {
                maxLen = len;
            }
        }

        maxLen = maxLen + 5*2;

        // center box on screen during these modes
        if ( (gameState == 20) || (gameState == GS_INIT_NEW_GAME) || (gameState == 7) ) {
            x = (240-maxLen) >> 1;
        }

        if (fit) {
            if (tradeMode) {
                boxHeight+= 16;
                maxLen += 18;
            }
            g.setColor(0x000000);
            drawFramedBox(x, y, maxLen, boxHeight, 0, g);
        } else {
            drawFramedBox(x, y, maxLen, boxHeight, 0, g);
        }
        if (choices.length-scrollOffset > displayLimit) drawArrow(x + (maxLen >> 1), y + boxHeight + 1, 2*6, 0, true, g);
        if (scrollOffset > 0) drawArrow(x + (maxLen >> 1), y - 6-2, 2*6, 1, true, g);

        // column headers of the trade list
        if (tradeMode && (gameState == 9) && !isTempConditionSet()) {
            if (actualNpcId == 127) {
                drawStringTabbed("Weapon#AGI#HP#Price", 0, x+5, y+2, image,
                                 charIndexLatinSmall, g);
            }
            else if (actualNpcId == 128) {
                drawStringTabbed("Armor#STR#AP#Price", 0, x+5, y+2, image,
                                 charIndexLatinSmall, g);
            }
            else if (actualNpcId == 129) {
                drawStringTabbed("Ingredient#Price", 0, x+5, y+2, image,
                                 charIndexLatinSmall, g);
            }
            else if (actualNpcId == 130) {
                drawStringTabbed("Item#Price", 0, x+5, y+2, image,
                                 charIndexLatinSmall, g);
            }
            y+=14;
            
            
            g.drawLine(x+5,y, x+maxLen-5, y);
            y+=2;
        }
        
        String fullName = "";
        int fullNameY = -1;
        for (int i=0; (i < choices.length) && (i < displayLimit); ++i) {
            tabLen = 0;
            if (i+scrollOffset < choices.length-1) tabLen = 9;
            if (i+scrollOffset == selectedIndex) {
                if (tradeMode) {
                    fullName = drawStringTabbed(choices[i+scrollOffset], tabLen, x+5, y+i*12 + 4, highlightImage, charIndexLatinSmall, g);
                    // show the full name below if it was shortened
                    if (tabLen != 0 &&
                        fullName.length() > tabLen) {
                        fullNameY = y+i*12 + 18;
                    }
                }
                else {
                    drawString(choices[i+scrollOffset], x+5, y+i*12 + 4, 0, highlightImage, charIndexLatinSmall, g, true, 0,0);
                }
            } else {               
                if (tradeMode) {
                    drawStringTabbed(choices[i+scrollOffset], tabLen, x+5, y+i*12 + 4, image, charIndexLatinSmall, g);
                }
                else {
                    if (actualChoiceBoxGreyout != null &&
                        actualChoiceBoxGreyout[i+scrollOffset] == true) {
                        drawString(choices[i+scrollOffset], x+5, y+i*12 + 4, 0, greyoutImage, charIndexLatinSmall, g, true, 0,0);
                    }
                    else {
                        drawString(choices[i+scrollOffset], x+5, y+i*12 + 4, 0, image, charIndexLatinSmall, g, true, 0,0);
                    }
                }
            }
            if (fullNameY != -1) { //only for the active element
                drawLabel(fullName, x+10, fullNameY,
                            4, g);
            }
        }

        g.setClip(0,0, 240, 320);
    }

    private String drawStringTabbed(String t, int maxlen, int x, int y, 
                                    Image image, byte[][] charIndexLatin, Graphics g) {
        int tabbed = 0;        
        int tabbed_last = -1;
        
        int i = 0;
        // the x-offsets of each column
        int columnDifferenceXValues[] = {0, 60, 85, 110, 155};
        String columnText = null;
        String firstColumn = "";
        
        while (tabbed != -1) {

            tabbed = t.indexOf('#', tabbed_last + 1);

            if (tabbed == -1) { //last column
                columnText = t.substring(tabbed_last + 1);
            }
            else {
                columnText = t.substring(tabbed_last + 1, tabbed);
                tabbed_last = tabbed;
            }

            if (i == 0) {
                firstColumn = columnText;
                if (maxlen > 0 &&
                    columnText.length() > maxlen) {
                    columnText = columnText.substring(0, maxlen) + "...";
                }
            }
            drawString(columnText, x+columnDifferenceXValues[i],
                                    y, 0, image, charIndexLatin, g, true, 0,0);
            i++; 
        }

        return firstColumn;
    }



    private int getStringLenTabbed(String t, byte[][] charIndexLatin) {

        int lastTabIndex = 0;

        int tabbed_count = 0;
        String theString = null;
        int a=0;
        // the x-offsets of each column.
        int columnDifferenceXValues[] = {0, 60, 80, 100, 140};
        for (a=0; a < t.length(); ++a) {
            if (t.charAt(a) == '#') {
                ++tabbed_count;
                lastTabIndex = a;
            }
        }

        theString = t.substring(lastTabIndex + 1);

        return (columnDifferenceXValues[tabbed_count] + getStringLen(theString, charIndexLatin));
    }


    private void drawArrow(int x, int y, int size, int direction, boolean border, Graphics g) {

        int i = 0, j;
        int middle;
        int offset, arrowSize;

        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);

        middle = (size+1) >> 1;
        arrowSize = size;

        // directions 2 and 3 are drawn from vertical lines, all others from horizontal ones
        if( direction != 3 && direction != 2 ){
             x -= middle;
             offset = x;
        } else {
             y -= middle;
             offset = y;
        }

        for(j = 0; j < middle; j++) {
            i = j;
            if( direction == 1 || direction == 3 ) i = middle - j;
            if( direction != 3 && direction != 2 ) {
                g.drawLine(offset, y + i, offset + arrowSize, y + i);
            } else {
                g.drawLine(x + i, offset, x + i, offset + arrowSize);
            }
            offset++;
            arrowSize -= 2;
        }
        i = j;
        if( direction == 1 || direction == 3 ) i = middle - j;
        if (border) {
            g.setColor(0x000000);
            if( direction != 3 && direction != 2 ) {
                g.drawLine(x, y+middle-i, x + size, y + middle - i);
                g.drawLine(x, y+middle-i, x + middle, y + i);
                g.drawLine(x + middle, y + i, x + size, y + middle - i);
            } else {
                g.drawLine(x+middle - i, y, x+middle-i, y+size);
                g.drawLine(x+middle-i, y, x+ i, y + middle);
                g.drawLine(x+i, y+middle, x+middle-i, y+size);
            }
        }
    }

    private int drawNumber(int number, int x, int y, Image image, byte[][] charIndexLatin,
                           int direction, boolean doDraw, Graphics graphics) {
        int index     = 0;
        int xoffset   = 0;
        int sizeNumber= 0;
        int numberInt = number;

        do {
            numBuffer[index] = charIndexLatin[numberInt % 10 + 48];
            sizeNumber += numBuffer[index][2];
            numberInt /= 10;
            index++;
        } while (numberInt > 0);

        index--;

        if (direction == 0) // left aligned
            sizeNumber = 0;

        while (index >= 0) {
            // draw it separately
            byte currentChar[] = numBuffer[index];
            byte charWidth = currentChar[2];
            if (doDraw) {
                graphics.setClip(x+xoffset-sizeNumber, y, charWidth, 10);
                graphics.drawImage(image,
                             x+xoffset-sizeNumber-currentChar[0],
                             y-currentChar[1],
                             Graphics.LEFT | Graphics.TOP);
            }
            xoffset   += charWidth;
            index--;
        }
        
        return xoffset;

    }

    private void loadText() {
        DataInputStream dis  = null;
        int i = 0;

        try{
            dis = new DataInputStream(this.getClass().getResourceAsStream("/text.txt"));
            for( i = 0; i < 849; i++)
            {
                dialogtext[i] = dis.readUTF();
            }
        }catch(Exception e){}
        try
        {
            dis.close();
        }
        catch(IOException ioe){}
    }

    private String getCredits() {
        String credits = "";
        for (int i=0; i < staffRoll.length; ++i)
            credits += staffRoll[i] + "\n";

        return credits;
    }

	private String loadTextFile(String file) {
		InputStreamReader in = null;
		final String path = "/";
		String result = "";
		char[] ch = new char[1000];
		int count = 0;

		try {
			in = new InputStreamReader(getClass().getResourceAsStream(path + file));
			while (count != -1) {
				count = in.read(ch, 0, ch.length);
				if (count > 0) {
					result += new String(ch, 0, count);
				}
			}
		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (IOException e) {
		}
		return result;
	}

	/*
	 * bytecode.dat: one script line after another, each ended by the two bytes 0x00 0x00 (the last line is not ended).
	 * The op of an instruction is (first byte & 0xFF) >> 5:
	 * 0 end of line, 2 bytes
	 * 1 question marker, 1 byte, number = low 5 bits (question 0 is the entry that leaves the talk)
	 * 2 answer marker, 1 byte, number = low 5 bits (the answer to the question of that number)
	 * 3 condition (solveConditions): 0x60 | bit (0x10 negates), condition byte index;
	 *   index 0xFF with 0x02: question of this line asked, followed by its number;
	 *   index 0xFF with 0x01: function result true, followed by an op-4 instruction
	 * 4 function call: 0x80 | number >> 8, number & 0xFF, argument count n, n big-endian shorts
	 * 5 text: 0xA0 | index >> 8, index & 0xFF: string 'index' of text.txt (getSayText)
	 * 6 condition change: 0xC0 | bit (0x10 resets instead of sets), condition byte index
	 * 7 1 byte, does nothing
	 * The last line is kept with the whole buffer behind it: it must be at least as long as every other line (pad it with op 7).
	 */
	private void loadByteCode() {
		DataInputStream in = null;
		int lineNum = 0;
		byte lineBuffer[] = new byte[1000];
		int lineLength = 0;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("/bytecode.dat"));

			for (;;) {
				byte currentByte = in.readByte();
				int command = getCommand(currentByte);

				switch (command) {
					case 0:
						in.readByte();
						if (lineLength != 0) {
							final byte[] lineOfCode = new byte[lineLength];
							System.arraycopy(lineBuffer, 0, lineOfCode, 0, lineLength);
							byteCode[lineNum++] = lineOfCode;
						}
						lineLength = 0;
						break;
					case 1:
						lineBuffer[lineLength++] = currentByte;
						break;
					case 2:
						lineBuffer[lineLength++] = currentByte;
						break;
					case 3:
						final byte conditionIndex = in.readByte();
						lineBuffer[lineLength++] = currentByte;
						lineBuffer[lineLength++] = conditionIndex;
						if (conditionIndex == -1) {
							if ((currentByte & 0x2) == 0x2) {
								lineBuffer[lineLength++] = in.readByte();
							} else if ((currentByte & 0x1) == 0x1) {
								lineBuffer[lineLength++] = in.readByte();
								lineBuffer[lineLength++] = in.readByte();
								final byte subLength = in.readByte();
								lineBuffer[lineLength++] = subLength;
								for (int i = 0; i < subLength * 2; i++) {
									lineBuffer[lineLength++] = in.readByte();
								}
							}
						}
						break;
					case 4:
						lineBuffer[lineLength++] = currentByte;
						lineBuffer[lineLength++] = in.readByte();
						final byte length = in.readByte();
						lineBuffer[lineLength++] = length;
						for (int i = 0; i < length * 2; i++) {
							lineBuffer[lineLength++] = in.readByte();
						}
						break;
					case 5:
						lineBuffer[lineLength++] = currentByte;
						lineBuffer[lineLength++] = in.readByte();
						break;
					case 6:
						lineBuffer[lineLength++] = currentByte;
						lineBuffer[lineLength++] = in.readByte();
						break;
					case 7:
						lineBuffer[lineLength++] = currentByte;
						break;
				}
			}
		} catch (EOFException e) {
			byteCode[lineNum++] = lineBuffer;
		} catch (IOException io) {
		} catch (ArrayIndexOutOfBoundsException noArg) {
		}

		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Starts a talk on script line 'line': its opening text (when showOpening), else its questions.
	 */
	private void talkToNpc(int line, boolean showOpening) {
		actualNpcId = line;
		npcLeft = false;
		resetTempConditions();

		// question 0 is the entry that leaves the talk
		leaveText = null;
		commandInterator = 0;
		int command = getCommand();
		while (command > 0) {
			if (command == 1 && getQuestionOrAnswerNum(byteCode[actualNpcId][commandInterator]) == 0) {
				commandInterator++;
				leaveText = (String) interpreteLine();
				break;
			}
			skipCommand();
			command = getCommand();
		}

		gameState = 9;
		showChoiceBox = false;
		textBoxContent = "";
		actualPageOffset = 0;
		nextPageIndex = 0;
		commandInterator = 0;
		if (showOpening) {
			final Object result = interpreteLine();
			if ("_trade_".equals(result) || "_train_".equals(result)) {
				return;
			}
			textBoxContent = (String) result;
		}
		if (textBoxContent.length() == 0) {
			performQuestion(0);
		}
	}

	/**
	 * @return the character next to the hero that can be talked to, -1 for none
	 */
	private int initNpcTalk() {
		for (int range = 1; range <= 2; range++) {
			int ptr = firstPointer;
			while (ptr != -1) {
				final int type = charParams[ptr][5];
				if (ptr != 0 && (type == 13 || type == 14 || (type >= 22 && type < 100) || type == 106)
						&& isInRange(0, ptr, range)) {
					return ptr;
				}
				if (ptr != lastPointer) {
					ptr = charParams[ptr][9];
				} else {
					ptr = -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Runs the line from commandInterator up to the next marker.
	 * @return the collected text, or "_trade_" / "_train_" when a function took over the talk
	 */
	private Object interpreteLine() {
		String text = "";
		boolean active = true; // false while the last conditions do not hold
		int command = getCommand();
		while (command > 2) {
			if (command == 3) {
				active = solveConditions(true);
			} else if (!active) {
				skipCommand();
			} else if (command == 4) {
				final Object result = solveFunction(getFunctionNum());
				if ("_trade_".equals(result) || "_train_".equals(result)) {
					return result;
				}
				if ((result instanceof String && !"_stop_".equals(result)) || result instanceof Integer) {
					text += result;
				}
				if (npcLeft || jumpedOut) {
					jumpedOut = false;
					return text;
				}
			} else if (command == 5) {
				text += getSayText();
			} else if (command == 6) {
				final byte info = byteCode[actualNpcId][commandInterator++];
				final int index = byteCode[actualNpcId][commandInterator++];
				if ((info & 0x10) != 0) {
					resetCondition(info & 0x07, index);
				} else {
					setCondition(info & 0x07, index);
				}
			} else {
				commandInterator++;
			}
			command = getCommand();
		}
		return text;
	}

	/**
	 * In talk state 9: after a text page shows the questions, else answers the chosen one; ends the talk when nothing is left.
	 */
	private void performQuestion(int choice) {
		if (showChoiceBox) {
			showChoiceBox = false;
			if (leaveText != null && choice == actualChoiceBox.length - 1) {
				npcLeft = true;
			} else {
				final int question = questionIds[choice];
				formerQuestionFlags[actualNpcId] |= 1 << question;
				resetTempConditions();
				gotoAnswerPos((short) question);
				final Object result = interpreteLine();
				if ("_trade_".equals(result) || "_train_".equals(result)) {
					return;
				}
				textBoxContent = (String) result;
				actualPageOffset = 0;
				nextPageIndex = 0;
				if (textBoxContent.length() > 0) {
					return;
				}
			}
		}

		if (!npcLeft) {
			// the questions whose conditions hold, then the leave entry
			final String[] entries = new String[32];
			int count = 0;
			commandInterator = 0;
			int command = getCommand();
			while (command > 0) {
				final int number = getQuestionOrAnswerNum(byteCode[actualNpcId][commandInterator]);
				if (command == 1 && number != 0) {
					commandInterator++;
					if (solveConditions(true)) {
						questionIds[count] = number;
						entries[count++] = (String) interpreteLine();
					}
				} else {
					skipCommand();
				}
				command = getCommand();
			}
			if (leaveText != null) {
				entries[count++] = leaveText;
			}
			if (count > 0) {
				actualChoiceBox = new String[count];
				System.arraycopy(entries, 0, actualChoiceBox, 0, count);
				actualChoiceBoxGreyout = null;
				actualChoice = 0;
				nextPageIndex = 0;
				showChoiceBox = true;
				return;
			}
		}

		// the talk ends
		textBoxContent = "";
		actualPageOffset = 0;
		resetTempConditions();
		if (endOfGame) {
			endOfGame = false;
			textBoxContent = endText;
			gameState = 29;
			subState = 1;
		} else if (tradeMode || subTalk) {
			// back to the merchant
			tradeMode = false;
			subTalk = false;
			resetCondition(0);
			talkToNpc(tradingNpcId, false);
		} else {
			gameState = 1;
			subState = 0;
			if (nextGameState == 23) { // boss fight
				gameState = nextGameState;
				nextGameState = -1;
			}
		}
	}

	/**
	 * Moves commandInterator behind the marker of answer n (to the end of the line when there is none).
	 */
	private void gotoAnswerPos(short n) {
		commandInterator = 0;
		int command = getCommand();
		while (command > 0) {
			if (command == 2 && getQuestionOrAnswerNum(byteCode[actualNpcId][commandInterator]) == n) {
				commandInterator++;
				return;
			}
			skipCommand();
			command = getCommand();
		}
	}

	/**
	 * Moves commandInterator behind the instruction there (lengths as in loadByteCode).
	 */
	private void skipCommand() {
		final byte[] line = byteCode[actualNpcId];
		final int command = getCommand();
		if (command == 3) {
			if (line[commandInterator + 1] == -1) {
				if ((line[commandInterator] & 0x2) == 0x2) {
					commandInterator++;
				} else if ((line[commandInterator] & 0x1) == 0x1) {
					commandInterator += 3 + line[commandInterator + 4] * 2;
				}
			}
			commandInterator += 2;
		} else if (command == 4) {
			commandInterator += 3 + line[commandInterator + 2] * 2;
		} else if (command == 5 || command == 6) {
			commandInterator += 2;
		} else {
			commandInterator++;
		}
	}

	/**
	 * @return whether question q of script line npc has been asked
	 */
	private boolean getFormerQuestionFlag(int npc, byte q) {
		return (formerQuestionFlags[npc] & (1 << q)) != 0;
	}

	private boolean checkCondition(int bit, int idx) {
		return (conditions[idx] & (1 << bit)) != 0;
	}

	private void setCondition(int bit, int idx) {
		conditions[idx] |= (byte) (1 << bit);
	}

	private void resetCondition(int bit, int idx) {
		conditions[idx] &= (byte) ~(1 << bit);
	}

	private int getCommand() {
		try {
			return ((byteCode[actualNpcId][commandInterator] & 0xFF) >> 5);
		} catch (Exception e) {
			return -1;
		}
	}

	private int getCommand(byte opByte) {
		return ((opByte & 0xFF) >> 5);
	}

	private Object execFunction(int funcNum, short[] args) {
		Object result = null;

		switch (funcNum) {
			case 0: //regeneration

				if (args.length == 0) {
					result = Integer.toString(priceOfRegeneration());
				} else if (args[0] == 18) {
					result = new Boolean(game_vars[23] >= priceOfRegeneration());
				} else if (args[0] == 19) {
					game_vars[23] = game_vars[23] - priceOfRegeneration();
					game_vars[8] = getMaxVitality();
					game_vars[9] = getMaxAstralEnergy();
				} else if (args[0] == 17) {
					game_vars[8] = getMaxVitality();
					game_vars[9] = getMaxAstralEnergy();
				}
				break;

			case 1: //detox

				if (args.length == 0) {
					result = Integer.toString(priceOfDetox());
				} else if (args[0] == 18) {
					result = new Boolean(game_vars[23] >= priceOfDetox());
				} else if (args[0] == 19) {
					game_vars[23] = game_vars[23] - priceOfDetox();
					game_vars[10] = 0;
				} else if (args[0] == 17) {
					game_vars[10] = 0;
				}
				break;

			case 2: //checking for attributes

				if (game_vars[args[0]] >= args[1]) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 3: //checking for injuries

				if (game_vars[8] < getMaxVitality()) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 4: //getting lunch

				if (args.length == 1) {
					result = Integer.toString(priceForLunch(args[0]));
				} else if (args[1] == 18) {
					result = new Boolean(game_vars[23] >= priceForLunch(args[0]));
				} else if (args[1] == 19) {
					game_vars[23] = game_vars[23] - priceForLunch(args[0]);
				}
				break;

			case 5: //user carries as many items as possible?

				if (args[0] == 0x53) {
					if ((game_vars[tempInventory] >= 99) && (!isConditionSet(0))) {
						result = new Boolean(true);
					} else {
						result = new Boolean(false);
					}
				} else if (game_vars[args[0]] >= 99) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}

				break;

			case 6: //add to variable
				if (args[0] == 23) { // money is capped at 100000
					if ((game_vars[args[0]] + args[1]) > 100000) {
						game_vars[args[0]] = 100000;
					} else {
						game_vars[args[0]] += args[1];
					}
				} else if (args[0] == 0x00) {
					addToExperience(args[1]);
				} else {
					game_vars[args[0]] += args[1];
				}
				break;

			case 7: //check for question

				if (game_vars[args[0]] != 0) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 8: //get rank name
				result = getNameFromRank(game_vars[1]);
				break;

			case 9: //gets new rank

				if (newRank() == true) {
					game_vars[1] = getRank();
					String message = "I've heard of your deeds. You are now a " + getNameFromRank(game_vars[1]) + " in my army.";
					// last level not reached yet?
					if (game_vars[13] < 33) {
						message += " Go now and continue your adventures! ";
					} else {
						message += " Try to gain more experience! ";
					}
					result = message;
				}
				break;

			case 10: //check for pending attributes

				if ((attributeSkills > 0) || (attributeAttackDefense > 0)) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 11: //end game

				npcLeft = true;
				result = "_stop_";
				endOfGame = true;
				break;

			case 12: //start training

				gameState = 18;

				if (args[0] == 24) {
					actualChoiceBox = possibleAnswers[6];
					pointsLeft = attributeAttackDefense;
					tempVar4 = 0;
					inventoryValues = new int[2];
					for (int i = 0; i < 2; i++) {
						inventoryValues[i] = game_vars[mapCharAttributes(i)];
					}
				} else if (args[0] == 25) {
					actualChoiceBox = possibleAnswers[5];
					pointsLeft = attributeSkills;
					tempVar4 = 1;
					inventoryValues = new int[4];
					for (int i = 0; i < 4; i++) {
						inventoryValues[i] = game_vars[mapCharAttributes(i)];
					}
				}

				bonusAttribute = -1;
				actualChoiceBoxGreyout = null;
				tempVar2 = 0;
				result = "_train_";
				npcLeft = true;
				break;

			case 13: //remove npc
				npcLeft = true;
				result = "_stop_";
				break;

			case 14:
			case 16: //add to inventory

				if (args[0] == 0x53) {
					if (isConditionSet(0)) {
						game_vars[tempInventory]--; // remove item
					} else {
						game_vars[tempInventory]++; // add item
					}
				} else {
					game_vars[args[0]]++;
				}
				break;

			case 15: //give way to guard

				guardStepAside();
				break;

			case 17: //interpret the line at an answer position

				int savedInterator = commandInterator;
				gotoAnswerPos(args[0]);
				result = interpreteLine();
				jumpedOut = true;
				commandInterator = savedInterator;
				break;

			case 18: //inventory

				subTalk = true;
				tradingNpcId = actualNpcId;
				talkToNpc(131, true);
				result = "_trade_";
				break;

			case 20: //trade

				game_vars[11] = args[0];
				tradeMode = true;
				tradingNpcId = actualNpcId;

				if (args[2] == 40) {
					setCondition(0); // sell mode
				}

				if (args[1] == 41) {
					talkToNpc(127, true);
				} else if (args[1] == 38) {
					talkToNpc(128, true);
				} else if (args[1] == 44) {
					talkToNpc(129, true);
				} else if (args[1] == 58) {
					talkToNpc(130, true);
				}

				result = "_trade_";

				break;

			case 21: //check for goods & price

				if (args.length < 2) {
					result = Integer.toString(priceForGoods(args[0]));
				} else if ((args[0] == 0x46) && (args.length < 3)) {
					result = Integer.toString(priceForTradegoods(args[1]));
				} else if ((args[0] == 0x46) && (args[1] == 18)) {
					result = new Boolean(game_vars[23] >= priceForTradegoods(args[2]) | isConditionSet(0));
				} else if ((args[0] == 0x46) && (args[1] == 19)) {
					if (isConditionSet(0)) {
						game_vars[23] = game_vars[23] + priceForTradegoods(args[2]);
					} else {
						game_vars[23] = game_vars[23] - priceForTradegoods(args[2]);
					}
				} else {
					if (args[1] == 18) {
						result = new Boolean(game_vars[23] >= priceForGoods(args[0]));
					} else if (args[1] == 19) {
						game_vars[23] = game_vars[23] - priceForGoods(args[0]);
					}
				}
				break;

			case 22: //back to travel
				nextGameState = 23;
				npcLeft = true;
				result = "_stop_";
				break;

			case 23: //random numbers

				if (args.length == 0) {
					game_vars[12] = (Math.abs(random.nextInt() % 100));
				} else if (args.length == 1) {
					result = new Boolean(game_vars[12] > game_vars[args[0]]);
				} else if (args.length == 2) {
					game_vars[12] = (Math.abs(random.nextInt() % (args[1] - 1)) + 2);
					game_vars[args[0]] -= game_vars[12];
					if (game_vars[args[0]] < 0) {
						game_vars[args[0]] = 0;
					}
				}
				break;

			case 24: //reset light duration

				lightDuration = 0;
				break;

			case 25: //read game_var <Integer>

				result = new Integer(game_vars[args[0]]);
				break;

			case 26: //write to variable

				game_vars[args[0]] = args[1];
				break;

			case 27: //trade: define goods, buy price, variable where to add it to

				tempGoods = dialogtext[args[0]];
				tempPrice = priceForTradegoods(args[1]);
				tempInventory = args[2];
				break;

			case 28: //check for tradegoods type

				if ((game_vars[11] == args[0]) | isConditionSet(0)) { // sell or buy?
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 29: //trade: ask for buying or selling

				String goods = tempGoods + " for " + tempPrice;
				if (isConditionSet(0)) {
					result = "Sell " + goods + "?";
				} else {
					result = "Buy " + goods + "?";
				}
				break;

			case 30: //trade: check or change attributes

				if (args[0] == 18) {
					result = new Boolean(game_vars[23] >= tempPrice | isConditionSet(0));
				} else if (args[0] == 19) {
					if (isConditionSet(0)) {
						game_vars[23] = game_vars[23] + tempPrice;
					} else {
						game_vars[23] = game_vars[23] - tempPrice;
					}
				}
				break;

			case 31: //add random amount to variable

				game_vars[args[0]] += Math.abs(random.nextInt() % args[1]) + 1;
				break;

			case 32: // dealer's game
				result = dealersGame();
				break;
		}

		return result;
	}

	private String dealersGame() {
		// reached exactly 13?
		if (game_vars[94] == 13) {
			game_vars[23] += game_vars[93] * 2;

			// won by holding devil?
			if (game_vars[95] == 2) {
				return "You have a 'devil'!";
			}
			// no, simply reached exactly 13
			return "You have exactly 13, so you have won.";
		}

		// total > 13? then the player has lost
		if (game_vars[94] > 13) {
			return "Your cards add up to more than 13, so you have lost.";
		}

		// else: here, the player holds less than 13, so let the dealer do its job:

		// card values within the range of 1..7
		int dealerRandomNumber = Math.abs(random.nextInt() % 7) + 1;
		int dealerTotal = dealerRandomNumber + (Math.abs(random.nextInt() % 7) + 1);
		// if the dealer holds less than 10, he takes another card (at most four cards)
		for (int i = 2; i < 4 && dealerTotal < 10; i++) {
			dealerTotal += Math.abs(random.nextInt() % 7) + 1;
		}

		// calculate "distance" to 13
		dealerRandomNumber = Math.abs(13 - dealerTotal);
		int playerDistance = Math.abs(13 - game_vars[94]);

		// create message
		String message = "I have " + dealerTotal + " and you have " + game_vars[94] + ". ";

		// the dealer is not over 13 and at least as close to 13 as the player?
		if ((playerDistance >= dealerRandomNumber) && (dealerTotal <= 13)) {
			message += "You've lost.";
		} else {
			game_vars[23] += game_vars[93] * 2;
			message += "You've won.";
		}
		return message;
	}

	private void guardStepAside() {
		int ptr = firstPointer;
		int guard1 = -1;
		int guard2 = -1;

		while (ptr != -1 && guard2 == -1) {
			final int type = charParams[ptr][5];
			if (type >= 22 && type < 100) {
				if (charParams[ptr][12] == 65) {
					if (guard1 == -1) {
						guard1 = ptr;
					} else if (guard2 == -1) {
						guard2 = ptr;
						break;
					}
				}
			}

			if (ptr != lastPointer) {
				ptr = charParams[ptr][9];
			} else {
				ptr = -1;
			}
		}
		if (guard1 != -1) {
			charParams[guard1][1] -= 16;
			charParams[guard1][0] += 16 + 16;
			checkYPosInCharList(guard1);
		}
		if (guard2 != -1) {
			charParams[guard2][1] += 16;
			charParams[guard2][0] += 16 + 16;
			checkYPosInCharList(guard2);
		}
	}

	private boolean doublePrices() {
		return ((isConditionSet(0) == false) && (isConditionSet(1281)) && (actualMap == 5));
	}

	private void hideMubrak()
	{
		final int startInvisible = 176;
		final int endInvisible = 188;
		final int empty = -108;

		if (actualMap != 0) {
			return;
		}

		for (int x = startInvisible; x < endInvisible; x++) {
			for (int y = 5; y < 22; y++) {
				levelMap[y][x] = empty;
			}
		}
	}

	private int priceForLunch(int item) {
		final int charismaBonus = game_vars[2] / 5;
		int price = 0;

		if (item == 20) {
			price = 45 - charismaBonus;
		} else if (item == 46) {
			price = 15 - charismaBonus * 2 / 3;
		} else if (item == 49) {
			price = 14 - charismaBonus * 10 / 16;
		} else if (item == 53) {
			price = 16 - charismaBonus * 2 / 3;
		}

		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private int priceForTradegoods(int basicPrice) {
		int price = 0;
		final int prestige = game_vars[2];

		if (isConditionSet(0)) {
			// selling: half of the basic price, raised by prestige
			price = basicPrice / 2;
			price += price * prestige / 200;
		} else {
			price = basicPrice - basicPrice * prestige / 200;
			if (doublePrices()) {
				price *= 2;
			}
		}
		if (price <= 0) {
			price = 1;
		}

		return price;
	}

	private int priceForGoods(int merchandise) {
		int price = 0;
		final int charisma = game_vars[2];

		if (merchandise == 50) {
			price = 100 - charisma * 2;
		} else if (merchandise == 22) {
			price = 250 - charisma * 2;
		}
		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private int priceOfRegeneration() {
		final int maxVitality = getMaxVitality();
		final int vitality = game_vars[8];
		int price = (maxVitality - vitality) * 2 / 10;

		price = price - price * game_vars[2] / 200;
		if (price < 10) {
			price = 10;
		}

		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private int priceOfDetox() {
		int price = game_vars[10];

		price = price * 4 - game_vars[2] / 5;
		if (price < 2) {
			price = 2;
		}

		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private String getNameFromRank(int rankId) {
		if (rankId == 0) {
			rankId++;
		}
		return rankNames[rankId - 1];
	}

	private boolean newRank() {
		return getRank() > game_vars[1];
	}

	private int getRank() {
		final int level = game_vars[13];
		int rank = 0;

		if (level == 1) {
			rank = 1;
		} else if ((level >= 2) && (level < 5)) {
			rank = 2;
		} else {
			rank = (level / 5) + 2;
		}

		return rank;
	}

	private int getNewLevel(int ep) {
		if (game_vars[13] >= 33) {
			return 33;    // LAST LEVEL reached already?
		}
		int level = 1;
		int sum = 0;
		int nextStep = 0;

		while ((sum <= ep) && (nextStep <= 400)) {
			level++;
			nextStep = (((level - 2) / 5) + 1) * 20;
			sum += nextStep;
		}

		if (level > 0)
			level--;

		return (level);
	}

	private int getEpForThisLevel() {
		final int myLevel = game_vars[13];

		int newLevel = 1;
		int epSum = 0;
		int epNext = 0;

		while ((newLevel < myLevel) && (epNext <= 400)) {
			newLevel++;
			epNext = (((newLevel - 2) / 5) + 1) * 20;
			epSum += epNext;
		}

		return (epSum);
	}

	private int getEpForNextLevel() {
		final int currentEp = game_vars[0];
		int newLevel = 1;
		int epSum = 0;
		int epNext = 0;

		while ((epSum <= currentEp) && (epNext <= 400)) {
			newLevel++;
			epNext = (((newLevel - 2) / 5) + 1) * 20;
			epSum += epNext;
		}

		return (epSum - currentEp);
	}

	private int getEpSumForNextLevel() {
		if (game_vars[13] >= 33) {
			return 2380;
		}
		int current_ep = game_vars[0];
		int new_level = 1;
		int ep_sum = 0;
		int nextStep = 0;

		while ((ep_sum <= current_ep) && (nextStep <= 400)) {
			new_level++;
			nextStep = (((new_level - 2) / 5) + 1) * 20;
			ep_sum += nextStep;
		}
		return (ep_sum);
	}

	private int getMaxVitality() {
		final int level = game_vars[13];

		return level * 9 + 90;
	}

	private int getMaxAstralEnergy() {
		int astralEnergy = 0;

		if (game_vars[13] > 1)
			astralEnergy = game_vars[13] * 5;

		return astralEnergy;
	}

	private boolean isTempConditionSet() {
		return (isConditionSet(1024) | isConditionSet(1280) | isConditionSet(1536) | isConditionSet(257) | isConditionSet(768));
	}

	private void resetCondition(int no) {
		resetCondition((no >> 8) & 0xFF, no & 0xFF);
	}

	private void setCondition(int no) {
		setCondition((no >> 8) & 0xFF, no & 0xFF);
	}

	private void resetTempConditions() {
		resetCondition(1024);
		resetCondition(1280);
		resetCondition(1536);
		resetCondition(257);
		resetCondition(768);
	}

	private boolean isTempCondition() {
		final int condition = ((byteCode[actualNpcId][commandInterator] & 0x07) << 8) | byteCode[actualNpcId][commandInterator + 1];

		return ((condition == 1024) || (condition == 1280) || (condition == 1536) || (condition == 257) || (condition == 768));
	}

	private boolean isConditionSet(int no) {
		return checkCondition((no >> 8) & 0xFF, no & 0xFF);
	}

	private boolean solveConditions(boolean checkFunctions) // returns true if the condition(s) is / are true and false if not
	{
		boolean solved = true;
		boolean negation;
		byte info;
		byte conditionNum;

		boolean solvedTempCondition = false;

		while (getCommand() == 0x03) {
			if (isTempCondition() == true) {
				solvedTempCondition = true;
			}

			info = byteCode[actualNpcId][commandInterator++];
			conditionNum = byteCode[actualNpcId][commandInterator++];

			negation = false;
			if ((info & 0x10) != 0) {
				negation = true;
			}

			if ((conditionNum & 0xFF) == 0xFF) { // special condition
				if ((info & 0x2) == 0x2) { // former question solved?
					final byte number = byteCode[actualNpcId][commandInterator++];
					if (getFormerQuestionFlag(actualNpcId, number) == false) {
						if (negation == false) {
							solved = false;
						}
					} else {
						if (negation == true) {
							solved = false;
						}
					}
				} else if (((info & 0x1) == 0x1) && (checkFunctions == true)) { // function solved?
					final Boolean returnValue = (Boolean) solveFunction(getFunctionNum());
					if (new Boolean(true).equals(returnValue) == false) {
						if (negation == false) {
							solved = false;
						}
					} else {
						if (negation == true) {
							solved = false;
						}
					}
				}
			} else { // normal condition
				if (checkCondition(info & 0xF, conditionNum) == false) {
					if (negation == false) {
						solved = false;
					}
				} else {
					if (negation == true) {
						solved = false;
					}
				}
			}
		}

		if (isTempConditionSet() && (solvedTempCondition == false)) {
			solved = false;
		}

		return solved;
	}

	private int getFunctionNum() { // this function handles the extraction of the functionNumber
		return (((byteCode[actualNpcId][commandInterator++] & 0x1F) << 8) | (byteCode[actualNpcId][commandInterator++] & 0xFF));
	}

	private Object solveFunction(int functionNum) {
		byte amountParams = byteCode[actualNpcId][commandInterator++];
		short[] params = new short[amountParams];

		for (int i = 0; i < amountParams; i++) {
			params[i] = (short) (((byteCode[actualNpcId][commandInterator++] & 0xFF) << 8)
					| (byteCode[actualNpcId][commandInterator++] & 0xFF));
		}

		return execFunction(functionNum, params);
	}

	private int getQuestionOrAnswerNum(int markerByte) {
		return (markerByte & 0x1F);
	}

	private String getSayText() {
		byte highByte = byteCode[actualNpcId][commandInterator++];
		int lineNum = (byteCode[actualNpcId][commandInterator++] & 0xFF) | ((highByte & 0x1F) << 8);

		return dialogtext[lineNum];
	}
}
