/*
 * Declares an empty abstract class in the vpn package, with no fields or methods.
 */
package com.valnevio.turbo.vpn;

public abstract class KernelBase {}
