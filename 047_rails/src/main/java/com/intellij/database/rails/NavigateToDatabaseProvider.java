/*
 * Offers database tables as related navigation targets for a Rails file. Each registered
 * RailsNavigateFromProvider extension resolves the file to a Rails model, and the model's
 * ActiveRecord table name is read. The project's data sources whose names start with "Rails " are
 * then searched for tables with that name. Each match becomes a GotoRelatedItem that opens the
 * table's backing file in a text editor.
 */
package com.intellij.database.rails;

import com.intellij.database.model.DasTable;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.DasUtil;
import com.intellij.navigation.GotoRelatedItem;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.rails.actions.navigation.RailsNavigateFromProvider;
import org.jetbrains.plugins.ruby.rails.model.ActiveRecordModel;
import org.jetbrains.plugins.ruby.rails.model.RailsModel;

public class NavigateToDatabaseProvider extends RailsNavigateFromProvider {
  @NotNull
  public Collection<GotoRelatedItem> dbTablesBy(@NotNull final PsiFile psiFile, @NotNull DataContext context) {
    // Results from every extension go into one set, so each provider contributes whatever tables
    // its model resolves to.
    Set<GotoRelatedItem> result = new HashSet<>();
    for (RailsNavigateFromProvider navigateFromProvider : Extensions.getExtensions(RailsNavigateFromProvider.EP_NAME)) {
      RailsModel model = navigateFromProvider.modelBy(psiFile);
      // A provider that finds no model yields a null ActiveRecord model, and addTablesFromModel
      // then adds nothing.
      ActiveRecordModel arModel = model != null ? ActiveRecordModel.fromFile(model.getPsiFile()) : null;
      addTablesFromModel(arModel, result);
    }

    return result;
  }

  private static void addTablesFromModel(ActiveRecordModel arModel, Set<GotoRelatedItem> result) {
    String tableName = arModel != null ? arModel.getTableName() : null;
    if (tableName != null) {
      final Project project = arModel.getModule().getProject();
      for (DbDataSource element : DbPsiFacade.getInstance(project).getDataSources()) {
        // Keeps only data sources named the way RailsDataSourceDetector names them, e.g. "Rails
        // blog: development".
        if (!element.getName().startsWith("Rails ")) continue;
        for (DasTable table : DasUtil.getTables(element)) {
          // The comparison ignores case, so a model table name "Users" matches a database table
          // "users".
          if (tableName.equalsIgnoreCase(table.getName())) {
            result.add(new GotoRelatedItem((DbElement)table) {
              @Override
              public void navigate() {
                // Opens the file behind the table element and does nothing if that file is missing
                // or no longer valid.
                VirtualFile virtualFile = ((DbElement)ObjectUtils.notNull(getElement())).getVirtualFile();
                if (virtualFile != null && virtualFile.isValid()) {
                  FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, virtualFile), true);
                }
              }
            });
          }
        }
      }
    }
  }
}
