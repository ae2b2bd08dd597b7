/*
 * Checks the Extract JSP Tag refactoring in three ways. Stub JSP files test the registered action
 * and the handler lookup, and real pages in a temporary project are extracted end to end. A
 * minimal handler tests the location rules. extract opens the project on the temp directory, wraps
 * the file in an editor whose selection is recomputed from the current text, and asserts that the
 * registered action is enabled for that editor before it calls doCreateTag. The two disk tests
 * then read the page and the tag folder back to see the inserted taglib line and the written tag
 * file.
 */
package com.intellij.refactoring.lang.jsp.extractTag;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.jsp.JspFileImpl;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ExtractJspTagTest {
  /**
   * This handler accepts every file and adds no declaration. Only the behaviour it inherits
   * (validateLocation, guessLocation, getActionName) is exercised through it.
   */
  private static final ExtractTagHandler HANDLER = new ExtractTagHandler() {
    @Override protected boolean acceptFile(BaseJspFile file) { return true; }
    @Override public String getTagExtension() { return "tag"; }
    @Override public void addDeclaration(XmlTag rootTag, BaseJspFile jspFile, String existingPrefix, String tagdir) { }
    @Override public String getExistingPrefix(BaseJspFile jspFile, String tagdir) { return null; }
  };

  @Test
  void theRegisteredHandlerTakesJspPagesOnlyAndFindsTheTagDirectoryPrefix() {
    ExtractJspTagAction action = (ExtractJspTagAction)ActionManager.getInstance().getAction("ExtractJspTag");
    assertNotNull(action);
    // The taglib stub answers the prefix and tagdir attributes; any other name yields null from
    // Map.get.
    XmlTag taglib = new XmlTag() {
      @Override public String getAttributeValue(@NotNull String name) { return Map.of("prefix", "ui", "tagdir", "/WEB-INF/tags/ui").get(name); }
    };
    // The page reports the taglib directive only when asked for TAGLIB directives, and none of any
    // other kind.
    JspFile page = new JspFile() {
      @Override public XmlTag[] getDirectiveTagsInContext(JspDirectiveKind kind) { return kind == JspDirectiveKind.TAGLIB ? new XmlTag[]{taglib} : XmlTag.EMPTY; }
    };
    ExtractTagHandler handler = ExtractTagHandler.getHandler(page);
    assertInstanceOf(JspExtractTagHandler.class, handler);
    // The prefix is found only when the tagdir argument equals the directive's tagdir; another
    // folder yields null.
    assertEquals("ui", handler.getExistingPrefix(page, "/WEB-INF/tags/ui"));
    assertNull(handler.getExistingPrefix(page, "/WEB-INF/tags/forms"));
    AnActionEvent onPage = event(page);
    action.update(onPage);
    assertTrue(onPage.getPresentation().isVisible());
    // The event carries a file but no editor, so the action shows but stays disabled.
    assertFalse(onPage.getPresentation().isEnabled(), "nothing is selected");

    // A JSP document that is no JSP page (e.g. JSPX) is accepted by no handler.
    BaseJspFile document = new BaseJspFile() { };
    assertNull(ExtractTagHandler.getHandler(document));
    AnActionEvent onDocument = event(document);
    action.update(onDocument);
    assertFalse(onDocument.getPresentation().isVisible());
    // An event with no data at all hides the action.
    AnActionEvent empty = new AnActionEvent(new HashMap<>());
    action.update(empty);
    assertFalse(empty.getPresentation().isVisible());
  }

  @Test
  void aSelectionOfAPageOnDiskIsExtractedIntoATagFile(@TempDir Path dir) throws IOException {
    Path page = Files.writeString(dir.resolve("index.jsp"), "<html>\n<p>hello</p>\n</html>\n");
    Path tags = Files.createDirectories(dir.resolve("WEB-INF/tags"));
    extract(dir, page, tags);
    // The selected fragment becomes the tag file's whole content, with no trailing newline.
    assertEquals("<p>hello</p>", Files.readString(tags.resolve("hello.tag")));
    // The page had no taglib for this folder, so a taglib directive with prefix tags and tagdir
    // /WEB-INF/tags is put first. The selection is replaced by the empty element tags:hello.
    assertEquals("<%@ taglib prefix=\"tags\" tagdir=\"/WEB-INF/tags\" %>\n<html>\n<tags:hello/>\n</html>\n", Files.readString(page));
  }

  @Test
  void aPageThatDeclaresTheTagFolderGetsNoSecondTaglibLine(@TempDir Path dir) throws IOException {
    // The page already declares the parts folder, so extraction reuses prefix parts and leaves the
    // single taglib line in place.
    String taglib = "<%@ taglib prefix=\"parts\" tagdir=\"/WEB-INF/tags/parts\" %>\n";
    Path page = Files.writeString(dir.resolve("index.jsp"), taglib + "<html>\n<p>hello</p>\n</html>\n");
    Path tags = Files.createDirectories(dir.resolve("WEB-INF/tags/parts"));
    extract(dir, page, tags);
    assertEquals(taglib + "<html>\n<parts:hello/>\n</html>\n", Files.readString(page));
  }

  private static void extract(Path dir, Path page, Path tags) {
    Project project = ProjectManager.getInstance().openProject(dir);
    VirtualFile onDisk = LocalFileSystem.getInstance().findFileByIoFile(page.toFile());
    JspFile jsp = assertInstanceOf(JspFileImpl.class, PsiManager.getInstance(project).findFile(onDisk));
    // the user's selection, which moves with the text inserted before it
    Editor editor = new Editor() {
      @Override public @NotNull Document getDocument() { return PsiDocumentManager.getInstance(project).getDocument(jsp); }
      @Override public @NotNull SelectionModel getSelectionModel() {
        return new SelectionModel() {
          @Override public boolean hasSelection() { return true; }
          // Offsets are found by indexOf on each call, and the end adds 4, the length of </p>, so
          // the closing tag is included. For <html>\n<p>hello</p>, the start is 7 and </p> sits at
          // 15, giving an end of 19 and the 12-character <p>hello</p>.
          @Override public int getSelectionStart() { return getDocument().getText().indexOf("<p>"); }
          @Override public int getSelectionEnd() { return getDocument().getText().indexOf("</p>") + 4; }
          @Override public String getSelectedText() { return getDocument().getText().substring(getSelectionStart(), getSelectionEnd()); }
        };
      }
    };
    // The action finds the file under psi.File and the editor under editor.
    AnActionEvent withEditor = new AnActionEvent(new HashMap<>(Map.of("psi.File", jsp, "editor", editor)));
    ActionManager.getInstance().getAction("ExtractJspTag").update(withEditor);
    assertTrue(withEditor.getPresentation().isEnabled());

    // Writes the tag named hello into the tags folder found on disk.
    ExtractJspTagAction.doCreateTag(jsp, editor, "hello", LocalFileSystem.getInstance().findFileByIoFile(tags.toFile()));
  }

  /**
   * Builds an event holding only the file, with no editor.
   */
  private static AnActionEvent event(BaseJspFile file) {
    Map<String, Object> data = new HashMap<>();
    data.put("psi.File", file);
    return new AnActionEvent(data);
  }

  @Test
  void tagFilesBelongUnderWebInfTags() {
    // validateLocation returns null for /WEB-INF/tags and any folder below it, and a message
    // otherwise.
    assertNull(HANDLER.validateLocation("/proj/web/WEB-INF/tags"));
    assertNull(HANDLER.validateLocation("/proj/web/WEB-INF/tags/forms"));
    assertEquals("Tag files should be located under '/WEB-INF/tags' directory", HANDLER.validateLocation("/proj/web/tags"));
    // WEB-INF/tagsx is rejected, so sharing the leading text of /WEB-INF/tags is not enough.
    assertNotNull(HANDLER.validateLocation("/proj/web/WEB-INF/tagsx"));
    VirtualFile webRoot = new VirtualFile() {
      @Override public @NotNull String getName() { return "web"; }
      @Override public @NotNull String getPath() { return "/proj/web"; }
    };
    // guessLocation appends /WEB-INF/tags to the web root's path.
    assertEquals("/proj/web/WEB-INF/tags", HANDLER.guessLocation(webRoot));
    assertEquals("Extract JSP Tag", HANDLER.getActionName());
  }
}
