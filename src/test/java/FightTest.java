import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Enemies and fights, and the line of sight an enemy needs to shoot. */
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

  int subState() {
    return (Integer) game.get("subState");
  }

  /** Holds a key in short steps until the condition holds. */
  void walkUntil(int key, String what, BooleanSupplier condition) {
    // Walks are capped at 15 s. The failure message gives the hero's place, map, state and text to
    // show where the walk stuck.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out walking to " + what + ": at "
          + chars()[0][0] + "," + chars()[0][1] + " map " + game.map() + " state " + game.state() + "/" + subState() + " '" + game.text() + "'");
      // Short 35 ms holds let the condition be checked between steps, so the hero stops close to
      // where it first holds.
      game.hold(key, 35);
    }
  }

  /** The characters of the list (the game keeps them sorted by y, linked by [9]), the hero first or where he stands. */
  java.util.List<Integer> list() {
    java.util.List<Integer> l = new java.util.ArrayList<>();
    int[][] cp = chars();
    int p = (Integer) game.get("firstPointer");
    int last = (Integer) game.get("lastPointer");
    // This follows link [9] from firstPointer and stops at lastPointer, or at a negative link if
    // lastPointer is never met.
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
    // Only sprite types 1..12 count; type 0 and types 13 and up are left out.
    for (int i : list()) if (chars()[i][5] > 0 && chars()[i][5] < 13) l.add(i);
    return l;
  }

  /** The walk value (.dts) of the tile under pixel x, y; 1 (wall) outside the map. */
  int walk(int x, int y) {
    byte[][] level = (byte[][]) game.get("levelMap");
    // x >> 4 and y >> 4 turn pixels into 16 px tiles, e.g. pixel 600 lies in tile 37. Anything off
    // the map reads as wall, so edge probes never index out of range.
    if (x < 0 || y < 0 || y >> 4 >= level.length || x >> 4 >= level[0].length) return 1;
    // The & 0xFF makes tile bytes 0..255; tile numbers of 128 and up would otherwise index walkMap
    // negatively.
    return ((byte[]) game.get("walkMap"))[level[y >> 4][x >> 4] & 0xFF];
  }


  /** Enemy e of the map, placed right under the hero and walking up; he walks down into it and the fight begins. */
  void touch(int e) {
    int[] foe = chars()[e];
    int[] hero = chars()[0];
    foe[0] = hero[0];
    // 28 px below the hero, not yet touching him, so the fight starts from his own walk down into
    // it.
    foe[1] = hero[1] + 28;
    foe[2] = 1;
    // Leaving MAP is not yet the fight; other states may come between, hence the second wait.
    walkUntil(Game.DOWN, "the enemy", () -> game.state() != MAP);
    game.waitForState(FIGHT);
  }

  /** A fight on the overland against a spawned enemy of type (enemys.def) type. */
  void fight(long seed, int type) {
    toOverland(seed);
    int foe = -1;
    // If several enemies of the type spawned, the last one in the list is taken.
    for (int e : enemies()) if (chars()[e][12] == type) foe = e;
    assertTrue("an enemy of type " + type + " spawned", foe != -1);
    touch(foe);
  }

  /** What until saw happen: "walk n" (character n walked), "shot n" (n shot). */
  java.util.Set<String> seen = new java.util.HashSet<>();

  /** Where the hero stood on the map when the fight began: the fight's way back (mapWarps[30], side B). */
  int[] fightPlace() {
    // Indices 4 and 5 of warp 30 hold side B's x and y.
    short[] warp = ((short[][]) game.get("mapWarps"))[30];
    return new int[] {warp[4], warp[5]};
  }

  /** Presses FIRE on each text shown until the hero's turn (the icon menu in the fight) or until stop holds; the texts seen. */
  java.util.List<String> until(BooleanSupplier stop) {
    java.util.List<String> texts = new java.util.ArrayList<>();
    long end = System.currentTimeMillis() + 20000;
    // The hero's turn is the icon menu at sub-state 0 with FIGHT as the next state; this tells it
    // apart from the icon menu opened on the map.
    while (!stop.getAsBoolean() && !(game.state() == ICON_MENU && subState() == 0 && (Integer) game.get("nextGameState") == FIGHT)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + game.state() + "/" + subState() + " next "
          + game.get("nextGameState") + "/" + game.get("nextSubState") + " onTheMove " + game.get("onTheMove") + "; texts " + texts);
      int sub = subState();
      // A walk or shot is recorded only if a poll lands in sub-state 12 or 16. That is why the
      // enemy tests give the enemy several turns.
      if (game.state() == FIGHT && (sub == 12 || sub == 16)) seen.add((sub == 12 ? "walk " : "shot ") + game.get(sub == 12 ? "selectedEnemy" : "fireingSprite"));
      String t = game.text();
      // The same box is polled many times, so a text is added only when it differs from the last
      // one kept.
      if (!t.isEmpty() && (texts.isEmpty() || !texts.get(texts.size() - 1).equals(t))) texts.add(t);
      // pressed when a hit enemy has stopped blinking
      if (!t.isEmpty() && (game.state() != FIGHT || (Integer) game.get("blinkIndex") == -1)) {
        game.press(Game.FIRE);
      } else {
        Game.sleep(20);
      }
    }
    return texts;
  }

  java.util.List<String> untilHeroTurn() {
    // Nothing but the hero's turn ends this wait.
    return until(() -> false);
  }

  /** An icon of the menu chosen by its number key (1 Move, 2 Attack, 3 Magic, 4 Equipment, 7 Items, 9 Wait). */
  void icon(char key) {
    assertEquals(ICON_MENU, game.state());
    game.press(key);
    game.waitFor("icon " + key + " taken", () -> game.state() != ICON_MENU);
  }

  /** The only enemy of the fight. */
  int[] foe() {
    java.util.List<Integer> foes = enemies();
    // A fight with more than one enemy fails here rather than picking one.
    assertEquals(1, foes.size());
    return chars()[foes.get(0)];
  }

  /** Places c (in the fight) with its feet on tile tx, ty. */
  void place(int[] c, int tx, int ty) {
    c[0] = tx * 16;
    // Feet go on the tile's bottom edge. E.g. tile 7, 9 with c[11] 16 gives x 112, y 144, feet at
    // 160; tx and ty read back 7 and 9.
    c[1] = ty * 16 + 16 - c[11];
  }

  int tx(int[] c) {
    // The sprite's centre column: (112 + 8) >> 4 = 7.
    return (c[0] + 8) >> 4;
  }

  int ty(int[] c) {
    // The foot point minus 8 px sits in the lower half of the standing tile: (144 + 16 - 8) >> 4 =
    // 9.
    return (c[1] + c[11] - 8) >> 4;
  }

  /** A direction (0 down, 1 up, 2 right, 3 left) to a free ground tile of the arena beside tile tx, ty; its dx, dy. */
  int[] freeBeside(int tx, int ty) {
    // Each entry is {direction, dx, dy}, tried in this order. The direction indexes KEYS, so
    // KEYS[s[0]] walks that way.
    int[][] steps = {{0, 0, 1}, {1, 0, -1}, {2, 1, 0}, {3, -1, 0}};
    for (int[] s : steps) {
      int x = tx + s[1], y = ty + s[2];
      // Only tiles 5..14 of the arena are tried. Each is probed at its centre pixel and must be
      // ground (0) with no one on it.
      if (x >= 5 && x <= 14 && y >= 5 && y <= 14 && walk(x * 16 + 8, y * 16 + 8) == 0 && !taken(x, y)) return s;
    }
    throw new AssertionError("no free tile beside " + tx + "," + ty);
  }

  boolean taken(int tx, int ty) {
    // Characters of sprite type 0 never block a tile.
    for (int i : list()) if (chars()[i][5] != 0 && tx(chars()[i]) == tx && ty(chars()[i]) == ty) return true;
    return false;
  }

  /**
   * The order must match the direction numbers of freeBeside: down, up, right, left.
   */
  static final int[] KEYS = {Game.DOWN, Game.UP, Game.RIGHT, Game.LEFT};

  /**
   * A new game, the hero out of druide's gate on the overland. He is placed before the gate (the walk from the house
   * is WorldTest's) and walks through it by keys. The game's dice are replaced by a seeded java.util.Random so that
   * the enemies spawned and the fights repeat from run to run.
   */
  void toOverland(long seed) {
    game = Game.newGame(seed);
    // Game.place keeps writing the position until the running loop stops overwriting it.
    game.place(600, 408); // before the gate (see above)
    walkUntil(Game.RIGHT, "the overland", () -> game.map() == 0);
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
      // The probe is the foot point, the same pixel ty() uses.
      int feet = walk(c[0] + 8, c[1] + c[11] - 8);
      // A type 7 sprite must stand on water (2) and the others on ground (0). Walk value 3 is
      // accepted for either.
      assertEquals("enemy " + e + " of type " + c[5] + " on its terrain", c[5] == 7 ? 2 : 0, feet == 3 ? (c[5] == 7 ? 2 : 0) : feet);
    }
    // the timer brings one more: set it due now
    int count = (Integer) game.get("enemyCount");
    // The flag is set again on each of up to 20 passes of 100 ms, since the game's timer may set
    // it back before spawning.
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
    // Direction 0 is down. Placed 48 px left of the hero, the rat faces him once it turns right
    // (direction 2).
    r[2] = 0;
    r[0] = hero[0] - 48;
    r[1] = hero[1] + 8;
    game.waitFor("the rat turns towards the hero", () -> r[2] == 2);
    // then placed right under him, walking up; he walks down into it
    touch(rat);
    assertEquals(13, game.map());
    assertEquals(rat, (int) (Integer) game.get("killedEnemy"));
    byte[][] level = (byte[][]) game.get("levelMap");
    for (int y = 5; y < 15; y++) {
      // Tiles 5..14 are the arena, pixels 80..240, the bounds checked below.
      for (int x = 5; x < 15; x++) assertTrue("arena tile of levels 0-10", (level[y][x] & 0xFF) <= 8);
    }
    assertTrue(game.text().contains("Giant rat"));
    java.util.List<Integer> foes = enemies();
    assertEquals("level 1: one enemy", 1, foes.size());
    int[] foe = chars()[foes.get(0)];
    assertEquals(RAT, foe[12]);
    for (int[] c : new int[][] {chars()[0], foe}) {
      // At 16 px per tile, tiles 5..14 span x and feet-y from 80 to 240.
      assertTrue("in the arena: " + c[0] + "," + c[1], c[0] >= 80 && c[0] + 16 <= 240 && c[1] + c[11] > 80 && c[1] + c[11] <= 240);
      assertEquals("on ground", 0, walk(c[0] + 8, c[1] + c[11] - 8));
    }
  }

  /**
   * The hero's turns: a step, an attack close, a shot with a bow, a spell, an item, a wait; each hands the move on to
   * the enemy. An enemy behind a wall is out of sight.
   */
  @Test
  public void inTheFightTheHeroMovesAttacksShootsCastsUsesAnItemAndWaits() {
    fight(1, RAT);
    int[] v = game.vars();
    v[72] = 1; // a Short bow (weapons.def: var 72, range 5) given by its game var, as a merchant would
    v[31] = 1; // the spell Fire bolt (magic.def: var 31) learnt
    v[35] = 1; // a Healing potion (inventory.def: var 35)
    int[] rat = foe();
    rat[13] = 100; // a tough rat (vitality 100 of 8), so that the fight lasts
    untilHeroTurn();

    // a step
    int[] hero = chars()[0];
    int x = hero[0], y = hero[1];
    // The free tile is found before the Move icon, while the menu still shows.
    int[] step = freeBeside(tx(hero), ty(hero));
    icon('1');
    game.press(KEYS[step[0]]);
    untilHeroTurn();
    // One step is exactly 16 px, one tile.
    assertEquals(x + 16 * step[1], hero[0]);
    assertEquals(y + 16 * step[2], hero[1]);

    // close: the rat placed beside him
    step = freeBeside(tx(hero), ty(hero));
    place(rat, tx(hero) + step[1], ty(hero) + step[2]);
    icon('2');
    game.press(Game.FIRE);
    java.util.List<String> texts = untilHeroTurn();
    // The dice decide, so any of the miss, parry or graze texts is accepted.
    assertTrue(texts.toString(), texts.get(0).matches("Giant rat (was missed!|parried\\.|hardly scratched.*)"));

    // the bow: equipping it takes a turn
    icon('4');
    // State 12 is the equipment list; DOWN then FIRE picks its second entry, the bow.
    game.waitForState(12);
    assertArrayEquals(new String[] {"Fists", "Short bow"}, (String[]) game.get("actualChoiceBox"));
    game.press(Game.DOWN, Game.FIRE);
    untilHeroTurn();
    assertEquals(3, (int) (Integer) game.get("actualWeapon"));
    // a shot at the rat 3 tiles away in a free row or column
    int[] spot = spot((tx, ty) -> Math.abs(tx - tx(hero)) + Math.abs(ty - ty(hero)) == 3 && clearBetween(tx(hero), ty(hero), tx, ty));
    place(rat, spot[0], spot[1]);
    int vitality = rat[13];
    icon('2');
    assertEquals(1, subState()); // the target chosen
    game.press(Game.FIRE);
    // fireingSprite 0 means the hero is the one shooting.
    game.waitFor("the arrow flying", () -> subState() == 16 && (Integer) game.get("fireingSprite") == 0);
    texts = untilHeroTurn();
    assertTrue(texts.toString(), texts.get(0).matches("Giant rat (was missed!|parried\\.|hardly scratched.*)"));
    assertTrue(rat[13] <= vitality);

    // a Fire bolt (8 astral points) at the rat
    v[ASTRAL] = 20; // astral energy for it
    icon('3');
    game.waitForState(10);
    assertArrayEquals(new String[] {"Fire bolt"}, (String[]) game.get("actualChoiceBox"));
    game.press(Game.FIRE);
    game.waitFor("the target", () -> game.state() == FIGHT && subState() == 2);
    vitality = rat[13];
    game.press(Game.FIRE);
    texts = untilHeroTurn();
    assertTrue(texts.toString(), texts.get(0).startsWith("Giant rat hardly scratched by magic."));
    // The spell takes 5 + v[2] / 5 vitality; e.g. with v[2] at 12 the rat loses 5 + 2 = 7.
    assertEquals(vitality - 5 - v[2] / 5, rat[13]);
    // 20 astral points less the spell's 8 leave 12.
    assertEquals(12, v[ASTRAL]);

    // the Healing potion
    v[VITALITY] -= 40; // wounded
    vitality = v[VITALITY];
    icon('7');
    game.waitForState(11);
    String[] items = (String[]) game.get("actualChoiceBox");
    // The item list's order is not fixed here, so DOWN is pressed until the potion is selected.
    for (int i = 0; !items[i].equals("Healing potion"); i++) game.press(Game.DOWN);
    game.press(Game.FIRE);
    texts = untilHeroTurn();
    assertEquals("New vitality flows through your body.", texts.get(0));
    assertTrue(v[VITALITY] > vitality);
    // The only potion is used up.
    assertEquals(0, v[35]);

    // waiting: the rat's turn comes
    icon('9');
    game.waitFor("the enemy's turn", () -> (Integer) game.get("onTheMove") == 2);
    untilHeroTurn();

    // a wall between the hero and the rat: out of sight
    int[] wall = spot((tx, ty) -> walk(tx * 16 + 8, ty * 16 + 8) == 1 && tx > 5 && tx < 14
        && walk(tx * 16 - 8, ty * 16 + 8) == 0 && walk(tx * 16 + 24, ty * 16 + 8) == 0);
    place(hero, wall[0] - 1, wall[1]);
    place(rat, wall[0] + 1, wall[1]);
    icon('2');
    assertEquals("No enemies in sight!", game.text());
  }

  interface TilePredicate {
    boolean test(int tx, int ty);
  }

  /** The first arena tile (tiles 5..14) that holds no one and matches. */
  int[] spot(TilePredicate p) {
    for (int ty = 5; ty <= 14; ty++) {
      // Rows are scanned top to bottom and the first match wins, so with a fixed seed the same
      // tile comes back.
      for (int tx = 5; tx <= 14; tx++) if (!taken(tx, ty) && p.test(tx, ty)) return new int[] {tx, ty};
    }
    throw new AssertionError("no such tile in the arena");
  }

  /** Ground on every tile of the row or column from tile (x1, y1) to (x2, y2). */
  boolean clearBetween(int x1, int y1, int x2, int y2) {
    // Diagonals never count. Both end tiles are checked too, so they must be ground as well.
    if (x1 != x2 && y1 != y2) return false;
    for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
      // With one pair of bounds equal, these loops walk a single row or column.
      for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) if (walk(x * 16 + 8, y * 16 + 8) != 0) return false;
    }
    return true;
  }

  /** The enemies' turn: an archer walks towards the hero, shoots from afar and attacks him close. */
  @Test
  public void theEnemysTurnMovesAttacksAndShoots() {
    fight(1, ARCHER);
    int[] archer = foe();
    archer[13] = 100; // a tough archer (vitality 100 of 10), so that the fight lasts
    int me = enemies().get(0);
    untilHeroTurn();
    int[] hero = chars()[0];
    // far from the hero in sight, the archer walks or shoots
    for (int turn = 0; turn < 8 && seen.size() < 2; turn++) {
      int[] spot = spot((tx, ty) -> Math.abs(tx - tx(hero)) + Math.abs(ty - ty(hero)) == 4 && clearBetween(tx(hero), ty(hero), tx, ty));
      place(archer, spot[0], spot[1]);
      icon('9');
      untilHeroTurn();
    }
    // JUnit makes a new instance per test, so seen holds only this fight's events.
    assertEquals(new java.util.HashSet<>(Arrays.asList("walk " + me, "shot " + me)), seen);
    // beside him it attacks
    int[] step = freeBeside(tx(hero), ty(hero));
    place(archer, tx(hero) + step[1], ty(hero) + step[2]);
    icon('9');
    java.util.List<String> texts = untilHeroTurn();
    assertTrue(texts.toString(), texts.get(0).matches("Goblin archer missed you\\.|You parry\\.|Goblin archer .*hit you.*"));
  }

  /** The sight rule: an archer with a wall between it and the hero never shoots; in sight it does. */
  @Test
  public void anEnemyInSightCanShootAndOneBehindAWallCannot() {
    fight(2, ARCHER);
    int[] archer = foe();
    archer[13] = 100; // a tough archer (vitality 100 of 10), so that the fight lasts
    int me = enemies().get(0);
    untilHeroTurn();
    int[] hero = chars()[0];
    int[] wall = spot((tx, ty) -> walk(tx * 16 + 8, ty * 16 + 8) == 1 && tx > 5 && tx < 14
        && walk(tx * 16 - 8, ty * 16 + 8) == 0 && walk(tx * 16 + 24, ty * 16 + 8) == 0);
    // Eight enemy turns with the wall between them must all pass without a shot.
    for (int turn = 0; turn < 8; turn++) {
      // Both are put back each turn because the archer may have walked around the wall.
      place(hero, wall[0] - 1, wall[1]);
      place(archer, wall[0] + 1, wall[1]);
      icon('9');
      untilHeroTurn();
      assertFalse("turn " + turn + ": " + seen, seen.contains("shot " + me));
    }
    // the same two places seen along a free row
    int[] spot = spot((tx, ty) -> tx < 13 && clearBetween(tx, ty, tx + 2, ty));
    for (int turn = 0; turn < 8 && !seen.contains("shot " + me); turn++) {
      place(hero, spot[0], spot[1]);
      place(archer, spot[0] + 2, spot[1]);
      icon('9');
      untilHeroTurn();
    }
    assertTrue(seen.toString(), seen.contains("shot " + me));
  }

  /** Winning: the rat's experience and gold, back on the overland where the fight began, the rat gone; a level up. */
  @Test
  public void winningGivesExperienceAndGoldAndALevelUp() {
    fight(1, RAT);
    int[] v = game.vars();
    // 15 + 6 for the rat gives 21, past the 20 needed for level 2.
    v[EXPERIENCE] = 15; // 5 points short of level 2
    v[31] = 1; // the spell Fire bolt (magic.def: var 31) learnt; it never misses and kills a rat (8 vitality)
    v[ASTRAL] = 20; // astral energy for it
    int gold = v[GOLD];
    int rat = (Integer) game.get("killedEnemy");
    int[] place = fightPlace();
    untilHeroTurn();
    // the rat in the hero's sight, as the spell needs: where the fight placed it, a wall may stand between them
    int[] spot = spot((tx, ty) -> tx < 13 && clearBetween(tx, ty, tx + 2, ty));
    place(chars()[0], spot[0], spot[1]);
    place(foe(), spot[0] + 2, spot[1]);
    icon('3');
    game.waitForState(10);
    // The first FIRE picks Fire bolt and the second confirms the target.
    game.press(Game.FIRE, Game.FIRE);
    // Each victory and level text is pressed on until the map shows with no text left.
    java.util.List<String> texts = until(() -> game.state() == MAP && game.text().isEmpty());
    assertEquals(Arrays.asList("Giant rat killed by magic.",
        "Victory! Your money supply has increased by 3 gold pieces and your experience has increased by 6 points.",
        "You have reached level 2! "), texts);
    assertEquals(gold + 3, v[GOLD]);
    assertEquals(21, v[EXPERIENCE]);
    assertEquals(2, v[LEVEL]);
    assertEquals(0, game.map());
    assertEquals(place[0], chars()[0][0]);
    assertEquals(place[1], chars()[0][1]);
    // A new spawn may reuse the rat's slot, so the slot counts as the rat only if it still holds a
    // rat.
    assertFalse(list().contains(rat) && chars()[rat][12] == RAT);
  }

  /**
   * In the dungeon uyrp1 enemies spawn too; a fight there is on the dungeon levels (24-33); the hero flees by
   * stepping out of the arena and is back where the fight began, the enemy still there.
   */
  @Test
  public void inTheDungeonAFightToFleeFrom() {
    toOverland(3);
    game.vars()[57] = 1; // a Magic lamp (inventory.def: var 57), else the dark dungeon sends him back out
    walkUntil(Game.LEFT, "uyrp1's column", () -> chars()[0][0] <= 2368);
    walkUntil(Game.UP, "uyrp1", () -> game.map() == 10);
    game.waitForState(MAP);
    // up into the corridor: in the hall no place lies far enough from him for an enemy to spawn
    walkUntil(Game.UP, "the corridor", () -> chars()[0][1] <= 100);
    // The spawn timer is forced due on up to 20 passes of 100 ms.
    for (int i = 0; i < 20 && enemies().isEmpty(); i++) {
      game.set("nextEnemyAdd", 1); // the spawn timer due now
      Game.sleep(100);
    }
    java.util.List<Integer> foes = enemies();
    assertTrue("enemies in the dungeon", foes.size() > 0);
    int e = foes.get(0);
    int type = chars()[e][12];
    touch(e);
    int[] hero = chars()[0];
    int[] place = fightPlace();
    byte[][] level = (byte[][]) game.get("levelMap");
    for (int y = 5; y < 15; y++) {
      for (int x = 5; x < 15; x++) assertTrue("arena tile of levels 24-33", (level[y][x] & 0xFF) == 36 || (level[y][x] & 0xFF) == 37);
    }
    untilHeroTurn();
    // placed on the arena's left edge (tile 5) beside free ground outside it
    int[] edge = spot((tx, ty) -> tx == 5 && walk(tx * 16 + 8, ty * 16 + 8) == 0 && walk(tx * 16 - 8, ty * 16 + 8) == 0);
    place(hero, edge[0], edge[1]);
    icon('1');
    game.press(Game.LEFT);
    java.util.List<String> texts = until(() -> game.state() == MAP);
    assertEquals(Arrays.asList("You flee from the battle."), texts);
    assertEquals(10, game.map());
    assertEquals(place[0], chars()[0][0]);
    assertEquals(place[1], chars()[0][1]);
    // Unlike a win, fleeing leaves the enemy in the list with its type.
    assertTrue(list().contains(e) && chars()[e][12] == type);
  }

  /** Dying: the "Wake up" text, then the game goes on in druide with a little less gold and experience. */
  @Test
  public void dyingWakesTheHeroUpInDruide() {
    fight(1, RAT);
    int[] v = game.vars();
    v[VITALITY] = 1; // near death
    v[EXPERIENCE] = 10; // some experience of level 1 (level 2 at 20)
    untilHeroTurn();
    java.util.List<String> texts = new java.util.ArrayList<>();
    // The hero only waits, so the enemy keeps attacking until he dies; the loop ends once the icon
    // menu no longer comes back.
    while (game.state() == ICON_MENU) {
      icon('9');
      texts.addAll(until(() -> game.state() == 32));
    }
    assertTrue(texts.toString(), texts.get(texts.size() - 1).contains("killed you"));
    String wake = (String) game.get("textBoxContent");
    assertTrue(wake, wake.startsWith("\"Wake up, a!"));
    assertTrue(wake, wake.contains("don\u2019t"));
    // The small font's index must reach U+2019 so the wake text's apostrophe can be drawn.
    assertTrue("the font holds \u2019", ((byte[][]) game.get("charIndexFontSmall")).length > '\u2019');
    while (game.state() == 32) game.press(Game.FIRE);
    game.waitForState(MAP);
    assertEquals(4, game.map());
    assertEquals(180, v[GOLD]);
    assertEquals(0, v[EXPERIENCE]);
    assertEquals(1, v[VITALITY]);
  }

  /**
   * A swimmer (sprite type 7) that touches the hero on the channel's bridge: getFightMapType gives 2, a level of
   * 18-22 with water places; the leech is placed on water, the hero on land.
   */
  @Test
  public void aSwimmerFightsOnAWaterLevel() {
    toOverland(6);
    int leech = -1;
    for (int e : enemies()) if (chars()[e][12] == LEECH) leech = e;
    assertTrue("a leech spawned", leech != -1);
    int[] hero = chars()[0];
    do { // placed east of the channel's bridge (tiles 136-137, row 80), again if the running frame wrote back his place
      hero[0] = 2208;
      hero[1] = 1256;
      Game.sleep(100);
    } while (hero[0] != 2208 || hero[1] != 1256);
    // The walk also ends if the state changes, since the leech may start the fight on its own.
    walkUntil(Game.DOWN, "the bridge's row", () -> hero[1] >= 1272 || game.state() != MAP);
    walkUntil(Game.LEFT, "the bridge", () -> hero[0] <= 2176 || game.state() != MAP);
    if (game.state() == MAP) { // else the leech came to him by itself
      // placed in the channel below the bridge, swimming up under it
      int[] l = chars()[leech];
      l[0] = 2176;
      l[1] = 1304;
      l[2] = 1;
    }
    game.waitFor("the fight", () -> game.state() == FIGHT);
    assertEquals(leech, (int) (Integer) game.get("killedEnemy"));
    byte[][] level = (byte[][]) game.get("levelMap");
    for (int y = 5; y < 15; y++) {
      for (int x = 5; x < 15; x++) {
        int tile = level[y][x] & 0xFF;
        assertTrue("arena tile of levels 18-22: " + tile, tile == 32 || tile == 33 || tile == 28);
      }
    }
    int[] foe = foe();
    assertEquals(LEECH, foe[12]);
    assertEquals("the leech on water", 2, walk(foe[0] + 8, foe[1] + foe[11] - 8));
    assertEquals("the hero on land", 0, walk(chars()[0][0] + 8, chars()[0][1] + 16));
  }

  /** The icon menu's Attack on the map: nobody to attack. */
  @Test
  public void attackOnTheMapAttacksNobody() {
    // With no seed the game's own dice stay in place.
    game = Game.newGame();
    game.press(Game.FIRE);
    game.waitFor("the icon menu", () -> game.state() == ICON_MENU && subState() == 0);
    game.press('2');
    game.waitFor("the answer", () -> game.text().startsWith("You can't attack anyone here."));
    assertEquals(MAP, game.state());
  }
}
