/*
 * Implements the PSI element for a TypeScript template literal type, such as a backtick type with
 * `${...}` placeholders, backed by a stub or an AST node. getSpans returns the span children, read
 * from the stub when one is loaded and otherwise from the PSI tree. getTextRanges takes its ranges
 * from the shared template-string helper. calculateType does not evaluate the template; it returns
 * `any` for every instance.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TypeScriptTemplateLiteralTypeImpl extends JSStubElementImpl<TypeScriptTemplateLiteralTypeStub> implements TypeScriptTemplateLiteralType {
  public TypeScriptTemplateLiteralTypeImpl(final ASTNode node) {
    super(node);
  }

  public TypeScriptTemplateLiteralTypeImpl(final TypeScriptTemplateLiteralTypeStub stub, final IElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTemplateLiteralType(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public TypeScriptTemplateLiteralTypeSpan @NotNull [] getSpans() {
    // The array factory makes the result a typed array of spans, and the result is empty when the
    // type has no placeholders.
    return getStubOrPsiChildren(TypeScriptStubElementTypes.TEMPLATE_LITERAL_TYPE_SPAN, TypeScriptTemplateLiteralTypeSpan.ARRAY_FACTORY);
  }

  @Override
  public TextRange @NotNull [] getTextRanges() {
    // The literal-text ranges are computed by the same helper used for template strings, so both
    // follow one set of rules.
    return JSPsiImplUtils.getTemplateStringRanges(this, true);
  }

  @NotNull
  @Override
  public JSType calculateType() {
    // The result never depends on the spans or text, so two template literal types with different
    // content still compute to the same `any` type.
    return JSAnyType.get(this, true);
  }
}
