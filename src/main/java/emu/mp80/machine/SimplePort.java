/*
 * A Port whose writes only store the value, touching neither keyboard nor display.
 */
package emu.mp80.machine;

public final class SimplePort extends Port {

    protected final void resetPortC() { portC = 0; }

    public final void setPortA(int i) { portA = i; }

    public final void setPortB(int i) { portB = i; }

    public final void setPortC(int i) { portC = i; }
}
