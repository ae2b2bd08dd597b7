/*
 * Tests the JavaScript formatter three ways: through the registered formatting model builder,
 * through the registered post-format processor run on a file on disk, and by driving alignment and
 * spacing classes directly over syntax trees built by hand from Node and WhiteSpace. A hand-built
 * tree must go through root() before use, because nodes learn their start offsets only from place.
 * postFormatted changes the file's JavaScript code-style settings and resets the fields its
 * callers set in finally. The last test drives a TypeScript imports panel subclass whose
 * initializer sets its check boxes, then applies it to fresh settings.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.formatting.Alignment;
import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.JSSpacingStrategy;
import com.intellij.lang.javascript.formatter.blocks.alignment.JSVarStatementAlignmentFactory;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleImportsPanel;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.TokenType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.PostFormatProcessor;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** The JavaScript formatter as the descriptor registers it, and the code-style rules its blocks rest on. */
class EditingFormatterTest {
  private static PsiFile fileFromText(String name, String text) {
    // The file type comes from the registry by the name's extension, so 'mod.es6' gets whatever
    // type is registered for '.es6'.
    return PsiFileFactory.getInstance(ProjectManager.getInstance().getDefaultProject())
      .createFileFromText(name, FileTypeRegistry.getInstance().getFileTypeByFileName(name), text);
  }

  @Test
  void theRegisteredFormatterModelsAFileAndFormatsECMAScript6WithTheJavaScriptSettings() {
    FormattingModelBuilder builder =
      new LanguageExtension<FormattingModelBuilder>("com.intellij.lang.formatter").forLanguage(JavascriptLanguage.INSTANCE);
    assertInstanceOf(JavascriptFormattingModelBuilder.class, builder);
    PsiFile plain = fileFromText("main.js", "var a = 1;");
    CodeStyleSettings settings = new CodeStyleSettings();
    assertNotNull(builder.createModel(plain, settings));

    // ECMAScript 6 is formatted with the JavaScript settings
    assertSame(JavascriptLanguage.INSTANCE, JavascriptFormattingModelBuilder.getLanguageDialect(plain));
    assertSame(JavascriptLanguage.INSTANCE, JavascriptFormattingModelBuilder.getLanguageDialect(fileFromText("mod.es6", "export const a = 1;")));
    // getClass must equal JSCodeStyleSettings exactly, so a subclass would fail this check.
    assertSame(JSCodeStyleSettings.class, JavascriptFormattingModelBuilder.getCustomSettings(settings, JavascriptLanguage.INSTANCE).getClass());
  }

  /** Runs the registered post-format processor as the host does after formatting a file on disk, with the given rules enforced. */
  private static String postFormatted(Path dir, String text, Consumer<JSCodeStyleSettings> enforce) throws IOException {
    // Called from each post-format test, as this class has no BeforeAll step.
    JSFileTypesForTests.register();
    Path path = Files.writeString(dir.resolve("a.js"), text);
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The processor is picked by class from all registered post-format processors, so the test
    // goes through the descriptor's registration.
    PostFormatProcessor processor = registry.getExtensions("com.intellij.postFormatProcessor").stream().map(registry::getInstance)
      .filter(JSEnforceCodeStylePostProcessor.class::isInstance).map(PostFormatProcessor.class::cast).findFirst().orElseThrow();
    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(file);
    // enforce changes this file's JavaScript settings in place before the processor runs.
    enforce.accept(settings);
    try {
      processor.processText(file, file.getTextRange(), CodeStyle.getSettings(file));
    }
    finally {
      // Resets each field the callers' enforce blocks set, even when processing throws, so the
      // next test starts from these values.
      settings.FORCE_SEMICOLON_STYLE = false;
      settings.FORCE_QUOTE_STYlE = false;
      settings.USE_DOUBLE_QUOTES = true;
      settings.ENFORCE_TRAILING_COMMA = JSCodeStyleSettings.TrailingCommaOption.Keep;
    }
    // The result is read from the document, which holds the processor's edits.
    return PsiDocumentManager.getInstance(file.getProject()).getDocument(file).getText();
  }

