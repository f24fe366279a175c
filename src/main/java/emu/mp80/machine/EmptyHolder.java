/*
 * Declares a final class with no fields, no explicit constructor and no methods.
 */
package emu.mp80.machine;

public final class EmptyHolder { }
