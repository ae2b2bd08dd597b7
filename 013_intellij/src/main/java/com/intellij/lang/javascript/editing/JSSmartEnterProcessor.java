/*
 * Completes unfinished JavaScript and TypeScript constructs on Smart Enter by inserting missing
 * closing quotes, parentheses, braces, semicolons, colons and commas into the editor document,
 * then places the caret and performs a plain Enter. The constructor registers a series of fixer
 * functions that each receive a PSI element, check its kind and edit the document directly.
 * getStatementAtCaret widens the element at the caret to its enclosing statement, property, case
 * clause or function, and doNotStepInto stops child collection at functions, classes, blocks,
 * references, object literals and package statements. After fixing, PlainEnterProcessor chooses a
 * target such as just after an opening brace or colon, moving the caret only forward.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.SmartEnterProcessorWithFixers;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSmartEnterProcessor extends SmartEnterProcessorWithFixers {
  /**
   * Fixers are registered in this order, so closing quotes and parentheses are listed before the
   * call, semicolon, brace, property and class fixers; PlainEnterProcessor is the only enter
   * processor added.
   */
  public JSSmartEnterProcessor() {
    addFixers(fixer(JSSmartEnterProcessor::fixStringLiteral),
              fixer(JSSmartEnterProcessor::fixParenthesized),
              fixer(JSSmartEnterProcessor::fixCall),
              fixer(JSSmartEnterProcessor::fixSemicolon),
              fixer(JSSmartEnterProcessor::fixControlStatementBody),
              fixer(JSSmartEnterProcessor::fixControlStatementCondition),
              fixer(JSSmartEnterProcessor::fixSwitchStatement),
              fixer(JSSmartEnterProcessor::fixObjectProperty),
              fixer(JSSmartEnterProcessor::fixFunction),
              fixer(JSSmartEnterProcessor::fixCaseColon),
              fixer(JSSmartEnterProcessor::fixClass)
    );
    addEnterProcessors(new PlainEnterProcessor());
  }

  @Override
  public boolean doNotStepInto(PsiElement element) {
    // The same set of types also stops recursive child collection, because
    // collectChildrenRecursively returns the negation of this check.
    return element instanceof JSClass ||
           element instanceof JSFunction ||
           element instanceof JSBlockStatement ||
           element instanceof JSReferenceExpression ||
           element instanceof JSObjectLiteralExpression ||
           element instanceof JSPackageStatement;
  }

  @Override
  protected boolean collectChildrenRecursively(@NotNull PsiElement atCaret) {return !doNotStepInto(atCaret);}

  @Override
  protected PsiElement restoreElementAtCaret(final PsiFile file, final PsiElement origElement, final RangeMarker marker) {
    // Fixers edit the document, which can invalidate the original PSI element; in that case an
    // element of the same class is looked up inside the range marker's current offsets, and the
    // result may be null.
    if (origElement.isValid()) return origElement;

    return PsiTreeUtil.findElementOfClassAtRange(file, marker.getStartOffset(), marker.getEndOffset(), origElement.getClass());
  }

  @Nullable
  @Override
  protected PsiElement getStatementAtCaret(Editor editor, PsiFile psiFile) {
    // The base class's statement is widened through getContainingElement so fixers see a whole
    // statement, property, case clause or function instead of an inner fragment.
    return getContainingElement(super.getStatementAtCaret(editor, psiFile));
  }

  @Nullable
  private static PsiElement getContainingElement(@Nullable PsiElement atCaret) {
    // Finds the nearest enclosing statement, source element, case clause or property; a function's
    // block body or an expression is then climbed further, so a caret inside "function f() {" maps
    // to the function or to something that contains it, with the match itself kept when nothing
    // more is found.
    final JSElement parent = PsiTreeUtil.getParentOfType(atCaret, JSStatement.class, JSSourceElement.class, JSCaseClause.class, JSProperty.class);
    if (parent instanceof JSBlockStatement && parent.getParent() instanceof JSFunction) {
      //noinspection ConstantConditions
      return ObjectUtils.coalesce(getContainingElement(parent), parent);
    }
    if (parent instanceof JSExpression) {
      //noinspection ConstantConditions
      return ObjectUtils.coalesce(getContainingElement(parent), parent);
    }
    return parent;
  }

  @Nullable
  private static ASTNode findErrorWithDescription(@NotNull PsiElement parent, String expected) {
    // Only the first error child directly under the element is checked, and it is returned only
    // when its description equals the expected message exactly.
    final ASTNode errorNode = parent.getNode().findChildByType(TokenType.ERROR_ELEMENT);
    final String errorDescription = errorNode != null ? ((PsiErrorElement)errorNode.getPsi()).getErrorDescription() : null;
    return StringUtil.equals(errorDescription, expected) ? errorNode : null;
  }

  private static void fixClass(@NotNull Editor editor, @NotNull PsiElement psiElement) {
    // A class without an opening brace gets "{}" after its text and any spaces or tabs on the same
    // line, so "class A  " becomes "class A  {}".
    if (!(psiElement instanceof JSClass)) return;
    final ASTNode lBrace = psiElement.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (lBrace == null) {
      int offset = skipSameLineWSForward(editor, psiElement.getTextRange().getEndOffset());
      editor.getDocument().insertString(offset, "{}");
    }
  }

  private static void fixFunction(@NotNull Editor editor, @NotNull PsiElement psiElement) {
    // In an ES6 class a field named "constructor" is a method still being written, so "() {}" is
    // appended right after it.
    if (psiElement instanceof JSField && JSClassUtils.isES6ClassImplementation(com.intellij.lang.javascript.DialectDetector.dialectOfElement(psiElement)) && StringUtil.equals(((JSField)psiElement).getName(), "constructor")) {
      int offset = psiElement.getTextRange().getEndOffset();
      editor.getDocument().insertString(offset, "() {}");
      return;
    }
    if (!(psiElement instanceof JSFunction)) return;
    final JSFunction function = (JSFunction)psiElement;
    final JSParameterList parameterList = function.getParameterList();
    final boolean hasParameterList = parameterList != null && parameterList.getNode().findChildByType(JSTokenTypes.LPAR) != null;
    final ASTNode rParen = parameterList != null ? parameterList.getNode().findChildByType(JSTokenTypes.RPAR) : null;
    // Abstract and interface functions take no body: they get the style's semicolon only when one
    // is missing, otherwise nothing; every other function gets "{}".
    final String bodyTemplate = isAbstractOrInterfaceFunction(function) ? (hasNoSemicolonAtEnd(function) ? JSCodeStyleSettings.getSemicolon(function) : "") : "{}";
    // With no "(" at all, "()" plus the body template goes at the function's end, moved back over
    // any newlines that end its range so it stays on the name's line.
    if (!hasParameterList) {
      int offset = skipNewlinesBackward(editor, function.getTextRange().getEndOffset());
      final String tail = "()" + bodyTemplate;
      editor.getDocument().insertString(offset, tail);
      return;
    }

    final JSBlockStatement body = getFunctionBlockBody(function);

    // An open "(" without ")" is closed at the end of the parameter list, and the body template is
    // added only when no block body exists yet.
    if (rParen == null) {
      int offset = parameterList.getTextRange().getEndOffset();
      final String tail = body != null ? ")" : ")" + bodyTemplate;
      editor.getDocument().insertString(offset, tail);
      return;
    }

    // Parentheses are complete but a concrete function has no block, so "{}" is inserted after the
    // function and any spaces or tabs that follow on its line.
    if (!isAbstractOrInterfaceFunction(function) && body == null) {
      int offset = skipSameLineWSForward(editor, function.getTextRange().getEndOffset());
      editor.getDocument().insertString(offset, bodyTemplate);
      return;
    }

    if (isAbstractOrInterfaceFunction(function) && hasNoSemicolonAtEnd(function)) {
      insertSemicolonAfter(editor, function);
    }
  }


  private static void fixSwitchStatement(@NotNull Editor editor,
                                         @NotNull JSSmartEnterProcessor processor,
                                         @NotNull PsiElement psiElement) {
    if (!(psiElement instanceof JSSwitchStatement)) return;

    // When the condition step edits text or registers a caret target, the brace step is skipped
    // for this pass.
    if (fixStatementCondition(editor, processor, psiElement, ((JSSwitchStatement)psiElement).getSwitchExpression())) return;

    final ASTNode rParen = psiElement.getNode().findChildByType(JSTokenTypes.RPAR);
    // The brace search starts at ")", so a "{" anywhere after the closing parenthesis counts as
    // present; otherwise "{}" is inserted after ")" and any same-line spaces or tabs.
    if (rParen != null && psiElement.getNode().findChildByType(JSTokenTypes.LBRACE, rParen) == null) {
      int offset = skipSameLineWSForward(editor, rParen.getTextRange().getEndOffset());
      editor.getDocument().insertString(offset, "{}");
    }
  }

  private static void fixControlStatementCondition(@NotNull Editor editor,
                                                   @NotNull JSSmartEnterProcessor processor,
                                                   @NotNull PsiElement psiElement) {
    if (!(psiElement instanceof JSIfStatement) && !(psiElement instanceof JSLoopStatement)) return;

    // if statements and loops share fixStatementCondition; its result is not needed here because
    // no further step follows.
    final JSExpression condition = psiElement instanceof JSIfStatement
                                   ? ((JSIfStatement)psiElement).getCondition()
                                   : ((JSLoopStatement)psiElement).getCondition();
    fixStatementCondition(editor, processor, psiElement, condition);
  }


  private static void fixControlStatementBody(@NotNull Editor editor, @NotNull PsiElement psiElement) {
    if (!(psiElement instanceof JSIfStatement) && !(psiElement instanceof JSLoopStatement)) return;

    // For an if statement only the then-branch is checked here; the else-branch is looked at only
    // when the then-branch is already a block or ")" is missing.
    final JSStatement body = (psiElement instanceof JSIfStatement)
                             ? ((JSIfStatement)psiElement).getThen()
                             : ((JSLoopStatement)psiElement).getBody();
    final ASTNode rParen = psiElement.getNode().findChildByType(JSTokenTypes.RPAR);
    // A missing or non-block body after ")" gets "{}" after the parenthesis and any spaces or tabs
    // on the same line.
    if (!(body instanceof JSBlockStatement) && rParen != null) {
      int offset = skipSameLineWSForward(editor, rParen.getTextRange().getEndOffset());
      editor.getDocument().insertString(offset, "{}");
    }
    else if (psiElement instanceof JSIfStatement) {
      final ASTNode elseKeyword = psiElement.getNode().findChildByType(JSTokenTypes.ELSE_KEYWORD);
      final JSIfStatement ifStatement = (JSIfStatement)psiElement;
      final JSStatement elseBlock = ifStatement.getElse();
      // An "else" followed by neither a block nor another if gets "{}", so "if (a) {} else"
      // becomes "if (a) {} else {}", while "else if" chains are left alone.
      if (elseKeyword != null && !(elseBlock instanceof JSBlockStatement) && !(elseBlock instanceof JSIfStatement)) {
        int offset = skipSameLineWSForward(editor, elseKeyword.getTextRange().getEndOffset());
        editor.getDocument().insertString(offset, "{}");
      }
    }
  }


  private static boolean fixStatementCondition(@NotNull Editor editor,
                                               @NotNull JSSmartEnterProcessor processor,
                                               @NotNull PsiElement psiElement,
                                               @Nullable JSExpression condition) {
    {
      // A parser error expecting "(" directly under the statement means the keyword stands alone,
      // so "() {}" is appended, turning "while" into "while () {}".
      final ASTNode errorNode = findErrorWithDescription(psiElement, JSBundle.message("javascript.parser.message.expected.lparen"));
      if (errorNode != null) {
        int offset = skipSameLineWSForward(editor, errorNode.getTextRange().getEndOffset());
        final String tail = "() {}";
        editor.getDocument().insertString(offset, tail);
        return true;
      }
    }
    final ASTNode lParen = psiElement.getNode().findChildByType(JSTokenTypes.LPAR);
    // Without "(" and without that error there is nothing this method can complete, so it reports
    // no change.
    if (lParen == null) return false;

    Document doc = editor.getDocument();
    final ASTNode rParen = psiElement.getNode().findChildByType(JSTokenTypes.RPAR);
    // With no condition, the caret target is between the parentheses. That is just after the
    // existing '(', where a missing ')' is also inserted. The method returns true whenever it
    // changed text or registered a caret target.
    if (condition == null) {
      if (rParen == null) {
        final String template = ")";
        int offset = lParen.getTextRange().getEndOffset();
        doc.insertString(offset, template);
        processor.registerUnresolvedError(offset);
      }
      else {
        processor.registerUnresolvedError(lParen.getTextRange().getEndOffset());
      }
      return true;
    }
    else if (rParen == null) {
      // A condition exists but ")" is missing, so the parenthesis is closed right after the
      // condition: "if (a" becomes "if (a)". Both parentheses plus a condition give false.
      doc.insertString(condition.getTextRange().getEndOffset(), ")");
      return true;
    }
    return false;
  }

  /**
   * Types whose instances may need a trailing semicolon; the check uses isInstance, so subtypes
   * match too.
   */
  private static final Class[] statementLikeSourceElements = {
    JSStatement.class,
    ES6ImportExportDeclaration.class,
    TypeScriptExportAssignment.class
  };

  private static void fixSemicolon(@NotNull Editor editor, @NotNull PsiElement element) {
    if (!ContainerUtil.or(statementLikeSourceElements, it -> it.isInstance(element))) return;

    // Compound statements ending in braces are excluded by requiresSemicolon, and a semicolon is
    // added only when the element does not already end with one.
    if (requiresSemicolon(element) && hasNoSemicolonAtEnd(element)) {
      insertSemicolonAfter(editor, element);
    }
  }

  private static void fixCall(@NotNull Editor editor, @NotNull PsiElement element) {
    if (element instanceof JSCallExpression) {
      // A call whose last leaf is ")" is already complete.
      if (PsiTreeUtil.getDeepestLast(element).getNode().getElementType() == JSTokenTypes.RPAR) {
        return;
      }
      final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
      final boolean hasLParen = argumentList != null &&
        PsiTreeUtil.getDeepestFirst(argumentList).getNode().getElementType() == JSTokenTypes.LPAR;

      // When the argument list already starts with "(" only ")" is added, so "foo(a" becomes
      // "foo(a)"; otherwise "()" is appended.
      final String tail = hasLParen ? ")" : "()";
      editor.getDocument().insertString(element.getTextRange().getEndOffset(), tail);
    }
    else if (element instanceof JSReferenceExpression && (element.getParent() instanceof JSExpressionStatement
                                                          || element.getParent() instanceof JSVarStatement)) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
      // A bare reference used as a statement or in a var statement gets "()" when its first
      // resolve result yields a function item that is not a getter or setter, or is a class
      // outside a strict type context, so "alert" becomes "alert()".
      final ResolveResult[] results = referenceExpression.multiResolve(false);
      if (results.length > 0) {
        final PsiElement resolve = results[0].getElement();
        JSFunctionItem function = resolve == null ? null : JSPsiImplUtils.calculatePossibleFunction(resolve, referenceExpression);
        if ((function != null && !function.isGetProperty() && !function.isSetProperty()
             || (resolve instanceof JSClass && !JSResolveUtil.isExprInStrictTypeContext(referenceExpression)))) {

          editor.getDocument().insertString(element.getTextRange().getEndOffset(), "()");
        }
      }
    }
  }

  private static void fixStringLiteral(@NotNull Editor editor, @NotNull PsiElement element) {
    // Applies to string literal tokens and quoted literal expressions, but not to template
    // strings.
    if (JSTokenTypes.STRING_LITERALS.contains(element.getNode().getElementType()) ||
        element instanceof JSLiteralExpression && ((JSLiteralExpression)element).isQuotedLiteral() &&
        !(element instanceof JSStringTemplateExpression)) {
      final String text = element.getText();
      final char startQuote = text.charAt(0);

      // The literal is unclosed when its text is only the opening quote or its last character
      // differs from it; the opening quote is then appended, so 'abc becomes 'abc'.
      if (text.length() == 1 || text.charAt(element.getTextLength() - 1) != startQuote) {
        editor.getDocument().insertString(element.getTextRange().getEndOffset(), String.valueOf(startQuote));
      }
    }
  }

  private static void fixParenthesized(@NotNull Editor editor, @NotNull PsiElement element) {
    // The deepest last leaf of the parenthesized expression is checked, and ")" is appended when
    // it is not a closing parenthesis.
    if (element instanceof JSParenthesizedExpression && PsiTreeUtil.lastChild(element).getNode().getElementType() != JSTokenTypes.RPAR) {
      editor.getDocument().insertString(element.getTextRange().getEndOffset(), ")");
    }
  }

  private static void fixCaseColon(@NotNull Editor editor, @NotNull PsiElement element) {
    if (!(element instanceof JSCaseClause)) {
      return;
    }
    final JSExpression expression = ((JSCaseClause)element).getCaseExpression();
    // A clause with no case expression gets no colon from this fixer.
    if (expression == null) {
      return;
    }
    // The colon is checked and inserted after the case expression.
    if (!isFollowedByTerminal(expression, JSTokenTypes.COLON)) {
      editor.getDocument().insertString(expression.getTextRange().getEndOffset(), ":");
    }
  }


  private static void fixObjectProperty(@NotNull Editor editor, @NotNull PsiElement psiElement) {
    if (!(psiElement instanceof JSProperty)) return;
    // Nothing is inserted when the next visible leaf after the property is already a colon or a
    // comma.
    if (isFollowedByTerminal(psiElement, JSTokenTypes.COLON)) return;
    if (isFollowedByTerminal(psiElement, JSTokenTypes.COMMA)) return;

    final boolean hasSibling = PsiTreeUtil.getNextSiblingOfType(psiElement, JSProperty.class) != null;
    // For the last property a trailing comma is added only when the code style enforces trailing
    // commas for multiline literals and the whitespace right after the property contains a
    // newline.
    final boolean needsTrailingComma = !hasSibling &&
                                       JSCodeStyleSettings.getSettings(psiElement).ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.WhenMultiline &&
                                       psiElement.getNextSibling() instanceof PsiWhiteSpace &&
                                       psiElement.getNextSibling().textContains('\n');


    // So "{a: 1\n b: 2}" becomes "{a: 1,\n b: 2}" because another property follows.
    if (hasSibling || needsTrailingComma) {
      editor.getDocument().insertString(psiElement.getTextRange().getEndOffset(), ",");
    }
  }


  private static boolean isFollowedByTerminal(@NotNull PsiElement element, final IElementType type) {
    // The next visible leaf skips whitespace, so "a\n  ," still counts as followed by a comma; at
    // the end of the file the result is false.
    final PsiElement nextLeaf = PsiTreeUtil.nextVisibleLeaf(element);
    return nextLeaf != null && nextLeaf.getNode().getElementType() == type;
  }

  private static int skipNewlinesBackward(@NotNull Editor editor, int offset) {
    final String text = editor.getDocument().getText();
    // shiftBackward returns the last index at or before offset - 1 that is not a newline, and
    // adding one gives the position just after it; with text "f\n\n" and offset 3 the result is 1,
    // right after "f".
    return CharArrayUtil.shiftBackward(text, offset - 1, "\n") + 1;
  }

  private static int skipSameLineWSForward(@NotNull Editor editor, int offset) {
    // Only spaces and tabs are skipped, so the result stops at a newline and insertions stay on
    // the same line; with "if (a)  \n" and the offset after ")" it lands after the two spaces.
    return CharArrayUtil.shiftForward(editor.getDocument().getText(), offset, " \t");
  }

  @Nullable
  private static JSBlockStatement getFunctionBlockBody(@NotNull JSFunction function) {
    // Returns the first element of the function's body that is a block statement, or null when
    // none is.
    return (JSBlockStatement)ContainerUtil.find(function.getBody(), it -> it instanceof JSBlockStatement);
  }

  private static void insertSemicolonAfter(@NotNull Editor editor, @NotNull PsiElement element) {
    final PsiElement lastChild = PsiTreeUtil.getDeepestLast(element);

    // A text ending in an error element is left alone rather than getting a semicolon after broken
    // code.
    if (lastChild instanceof PsiErrorElement) return;

    final String semicolon = JSCodeStyleSettings.getSemicolon(element);
    // The semicolon string comes from the code style and may be empty, in which case nothing is
    // inserted.
    if (StringUtil.isEmpty(semicolon)) return;
    editor.getDocument().insertString(element.getTextRange().getEndOffset(), semicolon);
  }

  private static boolean hasNoSemicolonAtEnd(final PsiElement element) {
    // For TypeScript type members the separator, "," or ";", follows the member instead of being
    // part of it, so the next visible leaf is checked; other elements are checked by their own
    // deepest last leaf.
    if (element instanceof TypeScriptTypeMember) {
      return !isFollowedByTerminal(element, JSTokenTypes.COMMA) && !isFollowedByTerminal(element, JSTokenTypes.SEMICOLON);
    }

    return PsiTreeUtil.getDeepestLast(element).getNode().getElementType() != JSTokenTypes.SEMICOLON;
  }

  private static boolean isAbstractOrInterfaceFunction(@NotNull JSFunction function) {
    // Only class members qualify: the function must belong to an interface or carry the abstract
    // modifier.
    final JSClass jsClass = JSUtils.getMemberContainingClass(function);
    return jsClass != null &&
           (jsClass.isInterface() || JSPsiImplUtils.hasModifier(function, JSAttributeList.ModifierType.ABSTRACT));
  }

  private static boolean requiresSemicolon(final PsiElement statement) {
    // if, switch, block, package and loop statements end in braces or nested statements, so they
    // never get a semicolon here.
    return !(statement instanceof JSIfStatement) &&
           !(statement instanceof JSSwitchStatement) &&
           !(statement instanceof JSBlockStatement) &&
           !(statement instanceof JSPackageStatement) &&
           !(statement instanceof JSLoopStatement);
  }

  @Nullable
  private static JSBlockStatement getBlockBody(int caret, @Nullable PsiElement element) {
    if (element instanceof JSFunction) {
      return getFunctionBlockBody((JSFunction)element);
    }
    else if (element instanceof JSIfStatement) {
      // For an if statement the then-branch is used unless the caret is past its end, in which
      // case the else-branch is chosen; e.g. a caret after "if (a) {} else {" picks the else
      // block.
      JSStatement body = ((JSIfStatement)element).getThen();
      if (body != null && caret > body.getTextRange().getEndOffset()) {
        body = ((JSIfStatement)element).getElse();
      }
      if (body instanceof JSBlockStatement) {
        return (JSBlockStatement)body;
      }
    }
    else if (element instanceof JSLoopStatement) {
      final JSStatement body = ((JSLoopStatement)element).getBody();
      if (body instanceof JSBlockStatement) {
        return (JSBlockStatement)body;
      }
    }
    else if (element instanceof JSBlockStatement) {
      return (JSBlockStatement)element;
    }
    return null;
  }

  private static void moveCaretRight(@NotNull Editor editor, int offset) {
    // The caret only moves forward; a target at or before the current offset leaves it in place.
    final int existing = editor.getCaretModel().getOffset();
    if (offset > existing) {
      editor.getCaretModel().moveToOffset(offset);
    }
  }

  @FunctionalInterface
  private interface FixerFn {
    void apply(@NotNull Editor editor,
               @NotNull JSSmartEnterProcessor processor,
               @NotNull PsiElement element);
  }

  @NotNull
  private static Fixer<JSSmartEnterProcessor> fixer(@NotNull FixerFn fn) {
    return new Fixer<JSSmartEnterProcessor>() {
      @Override
      public void apply(@NotNull Editor editor, @NotNull JSSmartEnterProcessor processor, @NotNull PsiElement element) {
        fn.apply(editor, processor, element);
      }
    };
  }

  @NotNull
  private static Fixer<JSSmartEnterProcessor> fixer(@NotNull BiConsumer<Editor, PsiElement> fn) {
    // Lets two-argument fixers ignore the processor by wrapping them in a FixerFn.
    return fixer((editor, processor, element) -> fn.accept(editor, element));
  }

  /**
   * Places the caret after fixing and performs a plain Enter; when the fixers changed nothing it
   * returns false and leaves the caret alone.
   */
  private static class PlainEnterProcessor extends FixEnterProcessor {
    @Override
    public boolean doEnter(PsiElement atCaret, PsiFile file, @NotNull Editor editor, boolean modified) {
      if (!modified) return false;
      final int caretOffset = editor.getCaretModel().getOffset();
      if (atCaret instanceof JSFunction) {
        return doEnterInFunction((JSFunction)atCaret, editor, caretOffset);
      }

      // A function expression or function property nested strictly inside the element at the caret
      // takes priority, so Enter inside a callback argument targets the callback's body instead of
      // the outer statement.
      final PsiElement leafAtCaret = file.findElementAt(caretOffset);
      final JSFunction containingFunction = PsiTreeUtil.getParentOfType(leafAtCaret, JSFunctionExpression.class, JSFunctionProperty.class);
      if (containingFunction != null && PsiTreeUtil.isAncestor(atCaret, containingFunction, true)) {
        return doEnterInFunction(containingFunction, editor, caretOffset);
      }

      // A class expression nested strictly inside the element at the caret is handled the same
      // way, going after its opening brace.
      final JSClassExpression containingClassExpression = PsiTreeUtil.getParentOfType(leafAtCaret, JSClassExpression.class);
      if (containingClassExpression != null && PsiTreeUtil.isAncestor(atCaret, containingClassExpression, true)) {
        return moveCaretAfterBrace(containingClassExpression, editor);
      }

      if (atCaret instanceof JSProperty && isFollowedByTerminal(atCaret, JSTokenTypes.COMMA)) {
        // The caret goes one character past the property's end, meant to land after the comma that
        // follows it, and no Enter is performed.
        moveCaretRight(editor, atCaret.getTextRange().getEndOffset() + 1);
        return true;
      }
      else if (atCaret instanceof JSClass || atCaret instanceof JSPackageStatement || atCaret instanceof JSSwitchStatement) {
        return moveCaretAfterBrace(atCaret, editor);
      }
      else if (atCaret instanceof JSCaseClause) {
        // A case clause moves the caret past its colon; without a colon child this returns false.
        return moveCaretAfter(editor, atCaret.getNode().findChildByType(JSTokenTypes.COLON));
      }
      else {
        // Any other element falls back to its block body: a function's block, the then or else
        // block of an if chosen by caret position, a loop's block, or the block itself.
        final JSBlockStatement block = getBlockBody(caretOffset, atCaret);
        if (block != null) {
          return moveCaretAfterBrace(block, editor);
        }
      }
      return false;
    }

    private boolean doEnterInFunction(@NotNull JSFunction atCaret, @NotNull Editor editor, int caretOffset) {
      final JSParameterList parameterList = atCaret.getParameterList();
      // A caret at or before the parameter list's start is moved to just before its last
      // character, which puts it inside the parentheses of "foo()", and no Enter is performed.
      if (parameterList != null && caretOffset <= parameterList.getTextRange().getStartOffset()) {
        moveCaretRight(editor, parameterList.getTextRange().getEndOffset() - 1);
        return true;
      }
      final JSBlockStatement block = getBlockBody(caretOffset, atCaret);
      if (block != null) {
        return moveCaretAfterBrace(block, editor);
      }
      return false;
    }
    private boolean moveCaretAfterBrace(@NotNull PsiElement atCaret, @NotNull Editor editor) {
      // Only a "{" that is a direct child of the element counts; without one nothing moves and
      // false is returned.
      return moveCaretAfter(editor, atCaret.getNode().findChildByType(JSTokenTypes.LBRACE));
    }
    private boolean moveCaretAfter(@NotNull Editor editor, @Nullable ASTNode node) {
      if (node != null) {
        // Move past the node (forward only), then perform a plain Enter.
        moveCaretRight(editor, node.getStartOffset() + node.getTextLength());
        plainEnter(editor);
        return true;
      }
      return false;
    }
  }
}
