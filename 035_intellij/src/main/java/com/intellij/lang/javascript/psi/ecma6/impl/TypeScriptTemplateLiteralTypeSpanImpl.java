/*
 * Models one span inside a TypeScript template literal type, exposing which casing modifier
 * applies to it and the type it interpolates. Both answers come from the stub when one is loaded,
 * and otherwise from the parsed tree. calculateType builds on getType and substitutes an any type
 * when the span has no type element, so callers always receive a non-null JSType.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateCasing;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTemplateLiteralTypeSpan;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTemplateLiteralTypeSpanStub;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTemplateLiteralTypeSpanImpl extends JSStubElementImpl<TypeScriptTemplateLiteralTypeSpanStub>
  implements TypeScriptTemplateLiteralTypeSpan {

  public TypeScriptTemplateLiteralTypeSpanImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTemplateLiteralTypeSpanImpl(TypeScriptTemplateLiteralTypeSpanStub stub,
                                               IElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Only JS-aware visitors get the dedicated callback; any other visitor takes the generic PSI
    // path through the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitTypeScriptTemplateLiteralTypeSpan(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @NotNull
  @Override
  public TypeScriptTemplateCasing getCasing() {
    // A loaded stub already stores the casing, so it is read from there without touching the AST;
    // the token search below runs only when the element is backed by a parsed tree.
    StubElement<?> stub = getGreenStub();
    if (stub != null) {
      return ((TypeScriptTemplateLiteralTypeSpanStub)stub).getCasing();
    }
    ASTNode casingNode = getNode().findChildByType(JSTokenTypes.TEMPLATE_CASING_MODIFIERS);
    // If no casing child is found, or it matches none of the four keywords checked next, the
    // method falls through to NONE.
    IElementType casingElementType = PsiUtilCore.getElementType(casingNode);
    if (casingElementType == JSTokenTypes.UPPERCASE_KEYWORD) return TypeScriptTemplateCasing.UPPERCASE;
    if (casingElementType == JSTokenTypes.LOWERCASE_KEYWORD) return TypeScriptTemplateCasing.LOWERCASE;
    if (casingElementType == JSTokenTypes.CAPITALIZE_KEYWORD) return TypeScriptTemplateCasing.CAPITALIZE;
    if (casingElementType == JSTokenTypes.UNCAPITALIZE_KEYWORD) return TypeScriptTemplateCasing.UNCAPITALIZE;
    return TypeScriptTemplateCasing.NONE;
  }

  @Nullable
  public TypeScriptType getType() {
    // The lookup goes through the stub or the PSI, whichever is available, and yields null when
    // the span holds no type element.
    return TypeScriptPsiUtil.getStubOrPsiTypeElement(this);
  }

  @NotNull
  public JSType calculateType() {
    TypeScriptType typeScriptType = getType();
    // A missing type element gives an any type sourced at this span instead of null, so a span
    // whose type failed to parse still yields a usable JSType.
    JSType jsType = typeScriptType != null ? typeScriptType.getJSType() : JSAnyType.get(this, true);
    return jsType;
  }
}
