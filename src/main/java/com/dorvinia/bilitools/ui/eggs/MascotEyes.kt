/*
 * Lists the six eye expressions the mascot can be drawn with.
 */
package com.dorvinia.bilitools.ui.eggs

internal enum class MascotEyes { Open, Happy, Squint, Dizzy, Surprised, Sleepy }
