/*
 * Builds LESS reference objects over hand-made PSI stubs and checks their text ranges and
 * resolution without any index. Each variable's parent is the only thing linking it to a
 * declaration, mixin, parameter list or invocation. A @variable resolves to its declaring parent,
 * and @arguments resolves to the parameter list of the enclosing mixin. A named argument resolves
 * to the matching parameter of each mixin the invocation resolves to. Mixin and namespace ranges
 * are checked to skip their leading mark, and with no index neither resolves.
 */
package org.jetbrains.plugins.less.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import org.jetbrains.plugins.less.psi.LESSMixin;
import org.jetbrains.plugins.less.psi.LESSMixinInvocation;
import org.jetbrains.plugins.less.psi.LESSVariableDeclaration;
import org.jetbrains.plugins.less.psi.LessParameter;
import org.jetbrains.plugins.less.psi.impl.LESSNamespace;
import org.jetbrains.plugins.less.psi.impl.LESSVariableImpl;
import org.jetbrains.plugins.less.psi.impl.LessParameterList;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** LESS @variable, named-argument, mixin and namespace references, without any index. */
class LessReferencesTest {
  private static LESSVariableImpl variable(String text, PsiElement parent) {
    return new LESSVariableImpl() {
      @Override public String getName() { return text.substring(1); }
      @Override public String getText() { return text; }
      @Override public PsiElement getParent() { return parent; }
    };
  }

  /**
   * A declaration that only has a name, enough to be matched to a variable of the same name.
   */
  private static class Declaration implements LESSVariableDeclaration {
    final String name;
    Declaration(String name) { this.name = name; }
    @Override public String getName() { return name; }
  }

  /**
   * The parent is given explicitly so a list can sit inside a mixin or stand alone with null.
   */
  private static class ParameterList extends LessParameterList {
    final PsiElement parent;
    ParameterList(PsiElement parent) { this.parent = parent; }
    @Override public PsiElement getParent() { return parent; }
  }

  /**
   * The parameter list's parent is the mixin itself, and the mixin's parent is what places it
   * inside an outer mixin. hasParameters is true only when parameters were passed.
   */
  private static class Mixin implements LESSMixin {
    final PsiElement parent;
    final LessParameterList parameters = new ParameterList(this);
    final LessParameter[] params;
    Mixin(PsiElement parent, LessParameter... params) { this.parent = parent; this.params = params; }
    @Override public String getName() { return "m"; }
    @Override public PsiElement getTargetForReference() { return this; }
    @Override public boolean hasParameters() { return params.length > 0; }
    @Override public LessParameterList getParameterListElement() { return parameters; }
    @Override public LessParameter[] getParameters() { return params; }
    @Override public PsiElement getParent() { return parent; }
  }

  @Test
  void variableRangeAndItsOwnDeclaration() {
    Declaration declaration = new Declaration("width");
    LESSVariableReference reference = new LESSVariableReference(variable("@width", declaration));
    // The range (1, 6) covers "width" and skips the '@' of "@width".
    assertEquals(new TextRange(1, 6), reference.getRangeInElement());
    // The declaration found is the variable's parent, reached without any index.
    assertSame(declaration, reference.multiResolve(false)[0].getElement());
    assertTrue(reference.isReferenceTo(declaration));
    assertFalse(reference.isReferenceTo(new ParameterList(null)));
    // A new reference over the same element equals the old one.
    assertEquals(reference, new LESSVariableReference(reference.getElement()));
  }

  @Test
  void argumentsResolveToTheEnclosingMixinsParameters() {
    // outer has no parent and inner is nested in outer.
    Mixin outer = new Mixin(null);
    Mixin inner = new Mixin(outer);
    // In inner's body, @arguments gives exactly one result: inner's parameter list.
    ResolveResult[] inBody = new LESSVariableReference(variable("@arguments", inner)).multiResolve(false);
    assertEquals(1, inBody.length);
    assertSame(inner.parameters, inBody[0].getElement());

    ResolveResult[] inParameters = new LESSVariableReference(variable("@arguments", new ParameterList(inner))).multiResolve(false);
    assertEquals(1, inParameters.length);
    assertSame(outer.parameters, inParameters[0].getElement(), "inside a parameter list, the arguments are the outer mixin's");

    // Inside outer's own parameter list there is no mixin further out, so nothing resolves. A
    // @width with no declaration above it also resolves to nothing.
    assertEquals(0, new LESSVariableReference(variable("@arguments", new ParameterList(outer))).multiResolve(false).length);
    assertEquals(0, new LESSVariableReference(variable("@width", inner)).multiResolve(false).length);
  }

