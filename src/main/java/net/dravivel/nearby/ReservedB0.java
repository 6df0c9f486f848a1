/*
 * Declares an empty abstract class that has no fields or methods.
 */
package net.dravivel.nearby;

public abstract class ReservedB0 {}
