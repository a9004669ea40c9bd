package tool.thread;

/**
 * Interface notifiable.
 * <p>
 * Classes that have a Notifiable interface can be informed in information circumstances.
 *
 */
public interface Notifiable {

  /**
   * Overloads, not overrides, Object.notify(), which is final and takes no argument.
   */
  void notify(Object o);
}
