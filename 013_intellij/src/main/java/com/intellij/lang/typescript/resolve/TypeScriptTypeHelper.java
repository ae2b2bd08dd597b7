/*
 * Decides TypeScript assignability between types for the shared JavaScript type machinery, exposed
 * through a single shared instance. Named types are compared first by their resolved declarations
 * (same element, class inheritance, enum versus number) and then structurally as record types when
 * that check is not strict. Function, array and generic right operands get special handling before
 * deferring to the base helper. Recursive comparisons run through JSRecursiveTypeUtil with a
 * ProcessingContext, created on demand when callers pass null.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeHelper extends JSTypeHelper {
  /**
   * Eagerly built and reused for every caller; the private constructor keeps this the only
   * instance.
   */
  private static final JSTypeHelper ourTypeHelper = new TypeScriptTypeHelper();

  private TypeScriptTypeHelper() {
  }

  public static JSTypeHelper getInstance() {
    return ourTypeHelper;
  }

  @Override
  public boolean isAssignableToNamedType(@NotNull final JSTypeImpl lOpType, @NotNull final JSType rOpType, @Nullable ProcessingContext processingContext) {
    if (rOpType instanceof JSFunctionTypeImpl || rOpType instanceof JSArrayTypeImpl) {
      // Only a strict answer is returned here; a non-strict one falls through to the base
      // implementation.
      final JSTypeCastUtil.AssignableResult result = substituteLeftTypeAndCheckAssignable(lOpType, rOpType, processingContext);

      if (result.isStrict()) {
        return result.isAssignable();
      }
    }
    else if (rOpType instanceof JSGenericTypeImpl) {
      // A fresh context is made so the recursion guard always has somewhere to record visited
      // pairs.
      if (processingContext == null) {
        processingContext = new ProcessingContext();
      }
      String lOpQName = lOpType.getResolvedTypeText();
      // The guard is keyed on the left type's resolved text and the right type's qualified name,
      // not on the type objects.
      String rOpQName = JSTypeUtils.getQualifiedNameMatchingType(rOpType, true);

      return JSRecursiveTypeUtil.computeWithRecursiveTypes(
        lOpQName,
        rOpQName,
        processingContext,
        processingContextValue -> {
          // The generic right operand is rebuilt as a resolved type before the direct
          // assignability check.
          return lOpType.isDirectlyAssignableType(TypeScriptTypeParser.buildResolvedType(rOpType), processingContextValue);
        },
        true);
    }
    return super.isAssignableToNamedType(lOpType, rOpType, processingContext);
  }

  @Override
  public boolean areNamedTypesAssignable(@NotNull final JSNamedType lOpType, @NotNull final JSNamedType rOpType, @Nullable ProcessingContext processingContext) {
    if (processingContext == null) {
      processingContext = new ProcessingContext();
    }

    return JSRecursiveTypeUtil.computeWithRecursiveTypes(
      lOpType,
      rOpType,
      processingContext,
      processingContextValue -> {
        // The declaration-based check runs first; a strict result ends the comparison without
        // structural work.
        final JSTypeCastUtil.AssignableResult assignableResult = areNamedTypesClassAssignable(lOpType, rOpType);

        if (assignableResult.isStrict()) {
          return assignableResult.isAssignable();
        }

        JSRecordType lOpResolvedType = lOpType.asRecordType();
        // A plain JavaScript function type is accepted by a left record that consists only of call
        // signatures.
        if (rOpType instanceof JSPrimitiveFunctionType && rOpType.isJavaScript()) {
          if (checkTypeContainsCallSignaturesWithoutProperties(lOpResolvedType)) {
            return true;
          }
        }
        JSRecordType rOpResolvedType = rOpType.asRecordType();

        // Structural fallback: the two record forms are compared member by member in the guarded
        // context.
        return lOpResolvedType.isDirectlyAssignableType(rOpResolvedType, processingContextValue);
      },
      true);
  }

  private static boolean checkTypeContainsCallSignaturesWithoutProperties(@NotNull JSRecordType type) {
    // True only with zero properties and at least one call signature.
    return !type.hasProperties() && !type.getCallSignatures().isEmpty();
  }

  @NotNull
  public static JSTypeCastUtil.AssignableResult areNamedTypesClassAssignable(@NotNull JSNamedType lOpType, @NotNull JSNamedType rOpType) {
    Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(lOpType);
    Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rOpType);

    if (!lOpElements.isEmpty() && !rOpElements.isEmpty()) {
      boolean leftEnum = false;
      boolean rightEnum = false;
      for (PsiElement lOpElement : lOpElements) {
        // Type aliases are skipped on both sides, so only concrete declarations decide the result.
        if (lOpElement instanceof TypeScriptTypeAlias) continue;
        for (PsiElement rOpElement : rOpElements) {
          if (rOpElement instanceof TypeScriptTypeAlias) continue;
          // Matches when both sides resolve to the same element, or both are classes related by
          // isParentClass with the right class passed first.
          if (lOpElement == rOpElement || (lOpElement instanceof JSClass && rOpElement instanceof JSClass &&
                                           JSInheritanceUtil.isParentClass((JSClass)rOpElement, (JSClass)lOpElement, false))) {
            return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
          }
          else {
            // The enum flags accumulate across all non-matching pairs and are never reset.
            leftEnum = leftEnum || lOpElement instanceof TypeScriptEnum;
            rightEnum = rightEnum || rOpElement instanceof TypeScriptEnum;
            // Enums and number are mutually assignable, e.g. an enum on the left with a number
            // type on the right.
            if ((leftEnum && rOpType instanceof JSNumberType) || (rightEnum && lOpType instanceof JSNumberType)) {
              return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
            }
          }
        }
      }

      // Enums on both sides with no shared declaration are reported as strictly incompatible.
      if (leftEnum && rightEnum) {
        return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      }
      // NOT_SURE lets callers fall back to structural comparison.
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    return JSTypeCastUtil.AssignableResult.NOT_SURE;
  }
}
