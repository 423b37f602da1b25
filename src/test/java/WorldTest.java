import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** New game and the world: one test for each job a player does from the title menu's "New game". */
public class WorldTest {
  static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE,
      SOFT_LEFT = Game.SOFT_LEFT, SOFT_RIGHT = Game.SOFT_RIGHT;
  static final int RUNNING = 1, NEW_GAME = 4, ATTRIBUTES = 7, INTRO = 27;

  Game game;

  @After
  public void stop() {
    if (game != null) game.stop();
  }

  private int var(int i) {
    return ((int[]) game.get("game_vars"))[i];
  }

  private int[] hero() {
    return ((int[][]) game.get("charParams"))[0];
  }

  private int map() {
    return (Integer) game.get("actualMap");
  }

  /** Holds a key down until the condition holds (or 10 s pass), then lets it go, as a player walks. */
  private void walk(int key, BooleanSupplier until) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    try {
      game.waitFor("the walk " + key + " to its end", until);
    } finally {
      game.set("actualReleaseCode", 0);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
      game.waitFor("key " + key + " released",
          () -> (Integer) game.get("actualReleaseCode") == key && !(Boolean) game.get("aKeyIsReleased"));
    }
  }

  /** Walks until the hero stands still for a few frames: something stops him. */
  private void walkUntilBlocked(int key) {
    int[] last = {-1, -1, 0};
    walk(key, () -> {
      int[] h = hero();
      if (h[0] == last[0] && h[1] == last[1]) return ++last[2] > 10;
      last[0] = h[0];
      last[1] = h[1];
      last[2] = 0;
      return false;
    });
  }

  @Test
  public void newGameNamesAndCreatesTheHeroByHandAndAutomaticallyAndStartsInsideTheDruidesHouse() {
    game = Game.start();
    game.toTitleMenu();
    game.press(DOWN, SOFT_LEFT); // New game
    game.waitFor("the name keyboard", () -> game.state() == NEW_GAME && (Integer) game.get("overallIndex") == -1);
    game.press(SOFT_RIGHT); // an empty name is refused
    assertEquals(-1, game.get("overallIndex"));
    game.press(FIRE, SOFT_RIGHT); // "a"
    game.waitFor("the difficulty", () -> (Integer) game.get("overallIndex") == 0);
    assertEquals("a", game.get("userName"));

    // by hand: difficult (20 points), Defense, best skill Agility, all points on Charm
    game.press(DOWN, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE);
    game.waitFor("the bars", () -> (Integer) game.get("overallIndex") == 4);
    for (int i = 0; i < 19; i++) game.press(RIGHT);
    game.press(FIRE); // one point left: refused
    assertEquals(NEW_GAME, game.state());
    game.press(RIGHT, FIRE);
    game.waitForState(ATTRIBUTES);
    assertEquals(20, var(2)); // charm
    assertEquals(10, var(4)); // agility, the best skill
    assertEquals(35, var(6)); // defence 25 + 5 + agility / 2

    // automatically again: the same 20 points dealt anew
    game.press(DOWN, FIRE);
    game.waitFor("new attributes", () -> game.state() == ATTRIBUTES && var(2) != 20);
    assertEquals(30, var(2) + var(27) + var(3) + var(4));

    // by hand again: back to the name
    game.press(DOWN, DOWN, FIRE);
    game.waitFor("the name keyboard", () -> game.state() == NEW_GAME && (Integer) game.get("overallIndex") == -1);
    assertEquals("", game.get("inputWord"));
    game.press(FIRE, SOFT_RIGHT, FIRE, DOWN, FIRE); // "a", easy (50 points), automatically
    game.waitForState(ATTRIBUTES);
    assertEquals(60, var(2) + var(27) + var(3) + var(4));

    game.press(FIRE); // Yes
    game.waitForState(INTRO);
    assertTrue(((String) game.get("textBoxContent")).startsWith("The storm came without warning."));
    while (game.state() == INTRO) game.press(FIRE);
    game.waitForState(RUNNING);
    assertEquals(4, map());
    assertEquals(101, game.get("openRoof"));
    assertEquals(496, hero()[0]);
    assertEquals(144, hero()[1]);
  }

  /** The four directions, scrolling, a wall that stops the hero, a corner he slides past, the overland's water. */
  @Test
  public void heroWalksScrollsStopsAtAWallSlidesPastACornerAndSeesTheWaterMove() {
    game = Game.newGame();
    walkUntilBlocked(UP); // the house's back wall
    assertEquals(88, hero()[1]);
    assertEquals(0, game.get("yScroll"));

    walk(DOWN, () -> hero()[1] >= 400); // out of the house
    assertTrue((Integer) game.get("yScroll") > 0);
    int xScroll = (Integer) game.get("xScroll");
    walk(LEFT, () -> hero()[0] <= 410); // under the right half of the well (px 384..415, 352..383)
    assertTrue((Integer) game.get("xScroll") < xScroll);

    int[] lowestWhileBlocked = {9999};
    walk(UP, () -> {
      if (hero()[0] < 416) lowestWhileBlocked[0] = Math.min(lowestWhileBlocked[0], hero()[1]);
      return hero()[1] < 340;
    });
    assertEquals("the well stops his feet", 376, lowestWhileBlocked[0]);
    assertEquals("he slid right past its corner", 416, hero()[0]);

    walk(DOWN, () -> hero()[1] >= 408);
    walk(RIGHT, () -> map() == 0); // the gate to the overland
    game.waitForState(RUNNING);
    assertEquals(2432, hero()[0]);
    game.waitFor("a wave on the pond beside the landing", () -> {
      int xs = (Integer) game.get("xScroll"), ys = (Integer) game.get("yScroll");
      for (int x = 2480; x < 2544; x += 4) {
        for (int y = 1040; y < 1104; y += 4) {
          int c = game.pixel(x - xs, y - ys);
          if (c == 0x6C8CF4 || c == 0x9CB4FF) return true;
        }
      }
      return false;
    });
  }
}
