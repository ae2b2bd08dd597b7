/*
 * Checks the GlassfishUtil version predicates against sample version strings. It also checks that
 * the web and application descriptor-root lookups return null when they are given no facet model.
 */
package com.intellij.javaee.oss.glassfish;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GlassfishVersionTest {
  @Test
  void majorVersionChecks() {
    // The "4Plus" check accepts any major version from 4 up, while isGlassfish4 accepts major 4
    // only, so "5.0" passes the first check and fails the second.
    assertTrue(GlassfishUtil.isGlassfish4Plus("5.0"));
    assertTrue(GlassfishUtil.isGlassfish4Plus("4.1.2"));
    assertFalse(GlassfishUtil.isGlassfish4Plus("3.1.2"));
    assertTrue(GlassfishUtil.isGlassfish4("4.1"));
    assertFalse(GlassfishUtil.isGlassfish4("5.0"));
    assertTrue(GlassfishUtil.isGlassfish5("5.1.0"));
    assertTrue(GlassfishUtil.isGlassfish3Plus("3.0.1"));
    assertFalse(GlassfishUtil.isGlassfish3Plus("2.1"));
  }

  @Test
  void glassfish31PlusComparesTheWholeVersion() {
    assertTrue(GlassfishUtil.isGlassfish31Plus("3.1"));
    assertTrue(GlassfishUtil.isGlassfish31Plus("3.1.2.2"));
    assertTrue(GlassfishUtil.isGlassfish31Plus("4.0"));
    assertFalse(GlassfishUtil.isGlassfish31Plus("3.0.1"));
    assertFalse(GlassfishUtil.isGlassfish31Plus("2.1.1"));
  }

  @Test
  void noDescriptorRootsWithoutAFacetModel() {
    assertNull(GlassfishUtil.getWebRoot(null));
    assertNull(GlassfishUtil.getAppRoot(null));
  }
}
