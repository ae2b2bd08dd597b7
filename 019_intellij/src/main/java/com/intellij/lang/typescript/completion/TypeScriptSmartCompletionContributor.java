/*
 * Extends JavaScript smart completion so that TypeScript enum members are offered as qualified
 * names when an enum is expected. An unqualified reference outside a type position first tries the
 * expected-type variants. A type alias is unwrapped to its target before literal variants are
 * computed, and each enum member is rendered as the enum's shortest visible name, a dot and the
 * field name. Static variants are always qualified.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSSmartCompletionContributor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSmartCompletionContributor extends JSSmartCompletionContributor {

  @Override
  @Nullable
  public List<?> getSmartCompletionVariants(@NotNull JSReferenceExpression location) {
    // If the unqualified-reference search finds anything, that list is returned by itself and the
    // base variants are not consulted.
    if (location.getQualifier() == null && !JSResolveUtil.isExprInStrictTypeContext(location)) {
      List<Object> variants = addVariantsForUnqualifiedReference(location);
      if (!variants.isEmpty()) return variants;
    }
    return super.getSmartCompletionVariants(location);
  }

  @Override
  protected void processSingleLiteralVariant(@NotNull JSExpression location,
                                             boolean insideStringLiteral,
                                             @NotNull List<LookupElement> literalVariants, JSType type) {
    super.processSingleLiteralVariant(location, insideStringLiteral, literalVariants, type);
    // Inside a string literal, only the base string variants apply; qualified enum names would not
    // fit there.
    if (insideStringLiteral) {
      return;
    }

    // A type naming one enum member yields one lookup item, such as `Color.Red`, at smart
    // priority. It is passed false where the enum-wide items below pass true.
    if (type instanceof JSTypeImpl) {
      final Pair<TypeScriptEnum, TypeScriptEnumField> parentAndName = TypeScriptUtil.getEnumLiteralParentAndField((JSTypeImpl)type);
      if (parentAndName != null) {
        String enumFieldName = getEnumFieldName(parentAndName.first, parentAndName.second.getName(), location);
        if (enumFieldName != null) {
          LookupElement prioritizedLookupItem = JSLookupUtilImpl.createPrioritizedLookupItem(parentAndName.second, enumFieldName,
                                                                                             JSLookupPriority.SMART_PRIORITY, false, false);

          literalVariants.add(prioritizedLookupItem);
        }
      }
    }

    // A whole enum type yields every field of every enum the type resolves to. For `enum Color {
    // Red, Green }` that gives `Color.Red` and `Color.Green`. This applies only when completing a
    // reference, not other expressions.
    if (location instanceof JSReferenceExpression && isEnumType(type)) { // add enum constants
      final Collection<? extends PsiElement> resolvedElements = TypeScriptTypeParser.resolveElementsByType(type);
      for (PsiElement element : resolvedElements) {
        if (element instanceof TypeScriptEnum) {
          final JSField[] fields = ((TypeScriptEnum)element).getFields();
          for (JSField field : fields) {
            final String fieldName = field.getName();
            String enumFieldName = getEnumFieldName(((TypeScriptEnum)element), fieldName, location);
            if (enumFieldName != null) {
              literalVariants.add(JSLookupUtilImpl.createPrioritizedLookupItem(field, enumFieldName,
                                                                               JSLookupPriority.SMART_PRIORITY, true, false));
            }
          }
        }
      }
    }
  }

  @Nullable
  private static String getEnumFieldName(TypeScriptEnum element, String fieldName, JSExpression location) {
    final String qualifiedName = element.getQualifiedName();
    if (qualifiedName == null) {
      return null;
    }
    final JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(element), JSTypeContext.INSTANCE);
    String name = TypeScriptUtil.getShortestTypeNameInContext(type, location);
    return name + "." + fieldName;
  }

  @Override
  protected void addVariantsForUnqualifiedExpectedType(@NotNull JSType expectedType,
                                                       @NotNull JSReferenceExpression location,
                                                       @NotNull List<Object> variants) {
    // An alias is replaced by the type it defines, so literal variants and the base call both work
    // on the underlying type, such as an enum or union behind a `type` alias.
    if (expectedType instanceof JSTypeImpl) {
      final JSType typedef = ((JSTypeImpl)expectedType).getTypedef();
      if (typedef != null) {
        expectedType = typedef;
      }
    }
    // A null result adds nothing, and the base method still runs afterward.
    final List<LookupElement> result = getLiteralVariantsForExpectedType(location, false, expectedType);
    if (result != null) {
      variants.addAll(result);
    }
    super.addVariantsForUnqualifiedExpectedType(expectedType, location, variants);
  }

  private static boolean isEnumType(JSType expectedType) {
    // True only for a JSTypeImpl marked as an enum; any other type, including null, gives false.
    return expectedType != null && expectedType instanceof JSTypeImpl && ((JSTypeImpl)expectedType).isEnum();
  }

  @Override
  protected boolean needToQualify(int qualifiedStaticVariantsStart, int i) {
    return true;
  }
}
