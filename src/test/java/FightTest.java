import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Enemies and fights (issue 6), and the sight rule of issue 3. */
public class FightTest {
  static final int MAP = 1, FIGHT = 2, ICON_MENU = 15;
  static final int RAT = 0, LEECH = 2, ARCHER = 3; // enemys.def
  static final int VITALITY = 8, ASTRAL = 9, EXPERIENCE = 0, LEVEL = 13, GOLD = 23; // game_vars

  Game game;

  @After
  public void stop() {
    if (game != null) game.stop();
  }

  int[][] chars() {
    return (int[][]) game.get("charParams");
  }

  int[] vars() {
    return (int[]) game.get("game_vars");
  }

  int map() {
    return (Integer) game.get("actualMap");
  }

  int subState() {
    return (Integer) game.get("subState");
  }

  String text() {
    return (Boolean) game.get("showTextBox") ? (String) game.get("textBoxContent") : "";
  }

  /** Holds a key in short steps until the condition holds. */
  void walkUntil(int key, String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out walking to " + what);
      game.hold(key, 35);
    }
  }

  /** The characters of the list (the game keeps them sorted by y, linked by [9]), the hero first or where he stands. */
  java.util.List<Integer> list() {
    java.util.List<Integer> l = new java.util.ArrayList<>();
    int[][] cp = chars();
    int p = (Integer) game.get("firstPointer");
    int last = (Integer) game.get("lastPointer");
    while (p >= 0) {
      l.add(p);
      if (p == last) break;
      p = cp[p][9];
    }
    return l;
  }

  /** The enemies in the list (sprite types 1..12). */
  java.util.List<Integer> enemies() {
    java.util.List<Integer> l = new java.util.ArrayList<>();
    for (int i : list()) if (chars()[i][5] > 0 && chars()[i][5] < 13) l.add(i);
    return l;
  }

  /** The walk value (.dts) of the tile under pixel x, y; 1 (wall) outside the map. */
  int walk(int x, int y) {
    byte[][] level = (byte[][]) game.get("levelMap");
    if (x < 0 || y < 0 || y >> 4 >= level.length || x >> 4 >= level[0].length) return 1;
    return ((byte[]) game.get("walkMap"))[level[y >> 4][x >> 4] & 0xFF];
  }

  /**
   * A new game, the hero out of druide's gate on the overland. He is placed before the gate (the walk from the house
   * is WorldTest's) and walks through it by keys. The game's dice are replaced by a seeded java.util.Random so that
   * the enemies spawned and the fights repeat from run to run.
   */
  void toOverland(long seed) {
    game = Game.newGame();
    game.set("random", new Random(seed));
    int[][] cp = chars();
    cp[0][0] = 600; // placed before the gate (see above)
    cp[0][1] = 408;
    walkUntil(Game.RIGHT, "the overland", () -> map() == 0);
    game.waitForState(MAP);
  }

  /**
   * Enemies spawn on the overland (when the map is entered and later by the game's timer) where they may stand, and
   * come after the hero; touching one starts a fight on the fight level getFightMapType picks (a land enemy of
   * terrain 1: levels 0-10, tiles 0..8), the hero and the enemies placed in the arena.
   */
  @Test
  public void enemiesSpawnComeAfterTheHeroAndTouchingOneStartsAFight() {
    toOverland(1);
    assertTrue("enemies on the overland", enemies().size() > 0);
    for (int e : enemies()) {
      int[] c = chars()[e];
      int feet = walk(c[0] + 8, c[1] + c[11] - 8);
      assertEquals("enemy " + e + " of type " + c[5] + " on its terrain", c[5] == 7 ? 2 : 0, feet == 3 ? (c[5] == 7 ? 2 : 0) : feet);
    }
    // the timer brings one more: set it due now
    int count = (Integer) game.get("enemyCount");
    for (int i = 0; i < 20 && (Integer) game.get("enemyCount") == count; i++) {
      game.set("nextEnemyAdd", 1);
      Game.sleep(100);
    }
    assertEquals(count + 1, (int) (Integer) game.get("enemyCount"));

    // a rat placed 48 px left of the hero, walking down: it turns towards him
    int rat = -1;
    for (int e : enemies()) if (chars()[e][12] == RAT) rat = e;
    assertTrue("a rat spawned", rat != -1);
    int[] r = chars()[rat];
    int[] hero = chars()[0];
    r[2] = 0;
    r[0] = hero[0] - 48;
    r[1] = hero[1] + 8;
    game.waitFor("the rat turns towards the hero", () -> r[2] == 2);
    // then placed right under him, walking up; he walks down into it
    r[0] = hero[0];
    r[1] = hero[1] + 28;
    r[2] = 1;
    walkUntil(Game.DOWN, "the rat", () -> game.state() != MAP);
    game.waitForState(FIGHT);
    assertEquals(13, map());
    assertEquals(rat, (int) (Integer) game.get("killedEnemy"));
    byte[][] level = (byte[][]) game.get("levelMap");
    for (int y = 5; y < 15; y++) {
      for (int x = 5; x < 15; x++) assertTrue("arena tile of levels 0-10", (level[y][x] & 0xFF) <= 8);
    }
    assertTrue(text().contains("Giant rat"));
    java.util.List<Integer> foes = enemies();
    assertEquals("level 1: one enemy", 1, foes.size());
    int[] foe = chars()[foes.get(0)];
    assertEquals(RAT, foe[12]);
    for (int[] c : new int[][] {chars()[0], foe}) {
      assertTrue("in the arena: " + c[0] + "," + c[1], c[0] >= 80 && c[0] + 16 <= 240 && c[1] + c[11] > 80 && c[1] + c[11] <= 240);
      assertEquals("on ground", 0, walk(c[0] + 8, c[1] + c[11] - 8));
    }
  }

  /** The icon menu's Attack on the map: nobody to attack. */
  @Test
  public void attackOnTheMapAttacksNobody() {
    game = Game.newGame();
    game.press(Game.FIRE);
    game.waitFor("the icon menu", () -> game.state() == ICON_MENU && subState() == 0);
    game.press('2');
    game.waitFor("the answer", () -> text().startsWith("You can't attack anyone here."));
    assertEquals(MAP, game.state());
  }
}
