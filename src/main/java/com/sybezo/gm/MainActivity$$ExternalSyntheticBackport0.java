/*
 * Declares an empty final class in the app package with no fields or methods.
 */
package com.sybezo.gm;

public final class MainActivity$$ExternalSyntheticBackport0 {}
