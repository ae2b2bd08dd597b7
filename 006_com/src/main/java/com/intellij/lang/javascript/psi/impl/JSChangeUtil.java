package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.source.DummyHolderFactory;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Making JavaScript PSI from text and putting it in place of other PSI.
 */
public final class JSChangeUtil {
  private JSChangeUtil() {
  }

  @Nullable
  private static PsiFile parse(@NotNull Project project, @NotNull String text, @Nullable Language language) {
    return PsiFileFactory.getInstance(project).createFileFromText("dummy.js", language != null ? language : JavascriptLanguage.INSTANCE, text);
  }

  /** The node of the expression parsed from the text. */
  @Nullable
  public static ASTNode createExpressionFromText(@NotNull Project project, @NotNull String text) {
    PsiFile file = parse(project, text, null);
    JSExpression expression = PsiTreeUtil.findChildOfType(file, JSExpression.class);
    return expression == null ? null : expression.getNode();
  }

  /** An identifier token with the given name, parsed in the given language. */
  @Nullable
  public static ASTNode createNameIdentifier(@NotNull Project project, @NotNull String name, @Nullable Language language) {
    PsiFile file = parse(project, name, language);
    if (file == null) return null;
    for (PsiElement leaf = PsiTreeUtil.getDeepestFirst(file); leaf != null; leaf = PsiTreeUtil.nextLeaf(leaf)) {
      ASTNode node = leaf.getNode();
      if (node != null && node.getElementType() == JSTokenTypes.IDENTIFIER) return node;
    }
    return null;
  }

  /** A comma token, parsed in the language of the context. */
  @NotNull
  public static PsiElement createCommaPsiElement(@NotNull PsiElement context) {
    PsiFile file = parse(context.getProject(), "a,b", context.getLanguage());
    for (PsiElement leaf = PsiTreeUtil.getDeepestFirst(java.util.Objects.requireNonNull(file)); leaf != null; leaf = PsiTreeUtil.nextLeaf(leaf)) {
      ASTNode node = leaf.getNode();
      if (node != null && node.getElementType() == JSTokenTypes.COMMA) return leaf;
    }
    throw new IllegalStateException("no comma parsed");
  }

  /**
   * Makes the access right after the qualifier optional: the dot after it becomes ?. (a.b.c with the qualifier a gives
   * a?.b.c); before a bracket or an argument list ?. is put in (a[i] gives a?.[i], f() gives f?.()). Nothing changes
   * where ?. is there already.
   */
  public static void setElvisAfter(@NotNull JSExpression qualifier) {
    PsiElement next = PsiTreeUtil.skipWhitespacesAndCommentsForward(qualifier);
    if (next == null || next.getNode().getElementType() == JSTokenTypes.ELVIS) return;
    PsiFile file = parse(qualifier.getProject(), "a?.b", qualifier.getLanguage());
    for (PsiElement leaf = PsiTreeUtil.getDeepestFirst(java.util.Objects.requireNonNull(file)); leaf != null; leaf = PsiTreeUtil.nextLeaf(leaf)) {
      if (leaf.getNode() == null || leaf.getNode().getElementType() != JSTokenTypes.ELVIS) continue;
      ASTNode parent = next.getParent().getNode();
      if (next.getNode().getElementType() == JSTokenTypes.DOT) parent.replaceChild(next.getNode(), leaf.getNode());
      else parent.addChild(leaf.getNode(), next.getNode());
      return;
    }
    throw new IllegalStateException("no ?. parsed");
  }

  /** The first property of an object literal whose body is the text, parsed in the language of the context; null where none parses. */
  @Nullable
  public static PsiElement createObjectLiteralPropertyFromText(@NotNull String text, @NotNull PsiElement context) {
    PsiFile file = parse(context.getProject(), "({" + text + "})", context.getLanguage());
    return PsiTreeUtil.findChildOfType(file, com.intellij.lang.javascript.psi.JSProperty.class);
  }

