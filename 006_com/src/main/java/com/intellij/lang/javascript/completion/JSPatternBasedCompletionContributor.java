/*
 * Registers JavaScript completion providers against PSI position patterns that cover import/export
 * specifiers, default bindings, class fields, shorthand properties, parameters, JSDoc tag names,
 * references and destructuring. The constructor passes each pattern and provider pair to
 * extendWrapper. That method wraps the provider in an ML tracking provider when a kind is found
 * for it, then registers it through the inherited extend. Patterns overlap, so one caret position
 * can match several registrations: any identifier under a JSParameter matches the generic
 * parameter pattern as well as the class-method or function-property one.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.lang.ecmascript6.completion.ES6ClassMemberCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportDefaultCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportExportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6PropertyCompletionProvider;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.ml.JSMLTrackingCompletionProvider;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPatternBasedCompletionContributor extends CompletionContributor {
  public JSPatternBasedCompletionContributor() {
    // Every registration passes a null completion type, which extendWrapper hands unchanged to
    // extend.
    extendWrapper(null,
                  PlatformPatterns.psiElement().withParent(StandardPatterns.instanceOf(ES6ImportExportSpecifier.class)),
                  new ES6ImportExportSpecifierCompletionProvider());

    extendWrapper(null,
                  PlatformPatterns.psiElement().withParent(StandardPatterns.instanceOf(ES6ImportedExportedDefaultBinding.class)),
                  new ES6ImportExportDefaultCompletionProvider());

    // Matches the name identifier of a field only when the field's grandparent is an ES6 field
    // statement, that is, a class field declaration.
    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSField.class).withSuperParent(2, ES6FieldStatementImpl.class),
                  new ES6ClassMemberCompletionProvider());

    // The anonymous capture narrows the ES6Property match to shorthand properties, such as the
    // `foo` in `{ foo }`, where the name is parsed as a reference expression.
    extendWrapper(null,
                  PlatformPatterns.psiElement().withParent(JSReferenceExpression.class).withSuperParent(2, new PsiElementPattern.Capture<ES6Property>(ES6Property.class) {
                    @Override
                    public boolean accepts(@Nullable Object o, ProcessingContext context) {
                      // super.accepts checks the ES6Property class first, so the cast only runs on
                      // a matching, non-null object.
                      return super.accepts(o, context) && o != null && ((ES6Property)o).isShorthanded();
                    }
                  }),
                  new ES6PropertyCompletionProvider());

    // Ancestor levels 3 and 4 must be a function and a class, so only parameters of class methods
    // reach class-member completion here.
    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class).withSuperParent(3, JSFunction.class).withSuperParent(4, JSClass.class),
                  new ES6ClassMemberCompletionProvider());

    // Parameters of a function written as an object-literal property get property completion.
    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class).withSuperParent(3, ES6FunctionProperty.class),
                  new ES6PropertyCompletionProvider());

    // Matches every parameter identifier, including those already caught by the two narrower
    // patterns above, so those positions get both providers.
    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class),
                  new JSParameterCompletionProvider());

    extendWrapper(null,
                  PlatformPatterns.psiElement(JSDocTokenTypes.DOC_TAG_NAME),
                  new JSDocTagsCompletionProvider());

    // Keyword completion applies everywhere except XML data characters, such as text content in
    // embedded markup.
    extendWrapper(null, PlatformPatterns.psiElement().andNot(PlatformPatterns.psiElement(XmlTokenType.XML_DATA_CHARACTERS)),
                  new JSKeywordsCompletionProvider());

    // Shared by the three registrations below, and it excludes shorthand property references,
    // which the ES6Property pattern above already routes to property completion.
    PsiElementPattern.Capture<PsiElement> referencePattern = PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(
      new PsiElementPattern.Capture<JSReferenceExpression>(JSReferenceExpression.class) {
        @Override
        public boolean accepts(@Nullable Object o, ProcessingContext context) {
          if (!super.accepts(o, context)) return false;
          // Reaching this line means super.accepts succeeded, so the object is a
          // JSReferenceExpression.
          assert o instanceof JSReferenceExpression;
          PsiElement parent = ((JSReferenceExpression)o).getParent();
          // A reference whose parent is not an ES6Property always passes, and one under an
          // ES6Property passes only when that property is not shorthand.
          return !(parent instanceof ES6Property) || !((ES6Property)parent).isShorthanded();
        }
      });

    extendWrapper(null, referencePattern, new JSReferenceCompletionProvider());
    extendWrapper(null, referencePattern, new JSAwaitCompletionProvider());
    extendWrapper(null, referencePattern, new JSOptChainCompletionProvider());

    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSQualifiedNamedElement.class),
                  new JSQualifiedElementNameCompletionProvider());
    // Covers identifiers directly inside a destructuring property.
    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSDestructuringProperty.class),
                  new JSDestructuringPropertyCompletionProvider());
    // Covers the shorthand form, such as the `a` in `const { a } = obj`, where the identifier sits
    // in a variable inside the shorthand destructuring property.
    extendWrapper(null,
                  PlatformPatterns.psiElement(JSTokenTypes.IDENTIFIER).withParent(JSVariable.class)
                    .withSuperParent(2, JSDestructuringShorthandedProperty.class),
                  new JSDestructuringPropertyCompletionProvider());
  }


  // Wraps the provider for ML tracking when its kind is known, otherwise registers it as is.
  private void extendWrapper(@Nullable CompletionType type,
                             @NotNull ElementPattern<? extends PsiElement> place,
                             @NotNull CompletionProvider<CompletionParameters> provider) {
    JSMLTrackingCompletionProvider.Kind kind = JSMLTrackingCompletionProvider.Kind.ofProvider(provider);
    // A missing kind only logs a warning, and the original provider is still registered, so
    // completion works without ML tracking.
    if (kind == null) {
      Logger.getInstance(JSPatternBasedCompletionContributor.class)
        .warn("ML kind for class " + provider.getClass() + " not found");
    }
    else {
      // The wrapper keeps the original provider and replaces it as the one registered.
      provider = new JSMLTrackingCompletionProvider(kind, provider);
    }

    extend(type, place, provider);
  }
}