  /**
   * The declaration may be null, which models a parameter with no variable declared.
   */
  private static LessParameter parameter(String name, LESSVariableDeclaration declaration) {
    return new LessParameter() {
      @Override public String getName() { return name; }
      @Override public LESSVariableDeclaration getVariableDeclaration() { return declaration; }
    };
  }

  /**
   * A plain invocation of mixin "m" with no prefix or namespace; tests override getReferences or
   * the identifier as they need.
   */
  private static abstract class Invocation implements LESSMixinInvocation {
    @Override public String getName() { return "m"; }
    @Override public String getNamespace() { return ""; }
    @Override public String getFullName() { return "m"; }
    @Override public String getPrefix() { return ""; }
    @Override public PsiElement getFullNameIdentifier() { return null; }
  }

  @Test
  void namedArgumentResolvesToTheFirstDeclaredParameterOfEachMixin() {
    // imported has parameters size, color (no declaration), color (first) and color again. The
    // first color parameter that has a declaration gives first, so the null one and the later
    // duplicate are passed over.
    Declaration first = new Declaration("color");
    Mixin imported = new Mixin(null, parameter("size", new Declaration("size")), parameter("color", null),
                               parameter("color", first), parameter("color", new Declaration("color")));
    Mixin elsewhere = new Mixin(null, parameter("color", new Declaration("color")));
    Invocation invocation = new Invocation() {
      @Override
      public PsiReference[] getReferences() {
        // The mixin reference is stubbed to resolve to imported as valid and elsewhere as invalid,
        // so each mixin's result keeps that validity.
        return new PsiReference[]{new LESSMixinReference(this) {
          @Override
          public ResolveResult[] multiResolve(boolean incompleteCode) {
            return new ResolveResult[]{new PsiElementResolveResult(imported, true), new PsiElementResolveResult(elsewhere, false)};
          }
        }};
      }
    };
    ResolveResult[] results = new LessNamedArgumentReference(variable("@color", invocation)).multiResolve(false);
    // One result per resolved mixin, in the stubbed order.
    assertEquals(2, results.length);
    assertSame(first, results[0].getElement());
    assertTrue(results[0].isValidResult());
    assertFalse(results[1].isValidResult());

    // A variable with no invocation around it resolves to nothing.
    assertEquals(0, new LessNamedArgumentReference(variable("@color", null)).multiResolve(false).length);
  }

  @Test
  void mixinAndNamespaceRangesSkipTheirMark() {
    // ".abc" starts 2 characters into the invocation. The range starts at 3, which is 2 plus 1 for
    // the '.', and is 3 long for "abc".
    PsiElement identifier = new PsiElement() {
      @Override public String getText() { return ".abc"; }
      @Override public int getStartOffsetInParent() { return 2; }
    };
    Invocation invocation = new Invocation() {
      @Override public PsiElement getFullNameIdentifier() { return identifier; }
    };
    LESSMixinReference mixin = new LESSMixinReference(invocation);
    assertEquals(TextRange.from(3, 3), mixin.getRangeInElement());
    // With no index available the mixin resolves to nothing.
    assertEquals(0, mixin.multiResolve(false).length);

    LESSNamespace namespace = new LESSNamespace() {
      @Override public String getName() { return "ns"; }
      @Override public String getNamespace() { return ""; }
      @Override public String getFullName() { return "ns"; }
      @Override public String getPrefix() { return "#"; }
      @Override public String getText() { return "#ns"; }
    };
    // For "#ns" the range starts after the '#' and is 2 long.
    assertEquals(TextRange.from(1, 2), new LESSNamespaceReference(namespace).getRangeInElement());
    assertEquals(0, new LESSNamespaceReference(namespace).multiResolve(false).length);
  }
}
