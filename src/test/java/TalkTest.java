/*
 * Drives a running game through key presses and reads and writes of its fields by name, to check
 * the talks. Helpers find a person or chest by its script line, put the hero one tile below it,
 * open the icon menu, take Interact and wait for the talk state. Tests then read the text box, the
 * choice box, the hero's variables and condition bits. They pick answers by label and turn pages,
 * and settle waits for the game loop after each step before the next check. Each test builds its
 * own game, and stop ends it after every test.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Talks (bytecode.dat, text.txt): people, questions, trade, the innkeeper, the trainer, chests, healer, guards, dealer, ship, the end. */
public class TalkTest {
  /**
   * State numbers as game.state() returns them; some tests also compare states as bare numbers.
   */
  static final int WALK = 1, TALK = 9, TRAINING = 18, END_TEXT = 29, TITLE = 26, TITLE_MENU = 21;
  /**
   * Index of the gold in game.vars(); the trade, innkeeper and healer tests start from 200 when
   * they subtract prices.
   */
  static final int GOLD = 23;

  /**
   * Set by newGame or restart and null before that, which stop checks.
   */
  Game game;

  @After
  public void stop() {
    // Ends the test's game so the next test starts its own; a test that failed before making one
    // leaves the field null.
    if (game != null) game.stop();
  }

  /** A new game: the hero stands in the house of the start in druide (roof 101), the villager to his right. */
  private void newGame() {
    game = Game.newGame();
  }

  /** The person or chest on script line 'line' in the map. */
  private int[] npc(int line) {
    for (int[] c : (int[][]) game.get("charParams")) {
      // Takes the first charParams entry that is not the hero, has at least 13 ints, holds 13 or
      // 22 to 99 at index 5, and has the script line at index 12.
      if (c != null && c.length > 12 && c != game.hero() && (c[5] == 13 || c[5] >= 22 && c[5] < 100) && c[12] == line) return c;
    }
    // No match fails the test here, with the line in the message, instead of returning null.
    throw new AssertionError("nobody on line " + line);
  }

  /** Puts the hero one tile below the person of script line 'line' (walking there by keys would be long). */
  private void placeBelow(int line) {
    int[] c = npc(line);
    // Indexes 0 and 1 are the entry's pixel x and y, so adding 16 to y puts the hero one 16-pixel
    // tile lower.
    game.place(c[0], c[1] + 16);
  }

  /** FIRE opens the icon menu, FIRE again takes its first icon, Interact. */
  private void interact() {
    game.press(Game.FIRE);
    // State 15 with subState 0 is the icon menu ready for input, so the second FIRE is sent only
    // once the menu has reached it.
    game.waitFor("the icon menu", () -> game.state() == 15 && (Integer) game.get("subState") == 0);
    game.press(Game.FIRE);
  }

  /**
   * Fails through npc when nobody has that script line; on return the first page can be read at
   * once.
   */
  private void talkTo(int line) {
    placeBelow(line);
    interact();
    game.waitForState(TALK);
  }

  /** Waits until the game loop has taken the choice or page. */
  private void settle() {
    // Waits for finishOk to turn false and then 150 ms more, so the next text() or choices() read
    // sees the result of the step.
    game.waitFor("the loop takes it", () -> !(Boolean) game.get("finishOk"));
    Game.sleep(150);
  }

  private String text() {
    return (String) game.get("textBoxContent");
  }

  /** FIRE: the next page, or the end of the text. */
  private void page() {
    game.press(Game.FIRE);
    settle();
  }

  private String[] choices() {
    // Needs both the talk state and a shown choice box, so the array is the current question's and
    // not a page of text.
    game.waitFor("the questions", () -> game.state() == TALK && (Boolean) game.get("showChoiceBox"));
    return (String[]) game.get("actualChoiceBox");
  }

  /** Picks the entry starting with 'label' (DOWN to it, FIRE). */
  private void choose(String label) {
    String[] entries = choices();
    int i = 0;
    // The ++i < entries.length assert fails with the label and the whole list before entries[i]
    // can run past the end. For example, Yes in [No, Yes] stops at i = 1, and one DOWN is pressed.
    while (!entries[i].startsWith(label)) {
      assertTrue(label + " in " + Arrays.toString(entries), ++i < entries.length);
    }
    // The box starts on entry 0, so i DOWN presses reach entry i.
    for (int k = 0; k < i; k++) game.press(Game.DOWN);
    game.press(Game.FIRE);
    settle();
  }

  private boolean hasChoice(String label) {
    // Matches the start of the entry only, since some entries carry a price after the label.
    for (String s : choices()) if (s.startsWith(label)) return true;
    return false;
  }

  private boolean flag(int bit, int idx) {
    // Tests conditions[idx] & (1 << bit), because shift binds tighter than &; flag(0, 3) is bit 0
    // of byte 3.
    return (((byte[]) game.get("conditions"))[idx] & 1 << bit) != 0;
  }

