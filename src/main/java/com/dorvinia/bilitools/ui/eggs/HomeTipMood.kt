package com.dorvinia.bilitools.ui.eggs

/** The mood a tip is shown with. */
internal enum class HomeTipMood { Normal, Celebrate, Sleepy, Fools, Cheers, Puzzled }
