/*
 * Checks how ELReference treats hand-built EL PSI stubs. It covers which kind of name an element
 * is (namespace, function or variable) by its place in a function call, and the text range that
 * leaves out a string literal's quotes. It also covers what an unresolved name yields and which
 * elements the contributor registered in the plugin descriptor gives a reference. Each stub is an
 * anonymous subclass that overrides only getText, getParent or a similar accessor, so the
 * reference sees a small, fixed tree.
 */
package com.intellij.psi.impl.source.jsp.el.impl;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.util.TextRange;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import com.intellij.psi.PsiElement;
import com.intellij.psi.jsp.el.ELExpression;
import com.intellij.psi.jsp.el.ELFunctionCallExpression;
import com.intellij.psi.jsp.el.ELLiteralExpression;
import com.intellij.psi.jsp.el.ELSliceExpression;
import com.intellij.psi.jsp.el.ELVariable;
import com.intellij.codeInspection.LocalQuickFix;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ELReferenceTest {
  /**
   * Builds a variable stub with a chosen parent, so a test can place it inside a call, inside a
   * slice, or at top level by passing null.
   */
  private static ELVariable variable(String text, PsiElement parent) {
    return new ELVariable() {
      @Override public String getText() { return text; }
      @Override public PsiElement getParent() { return parent; }
    };
  }

  /**
   * The call reads its namespace from a one-element array instead of a fixed value. The namespace
   * variable needs the call as its parent, and the call must return that variable, so the test
   * builds the call first and fills the array afterwards.
   */
  private static ELFunctionCallExpression call(ELVariable[] namespace) {
    return new ELFunctionCallExpression() {
      @Override public ELVariable getNamespace() { return namespace[0]; }
    };
  }

  @Test
  void kindFollowsThePlaceInAFunctionCall() {
    ELVariable[] namespace = new ELVariable[1];
    ELFunctionCallExpression call = call(namespace);
    namespace[0] = variable("fn", call);
    // The namespace reference wraps the very object the call returns from getNamespace. The
    // function reference shares the same parent but is a different object, which is what makes one
    // a prefix and the other not.
    ELReference namespaceRef = new ELReference(namespace[0]);
    ELReference functionRef = new ELReference(variable("length", call));
    ELReference variableRef = new ELReference(variable("user", null));

    assertTrue(namespaceRef.isPrefixReference());
    assertFalse(functionRef.isPrefixReference());
    assertFalse(variableRef.isPrefixReference());
    assertEquals("el.cannot.resolve.namespace", namespaceRef.getUnresolvedMessagePattern());
    assertEquals("el.cannot.resolve.function", functionRef.getUnresolvedMessagePattern());
    assertEquals("el.cannot.resolve.variable", variableRef.getUnresolvedMessagePattern());
    // Quick fixes are offered for properties only.
    assertArrayEquals(LocalQuickFix.EMPTY_ARRAY, functionRef.getQuickFixes());
  }

  @Test
  void literalsAreReferencedWithoutTheirQuotes() {
    // 11 is the length of 'firstName' with both quotes, and the expected range 1..10 drops the
    // first and last characters. That leaves the 9 characters of firstName as the canonical text.
    ELLiteralExpression literal = new ELLiteralExpression() {
      @Override public String getText() { return "'firstName'"; }
      @Override public int getTextLength() { return 11; }
    };
    ELReference reference = new ELReference(literal);
    assertEquals(new TextRange(1, 10), reference.getRangeInElement());
    assertEquals("firstName", reference.getCanonicalText());

    // A non-literal gets its whole text as the range: 0..4 for user.
    ELReference plain = new ELReference(variable("user", null));
    assertEquals(new TextRange(0, 4), plain.getRangeInElement());
    assertEquals("user", plain.getCanonicalText());
  }

  @Test
  void unresolvedNamesResolveToNothingAndTopLevelNamesAreHard() {
    ELReference reference = new ELReference(variable("user", null));
    assertNull(reference.resolve());
    assertEquals(0, reference.multiResolve(false).length);
    assertFalse(reference.isSoft());
    // The slice stub is a lambda that returns null; a variable under it is still a hard reference.
    ELSliceExpression slice = () -> null;
    assertFalse(new ELReference(variable("items", slice)).isSoft());
    assertFalse(ELReference.isSoftContext(null, null));
  }

  @Test
  void theRegisteredContributorGivesNamesAndIndexLiteralsAnElReference() {
    // Finds the contributor as the plugin descriptor registers it under the reference-contributor
    // extension, matching by class name, and lets the registry create the instance. orElseThrow
    // fails the test if no such registration exists.
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    PsiReferenceContributor contributor = (PsiReferenceContributor)registry.getExtensions("com.intellij.psi.referenceContributor").stream()
      .filter(r -> ELReferenceContributor.class.getName().equals(r.getClassName()))
      .map(registry::getInstance).findFirst().orElseThrow();
    // A LinkedHashMap keeps the registration order, so reference tries patterns in the order the
    // contributor registered them.
    Map<ElementPattern<?>, PsiReferenceProvider> providers = new LinkedHashMap<>();
    // This registrar only records each pattern with its provider; the priority is ignored.
    contributor.registerReferenceProviders(new PsiReferenceRegistrar() {
      @Override
      public <T extends PsiElement> void registerReferenceProvider(@NotNull ElementPattern<T> pattern, @NotNull PsiReferenceProvider provider,
                                                                   double priority) {
        providers.put(pattern, provider);
      }
    });

    ELVariable user = variable("user", null);
    assertEquals("user", reference(user, providers).getCanonicalText());
    // This slice returns user, so the quoted literal whose parent is the slice counts as an index
    // and gets a reference named name, without quotes.
    ELSliceExpression slice = () -> user;
    ELLiteralExpression index = new ELLiteralExpression() {
      @Override public String getText() { return "'name'"; }
      @Override public PsiElement getParent() { return slice; }
    };
    assertEquals("name", reference(index, providers).getCanonicalText());
    // A quoted literal with no slice parent matches no registered pattern.
    ELLiteralExpression text = new ELLiteralExpression() {
      @Override public String getText() { return "'plain'"; }
    };
    assertNull(reference(text, providers));
  }

  /**
   * Returns the first reference from the first provider whose pattern accepts the element, or null
   * when no pattern accepts it. The [0] requires the chosen provider to return at least one
   * reference.
   */
  private static PsiReference reference(PsiElement element, Map<ElementPattern<?>, PsiReferenceProvider> providers) {
    for (Map.Entry<ElementPattern<?>, PsiReferenceProvider> entry : providers.entrySet()) {
      if (entry.getKey().accepts(element)) return entry.getValue().getReferencesByElement(element, new ProcessingContext())[0];
    }
    return null;
  }
}
