/*
 * Builds drop statements for Redshift by choosing a producer for each element's type, falling back
 * to the Postgres producers for any type not matched here. The companion's canDrop widens the
 * Postgres set of droppable kinds, and the Redshift scripting service calls it for complete-drop
 * scripts.
 */
package com.intellij.database.scripting.redshift

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.redshift.RedshiftExternalTable
import com.intellij.database.model.redshift.RedshiftExternalTableColumn
import com.intellij.database.model.redshift.RedshiftUser
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.postgres.PostgresBaseDropGenerator

class RedshiftDropGenerator(context: ScriptingContext, task: ScriptingTask) : PostgresBaseDropGenerator(context, task) {
  companion object {
    /**
     * These kinds pass canDrop whatever the context holds, even where the Postgres check alone
     * would reject them.
     */
    private val SUPPORTED = setOf(ObjectKind.USER, ObjectKind.FOREIGN_TABLE, ObjectKind.EXTERNAL_SCHEMA)
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>) = PostgresBaseDropGenerator.canDrop(kind, context) || kind in SUPPORTED
  }

  /**
   * External table columns get DropUnknown instead of a real drop statement; only users and
   * external tables get Redshift-specific producers.
   */
  override fun createDropProducer(element: BasicElement): BaseDropGenerator.DropProducer<*> = when (element) {
    is RedshiftExternalTableColumn -> DropUnknown(element)
    is RedshiftUser -> RedshiftDropUser(element)
    is RedshiftExternalTable -> RedshiftDropExternalTable(element)
    else -> super.createDropProducer(element)
  }

  private inner class RedshiftDropUser(element: RedshiftUser) : DropProducer<RedshiftUser>(element) {
    override fun produce() = coding {
      // Hands this coding scope to redshiftDropUserProduce to write the statement.
      redshiftDropUserProduce(this)
    }
  }

  private inner class RedshiftDropExternalTable(element: RedshiftExternalTable) : DropProducer<RedshiftExternalTable>(element) {
    override fun produce() = coding {
      // A null schema name becomes the literal ???, so a table named t with no schema yields the
      // qualified name ???.t.
      builder.phrase("drop table", ifExists(), "${element.schemaName?.scr ?: "???"}.${element.name.scr}")
    }
  }
}
