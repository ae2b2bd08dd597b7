/*
 * Maps TypeScript constructs to the keyword tokens that should be highlighted inside them, on top
 * of the inherited JavaScript keyword highlighting. Each visit method passes a node, or one of its
 * sub-nodes, together with a token type or token set to the inherited highlight helpers, and then
 * calls the superclass visit so the base handling still runs. Modifier keywords on attribute lists
 * come from getModifiers, which subclasses can override to widen or narrow the set.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPartialType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TypeScriptKeywordHighlighterVisitor extends JSKeywordHighlighterVisitor {
  /**
   * Immutable list of the three modifier tokens (declare, abstract, readonly) that getModifiers
   * returns by default.
   */
  public static final Collection<IElementType> MODIFIERS_KEYWORDS =
    ContainerUtil.immutableList(new IElementType[]{JSTokenTypes.DECLARE_KEYWORD, JSTokenTypes.ABSTRACT_KEYWORD, JSTokenTypes.READONLY_KEYWORD});

  public TypeScriptKeywordHighlighterVisitor(@NotNull HighlightInfoHolder holder, @NotNull DialectOptionHolder dialectOptionHolder) {
    super(holder, dialectOptionHolder);
  }

  @Override
  public void visitTypeScriptModule(TypeScriptModule element) {
    // Any module or global keyword among the module's children is passed to the helper, whichever
    // of them the declaration uses.
    highlightChildKeywordOfTypes(element, JSKeywordSets.MODULES_AND_GLOBAL_KEYWORDS);
    super.visitTypeScriptModule(element);
  }

  @Override
  public void visitTypeScriptSingleType(TypeScriptSingleType singleType) {
    JSReferenceExpression referenceExpression = singleType.getReferenceExpression();
    // Primitive type keywords are looked for under the reference expression when the type has one;
    // otherwise they are looked for directly under the type node.
    JSElement parent = referenceExpression != null ? referenceExpression : singleType;
    highlightChildKeywordOfTypes(parent, JSDocumentationUtils.ourPrimitiveTypeFilter);
    super.visitTypeScriptSingleType(singleType);
  }

  @Override
  public void visitTypeScriptTypeAlias(TypeScriptTypeAlias element) {
    // Only the type keyword that opens the alias is passed here; the rest of the alias is left to
    // the superclass.
    highlightChildKeywordOfType(element, JSTokenTypes.TYPE_KEYWORD);
    super.visitTypeScriptTypeAlias(element);
  }

  @Override
  public void visitTypeScriptPartialType(TypeScriptPartialType element) {
    highlightChildKeywordOfType(element, JSTokenTypes.PARTIAL_KEYWORD);
    super.visitTypeScriptPartialType(element);
  }

  @Override
  public void visitTypeScriptTypeOperator(TypeScriptTypeOperator element) {
    // Only keyof is passed for a type operator, so other operator keywords are not handled by this
    // override.
    highlightChildKeywordOfType(element, JSTokenTypes.KEYOF_KEYWORD);
    super.visitTypeScriptTypeOperator(element);
  }

  @Override
  public void visitJSAttributeList(JSAttributeList element) {
    // The modifier set comes from the overridable getModifiers rather than the constant, so
    // subclasses change it in one place.
    highlightModifierKeywords(element);
    super.visitJSAttributeList(element);
  }

  @Override
  public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
    TypeScriptExternalModuleReference externalModuleReference = importStatement.getExternalModuleReference();
    // Imports without an external module reference are skipped, and only require inside that
    // reference is passed to the helper.
    if (externalModuleReference != null) {
      highlightChildKeywordOfType(externalModuleReference, JSTokenTypes.REQUIRE_KEYWORD);
    }
    super.visitTypeScriptImportStatement(importStatement);
  }

  public void highlightModifierKeywords(JSAttributeList element) {
    // One helper call per modifier token, so the default list causes three calls for each
    // attribute list.
    for (IElementType modifier : getModifiers()) {
      highlightChildKeywordOfType(element, modifier);
    }
  }

  @NotNull
  protected Collection<IElementType> getModifiers() {
    return MODIFIERS_KEYWORDS;
  }
}