  /** With semicolons enforced. */
  @Test
  void theRegisteredPostFormatProcessorAddsSemicolonsToStatementsButNotToTheHeaderOfAForLoop(@TempDir Path dir) throws IOException {
    // Semicolons go after s = 'b', after break and after continue l, while the two for headers,
    // whose parts are already separated by ';', are left as written.
    assertEquals("for (var i = 0; i < 3; i++) { s = 'b'; }\nl: for (;;) { if (k) break;\n  continue l; }\n",
                 postFormatted(dir, "for (var i = 0; i < 3; i++) { s = 'b' }\nl: for (;;) { if (k) break\n  continue l }\n",
                               settings -> settings.FORCE_SEMICOLON_STYLE = true));
  }

  /** Trailing commas go in before the semicolon after them; strings in a loop's condition get the quote style. */
  @Test
  void theRegisteredPostFormatProcessorEditsImportsAndLoopConditionsInPlace(@TempDir Path dir) throws IOException {
    // Four rules at once: a comma after b because the import list spans lines, a semicolon after
    // the import's last line, single quotes for "z" inside the loop condition, and the for header
    // left alone.
    assertEquals("import {a,\n  b,\n} from 'x';\nfor (; i < 'z';) { }\n",
                 postFormatted(dir, "import {a,\n  b\n} from 'x'\nfor (; i < \"z\";) { }\n", settings -> {
                   settings.FORCE_SEMICOLON_STYLE = true;
                   settings.FORCE_QUOTE_STYlE = true;
                   settings.USE_DOUBLE_QUOTES = false;
                   settings.ENFORCE_TRAILING_COMMA = JSCodeStyleSettings.TrailingCommaOption.WhenMultiline;
                 }));
  }

  @Test
  void varStatementsShareAlignmentsAcrossOneLineBreakOnlyWhenAssignmentsAreAligned() {
    // Three statements; the first two are separated by one line break, the third follows a blank
    // line.
    Node first = var("a"), second = var("bb"), afterBlankLine = var("c");
    // root places the whole tree from offset 0, giving each statement its real start.
    root(new Node(JSElementTypes.EMBEDDED_CONTENT, first, space("\n"), second, space("\n\n"), afterBlankLine));

    JSCodeStyleSettings jsSettings = new CodeStyleSettings().getCustomSettings(JSCodeStyleSettings.class);
    jsSettings.ALIGN_VAR_STATEMENTS = JSCodeStyleSettings.VarStatementAlignment.ALIGN_MULTIPLE_ASSIGNMENTS;
    // In this mode the first two statements share both alignments, and the blank line starts a new
    // group for the third.
    List<Alignment[]> assignments = alignAll(new JSVarStatementAlignmentFactory(jsSettings), first, second, afterBlankLine);
    // the keyword is never aligned; the variables and their '=' signs are
    assertNull(assignments.get(0)[0]);
    assertNotNull(assignments.get(0)[1]);
    assertNotNull(assignments.get(0)[2]);
    assertSame(assignments.get(0)[1], assignments.get(1)[1]);
    assertSame(assignments.get(0)[2], assignments.get(1)[2]);
    assertNotSame(assignments.get(1)[1], assignments.get(2)[1]);
    assertNotSame(assignments.get(1)[2], assignments.get(2)[2]);

    // aligning variables only starts afresh at each statement
    jsSettings.ALIGN_VAR_STATEMENTS = JSCodeStyleSettings.VarStatementAlignment.ALIGN_MULTIPLE_VARS;
    List<Alignment[]> vars = alignAll(new JSVarStatementAlignmentFactory(jsSettings), first, second, afterBlankLine);
    // The variable still gets an alignment, though not one shared with the next statement.
    assertNotNull(vars.get(0)[1]);
    assertNotSame(vars.get(0)[1], vars.get(1)[1]);

    jsSettings.ALIGN_VAR_STATEMENTS = JSCodeStyleSettings.DO_NOT_ALIGN;
    List<Alignment[]> none = alignAll(new JSVarStatementAlignmentFactory(jsSettings), first, second, afterBlankLine);
    // Every slot of every statement is null when alignment is off.
    assertTrue(none.stream().flatMap(Arrays::stream).allMatch(a -> a == null));
  }

