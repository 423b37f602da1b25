import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
  private int tempVar1 = 0;
  private int tempVar2 = 0;
  private int tempVar3 = 0;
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
    			int	eCnt = getEnemyTypeFromLevel(false, true);
    			int cType = getEnemyParam(oEnemyData, 11, eCnt);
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
              lastCharIndex = initChar( cType, lastCharIndex, place_x, place_y, 3, 1, eCnt, 0, 0, false );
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
};
