/*
 * Tests how NpmCommand constants map to and from the spelling npm uses on the command line. The
 * second test loads NpmCommand anew in a separate class loader while the default locale is
 * Turkish, and calls it by reflection, since that class is not the one this test was compiled
 * against.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class NpmCommandTest {
  @Test
  void commandsGiveNpmsOwnSpelling() {
    // The spelling is not derived by one rule from the constant names: RUN_SCRIPT keeps a hyphen
    // while ADD_USER has none.
    assertEquals("run-script", NpmCommand.RUN_SCRIPT.getCliOption());
    assertEquals("adduser", NpmCommand.ADD_USER.getCliOption());
    assertEquals("version", NpmCommand.VERSION.getCliOption());
    assertSame(NpmCommand.RUN_SCRIPT, NpmCommand.find("run-script"));
    assertSame(NpmCommand.VERSION, NpmCommand.find("version"));
    // find only takes npm's spelling, not a constant-style name, and gives null for null.
    assertNull(NpmCommand.find("run_script"));
    assertNull(NpmCommand.find(null));
  }

  @Test
  void spellingIgnoresTheDefaultLocale() throws Exception {
    Locale saved = Locale.getDefault();
    // Under Turkish rules, lowercasing the "I" of INSTALL with the default locale yields a dotless
    // ı, so "install" only comes out right if the spelling does not depend on the default locale.
    Locale.setDefault(Locale.forLanguageTag("tr"));
    try {
      // the enum is initialized here for the first time in a fresh class loader, under a Turkish default locale
      ClassLoader loader = new java.net.URLClassLoader(
        new java.net.URL[]{NpmCommand.class.getProtectionDomain().getCodeSource().getLocation()}, null);
      Class<?> fresh = Class.forName(NpmCommand.class.getName(), true, loader);
      Object install = fresh.getMethod("valueOf", String.class).invoke(null, "INSTALL");
      assertEquals("install", fresh.getMethod("getCliOption").invoke(install));
    }
    finally {
      // The default locale is JVM-wide, so it is put back even when the test fails.
      Locale.setDefault(saved);
    }
  }
}
