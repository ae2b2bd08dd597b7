/*
 * Flags SQL statements inside a routine that control flow can never reach. The routine's flow
 * graph is built and its unreachable instructions are collected, and only mark instructions add
 * their source PSI element. Nested unreachable elements are then collapsed to their outermost
 * unreachable ancestor, so each region gets a single "Unreachable code" problem.
 */
package com.intellij.sql.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.psi.PsiElement
import com.intellij.sql.dataFlow.buildFlowGraph
import com.intellij.sql.dataFlow.findUnreachableInstructions
import com.intellij.sql.dataFlow.instructions.SqlMarkInstruction
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.SqlCreateProcedureStatement
import com.intellij.sql.psi.SqlRoutineDefinition
import com.intellij.sql.psi.impl.SqlImplUtil

class SqlUnreachableCodeInspectionAnnotationVisitor internal constructor(private val onTheFly: Boolean,
                                                                         private val manager: InspectionManager,
                                                                         private val dialect: SqlLanguageDialectEx,
                                                                         private val result: List<Pair<String, ProblemHighlightType>?>,
                                                                         superManager: InspectionManager,
                                                                         superDialect: SqlLanguageDialect,
                                                                         problems: Collection<ProblemDescriptor>) : SqlInspectionBase.SqlAnnotationVisitor(superManager, superDialect, problems) {

  /**
   * Procedures take the same path as any routine definition.
   */
  override fun visitSqlCreateProcedureStatement(o: SqlCreateProcedureStatement) {
    visitSqlRoutineDefinition(o)
  }

  override fun visitSqlRoutineDefinition(o: SqlRoutineDefinition) {
    // Insertion order is kept so problems follow the order of the flow analysis, and duplicate
    // sources collapse into one.
    val unreachable = LinkedHashSet<PsiElement>()
    for (instruction in o.buildFlowGraph().findUnreachableInstructions()) {
      // Instructions that are not mark instructions, or that have no source, add nothing.
      val source = (instruction as? SqlMarkInstruction)?.source
      if (source != null) unreachable.add(source)
    }
  
    // report only the outermost unreachable element below the routine
    val roots = LinkedHashSet<PsiElement>()
    // Example: a statement and an expression inside it are both unreachable. The expression's
    // ancestor walk stops at the routine, and its outermost unreachable ancestor is the statement,
    // so both map to the statement and the set keeps it once. An element with no unreachable
    // ancestor maps to itself.
    for (element in unreachable) {
      roots.add(
        SqlImplUtil.sqlParents(element)
          .takeWhile { it != o }
          .findLast { unreachable.contains(it) } ?: element
      )
    }
    
    for (element in roots) {
      addDescriptor(myManager.createProblemDescriptor(element, "Unreachable code", true, ProblemHighlightType.LIKE_UNUSED_SYMBOL, onTheFly))
    }
  }
}