  /** Sends the hero through warp 'code' as a trigger of the map does (the way there by keys is long). */
  private void warp(int code, int map) {
    // Writing mapToWarp lets the game run the warp itself; the wait then needs both the target map
    // and the walking state.
    game.set("mapToWarp", code);
    game.waitFor("map " + map, () -> (Integer) game.get("actualMap") == map && game.state() == WALK);
    // A text box shown on arrival is closed so that later key presses reach the map.
    if ((Boolean) game.get("showTextBox")) game.press(Game.SOFT_RIGHT); // "It's pitch-black here."
  }

  private void waitLong(String what, BooleanSupplier condition) {
    // Up to ten waitFor rounds, ending early once the condition holds. A timeout in the first nine
    // rounds is swallowed, and only the tenth is rethrown.
    for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
      try {
        game.waitFor(what, condition);
      } catch (AssertionError e) {
        if (i == 9) throw e;
      }
    }
  }

  @Test
  public void talkToAPersonTurnsThePagesThenNobodyIsLeftToTalkTo() {
    newGame();
    // Holding RIGHT for 600 ms walks into the villager, who blocks the hero next to him.
    game.hold(Game.RIGHT, 600); // the villager stops him
    interact();
    game.waitForState(TALK);
    assertTrue(text().startsWith("Good day, stranger!"));
    // A nextPageIndex above 0 shows the greeting spans more than one page, which the page() check
    // below needs.
    game.waitFor("a second page", () -> (Integer) game.get("nextPageIndex") > 0);
    page();
    assertTrue((Integer) game.get("actualPageOffset") > 0);
    while (!(Boolean) game.get("showChoiceBox")) page();
    assertArrayEquals(new String[] {"Farewell."}, choices());
    choose("Farewell.");
    game.waitForState(WALK);
    // Walking left leaves nobody in reach, so Interact shows a plain text box instead of entering
    // the talk.
    game.hold(Game.LEFT, 600);
    interact();
    game.waitFor("the text box", () -> (Boolean) game.get("showTextBox"));
    assertEquals("There is no one you can talk to here", text());
  }

  @Test
  public void questionsShowOnConditionsAndAnswersSetThem() {
    newGame();
    talkTo(1);
    assertEquals("Psst, over here.", text());
    page();
    // Tell me a secret. appears only after Who are you? was answered.
    assertArrayEquals(new String[] {"Who are you?", "Goodbye."}, choices());
    choose("Who are you?");
    assertTrue(text().startsWith("I keep the old secrets"));
    page();
    assertArrayEquals(new String[] {"Who are you?", "Tell me a secret.", "Goodbye."}, choices());
    // Read before the answer, so the test proves the answer sets the bit.
    assertFalse(flag(0, 3));
    choose("Tell me a secret.");
    assertTrue(flag(0, 3)); // the pyramid's lock (condition 3)
    page();
    assertTrue(hasChoice("What do I do now?"));
    choose("Goodbye.");
    game.waitForState(WALK);
  }

  @Test
  public void tradeBuysSellsRefusesAndReturnsToTheMerchant() {
    newGame();
    talkTo(2);
    page();
    choose("Weapons");
    // 127 is the id the talk switches to for the weapons list; Back later returns to id 2, the
    // merchant's script line.
    assertEquals(127, game.get("actualNpcId"));
    assertTrue((Boolean) game.get("tradeMode")); // the gold is shown above the list
    // The entry is matched by its raw text, with its # separators.
    choose("Dagger#5#4#");
    assertTrue(text().startsWith("Buy Dagger for "));
    // Strips every non-digit, so the price must be the only number in the question; Buy Dagger for
    // 15 gives 15.
    int price = Integer.parseInt(text().replaceAll("\\D", ""));
    page();
    choose("Yes");
    assertEquals("It's a deal.", text());
    // Index 70 counts the daggers held.
    assertEquals(200 - price, game.vars()[GOLD]);
    assertEquals(1, game.vars()[70]);
    page();
    // The bought dagger is no longer offered.
    assertFalse(hasChoice("Dagger"));
    choose("Battle axe");
    page();
    choose("Yes");
    assertEquals("You don't have enough gold.", text());
    // A refused buy leaves the gold unchanged.
    assertEquals(200 - price, game.vars()[GOLD]);
    page();
    choose("Back");
    assertEquals(2, game.get("actualNpcId"));
    choose("I want to sell something.");
    page();
    choose("Weapons");
    // Bit 0 of byte 0 is set while the sell list is open, and Back clears it again.
    assertTrue(flag(0, 0)); // sell mode
    // Only things held are listed for sale: the one dagger, plus Back.
    assertEquals(2, choices().length); // the dagger and Back
    choose("Dagger");
    assertTrue(text().startsWith("Sell Dagger for "));
    int paid = Integer.parseInt(text().replaceAll("\\D", ""));
    page();
    choose("Yes");
    assertEquals(200 - price + paid, game.vars()[GOLD]);
    assertEquals(0, game.vars()[70]);
    page();
    choose("Back");
    assertEquals(2, game.get("actualNpcId"));
    assertFalse(flag(0, 0));
    assertFalse((Boolean) game.get("tradeMode"));
  }

  @Test
  public void theInnkeepersMealIsPaidFor() {
    newGame();
    talkTo(3);
    // Set after the talk has begun, giving the meal something to raise.
    game.vars()[8] = 1; // wounded
    page();
    choose("What do you have to eat?");
    assertEquals(131, game.get("actualNpcId"));
    String meal = choices()[0];
    assertTrue(meal.startsWith("Hot meal ("));
    choose("Hot meal");
    assertEquals("You eat well and feel rested.", text());
    assertEquals(200 - Integer.parseInt(meal.replaceAll("\\D", "")), game.vars()[GOLD]);
    assertTrue(game.vars()[8] > 1);
    page();
    int food = game.vars()[21], gold = game.vars()[GOLD];
    // The price is parsed only from the '(' on, so the 20 of the days is not read into it.
    String provisions = choices()[1];
    choose("Provisions for 20 days");
    assertEquals(food + 20, game.vars()[21]);
    assertEquals(gold - Integer.parseInt(provisions.substring(provisions.indexOf('(')).replaceAll("\\D", "")), game.vars()[GOLD]);
    page();
    choose("Back");
    assertEquals(3, game.get("actualNpcId"));
  }

  @Test
  public void theTrainerSpendsPointsWithTheBarsAndTakesTheHeroBack() {
    newGame();
    // Three points to spend, of which the training below uses two.
    game.set("attributeAttackDefense", 3); // as a level up gives them
    talkTo(11);
    assertEquals("I see you have grown. Let us train!", text());
    page();
    int attack = game.vars()[5];
    choose("Attack and defence");
    game.waitForState(TRAINING);
    // Each RIGHT adds one point to the bar, and FIRE confirms: attack at index 5 rises by 2, and 3
    // - 2 = 1 point is left.
    game.press(Game.RIGHT, Game.RIGHT, Game.FIRE);
    game.waitForState(TALK);
    assertEquals(attack + 2, game.vars()[5]);
    assertEquals(1, game.get("attributeAttackDefense"));
    // Training hands control back to the trainer's talk, id 11.
    assertEquals(11, game.get("actualNpcId"));
    assertTrue(hasChoice("Skills"));
  }

  @Test
  public void aChestOpensOnceAndStaysOpenAfterSaveAndLoad() {
    newGame();
    talkTo(111);
    // 50 gold found: 200 becomes 250, and index 35 becomes 1.
    assertTrue(text().startsWith("You open the chest and find 50 gold"));
    assertEquals(250, game.vars()[GOLD]);
    assertEquals(1, game.vars()[35]);
    page();
    game.waitForState(WALK);
    // The hero has not moved, so Interact reaches the same chest again.
    interact();
    game.waitForState(TALK);
    assertEquals("The chest is empty.", text());
    page();
    game.waitForState(WALK);
    // SOFT_LEFT opens the main menu (state 20), FIRE takes Save (state 22), and FIRE takes the
    // first slot.
    game.press(Game.SOFT_LEFT); // main menu: Save, the first slot
    game.waitForState(20);
    game.press(Game.FIRE);
    game.waitForState(22);
    game.press(Game.FIRE);
    game.waitFor("saved", () -> (Boolean) game.get("showTextBox"));
    // The saved record outlives the stop, so the load below runs in a fresh game.
    game.stop();

    game = Game.restart();
    game.toTitleMenu();
    game.press(Game.FIRE); // Load game, the first slot
    game.waitForState(19);
    game.press(Game.FIRE);
    game.waitForState(WALK);
    assertEquals(250, game.vars()[GOLD]);
    talkTo(111);
    assertEquals("The chest is empty.", text());
  }

  @Test
  public void theHealerHealsAndCuresForGold() {
    newGame();
    talkTo(4);
    game.vars()[8] = 1; // wounded
    game.vars()[10] = 5; // poisoned (set in the talk: on the map the poison would act at once)
    page();
    // Both prices are read before either choice is taken; by the end only Goodbye is left.
    String heal = choices()[0], cure = choices()[1];
    assertTrue(heal.startsWith("Heal my wounds (") && cure.startsWith("Cure the poison ("));
    choose("Heal my wounds");
    assertEquals(200 - Integer.parseInt(heal.replaceAll("\\D", "")), game.vars()[GOLD]);
    assertTrue(game.vars()[8] > 1);
    page();
    int gold = game.vars()[GOLD];
    choose("Cure the poison");
    assertEquals("The poison has left your blood.", text());
    assertEquals(gold - Integer.parseInt(cure.replaceAll("\\D", "")), game.vars()[GOLD]);
    assertEquals(0, game.vars()[10]);
    page();
    assertArrayEquals(new String[] {"Goodbye."}, choices());
  }

  @Test
  public void theGuardsStepAside() {
    newGame();
    warp(1, 2); // the castle's hall
    // The guard's x is taken before the answer, so his move can be measured.
    game.hold(Game.UP, 2500); // up to the guards in the doorway
    int guardX = npc(65)[0];
    interact();
    game.waitForState(TALK);
    assertEquals("Halt! Who goes there?", text());
    page();
    choose("I wish to see the king.");
    assertEquals("Pass then.", text());
    // The guard moves 32 px, two tiles, to the right.
    assertEquals(guardX + 32, npc(65)[0]);
    page();
    choose("Goodbye.");
    game.waitForState(WALK);
  }

  @Test
  public void theDealersGameIsWonOrLost() {
    newGame();
    talkTo(5);
    page();
    choose("Deal the cards.");
    // Dealing costs 10 of the 200 gold.
    assertEquals(190, game.vars()[GOLD]);
    assertTrue(text().startsWith("You hold "));
    page();
    assertArrayEquals(new String[] {"Another card.", "I'll stay.", "Goodbye."}, choices());
    choose("I'll stay.");
    // A win reads won or devil and pays 20 (190 to 210); lost leaves 190.
    boolean won = text().contains("won") || text().contains("devil");
    assertTrue(text(), won || text().contains("lost"));
    assertEquals(won ? 210 : 190, game.vars()[GOLD]);
    page();
    assertTrue(hasChoice("Deal the cards."));
  }

  @Test
  public void theShipIsGivenAndMubrakShown() {
    newGame();
    talkTo(112);
    page();
    assertEquals(1, game.vars()[56]); // the letter from the chest
    talkTo(6);
    page();
    choose("I bring a letter for you.");
    // Handing over the letter sets index 54 and spends index 56, and Buy the ship is then no
    // longer offered.
    assertEquals(1, game.vars()[54]);
    assertEquals(0, game.vars()[56]);
    page();
    assertFalse(hasChoice("Buy the ship"));
    choose("Goodbye.");
    game.waitForState(WALK);
    talkTo(7);
    page();
    choose("Have you heard of Mubrak?");
    assertEquals(1, game.vars()[55]);
    page();
    choose("Goodbye.");
    game.waitForState(WALK);
    warp(0, 0); // out to the overland
    // Index 55 set by the talk changes this overland tile, read after the warp has loaded the map.
    assertNotEquals(-108, ((byte[][]) game.get("levelMap"))[10][178]); // the island is there
  }

  @Test
  public void theBossFightFollowsHisTalk() {
    newGame();
    game.vars()[57] = 1; // a magic lamp for the dark dungeon
    // Two warps with code 13 go first to map 10, then on to map 11.
    warp(13, 10);
    warp(13, 11);
    talkTo(8);
    page();
    choose("Your reign ends today!");
    assertEquals("Then die, fool!", text());
    page();
    // Either state passes; the test only checks that the talk leads into a fight.
    game.waitFor("the fight", () -> game.state() == 2 || game.state() == 23);
  }

  @Test
  public void theEndTalkEndsTheGameAndTheCodeShowsOnTheTitle() {
    newGame();
    game.vars()[57] = 1; // a magic lamp for the dark dungeon
    ((byte[]) game.get("conditions"))[1] |= 4; // condition 513: the boss is dead (his fight is not this test's)
    warp(13, 10);
    warp(13, 11);
    talkTo(9);
    assertEquals("You have beaten him! The land is free.", text());
    page();
    choose("Let us go home.");
    assertEquals("Yes, let us go.", text());
    page();
    game.waitForState(END_TEXT);
    while (!text().startsWith("Your code for Part 2: ")) page();
    String code = text().substring("Your code for Part 2: ".length());
    page();
    // The staff roll can outlast one waitFor timeout, so waitLong is used.
    waitLong("the title after the staff roll", () -> game.state() == TITLE);
    game.press(Game.FIRE);
    game.waitForState(TITLE_MENU);
    String[] menu = (String[]) game.get("actualChoiceBox");
    assertEquals("Show code", menu[menu.length - 1]);
    // length - 1 DOWN presses go from the first entry to the last one, Show code; a four-entry
    // menu takes three.
    for (int i = 1; i < menu.length; i++) game.press(Game.DOWN);
    game.press(Game.SOFT_LEFT);
    game.waitFor("the code", () -> (Boolean) game.get("showTextBox"));
    // The title must show the same code the end text gave.
    assertEquals(code, text());
  }
}
