/*
 * Checks assignability and equivalence for types backed by a JSClass. It uses a class named a.Base
 * and a derived class whose super classes list it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CoreTypeBackedByClassTest {
  private final JSClass base = TestElements.of(JSClass.class, Map.of("getQualifiedName", "a.Base"));
  private final JSClass derived = TestElements.of(JSClass.class, Map.of("getSuperClasses", new JSClass[]{base}));

  @Test
  void assignableFromATypeWhoseClassInheritsThisOne() {
    JSTypeBackedByClass baseType = new JSTypeBackedByClass(base);
    // A value of the derived class fits where the base is expected; the reverse does not, and
    // neither does a type with no class behind it.
    assertTrue(baseType.isDirectlyAssignableType(new JSTypeBackedByClass(derived), null));
    assertFalse(new JSTypeBackedByClass(derived).isDirectlyAssignableType(baseType, null));
    assertFalse(baseType.isDirectlyAssignableType(TestElements.of(JSType.class, Map.of()), null));
  }

  @Test
  void equivalentOnlyToItself() {
    JSTypeBackedByClass type = new JSTypeBackedByClass(base);
    assertTrue(type.isEquivalentTo(type, null));
    // A second wrapper around the same class is not equivalent, so equivalence here goes by
    // identity.
    assertFalse(type.isEquivalentTo(new JSTypeBackedByClass(base), null));
  }
}
