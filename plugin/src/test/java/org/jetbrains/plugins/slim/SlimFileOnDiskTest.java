/*
 * Checks a Slim view on disk from end to end: the file is written under blog/app/views/home in a
 * temporary folder before the project is opened on blog and the file is looked up. The test then
 * makes two checks on that file. First, the PSI manager must resolve it to Slim PSI whose tags
 * nest by indentation. Second, the highlighter from the platform factory must split the Ruby after
 * "=" into Ruby-layer tokens and leave no Ruby run as a single Slim-level token.
 */
package org.jetbrains.plugins.slim;

import com.intellij.embedding.TemplateMasqueradingLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.plugins.slim.psi.impl.SlimFileImpl;
import org.jetbrains.plugins.slim.psi.impl.SlimTagImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A Slim view on disk: parsed by the registered parser definition into the part's tags, its Ruby lexed by the Ruby layer of the highlighter the host's factory hands out. */
class SlimFileOnDiskTest {
  @Test
  void aViewParsesIntoSlimTagsAndItsHighlighterHandsTheRubyAfterEqualsToTheRubyLayer(@TempDir Path dir) throws Exception {
    // The two-space indent makes p a child of div, and the "=" right after p is the first "=" in
    // the text: d0 i1 v2 newline3 space4 space5 p6 "=7", so indexOf('=') gives 7.
    String text = "div\n  p= link_to 'Home', root_path\n";
    Path view = Files.writeString(Files.createDirectories(dir.resolve("blog/app/views/home")).resolve("index.html.slim"), text);
    Project project = ProjectManager.getInstance().openProject(dir.resolve("blog"));
    VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(view.toFile());

    PsiFile slim = PsiManager.getInstance(project).findFile(file);
    assertInstanceOf(SlimFileImpl.class, slim);
    // findChildrenOfType collects SlimTagImpl elements at any depth below the file, so p is found
    // even though it sits inside div.
    List<SlimTagImpl> tags = new ArrayList<>(PsiTreeUtil.findChildrenOfType(slim, SlimTagImpl.class));
    assertEquals(List.of("div", "p"), tags.stream().map(SlimTagImpl::getName).toList());
    // The p tag's direct parent must be the div tag itself, with no other node between them.
    assertSame(tags.get(0), tags.get(1).getParent(), "the indented tag is inside the one above it");

    // The highlighter is asked for through the factory with the file's type, project and file, as
    // the editor would ask for it, and not built directly.
    SyntaxHighlighter highlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(file.getFileType(), project, file);
    Lexer lexer = assertInstanceOf(RubySlimSyntaxHighlighter.class, highlighter).getHighlightingLexer();
    // Lexes the whole text from offset 0 in initial state 0.
    lexer.start(text, 0, text.length(), 0);
    List<IElementType> types = new ArrayList<>();
    // A null token type marks the end of the input, so the loop visits each token once.
    for (; lexer.getTokenType() != null; lexer.advance()) {
      types.add(lexer.getTokenType());
      // The token starting at offset 7, the "=", must be the masquerading lexer's MINUS_TYPE.
      if (lexer.getTokenStart() == text.indexOf('=')) assertSame(TemplateMasqueradingLexer.MINUS_TYPE, lexer.getTokenType());
    }
    assertTrue(types.contains(TemplateMasqueradingLexer.MINUS_TYPE), "the code marker comes from the Ruby layer");
    // If a Ruby run were left unlexed, it would show up here as one RUBY_IN_SLIM_CODE token.
    assertFalse(types.contains(RubyInSlimEmbeddedElementType.RUBY_IN_SLIM_CODE), "no Ruby run is left unlexed");
  }
}
