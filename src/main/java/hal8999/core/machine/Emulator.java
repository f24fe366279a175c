package hal8999.core.machine;

/**
 * What the window hands the machine: the window itself, told when the run ends for good.
 */
public interface Emulator {
  void quit();
}
