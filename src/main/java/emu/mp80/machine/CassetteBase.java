/*
 * An empty subclass of Peripheral that adds no state or behaviour.
 */
package emu.mp80.machine;

import hal8999.core.hardware.io.Peripheral;

public class CassetteBase extends Peripheral {
}
