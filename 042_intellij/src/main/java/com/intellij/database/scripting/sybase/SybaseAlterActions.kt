@file:JvmName("SybaseAlterActions")

package com.intellij.database.scripting.sybase

import com.intellij.database.scripting.BaseAlterGenerator

/**
 * A default is changed by dropping the one the column has and adding the one it gets: the drop
 * runs when the column had a default, the add when it gets one.
 */
internal fun alterGeneric(producer: BaseAlterGenerator.AlterTableColumn<*>, add: () -> Unit, drop: () -> Unit) {
  if (producer.element.defaultExpression != null) drop()
  if (producer.to.defaultExpression != null) add()
}
