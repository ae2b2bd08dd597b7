/*
 * Binds completion providers to PSI patterns, each for any completion type, since the type passed
 * is null. ES6 import and export specifiers get their own providers. A reference whose grandparent
 * is an ES6 property gets the property provider, a parameter's identifier token gets parameter
 * completion, and a JSDoc tag name gets tag completion. Because psiElement() with no arguments
 * matches every element, the keyword provider runs at every position, alongside whichever of the
 * other patterns also match.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.lang.ecmascript6.completion.ES6ExportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6ImportSpecifierCompletionProvider;
import com.intellij.lang.ecmascript6.completion.ES6PropertyCompletionProvider;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

import static com.intellij.patterns.PlatformPatterns.psiElement;

public class JSPatternBasedCompletionContributor extends CompletionContributor {
  public JSPatternBasedCompletionContributor() {
    extend(null, psiElement().withParent(ES6ImportSpecifier.class), new ES6ImportSpecifierCompletionProvider());
    extend(null, psiElement().withParent(ES6ExportSpecifier.class), new ES6ExportSpecifierCompletionProvider());
    // withSuperParent(2, ...) tests the grandparent, so the element must sit in a reference
    // expression directly inside an ES6 property.
    extend(null, psiElement().withParent(JSReferenceExpression.class).withSuperParent(2, ES6Property.class), new ES6PropertyCompletionProvider());
    extend(null, psiElement(JSTokenTypes.IDENTIFIER).withParent(JSParameter.class), new JSParameterCompletionProvider());
    extend(null, psiElement(JSDocTokenTypes.DOC_TAG_NAME), new JSDocTagsCompletionProvider());
    extend(null, psiElement(), new JSKeywordsCompletionProvider());
  }
}
