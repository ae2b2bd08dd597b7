/*
 * Offers TypeScript keywords for completion based on where the completed element sits in the tree.
 * `process` tries the contexts in a fixed order from the parent up to the great-grandparent. It
 * returns false as soon as one context has supplied its keywords, and true when none matched.
 * `appendSpecificKeywords` adds a general TypeScript keyword list that does not depend on context.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;

public class TypeScriptCompletionKeywordsContributor extends JSCompletionKeywordsContributor {
    @Override
    public boolean process(KeywordCompletionConsumer consumer, PsiElement element) {
      PsiElement parent = element.getParent();
      // A reference in a strict type position gets only primitive type names.
      if (parent instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)parent)) {
        consumer.consume(101, false, "string", "boolean", "number", "void", "any");
        return false;
      }

      PsiElement grandParent = parent.getParent();
      // Positions inside an expression statement or an attribute list get the declaration and
      // modifier keywords.
      if (grandParent instanceof JSExpressionStatement || grandParent instanceof JSAttributeList) {
        consumer.consume(6, true, "public", "private",  "static", "class", "function", "var", "interface", "module", "extends", "implements", "import", "export", "constructor");
        return false;
      }

      // A reference inside an import statement gets only `require`.
      if (grandParent instanceof TypeScriptImportStatement && parent instanceof JSReferenceExpression) {
        consumer.consume(101, false, "require");
        return false;
      }

      PsiElement grandGrandParent = grandParent.getParent();
      // A var statement directly inside a TypeScript class gets `constructor` plus the member
      // modifiers and the `get` and `set` accessor keywords, consumed as two calls with different
      // flags.
      if (grandParent instanceof JSVarStatement && grandGrandParent instanceof TypeScriptClass) {
        consumer.consume(101, false, "constructor");
        consumer.consume(101, true, "public", "private", "static", "get", "set");
        return false;
      }
      return true;
    }

    @Override
    public void appendSpecificKeywords(final KeywordCompletionConsumer consumer) {
      // Two keyword groups are passed to the consumer with different boolean flags; `constructor`,
      // `super` and `require` go in the second.
      consumer.consume(3, true, "declare", "module", "interface", "class", "extends", "implements", "export", "import", "static",
                       "private", "public");
      consumer.consume(3, false, "constructor", "super", "require");
    }
  }
