/*
 * Plugs a SqlUnusedSubqueryItemInspectionAnnotationVisitor into the base inspection's file walk.
 * Each checkFile call gets a fresh visitor bound to that call's result list, so problems never
 * carry over between files. Since it never returns null, every file in an SqlLanguageDialectEx
 * language is walked.
 */
package com.intellij.sql.inspections;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.sql.dialects.SqlLanguageDialectEx;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

/**
 * Unused subquery item: the dialect's file is walked by SqlUnusedSubqueryItemInspectionAnnotationVisitor.
 */
public class SqlUnusedSubqueryItemInspection extends SqlInspectionBase {
  @Override
  protected @NotNull SqlAnnotationVisitor createAnnotationVisitor(@NotNull SqlLanguageDialectEx dialect, @NotNull InspectionManager manager,
                                                                  @NotNull List<ProblemDescriptor> result, boolean onTheFly) {
    return new SqlUnusedSubqueryItemInspectionAnnotationVisitor(onTheFly, manager, dialect, Collections.emptyList(), manager, dialect, result);
  }
}
