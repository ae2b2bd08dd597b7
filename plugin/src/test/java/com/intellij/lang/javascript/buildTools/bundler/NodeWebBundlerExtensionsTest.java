/*
 * Checks that a web bundler's own extension list replaces the extensions of the base import path
 * configuration, falls back to them when empty, and passes other settings through.
 */
package com.intellij.lang.javascript.buildTools.bundler;

import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration;
import com.intellij.lang.javascript.psi.TestElements;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NodeWebBundlerExtensionsTest {
  /**
   * The base configuration answers extensions with .js and .jsx, and usePathMappings with true.
   */
  private final JSImportPathConfiguration base =
    TestElements.of(JSImportPathConfiguration.class, Map.of("extensions", new String[]{".js", ".jsx"}, "usePathMappings", true));

  @Test
  void theBundlersExtensionsReplaceTheBaseOnes() {
    WebBundlerOverrideExtensionsConfiguration configuration = new WebBundlerOverrideExtensionsConfiguration(base, List.of(".ts", ".vue"));
    assertArrayEquals(new String[]{".ts", ".vue"}, configuration.extensions());
    // usePathMappings still comes from the base.
    assertTrue(configuration.usePathMappings());
  }

  @Test
  void noExtensionsKeepTheBaseOnes() {
    assertArrayEquals(new String[]{".js", ".jsx"}, new WebBundlerOverrideExtensionsConfiguration(base, List.of()).extensions());
  }
}
