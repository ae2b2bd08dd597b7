/*
 * Builds quick-fix actions that silence a linter error by writing a suppression comment, either
 * above the offending line or at the top of the enclosing JavaScript root: a file, or embedded
 * content that is not an embedded expression. Each action finds that root, looks for an existing
 * suppression comment through the subclass's parsing hooks, and then either replaces that comment
 * with text from the subclass's building hooks or inserts a new one. Subclasses supply the tool
 * name and the comment wording. This class chooses where the comment goes, its delimiter style and
 * its indentation.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.frameworks.react.JSXCommentProvider;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharArrayUtil;

import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities for adding comments to disable JavaScript linter rules.
 */
public abstract class JSLinterSuppressionUtil {

  protected JSLinterSuppressionUtil() {
  }

  /**
   * Walks up from element, itself included, to the nearest JSFile or embedded JS content that is
   * not an embedded expression. It returns null when there is none, and then neither action is
   * available.
   */
  @Nullable
  @Contract("null -> null")
  private static JSElement getRootJSElement(@Nullable PsiElement element) {
    return (JSElement)PsiTreeUtil.findFirstParent(element,
                                                  e -> e instanceof JSFile ||
                                                       e instanceof JSEmbeddedContent && !JSPsiImplUtils.isEmbeddedExpressionContent(e));
  }

  @NotNull
  protected abstract String getToolName();

  /**
   * Returns an empty list when the error has no rule code. Otherwise it returns four actions in
   * order: this rule for the line, this rule for the file, then all rules for the line and for the
   * file, where a null rule stands for all rules.
   */
  @NotNull
  public List<SuppressIntentionAction> getSuppressionsForError(@NotNull JSLinterError error) {
    List<SuppressIntentionAction> list = ContainerUtil.newArrayList();
    String rule = error.getCode();
    if (StringUtil.isEmpty(rule)) return list;

    list.add(new SuppressForLineIntentionAction(rule, error.getLine()));
    list.add(new SuppressForFileIntentionAction(rule));
    list.add(new SuppressForLineIntentionAction(null, error.getLine()));
    list.add(new SuppressForFileIntentionAction(null));
    return list;
  }

  /**
   * Returns the rules named by a file-level suppression comment. A null or empty result means the
   * comment is not one, so the search moves on.
   */
  @Nullable
  protected abstract String getRulesFromFileLevelComment(@NotNull PsiComment comment);

  /**
   * Same contract as the file-level hook, applied to comments found on the line above the error.
   */
  @Nullable
  protected abstract String getRulesFromLineSuppressionComment(@NotNull PsiComment comment);

  /**
   * Builds the comment body without delimiters from the rule (null for all rules) and the rules
   * already read from an existing comment, which is null when there is none.
   */
  @NotNull
  protected abstract String buildLineCommentText(@Nullable String rule, @Nullable String suppressingText);

  /**
   * Takes its arguments in the opposite order to buildLineCommentText: existing text first, rule
   * second.
   */
  @NotNull
  protected abstract String buildFileCommentText(@Nullable String suppressingText, @Nullable String rule);

  /**
   * Suppresses myRuleCode, or all rules when it is null, for the whole root element found from the
   * caret element.
   */
  private class SuppressForFileIntentionAction extends SuppressIntentionAction {

    @Nullable
    private final String myRuleCode;

    SuppressForFileIntentionAction(@Nullable String ruleCode) {
      myRuleCode = ruleCode;
    }

    @NotNull
    @Override
    public String getText() {
      return getSuppressForFileDescription(myRuleCode);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("javascript.linter.suppress.rules.for.file.family.name");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
      return getRootJSElement(element) != null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
      insertFileSuppressionComment(element, myRuleCode);
    }
  }

  /**
   * If one of the root's leading comments already suppresses rules, it is replaced by the rebuilt
   * comment; otherwise a new comment is prepended as the root's first child. For embedded content,
   * a newline whitespace node is also added at the new comment.
   */
  private void insertFileSuppressionComment(@NotNull PsiElement element, @Nullable String rule) {
    PsiElement rootElement = getRootJSElement(element);
    if (rootElement == null) return;

    Pair<PsiComment, String> existingCommentPair = findFileLevelComment(rootElement);
    String newContentText = "/* " + buildFileCommentText(existingCommentPair != null ? existingCommentPair.second: null, rule) + " */";
    PsiComment newComment = JSChangeUtil.createCommentFromText(newContentText, rootElement);
    if (existingCommentPair != null && existingCommentPair.first != null) {
      existingCommentPair.first.replace(newComment);
    }
    else {
      newComment = (PsiComment)rootElement.addBefore(newComment, rootElement.getFirstChild());
      if (rootElement instanceof JSEmbeddedContent) {
        JSChangeUtil.addWs(rootElement.getNode(), newComment.getNode(), "\n");
      }
    }
  }

