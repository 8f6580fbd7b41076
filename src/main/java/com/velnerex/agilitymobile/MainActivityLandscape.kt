/*
 * An empty MainActivity subclass that gives a second, separate activity class.
 */
package com.velnerex.agilitymobile

class MainActivityLandscape : MainActivity()
