/*
 * Calls the private static fixUnionOrder of TypeScriptTypeParser by reflection. The input is a
 * union list whose undefined and null members already come last. The check is that the list is
 * changed in place without losing, repeating or reordering any member.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A union's undefined and null members move behind the others, each kept once. */
class TypeScriptTypeParserTest {
  @Test
  void unionOrderKeepsEveryMemberOnce() throws Exception {
    JSTypeSource source = new JSTypeSource(null, null, JSTypeSource.SourceLanguage.TS, true);
    JSType string = TestElements.of(JSType.class, Map.of());
    JSType number = TestElements.of(JSType.class, Map.of());
    JSType undefined = new JSUndefinedType(source);
    JSType nul = new JSNullType(source);
    List<JSType> types = new ArrayList<>(List.of(string, number, undefined, nul));

    // The method is private, so it is fetched by its List parameter and made accessible before the
    // call.
    Method fixUnionOrder = TypeScriptTypeParser.class.getDeclaredMethod("fixUnionOrder", List.class);
    fixUnionOrder.setAccessible(true);
    // The receiver is null because the method is static; the result is read from the list passed
    // in, which must be mutable.
    fixUnionOrder.invoke(null, types);

    assertEquals(4, types.size());
    assertSame(string, types.get(0));
    assertSame(number, types.get(1));
    assertSame(undefined, types.get(2));
    assertSame(nul, types.get(3));
  }
}
