// Stand-in for the host: Kotlin string helpers.
@file:JvmName("NullizeKt")

package com.intellij.util.text

fun String?.nullize(nullizeSpaces: Boolean = false): String? =
  if (this == null || (if (nullizeSpaces) isBlank() else isEmpty())) null else this
