/*
 * Represents a TypeScript type predicate that names a parameter and a guarded type, built from a
 * node or a stub. The parameter name comes from the stub, or else from an identifier child. That
 * name is matched against the parameters of the parent TypeScriptFunction, and both
 * getParameterIndex and getParameterMatchName share that one lookup. The guarded type is built
 * from the predicate's type child and cached until the shared type invalidation dependency
 * changes.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypePredicateImpl extends JSStubElementImpl<TypeScriptTypePredicateStub>
  implements StubBasedPsiElement<TypeScriptTypePredicateStub>, TypeScriptTypePredicate {
  public TypeScriptTypePredicateImpl(ASTNode node) {
    super(node);
  }

  public TypeScriptTypePredicateImpl(TypeScriptTypePredicateStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Elements that are not JSElementVisitor go through generic PSI dispatch.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitTypeScriptTypePredicate(this);
    else super.accept(visitor);
  }

  /**
   * Builds a type from the whole predicate element, unlike getGuardType, which uses only the type
   * child.
   */
  @Override
  public JSType getJSType() {
    return TypeScriptTypeParser.buildTypeFromTypeScript(this);
  }

  @Nullable
  @Override
  public JSType getGuardType() {
    // The result is cached on this element, including a null result when no type child exists. It
    // is recomputed once JSTypeUtils' invalidation dependency changes.
    return CachedValuesManager.getCachedValue(this, new CachedValueProvider<JSType>() {
      @Nullable
      @Override
      public Result<JSType> compute() {
        TypeScriptType type = TypeScriptPsiUtil.getStubOrPsiTypeElement(TypeScriptTypePredicateImpl.this);
        final JSType returnType = type != null ? TypeScriptTypeParser.buildTypeFromTypeScript(type) : null;
        return CachedValueProvider.Result.create(returnType, JSTypeUtils.getTypeInvalidationDependency());
      }
    });
  }

  /**
   * Returns -1 when no parameter matches.
   */
  @Override
  public int getParameterIndex() {
    final Pair<JSParameter, Integer> index = getParameterMatchNameWithIndex();
    return index == null ? -1 : index.second;
  }

  @Nullable
  @Override
  public JSParameter getParameterMatchName() {
    final Pair<JSParameter, Integer> index = getParameterMatchNameWithIndex();
    return index == null ? null : index.first;
  }

  @Nullable
  @Override
  public PsiElement getNameIdentifier() {
    final ASTNode node = getNode();
    final ASTNode type = node.findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
    return type != null ? type.getPsi() : null;
  }

  /**
   * True only when the parameter name text is exactly `this`.
   */
  @Override
  public boolean isThisType() {
    return "this".equals(getParameterName());
  }

  /**
   * For `function f(a, b): b is string` the name is "b", and counting over a(0) and b(1) gives (b,
   * 1). The first match wins if names repeat. The result is null for an empty or null name, for a
   * parent that is not a TypeScriptFunction, or when no parameter matches.
   */
  @Nullable
  private Pair<JSParameter, Integer> getParameterMatchNameWithIndex() {
    final PsiElement parent = getParent();
    String name = getParameterName();
    if (StringUtil.isEmpty(name)) return null;
    if (parent instanceof TypeScriptFunction) {
      int i = 0;
      for (JSParameter p : ((TypeScriptFunction)parent).getParameterVariables()) {
        if (StringUtil.equals(p.getName(), name)) {
          return Pair.create(p, i);
        }
        ++i;
      }
    }
    return null;
  }

  @Nullable
  @Override
  public String getParameterName() {
    // A stub, when present, supplies the name without touching the syntax tree.
    final TypeScriptTypePredicateStub stub = getStub();
    if (stub != null) return stub.getParameterName();

    final PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }
}
