/*
 * The first startApp creates the canvas, shows it, starts its intro and runs it on a new thread;
 * exitMIDlet raises quitMe, then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DarkDim extends MIDlet {
  DDDCanvas canvas;

  protected void startApp() {
    if (canvas == null) {
      canvas = new DDDCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
      canvas.initIntro(true);
      new Thread(canvas).start();
    }
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}

  public void exitMIDlet() {
    canvas.quitMe = true;
    destroyApp(true);
    notifyDestroyed();
  }
}
