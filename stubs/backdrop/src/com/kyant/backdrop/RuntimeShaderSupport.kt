/*
 * Stand-in for the one member of kyant's backdrop library that the app calls. The served
 * io.github.kyant0:backdrop 1.0.0 lacks it and is Java 21 bytecode, which the Java 17 build cannot
 * load; this answers the same question the way its name says.
 */
package com.kyant.backdrop

import android.os.Build

/** Runtime (AGSL) shaders, which backdrop effects are drawn with, came with API 33. */
fun isRuntimeShaderSupported(): Boolean = Build.VERSION.SDK_INT >= 33
