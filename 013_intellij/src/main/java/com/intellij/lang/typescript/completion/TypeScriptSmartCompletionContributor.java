/*
 * Extends JavaScript smart completion with TypeScript-specific suggestions: computed property
 * names whose key is a string literal, qualified enum members, literal values of type aliases and
 * whole argument lists built from enclosing functions' parameters. getSmartCompletionVariants
 * first gives unqualified references outside a strict type context their own variants and returns
 * those if any are found. Otherwise it merges the computed-property, same-signature and base-class
 * results.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSSmartCompletionContributor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSmartCompletionContributor extends JSSmartCompletionContributor {
  /**
   * Merges by appending the first list onto the second and returning it, so the second list is
   * mutated and its items come first; either list may be null.
   */
  private static List<LookupElement> mergeVariants(@Nullable List<LookupElement> completionVariants,
                                                   @Nullable List<LookupElement> extraVariants) {
    if (extraVariants == null) return completionVariants;
    if (completionVariants == null) return extraVariants;
    extraVariants.addAll(completionVariants);
    return extraVariants;
  }

  @Nullable
  @Override
  public List<?> getSmartCompletionVariants(@NotNull final JSReferenceExpression location) {
    // Only an unqualified reference outside a strict type context takes this early path; a
    // non-empty result here replaces all other variants.
    if (location.getQualifier() == null) {
      if (!JSResolveUtil.isExprInStrictTypeContext(location)) {
        List<Object> variants = addVariantsForUnqualifiedReference(location);
        if (!variants.isEmpty()) {
          return variants;
        }
      }
    }
    // The resulting order is computed-property items, then same-signature parameter lists, then
    // the base class's variants.
    return mergeVariants(getVariantForDynamicallyNamedProperties(location),
                         mergeVariants(
                           (List<LookupElement>)super.getSmartCompletionVariants(location),
                           TypeScriptSameSignatureCallParametersContributor.getSameSignatureCallItems(location)));
  }

  /**
   * Offers property keys that are written as computed names on the qualifier's type, as long as
   * the key evaluates to a string literal type.
   */
  @Nullable
  private static List<LookupElement> getVariantForDynamicallyNamedProperties(@NotNull JSReferenceExpression location) {
    JSExpression qualifier = location.getQualifier();
    if (qualifier == null) return null;
    JSType type = JSResolveUtil.getExpressionJSType(qualifier);
    if (type == null) return null;

    List<LookupElement> results = ContainerUtil.newArrayList();
    // The callback records each member together with its nesting depth; the final true is passed
    // on unchanged to evalForAllProperties.
    TypeScriptLiteralKeyUtil.evalForAllProperties(type, (member, element, nestingDepth) -> {
      addVariantIfComputedProp(member, results, nestingDepth);
      return false;
    }, true);

    return results.size() == 0 ? null : results;
  }

  /**
   * For a member declared as `[KEY]: ...` where KEY has the literal type "foo", adds a lookup
   * named foo whose priority depends on how deeply the member is nested.
   */
  private static void addVariantIfComputedProp(@Nullable Object member,
                                               @NotNull List<LookupElement> results,
                                               int nestingDepth) {
      // Both accepted kinds are then treated as JSComputedPropertyNameOwner to read their computed
      // name.
      if (!(member instanceof ES6Property) && !(member instanceof JSField)) return;
      ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)member).getComputedPropertyName();
      if (computedPropertyName == null) return;
      final JSType expressionJSType = TypeScriptLiteralKeyUtil.getTypeForComputedPropExpression(computedPropertyName);
      // Keys of any other type, such as numbers or unions, produce no item.
      if (!(expressionJSType instanceof JSStringLiteralTypeImpl)) return;
      String literal = ((JSStringLiteralTypeImpl)expressionJSType).getLiteral();
      results.add(JSLookupUtilImpl.createPrioritizedLookupItem((PsiElement)member, literal,
                                                                                 JSLookupPriority.getNestingLevelPriority(nestingDepth),
                                                                                 true, false));
  }

  /**
   * Adds enum-member suggestions after the base literal variants, unless the caret is inside a
   * string literal, where an enum reference cannot be written.
   */
  @Override
  protected void processSingleLiteralVariant(@NotNull JSExpression location,
                                             boolean insideStringLiteral, @NotNull List<LookupElement> literalVariants, JSType type) {
    super.processSingleLiteralVariant(location, insideStringLiteral, literalVariants, type);
    if (insideStringLiteral) return;
    if (type instanceof JSResolvableType && type.isTypeScript()) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)type).resolveType();

      // When the expected type is a single enum member, only that member is offered, written as
      // Enum.Member.
      if (resolvedType != null && resolvedType.isEnumLiteral()) {
        TypeScriptEnumField tsField = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);

        // The enum is the class that contains the member; if none is found, no item is added.
        final TypeScriptEnum ownEnum = (TypeScriptEnum)JSUtils.getMemberContainingClass(tsField);

        if (ownEnum != null) {
          String enumFieldName = getEnumFieldName(ownEnum, tsField.getName(), location);
          if (enumFieldName != null) {
            final LookupElement prioritizedLookupItem =
              JSLookupUtilImpl.createPrioritizedLookupItem(tsField, enumFieldName, JSLookupPriority.SMART_PRIORITY, false, false);
            literalVariants.add(prioritizedLookupItem);
          }
        }
      }
    }

    // When the expected type is an enum as a whole and the location is a reference, every field of
    // each resolved enum is offered.
    if (location instanceof JSReferenceExpression && JSTypeUtils.isEnumType(type)) {
      Collection<? extends PsiElement> resolvedElements = TypeScriptTypeParser.resolveElementsByType(type);
      for (PsiElement element : resolvedElements) {
        if (element instanceof TypeScriptEnum) {
          final JSField[] fields = ((TypeScriptEnum)element).getFields();
          for (JSField field : fields) {
            String fieldName = field.getName();
            String enumFieldName = getEnumFieldName((TypeScriptEnum)element, fieldName, location);

            if (enumFieldName != null) {
              literalVariants.add(
                JSLookupUtilImpl
                  .createPrioritizedLookupItem(field, enumFieldName, JSLookupPriority.SMART_PRIORITY, true, false));
            }
          }
        }
      }
    }
  }

  /**
   * Builds the text for an enum member as the shortest name of the enum visible at the location
   * plus the field name. Returns null only when the enum has no qualified name.
   */
  @Nullable
  private static String getEnumFieldName(TypeScriptEnum element, String fieldName, JSExpression location) {
    String qualifiedName = element.getQualifiedName();
    if (qualifiedName == null) return null;
    JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(element), JSTypeContext.INSTANCE);
    String name = TypeScriptUtil.getShortestTypeNameInContext(type, location);
    // For example, enum ns.Color that is reachable as Color, with field Red, gives "Color.Red".
    return name + "." + fieldName;
  }

  /**
   * Adds the literal values of the expected type before the base class's variants for unqualified
   * references.
   */
  @Override
  protected void addVariantsForUnqualifiedExpectedType(@NotNull JSType expectedType,
                                                       @NotNull JSReferenceExpression location,
                                                       @NotNull List<Object> variants) {
    // Uses the aliased type in place of the alias, so an alias of a union of string literals
    // yields its literals; the unwrapped type is also what the base class receives.
    if (expectedType instanceof JSTypeImpl) {
      JSType typedef = ((JSTypeImpl)expectedType).getTypedef();
      if (typedef != null) {
        expectedType = typedef;
      }
    }
    // in case if location is not qualified && its type is string literal or union of string literals -> add all literals as suggestion in the plain list
    final List<LookupElement> result = getLiteralVariantsForExpectedType(location, false, expectedType);
    if (result != null) {
      variants.addAll(result);
    }
    super.addVariantsForUnqualifiedExpectedType(expectedType, location, variants);
  }

  /**
   * Answers true for every index and position, ignoring both arguments.
   */
  @Override
  protected boolean needToQualify(int qualifiedStaticVariantsStart, int i) {
    return true;
  }
}