  @Nullable
  private Pair<PsiComment, String> findFileLevelComment(@NotNull PsiElement rootElement) {
    return findFileLevelComment(rootElement, this::getRulesFromFileLevelComment);
  }

  /**
   * myLineNumber is used as a zero-based document line index: the comment is inserted at the start
   * of that line, and the line before it is checked for an existing comment.
   */
  private class SuppressForLineIntentionAction extends SuppressIntentionAction {

    @Nullable
    private final String myRuleCode;
    private final int myLineNumber;

    SuppressForLineIntentionAction(@Nullable String code, int lineNumber) {
      myRuleCode = code;
      myLineNumber = lineNumber;
    }

    @NotNull
    @Override
    public String getText() {
      return getSuppressForLineDescription(myRuleCode);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("javascript.linter.suppress.rules.for.line.family.name");
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
      return getRootJSElement(element) != null;
    }

    @Override
    public void invoke(@NotNull Project project,
                       @Nullable Editor editor,
                       @NotNull PsiElement element) throws IncorrectOperationException {
      // Line insertion edits document text by offset, so without a document nothing is done.
      Document document = PsiDocumentManager.getInstance(project).getDocument(element.getContainingFile());
      if (document == null) return;
      insertLineSuppressionComment(document, element, myLineNumber, myRuleCode);
    }
  }

  /**
   * Either rewrites a suppression comment found on the line before line, keeping its delimiter
   * style, or inserts a new comment line at the start of line. The text edit is committed to PSI
   * before the new line is reindented.
   */
  private void insertLineSuppressionComment(@NotNull Document document,
                                            @NotNull PsiElement element,
                                            int line,
                                            @Nullable String rule) {
    PsiElement rootElement = getRootJSElement(element);
    if (rootElement == null) return;

    PsiComment comment = null;
    String suppressingText = null;

    if (line > 0) { // check for existing suppression comment on previous line
      int startOffset = document.getLineStartOffset(line - 1);
      int endOffset = document.getLineEndOffset(line - 1);
      Pair<PsiComment, String> commentStringPair = findLineComment(element, startOffset, endOffset, this::getRulesFromLineSuppressionComment);

      if (commentStringPair != null) {
        comment = commentStringPair.first;
        suppressingText = commentStringPair.second;
      }
    }

    // Inside a JSX tag body a comment must sit in braces, so this flag selects a block comment and
    // the braces added further down.
    boolean jsTagContent = isJSXCommentContext(document, element, line);
    Pair<String, String> fixes = getCommentPrefixSuffix(comment, element, jsTagContent);

    String newContentText = buildLineCommentText(rule, suppressingText);
    // For example, outside JSX with LINE_COMMENT_ADD_SPACE on, a body "x" becomes "// x".
    newContentText = fixes.first + newContentText + fixes.second;

    if (comment != null) { // just replace existing comment
      comment.replace(JSChangeUtil.createCommentFromText(newContentText, element));
    }
    else {
      String newCommentText = newContentText;
      // An existing comment is replaced as a PSI element and any braces around it stay in the
      // document, so only a new comment gets braces here.
      if (jsTagContent) {
        newCommentText = "{" + newContentText + "}";
      }
      newCommentText += "\n";
      int offset = document.getLineStartOffset(line);

      // Copies the leading whitespace of the target line so the comment lines up with the code,
      // unless comments are set to start at the first column.
      if (!JSCodeStyleSettings.getCommonSettings(element).LINE_COMMENT_AT_FIRST_COLUMN) {
        String indent = getIndent(document, line);
        newCommentText = indent + newCommentText;
      }
      // Example: if line starts at offset 30 but the root starts at 40, the text is inserted at 40
      // as "\n" plus the trimmed comment; trim also drops the indent and the trailing newline.
      int wsStartOffset = rootElement.getNode().getStartOffset();
      if (wsStartOffset > offset) { // use offset just after beginning of rootElement (embedded content) if comment inside whitespace
        offset = wsStartOffset;
        newCommentText = "\n" + newCommentText.trim();
      }
      document.insertString(offset, newCommentText);

      Project project = element.getProject();
      PsiFile file = rootElement.getContainingFile();

      // The commit must come before adjustLineIndent, which works on PSI that has to match the
      // edited text.
      PsiDocumentManager.getInstance(project).commitDocument(document);
      CodeStyleManager.getInstance(project).adjustLineIndent(file, offset);
    }
  }

