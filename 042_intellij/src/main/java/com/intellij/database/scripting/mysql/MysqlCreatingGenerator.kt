/*
 * Creates MySQL scripts as the base creating generator does, but adds auto_increment to column
 * specifications.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * MySQL's creating generator: a column's specification carries its auto_increment.
 */
class MysqlCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  override fun makeColumnSpecification(column: BasicLikeColumn): String {
    val spec = super.makeColumnSpecification(column)
    // Only a MysqlTableColumn with isAutoInc set gets the suffix, so a base specification S
    // becomes "S auto_increment". Every other column keeps S.
    return if (column is MysqlTableColumn && column.isAutoInc) "$spec auto_increment" else spec
  }
}
