/*
 * Checks the new names typed while renaming JavaScript properties, class or type members and
 * definition expressions. getPattern chooses the elements this validator applies to, and
 * isInputValid branches on the element kind. Indexed access and names written as string literals
 * accept any text, property-like names follow the rules of the element's dialect, and other named
 * elements must be identifier names.
 */
package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.refactoring.rename.RenameInputValidator;
import com.intellij.util.ProcessingContext;
import com.ixretro.inspectjs.validity.ReservedWordUsedAsNameJSInspection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSMemberInputValidator implements RenameInputValidator {
  private static final ElementPattern<JSNamedElement> ourClassMemberPattern = PlatformPatterns.psiElement(JSNamedElement.class).with(
    new PatternCondition<JSNamedElement>("class member") {
      @Override
      public boolean accepts(@NotNull final JSNamedElement namedElement, @SuppressWarnings("UnusedParameters") final ProcessingContext context) {
        // Matches members whose containing class is found, as well as TypeScript type members.
        final boolean accepted =
          JSUtils.getMemberContainingClass(namedElement) != null || namedElement instanceof TypeScriptTypeMember;
        return accepted;
      }
    }
  );

  private static ElementPattern<JSDefinitionExpression> ourDefinitionExpressionPattern = PlatformPatterns.psiElement(JSDefinitionExpression.class);

  private static final ElementPattern<JSProperty> ourPropertyPattern = PlatformPatterns.psiElement(JSProperty.class);

  /**
   * An element matching any one of the three patterns is sent to this validator.
   */
  @NotNull
  @Override
  public ElementPattern<? extends PsiElement> getPattern() {
    //noinspection unchecked
    return StandardPatterns.or(ourPropertyPattern, ourClassMemberPattern, ourDefinitionExpressionPattern);
  }

  @Override
  public boolean isInputValid(@NotNull final String newName,
                              @NotNull final PsiElement psiElement,
                              @NotNull final ProcessingContext context) {
    if (psiElement instanceof JSDefinitionExpression) {
      final JSExpression expression = ((JSDefinitionExpression)psiElement).getExpression();
      // A name written in brackets, such as obj["a b"] = 1, is not an identifier, so every input
      // is accepted.
      if (expression instanceof JSIndexedPropertyAccessExpression)
        return true;
      return isValidPropertyName(newName, psiElement);
    }

    if (psiElement instanceof JSProperty) {
      final IElementType currentElementType = getIdentifierElementType((JSProperty)psiElement);
      //it covers cases like {"fOo" : ...} or {'bar' : ...}
      if (JSTokenTypes.STRING_LITERALS.contains(currentElementType)) return true;
      return isValidPropertyName(newName, psiElement);
    }

    if (psiElement instanceof JSNamedElement) {
      return handleNamedElement(newName, (JSNamedElement)psiElement);
    }

    // Any other element kind rejects every name.
    return false;
  }

  private static boolean isValidPropertyName(@NotNull String newName, @NotNull PsiElement psiElement) {
    // ES5 and later dialects check against the IDENTIFIER_NAMES keyword set; older dialects use
    // the NamesValidator registered for the element's language and its isIdentifier.
    return ReservedWordUsedAsNameJSInspection.dialectIsES5OrAbove(psiElement)
           ? BasicJavascriptNamesValidator.isIdentifierName(newName)
           : ((NamesValidator)LanguageNamesValidation.INSTANCE.forLanguage(psiElement.getLanguage()))
             .isIdentifier(newName, psiElement.getProject());
  }

  private static boolean handleNamedElement(@NotNull final String newName, @NotNull final JSNamedElement namedElement) {
    final IElementType currentElementType = getIdentifierElementType(namedElement);
    //it covers cases like "fOo" : ...
    if (JSTokenTypes.STRING_LITERALS.contains(currentElementType)) return true;

    // Unlike the property checks, this one does not depend on the dialect.
    return BasicJavascriptNamesValidator.isIdentifierName(newName);
  }

  @Nullable
  private static IElementType getIdentifierElementType(@NotNull final JSNamedElement namedElement) {
    com.intellij.lang.ASTNode identifierNode = namedElement.findNameIdentifier();
    PsiElement identifierPsi = identifierNode != null ? identifierNode.getPsi() : null;
    // When the name identifier is a reference expression, its reference name element is used
    // instead, so the token type is that of the name itself.
    identifierPsi = identifierPsi instanceof JSReferenceExpression
                    ? ((JSReferenceExpression)identifierPsi).getReferenceNameElement()
                    : identifierPsi;
    // Returns null when no name identifier is found, and callers then test null against the
    // string-literal set.
    return identifierPsi != null ? identifierPsi.getNode().getElementType() : null;
  }
}