  @Test
  void spacingIsComputedOnlyBetweenJavaScriptBlocks() {
    Node a = new Node(JSTokenTypes.IDENTIFIER, "a"), semicolon = new Node(JSTokenTypes.SEMICOLON, ";");
    Node statement = root(new Node(JSElementTypes.EXPRESSION_STATEMENT, a, semicolon));
    CodeStyleSettings settings = new CodeStyleSettings();
    JSBlock statementBlock = new JSBlock(statement, null, null, null, settings);
    // The sub-blocks are the identifier and the semicolon.
    List<Block> blocks = statementBlock.getSubBlocks();
    assertEquals(2, blocks.size());
    JSSpacingStrategy strategy = new JSSpacingStrategy(statement, settings, JavascriptLanguage.INSTANCE);
    assertNotNull(strategy.getSpacing(blocks.get(0), blocks.get(1)));
    // With no left block the strategy returns null.
    assertNull(strategy.getSpacing(null, blocks.get(1)));
  }

  @Test
  void typeScriptImportChoicesEqualToTheApplicationValueAreStoredAsGlobal() {
    CodeStyleSettings settings = new CodeStyleSettings();
    JSCodeStyleSettings tsSettings = settings.getCustomSettings(TypeScriptCodeStyleSettings.class);
    // The instance initializer runs after the panel's own constructor, so the check-box fields
    // exist by then.
    TypeScriptCodeStyleImportsPanel panel = new TypeScriptCodeStyleImportsPanel() {
      {
        // the application-wide values are off: prefer absolute paths, stop using Node.js resolution
        myUseAbsolutePathJBCheckBox.setSelected(true);
        myUseNodeModulesResolutionImports.setSelected(false);
      }
    };
    // Node.js resolution is on by default, the absolute path follows the application value (off)
    assertTrue(panel.isModified(settings));
    panel.apply(settings);
    // The selected absolute-path box differs from the application value and is stored as TRUE;
    // Node.js resolution turned off equals the application value and is stored as GLOBAL, not
    // FALSE.
    assertEquals(JSCodeStyleSettings.BooleanWithGlobalOption.TRUE, tsSettings.IMPORT_PREFER_ABSOLUTE_PATH);
    assertEquals(JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL, tsSettings.IMPORT_USE_NODE_RESOLUTION);
    // After apply the panel and the settings agree.
    assertFalse(panel.isModified(settings));
    tsSettings.IMPORT_PREFER_ABSOLUTE_PATH = JSCodeStyleSettings.BooleanWithGlobalOption.GLOBAL;
    // GLOBAL now means the application value, off, which no longer matches the selected box.
    assertTrue(panel.isModified(settings));
  }

  /** The alignments the factory gives the keyword, the variable and the variable's '=' of each statement, in order. */
  private static List<Alignment[]> alignAll(JSVarStatementAlignmentFactory factory, Node... statements) {
    List<Alignment[]> result = new ArrayList<>();
    for (Node statement : statements) {
      // Index 2 is the VARIABLE node (keyword at 0, space at 1); inside it index 2 is '='
      // (identifier at 0, space at 1).
      Node variable = statement.children.get(2);
      result.add(new Alignment[]{factory.getAlignment(statement.children.get(0)), factory.getAlignment(variable),
        factory.getAlignment(variable.children.get(2))});
    }
    return result;
  }

