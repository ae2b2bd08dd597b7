/*
 * Checks the Introduce Parameter refactoring for JSP tag files. JspIntroduceParameterProcessor
 * puts ${name} in place of the selection, or at the caret when nothing is selected. It then moves
 * the caret to the end of the last attribute directive, else of the last page directive, else to
 * 0. Other tests check when the registered action is shown and enabled, and run the processor on a
 * tag file on disk. The stubs share state through the test's own objects: TextDocument holds the
 * edited text, and the editor stub records each caret move into a list.
 */
package com.intellij.refactoring.lang.jsp.introduceParameter;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class JspIntroduceParameterTest {
  /**
   * An in-memory document: setText replaces the stored string, so the processor's edit can be read
   * back through getText.
   */
  private static final class TextDocument implements Document {
    private String myText;

    TextDocument(String text) {
      myText = text;
    }

    @Override public @NotNull String getText() { return myText; }
    @Override public void setText(@NotNull CharSequence text) { myText = text.toString(); }
  }

  /**
   * A selection exists only when start and end differ. The caret always reports offset 4, and each
   * moveToOffset is appended to caretMoves so a test can check where the processor sent it.
   */
  private static Editor editor(Document document, int selectionStart, int selectionEnd, List<Integer> caretMoves) {
    return new Editor() {
      @Override public @NotNull Document getDocument() { return document; }
      @Override public @NotNull SelectionModel getSelectionModel() {
        return new SelectionModel() {
          @Override public boolean hasSelection() { return selectionStart != selectionEnd; }
          @Override public int getSelectionStart() { return selectionStart; }
          @Override public int getSelectionEnd() { return selectionEnd; }
        };
      }
      @Override public @NotNull CaretModel getCaretModel() {
        return new CaretModel() {
          @Override public int getOffset() { return 4; }
          @Override public void moveToOffset(int offset) { caretMoves.add(offset); }
        };
      }
    };
  }

  /**
   * A directive stub with only a range from 0 to endOffset, so the end offset is the only thing a
   * test sets.
   */
  private static XmlTag directive(int endOffset) {
    return new XmlTag() {
      @Override public TextRange getTextRange() { return new TextRange(0, endOffset); }
    };
  }

  /**
   * Returns the given attribute and page directives by kind, and none of any other kind, in the
   * default project.
   */
  private static JspFile tagFile(XmlTag[] attributes, XmlTag[] pages) {
    return new JspFile() {
      @Override public @NotNull Project getProject() { return ProjectManager.getInstance().getDefaultProject(); }
      @Override public XmlTag[] getDirectiveTagsInContext(JspDirectiveKind kind) {
        return kind == JspDirectiveKind.ATTRIBUTE ? attributes : kind == JspDirectiveKind.PAGE ? pages : XmlTag.EMPTY;
      }
    };
  }

  @Test
  void selectionBecomesAnElReferenceAndTheCaretGoesAfterTheLastAttributeDirective() {
    Document document = new TextDocument("<b>Hello, world</b>");
    List<Integer> caret = new ArrayList<>();
    JspFile file = tagFile(new XmlTag[]{directive(30), directive(52)}, new XmlTag[]{directive(12)});
    // In <b>Hello, world</b>, offsets 10..15 cover world, which the processor replaces with
    // ${who}.
    new JspIntroduceParameterProcessor(file, editor(document, 10, 15, caret), "who", "world").run();
    assertEquals("<b>Hello, ${who}</b>", document.getText());
    // Attribute directives end at 30 and 52, and the caret goes to 52, the last one. The page
    // directive ending at 12 is passed over while attribute directives exist.
    assertEquals(List.of(52), caret);
  }

  @Test
  void withoutSelectionTheReferenceGoesToTheCaretAndThePageDirectiveIsTheAnchor() {
    Document document = new TextDocument("<p>x</p> tail");
    List<Integer> caret = new ArrayList<>();
    // With no selection, ${p} goes in at the caret's offset 4, right after <p>x. The caret then
    // goes to 12, the end of the only page directive.
    new JspIntroduceParameterProcessor(tagFile(XmlTag.EMPTY, new XmlTag[]{directive(12)}), editor(document, 0, 0, caret), "p", "1").run();
    assertEquals("<p>x${p}</p> tail", document.getText());
    assertEquals(List.of(12), caret);

    List<Integer> none = new ArrayList<>();
    // With no directives of either kind, the caret is moved to 0.
    new JspIntroduceParameterProcessor(tagFile(XmlTag.EMPTY, XmlTag.EMPTY), editor(new TextDocument("abcdef"), 0, 0, none), "q", "2").run();
    assertEquals(List.of(0), none);
  }

  @Test
  void theRegisteredActionOffersTheRefactoringInTagFilesWithASelection() {
    AnAction action = ActionManager.getInstance().getAction("IntroduceJspParameter");
    JspFile tagFile = new JspFile() {
      @Override public String getName() { return "card.tag"; }
    };
    JspFile page = new JspFile() {
      @Override public String getName() { return "index.jsp"; }
    };
    Document document = new TextDocument("<b>Hello</b>");
    // The name card.tag marks this as a tag file; offsets 3..8 select Hello in <b>Hello</b>.
    AnActionEvent selected = event(tagFile, editor(document, 3, 8, new ArrayList<>()));
    action.update(selected);
    assertTrue(selected.getPresentation().isVisible());
    assertTrue(selected.getPresentation().isEnabled());
    // The name dialog is cancelled (headless): the file is left as it was.
    action.actionPerformed(selected);
    assertEquals("<b>Hello</b>", document.getText());

    // An empty selection (3..3) leaves the action disabled.
    AnActionEvent noSelection = event(tagFile, editor(document, 3, 3, new ArrayList<>()));
    action.update(noSelection);
    assertFalse(noSelection.getPresentation().isEnabled());
    // A .jsp page with the same selection hides the action.
    AnActionEvent onPage = event(page, editor(document, 3, 8, new ArrayList<>()));
    action.update(onPage);
    assertFalse(onPage.getPresentation().isVisible());
  }

  @Test
  void aTagFileOnDiskIsOfferedTheRefactoringAndItsSelectionBecomesTheParameter(@TempDir Path dir) throws Exception {
    // Creates WEB-INF/tags/card.tag in the temp project; offsets 10..15 again select world.
    Path tag = Files.writeString(Files.createDirectories(dir.resolve("WEB-INF/tags")).resolve("card.tag"), "<b>Hello, world</b>\n");
    Project project = ProjectManager.getInstance().openProject(dir);
    PsiFile file = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByIoFile(tag.toFile()));
    JspFile tagFile = assertInstanceOf(JspFile.class, file);
    Editor editor = editor(PsiDocumentManager.getInstance(project).getDocument(tagFile), 10, 15, new ArrayList<>());
    AnActionEvent selected = event(tagFile, editor);
    ActionManager.getInstance().getAction("IntroduceJspParameter").update(selected);
    assertTrue(selected.getPresentation().isEnabled());

    new JspIntroduceParameterProcessor(tagFile, editor, "who", "world").run();
    // Reading the file back shows the replacement reached the disk and kept the trailing newline.
    assertEquals("<b>Hello, ${who}</b>\n", Files.readString(tag));
  }

  private static AnActionEvent event(JspFile file, Editor editor) {
    Map<String, Object> data = new HashMap<>();
    data.put("psi.File", file);
    data.put("editor", editor);
    return new AnActionEvent(data);
  }
}
