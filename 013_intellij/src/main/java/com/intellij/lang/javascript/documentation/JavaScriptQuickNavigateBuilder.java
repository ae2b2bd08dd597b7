/*
 * Builds quick-navigate text for JavaScript and TypeScript elements. It adds narrowed reference
 * types, TypeScript generic arguments and type-alias headers to the base builder's output.
 * Overrides first turn an identifier leaf into its parent reference expression via
 * getOriginalElementOrParent. getTypeSubstitutor picks the member, re-resolving it for members
 * marked as coming from TS sources, and asks the generics evaluator for a substitutor. getGenerics
 * then uses that substitutor to render type parameters as escaped angle-bracket text after
 * function and class names.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.typescript.psi.TypeScriptDeclarationMappings;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptQuickNavigateBuilder extends JSQuickNavigateBuilder {
  @Override
  protected @Nullable String getVariableOrFieldInferredTypeText(@NotNull JSElement resolved,
                                                                @NotNull PsiElement originalElement,
                                                                @NotNull JSTypeSubstitutor substitutor) {
    // The name is used only as a precondition for trying a narrowed type.
    String name = resolved instanceof PsiNamedElement ? ((PsiNamedElement)resolved).getName() : null;

    // The caret element is often an identifier token; lifting it to its parent lets the
    // reference-expression check below succeed.
    originalElement = getOriginalElementOrParent(originalElement);

    if (name != null && originalElement instanceof JSReferenceExpression) {
      if (JSTypeGuardChecker.isNarrowableReference((JSExpression)originalElement)) {
        JSType narrowType = JSResolveUtil.getExpressionJSType((JSExpression)originalElement);
        // Only narrowed types whose source is TypeScript or strict are shown; anything else falls
        // back to the base inference, which receives the lifted element.
        if (narrowType != null && (narrowType.getSource().isTypeScript() || narrowType.getSource().isStrict())) {
          return getTypeTextForQuickNavigate(narrowType, substitutor);
        }
      }
    }

    return super.getVariableOrFieldInferredTypeText(resolved, originalElement, substitutor);
  }

  @Override
  protected @NotNull JSTypeSubstitutor getTypeSubstitutor(@NotNull JSElement el, @NotNull PsiElement originalElement) {
    // Non-TypeScript elements get no generic substitution at all.
    if (!DialectDetector.isTypeScript(el)) {
      return JSTypeSubstitutor.EMPTY;
    }
    originalElement = getOriginalElementOrParent(originalElement);

    // isElementFromTSSources has already checked that the original element is a
    // JSReferenceExpression, which the cast below relies on.
    if (isElementFromTSSources(el, originalElement)) {
      el = getOriginalResolvedElement(el, (JSReferenceExpression)originalElement);
    }

    return  TypeScriptGenericTypesEvaluator.getInstance().getTypeSubstitutorForMember(el, originalElement);
  }

  private static boolean isElementFromTSSources(@NotNull JSElement member, @NotNull PsiElement originalElement) {
    return originalElement instanceof JSReferenceExpression &&
           Boolean.TRUE.equals(TypeScriptDeclarationMappings.SOURCE_FILE_MARKER.get(member));
  }

  private static @NotNull JSElement getOriginalResolvedElement(@NotNull JSElement member,
                                                               @NotNull JSReferenceExpression originalElement) {
    // Resolves the reference at the use site so the substitutor is computed for the element it
    // actually points to.
    final ResolveResult[] results = originalElement.multiResolve(false);
    final Collection<PsiElement> resolvedElements = JSResolveResult.toElements(results);

    // With zero or several targets, or a single target that is not a JSElement, the given member
    // is kept.
    if (resolvedElements.size() != 1) return member;

    final PsiElement candidate = ContainerUtil.getFirstItem(resolvedElements);
    return candidate instanceof JSElement ? (JSElement)candidate : member;
  }

  @Override
  protected void appendFunctionAttributesAndName(@NotNull JSFunction function,
                                                 @Nullable PsiElement parent,
                                                 @NotNull StringBuilder result,
                                                 @NotNull JSTypeSubstitutor substitutor) {
    // Generics are appended after the name written by the base class, e.g. "foo" then "&lt;T&gt;".
    super.appendFunctionAttributesAndName(function, parent, result, substitutor);
    if (function instanceof TypeScriptTypeParameterListOwner) {
      String generics = getGenerics((TypeScriptTypeParameterListOwner)function, substitutor);
      if (generics != null) {
        result.append(generics);
      }
    }
  }

  @Contract("!null->!null")
  protected static PsiElement getOriginalElementOrParent(@Nullable PsiElement originalElement) {
    // Only leaves whose token type is an identifier name are lifted; other elements and null are
    // returned unchanged, as the contract states.
    if (originalElement instanceof LeafPsiElement &&
        JSKeywordSets.IDENTIFIER_NAMES.contains(originalElement.getNode().getElementType())) {
      originalElement = originalElement.getParent();
    }
    return originalElement;
  }

  protected static @Nullable String getGenerics(@NotNull TypeScriptTypeParameterListOwner typeParamOwner,
                                               @NotNull JSTypeSubstitutor substitutor) {
    TypeScriptTypeParameterList typeParameters = typeParamOwner.getTypeParameterList();
    // A missing or empty parameter list yields null, and callers then append nothing.
    if (typeParameters == null) return null;

    TypeScriptTypeParameter[] typeParams = typeParameters.getTypeParameters();
    if (typeParams.length == 0) return null;

    StringBuilder newBuilder = new StringBuilder();
    newBuilder.append("<");
    // Each parameter shows its substituted type if the substitutor maps its name, else its own
    // name ("?" if unnamed). For Map<K,V> with K bound to number, this gives "<number,V>".
    newBuilder.append(StringUtil.join(typeParams, param -> {
      String name = param.getName();
      if (name == null) name = "?";

      JSType type = substitutor.get(new JSTypeSubstitutor.StringGenericId(name));
      return type == null ? name : type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
    }, ","));
    newBuilder.append(">");
    // The result is escaped for the HTML output, so "<string,U>" becomes "&lt;string,U&gt;".
    return StringUtil.escapeXml(newBuilder.toString());
  }

  @Override
  protected void appendClassAttributesAndName(@NotNull JSClass aClass, PsiElement originalElement, StringBuilder result) {
    // Type aliases get their attribute list and a "type Name" header instead of the base class
    // header.
    if (aClass instanceof TypeScriptTypeAlias) {
      appendAttrList(aClass, result);
      result.append("type ").append(aClass.getName());
    }
    else {
      super.appendClassAttributesAndName(aClass, originalElement, result);
    }

    if (aClass instanceof TypeScriptTypeParameterListOwner) {
      // For non-TypeScript classes this substitutor is empty, so type parameters print by name.
      JSTypeSubstitutor substitutor = getTypeSubstitutor(aClass, originalElement);
      String generics = getGenerics((TypeScriptTypeParameterListOwner)aClass, substitutor);
      if (generics != null) {
        result.append(generics);
      }
    }
  }
}
