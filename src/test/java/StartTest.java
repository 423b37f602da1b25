import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
  Game game;

  @After
  public void stop() {
    if (game != null) game.stop();
  }

  @Test
  public void startReachesTheTitleMenuThroughTheSoundQuestionAndTheLogos() {
    game = Game.start();
    game.waitForState(34);
    game.press(Game.SOFT_RIGHT);
    game.waitForState(26);
    game.press(Game.FIRE);
    game.waitForState(21);
  }
}
