package hal8999.core.hardware.io;

/**
 * Anything attached to the machine: the key matrix and the host devices.
 */
public interface Bus {
}
