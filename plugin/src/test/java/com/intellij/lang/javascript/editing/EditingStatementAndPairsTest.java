/*
 * Opens JavaScript and TypeScript files written to a temporary directory in editors built here,
 * and runs the registered smart enter processor and typed handler on them. Each case marks the
 * caret with '|': open writes the text without it, sets the caret there, and gives the editor a
 * highlighter that lexes the current document. withCaret puts the mark back so the result compares
 * as one string. Editing calls run inside write commands, except the charTyped calls of the pair
 * test.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.SmartEnterProcessorWithFixers;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtilEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Complete Current Statement and pairs typed, through the registered processor and typed handler, in files on disk ('|' is the caret). */
class EditingStatementAndPairsTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    // Registers the file types once, before any file is written, so the files get their JavaScript
    // and TypeScript types.
    JSFileTypesForTests.register();
  }

  @Test
  void completeStatementFinishesTheStatementAtTheCaretAndBreaksTheLine(@TempDir Path dir) throws Exception {
    Project project = ProjectManager.getInstance().openProject(dir);
    // The processor is looked up through the smart enter extension point for JavaScript and cast,
    // so a missing or different registration fails here.
    SmartEnterProcessorWithFixers processor = (SmartEnterProcessorWithFixers)new LanguageExtension<>("com.intellij.lang.smartEnterProcessor")
      .forLanguage(JavascriptLanguage.INSTANCE);
    // Pairs of input and expected text. For example, "foo(1, 2|" gets its closing parenthesis and
    // semicolon, and the caret moves to a new line after them.
    String[][] cases = {{"foo(1, 2|", "foo(1, 2);\n|"}, {"function go(a|", "function go(a){\n|}"}, {"let x = 1;|", "let x = 1;\n|"},
      {"if (|", "if (){\n|}"}, {"switch (a) {\n  case 1|\n    foo();\n}", "switch (a) {\n  case 1:\n|\n    foo();\n}"}};
    List<String> got = new ArrayList<>();
    for (int i = 0; i < cases.length; i++) {
      // A separate file per case, named by its index, so each case gets its own document.
      Editor editor = open(project, dir.resolve(i + ".js"), cases[i][0]);
      // The processor edits the document, so it runs inside a write command.
      WriteCommandAction.runWriteCommandAction(project, () -> processor.process(project, editor, file(project, editor)));
      got.add(withCaret(editor));
    }
    // Compared as one list, so a failure shows every case's outcome at once.
    assertEquals(List.of(cases[0][1], cases[1][1], cases[2][1], cases[3][1], cases[4][1]), got);
  }

  @Test
  void aTemplateInterpolationAndTypeArgumentsGetTheirClosingHalf(@TempDir Path dir) throws Exception {
    Project project = ProjectManager.getInstance().openProject(dir);
    JavaScriptTypedHandlerBase handler = typedHandler();
    // '$' typed (the host has put it in) in a template literal
    Editor template = open(project, dir.resolve("a.js"), "let s = `Hi $|`;");
    // Only the after-typing call is made, since the '$' is already in the text.
    handler.charTyped('$', project, template, file(project, template));
    // '<' typed after a type name: the handler is asked before and after the host puts it in
    Editor generic = open(project, dir.resolve("b.ts"), "const m = new Map|");
    PsiFile file = file(project, generic);
    // For '<', the handler is asked before the host inserts the character, then the character is
    // inserted, then it is asked again.
    handler.beforeCharTyped('<', project, generic, file, file.getFileType());
    EditorModificationUtilEx.insertStringAtCaret(generic, "<");
    handler.charTyped('<', project, generic, file);
    assertEquals(List.of("let s = `Hi ${|}`;", "const m = new Map<|>"), List.of(withCaret(template), withCaret(generic)));
  }

  @Test
  void aBraceTypedAfterADollarInAQuotedStringMakesItATemplateWithAnInterpolation(@TempDir Path dir) throws Exception {
    Project project = ProjectManager.getInstance().openProject(dir);
    JavaScriptTypedHandlerBase handler = typedHandler();
    Editor editor = open(project, dir.resolve("a.js"), "let m = 'Hi $|';");
    // The brace is inserted first, as the host would do. The handler runs in a write command
    // because it rewrites the quotes to backticks and adds the closing brace.
    EditorModificationUtilEx.insertStringAtCaret(editor, "{");
    WriteCommandAction.runWriteCommandAction(project, () -> handler.charTyped('{', project, editor, file(project, editor)));
    assertEquals("let m = `Hi ${|}`;", withCaret(editor));
  }

  /** The JavaScript typed handler that the descriptor registers. */
  private static JavaScriptTypedHandlerBase typedHandler() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Takes the first typedHandler extension that is a JavaScriptTypedHandlerBase, and throws if
    // there is none.
    return registry.getExtensions("com.intellij.typedHandler").stream().map(registry::getInstance)
      .filter(JavaScriptTypedHandlerBase.class::isInstance).map(JavaScriptTypedHandlerBase.class::cast).findFirst().orElseThrow();
  }

  private static PsiFile file(Project project, Editor editor) {
    return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
  }

  private static String withCaret(Editor editor) {
    String text = editor.getDocument().getText();
    int caret = editor.getCaretModel().getOffset();
    // Puts '|' back at the caret offset so the result can be compared with the expected marked
    // text.
    return text.substring(0, caret) + "|" + text.substring(caret);
  }

  /** An editor of the file written with the text, with its caret, whose highlighter lexes the text as the file's language does. */
  private static Editor open(Project project, Path path, String textWithCaret) throws Exception {
    // The file on disk gets the text without the mark. The caret offset is the mark's index, which
    // is the same position in the stripped text because only the one '|' is removed.
    Files.writeString(path, textWithCaret.replace("|", ""));
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    // The language's highlighter supplies the lexer for the stub highlighter below.
    SyntaxHighlighterBase syntax = (SyntaxHighlighterBase)SyntaxHighlighterFactory.getSyntaxHighlighter(file.getLanguage(), project, file.getVirtualFile());
    // Kept in a one-element array because each getCaretModel call returns a new model, and they
    // must all share one position.
    int[] caret = {textWithCaret.indexOf('|')};
    record Token(IElementType type, int start, int end) { }
    return new Editor() {
      @Override public @NotNull Document getDocument() { return document; }
      @Override public Project getProject() { return project; }

      @Override
      public @NotNull CaretModel getCaretModel() {
        return new CaretModel() {
          @Override public int getOffset() { return caret[0]; }
          @Override public void moveToOffset(int offset) { caret[0] = offset; }
          // The caret moves by the column count; the line count and the flags do not change it.
          @Override public void moveCaretRelatively(int columns, int lines, boolean select, boolean block, boolean scroll) { caret[0] += columns; }
        };
      }

      @Override
      public @NotNull EditorHighlighter getHighlighter() {
        return new EditorHighlighter() {
          @Override
          public @NotNull HighlighterIterator createIterator(int start) {
            // Lexes the whole document each time an iterator is made, so tokens reflect edits made
            // since the editor was opened.
            List<Token> tokens = new ArrayList<>();
            Lexer lexer = syntax.getHighlightingLexer();
            for (lexer.start(document.getCharsSequence()); lexer.getTokenType() != null; lexer.advance()) {
              tokens.add(new Token(lexer.getTokenType(), lexer.getTokenStart(), lexer.getTokenEnd()));
            }
            // Starts at the first token that ends after start. With tokens [0,3), [3,4) and [4,7)
            // and start 3, one token ends at or before 3, so the iterator starts at [3,4).
            int[] at = {(int)tokens.stream().filter(t -> t.end() <= start).count()};
            return new HighlighterIterator() {
              @Override public IElementType getTokenType() { return tokens.get(at[0]).type(); }
              @Override public int getStart() { return tokens.get(at[0]).start(); }
              @Override public int getEnd() { return tokens.get(at[0]).end(); }
              @Override public void advance() { at[0]++; }
              @Override public void retreat() { at[0]--; }
              // Past either end counts as the end, so retreating from the first token also ends
              // the walk.
              @Override public boolean atEnd() { return at[0] < 0 || at[0] >= tokens.size(); }
            };
          }
        };
      }
    };
  }
}
