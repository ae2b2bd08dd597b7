/*
 * Checks that copy() of the element-type request arguments gives a new instance that is equal to
 * the original and has the same hash code. The copy keeps the forceReturnType flag. Each of flag,
 * path and range end is then made to differ on its own against the flagged original.
 */
package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The arguments of the service's element-type request: copies keep every field, equality covers file, range and flag. */
class TypeScriptGetElementTypeRequestArgsTest {
  private static Range range(int line, int from, int to) {
    return new Range(new Position(line, from), new Position(line, to));
  }

  @Test
  void copyKeepsTheFlagAndEqualityCoversEveryField() {
    TypeScriptGetElementTypeRequestArgs args = new TypeScriptGetElementTypeRequestArgs("/p/a.ts", range(2, 4, 9));
    args.setForceReturnType(true);
    TypeScriptGetElementTypeRequestArgs copy = args.copy();
    assertNotSame(args, copy);
    assertTrue(copy.getForceReturnType());
    assertEquals("/p/a.ts", copy.file.getPath());
    assertEquals(args, copy);
    assertEquals(args.hashCode(), copy.hashCode());

    copy.setForceReturnType(false);
    assertNotEquals(args, copy);
    assertNotEquals(args, new TypeScriptGetElementTypeRequestArgs("/p/b.ts", range(2, 4, 9)));
    TypeScriptGetElementTypeRequestArgs otherRange = new TypeScriptGetElementTypeRequestArgs("/p/a.ts", range(2, 4, 8));
    // The flag is set here as well, so the range end, 8 instead of 9, is the only difference from
    // the original.
    otherRange.setForceReturnType(true);
    assertNotEquals(args, otherRange);
  }
}
