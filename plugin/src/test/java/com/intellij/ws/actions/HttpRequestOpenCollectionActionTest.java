/*
 * Runs the registered HttpRequestOpenCollectionAction in a fresh project and follows it through
 * its popup. The popup factory service is swapped for one that records each list popup. The
 * recorded popup must list the two collection files in order, and a click on the second row must
 * open that file in the editor. The opened file must then parse without error elements, and the
 * default factory is registered again afterwards.
 */
package com.intellij.ws.actions;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.popup.list.ListPopupClicks;
import com.intellij.ui.popup.list.ListPopupImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HttpRequestOpenCollectionActionTest {
  @Test
  void theRegisteredActionListsTheCollectionsRequestFilesAndOpensTheOneChosen(@TempDir Path dir) {
    Project project = ProjectManager.getInstance().openProject(dir);
    List<ListPopupImpl> popups = new ArrayList<>();
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Replaces the application-wide popup factory so that the action's list popup can be captured;
    // the popup is still built by the default code and is only recorded on the way out.
    registry.registerServiceInstance(ApplicationManager.getApplication(), JBPopupFactory.class, new JBPopupFactory() {
      @Override
      public ListPopup createListPopup(ListPopupStep<?> step) {
        ListPopupImpl popup = (ListPopupImpl)super.createListPopup(step);
        popups.add(popup);
        return popup;
      }
    });
    try {
      ActionManager.getInstance().getAction("HttpRequestOpenCollectionAction").actionPerformed(new AnActionEvent(Map.of("project", project)));
      // The first recorded popup belongs to the action, and its step values are the file names in
      // display order.
      assertEquals(List.of("get-requests.http", "post-requests.http"), popups.get(0).getStep().getValues());

      ListPopupClicks.click(popups.get(0), 1);
      VirtualFile[] selected = FileEditorManager.getInstance(project).getSelectedFiles();
      assertEquals("post-requests.http", selected[0].getName());
      // the shipped request (a POST with a JSON body) reads without errors
      assertNull(PsiTreeUtil.findChildOfType(PsiManager.getInstance(project).findFile(selected[0]), PsiErrorElement.class));
    }
    finally {
      // Registering a fresh default factory in finally keeps a failing assertion from leaving the
      // recording factory in place for later tests.
      registry.registerServiceInstance(ApplicationManager.getApplication(), JBPopupFactory.class, new JBPopupFactory());
    }
  }
}
