/*
 * Builds a database model from SQL text by parsing each text as an SQL file in the model's dialect
 * and running SqlModelBuilder over all the files. The result maps model elements to pointers at
 * their source PSI. The public entry runs the work synchronously on a pooled thread, inside a
 * source operation on the model and a read action, and returns the result through a Ref.
 */
package com.intellij.sql.database;

import com.intellij.database.model.DasModel;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.DbSqlUtil;
import com.intellij.database.util.DbUIUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlPsiFacade;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SqlModelBuilderUtils {
  public static Map<BasicElement, SmartPsiElementPointer<SqlElement>> fillModelOnPooledThread(@NotNull final Project project, final DasModel model, final boolean saveSources, final boolean useReadOnlyPsi, @NotNull final String... texts) {
    Ref<Map<BasicElement, SmartPsiElementPointer<SqlElement>>> res = Ref.create();
    // The model must be a BasicModModel or the cast throws, and the caller blocks until the pooled
    // task finishes.
    DbUIUtil.invokeOnPooledThreadSync(() -> DbImplUtil.performSrcOperation(model, null, false, () -> ReadAction.run(() -> res.set(fillModel(project, (BasicModModel)model, saveSources, useReadOnlyPsi, texts)))));
    return res.get();
  }

  private static Map<BasicElement, SmartPsiElementPointer<SqlElement>> fillModel(@NotNull final Project project, @NotNull BasicModModel model, boolean saveSources, boolean useReadOnlyPsi, @NotNull String... texts) {
    SqlLanguageDialect sqlDialect = DbSqlUtil.getSqlDialect(model.getDbms());
    // Read-only files come from SqlPsiFacade; otherwise ordinary PSI files are created, each named
    // a.sql.
    List<SqlFile> files = JBIterable.of(texts).map(text -> useReadOnlyPsi ? SqlPsiFacade.getInstance(project).createROFile(sqlDialect, text) :
                                                                           ((SqlFile)PsiFileFactory.getInstance(project).createFileFromText("a.sql", sqlDialect, text))).toList();
    if (!useReadOnlyPsi) {
      // Only the normal PSI path is checked: the first error element across all files aborts with
      // an AssertionError naming that file and the error.
      PsiErrorElement error = SyntaxTraverser.psiTraverser().withRoots(files).filter(PsiErrorElement.class).first();
      if (error != null) throw new AssertionError(error.getContainingFile().getName() + ": " + error.getErrorDescription());
    }
    SqlModelBuilder builder = new SqlModelBuilder(project, model, ContainerUtil.newHashMap());
    // begin, introspect and end run in this order, and the mapping is read only after end.
    builder.begin(saveSources);
    builder.introspect(files, 0, true, -1L);
    builder.end();
    return builder.getMapping();
  }
}
