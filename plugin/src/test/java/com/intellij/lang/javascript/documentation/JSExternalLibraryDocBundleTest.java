/*
 * Checks lookups in the external library documentation bundle: which entry key a library name and
 * version select, which key a base URL maps to, and the values read for an entry, including what
 * comes back when a value is absent.
 */
package com.intellij.lang.javascript.documentation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JSExternalLibraryDocBundleTest {
  @Test
  void findsTheEntryOfALibraryVersion() {
    assertEquals("lib1", JSExternalLibraryDocBundle.getBaseKey("LibOne", "1.4.2"));
    assertEquals("lib2", JSExternalLibraryDocBundle.getBaseKey("LibOne", "2.0"));
    // the version rule must match the whole version text
    assertNull(JSExternalLibraryDocBundle.getBaseKey("LibOne", "31.0"));
    // With no version given, only an entry that has no version rule can match, so "Other" gets
    // nothing.
    assertNull(JSExternalLibraryDocBundle.getBaseKey("Other", null));
    // an entry without a version rule matches no version, and does not fail
    assertNull(JSExternalLibraryDocBundle.getBaseKey("LibThree", "1.0"));
    assertEquals("lib3", JSExternalLibraryDocBundle.getBaseKey("LibThree", null));
  }

  @Test
  void readsAnEntrysValuesWithTheirDefaults() {
    assertEquals("lib1", JSExternalLibraryDocBundle.getBaseURLKey("http://localhost/one/api/x.html"));
    assertEquals("a,b", JSExternalLibraryDocBundle.getRules("lib2"));
    // An entry without rules yields an empty string, not null, while a missing base URL yields
    // null.
    assertEquals("", JSExternalLibraryDocBundle.getRules("lib1"));
    assertNull(JSExternalLibraryDocBundle.getBaseUrl("lib2"));
    assertTrue(JSExternalLibraryDocBundle.isLowerCase("lib1"));
    assertFalse(JSExternalLibraryDocBundle.isLowerCase("lib2"));
  }
}
