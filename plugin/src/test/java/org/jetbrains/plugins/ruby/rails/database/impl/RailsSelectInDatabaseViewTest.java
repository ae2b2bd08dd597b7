/*
 * Tests the Rails provider for the database tool's "Select in Database" action, which maps an
 * editor file to a data source. Both tests pull the provider out of the registered extension list
 * instead of constructing it, so they also check that it is registered. The first test expects a
 * file that is neither a model nor the schema to give no target. The second builds a hand-made
 * project whose services answer just enough for the schema-file path, and expects its single data
 * source back.
 */
package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.database.view.SelectInDatabaseView;
import com.intellij.ide.FileEditorSelectInContext;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Select in Database" for Rails files, through the extension the descriptor registers. */
class RailsSelectInDatabaseViewTest {
  @Test
  void fileThatIsNeitherModelNorSchemaSelectsNothing() {
    // The filter keeps only the Rails provider, and the result is null if it is not registered;
    // the instance check that follows fails in that case.
    SelectInDatabaseView.Extension provider = SelectInDatabaseView.Extension.EP_NAME.getExtensionList().stream()
      .filter(RailsSelectInDatabaseViewProvider.class::isInstance).findFirst().orElse(null);
    assertTrue(provider instanceof RailsSelectInDatabaseViewProvider);
    // The default project has no Rails app or data sources, so a plain README file gives the
    // provider nothing to match.
    var context = new FileEditorSelectInContext(ProjectManager.getInstance().getDefaultProject(), new LightVirtualFile("README.md"));
    assertNull(provider.findTarget(context, false));
  }

  @Test
  void theSchemaFileSelectsTheProjectsFirstDataSource() {
    SelectInDatabaseView.Extension provider = SelectInDatabaseView.Extension.EP_NAME.getExtensionList().stream()
      .filter(RailsSelectInDatabaseViewProvider.class::isInstance).findFirst().orElseThrow();
    LightVirtualFile schema = new LightVirtualFile("schema.rb");
    // Every method of this proxy returns null, because the data source is only compared by
    // identity and never asked anything.
    com.intellij.database.psi.DbDataSource dataSource = (com.intellij.database.psi.DbDataSource)java.lang.reflect.Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{com.intellij.database.psi.DbDataSource.class}, (proxy, method, args) -> null);
    // a project whose Rails app has that schema file and whose database tool holds one data source
    com.intellij.openapi.project.Project project = new com.intellij.openapi.project.Project() {
      // Only getProject is given a body here; the provider reaches the PSI file through the
      // PsiManager service below.
      final com.intellij.psi.PsiFile file = new com.intellij.psi.PsiFile() {
        @Override
        public @org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project getProject() {
          // Inside the anonymous PsiFile, "this" would be the file, so the enclosing fake project
          // is reached through this helper.
          return project();
        }
      };

      com.intellij.openapi.project.Project project() {
        return this;
      }

      // Each service the provider asks for gets a fake that answers one member; any other class
      // gets null.
      @Override
      public <T> T getService(@org.jetbrains.annotations.NotNull Class<T> serviceClass) {
        Object service = null;
        if (serviceClass == com.intellij.psi.PsiManager.class) {
          service = new com.intellij.psi.PsiManager(this) {
            @Override
            public com.intellij.psi.PsiFile findFile(@org.jetbrains.annotations.NotNull com.intellij.openapi.vfs.VirtualFile virtualFile) {
              return file;
            }
          };
        }
        if (serviceClass == org.jetbrains.plugins.ruby.rails.model.RailsApp.class) {
          service = new org.jetbrains.plugins.ruby.rails.model.RailsApp(this) {
            @Override
            public com.intellij.openapi.vfs.VirtualFile getDBSchemaFile() {
              // The schema file returned here is the same object passed in the select-in context,
              // so the provider sees the file as this app's schema.
              return schema;
            }
          };
        }
        if (serviceClass == com.intellij.database.psi.DbPsiFacade.class) {
          service = new com.intellij.database.psi.DbPsiFacade() {
            @Override
            public @org.jetbrains.annotations.NotNull java.util.List<com.intellij.database.psi.DbDataSource> getDataSources() {
              // A single data source, so "first" and "only" are the same, and assertSame can
              // detect which object is returned.
              return java.util.List.of(dataSource);
            }
          };
        }
        // Class.cast lets null through, so unknown service classes come back as null rather than
        // throwing.
        return serviceClass.cast(service);
      }
    };
    assertSame(dataSource, provider.findTarget(new FileEditorSelectInContext(project, schema), false));
  }
}