  /**
   * True only in the JSX dialect, for a line above 0 whose first element lies in a tag body.
   */
  private static boolean isJSXCommentContext(@NotNull Document document, @NotNull PsiElement element, int line) {
    return DialectDetector.isJSX(element) && line > 0 &&
           JSXCommentProvider.isTagBodyContext(element.getContainingFile().findElementAt(document.getLineStartOffset(line)));
  }

  @NotNull
  private static Pair<String, String> getCommentPrefixSuffix(@Nullable PsiComment comment,
                                                             @NotNull PsiElement context,
                                                             boolean jsTagCommentContext) {
    boolean isLine;
    if (comment != null) {
      isLine = JSTokenTypes.END_OF_LINE_COMMENT == comment.getNode().getElementType();
    }
    else {
      isLine = !jsTagCommentContext;
    }

    if (!isLine) {
      return Pair.create("/* ", " */");
    }
    else {
      CommonCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getCommonSettings(context);
      String spaceCharacter = codeStyleSettings.LINE_COMMENT_ADD_SPACE || codeStyleSettings.LINE_COMMENT_AT_FIRST_COLUMN ? " " : "";
      return Pair.create("//" + spaceCharacter, "");
    }
  }

  /**
   * Returns the run of spaces and tabs at the start of line, for example four spaces for "
   * foo();".
   */
  private static String getIndent(@NotNull Document document, int line) {
    CharSequence text = document.getCharsSequence();
    int offset = document.getLineStartOffset(line);
    int alignment = CharArrayUtil.shiftForward(text, offset, " \t");
    return text.subSequence(offset, alignment).toString();
  }

  /**
   * Only rootElement's containing file is used here. Starting at the leaf at startOffset and
   * stepping through the following leaves, it returns the first comment that overlaps the range
   * and has non-empty rules, or null if there is none.
   */
  @Nullable
  private static Pair<PsiComment, String> findLineComment(@NotNull PsiElement rootElement,
                                                          int startOffset,
                                                          int endOffset,
                                                          @NotNull Function<PsiComment, String> extractRuleFunction) {
    PsiElement element = rootElement.getContainingFile().getViewProvider().findElementAt(startOffset);
    while (element != null) {
      if (element.getTextRange().intersects(startOffset, endOffset) && element instanceof PsiComment) {
        String rules = extractRuleFunction.apply((PsiComment)element);
        if (StringUtil.isNotEmpty(rules)) return Pair.create((PsiComment)element, rules);
      }
      element = PsiTreeUtil.nextLeaf(element);
    }
    return null;
  }

  /**
   * Visits the root and then its descendants in depth-first order, and stops at the first node
   * that is not the root, a comment or whitespace, so only the root's leading comments are
   * considered. Returns the first of those with non-empty rules.
   */
  @Nullable
  private static Pair<PsiComment, String> findFileLevelComment(@NotNull PsiElement rootElement, Function<PsiComment, String> getRules) {
    Ref<Pair<PsiComment, String>> result = new Ref<>();
    PsiTreeUtil.processElements(rootElement, element1 -> {
      if (!(element1 == rootElement || element1 instanceof PsiComment || element1 instanceof PsiWhiteSpace)) return false;
      if (element1 instanceof PsiComment) {
        String rules = getRules.apply((PsiComment)element1);
        if (StringUtil.isNotEmpty(rules)) {
          result.set(Pair.create((PsiComment)element1, rules));
          return false;
        }
      }
      return true;
    });
    return result.get();
  }

  private String getSuppressForLineDescription(@Nullable String ruleCode) {
    String rule = getRuleDescription(ruleCode);
    return JSBundle.message("javascript.linter.suppress.rules.for.line.description", rule);
  }

  private String getSuppressForFileDescription(@Nullable String ruleCode) {
    String rule = getRuleDescription(ruleCode);
    return JSBundle.message("javascript.linter.suppress.rules.for.file.description", rule);
  }

  /**
   * For example, "semi" gives 'semi', while a null or empty code gives "all " + getToolName() + "
   * rules".
   */
  private String getRuleDescription(@Nullable String ruleCode) {
    return StringUtil.isEmpty(ruleCode) ? "all " + getToolName() + " rules" : String.format("'%s'", ruleCode);
  }
}