  /** The comment parsed from the text in the language of the context. */
  @NotNull
  public static com.intellij.psi.PsiComment createCommentFromText(@NotNull String text, @NotNull PsiElement context) {
    ASTNode node = createJSTreeFromTextWithContext(text, context);
    PsiElement comment = node == null ? null : node.getPsi();
    if (!(comment instanceof com.intellij.psi.PsiComment)) throw new com.intellij.util.IncorrectOperationException("Not a comment: " + text);
    return (com.intellij.psi.PsiComment)comment;
  }

  /** Adds whitespace of the given text to the parent, before the anchor. */
  public static void addWs(@NotNull ASTNode parent, @Nullable ASTNode anchorBefore, @NotNull String text) {
    PsiElement ws = com.intellij.psi.PsiParserFacade.SERVICE.getInstance(parent.getPsi().getProject()).createWhiteSpaceFromText(text);
    parent.addChild(ws.getNode(), anchorBefore);
  }

  /** Adds the element to the parent after the anchor; the added element is returned. */
  @NotNull
  public static PsiElement doAddAfter(@NotNull PsiElement parent, @NotNull PsiElement element, @Nullable PsiElement anchor) {
    return parent.addAfter(element, anchor);
  }

  /** A line break, to put after the element. */
  @NotNull
  public static PsiElement createNewLine(@NotNull PsiElement context) {
    return com.intellij.psi.PsiParserFacade.SERVICE.getInstance(context.getProject()).createWhiteSpaceFromText("\n");
  }

  /** An identifier with the given name, of the element type of the name it replaces. */
  @Nullable
  public static ASTNode createNameIdentifier(@NotNull Project project, @NotNull String name, @NotNull IElementType type) {
    return createNameIdentifier(project, name, type.getLanguage());
  }

  /** The first element of the class parsed from the statement text, in the language of the context. */
  @Nullable
  public static <T extends PsiElement> T createStatementPsiFromTextWithContext(@NotNull String text, @NotNull PsiElement context,
                                                                              @NotNull Class<T> aClass) {
    PsiFile file = parse(context.getProject(), text, context.getLanguage());
    JSStatement statement = PsiTreeUtil.findChildOfType(file, JSStatement.class);
    if (aClass.isInstance(statement)) return aClass.cast(statement);
    return PsiTreeUtil.findChildOfType(file, aClass);
  }

  /** The first member of the class that the class member text makes in a class of the language of the context. */
  @Nullable
  public static <T extends PsiElement> T createClassMemberPsiFromTextWithContext(@NotNull String text, @NotNull PsiElement context,
                                                                                @NotNull Class<T> aClass) {
    PsiFile file = parse(context.getProject(), "class dummy {" + text + "}", context.getLanguage());
    PsiElement jsClass = PsiTreeUtil.findChildOfType(file, com.intellij.lang.javascript.psi.ecmal4.JSClass.class);
    ASTNode lBrace = jsClass == null ? null : jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
    for (ASTNode member = lBrace == null ? null : lBrace.getTreeNext(); member != null; member = member.getTreeNext()) {
      if (member.getPsi() instanceof com.intellij.lang.javascript.psi.JSElement && aClass.isInstance(member.getPsi())) return aClass.cast(member.getPsi());
    }
    return null;
  }

  /** A new empty node of the type, held by a dummy file made for the context's project. */
  @NotNull
  public static ASTNode createCompositeElementWithDummyHolder(@NotNull PsiElement context, @NotNull IElementType type) {
    CompositeElement element = new CompositeElement(type);
    DummyHolderFactory.createHolder(context.getManager(), context, null).getTreeElement().rawAddChildren(element);
    return element;
  }

  /** The node of the expression parsed from the text in the language of the context; null when the text is no expression. */
  @Nullable
  public static ASTNode createExpressionWithContext(@NotNull String text, @NotNull PsiElement context) {
    JSExpression expression = createExpressionPsiWithContext(text, context, JSExpression.class);
    return expression == null ? null : expression.getNode();
  }

  /** The keyword a new local variable takes in the dialect of the context: "let" where the dialect has it, else "var". */
  @NotNull
  public static String getVariablePrefix(@Nullable PsiElement context) {
    return getVariablePrefix(context == null ? null : com.intellij.lang.javascript.DialectDetector.dialectOfElement(context));
  }

