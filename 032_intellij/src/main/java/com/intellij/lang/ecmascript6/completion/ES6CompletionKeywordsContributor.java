/*
 * Supplies ES6 keyword completion on top of the base JavaScript contributor. process inspects the
 * ancestors of the completion element. It offers only 'from' after an import that has no source
 * yet, and suppresses keywords inside import/export specifiers and imported bindings. It also adds
 * 'yield' or 'await' for statements inside generator or async functions before delegating to the
 * base class. The two append methods extend the base keyword lists with ES6 keywords.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;
import com.intellij.lang.javascript.completion.KeywordCompletionConsumer;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;

public class ES6CompletionKeywordsContributor extends JSCompletionKeywordsContributor {
  /**
   * Children whose presence shows an import already names its source, either through a from clause
   * or a bare string literal, as in import 'x'.
   */
  private static final TokenSet FILE_REFERENCES = TokenSet.create(new IElementType[]{ES6ElementTypes.FROM_CLAUSE, JSTokenTypes.STRING_LITERAL});

  public boolean process(KeywordCompletionConsumer consumer, PsiElement context) {
    final PsiElement parent = context.getParent();
    // Returning false here skips super.process, so the 'from' suggestion is the only keyword
    // offered.
    if (addFromKeyword(consumer, parent)) return false;

    if (parent instanceof ES6ImportExportSpecifier || parent instanceof ES6ImportedBinding) return false; // do not add default keywords

    // Null when the context has no parent; the instanceof checks below then fail and control falls
    // through to the base contributor.
    final PsiElement grandParent = parent != null? parent.getParent():null;

    if (grandParent instanceof JSExpressionStatement) {
      final PsiElement siblingParent = grandParent.getParent();
      // Only an expression statement sitting directly in a block or if statement qualifies; the
      // nearest enclosing function then decides between yield and await.
      if (siblingParent instanceof JSBlockStatement || siblingParent instanceof JSIfStatement) {
        final JSFunction function = PsiTreeUtil.getParentOfType(siblingParent, JSFunction.class);
        if (function != null) {
          // A generator gets yield even if it is also async, so at most one of the two keywords is
          // added here.
          if (function.isGenerator()) {
            consumer.consume(101, true, "yield");
          } else if (ES6PsiUtil.isAsyncContext(function)) {
            consumer.consume(101, true, "await");
          }
        }
      }
    }

    return super.process(consumer, context);
  }

  /**
   * Returns true only when it consumed 'from'. Example: in import {a} f with completion on f, the
   * f parses as a reference expression in an expression statement. That statement follows
   * whitespace and the import node, which has neither a from clause nor a string child, so 'from'
   * is offered.
   */
  private static boolean addFromKeyword(KeywordCompletionConsumer consumer, PsiElement parent) {
    if (!(parent instanceof JSReferenceExpression)) return false;
    
    final PsiElement grandParent = parent.getParent();
    if (grandParent instanceof JSExpressionStatement) {
      final PsiElement prevSibling = grandParent.getPrevSibling();

      // findChildByType looks only at the import's direct children, and a non-whitespace element
      // between the import and the statement, such as a comment, prevents the suggestion.
      if (prevSibling instanceof PsiWhiteSpace && prevSibling.getPrevSibling() instanceof ES6ImportDeclaration &&
          prevSibling.getPrevSibling().getNode().findChildByType(FILE_REFERENCES) == null
      ) {
        consumer.consume(101, true, "from");
        return true;
      }
    }
    return false;
  }

  @Override
  public void appendSpecificKeywords(KeywordCompletionConsumer consumer) {
    super.appendSpecificKeywords(consumer);
    // Added wherever the base contributor calls this method, all with priority value 3 and flag
    // true; 'super' and 'constructor' follow with the flag false.
    consumer.consume(
        3, true, "class", "import", "export", "extends", "private", "public",
      "static", "yield", "async", "await", "of"
    );
    consumer.consume(3, false, "super", "constructor");
  }

  @Override
  public void appendExpressionContextKeywords(KeywordCompletionConsumer consumer) {
    super.appendExpressionContextKeywords(consumer);

    // yield is also offered in expression position, after the base expression keywords.
    consumer.consume(6, true, "yield");
  }
}
