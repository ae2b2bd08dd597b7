@file:JvmName("ReactNativeUtil")

package com.jetbrains.plugins.reactnative

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil

internal val LOG = Logger.getInstance("#com.jetbrains.plugins.reactnative")

/** The npm package of React Native. */
const val REACT_NATIVE_PACKAGE_NAME = "react-native"

/** The folder where the debugger proxy stores the app's sources, one per project under the IDE's system folder. */
fun reactNativeBuildPath(project: Project): String =
  FileUtil.join(PathManager.getSystemPath(), "react-native", project.locationHash)
