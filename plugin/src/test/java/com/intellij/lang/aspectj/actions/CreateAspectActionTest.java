/*
 * Checks the New Aspect action as registered under its action ID. buildDialog is given a builder
 * that records the title and each kind offered with its template name. The second test checks the
 * action name for a chosen name and template, and that the action is not available in an empty
 * data context.
 */
package com.intellij.lang.aspectj.actions;

import com.intellij.ide.actions.CreateFileFromTemplateDialog;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiDirectory;
import org.junit.jupiter.api.Test;

import javax.swing.Icon;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** New > Aspect: an .aj aspect or an @Aspect Java class, offered only where the AspectJ runtime is. */
class CreateAspectActionTest {
  /**
   * Fetched by ID, so the cast also checks that the registered action is of this class.
   */
  private final CreateAspectAction action = (CreateAspectAction)ActionManager.getInstance().getAction("AspectJ.NewAspect");

  @Test
  void offersAnAjAspectAndAnAnnotatedJavaClass() {
    Map<String, String> kinds = new LinkedHashMap<>();
    // One-element array so the anonymous builder can store the title it receives.
    String[] title = new String[1];
    // Project and directory are null; the shown calls set only the title and the kinds.
    action.buildDialog(null, null, new CreateFileFromTemplateDialog.Builder() {
      @Override
      public CreateFileFromTemplateDialog.Builder setTitle(String t) {
        title[0] = t;
        return this;
      }

      @Override
      public CreateFileFromTemplateDialog.Builder addKind(String kind, Icon icon, String templateName) {
        kinds.put(kind, templateName);
        return this;
      }
    });
    assertEquals("New Aspect", title[0]);
    // Maps each offered kind to its template: "Aspect" to the .aj template and "@Aspect" to the
    // Java one.
    assertEquals(Map.of("Aspect", "Aspect.aj", "@Aspect", "@Aspect.java"), kinds);
  }

  @Test
  void namesTheAspectAndNeedsTheRuntime() {
    // A directory with no virtual file; the action name must not need one.
    PsiDirectory directory = new PsiDirectory() {
      @Override
      public com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
        return null;
      }
    };
    assertEquals("Creating aspect Tracing", action.getActionName(directory, "Tracing", "Aspect.aj"));
    // The empty context has no module, so no module can have the runtime.
    assertFalse(action.isAvailable(DataContext.EMPTY_CONTEXT), "no module with the AspectJ runtime");
  }
}
