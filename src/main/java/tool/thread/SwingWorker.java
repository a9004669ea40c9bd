package tool.thread;

import javax.swing.SwingUtilities;

/**
 * Class SwingWorker.
 * <p>
 * Runs construct() on a new thread, then finished() on the event dispatch thread.
 *
 */
public abstract class SwingWorker {

  public abstract Object construct();

  public void finished() {
  }

  public void start() {
    // Each start runs a new thread, so starting twice runs construct twice.
    new Thread(new Runnable() {
      public void run() {
        // The result is dropped. If construct throws, finished never runs.
        construct();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            finished();
          }
        });
      }
    }).start();
  }
}
