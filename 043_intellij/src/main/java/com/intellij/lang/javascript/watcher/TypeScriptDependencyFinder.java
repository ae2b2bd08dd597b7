/*
 * Narrows the inherited dependency finding to files with the extension "ts" in any letter case, so
 * "TS" matches and a null extension does not.
 */
package com.intellij.lang.javascript.watcher;

import com.intellij.plugins.watcher.config.FileDependencyFinder;

import org.jetbrains.annotations.Nullable;

public class TypeScriptDependencyFinder extends FileDependencyFinder {

  public boolean accept(@Nullable String fileExtension) {
    return "ts".equalsIgnoreCase(fileExtension);
  }
}
