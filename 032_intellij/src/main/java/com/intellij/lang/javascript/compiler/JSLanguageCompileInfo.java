package com.intellij.lang.javascript.compiler;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import org.jetbrains.annotations.Nullable;

import java.util.Map;

/**
 * What one compilation asks of the external compiler: the command to send, and whether its result is cached and its
 * errors shown.
 */
public interface JSLanguageCompileInfo {
  boolean shouldShowErrorsInToolWindow();

  boolean shouldSaveValueToCache();

  /** The key the result is cached under; null when it is not cached. */
  @Nullable
  Object getCacheKey();

  /** Whether the cached result still holds for the files' last compile times (path to time stamp). */
  boolean shouldGetValueFromCache(Map<String, Long> filePathToLastCompileTimeStamp);

  /** Records the compile times of the files and gives the command to send; null when there is nothing to compile. */
  @Nullable
  JSLanguageCompilerCommand updateCompileTimeStampsAndReturnCommand(Map<String, Long> pathToChangeTimeStamp);
}
