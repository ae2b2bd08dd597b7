@file:JvmName("Db2AlterActions")

package com.intellij.database.scripting.db2

// The statements Db2AlterGenerator's producers write; each writes into the statement being coded.

/** A type or nullability change leaves the table waiting for a reorganization. */
internal fun Db2AlterGenerator.reorgAction(producer: Db2AlterGenerator.Db2AlterTableColumn) {
  builder.phrase("call sysproc.admin_cmd(" + getSqlString("reorg table " + currentScopeName(producer.element.table)) + ")")
}

internal fun Db2AlterGenerator.alterTypeAction(producer: Db2AlterGenerator.Db2AlterTableColumn) {
  alterColumn(producer.element, producer.toName())
  builder.phrase("set data type", producer.to.dataType.specification)
}

internal fun Db2AlterGenerator.alterNullableAction(producer: Db2AlterGenerator.Db2AlterTableColumn) {
  alterColumn(producer.element, producer.toName())
  builder.phrase(if (producer.to.isNotNull) "set not null" else "drop not null")
}

internal fun Db2AlterGenerator.alterDefaultAction(producer: Db2AlterGenerator.Db2AlterTableColumn) {
  alterColumn(producer.element, producer.toName())
  val defaultExpression = producer.to.defaultExpression
  if (defaultExpression == null) builder.phrase("drop default") else builder.phrase("set default", defaultExpression)
}

/** DB2 has no statement renaming a schema. */
internal fun Db2AlterGenerator.renameSchemaAction(producer: Db2AlterGenerator.Db2AlterSchema) {
  builder.appendErrorComment("DB2 doesn't support schema rename ${producer.element.name}")
}
