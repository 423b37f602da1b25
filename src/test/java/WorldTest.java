import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** New game and the world: one test for each job a player does from the title menu's "New game". */
public class WorldTest {
  /**
   * Short names for the keys so the press sequences below read as key lists.
   */
  static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE,
      SOFT_LEFT = Game.SOFT_LEFT, SOFT_RIGHT = Game.SOFT_RIGHT;
  /**
   * State numbers as game.state() reports them.
   */
  static final int RUNNING = 1, NEW_GAME = 4, ATTRIBUTES = 7, INTRO = 27;

  static final long SEED = 1;

  Game game;

  @After
  public void stop() {
    if (game != null) game.stop();
  }

  /** Holds a key down until the condition holds (or 10 s pass), then lets it go, as a player walks. */
  private void walk(int key, BooleanSupplier until) {
    // Cleared first so the wait below sees this press, not the key code of an earlier one.
    game.set("actualKeyCode", 0);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    try {
      // The loop has taken the key when it stored its code and cleared aKeyIsPressed; only then
      // does the walk itself count.
      game.waitFor("key " + key + " taken", () -> (Integer) game.get("actualKeyCode") == key && !(Boolean) game.get("aKeyIsPressed"));
      game.waitFor("the walk " + key + " to its end", until);
    } catch (AssertionError e) {
      // The state, map, position and text go into the message so a failed walk shows where the
      // hero ended.
      throw new AssertionError(e.getMessage() + ": state " + game.state() + ", map " + game.map() + ", hero at " + game.hero()[0]
          + "," + game.hero()[1] + ", text \"" + game.text() + "\"", e);
    } finally {
      // The key is released even when the walk failed, so it never stays held into the next step
      // or test; the code is cleared for the same reason as on the press.
      game.set("actualReleaseCode", 0);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      game.waitFor("key " + key + " released",
          () -> (Integer) game.get("actualReleaseCode") == key && !(Boolean) game.get("aKeyIsReleased"));
    }
  }

  /**
   * The game's dice replaced by a seeded java.util.Random: the enemies that spawn on the overland and in the dungeons
   * (FightTest fights them; here they are only in the way) stand and move the same from run to run.
   */
  private void seedDice() {
    game.seed(SEED);
  }

  /** Walks until the hero stands still for a few frames: something stops him. */
  private void walkUntilBlocked(int key) {
    // Holds the last x, y and the time it was first seen; -1 never matches, so the first frame
    // only records.
    long[] last = {-1, -1, 0};
    walk(key, () -> {
      int[] h = game.hero();
      // Unchanged for more than 400 ms counts as blocked.
      if (h[0] == last[0] && h[1] == last[1]) return System.currentTimeMillis() - last[2] > 400;
      last[0] = h[0];
      last[1] = h[1];
      last[2] = System.currentTimeMillis();
      return false;
    });
  }

