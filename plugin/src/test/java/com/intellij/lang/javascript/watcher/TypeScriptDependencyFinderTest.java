package com.intellij.lang.javascript.watcher;

import com.intellij.plugins.watcher.config.FileDependencyFinder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The file watchers' finder of files depending on a changed TypeScript file, as the descriptor registers it. */
class TypeScriptDependencyFinderTest {
  @Test
  void takesTypeScriptFilesOnly() {
    FileDependencyFinder finder = FileDependencyFinder.EP_NAME.getExtensionList().stream()
      .filter(f -> f instanceof TypeScriptDependencyFinder).findFirst().orElseThrow();
    assertTrue(finder.accept("ts"));
    assertTrue(finder.accept("TS"));
    assertFalse(finder.accept("tsx"));
    assertFalse(finder.accept("js"));
    assertFalse(finder.accept(null));
  }
}
