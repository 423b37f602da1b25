import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the DarkDim suite headless, as MicroEmulator's Headless does (240x320, record stores in memory),
 * presses keys as a player does and reads the screen, the game's state and the record stores.
 */
public class Game {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  private static Common emulator;
  private static NoUiDisplayComponent display;

  /** A new start of the suite on a phone with no record stores. */
  static Game start() {
    // The emulator is shared by all tests in the JVM. Deleting its stores gives the phone a fresh
    // start.
    if (emulator != null) {
      emulator.getRecordStoreManager().deleteStores();
    }
    return restart();
  }

  /** A new start of the suite; the record stores of the starts before stay, as on a phone. */
  static Game restart() {
    // The emulator is built only once; later starts reuse it and only start the MIDlet again.
    if (emulator == null) {
      display = new NoUiDisplayComponent();
      emulator = new Common(new EmulatorContext() {
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return display; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
          // Resources are loaded through the running MIDlet's class, so they come from the suite
          // jar.
          return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
      });
      // A 240x320 screen and in-memory record stores. The suite.jar property overrides the jar
      // path.
      emulator.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory",
          System.getProperty("suite.jar", "target/darkdim.jar"))),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
          J2SEDevice.class);
    }
    // Starts a new instance of the MIDlet on the shared emulator.
    emulator.initMIDlet(true);
    Game game = new Game();
    // All fields are read by reflection from this DDDCanvas, so its instance must be kept.
    game.waitFor("the canvas", () -> game.current() != null && game.current().getClass().getName().equals("DDDCanvas"));
    game.canvas = game.current();
    return game;
  }

  private Object canvas;

  /** Through the sound question (no sound) and the title to the title menu. */
  void toTitleMenu() {
    waitForState(34);
    press(SOFT_RIGHT);
    waitForState(26);
    press(FIRE);
    waitForState(21);
  }

  /** A new game from the title menu: the name "a", easy, created automatically, through the intro into druide. */
  static Game newGame() {
    return newGame(-1);
  }

  /** A new game as newGame(); a seed of 0 or more seeds the game's dice at the title menu, before the hero is made. */
  static Game newGame(long seed) {
    Game game = start();
    game.toTitleMenu();
    if (seed >= 0) {
      game.seed(seed);
    }
    // DOWN moves to New game and SOFT_LEFT chooses it.
    game.press(DOWN, SOFT_LEFT);
    game.waitFor("the name keyboard", () -> game.state() == 4 && (Integer) game.get("overallIndex") == -1);
    game.press(FIRE, SOFT_RIGHT, FIRE, DOWN, FIRE);
    game.waitForState(7);
    game.press(FIRE);
    game.waitForState(27);
    while (game.state() == 27) game.press(FIRE);
    game.waitForState(1);
    return game;
  }

  private DisplayAccess access() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private Displayable current() {
    return MIDletBridge.getMIDletAccess() == null || access() == null ? null : access().getCurrent();
  }

  /** Whether the MIDlet has ended: its canvas is gone from the display. */
  boolean ended() {
    // This compares identity: another instance of the canvas also counts as ended.
    return current() != canvas;
  }

  /** Ends the running suite's loop. */
  void stop() {
    set("quitMe", true);
  }

  /** Presses and releases a key, and waits until the game has taken both (the display hands keys on later). */
  void press(int key) {
    set("actualKeyCode", 0);
    access().keyPressed(key);
    // The key must be both recorded and its pressed flag cleared before the release is sent.
    waitFor("key " + key + " taken", () -> (Integer) get("actualKeyCode") == key && !(Boolean) get("aKeyIsPressed"));
    release(key);
  }

  private void release(int key) {
    set("actualReleaseCode", 0);
    access().keyReleased(key);
    waitFor("key " + key + " released",
        () -> ended() || (Integer) get("actualReleaseCode") == key && !(Boolean) get("aKeyIsReleased"));
  }

  void press(int... keys) {
    for (int key : keys) {
      press(key);
    }
  }

  /** Holds a key down for some frames, as a player walks. */
  void hold(int key, int millis) {
    // Unlike press, this does not wait for the key to be taken; the game sees it for as many
    // frames as fit in millis.
    access().keyPressed(key);
    sleep(millis);
    release(key);
  }

  /**
   * The game's dice replaced by a seeded java.util.Random: the hero made, the enemies that spawn and the fights
   * repeat from run to run.
   */
  void seed(long seed) {
    set("random", new Random(seed));
  }

  /** Places the hero at px (x, y) (where a walk would be long), until the game's loop has taken it. */
  void place(int x, int y) {
    // The loop may overwrite the hero's place within a frame, so it is written again every 100 ms
    // until it stays.
    waitFor("the hero placed", () -> {
      hero()[0] = x;
      hero()[1] = y;
      sleep(100);
      return hero()[0] == x && hero()[1] == y;
    });
  }

  int[] hero() {
    return ((int[][]) get("charParams"))[0];
  }

  int[] vars() {
    return (int[]) get("game_vars");
  }

  int map() {
    return (Integer) get("actualMap");
  }

  /** The text box the player sees, "" when none shows. */
  String text() {
    return (Boolean) get("showTextBox") ? (String) get("textBoxContent") : "";
  }

  int state() {
    return (Integer) get("gameState");
  }

  void waitForState(int state) {
    waitFor("game state " + state + " (now " + state() + ")", () -> state() == state);
  }

  /** The screen as the player sees it. */
  BufferedImage screen() {
    return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
  }

  int pixel(int x, int y) {
    // The mask drops alpha so colours compare as 0xRRGGBB.
    return screen().getRGB(x, y) & 0xFFFFFF;
  }

  Object get(String field) {
    try {
      // getDeclaredField finds only fields declared on the canvas class itself, not inherited
      // ones.
      Field f = canvas.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(canvas);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void set(String field, Object value) {
    try {
      Field f = canvas.getClass().getDeclaredField(field);
      f.setAccessible(true);
      f.set(canvas, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void waitFor(String what, BooleanSupplier condition) {
    // Every wait is capped at 10 s and polled every 20 ms.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(20);
    }
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
