/*
 * Runs an SQL inspection over a whole file. checkFile requires the file's language to be an
 * SqlLanguageDialectEx and asks the subclass for an annotation visitor bound to a fresh result
 * list. It then hands every element the traverser yields to that visitor. The visitor adds
 * problems through addDescriptor, and checkFile returns the collected list as an array.
 */
package com.intellij.sql.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import com.intellij.sql.psi.SqlVisitor;
import com.intellij.sql.psi.impl.SqlImplUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the SQL inspections: the dialect's annotation visitor walks the whole file and collects problems.
 */
public abstract class SqlInspectionBase extends LocalInspectionTool {
  @Nullable
  protected abstract SqlAnnotationVisitor createAnnotationVisitor(@NotNull SqlLanguageDialectEx dialect, @NotNull InspectionManager manager,
                                                                  @NotNull List<ProblemDescriptor> result, boolean onTheFly);

  @Override
  public ProblemDescriptor @Nullable [] checkFile(@NotNull PsiFile file, @NotNull InspectionManager manager, boolean isOnTheFly) {
    Language language = file.getLanguage();
    // A file whose language is not an SqlLanguageDialectEx yields null, not an empty array, and
    // nothing in it is visited.
    if (!(language instanceof SqlLanguageDialectEx)) return null;
    List<ProblemDescriptor> result = new ArrayList<>();
    SqlAnnotationVisitor visitor = createAnnotationVisitor((SqlLanguageDialectEx)language, manager, result, isOnTheFly);
    // A subclass returns null to skip the file entirely; checkFile then returns null as well.
    if (visitor == null) return null;
    // The traverser drives the walk, and each element it yields receives the visitor in turn.
    for (PsiElement element : SqlImplUtil.sqlTraverser(file)) {
      element.accept(visitor);
    }
    // When no problem was found, List.toArray returns EMPTY_ARRAY itself, so no new array is
    // allocated.
    return result.toArray(ProblemDescriptor.EMPTY_ARRAY);
  }

  public static class SqlAnnotationVisitor extends SqlVisitor {
    protected final InspectionManager myManager;
    protected final SqlLanguageDialect myDialect;
    private final Collection<ProblemDescriptor> myResult;

    public SqlAnnotationVisitor(@NotNull InspectionManager manager, @NotNull SqlLanguageDialect dialect, @NotNull Collection<ProblemDescriptor> result) {
      myManager = manager;
      myDialect = dialect;
      myResult = result;
    }

    protected void addDescriptor(@Nullable ProblemDescriptor descriptor) {
      // Null descriptors are dropped, so subclasses can pass a factory result straight through.
      if (descriptor != null) myResult.add(descriptor);
    }
  }
}