  /** var NAME = 1; */
  private static Node var(String name) {
    // The text is "var NAME = 1;", as an inner node joins its children's texts.
    return new Node(JSStubElementTypes.VAR_STATEMENT, new Node(JSTokenTypes.VAR_KEYWORD, "var"), space(" "),
                    new Node(JSStubElementTypes.VARIABLE, new Node(JSTokenTypes.IDENTIFIER, name), space(" "),
                             new Node(JSTokenTypes.EQ, "="), space(" "), new Node(JSTokenTypes.NUMERIC_LITERAL, "1")),
                    new Node(JSTokenTypes.SEMICOLON, ";"));
  }

  private static Node space(String text) {
    // White space gets its own class so that code testing for PsiWhiteSpace by type recognises it.
    return new WhiteSpace(text);
  }

  private static Node root(Node node) {
    // Offsets start at 0, and each child begins where the previous sibling's text ended.
    node.place(0);
    return node;
  }

  /** A node of a syntax tree built by hand: a leaf with its text, or an inner node over its children. */
  private static class Node implements ASTNode {
    final IElementType type;
    final String text;
    final List<Node> children;
    Node parent;
    /**
     * Zero until place runs.
     */
    int start;

    Node(IElementType type, String text) {
      this.type = type;
      this.text = text;
      this.children = List.of();
    }

    Node(IElementType type, Node... children) {
      this.type = type;
      this.children = List.of(children);
      StringBuilder text = new StringBuilder();
      for (Node child : children) {
        child.parent = this;
        // An inner node's text is its children's texts joined, fixed at construction; List.of
        // keeps the children from changing afterwards.
        text.append(child.text);
      }
      this.text = text.toString();
    }

    void place(int offset) {
      start = offset;
      for (Node child : children) {
        // For "var a = 1;" the VARIABLE starts at 4, after "var" (3 characters) and one space.
        child.place(offset);
        offset += child.text.length();
      }
    }

    @Override
    public @NotNull IElementType getElementType() {
      return type;
    }

    @Override
    public @NotNull String getText() {
      return text;
    }

    @Override
    public int getStartOffset() {
      return start;
    }

    @Override
    public int getTextLength() {
      return text.length();
    }

    @Override
    public @NotNull TextRange getTextRange() {
      return TextRange.from(start, text.length());
    }

    @Override
    public ASTNode getTreeParent() {
      return parent;
    }

    @Override
    public ASTNode getFirstChildNode() {
      return children.isEmpty() ? null : children.get(0);
    }

    @Override
    public ASTNode getLastChildNode() {
      return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    @Override
    public ASTNode getTreeNext() {
      // indexOf uses equals, which Node does not override, so it finds this exact node; a root and
      // a last child have no next sibling.
      int index = parent == null ? -1 : parent.children.indexOf(this);
      return index < 0 || index + 1 == parent.children.size() ? null : parent.children.get(index + 1);
    }

    @Override
    public ASTNode getTreePrev() {
      int index = parent == null ? -1 : parent.children.indexOf(this);
      // A root (index -1) and a first child (index 0) have no previous sibling.
      return index <= 0 ? null : parent.children.get(index - 1);
    }
  }

  /** A white-space leaf, which the host's nodes also are as PSI. */
  private static final class WhiteSpace extends Node implements PsiWhiteSpace {
    WhiteSpace(String text) {
      super(TokenType.WHITE_SPACE, text);
    }

    @Override
    public @NotNull String getText() {
      return text;
    }

    @Override
    public int getStartOffset() {
      return start;
    }

    @Override
    public int getTextLength() {
      return text.length();
    }

    @Override
    public @NotNull TextRange getTextRange() {
      return TextRange.from(start, text.length());
    }

    @Override
    public int getStartOffsetInParent() {
      // Relative to the parent's start: in "var a = 1;" the space after var starts at 3 in a
      // statement starting at 0, giving 3; a root gives 0.
      return parent == null ? 0 : start - parent.start;
    }
  }
}
