/*
 * Completion insert handlers for JavaScript and TypeScript keywords. After a keyword lookup is
 * inserted, each handler inspects the PSI at the completion start and does one of three things:
 * returns a live template to expand (parentheses, a block, a suggested name), moves the caret into
 * a matching token that already follows, or only adds whitespace. The template handlers extend
 * JSKeywordInsertHandlerBase and implement applyAndCreateTemplate.
 * JSWithFollowingElementInsertHandler holds the shared "token already follows" check, so its
 * subclasses only supply a template and the token type. The return and constructor handlers are
 * plain lambdas that edit the document and caret directly.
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
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.macro.JSSuggestVariableNameMacro;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.JBIterable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSKeywordInsertHandlers {

  /**
   * For keywords such as "if": when a "(" already follows (skipping whitespace and comments), the
   * caret lands just after it; otherwise " ($END$)" is expanded, so "if" becomes "if (|)".
   */
  public static final InsertHandler<LookupElement> STATEMENT_WITH_PARENS_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return STATEMENT_WITH_PARENS_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };

  /**
   * Like the parens handler, but the template also adds an empty block after the parentheses, with
   * the caret left inside the parentheses.
   */
  public static final InsertHandler<LookupElement> STATEMENT_WITH_PARENS_AND_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return STATEMENT_WITH_PARENS_AND_BLOCK_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };


  /**
   * The template has no leading space, so "require" becomes require("…"); followed by a new line.
   * The argument is a completion stop, and the caret ends on the next line.
   */
  public static final InsertHandler<LookupElement> TS_REQUIRE_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {
    @Override
    protected Template getTemplate() {
      return REQUIRE_ARG_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LPAR;
    }
  };

  /**
   * Looks for an existing "{" instead of "("; if one follows, the caret goes just after it,
   * otherwise a block with the caret on its inner line is expanded.
   */
  public static final InsertHandler<LookupElement> STATEMENT_WITH_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {

    @Override
    protected Template getTemplate() {
      return ENTITY_WITH_BLOCK_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LBRACE;
    }
  };

  /**
   * Expands to a block preceded by a BINDING stop that is prefilled with the constant "(e)", which
   * the user can overwrite.
   */
  public static final InsertHandler<LookupElement> CATCH_BLOCK_INSERT_HANDLER = new JSWithFollowingElementInsertHandler() {

    @Override
    protected Template getTemplate() {
      return CATCH_BLOCK_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.LBRACE;
    }
  };

  /**
   * The anonymous override supplies the keyword text that JSWithFollowingElementInsertHandler uses
   * in its identifier check; the named-type template adds a suggested name and a body.
   */
  public static final InsertHandler<LookupElement> INTERFACE_KEYWORD_INSERT_HANDLER = new NamedTypeInsertHandler() {
    @Override
    protected @NotNull String getKeywordText() {
      return "interface";
    }
  };

  public static final InsertHandler<LookupElement> ENUM_KEYWORD_INSERT_HANDLER = new NamedTypeInsertHandler() {
    @Override
    protected @NotNull String getKeywordText() {
      return "enum";
    }
  };

  /**
   * A template is chosen only when "at" is the function keyword token itself and no name follows
   * it. In every other case the handler falls back to whitespace.
   */
  public static final InsertHandler<LookupElement> FUNCTION_KEYWORD_INSERT_HANDLER = new JSKeywordInsertHandlerBase() {
    @Override
    protected @Nullable Template applyAndCreateTemplate(InsertionContext context, PsiFile file, @Nullable PsiElement at) {
      Template template = null;

      if (at != null && at.getNode().getElementType() == JSTokenTypes.FUNCTION_KEYWORD) {
        if (!isFollowedByIdentifierOrReferenceName(at)) {
          PsiElement parent = at.getParent();
          // A JSParameterList right after the keyword means the parentheses are already written,
          // so no template is expanded.
          if (parent instanceof JSFunction && !(at.getNextSibling() instanceof JSParameterList)) {
            if (parent instanceof JSFunctionExpression) {
              template = FUNCTION_EXPRESSION_TEMPLATE;
            }
            else if (DialectDetector.isJavaScriptFamily(file)) {
              // TypeScript ambient functions, such as those under declare, get a signature ending
              // in ";" instead of a body.
              template =
                DialectDetector.isTypeScript(file) && TypeScriptPsiUtil.isAmbientDeclaration(parent) ?
                FUNCTION_TEMPLATE_NO_BODY :
                FUNCTION_TEMPLATE;
            }
            else {
              insertWhitespaceIfNeeded(at, context);
            }
          }
        }
        else {
          insertWhitespaceIfNeeded(at, context);
        }
      }

      // Runs whether or not the branches above ran, so a lookup text that ends up as the keyword
      // joined to an identifier still gets separated by a space.
      if (template == null && isKeywordWithIdentifierAppended(at, "function")) {
        insertWhitespace(context);
      }

      return template;
    }
  };

  public static final InsertHandler<LookupElement> CLASS_KEYWORD_INSERT_HANDLER = new JSKeywordInsertHandlerBase() {

    // Only leaf tokens count; a null or composite element gives false, so a template is still
    // offered.
    private boolean isLBrace(PsiElement element) {
      if(!(element instanceof LeafPsiElement)) return false;
      return ((LeafPsiElement)element).getElementType() == JSTokenTypes.LBRACE;
    }

    @Override
    protected @Nullable Template applyAndCreateTemplate(InsertionContext context, PsiFile file, @Nullable PsiElement at) {
      Template template = null;

      // Same decision shape as the function handler, for "class", inside a class, at file level or
      // in a TypeScript module.
      if (at != null && at.getNode().getElementType() == JSTokenTypes.CLASS_KEYWORD) {
        if (!isFollowedByIdentifierOrReferenceName(at)) {
          PsiElement parent = at.getParent();
          if ((parent instanceof JSClass || parent instanceof JSFile || parent instanceof TypeScriptModule) &&
              !isLBrace(PsiTreeUtil.skipWhitespacesForward(at))) {
            if (parent instanceof JSClassExpression) {
              // Class expressions get an optional NAME_EXTENDS stop that starts empty, because a
              // class expression may have no name.
              template = CLASS_EXPRESSION_TEMPLATE;
            }
            else if (DialectDetector.isJavaScriptFamily(file)) {
              template = NAMED_TYPE_TEMPLATE;
            }
            else {
              insertWhitespaceIfNeeded(at, context);
            }
          }
        }
        else {
          insertWhitespaceIfNeeded(at, context);
        }
      }

      if (template == null && isKeywordWithIdentifierAppended(at, "class")) {
        insertWhitespace(context);
      }

      return template;
    }
  };

  /**
   * The templates are declared after the handlers that use them. This is valid because the
   * handlers read them only inside getTemplate or applyAndCreateTemplate at insertion time, after
   * class initialization has finished. Each template has an empty key, and $END$ marks where the
   * caret ends.
   */
  private static final Template STATEMENT_WITH_PARENS_TEMPLATE = new TemplateImpl("", " ($END$)", "");
  private static final Template STATEMENT_WITH_PARENS_AND_BLOCK_TEMPLATE = new TemplateImpl("", " ($END$) {\n  \n}", "");
  private static final Template REQUIRE_ARG_TEMPLATE = new TemplateImpl("", "(\"$ARG$\");\n$END$", "");
  private static final Template ENTITY_WITH_BLOCK_TEMPLATE = new TemplateImpl("", " {\n  $END$\n}", "");
  private static final Template CLASS_EXPRESSION_TEMPLATE = new TemplateImpl("", " $NAME_EXTENDS$ {\n  $END$\n}", "");
  private static final Template CATCH_BLOCK_TEMPLATE = new TemplateImpl("", " $BINDING$ {\n  $END$\n}", "");
  private static final Template FUNCTION_TEMPLATE = new TemplateImpl("", " $NAME$($END$) {\n  \n}", "");
  private static final Template FUNCTION_TEMPLATE_NO_BODY = new TemplateImpl("", " $NAME$($END$);", "");
  private static final Template FUNCTION_EXPRESSION_TEMPLATE = new TemplateImpl("", "($END$) {\n  \n}", "");
  private static final Template NAMED_TYPE_TEMPLATE = new TemplateImpl("", " $NAME$ {\n  $END$\n}", "");

  static {
    FUNCTION_TEMPLATE.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    FUNCTION_TEMPLATE.setToReformat(true);

    FUNCTION_TEMPLATE_NO_BODY.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    FUNCTION_TEMPLATE_NO_BODY.setToReformat(true);

    FUNCTION_EXPRESSION_TEMPLATE.setToReformat(true);

    STATEMENT_WITH_PARENS_TEMPLATE.setToReformat(true);
    STATEMENT_WITH_PARENS_AND_BLOCK_TEMPLATE.setToReformat(true);

    REQUIRE_ARG_TEMPLATE.addVariable("ARG", new MacroCallNode(new CompleteMacro()), true);
    REQUIRE_ARG_TEMPLATE.setToReformat(true);

    ENTITY_WITH_BLOCK_TEMPLATE.setToReformat(true);

    CLASS_EXPRESSION_TEMPLATE.setToReformat(true);
    CLASS_EXPRESSION_TEMPLATE.addVariable("NAME_EXTENDS", new EmptyNode(), true);

    NAMED_TYPE_TEMPLATE.addVariable("NAME", new MacroCallNode(new JSSuggestVariableNameMacro()), true);
    NAMED_TYPE_TEMPLATE.setToReformat(true);

    CATCH_BLOCK_TEMPLATE.addVariable("BINDING", new ConstantNode("(e)"), true);
    CATCH_BLOCK_TEMPLATE.setToReformat(true);
  }

  private abstract static class JSWithFollowingElementInsertHandler extends JSKeywordInsertHandlerBase {

    @Override
    protected @Nullable Template applyAndCreateTemplate(InsertionContext context, PsiFile file, @Nullable PsiElement at) {
      Template template = null;
      ASTNode node = at == null ? null : at.getNode();
      // LeafPsiElement is both a PSI element and an AST node, so this check lets only leaf tokens
      // through; for a composite node or a null "at" no template is returned.
      if (node instanceof LeafPsiElement) {
        // Only subclasses that stop before identifiers, such as the named-type handler, keep an
        // existing name: in that case they add a space rather than a second name.
        if (stopBeforeIdentifier() && isFollowedByIdentifierOrReferenceName(at)) {
          insertWhitespaceIfNeeded(at, context);
        }
        else {
          PsiElement element = PsiTreeUtil.skipWhitespacesAndCommentsForward(at);
          if (element instanceof LeafPsiElement && ((LeafPsiElement)element).getElementType() == getElementType()) {
            // Start offset plus one puts the caret right after the one-character token, for
            // example inside an existing "(".
            context.getEditor().getCaretModel().moveToOffset(((LeafPsiElement)element).getStartOffset() + 1);
          }
          else {
            // If the completed element is still lexed as an identifier, the keyword may have been
            // glued to a following identifier. In that case only a space is inserted, and the
            // early null return skips the template.
            if (stopBeforeIdentifier() && node.getElementType() == JSTokenTypes.IDENTIFIER) {
              String keywordText = getKeywordText();
              if (keywordText != null && isKeywordWithIdentifierAppended(at, keywordText)) {
                insertWhitespace(context);
                return null;
              }
            }
            template = getTemplate();
          }
        }
      }

      return template;
    }

    protected abstract @Nullable Template getTemplate();

    protected abstract @NotNull IElementType getElementType();

    protected boolean stopBeforeIdentifier() {
      return false;
    }

    /**
     * Null by default, which disables the glued-identifier check above; the interface and enum
     * handlers override it.
     */
    protected @Nullable String getKeywordText() {
      return null;
    }
  }

  private static boolean skipWhitespaceForType(final @Nullable JSType type) {
    // True for a missing type or for void, undefined or any, where a returned value is not known
    // to be required.
    return type == null || type instanceof JSVoidType || type instanceof JSUndefinedType || JSTypeUtils.isAnyType(type);
  }

  private static @NotNull JBIterable<JSReturnStatement> iterateReturns(JSFunction function) {
    // Function elements are not descended into, so return statements of nested functions are not
    // counted for the enclosing one.
    return SyntaxTraverser.psiTraverser(function)
      .forceIgnore(element -> element instanceof JSFunction)
      .filter(JSReturnStatement.class);
  }

  /**
   * Appends a semicolon when the function returns void or undefined and its other return statements have no value,
   * and a space when a returned value is expected.
   */
  public static final InsertHandler<LookupElement> RETURN_INSERT_HANDLER = (ctx, e) -> {
    // The function is looked up from the element at the completion start; outside any function
    // nothing is inserted.
    JSFunction function = PsiTreeUtil.getParentOfType(ctx.getFile().findElementAt(ctx.getStartOffset()), JSFunction.class);
    if (function == null) return;
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(function.getReturnType());
    final String semicolon = JSCodeStyleSettings.getSemicolon(function);
    // The semicolon is appended only for a void or undefined return type when at least one other
    // bare return exists. The return being completed is excluded by its range containing the start
    // offset. A style with no semicolon suppresses it.
    if ((type instanceof JSVoidType || type instanceof JSUndefinedType)
        && iterateReturns(function)
        .filter(st -> st.getExpression() == null && !st.getTextRange().contains(ctx.getStartOffset()))
        .isNotEmpty() && !semicolon.isEmpty()) {
      JSKeywordInsertHandlerBase.insertString(ctx, semicolon);
    }
    // A space typed as the completion character is already in the text, so no further whitespace
    // is added.
    if (ctx.getCompletionChar() == ' ') return;
    // Example: for a number return type, "return" becomes "return " ready for a value. For void
    // with only bare returns, no space is added.
    if (!skipWhitespaceForType(type)
        || iterateReturns(function).filter(st -> st.getExpression() != null).isNotEmpty()) {
      JSKeywordInsertHandlerBase.insertWhitespace(ctx);
    }
  };

  public static final InsertHandler<LookupElement> CONSTRUCTOR_INSERT_HANDLER = (ctx, e) -> {
    PsiFile file = ctx.getFile();
    PsiElement at = file.findElementAt(ctx.getStartOffset());
    if (at == null) return;
    PsiElement parent = at.getParent();
    // Only applies when "constructor" was parsed as the name identifier of a class field, as
    // happens when it is typed in a class body.
    if (!(parent instanceof JSField && ((JSField)parent).getNameIdentifier() == at)) return;
    String prefix = "";
    PsiElement grandParent = parent.getParent();
    if (grandParent instanceof ES6FieldStatementImpl) {
      String grandText = grandParent.getText();
      // Text before the field inside its statement, such as modifiers, is kept as a prefix so it
      // is carried into the new constructor. An index of zero or below leaves the prefix empty.
      int i = grandText.indexOf(parent.getText());
      if (i > 0) {
        prefix = grandText.substring(0, i);
      }
    }
    JSClass jsClass = JSResolveUtil.getClassOfContext(parent);
    if (jsClass == null) {
      return;
    }

    JSReferenceList extendsList = jsClass.getExtendsList();
    // A non-empty extends list adds a super() call to the new body; a class without a superclass
    // gets an empty body.
    String superCall = extendsList != null && extendsList.getMembers().length > 0 ? "super();" : "";
    // The field statement is replaced by the constructor of a throwaway class parsed from text in
    // the field's context. requireNonNull throws if that parse yields no constructor.
    JSFunction newConstructor = (JSFunction)grandParent.replace(
      Objects.requireNonNull(JSPsiElementFactory.createJSClass("class Z { " + prefix + " constructor() {" + superCall + "} }", parent)
                               .getConstructor()));
    // The parameter list's text offset plus one puts the caret between the empty parentheses of
    // constructor().
    ctx.getEditor()
      .getCaretModel()
      .moveToOffset(Objects.requireNonNull(newConstructor.getParameterList()).getTextOffset() + 1);
  };

  /**
   * Used for interface and enum. Because it stops before identifiers, an existing name is kept.
   * Otherwise the named-type template adds a suggested NAME and a body with the caret inside.
   */
  private static class NamedTypeInsertHandler extends JSWithFollowingElementInsertHandler {

    @Override
    protected Template getTemplate() {
      return NAMED_TYPE_TEMPLATE;
    }

    @Override
    protected @NotNull IElementType getElementType() {
      return JSTokenTypes.IDENTIFIER;
    }

    @Override
    protected boolean stopBeforeIdentifier() {
      return true;
    }
  }

}
