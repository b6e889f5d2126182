/*
 * Lists the six eye expressions the mascot can be drawn with.
 */
package com.dorvinia.bilitools.ui.eggs

enum class MascotEyes { Open, Happy, Squint, Dizzy, Surprised, Sleepy }
