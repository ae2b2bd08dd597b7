package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.database.view.SelectInDatabaseView;
import com.intellij.ide.FileEditorSelectInContext;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Select in Database" for Rails files, through the extension the descriptor registers. */
class Rails009SelectInDatabaseViewTest {
  @Test
  void fileThatIsNeitherModelNorSchemaSelectsNothing() {
    SelectInDatabaseView.Extension provider = SelectInDatabaseView.Extension.EP_NAME.getExtensionList().stream()
      .filter(RailsSelectInDatabaseViewProvider.class::isInstance).findFirst().orElse(null);
    assertTrue(provider instanceof RailsSelectInDatabaseViewProvider);
    var context = new FileEditorSelectInContext(ProjectManager.getInstance().getDefaultProject(), new LightVirtualFile("README.md"));
    assertNull(provider.findTarget(context, false));
  }
}
