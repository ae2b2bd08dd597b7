/*
 * Exercises PathParamReference on hand-built PSI. A string literal under a parameter of a method
 * annotated javax.ws.rs.Path resolves, by name, to a template parameter among the references in
 * that annotation's value. The tests also cover non-string values, how names are compared, and
 * renames that are refused. The helpers nest one another: resourceMethod wraps literal, and
 * pathReference wraps templateParameter.
 */
package com.intellij.ws.rest.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RestPathParamReferenceTest {
  /** A literal with a value, placed under a parent. */
  private static PsiLiteralExpression literal(Object value, PsiElement parent, PsiReference... references) {
    return new PsiLiteralExpression() {
      @Override public Object getValue() { return value; }
      @Override public PsiElement getParent() { return parent; }
      // getText wraps the value in double quotes, the way a Java string literal appears in source.
      @Override public String getText() { return "\"" + value + "\""; }
      @Override public PsiReference @NotNull [] getReferences() { return references; }
    };
  }

  /** The {name} template parameter of a @Path value and the reference to it. */
  private static PathParamPsiElement templateParameter(String name) {
    return new PathParamPsiElement() {
      @Override public String getName() { return name; }
    };
  }

  /**
   * Each reference resolves to its target, uses the target's name, and has an empty range.
   */
  private static RestPathReference pathReference(PathParamPsiElement target) {
    return new RestPathReference() {
      @Override public String getName() { return target.getName(); }
      @Override public @NotNull PsiElement getElement() { return target; }
      @Override public @NotNull TextRange getRangeInElement() { return TextRange.EMPTY_RANGE; }
      @Override public PsiElement resolve() { return target; }
    };
  }

  /** A resource method annotated @Path whose value holds the given path references. */
  private static PsiMethod resourceMethod(PsiReference... pathReferences) {
    // The annotation answers only for "value", with a literal of "/items/{id}" carrying the given
    // references. Any other attribute name gives null.
    PsiAnnotation path = new PsiAnnotation() {
      @Override public String getQualifiedName() { return "javax.ws.rs.Path"; }
      @Override public PsiAnnotationMemberValue findAttributeValue(String name) {
        return "value".equals(name) ? literal("/items/{id}", null, pathReferences) : null;
      }
    };
    PsiModifierList modifiers = new PsiModifierList() {
      @Override public PsiAnnotation @NotNull [] getAnnotations() { return new PsiAnnotation[]{path}; }
    };
    return new PsiMethod() {
      @Override public PsiType getReturnType() { return null; }
      // An empty parameter list, given as a lambda.
      @Override public @NotNull PsiParameterList getParameterList() { return () -> PsiParameter.EMPTY_ARRAY; }
      @Override public PsiModifierList getModifierList() { return modifiers; }
    };
  }

  @Test
  void pathParamResolvesToTheSameNamedTemplateParameterOfTheEnclosingPath() {
    PathParamPsiElement id = templateParameter("id");
    PathParamPsiElement other = templateParameter("other");
    // "other" comes before "id", so resolving must match by name rather than take the first
    // reference.
    PsiMethod method = resourceMethod(pathReference(other), pathReference(id));
    PsiParameter parameter = new PsiParameter() {
      @Override public @NotNull PsiType getType() { return new PsiType() { }; }
      @Override public PsiElement getParent() { return method; }
    };

    // resolve returns the template parameter instance itself.
    assertSame(id, new PathParamReference(literal("id", parameter)).resolve());
    // A name with no matching template parameter resolves to null.
    assertNull(new PathParamReference(literal("missing", parameter)).resolve());
  }

  @Test
  void nonStringValueResolvesToNothingAndReadsAsEmpty() {
    // The value 42 is an Integer, not a String, and the enclosing method's @Path value carries no
    // references.
    PathParamReference reference = new PathParamReference(literal(42, resourceMethod()));
    assertNull(reference.resolve());
    assertEquals("", reference.getValue());
    // Even a template parameter named "42" does not match the integer literal.
    assertFalse(reference.isReferenceTo(templateParameter("42")));
  }

  @Test
  void isReferenceToNeedsATemplateParameterOfTheSameName() {
    PathParamReference reference = new PathParamReference(literal("id", null));
    assertTrue(reference.isReferenceTo(templateParameter("id")));
    // Names compare case-sensitively, so "ID" does not match "id".
    assertFalse(reference.isReferenceTo(templateParameter("ID")));
    // The target must be a PathParamPsiElement; a literal with the same value does not count.
    assertFalse(reference.isReferenceTo(literal("id", null)));
    // A blank name " " matches nothing, not even a template parameter with that same name.
    assertFalse(new PathParamReference(literal(" ", null)).isReferenceTo(templateParameter(" ")));
  }

  @Test
  void renameLeavesTheLiteralAloneForNamesOutsideThePathNameCharacters() {
    PsiLiteralExpression literal = literal("id", null);
    PathParamReference reference = new PathParamReference(literal);
    // "{id}" and "item id" contain braces or a space, so rename returns the same literal and its
    // value stays "id".
    assertSame(literal, reference.handleElementRename("{id}"));
    assertSame(literal, reference.handleElementRename("item id"));
    assertEquals("id", reference.getValue());
  }
}