  @NotNull
  public static String getVariablePrefix(@Nullable com.intellij.lang.javascript.DialectOptionHolder dialect) {
    return com.intellij.lang.javascript.DialectDetector.hasFeature(dialect, com.intellij.lang.javascript.dialects.JSLanguageFeature.LET_DEFINITIONS)
           ? "let" : "var";
  }

  /** The node of the first top-level statement or declaration parsed from the text, in the language of the context. */
  @Nullable
  public static ASTNode createStatementFromTextWithContext(@NotNull String text, @NotNull PsiElement context) {
    PsiFile file = parse(context.getProject(), text, context.getLanguage());
    if (file == null) return null;
    for (PsiElement child = file.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof com.intellij.lang.javascript.psi.JSElement) return child.getNode();
    }
    return null;
  }

  /** The node of the first top-level statement or declaration parsed from the text in the dialect (JavaScript when null). */
  @Nullable
  public static ASTNode createStatementFromText(@NotNull Project project, @NotNull String text, @Nullable JSLanguageDialect dialect) {
    PsiFile file = parse(project, text, dialect);
    if (file == null) return null;
    for (PsiElement child = file.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof com.intellij.lang.javascript.psi.JSElement) return child.getNode();
    }
    return null;
  }

  /** The file parsed from the text in the dialect (JavaScript when null). */
  @Nullable
  public static PsiFile createJSFileFromText(@NotNull Project project, @NotNull String text, @Nullable JSLanguageDialect dialect) {
    return parse(project, text, dialect);
  }

  /** The first node of the tree parsed from the text as JavaScript, whatever it is (whitespace and comments too). */
  @Nullable
  public static ASTNode createJSTreeFromText(@NotNull Project project, @NotNull String text) {
    PsiFile file = parse(project, text, null);
    ASTNode fileNode = file == null ? null : file.getNode();
    return fileNode == null ? null : fileNode.getFirstChildNode();
  }

  /** The first node of the tree parsed from the text in the language of the context, whatever it is (whitespace and comments too). */
  @Nullable
  public static ASTNode createJSTreeFromTextWithContext(@NotNull String text, @NotNull PsiElement context) {
    PsiFile file = parse(context.getProject(), text, context.getLanguage());
    ASTNode fileNode = file == null ? null : file.getNode();
    return fileNode == null ? null : fileNode.getFirstChildNode();
  }

  /** The type written after a variable declared with the text as its type, in the language of the context; null where none parses. */
  @Nullable
  public static PsiElement tryCreateTypeElement(@NotNull String text, @NotNull PsiElement context) {
    JSVariable variable = createStatementPsiFromTextWithContext("var a: " + text + ";", context, JSVariable.class);
    return variable == null ? null : variable.getTypeElement();
  }

  /** The first parameter of a function whose parameter list is the text, parsed in the language of the context. */
  @Nullable
  public static JSParameterListElement createParameter(@NotNull String text, @NotNull PsiElement context) {
    JSParameterList list = createStatementPsiFromTextWithContext("function dummy(" + text + ") {}", context, JSParameterList.class);
    if (list == null) return null;
    for (PsiElement child = list.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSParameterListElement) return (JSParameterListElement)child;
    }
    return null;
  }

  /**
   * The node of the first member of a class whose body is the text, parsed in the language given (JavaScript when null): the
   * class's direct child (for a field, the statement that holds it with its modifiers and semicolon).
   */
  @Nullable
  public static ASTNode createClassMemberFromText(@NotNull Project project, @NotNull String text, @Nullable Language language) {
    PsiFile file = parse(project, "class dummy {" + text + "}", language);
    com.intellij.lang.javascript.psi.ecmal4.JSClass<?> aClass =
      PsiTreeUtil.findChildOfType(file, com.intellij.lang.javascript.psi.ecmal4.JSClass.class);
    if (aClass == null) return null;
    for (PsiElement member : aClass.getMembers()) {
      while (member.getParent() != aClass) member = member.getParent();
      return member.getNode();
    }
    return null;
  }

  /** Puts the new statement in place of the old one; a statement that replaces a block is put in braces. */
  public static JSStatement replaceStatement(@NotNull JSStatement oldStatement, @NotNull JSStatement newStatement) {
    if (oldStatement instanceof JSBlockStatement && !(newStatement instanceof JSBlockStatement)) {
      newStatement = createStatementPsiFromTextWithContext("{" + newStatement.getText() + "}", oldStatement, JSBlockStatement.class);
    }
    PsiElement replaced = oldStatement.replace((PsiElement)newStatement);
    return replaced instanceof JSStatement ? (JSStatement)replaced : newStatement;
  }

  /** Puts the new expression in place of the old one. */
  public static JSExpression replaceExpression(@NotNull JSExpression oldExpression, @NotNull JSExpression newExpression) {
    PsiElement replaced = oldExpression.replace((PsiElement)newExpression);
    return replaced instanceof JSExpression ? (JSExpression)replaced : newExpression;
  }

  /** The expression parsed from the text in the language of the context, when it is of the class; null otherwise. */
  @Nullable
  public static <T extends PsiElement> T createExpressionPsiWithContext(@NotNull String text, @NotNull PsiElement context,
                                                                       @NotNull Class<T> aClass) {
    // Parsed in parentheses, so that an object literal or a function is read as an expression, not as a block or a declaration.
    com.intellij.lang.javascript.psi.JSParenthesizedExpression parenthesized =
      createStatementPsiFromTextWithContext("(" + text + ")", context, com.intellij.lang.javascript.psi.JSParenthesizedExpression.class);
    JSExpression expression = parenthesized == null ? null : parenthesized.getInnerExpression();
    return aClass.isInstance(expression) ? aClass.cast(expression) : null;
  }

  /** Puts the new element in place of the old one; returns the element now in the tree. */
  public static PsiElement replaceElement(@NotNull PsiElement oldElement, @NotNull PsiElement newElement) {
    return oldElement.replace(newElement);
  }

  /** Adds the element to the parent before the anchor (at the end without one); returns the added copy. */
  public static PsiElement doAddBefore(@NotNull PsiElement parent, @NotNull PsiElement element, @Nullable PsiElement anchor) {
    return anchor == null ? parent.add(element) : parent.addBefore(element, anchor);
  }

  /** Adds the range first..last to the parent before the anchor; returns the first and the last added element. */
  @NotNull
  public static com.intellij.openapi.util.Pair<PsiElement, PsiElement> doAddRangeBefore(@NotNull PsiElement parent, @NotNull PsiElement first,
                                                                                         @NotNull PsiElement last, @NotNull PsiElement anchor) {
    PsiElement firstAdded = parent.addRangeBefore(first, last, anchor);
    return com.intellij.openapi.util.Pair.create(firstAdded, anchor.getPrevSibling());
  }

  /** Adds the range first..last to the parent after the anchor; returns the first and the last added element. */
  @NotNull
  public static com.intellij.openapi.util.Pair<PsiElement, PsiElement> doAddRangeAfter(@NotNull PsiElement parent, @NotNull PsiElement first,
                                                                                        @NotNull PsiElement last, @NotNull PsiElement anchor) {
    PsiElement next = anchor.getNextSibling();
    PsiElement firstAdded = parent.addRangeAfter(first, last, anchor);
    return com.intellij.openapi.util.Pair.create(firstAdded, next != null ? next.getPrevSibling() : parent.getLastChild());
  }

  /** Whether the element is a statement-level element or a comment. */
  public static boolean isSourceElementOrComment(@Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSSourceElement || element instanceof com.intellij.psi.PsiComment;
  }

  /** Removes the node from the parent with the comma that follows it, or else with the comma before it (and the white space between). */
  public static void removeRangeWithRemovalOfCommas(@NotNull ASTNode node, @NotNull ASTNode parent) {
    ASTNode next = node.getTreeNext();
    while (next != null && next.getElementType() == JSTokenTypes.WHITE_SPACE) next = next.getTreeNext();
    if (next != null && next.getElementType() == JSTokenTypes.COMMA) {
      parent.removeRange(node, next.getTreeNext());
      return;
    }
    ASTNode prev = node.getTreePrev();
    while (prev != null && prev.getElementType() == JSTokenTypes.WHITE_SPACE) prev = prev.getTreePrev();
    parent.removeRange(prev != null && prev.getElementType() == JSTokenTypes.COMMA ? prev : node, node.getTreeNext());
  }
}
