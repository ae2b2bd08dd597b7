/*
 * Offers TypeScript-specific keyword completion on top of the JavaScript contributor. `process`
 * looks at the parent and grandparent of the caret element and offers the keyword set that fits
 * that position: primitive type names in a strict type context, `extends`/`implements` after a
 * class or interface header with no body yet, declaration modifiers at statement or attribute-list
 * level, `require` inside an import, and member modifiers in a class variable statement. Returning
 * false stops the caller from adding further keywords, while true lets it continue.
 * `appendSpecificKeywords` adds one fixed TypeScript set.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

public class TypeScriptCompletionKeywordsContributor extends JSCompletionKeywordsContributor {
  @Override
  public boolean process(KeywordCompletionConsumer consumer, PsiElement context) {
    PsiElement parent = context.getParent();
    if (parent instanceof JSReferenceExpression && JSResolveUtil.isExprInStrictTypeContext((JSReferenceExpression)parent)) {
      // Inside a JSReferenceList the primitive type names are not offered, but false is still
      // returned, so no other keywords appear there either.
      if (PsiTreeUtil.getParentOfType(context, JSReferenceList.class) == null) {
        consumer.consume(101, false, "string", "boolean", "number", "void", "any");
      }
      return false;
    }

    if (parent instanceof TypeScriptImportStatement) {
      return false;
    }
    PsiElement grandParent = parent.getParent();
    if (grandParent instanceof JSExpressionStatement || grandParent instanceof JSAttributeList) {
      if (grandParent instanceof JSExpressionStatement) {
        PsiElement prev = JSPsiImplUtils.findPrevCodeElement(grandParent);
        // A class node with no LBRACE child, or an interface whose body is null, means the caret
        // follows a header whose body has not started, so only heritage keywords fit.
        if ((prev instanceof TypeScriptClass && prev.getNode().findChildByType(JSTokenTypes.LBRACE) == null) ||
            (prev instanceof TypeScriptInterface && ((TypeScriptInterface)prev).getBody() == null)) {
          consumer.consume(101, true, "extends");
          // `implements` is offered only after a class header, never after an interface.
          if (prev instanceof TypeScriptClass) {
            consumer.consume(101, true, "implements");
          }
          return false; // don't add top levels
        }
      }
      consumer.consume(6,
                       true,
                       "public", "private", "static", "declare", "export", "function", "var", "class", "interface", "module",
                       "extends", "implements", "import", "constructor");
      // Inside an ambient declaration the modifiers above are the only keywords, because false is
      // returned.
      return !TypeScriptPsiUtil.isAmbientDeclaration(grandParent.getParent());
    }

    if (grandParent instanceof TypeScriptImportStatement && parent instanceof JSReferenceExpression) {
      consumer.consume(101, false, "require");
      return false;
    }

    // An identifier typed directly in a class body parses as a var statement, so constructor,
    // member modifiers and accessor keywords are offered instead of statement keywords.
    if (grandParent instanceof JSVarStatement && grandParent.getParent() instanceof TypeScriptClass) {
      consumer.consume(101, false, "constructor");
      consumer.consume(101, true, "public", "private", "static", "get", "set");
      return false;
    }

    return true;
  }

  @Override
  public void appendSpecificKeywords(KeywordCompletionConsumer consumer) {
    consumer.consume(3,
                     true,
                     "declare", "module", "interface", "class", "extends", "implements", "export", "import", "static", "private", "public");
    consumer.consume(3, false, "constructor", "super", "require");
  }
}
