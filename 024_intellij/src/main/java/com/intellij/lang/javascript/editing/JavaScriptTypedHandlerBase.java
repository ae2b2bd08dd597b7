/*
 * Reacts to keystrokes in JavaScript-dialect code, including JavaScript embedded in other files.
 * It opens completion or parameter-info popups, pairs generic angle brackets and braces,
 * re-indents lines, and turns strings into template literals. checkAutoPopup, beforeCharTyped and
 * charTyped each start with updateEditorAndFile and do nothing when it returns null.
 * beforeCharTyped stores in myJavaScriptLTTyped whether a typed '<' should get a matching '>', and
 * charTyped for the same keystroke consumes that flag, so the two calls must come in that order.
 * Quick checks read tokens from the editor highlighter; PSI lookups are preceded by a document
 * commit in several places.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.application.options.CodeStyle;
import com.intellij.application.options.editor.WebEditorOptions;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate;
import com.intellij.codeInsight.editorActions.TypedHandlerUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocElementType;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.editor.JSEditorOptions;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.inspections.JSStringConcatenationToES6TemplateInspection;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeValueImpl;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.html.HtmlFileImpl;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlToken;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.text.CharArrayUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptTypedHandlerBase extends TypedHandlerDelegate {
  /**
   * Set by beforeCharTyped for a '<' typed with generics support and bracket pairing on; read and
   * cleared by the following charTyped, so it is per-instance state spanning two calls.
   */
  private boolean myJavaScriptLTTyped;

  @NotNull
  @Override
  public Result checkAutoPopup(char charTyped, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    // The cheap character filter runs first, so characters outside the set never reach the lexer
    // check or a document commit.
    if (!charOfInterest(charTyped)) return Result.CONTINUE;
    // An override may return a different editor and file; the base version returns the same pair
    // or null, and null means no JavaScript context.
    EditorAndFile updated = updateEditorAndFile(project, editor, file);
    if (updated == null) {
      return Result.CONTINUE;
    }
    editor = updated.editor;
    file = updated.file;
    int offset = editor.getCaretModel().getOffset();
    // The lexer test runs before the commit below, so suppressed cases cost no PSI work.
    if (isNotApplicableByLexer(charTyped, editor, offset)) return Result.CONTINUE;

    // Only a file without a PSI context is committed here; a file with a context is searched as it
    // stands.
    if(file.getContext() == null) {
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
    }
    return checkAutoPopupByChar(charTyped, project, editor, file, offset);
  }

  @NotNull
  private static Result checkAutoPopupByChar(char charTyped, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, int offset) {
    AutoPopupController controller = AutoPopupController.getInstance(project);
    PsiElement element = file.findElementAt(offset);
    if (charTyped == '/') {
      if (element instanceof LeafPsiElement && ((LeafPsiElement)element).getElementType() == JSTokenTypes.STRING_LITERAL) {
        // Moves from the string token to its literal expression, which is the level
        // isImportOrRequireCall inspects.
        element = element.getParent();
        if (isImportOrRequireCall(element)) {
          controller.autoPopupMemberLookup(editor, null);
          return Result.STOP;
        }
      }
      return Result.CONTINUE;
    }
    else if (charTyped == ' ' || charTyped == ',') {
      if (element != null && element.getParent() instanceof JSArgumentList){
        controller.autoPopupParameterInfo(editor, null);
        return Result.STOP;
      }
      else if (charTyped == ','){
        return Result.STOP;
      }
    }
    else if (charTyped == '{') {
      if (element != null && element.getParent() instanceof JSXmlAttributeImpl) {
        controller.autoPopupParameterInfo(editor, null);
        return Result.STOP;
      }
      else {
        return Result.CONTINUE;
      }
    }


    // These filters apply only to characters that fell through the branches above, such as '.',
    // '#', '<' and a space outside argument lists.
    if (element != null) {
      // no popup inside comments, literals, conditional expressions or directly in a switch statement
      if ((PsiTreeUtil.getNonStrictParentOfType(element, PsiComment.class, JSLiteralExpression.class, JSConditionalExpression.class) != null)
          || (element.getParent() instanceof JSSwitchStatement)) {
        return Result.CONTINUE;
      }

      // On whitespace the previous leaf is tested instead, so an expression ending just before the
      // blanks still counts; prevLeaf returns null at the start of the file.
      if (element instanceof PsiWhiteSpace) {
        element = PsiTreeUtil.prevLeaf(element);
      }
      if (element == null || PsiTreeUtil.getNonStrictParentOfType(element, JSConditionalExpression.class) != null) {
        return Result.CONTINUE;
      }
    }

    // '<' triggers a lookup only right after a dot
    if (charTyped == '<') {
      // Example: for "a.<" the character before the caret is '.', so lookup opens; for "a <" it
      // returns CONTINUE.
      Document document = editor.getDocument();
      if (offset > 0 && offset <= document.getTextLength() &&
          document.getCharsSequence().charAt(offset - 1) != '.') {
        return Result.CONTINUE;
      }
    }

    controller.autoPopupMemberLookup(editor, null);
    return Result.STOP;
  }

  /**
   * True for a from clause, an import declaration, or an element whose parent is a dynamic import
   * call. Otherwise the element must be a literal whose grandparent is a require call, as in
   * require('./x'), where the literal sits in an argument list under the call.
   */
  private static boolean isImportOrRequireCall(final @Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    if (element instanceof ES6FromClause || element instanceof ES6ImportDeclaration || element.getParent() instanceof ES6ImportCall) {
      return true;
    }
    if (!(element instanceof JSLiteralExpression)) {
      return false;
    }
    PsiElement parent = element.getParent();
    if (parent == null) return false;
    parent = parent.getParent();
    return parent instanceof JSCallExpression && ((JSCallExpression)parent).isRequireCall();
  }

  /**
   * Returns true to suppress popups. A space is suppressed unless the text before it is "new", or
   * it follows ':' or ','; this check applies only when offset is above 3. After that, offset 0
   * suppresses, as does a previous token that is a comment, JSDoc, a string escape, or a string
   * literal. A string literal does not suppress for '/', so import paths still reach the PSI
   * check.
   */
  private static boolean isNotApplicableByLexer(final char charTyped, final Editor editor, final int offset) {
    if (charTyped == ' ') {
      Document document = editor.getDocument();
      CharSequence text = document.getCharsSequence();
      // Example: in "x = new " the three characters before the caret are n, e, w, so this branch
      // does not suppress and constructor completion can open.
      if (offset > 3 && offset <= document.getTextLength() &&
          (text.charAt(offset - 1) != 'w' || text.charAt(offset - 2) != 'e' || text.charAt(offset - 3) != 'n') &&
          text.charAt(offset - 1) != ':' &&
          text.charAt(offset - 1) != ',') {
        return true;
      }
    }
    if (offset == 0) return true;
    // offset is at least 1 here, so offset - 1 reads the token ending at the caret.
    final HighlighterIterator iterator = createHighlighterIterator(editor, offset - 1);
    final IElementType elementType = iterator.getTokenType();

    return JSTokenTypes.COMMENTS.contains(elementType) || elementType instanceof JSDocElementType ||
           StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(elementType) ||
           (JSTokenTypes.STRING_LITERALS.contains(elementType) && charTyped != '/');
  }


  private static boolean charOfInterest(char charTyped) {
    return charTyped == '<' || charTyped == ' ' || charTyped == ',' || charTyped == '.' ||
           charTyped == '/' || charTyped == '#' || charTyped == '{';
  }

  @Override
  @NotNull
  public Result beforeCharTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file, @NotNull FileType fileType) {
    EditorAndFile updated = updateEditorAndFile(project, editor, file);

    if (updated == null) {
      return Result.CONTINUE;
    }

    file = updated.file;
    editor = updated.editor;

    DialectOptionHolder dialectOptionHolder;

    // The conditions short-circuit in order, so dialectOptionHolder is assigned only once '<', a
    // non-HTML file and the pairing setting have all passed.
    myJavaScriptLTTyped = '<' == c && !(file instanceof HtmlFileImpl)&&
                          CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET &&
                          (dialectOptionHolder = DialectDetector.dialectOfElement(file)) != null &&
                          dialectOptionHolder.hasFeature(JSLanguageFeature.GENERICS) &&
                          shouldMatchGenericBraces(editor, false);

    // For '>', TypeScript-style generics are tried first, then JSDoc generics. STOP means
    // TypedHandlerUtil has handled the key and default insertion is skipped.
    if ('>' == c && !(file instanceof HtmlFileImpl) && (dialectOptionHolder = DialectDetector.dialectOfElement(file)) != null) {
      if (CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {
        if (dialectOptionHolder.hasFeature(JSLanguageFeature.GENERICS) &&
            TypedHandlerUtil.handleGenericGT(editor, JSTokenTypes.LT, JSTokenTypes.GT, Holder.INVALID_INSIDE_REFERENCE)) {
          return Result.STOP;
        }
        else if (isWithinJSDoc(editor, false) && TypedHandlerUtil
          .handleGenericGT(editor, JSDocTokenTypes.DOC_LT, JSDocTokenTypes.DOC_GT, Holder.INVALID_INSIDE_JSDOC_GENERIC)) {
          return Result.STOP;
        }
      }

      // For E4X, a '>' typed on whitespace right after a start-tag '<' inserts "</>" with the
      // caret left before it. DEFAULT then lets the typed '>' land there, giving "<></>".
      WebEditorOptions webEditorOptions = WebEditorOptions.getInstance();
      if (webEditorOptions != null && webEditorOptions.isAutomaticallyInsertClosingTag() &&
          dialectOptionHolder.hasFeature(JSLanguageFeature.E4X)) {
        final FileViewProvider provider = file.getViewProvider();
        int caretOffset = editor.getCaretModel().getOffset();
        // This guard requires the caret to be before the end of the document before the XML
        // element at the caret is looked up.
        if (caretOffset < editor.getDocument().getTextLength()) {
          final PsiElement currentElement = provider.findElementAt(caretOffset, XMLLanguage.class);
          if (currentElement instanceof PsiWhiteSpace) {
            final PsiElement prevElement = provider.findElementAt(caretOffset - 1, XMLLanguage.class);
            if (prevElement instanceof XmlToken) {
              final IElementType type = ((XmlToken)prevElement).getTokenType();
              if (type == XmlTokenType.XML_START_TAG_START) {
                EditorModificationUtilEx.insertStringAtCaret(editor, "</>", false, 0);
                return Result.DEFAULT;
              }
            }
          }
        }
      }
    }

    // A '.' can open member lookup here as well, but only when the element's parent is in a
    // JavaScript-kind language and the lexer test allows it.
    if (c == '.') {
      int offset = editor.getCaretModel().getOffset();
      PsiElement element = getElementAtOffset(file, offset);
      if(element != null && element.getParent().getLanguage().isKindOf(JavascriptLanguage.INSTANCE) &&
         !isNotApplicableByLexer(c, editor, offset))
      {
        AutoPopupController controller = AutoPopupController.getInstance(project);
        controller.autoPopupMemberLookup(editor, null);
      }
    }

    // STOP keeps a second ';' from being inserted when handleSemicolon has already stepped over an
    // existing one.
    if (c == ';' && handleSemicolon(editor)) {
      return Result.STOP;
    }

    // A '{' at an empty attribute value, or just before an XML right brace inside embedded
    // content, inserts "{}" with the caret after the first brace. STOP keeps the typed '{' from
    // being added a second time.
    if (c == '{' && CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {
      int offset = editor.getCaretModel().getOffset();
      PsiElement element = getElementAtOffset(file, offset);

      if (isAtEmptyAttributeValue(element)) {
        EditorModificationUtilEx.insertStringAtCaret(editor, "{}", false, 1);
        return Result.STOP;
      }
      // When the caret is on whitespace, the token after it decides the case.
      PsiElement next = element instanceof PsiWhiteSpace ? element.getNextSibling() : element;
      if (next instanceof LeafPsiElement) {
        LeafPsiElement leaf = (LeafPsiElement)next;

        if (leaf.getElementType() == JSTokenTypes.XML_RBRACE &&
            element.getParent() instanceof JSEmbeddedContent) {
          EditorModificationUtilEx.insertStringAtCaret(editor, "{}", false, 1);
          return Result.STOP;
        }
      }
    }
    return super.beforeCharTyped(c, project, editor, file, fileType);
  }

  /**
   * Matches an element that is neither a property-name token nor a right brace and whose previous
   * sibling is the '=' token. If that sibling is instead an attribute whose last child is a
   * zero-length value, the token before that value must be '='. Any other last child or a
   * non-empty value returns false.
   */
  private static boolean isAtEmptyAttributeValue(final @Nullable PsiElement element) {
    if (element == null) {
      return false;
    }
    final ASTNode node = element.getNode();
    IElementType elementType = node.getElementType();

    if (!JSKeywordSets.PROPERTY_NAMES.contains(elementType) &&
        !JSTokenTypes.RBRACES.contains(elementType)
    ) {
      PsiElement prevSibling = element.getPrevSibling();
      if (prevSibling instanceof JSXmlAttributeImpl) {
        JSXmlAttributeImpl attribute = (JSXmlAttributeImpl)prevSibling;
        if (!(attribute.getLastChild() instanceof JSXmlAttributeValueImpl)) return false;
        JSXmlAttributeValueImpl attributeValue = (JSXmlAttributeValueImpl)attribute.getLastChild();
        if (attributeValue.getTextLength() != 0) return false;
        prevSibling = attributeValue.getPrevSibling();
      }

      return prevSibling instanceof XmlToken && ((XmlToken)prevSibling).getTokenType() == JSTokenTypes.XML_ATTR_EQUAL;
    }
    return false;
  }

  /**
   * For typing, it is true after a class-like identifier or a dot, checked by TypedHandlerUtil.
   * Otherwise it is true when an identifier is directly followed by '(', so "foo(" becomes
   * "foo<>(" on '<'. For backspace the offset moves back one and the tokens must read identifier,
   * '<', '>', '(' exactly, as in "foo<>(".
   */
  public static boolean shouldMatchGenericBraces(final @NotNull Editor editor, boolean isBackspace) {
    int offset = editor.getCaretModel().getOffset();

    if (isBackspace) offset--;

    if (TypedHandlerUtil.isAfterClassLikeIdentifierOrDot(offset, editor, JSTokenTypes.DOT, JSTokenTypes.IDENTIFIER, false)) {
      return true;
    }

    HighlighterIterator iterator = editor.getHighlighter().createIterator(offset);
    if (iterator.atEnd()) return false;

    // Steps back to the preceding token, normally the identifier that ends at the caret; a token
    // starting at offset 0 has no predecessor, so no step is taken.
    if (offset != iterator.getEnd() && iterator.getStart() > 0) {
      iterator.retreat();
    }

    IElementType tokenType = iterator.getTokenType();
    if (tokenType != JSTokenTypes.IDENTIFIER) {
      return false;
    }
    iterator.advance();

    if (isBackspace) {
      if (iterator.atEnd() || iterator.getTokenType() != JSTokenTypes.LT) {
        return false;
      }
      iterator.advance();
      if (iterator.atEnd() || iterator.getTokenType() != JSTokenTypes.GT) {
        return false;
      }
      iterator.advance();
    }
    return !iterator.atEnd() && iterator.getTokenType() == JSTokenTypes.LPAR;
  }

  /**
   * True when the token at the caret, or the one before it for backspace, belongs to the JSDoc
   * token set.
   */
  public static boolean isWithinJSDoc(final @NotNull Editor editor, boolean isBackspace) {
    int caret = editor.getCaretModel().getOffset();

    if (isBackspace) caret--;

    HighlighterIterator iterator = editor.getHighlighter().createIterator(caret);
    if (iterator.atEnd()) return false;

    IElementType tokenType = iterator.getTokenType();
    return JSDocTokenTypes.ALL.contains(tokenType);
  }

  /**
   * If the next character is ';' and the lexer sees a real semicolon token rather than one inside
   * a string or comment, the caret steps over it. Example: typing ';' at "foo()|;" gives
   * "foo();|".
   */
  private static boolean handleSemicolon(Editor editor) {
    int offset = editor.getCaretModel().getOffset();
    CharSequence chars = editor.getDocument().getCharsSequence();

    if (offset >= chars.length()) return false;
    char c = chars.charAt(offset);

    if (c != ';') return false;
    final HighlighterIterator hi = editor.getHighlighter().createIterator(offset);
    if (!hi.atEnd() && hi.getTokenType() == JSTokenTypes.SEMICOLON) {
      EditorModificationUtil.moveCaretRelatively(editor, 1);
      return true;
    }

    return false;
  }

  /**
   * Token sets passed to TypedHandlerUtil as tokens that cannot appear inside a generic type
   * reference, in code and in JSDoc respectively.
   */
  public static final class Holder {
    public static final TokenSet INVALID_INSIDE_REFERENCE = TokenSet.create(
        JSTokenTypes.SEMICOLON, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE
    );

    public static final TokenSet INVALID_INSIDE_JSDOC_GENERIC = TokenSet.create(JSDocTokenTypes.DOC_COMMENT_END);
  }

  @Override
  @NotNull
  public Result charTyped(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    EditorAndFile updated = updateEditorAndFile(project, editor, file);
    if (updated == null) {
      return Result.CONTINUE;
    }

    file = updated.file;
    editor = updated.editor;

    // The flag is cleared before handling, so a later keystroke cannot reuse a stale value.
    if (myJavaScriptLTTyped) {
      myJavaScriptLTTyped = false;
      TypedHandlerUtil.handleAfterGenericLT(editor, JSTokenTypes.LT, JSTokenTypes.GT, Holder.INVALID_INSIDE_REFERENCE);
      return Result.STOP;
    }

    // The iterator is moved back one token to reach the '<' just inserted; only a JSDoc '<' is
    // paired here.
    if (c == '<' && CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET) {
      final HighlighterIterator iterator = editor.getHighlighter().createIterator(editor.getCaretModel().getOffset());
      iterator.retreat();

      if (!iterator.atEnd() && iterator.getTokenType() == JSDocTokenTypes.DOC_LT) {
        TypedHandlerUtil
          .handleAfterGenericLT(editor, JSDocTokenTypes.DOC_LT, JSDocTokenTypes.DOC_GT, Holder.INVALID_INSIDE_JSDOC_GENERIC);
        return Result.STOP;
      }
    }

    // Everything below applies only when the caret is in a JavaScript dialect.
    if (!isJSDialectAtCaret(editor, file)) return super.charTyped(c, project, editor, file);

    // These characters can end a token that starts a line, such as a continued declaration, a
    // chained ".call", or a case label, so that line is re-indented.
    if (c == ',' || c == ':' || (c == '.' && isIndentChainedCalls(file))) {
      int offset = editor.getCaretModel().getOffset();
      // A commit is needed so findElementAt sees the character just typed.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

      PsiElement element = file.findElementAt(offset - 1);
      PsiElement parent = element != null ? element.getParent() : null;
      if (parent != null) {
        int elementStart = -1;
        IElementType elementType = parent.getNode().getElementType();
        if (JSElementTypes.VAR_STATEMENTS.contains(elementType) ||
            elementType == JSElementTypes.REFERENCE_EXPRESSION
          ) {
          // elementStart is one before the element so that isAfterLineStart scans the blanks that
          // precede it; case clauses use the clause start instead of the token start.
          elementStart = element.getTextOffset() - 1;
        }
        else if (JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(elementType)) {
          elementStart = parent.getTextOffset() - 1;
        }
        if (elementStart >= 0 && isAfterLineStart(elementStart, editor.getDocument())) {
          CodeStyleManager.getInstance(project).adjustLineIndent(file, elementStart);
          return Result.STOP;
        }
      }
    }
    else if (c == '$' && JSEditorOptions.getInstance().START_STRING_INTERPOLATION_ON_TYPING) {
      int offset = editor.getCaretModel().getOffset();
      final HighlighterIterator iterator = createHighlighterIterator(editor, offset - 1);
      final IElementType elementType = iterator.getTokenType();
      if (elementType == JSTokenTypes.STRING_TEMPLATE_PART) {
        EditorModificationUtilEx.insertStringAtCaret(editor, "{}");
        editor.getCaretModel().moveCaretRelatively(-1, 0, false, false, true);
        TabOutScopesTracker.getInstance().registerEmptyScope(editor, offset + 1);
        return Result.STOP;
      }
    }
    else if (c == '{' && JSEditorOptions.getInstance().AUTOMATICALLY_REPLACE_WITH_TEMPLATE_STRING_ON_TYPING) {
      final int offset = editor.getCaretModel().getOffset();
      final HighlighterIterator iterator = createHighlighterIterator(editor, offset - 1);
      final IElementType elementType = iterator.getTokenType();
      CharSequence chars = editor.getDocument().getCharsSequence();
      // offset - 2 is used because offset - 1 holds the '{' just typed.
      boolean prevCharIsDollar = offset - 2 >= 0 && chars.charAt(offset - 2) == '$';

      boolean insideStringLiteral = elementType == JSTokenTypes.STRING_LITERAL ||
                                    elementType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL;

      if (prevCharIsDollar && insideStringLiteral) {
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        PsiElement psiElement = file.findElementAt(offset);
        JSLiteralExpression literalExpression = Objects.requireNonNull(
          PsiTreeUtil.getParentOfType(psiElement, JSLiteralExpression.class));
        SmartPsiElementPointer<JSLiteralExpression> pointer = SmartPointerManager.getInstance(project)
          .createSmartPsiElementPointer(literalExpression, file);
        JSStringConcatenationToES6TemplateInspection.ReplaceWithTemplateFix fix =
          new JSStringConcatenationToES6TemplateInspection.ReplaceWithTemplateFix(literalExpression);
        if (fix.isAvailable(project, file, literalExpression, literalExpression)) {
          // The marker keeps the caret position through the rewrite. The code expects the fix to
          // write the typed brace as an escaped "\{" just before the marker. That pair and the
          // marker are then deleted, leaving the '$', and a fresh "{}" is inserted with the caret
          // inside.
          final String marker = "###__WS_INTERPOLATION_CARET_MARKER###";
          final String quotedMarker = "\\{" + marker;
          EditorModificationUtilEx.insertStringAtCaret(editor, marker, false, 0);
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          // The literal is re-read through the smart pointer because the commit after inserting
          // the marker can invalidate the earlier PSI element.
          literalExpression = Objects.requireNonNull(pointer.getElement());
          fix.invoke(project, file, literalExpression, literalExpression);
          // Pending PSI changes must be flushed to the document before the document is edited
          // directly below.
          PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
          chars = editor.getDocument().getCharsSequence();
          final int sharp = StringUtil.indexOf(chars, quotedMarker);
          editor.getDocument().deleteString(sharp, sharp + quotedMarker.length());
          editor.getCaretModel().moveToOffset(sharp);
          EditorModificationUtilEx.insertStringAtCaret(editor, "{}", false, 1);
          PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
          return Result.STOP;
        }
      }
    }
    return super.charTyped(c, project, editor, file);
  }

  /**
   * Typing '$' over a selection that lies wholly within one template-string part wraps it as an
   * interpolation. Example: selecting name in `hi name` gives `hi ${name}`.
   */
  @NotNull
  @Override
  public Result beforeSelectionRemoved(char c, @NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    int selectionStart = editor.getSelectionModel().getSelectionStart();
    int selectionEnd = editor.getSelectionModel().getSelectionEnd();
    if (c == '$' &&
        JSEditorOptions.getInstance().START_STRING_INTERPOLATION_ON_TYPING &&
        editor.getSelectionModel().hasSelection() &&
        isJSDialectAtOffset(file, selectionEnd)
    ) {
      boolean caretBefore = editor.getCaretModel().getOffset() <= selectionStart;
      final HighlighterIterator iterator = createHighlighterIterator(editor, selectionStart);
      if (iterator.getTokenType() == JSTokenTypes.STRING_TEMPLATE_PART && iterator.getEnd() >= selectionEnd) {
        String insertion = "${" + editor.getSelectionModel().getSelectedText() + "}";
        EditorModificationUtilEx.insertStringAtCaret(editor, insertion);
        if (caretBefore) {
          // When the caret started at the selection start, it moves back by the inserted length so
          // it stays in front of the new text.
          editor.getCaretModel().moveCaretRelatively(-insertion.length(), 0, false, false, true);
        }
        return Result.STOP;
      }
    }
    return super.beforeSelectionRemoved(c, project, editor, file);
  }

  @NotNull
  private static HighlighterIterator createHighlighterIterator(@NotNull Editor editor, int offset) {
    final HighlighterIterator iterator = editor.getHighlighter().createIterator(offset);
    return iterator;
  }

  private static boolean isJSDialectAtCaret(@NotNull final Editor editor, @NotNull PsiFile file) {
    final int offset = editor.getCaretModel().getOffset();

    return isJSDialectAtOffset(file, offset);
  }

  /**
   * The language comes from the element at the offset, so embedded JavaScript in a non-JavaScript
   * file also counts.
   */
  private static boolean isJSDialectAtOffset(@NotNull PsiFile file, int offset) {
    final PsiElement element = getElementAtOffset(file, offset);
    if (element == null) return false;
    Language language = PsiUtilCore.findLanguageFromElement(element);
    return language instanceof JSLanguageDialect;
  }

  /**
   * At or past the end of the text, the element before the offset is used; an empty file at offset
   * 0 yields null. At the closing delimiter of an XML attribute value, the element just before it
   * is preferred, so a caret inside attr="|" resolves into the value.
   */
  @Nullable
  private static PsiElement getElementAtOffset(@NotNull PsiFile file, int offset) {
    final PsiElement element;
    if (offset < file.getTextLength()) {
      element = file.findElementAt(offset);
    }
    else if (offset > 0) {
      element = file.findElementAt(offset - 1);
    }
    else {
      element = null;
    }

    if (PsiUtilCore.getElementType(element) == XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER && offset > 0) {
      PsiElement prevElement = file.findElementAt(offset - 1);
      if (prevElement != null) return prevElement;
    }
    return element;
  }

  /**
   * Reads the per-file JavaScript code style setting that decides whether a typed '.' re-indents
   * chained calls.
   */
  private static boolean isIndentChainedCalls(final @NotNull PsiFile file) {
    JSCodeStyleSettings settings = CodeStyle.getCustomSettings(file, JSCodeStyleSettings.class);
    return settings.INDENT_CHAINED_CALLS;
  }

  private static boolean isAfterLineStart(final int elementStart, final @NotNull Document document) {
    // True only if the nearest non-blank character at or before elementStart is a newline, or if
    // only blanks precede it back to the document start.
    int nonSpaceOffset = CharArrayUtil.shiftBackward(document.getCharsSequence(), elementStart, " \t"); // skip spaces and tabs backwards
    // Example: for "\n    case" with elementStart on the last blank, the backward scan passes the
    // blanks and stops on '\n', so the result is true.
    return nonSpaceOffset < 0 || document.getCharsSequence().charAt(nonSpaceOffset) == '\n';
  }

  /**
   * Returns null when there is no editor, or when the file is neither a JSFile nor in a JavaScript
   * dialect at the caret. Callers treat null as no JavaScript context and return CONTINUE.
   */
  @Nullable
  protected EditorAndFile updateEditorAndFile(Project project, @Nullable Editor editor, @Nullable PsiFile file) {
    if (editor == null || !(file instanceof JSFile || (file != null && isJSDialectAtCaret(editor, file)))) {
      return null;
    }
    else {
      return new EditorAndFile(editor, file);
    }
  }

  /**
   * An immutable pair whose private fields are read directly by the enclosing class.
   */
  protected static class EditorAndFile {
    @NotNull
    private final Editor editor;
    @NotNull
    private final PsiFile file;

    public EditorAndFile(@NotNull Editor editor, @NotNull PsiFile file) {
      this.editor = editor;
      this.file = file;
    }
  }
}
