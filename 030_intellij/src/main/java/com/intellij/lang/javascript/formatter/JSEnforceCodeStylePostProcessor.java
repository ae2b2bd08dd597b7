/*
 * Rewrites JavaScript and TypeScript source after formatting so that string quotes, statement
 * semicolons and trailing commas match the JS code style settings, touching only elements that lie
 * wholly inside the formatted range. Both PostFormatProcessor entry points pass processTextRange
 * to PostFormatProcessorUtil. That method returns early when no enforcement option is on or no
 * document exists; otherwise it runs MyVisitor over the PSI inside one bulk document update. The
 * visitor edits the document text directly but reads offsets from the PSI, which stays unchanged
 * until the commit that follows the walk. It therefore keeps a running delta that shifts each
 * later offset and widens the returned range.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessorUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.DocumentUtil;

import org.jetbrains.annotations.NotNull;

public class JSEnforceCodeStylePostProcessor implements PostFormatProcessor {

  /**
   * Deleting a semicolon is refused when the next statement starts with one of these tokens,
   * because the two statements could then read as one: for example, "a;" followed by "(b)" would
   * become the call "a(b)".
   */
  private static TokenSet possiblyAmbiguousTokens = TokenSet.create(
    JSTokenTypes.LBRACKET,
    JSTokenTypes.LPAR,
    JSTokenTypes.PLUS,
    JSTokenTypes.MINUS,
    JSTokenTypes.DIV,
    JSTokenTypes.BACKQUOTE
  );


  @Override
  public PsiElement processElement(@NotNull PsiElement source, @NotNull CodeStyleSettings settings) {
    return PostFormatProcessorUtil.processElement(source, settings, JSEnforceCodeStylePostProcessor::processTextRange);
  }

  @NotNull
  @Override
  public TextRange processText(@NotNull PsiFile rootPsi, @NotNull TextRange range, @NotNull CodeStyleSettings settings) {
    return PostFormatProcessorUtil.processText(rootPsi, range, settings, JSEnforceCodeStylePostProcessor::processTextRange);
  }

  @NotNull
  private static TextRange processTextRange(@NotNull PsiElement rootPsi, @NotNull TextRange range) {
    // Any other dialect, or no dialect at all, gets the range back unchanged.
    JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(rootPsi);
    if (dialect != null && (dialect.getOptionHolder().isJavaScript() || dialect.getOptionHolder().isTypeScript)) {
      JSCodeStyleSettings languageSettings = JSCodeStyleSettings.getSettings(rootPsi);

      // When all three options leave the text alone, the walk and the document unblocking are
      // skipped entirely.
      if (!languageSettings.FORCE_QUOTE_STYlE &&
          !languageSettings.FORCE_SEMICOLON_STYLE &&
          languageSettings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.Keep) {
        return range;
      }

      final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(rootPsi.getProject());
      final Document document = psiDocumentManager.getDocument(rootPsi.getContainingFile());

      if (document == null) {
        return range;
      }

      final MyVisitor visitor = new MyVisitor(range, languageSettings, document);

      // Postponed PSI-driven changes must be flushed into the document and the document unblocked
      // before the visitor can write to it. The commit comes last so that the PSI keeps its
      // original offsets for the whole walk.
      DocumentUtil.executeInBulk(document, true, () -> {
        psiDocumentManager.doPostponedOperationsAndUnblockDocument(document);
        rootPsi.accept(visitor);
        psiDocumentManager.commitDocument(document);
      });

      // Only the end moves, by the net length change: range 10..50 with two semicolons inserted
      // (+2) and one comma removed (-1) comes back as 10..51.
      return new TextRange(range.getStartOffset(), range.getEndOffset() + visitor.delta);
    }
    return range;
  }

  /**
   * A rest element is recognised by a direct "..." child token. Trailing-comma insertion skips it,
   * since a rest element must end its list.
   */
  private static boolean isDestructuringRest(@NotNull JSElement element) {
    return element.getNode().getChildren(TokenSet.create(JSTokenTypes.DOT_DOT_DOT)).length > 0;
  }

  /**
   * Non-statements, and statements with no following sibling statement, may always lose their
   * semicolon. Otherwise the answer depends on the first leaf of the next statement: "[1,
   * 2].forEach(f)" starts with LBRACKET, so the semicolon is kept.
   */
  private static boolean isSafeToDeleteSemicolon(@NotNull final JSElement jsElement) {
    if (!(jsElement instanceof JSStatement)) {
      return true;
    }

    final JSStatement nextStatement = (JSStatement)PsiTreeUtil.getNextSiblingOfType(jsElement, JSStatement.class);

    if (nextStatement == null) {
      return true;
    }

    final PsiElement firstLeaf = PsiTreeUtil.getDeepestFirst(nextStatement);
    return !possiblyAmbiguousTokens.contains(firstLeaf.getNode().getElementType());
  }


  /**
   * Each override calls super first, so an element's children are handled before the element
   * itself, and all edits go to the document rather than the PSI, so the tree being walked never
   * changes underneath it.
   */
  private static class MyVisitor extends JSRecursiveElementVisitor {
    private TextRange originalRange;
    private JSCodeStyleSettings languageSettings;
    private Document document;

    /**
     * Net number of characters added to the document so far, negative after removals. It is read
     * after the walk to widen the returned range.
     */
    public int delta = 0;

    public MyVisitor(@NotNull TextRange originalRange, @NotNull JSCodeStyleSettings languageSettings, @NotNull Document document) {
      this.originalRange = originalRange;
      this.languageSettings = languageSettings;
      this.document = document;
    }

    /**
     * Runs for elements reached through the generic visit. applyQuoteStyle itself filters down to
     * string literal tokens inside the range.
     */
    @Override
    public void visitElement(PsiElement element) {
      super.visitElement(element);
      applyQuoteStyle(element);
    }

    @Override
    public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
      super.visitES6ImportDeclaration(importDeclaration);
      applyTrailingCommaStyle(importDeclaration.getImportSpecifiers());
      applySemicolonStyle(importDeclaration);
    }

    @Override
    public void visitES6ExportDeclaration(ES6ExportDeclaration exportDeclaration) {
      super.visitES6ExportDeclaration(exportDeclaration);
      applyTrailingCommaStyle(exportDeclaration.getExportSpecifiers());
      applySemicolonStyle(exportDeclaration);
    }

    @Override
    public void visitES6ExportDefaultAssignment(ES6ExportDefaultAssignment node) {
      super.visitES6ExportDefaultAssignment(node);
      applySemicolonStyle(node);
    }

    @Override
    public void visitJSStatement(JSStatement node) {
      super.visitJSStatement(node);
      PsiElement parent = node.getParent();
      // Members inside a TypeScript enum body are left without semicolon enforcement even when
      // their statement kind normally needs one.
      if (JSUtils.isStatementUsuallyRequiringSemicolon(node) && !(parent instanceof TypeScriptEnum)) {
        applySemicolonStyle(node);
      }
    }

    @Override
    public void visitJSForStatement(JSForStatement node) {
      // The header's var statement is not visited as a statement, so no semicolon rule is applied
      // inside "for (...;...;...)". Only its variables, the initialization, the condition, the
      // update and the body are walked.
      JSVarStatement varDeclaration = node.getVarDeclaration();
      if (varDeclaration != null) {
        for (JSVariable variable : varDeclaration.getVariables()) {
          this.visitElement(variable);
        }
      }
      JSExpression initialization = node.getInitialization();
      if (initialization != null) {
        this.visitElement(initialization);
      }

      JSExpression condition = node.getCondition();
      if (condition != null) {
        this.visitElement(condition);
      }

      JSExpression update = node.getUpdate();
      if (update != null) {
        this.visitElement(update);
      }

      JSStatement body = node.getBody();
      this.visitElement(body);
    }

    @Override
    public void visitJSForInStatement(JSForInStatement node) {
      JSExpression collectionExpression = node.getCollectionExpression();
      if (collectionExpression != null) {
        this.visitElement(collectionExpression);
      }
      this.visitElement(node.getBody());
    }

    @Override
    public void visitJSArrayLiteralExpression(JSArrayLiteralExpression node) {
      super.visitJSArrayLiteralExpression(node);
      applyTrailingCommaStyle(node.getExpressions());
    }

    @Override
    public void visitJSObjectLiteralExpression(JSObjectLiteralExpression node) {
      super.visitJSObjectLiteralExpression(node);
      applyTrailingCommaStyle(node.getProperties());
    }

    @Override
    public void visitJSParameterList(JSParameterList node) {
      super.visitJSParameterList(node);
      applyTrailingCommaStyle(node.getParameters());
    }

    @Override
    public void visitJSArgumentList(JSArgumentList node) {
      super.visitJSArgumentList(node);
      applyTrailingCommaStyle(node.getArguments());
    }

    @Override
    public void visitJSDestructuringObject(JSDestructuringObject destructuringObject) {
      super.visitJSDestructuringObject(destructuringObject);
      applyTrailingCommaStyle(destructuringObject.getProperties());
    }

    @Override
    public void visitJSDestructuringArray(JSDestructuringArray destructuringArray) {
      super.visitJSDestructuringArray(destructuringArray);
      applyTrailingCommaStyle(destructuringArray.getElements());
    }

    /**
     * An edit is made only when the option is on, the token lies wholly inside the range, it is a
     * string literal, and its quote kind differs from USE_DOUBLE_QUOTES. With USE_DOUBLE_QUOTES
     * true, a single-quoted literal is passed to changeQuotes.
     */
    private void applyQuoteStyle(@NotNull PsiElement element) {
      if (!languageSettings.FORCE_QUOTE_STYlE || !originalRange.contains(element.getTextRange())) {
        return;
      }

      final ASTNode node = element.getNode();

      if (!JSTokenTypes.STRING_LITERALS.contains(node.getElementType())) {
        return;
      }

      final String stringValue = node.getText();

      if (languageSettings.USE_DOUBLE_QUOTES == JSStringUtil.isDoubleQuotedString(stringValue)) {
        return;
      }

      final String result = JSStringUtil.changeQuotes(stringValue);

      // If changeQuotes hands back identical text, no document edit is made and delta stays
      // untouched.
      if (stringValue.equals(result)) {
        return;
      }

      replaceNode(node, result);
    }

    private void applySemicolonStyle(@NotNull final JSElement node) {
      // Statements whose deepest last leaf is a parse error are skipped, so an unfinished
      // statement never gets a semicolon appended.
      if (!languageSettings.FORCE_SEMICOLON_STYLE || !originalRange.contains(node.getTextRange()) || (PsiTreeUtil.getDeepestLast(node) instanceof PsiErrorElement)) {
        return;
      }

      // Only the node's direct last child is tested for being a SEMICOLON, not the deepest leaf.
      final ASTNode lastLeafElement = node.getLastChild().getNode();

      boolean hasSemicolon = lastLeafElement.getElementType() == JSTokenTypes.SEMICOLON;
      boolean needSemicolon = languageSettings.USE_SEMICOLON_AFTER_STATEMENT;

      if (hasSemicolon == needSemicolon) {
        return;
      }

      if (needSemicolon) {
        // The semicolon goes right after the last child: if "foo()" ends at offset 20, ";" is
        // inserted at 20 plus the current delta, and delta grows by 1.
        insertString(lastLeafElement.getStartOffset() + lastLeafElement.getTextLength(), ";");
      }
      else if (isSafeToDeleteSemicolon(node)) {
        // Only the semicolon token is removed; surrounding whitespace stays.
        replaceNode(lastLeafElement, "");
      }

    }

    /**
     * An empty list has no last element and returns at the null check below.
     */
    private void applyTrailingCommaStyle(@NotNull JSElement[] listChildren) {
      if (languageSettings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.Keep) {
        return;
      }

      JSElement lastListElement = ArrayUtil.getLastElement(listChildren);

      if (lastListElement == null || !originalRange.contains(lastListElement.getTextRange())) {
        return;
      }

      // The comma is looked for with findNextCodeElement, while the raw next sibling is what the
      // multiline test inspects.
      PsiElement possiblyComma = JSPsiImplUtils.findNextCodeElement(lastListElement);
      PsiElement nextElement = lastListElement.getNextSibling();

      boolean hasTrailingComma = possiblyComma != null && possiblyComma.getNode().getElementType() == JSTokenTypes.COMMA;

      // Remove deletes an existing comma in any layout. WhenMultiline keeps an existing comma even
      // on a single line, and Remove never adds one.
      if (hasTrailingComma && languageSettings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.Remove) {
        replaceNode(possiblyComma.getNode(), "");
      }
      else if (!hasTrailingComma) {
        // The comma is added only when the item's immediate sibling is whitespace containing a
        // line break. In "[\n a,\n b\n]" the comma goes right after b; in "[a, b]" nothing is
        // added; if a comment sits directly after b, nothing is added either.
        boolean needsComma = (languageSettings.ENFORCE_TRAILING_COMMA == JSCodeStyleSettings.TrailingCommaOption.WhenMultiline &&
                              nextElement instanceof PsiWhiteSpace &&
                              nextElement.getText().contains("\n")) &&
                             !isDestructuringRest(lastListElement);

        if (needsComma) {
          insertString(lastListElement.getTextRange().getEndOffset(), ",");
        }
      }

    }

    /**
     * Adding delta maps a pre-edit PSI offset into the current document text. This is right only
     * when every earlier edit lies before that offset.
     */
    private void insertString(int offset, String s) {
      document.insertString(offset + delta, s);
      delta += s.length();
    }

    /**
     * Start and end come from the unchanged PSI and are shifted by delta. Removing a ";" at 40..41
     * with an empty value lowers delta by 1.
     */
    private void replaceNode(ASTNode node, String newValue) {
      int startOffset = node.getStartOffset();
      int endOffset = startOffset + node.getTextLength();

      document.replaceString(startOffset + delta, endOffset + delta, newValue);

      delta += newValue.length() - (endOffset - startOffset);
    }

  }


}
