/*
 * Checks how a qualified name such as "A::B::C" is split into one symbol reference per "::"
 * segment. Each reference's qualified name is the prefix up to and including its segment, and its
 * range covers just that segment. Ranges are relative to the declaring element, which starts at
 * offset 4, while the name element starts at offset 10. Only the last segment gets the usage type
 * passed in, and the earlier ones get nested constant access. A name element of namespace type
 * inside a container is made absolute with the container's name.
 */
package com.intellij.lang.ruby.rbs.model.psi.reference;

import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.lang.ruby.rbs.psi.RbsNamespace;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.usages.impl.rules.UsageType;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RbsReferenceFactoryTest {
  /**
   * Passed as the usage type of the whole name, so the tests can tell the last reference from the
   * prefix references by identity.
   */
  private static final UsageType GIVEN = RbsUsageTypes.USAGE_TYPE_TYPE_SIGNATURE;

  /** A declaring element at offset 4 and a name element at offset 10, so ranges are shifted by 6. */
  private static List<RbsQualifiedNameSymbolReference> references(String name, Class<?> nameType, Fqn containerFqn) {
    // The declaring element answers its offset, its range 4..30 and the default project, which are
    // all the tests stub on it.
    PsiElement declaring = RbsRubyTestFakes.fake(PsiElement.class, Map.of("getTextOffset", 4, "getTextRange", new TextRange(4, 30),
                                                                          "getProject", ProjectManager.getInstance().getDefaultProject()));
    // The caller picks the fake's type, so the same helper yields a plain element or an
    // RbsNamespace.
    PsiElement nameElement = (PsiElement)RbsRubyTestFakes.fake(nameType, Map.of("getText", name, "getTextOffset", 10));
    // An empty completion-target set is passed, so completion plays no part in these cases.
    return RbsReferenceFactory.createQualifiedNameReferences(declaring, nameElement, GIVEN, containerFqn,
                                                             EnumSet.noneOf(RbsQualifiedNameCompletionTarget.class));
  }

  /**
   * The usage type is compared with assertSame, so an equal but distinct usage type fails.
   */
  private static void check(RbsQualifiedNameSymbolReference reference, int start, int end, String name, UsageType usageType) {
    assertEquals(new TextRange(start, end), reference.getRangeInElement());
    assertEquals(name, reference.getQualifiedName());
    assertSame(usageType, reference.getUsage().getUsageType());
  }

  @Test
  void oneReferencePerSegmentEachNamingThePrefixUpToIt() {
    List<RbsQualifiedNameSymbolReference> refs = references("A::B::C", PsiElement.class, Fqn.of("Outer"));
    assertEquals(3, refs.size());
    // A is at index 0 of "A::B::C", so 0+6 gives 6..7; B is at index 3 and gives 9..10; C is at
    // index 6 and gives 12..13.
    check(refs.get(0), 6, 7, "A", RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS);
    check(refs.get(1), 9, 10, "A::B", RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS);
    check(refs.get(2), 12, 13, "A::B::C", GIVEN);
    // The container FQN is passed through unchanged to the last reference.
    assertEquals(Fqn.of("Outer"), refs.get(2).getContainerFqn());
  }

  @Test
  void leadingColonsWhitespaceAndTrailingColons() {
    // the leading "::" stays in the names, whitespace is skipped and dropped from them
    List<RbsQualifiedNameSymbolReference> refs = references("::A:: B::C", PsiElement.class, Fqn.INVALID);
    assertEquals(3, refs.size());
    // In "::A:: B::C", A is at index 2 and gives 8..9; B is at index 6, after the space, and gives
    // 12..13; C is at index 9 and gives 15..16.
    check(refs.get(0), 8, 9, "::A", RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS);
    check(refs.get(1), 12, 13, "::A::B", RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS);
    check(refs.get(2), 15, 16, "::A::B::C", GIVEN);

    // a trailing "::" gives no empty last segment; "::" alone gives nothing
    List<RbsQualifiedNameSymbolReference> trailing = references("A::B::", PsiElement.class, Fqn.INVALID);
    assertEquals(2, trailing.size());
    // B is at index 3 of "A::B::" and gives 9..10, and as the last non-empty segment it takes the
    // given usage type.
    check(trailing.get(1), 9, 10, "A::B", GIVEN);
    assertTrue(references("::", PsiElement.class, Fqn.INVALID).isEmpty());
  }

  @Test
  void namespaceInsideAContainerIsMadeAbsolute() {
    // The name element is an RbsNamespace and the container is Outer, which is the case where
    // names are made absolute.
    List<RbsQualifiedNameSymbolReference> refs = references("A::B", RbsNamespace.class, Fqn.of("Outer"));
    assertEquals(2, refs.size());
    // The names gain the "Outer::" prefix, but the ranges still cover only the segments of the
    // text itself.
    check(refs.get(0), 6, 7, "Outer::A", RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS);
    check(refs.get(1), 9, 10, "Outer::A::B", GIVEN);
    // Once the name is absolute, the last reference's container is the shared INVALID instance,
    // checked by identity.
    assertSame(Fqn.INVALID, refs.get(1).getContainerFqn());
  }
}
