/*
 * Finds what the Database view should select for a Rails source file open in the editor. A file
 * that defines an ActiveRecord model is mapped to its table, looked up by exact name in each
 * project data source in turn. If the file is the app's database schema file, the code takes the
 * element at the caret. It uses the enclosing `create_table` call and column call to find a column
 * or a table. In that schema case it falls back to the first data source when nothing matches. Any
 * other file yields no target.
 */
package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.util.DasUtil;
import com.intellij.database.view.SelectInDatabaseView;
import com.intellij.ide.FileEditorSelectInContext;
import com.intellij.ide.SelectInContext;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.codeInsight.callTypes.RailsActiveRecordAttributeCallType;
import org.jetbrains.plugins.ruby.rails.model.ActiveRecordModel;
import org.jetbrains.plugins.ruby.rails.model.RailsApp;
import org.jetbrains.plugins.ruby.ruby.interpret.RubyInterpretUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;

public final class RailsSelectInDatabaseViewProvider implements SelectInDatabaseView.Extension {
    @Override
    public @Nullable PsiElement findTarget(@NotNull SelectInContext context, boolean strict) {
        var project = context.getProject();
        var virtualFile = context.getVirtualFile();
        // Directories have no PSI file to read a model or schema from, so they are rejected before
        // the lookup.
        if (virtualFile.isDirectory()) return null;
        var psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        var model = ActiveRecordModel.fromFile(psiFile);
        if (model != null) return findTargetFromModel(project, model);
        // `doIfNotNull` keeps a null PSI file from reaching `RailsApp.fromPsiElement`, and leaves
        // `railsApp` null instead.
        var railsApp = ObjectUtils.doIfNotNull(psiFile, RailsApp::fromPsiElement);
        if (railsApp != null && virtualFile.equals(railsApp.getDBSchemaFile())) {
            // Only a file-editor context exposes a caret element; any other context passes null,
            // which sends `findTargetFromSchemaElement` straight to its first-data-source
            // fallback.
            return findTargetFromSchemaElement(project, ObjectUtils.doIfCast(context, FileEditorSelectInContext.class, it -> it.getElementAtCaret(false)));
        }
        return null;
    }

    /**
     * Returns the first data source's table whose name equals the model's table name exactly, or
     * null if no source has it; unlike the schema path there is no fallback.
     */
    private static @Nullable PsiElement findTargetFromModel(@NotNull Project project, @NotNull ActiveRecordModel model) {
        String tableName = model.getTableName();
        if (tableName == null) return null;
        for (DbDataSource dataSource : RailsDatabaseUtil.getDataSources(project)) {
            // Checked once per data source so a cancelled Select In action stops between sources
            // instead of scanning all of them.
            ProgressManager.checkCanceled();
            // `flatMap` over `Stream.ofNullable` skips a matching table that has no PSI element in
            // this data source, so a later same-named table can still be used.
            DbElement dbTable = DasUtil.getTables(dataSource).toStream()
                    .filter(it -> tableName.equals(it.getName()))
                    .flatMap(it -> Stream.ofNullable(dataSource.findElement(it)))
                    .findFirst().orElse(null);
            if (dbTable != null) {
                return dbTable;
            }
        }
        return null;
    }

    private static @Nullable PsiElement findTargetFromSchemaElement(@NotNull Project project, @Nullable PsiElement element) {
        if (element != null) {
            // `findFirstParent` tests the caret element itself first and then its ancestors, so
            // the nearest enclosing `create_table` call is used.
            RPossibleCall createTableCall = (RPossibleCall) PsiTreeUtil.findFirstParent(element, it -> RubyPsiUtil.isCallWithCommand(it, "create_table"));
            RPossibleCall columnCall = (RPossibleCall) PsiTreeUtil.findFirstParent(element, it -> RubyPsiUtil.isCallOfType(it, t -> t instanceof RailsActiveRecordAttributeCallType));
            // A missing call, a missing first argument, or an argument that does not evaluate to a
            // string or symbol all become the empty string. For example, the caret on `t.string
            // "title"` inside `create_table "posts"` gives table "posts" and column "title".
            String tableName = Optional.ofNullable(createTableCall).map(it -> ContainerUtil.getFirstItem(it.getArguments()))
                    .map(RubyInterpretUtil::evaluateStringOrSymbolElement).orElse("");
            String columnName = Optional.ofNullable(columnCall).map(it -> ContainerUtil.getFirstItem(it.getArguments()))
                    .map(RubyInterpretUtil::evaluateStringOrSymbolElement).orElse("");
            for (DbDataSource dataSource : RailsDatabaseUtil.getDataSources(project)) {
                ProgressManager.checkCanceled();
                var dbTable = DasUtil.getTables(dataSource).find(it -> tableName.equals(it.getName()));
                // `coalesce` picks the column when one matched and otherwise the table, so a caret
                // outside any column line still selects the table.
                var dbColumn = DasUtil.getColumns(dbTable).find(it -> columnName.equals(it.getName()));
                var dbElement = dataSource.findElement(ObjectUtils.coalesce(dbColumn, dbTable));
                if (dbElement != null) {
                    return dbElement;
                }
            }
        }
        // Nothing matched: fall back to the first data source
        return ContainerUtil.getFirstItem(RailsDatabaseUtil.getDataSources(project));
    }
}
