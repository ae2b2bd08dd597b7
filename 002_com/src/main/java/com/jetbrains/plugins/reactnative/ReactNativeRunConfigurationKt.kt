/*
 * XML tag names shared by writeExternal and readExternal; renaming one stops configurations saved
 * earlier from loading that setting.
 */
@file:JvmName("ReactNativeRunConfigurationKt")

package com.jetbrains.plugins.reactnative

internal const val NODE_INTERPRETER_TAG = "node-interpreter"
internal const val WORKING_DIR_TAG = "working-dir"
internal const val REACT_NATIVE_TAG = "react-native"
internal const val PLATFORM_TAG = "platform"
internal const val RUN_ARGUMENTS_TAG = "run-arguments"
internal const val ONLY_START_PACKAGER = "only-packager"
internal const val BROWSER_TAG = "browser"
