/*
 * Drives the suite through Game from its start to the title menu and checks each screen by the
 * canvas's gameState and fields. toTitleMenu and choose are the shared steps: a start with no
 * stored records, the answer to the sound question, then moving down the menu and selecting with
 * the left soft key. After each test, stop sets the canvas's quitMe flag.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The start, the sound question, the logos and the title menu. */
public class StartTest {
  /**
   * The gameState values of these screens, as waitForState compares them.
   */
  static final int SOUND_QUESTION = 34, LOGOS = 33, TITLE = 26, TITLE_MENU = 21, HELP = 28, CREDITS = 30;

  Game game;

  @After
  public void stop() {
    if (game != null) game.stop();
  }

  /** From the start through the sound question and the logos to the title menu. */
  private void toTitleMenu(boolean music) {
    game = Game.start();
    game.waitForState(SOUND_QUESTION);
    // SOFT_LEFT answers the sound question with music on, SOFT_RIGHT with music off.
    game.press(music ? Game.SOFT_LEFT : Game.SOFT_RIGHT);
    game.waitForState(TITLE);
    game.press(Game.FIRE);
    game.waitForState(TITLE_MENU);
  }

  private void choose(int entry) {
    // Entries count from the top at 0: choose(3) presses DOWN three times, from Load game to Help,
    // then selects.
    for (int i = 0; i < entry; i++) game.press(Game.DOWN);
    game.press(Game.SOFT_LEFT);
  }

  @Test
  public void startReachesTheTitleMenuThroughTheSoundQuestionAndTheLogos() {
    game = Game.start();
    game.waitForState(SOUND_QUESTION);
    game.press(Game.SOFT_RIGHT);
    // With music declined, the logos come before the title.
    game.waitForState(LOGOS);
    game.waitForState(TITLE);
    game.waitFor("the title picture", () -> game.pixel(5, 5) == 0x802020);
    game.press(Game.FIRE);
    game.waitForState(TITLE_MENU);
    assertArrayEquals(new String[] {"Load game", "New game", "Music: off", "Help", "Credits", "Quit game"},
        (String[]) game.get("actualChoiceBox"));
    // the left soft key's label stands 3 px from the edge, as the right one does
    game.waitFor("the select label at x 3", () -> game.pixel(1, 312) == 0x802020 && game.pixel(3, 312) != 0x802020);
    game.press('#', '*', Game.DOWN); // before any hero is named: the menu goes on taking keys
    assertEquals(1, game.get("actualChoice"));
  }

  @Test
  public void helpAndCreditsOpenAndClose() {
    toTitleMenu(true);
    choose(3);
    game.waitForState(HELP);
    assertTrue(((String) game.get("textBoxContent")).length() > 0);
    game.press(Game.SOFT_RIGHT);
    // Closing help leads back to the title, not the menu, so FIRE is needed again.
    game.waitForState(TITLE);
    game.press(Game.FIRE);
    game.waitForState(TITLE_MENU);
    choose(4);
    game.waitForState(CREDITS);
    assertTrue(((String) game.get("textBoxContent")).startsWith("The Dark Dimension I:"));
    while (game.state() == CREDITS) game.press(Game.FIRE);
    game.waitForState(TITLE);
  }

  @Test
  public void musicSwitchIsStoredAtQuitAndReadAtTheNextStart() {
    toTitleMenu(true);
    choose(2);
    game.waitFor("music off", () -> "Music: off".equals(((String[]) game.get("actualChoiceBox"))[2]));
    // From Music (entry 2), three UPs wrap past the top to entry 5; the second SOFT_LEFT answers
    // the quit question.
    game.press(Game.UP, Game.UP, Game.UP, Game.SOFT_LEFT); // Quit game
    game.press(Game.SOFT_LEFT);
    game.waitFor("the MIDlet ends", game::ended);

    game = Game.restart();
    game.waitForState(LOGOS); // no sound question: the stored switch says off
    game.waitForState(TITLE);
    game.press(Game.FIRE);
    game.waitForState(TITLE_MENU);
    choose(2);
    game.waitFor("music on", () -> "Music: on".equals(((String[]) game.get("actualChoiceBox"))[2]));
    game.press(Game.UP, Game.UP, Game.UP, Game.SOFT_LEFT);
    game.press(Game.SOFT_LEFT);
    game.waitFor("the MIDlet ends", game::ended);

    // Music was switched back on before this quit, so the sound question shows again.
    game = Game.restart();
    game.waitForState(SOUND_QUESTION);
  }

  @Test
  public void quitAsksAndEndsTheMidlet() {
    toTitleMenu(false);
    choose(5);
    // Choosing Quit only opens a question; the MIDlet ends only when it is answered.
    assertTrue((Boolean) game.get("isConfirmDialog"));
    game.press(Game.SOFT_RIGHT); // No
    game.waitFor("the question closes", () -> !(Boolean) game.get("showTextBox"));
    assertFalse(game.ended());
    game.waitForState(TITLE_MENU);
    choose(5);
    game.press(Game.SOFT_LEFT); // Yes
    game.waitFor("the MIDlet ends", game::ended);
  }
}
