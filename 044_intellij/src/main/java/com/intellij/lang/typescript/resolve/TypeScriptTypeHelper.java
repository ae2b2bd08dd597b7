/*
 * Implements TypeScript rules for deciding whether one type is assignable to another, and is
 * exposed as a single shared JSTypeHelper. When the right operand is a record, function, array or
 * generic type, isAssignableToNamedType resolves one side and then compares the two directly.
 * areNamedTypesAssignable works through several checks in turn: a type alias on either side, then
 * class inheritance, then enum-to-number pairs, and finally a structural comparison of built
 * record types. Before comparing, both methods pass the two names to
 * JSTypeCastUtil.checkClassesAlreadyCompared with a ProcessingContext. They create that context
 * when none is given, and treat a pair it reports as assignable.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.util.ProcessingContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeHelper extends JSTypeHelper {
  /**
   * Holds the only instance, because the constructor is private; callers obtain it through
   * getInstance.
   */
  private static JSTypeHelper ourTypeHelper = new TypeScriptTypeHelper();

  private TypeScriptTypeHelper() {}

  public static JSTypeHelper getInstance() {
    return ourTypeHelper;
  }

  @Override
  public boolean isAssignableToNamedType(@NotNull final JSTypeImpl lOpType, @NotNull final JSType rOpType, @Nullable ProcessingContext processingContext) {

    // For these structural right operands the left type is resolved first, and no name-pair check
    // is made.
    if (rOpType instanceof JSRecordTypeImpl || rOpType instanceof JSFunctionTypeImpl || rOpType instanceof JSArrayTypeImpl) {
      // resolve the left operand type before the direct assignability check
      final JSType lOpResolvedType = JSTypeUtils.resolveType(lOpType);
      return lOpResolvedType.isDirectlyAssignableType(rOpType, processingContext);
    } else if (rOpType instanceof JSGenericTypeImpl) {
      // The already-compared check keeps its state in the context, so one must exist even if the
      // caller passed null.
      if (processingContext == null) processingContext = new ProcessingContext();

      final String lOpQName = lOpType.getResolvedTypeText();
      final String rOpQName = JSTypeUtils.getQualifiedNameMatchingType(rOpType, true);
      if (JSTypeCastUtil.checkClassesAlreadyCompared(lOpQName, rOpQName, processingContext)) return true;

      // The generic instance is expanded into a record type, so the named left type is compared
      // against its structure.
      final JSRecordTypeImpl rOpResolvedType = TypeScriptTypeParser.buildResolvedType(rOpType);
      return lOpType.isDirectlyAssignableType(rOpResolvedType, processingContext);
    }
    // Any other right operand falls back to the plain JavaScript rules.
    return super.isAssignableToNamedType(lOpType, rOpType, processingContext);
  }

  @Override
  public boolean areNamedTypesAssignable(@NotNull JSNamedType lOpType, @NotNull JSNamedType rOpType, @Nullable ProcessingContext processingContext) {
    if (processingContext == null) processingContext = new ProcessingContext();

    final String lOpQName = lOpType.getResolvedTypeText();
    final String rOpQName = rOpType.getResolvedTypeText();
    if (JSTypeCastUtil.checkClassesAlreadyCompared(lOpQName, rOpQName, processingContext)) return true;

    Collection<JSQualifiedNamedElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(lOpType);
    JSType alias = getAliasType(lOpElements);

    // An alias on the left takes precedence: its declared type is compared against the right
    // operand, and the right operand is not resolved further.
    if (alias != null) return alias.isDirectlyAssignableType(rOpType, processingContext);

    Collection<JSQualifiedNamedElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rOpType);
    alias = getAliasType(rOpElements);

    // The right side's alias is consulted only when the left side has none.
    if (alias != null) return lOpType.isDirectlyAssignableType(alias, processingContext);

    // Tries every pair of non-alias declarations. The first pair that passes returns true; if none
    // passes, control falls through to the structural comparison.
    for (JSQualifiedNamedElement lOpElement : lOpElements) {
      if (lOpElement instanceof TypeScriptTypeAlias) continue;
      for (JSQualifiedNamedElement rOpElement : rOpElements) {
        if (rOpElement instanceof TypeScriptTypeAlias) continue;
        // Note the argument order: the right class is passed first and the left class second.
        if (lOpElement instanceof JSClass && rOpElement instanceof JSClass &&
            JSInheritanceUtil.isParentClass((JSClass)rOpElement, (JSClass)lOpElement, false)) return true;
        if (
          lOpElement instanceof TypeScriptEnum && rOpType instanceof JSNumberType ||
          rOpElement instanceof TypeScriptEnum && lOpType instanceof JSNumberType

        ) return true;
      }
    }

    // This is reached only when no alias, inheritance or enum rule has decided the result.
    final JSRecordTypeImpl lOpResolvedType = TypeScriptTypeParser.buildResolvedType(lOpType);
    final JSRecordTypeImpl rOpResolvedType = TypeScriptTypeParser.buildResolvedType(rOpType);
    return lOpResolvedType.isDirectlyAssignableType(rOpResolvedType, processingContext);
  }

  /**
   * Returns the parsed declaration of the first alias that has one. It returns null for an empty
   * collection or when no alias has a declaration, so [class C, alias A without declaration, alias
   * B] yields B's type.
   */
  private static JSType getAliasType(Collection<JSQualifiedNamedElement> opElements) {
    JSType alias = null;
    for(JSQualifiedNamedElement element: opElements) {
      if (!(element instanceof TypeScriptTypeAlias)) continue;
      alias = ((TypeScriptTypeAlias)element).getParsedTypeDeclaration();
      if (alias != null) break;
    }
    return alias;
  }
}
