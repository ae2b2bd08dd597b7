package com.intellij.refactoring.lang.jsp.extractTag;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ExtractJspTagTest {
  private static final ExtractTagHandler HANDLER = new ExtractTagHandler() {
    @Override protected boolean acceptFile(BaseJspFile file) { return true; }
    @Override public String getTagExtension() { return "tag"; }
    @Override public void addDeclaration(XmlTag rootTag, BaseJspFile jspFile, String existingPrefix, String tagdir) { }
    @Override public String getExistingPrefix(BaseJspFile jspFile, String tagdir) { return null; }
  };

  @Test
  void actionIsHiddenWhereNoHandlerAcceptsTheFile() {
    ExtractJspTagAction action = (ExtractJspTagAction)ActionManager.getInstance().getAction("ExtractJspTag");
    assertNotNull(action);
    BaseJspFile page = new BaseJspFile() { };
    // No handler is registered on the extract-tag extension point.
    assertNull(ExtractTagHandler.getHandler(page));
    Map<String, Object> data = new HashMap<>();
    data.put("psi.File", page);
    AnActionEvent withPage = new AnActionEvent(data);
    action.update(withPage);
    assertFalse(withPage.getPresentation().isVisible());
    AnActionEvent empty = new AnActionEvent(new HashMap<>());
    action.update(empty);
    assertFalse(empty.getPresentation().isVisible());
  }

  @Test
  void tagFilesBelongUnderWebInfTags() {
    assertNull(HANDLER.validateLocation("/proj/web/WEB-INF/tags"));
    assertNull(HANDLER.validateLocation("/proj/web/WEB-INF/tags/forms"));
    assertEquals("Tag files should be located under '/WEB-INF/tags' directory", HANDLER.validateLocation("/proj/web/tags"));
    assertNotNull(HANDLER.validateLocation("/proj/web/WEB-INF/tagsx"));
    VirtualFile webRoot = new VirtualFile() {
      @Override public @NotNull String getName() { return "web"; }
      @Override public @NotNull String getPath() { return "/proj/web"; }
    };
    assertEquals("/proj/web/WEB-INF/tags", HANDLER.guessLocation(webRoot));
    assertEquals("Extract JSP Tag", HANDLER.getActionName());
  }
}
