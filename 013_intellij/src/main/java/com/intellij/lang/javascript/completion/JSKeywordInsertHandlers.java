/*
 * Completion insert handlers for JavaScript keywords that either move the caret into a token the
 * user already typed after the keyword or return a live template that adds the parentheses,
 * braces, argument or name the keyword needs. Five handlers share one abstract class and differ
 * only in which template they offer and which following token type makes it unneeded. The function
 * and class handlers instead look at the keyword's parent element to pick a template. All
 * templates are shared static constants whose variables and reformat flag are set once in the
 * static block. In dialects outside the JavaScript family, function and class declarations get
 * only a space and a document commit.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.EmptyNode;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.macro.CompleteMacro;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.macro.JSSuggestVariableNameMacro;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nullable;

public final class JSKeywordInsertHandlers {
  /**
   * Base for handlers whose template is skipped when the token it would open is already present
   * after the keyword.
   */
  private static abstract class JSWithFollowingElementInsertHandler extends JSKeywordInsertHandlerBase {
    @Override
    @Nullable
    protected Template applyAndCreateTemplate(final InsertionContext context, final PsiFile file, final PsiElement at) {
      Template template = null;
      // Nothing happens and null is returned unless the element at the keyword is a leaf.
      if (at != null && at.getNode() instanceof LeafPsiElement) {
        PsiElement element = PsiTreeUtil.skipWhitespacesAndCommentsForward(at);

        if (element instanceof LeafPsiElement && ((LeafPsiElement)element).getElementType() == getElementType()) {
          // The token exists, so no template is offered and the caret goes one past its start; for
          // `if (` that puts it just inside the existing `(`.
          context.getEditor().getCaretModel().moveToOffset(((LeafPsiElement)element).getStartOffset() + 1);
          return null;
        }

        template = getTemplate();
      }

      return template;
    }

    protected abstract Template getTemplate();

    protected abstract IElementType getElementType();
  }

  /**
   * Each handler reads its template field when a call is made rather than at construction, so
   * declaring these fields before the template fields is harmless.
   */
  public static final InsertHandler<LookupElement> STATEMENT_WITH_PARENS_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return STATEMENT_WITH_PARENS_TEMPLATE;
    }

    @Override
    protected IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };

  /**
   * Same following-token check as the parenthesis handler, but the template writes a quoted
   * argument with completion inside it.
   */
  public static final InsertHandler<LookupElement> TS_REQUIRE_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return REQUIRE_ARG_TEMPLATE;
    }

    @Override
    protected IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };

  public static final InsertHandler<LookupElement> STATEMENT_WITH_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return ENTITY_WITH_BLOCK_TEMPLATE;
    }

    @Override
    protected IElementType getElementType() {
      return JSTokenTypes.LBRACE;
    }
  };

  public static final InsertHandler<LookupElement> CATCH_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return CATCH_BLOCK_TEMPLATE;
    }

    @Override
    protected IElementType getElementType() {
      return JSTokenTypes.LBRACE;
    }
  };

  /**
   * The following token looked for is a name, so the template is skipped when the keyword is
   * already followed by one.
   */
  public static final InsertHandler<LookupElement> NAMED_TYPE_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return NAMED_TYPE_TEMPLATE;
    }

    @Override
    protected IElementType getElementType() {
      return JSTokenTypes.IDENTIFIER;
    }
  };

  /**
   * Chooses between an anonymous and a named function template from the keyword's parent element
   * instead of from the following token.
   */
  public static final InsertHandler<LookupElement> FUNCTION_KEYWORD_INSERT_HANDLER = new JSKeywordInsertHandlerBase() {
    @Override
    @Nullable
    protected Template applyAndCreateTemplate(final InsertionContext context, final PsiFile file, final PsiElement at) {
      Template template = null;
      // Only acts when the completed element is the function keyword itself.
      if (at != null && at.getNode().getElementType() == JSTokenTypes.FUNCTION_KEYWORD) {
        PsiElement parent = at.getParent();

        // The keyword must belong to a function, and its next sibling must not already be the
        // parameter list.
        if (parent instanceof JSFunction && !(at.getNextSibling() instanceof JSParameterList)) {
          // A function expression gets a template that starts straight at the parameter list, with
          // no name placeholder.
          if (parent instanceof JSFunctionExpression) {
            template = FUNCTION_EXPRESSION_TEMPLATE;
          }
          else {
            if (DialectDetector.isJavaScriptFamily(file)) {
              template = FUNCTION_TEMPLATE;
            }
            else {
              // Outside the JavaScript family only a space is typed; committing keeps the PSI in
              // step with the edited document.
              EditorModificationUtil.insertStringAtCaret(context.getEditor(), " ");
              PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
            }
          }
        }
      }

      return template;
    }
  };

  public static final InsertHandler<LookupElement> CLASS_KEYWORD_INSERT_HANDLER = new JSKeywordInsertHandlerBase() {
    // Returns false for null and for any non-leaf element.
    private boolean isLBrace(PsiElement element) {
      if (!(element instanceof LeafPsiElement)) return false;
      return ((LeafPsiElement)element).getElementType() == JSTokenTypes.LBRACE;
    }

    @Override
    @Nullable
    protected Template applyAndCreateTemplate(final InsertionContext context, final PsiFile file, final PsiElement at) {
      Template template = null;
      if (at != null && at.getNode().getElementType() == JSTokenTypes.CLASS_KEYWORD) {
        PsiElement parent = at.getParent();

        // Unlike the abstract handler, only whitespace is skipped here, so a comment between
        // `class` and `{` does not stop the template.
        if ((parent instanceof JSClass || parent instanceof JSFile || parent instanceof TypeScriptModule) &&
            !isLBrace(PsiTreeUtil.skipWhitespacesForward(at))) {
          // A class expression gets just a body; other declarations in JavaScript-family files
          // also get a name placeholder.
          if (parent instanceof JSClassExpression) {
            template = ENTITY_WITH_BLOCK_TEMPLATE;
          }
          else {
            if (DialectDetector.isJavaScriptFamily(file)) {
              template = NAMED_TYPE_TEMPLATE;
            }
            else {
              EditorModificationUtil.insertStringAtCaret(context.getEditor(), " ");
              PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
            }
          }
        }
      }

      return template;
    }
  };
  /**
   * Each template has an empty key and group; `$VAR$` marks an editable field and `$END$` where
   * the caret ends up.
   */
  private static final Template STATEMENT_WITH_PARENS_TEMPLATE = new TemplateImpl("", " ($ARG$) $END$", "");
  private static final Template REQUIRE_ARG_TEMPLATE = new TemplateImpl("", "(\"$ARG$\");\n$END$", "");
  private static final Template ENTITY_WITH_BLOCK_TEMPLATE = new TemplateImpl("", " {\n  $END$\n}", "");
  /**
   * The binding placeholder comes before the block, giving `catch (e) {` once filled from the
   * static block.
   */
  private static final Template CATCH_BLOCK_TEMPLATE = new TemplateImpl("", " $BINDING$ {\n  $END$\n}", "");
  private static final Template FUNCTION_TEMPLATE = new TemplateImpl("", " $NAME$($PARAMS$) {\n  $END$\n}", "");
  private static final Template FUNCTION_EXPRESSION_TEMPLATE = new TemplateImpl("", "($PARAMS$) {\n  $END$\n}", "");
  private static final Template NAMED_TYPE_TEMPLATE = new TemplateImpl("", " $NAME$ {\n  $END$\n}", "");

  static {
    // The function name is proposed by the variable-name macro; the true flag makes the template
    // stop on each variable.
    FUNCTION_TEMPLATE.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    FUNCTION_TEMPLATE.addVariable("PARAMS", new EmptyNode(), true);
    // Reformatting lets the code style replace the two-space indent written in the template text.
    FUNCTION_TEMPLATE.setToReformat(true);
    FUNCTION_EXPRESSION_TEMPLATE.addVariable("PARAMS", new EmptyNode(), true);
    FUNCTION_EXPRESSION_TEMPLATE.setToReformat(true);
    STATEMENT_WITH_PARENS_TEMPLATE.addVariable("ARG", new EmptyNode(), true);
    STATEMENT_WITH_PARENS_TEMPLATE.setToReformat(true);
    // The require argument runs the completion macro, so completion opens between the quotes.
    REQUIRE_ARG_TEMPLATE.addVariable("ARG", new MacroCallNode(new CompleteMacro()), true);
    REQUIRE_ARG_TEMPLATE.setToReformat(true);
    ENTITY_WITH_BLOCK_TEMPLATE.setToReformat(true);
    NAMED_TYPE_TEMPLATE.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    NAMED_TYPE_TEMPLATE.setToReformat(true);
    // The catch binding is prefilled with `(e)`, which the user can type over.
    CATCH_BLOCK_TEMPLATE.addVariable("BINDING", new ConstantNode("(e)"), true);
    CATCH_BLOCK_TEMPLATE.setToReformat(true);
  }
}