  @Test
  public void newGameNamesAndCreatesTheHeroByHandAndAutomaticallyAndStartsInsideTheDruidesHouse() {
    game = Game.start();
    game.toTitleMenu();
    game.press(DOWN, SOFT_LEFT); // New game
    // overallIndex -1 is the name keyboard, 0 the difficulty, 4 the bars.
    game.waitFor("the name keyboard", () -> game.state() == NEW_GAME && (Integer) game.get("overallIndex") == -1);
    game.press(SOFT_RIGHT); // an empty name is refused
    assertEquals(-1, game.get("overallIndex"));
    game.press(FIRE, SOFT_RIGHT); // "a"
    game.waitFor("the difficulty", () -> (Integer) game.get("overallIndex") == 0);
    assertEquals("a", game.get("userName"));

    // by hand: difficult (20 points), Defense, best skill Agility, all points on Charm
    game.press(DOWN, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
    game.waitFor("the bars", () -> (Integer) game.get("overallIndex") == 4);
    // 19 of the 20 points are given first, so the FIRE after them finds one left over and is
    // refused.
    for (int i = 0; i < 19; i++) game.press(RIGHT);
    game.press(FIRE); // one point left: refused
    assertEquals(NEW_GAME, game.state());
    game.press(RIGHT, FIRE);
    game.waitForState(ATTRIBUTES);
    assertEquals(20, game.vars()[2]); // charm
    assertEquals(10, game.vars()[4]); // agility, the best skill
    assertEquals(35, game.vars()[6]); // defence 25 + 5 + agility / 2

    // automatically again: the same 20 points dealt anew
    game.press(DOWN, FIRE);
    game.waitFor("new attributes", () -> game.state() == ATTRIBUTES && game.vars()[2] != 20);
    // The four values add up to 10 more than the points dealt: 20 points give 30, and the 50
    // points of easy give 60.
    assertEquals(30, game.vars()[2] + game.vars()[27] + game.vars()[3] + game.vars()[4]);

    // by hand again: back to the name
    game.press(DOWN, DOWN, FIRE);
    game.waitFor("the name keyboard", () -> game.state() == NEW_GAME && (Integer) game.get("overallIndex") == -1);
    assertEquals("", game.get("inputWord"));
    game.press(FIRE, SOFT_RIGHT, FIRE, DOWN, FIRE); // "a", easy (50 points), automatically
    game.waitForState(ATTRIBUTES);
    assertEquals(60, game.vars()[2] + game.vars()[27] + game.vars()[3] + game.vars()[4]);

    game.press(FIRE); // Yes
    game.waitForState(INTRO);
    assertTrue(((String) game.get("textBoxContent")).startsWith("The storm came without warning."));
    while (game.state() == INTRO) game.press(FIRE);
    game.waitForState(RUNNING);
    assertEquals(4, game.map());
    assertEquals(101, game.get("openRoof"));
    assertEquals(496, game.hero()[0]);
    assertEquals(144, game.hero()[1]);
  }

  /** The four directions, scrolling, a wall that stops the hero, a corner he slides past, the overland's water. */
  @Test
  public void heroWalksScrollsStopsAtAWallSlidesPastACornerAndSeesTheWaterMove() {
    game = Game.newGame();
    seedDice();
    walkUntilBlocked(UP); // the house's back wall
    // At the back wall he stands at y 88, and the view has not scrolled.
    assertEquals(88, game.hero()[1]);
    assertEquals(0, game.get("yScroll"));

    walk(DOWN, () -> game.hero()[1] >= 400); // out of the house
    assertTrue((Integer) game.get("yScroll") > 0);
    int xScroll = (Integer) game.get("xScroll");
    walk(LEFT, () -> game.hero()[0] <= 410); // under the right half of the well (px 384..415, 352..383)
    assertTrue((Integer) game.get("xScroll") < xScroll);

    // Array so the lambda can change it; it keeps the lowest y reached while still under the well
    // (x < 416).
    int[] lowestWhileBlocked = {9999};
    walk(UP, () -> {
      if (game.hero()[0] < 416) lowestWhileBlocked[0] = Math.min(lowestWhileBlocked[0], game.hero()[1]);
      return game.hero()[1] < 340;
    });
    // He stops at y 376 under the well, then moves on only after sliding right to x 416.
    assertEquals("the well stops his feet", 376, lowestWhileBlocked[0]);
    assertEquals("he slid right past its corner", 416, game.hero()[0]);

    walk(DOWN, () -> game.hero()[1] >= 408);
    walk(RIGHT, () -> game.map() == 0); // the gate to the overland
    game.waitForState(RUNNING);
    assertEquals(2432, game.hero()[0]);
    walkTo(DOWN, 1040);
    walkUntilBlocked(RIGHT); // on foot he stops at the pond (px 2480..2543, 1040..1103)
    // The pond starts at x 2480 and the hero is 16 px wide, so he stops at 2480 - 16 = 2464.
    assertEquals(2464, game.hero()[0]);
    game.waitFor("a wave on the pond beside the landing", () -> {
      int xs = (Integer) game.get("xScroll"), ys = (Integer) game.get("yScroll");
      // Every 4 px of the pond is sampled, turning map px to screen px by the scroll.
      for (int x = 2480; x < 2544; x += 4) {
        for (int y = 1040; y < 1104; y += 4) {
          int c = game.pixel(x - xs, y - ys);
          if (c == 0x6C8CF4 || c == 0x9CB4FF) return true;
        }
      }
      return false;
    });
  }

  /** What the player sees at a spot of the map (px). */
  private int seen(int x, int y) {
    // Map px minus the scroll gives screen px.
    return game.pixel(x - (Integer) game.get("xScroll"), y - (Integer) game.get("yScroll"));
  }

  /** Walks until the hero is in the map, and checks where he stands. */
  private void warp(int key, int toMap, int x, int y) {
    walk(key, () -> game.map() == toMap);
    game.waitForState(RUNNING);
    assertEquals("x in map " + toMap, x, game.hero()[0]);
    assertEquals("y in map " + toMap, y, game.hero()[1]);
  }

  /** Walks until the hero's x or y has reached the value. */
  private void walkTo(int key, int value) {
    // LEFT and UP end at or below the value, RIGHT and DOWN at or above it.
    walk(key, () -> key == LEFT ? game.hero()[0] <= value : key == RIGHT ? game.hero()[0] >= value
        : key == UP ? game.hero()[1] <= value : game.hero()[1] >= value);
  }

  @Test
  public void leavingTheHouseClosesItsRoofAndEnteringOpensIt() {
    game = Game.newGame();
    // the floor at tile (34,12) inside house 101: light grey floor while open, red roof while closed
    game.waitFor("the floor seen", () -> seen(552, 200) == 0xB4B4A4);
    walk(DOWN, () -> (Integer) game.get("openRoof") == -1);
    // The roof closes as he reaches y 228 and opens again above it.
    assertTrue(game.hero()[1] >= 228);
    game.waitFor("the roof seen", () -> seen(552, 200) == 0xC04A20);
    walk(UP, () -> (Integer) game.get("openRoof") == 101);
    assertTrue(game.hero()[1] < 228);
    game.waitFor("the floor seen again", () -> seen(552, 200) == 0xB4B4A4);
  }

  @Test
  public void druideAndTheOverlandWarpBothWaysAndTheVillagesEdgeLeadsOut() {
    game = Game.newGame();
    seedDice();
    walkTo(DOWN, 408);
    warp(RIGHT, 0, 2432, 1000); // the gate
    warp(UP, 4, 304, 408); // the village's entrance on the overland
    warp(DOWN, 0, 2432, 1000); // the opening in the bottom wall: the map's edge, its way back
  }

  @Test
  public void eachTownWarpsInFromTheOverlandAndOutAgain() {
    game = Game.newGame();
    seedDice();
    game.vars()[55] = 1; // Mubrak shown: a talk would give it
    walkTo(DOWN, 408);
    warp(RIGHT, 0, 2432, 1000);

    walkTo(LEFT, 2240);
    warp(UP, 2, 176, 296); // castle
    walkTo(RIGHT, 320);
    warp(UP, 3, 176, 296); // its upper floor
    warp(DOWN, 2, 320, 280);
    walkTo(LEFT, 176);
    warp(DOWN, 0, 2240, 1000);

    walkTo(LEFT, 2176);
    warp(UP, 1, 176, 296); // achwad
    warp(DOWN, 0, 2176, 1000);

    walkTo(RIGHT, 2304);
    warp(UP, 12, 176, 296); // walfjord
    warp(DOWN, 0, 2304, 1000);

    // Placed straight below the entrance, so walking UP enters it.
    game.place(2848, 400); // a long walk: placed in Mubrak's column below the island
    warp(UP, 5, 176, 296); // mubrak
    warp(DOWN, 0, 2848, 232);
  }

  @Test
  public void eachDungeonWarpsInAndOutAgain() {
    game = Game.newGame();
    seedDice();
    game.vars()[89] = 1; // a torch: a talk or a chest would give it
    ((byte[]) game.get("conditions"))[3] |= 1; // condition 3, pir1's entrance opened by a talk
    walkTo(DOWN, 408);
    warp(RIGHT, 0, 2432, 1000);

    walkTo(LEFT, 2112);
    warp(UP, 6, 176, 296); // pir1
    game.press(FIRE); // "It's pitch-black here."
    warp(UP, 7, 176, 296); // pir2
    warp(UP, 8, 176, 296); // pir3
    warp(UP, 9, 176, 296); // pir4
    // Going down, he arrives at y 88 of the floor below.
    warp(DOWN, 8, 176, 88);
    warp(DOWN, 7, 176, 88);
    warp(DOWN, 6, 176, 88);
    warp(DOWN, 0, 2112, 1000);

    walkTo(RIGHT, 2368);
    warp(UP, 10, 176, 296); // uyrp1
    game.press(FIRE);
    warp(UP, 11, 176, 296); // uyrp2
    warp(DOWN, 10, 176, 88);
    warp(DOWN, 0, 2368, 1000);
  }

  /** Opens the icon menu with FIRE, turns it to the entry (0 Interact, 1 Attack, 2 Magic, 3 Equipment, 4 Search,
   * 5 Items, 6 Status, 7 Wait) with RIGHT, and takes it with FIRE. */
  private void iconMenu(int entry) {
    game.press(FIRE);
    game.waitFor("the icon menu", () -> game.state() == 15 && (Integer) game.get("subState") == 0);
    // After each RIGHT the icons turn; a press during the turn could be lost, so each one waits
    // for subState 0.
    for (int i = 0; i < entry; i++) {
      game.press(RIGHT);
      game.waitFor("the icons turned", () -> (Integer) game.get("subState") == 0);
    }
    game.press(FIRE);
  }

  private int tile(int tx, int ty) {
    // Bytes are signed; & 0xFF reads them as 0..255, so (byte) -110 becomes 146.
    return ((byte[][]) game.get("levelMap"))[ty][tx] & 0xFF;
  }

  @Test
  public void dungeonsAreDarkWithoutALightAndHoldTrapsASecretPassageAndAClayTablet() {
    game = Game.newGame();
    seedDice();
    walkTo(DOWN, 408);
    warp(RIGHT, 0, 2432, 1000);
    walkTo(LEFT, 2368);
    warp(UP, 10, 176, 296); // uyrp1 without a light
    assertTrue(game.text().startsWith("It's pitch-black here."));
    // Black: without a light nothing of the floor is drawn.
    game.waitFor("darkness", () -> seen(176, 248) == 0);
    game.press(FIRE);
    // With no light left he is carried back out to the overland, at the x of the entrance.
    game.waitFor("carried out", () -> game.text().startsWith("Your last source of light has been used up."));
    assertEquals(0, game.map());
    assertEquals(2368, game.hero()[0]);
    game.press(FIRE);

    game.vars()[89] = 2; // two torches: a trade or a chest would give them
    warp(UP, 10, 176, 296);
    game.press(FIRE); // "It's pitch-black here.": the torches take him no further
    assertEquals(10, game.map());
    game.waitFor("darkness", () -> seen(176, 248) == 0);
    iconMenu(5); // Items
    game.waitForState(11);
    assertArrayEquals(new String[] {"Torch"}, (String[]) game.get("actualChoiceBox"));
    game.press(FIRE);
    game.waitFor("the torch lit", () -> game.text().equals("You light a torch."));
    game.waitFor("the floor seen", () -> seen(176, 248) == 0x7A5A3A);
    game.press(FIRE);

    walk(LEFT, () -> game.state() == 24); // the arrow trap at (6,19) shoots from its launcher at (6,11)
    game.waitFor("the arrow's end", () -> game.text().contains("arrow"));
    assertEquals(146, tile(6, 19));
    game.press(FIRE);
    game.waitForState(RUNNING);

    walkTo(UP, 216);
    // dice that throw multiples of six: the trap is a rock trap, whose stones fall in batches
    game.set("random", new java.util.Random(SEED) { public int nextInt() { int r = super.nextInt(); return r - r % 6; } });
    walk(RIGHT, () -> game.text().startsWith("You've walked into")); // the trap at (15,14)
    assertTrue(game.text().startsWith("You've walked into a rock trap"));
    assertTrue("every batch of stones fell", (Boolean) game.get("pAddFinished"));
    // The plain seeded dice again for the rest of the walk.
    seedDice();
    assertEquals(146, tile(15, 14));
    game.press(FIRE);
    game.waitForState(RUNNING);

    walkTo(RIGHT, 272);
    walkTo(DOWN, 256);
    walkUntilBlocked(RIGHT); // the wall in front of the hidden room
    assertEquals(272, game.hero()[0]);
    iconMenu(4); // Search
    game.waitForState(RUNNING);
    walkTo(RIGHT, 320); // through the secret passage
    assertEquals(256, game.hero()[1]);

    // Placed at the way out so DOWN leaves the dungeon.
    game.place(176, 296); // a walk back the way he came: placed at the way out
    warp(DOWN, 0, 2368, 1000);
    ((byte[]) game.get("conditions"))[3] |= 1; // condition 3, pir1's entrance opened by a talk
    walkTo(LEFT, 2112);
    warp(UP, 6, 176, 296); // pir1
    game.press(FIRE);
    walkTo(LEFT, 80);
    iconMenu(4); // Search
    game.waitFor("the tablet found", () -> game.text().equals("You have found a clay tablet."));
    game.press(FIRE);
    iconMenu(5); // Items: the tablet read
    game.waitForState(11);
    // The tablet is listed right after the torch left over.
    game.press(DOWN); // under the torch left
    int choice = (Integer) game.get("actualChoice");
    assertEquals("Clay tablet", ((String[]) game.get("actualChoiceBox"))[choice]);
    assertEquals("Old signs scratched into clay.", ((String[]) game.get("inventoryDescription"))[choice]);
  }

  private int vehicle() {
    return (Integer) game.get("actualVehicle");
  }

  @Test
  public void horseIsMountedAndLeftAndTheShipSailsOnWaterNotOnLandAndLandsOnGround() {
    game = Game.newGame();
    seedDice();
    game.vars()[50] = 1; // the horse: bought from a merchant
    game.vars()[54] = 1; // the ship: bought or given through a talk
    walkTo(DOWN, 408);
    warp(RIGHT, 0, 2432, 1000);

    iconMenu(5); // Items
    game.waitForState(11);
    assertArrayEquals(new String[] {"Horse", "Ship"}, (String[]) game.get("actualChoiceBox"));
    game.press(FIRE);
    game.waitForState(RUNNING);
    assertEquals(1, vehicle());
    game.waitFor("the horse seen", () -> seen(2432 + 12, 1000 + 12) == 0xA0522D);
    walkTo(LEFT, 2400);
    int x = game.hero()[0];
    game.press(SOFT_RIGHT); // get off
    assertEquals(0, vehicle());
    // Getting off moves him 4 px right.
    assertEquals(x + 4, game.hero()[0]);
    game.waitFor("the hero seen on foot", () -> seen(x + 4 + 8, 1000 + 12) == 0xFFFF00);

    game.place(2064, 1736); // a long walk: placed on the beach below the ship
    // On foot the water stops him at y 1720.
    walkUntilBlocked(UP); // on foot the water stops him
    assertEquals(1720, game.hero()[1]);
    iconMenu(0); // Interact: board the ship
    game.waitFor("on board", () -> vehicle() == 2);
    assertEquals(2065, game.hero()[0]);
    assertEquals(1690, game.hero()[1]);
    walkUntilBlocked(UP); // across the bay to its top row 92
    assertEquals(2065, game.hero()[0]);
    assertEquals(1464, game.hero()[1]);
    game.press(SOFT_RIGHT); // Debark: onto the ground above
    assertEquals(0, vehicle());
    assertEquals(1448, game.hero()[1]); // on the ground above the bay: his feet on grass (tile 0)
    // fx takes x and x + 15, his left and right columns; y + 8 and y + 23 are the rows of his
    // feet: 1456 >> 4 and 1471 >> 4 both give tile row 91.
    for (int fx = game.hero()[0]; fx < game.hero()[0] + 16; fx += 15) {
      assertEquals(0, tile(fx >> 4, (1448 + 8) >> 4));
      assertEquals(0, tile(fx >> 4, (1448 + 23) >> 4));
    }
    assertEquals("the ship stays where he left it", 2065, game.get("shipSaveX"));
    assertEquals(1464, game.get("shipSaveY"));
  }

  /** Moves down the choice box to the entry and takes it with FIRE. */
  private void choose(String entry) {
    // At most ten DOWNs; the assertion after the loop fails if the entry was never reached.
    for (int i = 0; i < 10 && !entry.equals(((String[]) game.get("actualChoiceBox"))[(Integer) game.get("actualChoice")]); i++) {
      game.press(DOWN);
    }
    assertEquals(entry, ((String[]) game.get("actualChoiceBox"))[(Integer) game.get("actualChoice")]);
    game.press(FIRE);
  }

  private String chosen() {
    return ((String[]) game.get("actualChoiceBox"))[(Integer) game.get("actualChoice")];
  }

  @Test
  public void iconMenuInteractsCastsEquipsSearchesUsesItemsShowsTheStatusAndWaits() {
    game = Game.newGame();
    int[] vars = game.vars();
    // what trade lists, chests and the trainer would give
    vars[35] = 1; // a healing potion
    vars[64] = 1; // sage, a herb
    vars[68] = 1; // arnica, the herb the spell Heal needs
    vars[30] = 1; // the spell Heal
    vars[9] = 20; // astral energy
    vars[70] = vars[74] = 1; // a dagger, a battle axe (agility 90 needed)
    vars[75] = vars[77] = 1; // leather armour, plate armour (strength 90 needed)
    vars[3] = vars[4] = 20; // strength, agility
    vars[89] = vars[22] = vars[43] = vars[92] = vars[59] = vars[60] = 1; // more things: 9 in the bag, 8 shown at a time

    iconMenu(0); // Interact: the villager beside the start
    game.waitForState(9);
    // Up to 20 FIREs turn the pages and take the last answer.
    for (int i = 0; i < 20 && game.state() != RUNNING; i++) game.press(FIRE);
    game.waitForState(RUNNING);
    walkUntilBlocked(UP);
    iconMenu(0); // Interact with nobody near
    game.waitFor("nobody", () -> game.text().equals("There is no one you can talk to here"));
    game.press(FIRE);

    iconMenu(4); // Search
    game.waitFor("nothing found", () -> game.text().equals("There is nothing special here."));
    game.press(FIRE);

    vars[8] = 10; // hurt
    iconMenu(5); // Items
    game.waitForState(11);
    assertEquals(9, choices().length);
    // Screen pixel (120, 158).
    game.waitFor("the arrow for more at the list's foot", () -> game.pixel(120, 30 + 134 - 6) == 0xFFFFFF);
    choose("Healing potion");
    game.waitFor("the potion drunk", () -> game.text().equals("New vitality flows through your body."));
    assertTrue(vars[8] >= 60);
    assertEquals(0, vars[35]);
    game.press(FIRE);
    iconMenu(5);
    game.waitForState(11);
    choose("Sage");
    game.waitFor("the herb kept for a spell", () -> game.text().equals("This item can't be used here."));
    assertEquals(1, vars[64]);
    game.press(FIRE);

    vars[8] = 50;
    iconMenu(2); // Magic
    game.waitForState(10);
    choose("Heal");
    game.waitForState(RUNNING);
    // Heal from 50 ends at 99, costs the arnica and 10 astral energy.
    assertEquals(99, vars[8]);
    assertEquals(0, vars[68]);
    assertEquals(20 - 10, vars[9]);

    iconMenu(3); // Equipment: weapons
    game.waitForState(12);
    game.press(DOWN, DOWN); // Battle axe
    assertEquals("Battle axe", chosen());
    game.press(FIRE); // refused: too little agility
    // Still in the weapon list: the refusal leaves him there and shows the reason as the entry's
    // description.
    assertEquals(12, game.state());
    assertEquals("You aren't agile enough use this weapon!",
        ((String[]) game.get("inventoryDescription"))[(Integer) game.get("actualChoice")]);
    choose("Dagger");
    game.waitForState(RUNNING);
    assertEquals(1, game.get("actualWeapon"));
    iconMenu(3);
    game.waitForState(12);
    game.press(RIGHT); // the armour tab
    game.waitForState(13);
    game.press(DOWN, DOWN);
    assertEquals("Plate armour", chosen());
    game.press(FIRE); // refused: too little strength
    assertEquals(13, game.state());
    choose("Leather armour");
    game.waitForState(RUNNING);
    assertEquals(1, vars[7]);

    iconMenu(6); // Status
    game.waitForState(16);
    game.press(SOFT_RIGHT);
    game.waitForState(RUNNING);

    iconMenu(7); // Wait
    game.waitForState(RUNNING);
    assertFalse((Boolean) game.get("showTextBox"));
  }

  private String[] choices() {
    return (String[]) game.get("actualChoiceBox");
  }

  @Test
  public void mainMenuSavesIntoThreeSlotsLoadsSwitchesMusicHelpsQuitsAndTheTitleLoadsAfterARestart() {
    game = Game.start();
    game.toTitleMenu();
    game.press(SOFT_LEFT); // Load game
    game.waitForState(19);
    assertEquals("*** leer ***", chosen());
    game.press(FIRE); // an empty slot is refused
    // The pause gives the loop time to react; the state must still be the slot list.
    Game.sleep(300);
    assertEquals(19, game.state());
    game.stop();

    game = Game.newGame();
    for (int slot = 0; slot < 3; slot++) {
      // Slot 0 is saved at the start, slots 1 and 2 at the house's back wall, so the two loads
      // below can tell them apart.
      if (slot == 1) walkUntilBlocked(UP);
      game.press(SOFT_LEFT); // the main menu
      game.waitForState(20);
      assertArrayEquals(new String[] {"Save", "Load", "Music: off", "Help", "Quit game"}, choices());
      game.press(FIRE); // Save
      game.waitForState(22);
      for (int i = 0; i < slot; i++) game.press(DOWN);
      game.press(FIRE);
      game.waitFor("saved", () -> game.text().equals("The game has been saved."));
      game.press(FIRE);
      game.waitForState(RUNNING);
    }
    game.press(SOFT_LEFT, DOWN, FIRE); // Load
    game.waitForState(19);
    // Each filled slot shows the same label.
    assertArrayEquals(new String[] {"a/Cerfax", "a/Cerfax", "a/Cerfax"}, choices());
    game.press(FIRE); // slot 1, saved at the start
    game.waitForState(RUNNING);
    assertEquals(496, game.hero()[0]);
    assertEquals(144, game.hero()[1]);

    // Music stays in the menu after a press, so the label can be read switching on and back off.
    game.press(SOFT_LEFT, DOWN, DOWN, FIRE); // Music
    game.waitFor("music on", () -> choices()[2].equals("Music: on"));
    game.press(FIRE);
    game.waitFor("music off", () -> choices()[2].equals("Music: off"));
    game.press(SOFT_RIGHT);
    game.waitForState(RUNNING);

    game.press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE); // Help
    game.waitForState(28);
    assertTrue(((String) game.get("textBoxContent")).length() > 0);
    while (game.state() == 28) game.press(FIRE);
    game.waitForState(RUNNING);

    // UP from the first entry reaches the last, Quit game.
    game.press(SOFT_LEFT, UP, FIRE); // Quit game
    assertTrue((Boolean) game.get("isConfirmDialog"));
    game.press(SOFT_RIGHT); // No
    game.waitForState(RUNNING);
    assertFalse(game.ended());
    game.press(SOFT_LEFT, UP, FIRE);
    game.press(SOFT_LEFT); // Yes
    game.waitFor("the MIDlet ends", game::ended);

    game = Game.restart(); // the record stores stay
    // 26 is the title, 21 its menu.
    game.waitForState(26);
    game.press(FIRE);
    game.waitForState(21);
    game.press(SOFT_LEFT); // Load game
    game.waitForState(19);
    game.press(DOWN, FIRE); // slot 2, saved at the house's back wall
    game.waitForState(RUNNING);
    assertEquals("a", game.get("userName"));
    assertEquals(4, game.map());
    assertEquals(496, game.hero()[0]);
    assertEquals(88, game.hero()[1]);
  }

  @Test
  public void hidingTheMidletPausesTheGameAndTheRightSoftKeyGoesOn() {
    game = Game.newGame();
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    Displayable canvas = display.getCurrent();
    display.setCurrent(new Form("A call")); // as a phone does: another screen hides the canvas
    game.waitForState(38);
    Game.sleep(300);
    assertEquals(38, game.state());
    display.setCurrent(canvas);
    game.waitFor("the canvas shown", () -> (Boolean) game.get("isShown"));
    // Showing the canvas again does not end the pause, and FIRE does not either; only SOFT_RIGHT
    // goes on.
    assertEquals(38, game.state()); // still paused until the player goes on
    game.press(FIRE);
    assertEquals(38, game.state());
    game.press(SOFT_RIGHT); // continue
    game.waitForState(RUNNING);
    // Walking checks that keys move the hero again.
    walkTo(DOWN, 160);
  }
}
