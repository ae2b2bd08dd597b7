/*
 * Generates SQL Server creation scripts for model elements by extending the T-SQL scripting
 * service with a creating generator. That generator sends alias types, table types, triggers and
 * source-aware objects to dedicated routines and hands every other element to the base generator.
 * Each routine writes its statements through coding blocks onto the shared builder. Overrides
 * adjust identity clauses on columns, keywords for keys and indexes, and table and column
 * comments, which are emitted as MS_Description extended properties.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicColumn
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.mssql.MsAliasType
import com.intellij.database.model.mssql.MsDatabase
import com.intellij.database.model.mssql.MsIndex
import com.intellij.database.model.mssql.MsKey
import com.intellij.database.model.mssql.MsLikeTable
import com.intellij.database.model.mssql.MsModel
import com.intellij.database.model.mssql.MsSchema
import com.intellij.database.model.mssql.MsSourceAware
import com.intellij.database.model.mssql.MsTableType
import com.intellij.database.model.mssql.MsTrigger

import java.math.BigInteger

class MsScriptingService(model: MsModel, database: MsDatabase)
  : TsqlScriptingService<MsModel, MsDatabase, MsSchema>(model, database) {

  override fun createCreatingGenerator(task: ScriptingTask): AbstractScriptingService<MsModel, MsDatabase, MsSchema>.CodeGenerator =
    MsCreatingGenerator(task)

  object VERSION : PerObjectVersion()

  /**
   * The three listed type names share sizeAndScale1 as their default size and scale.
   */
  override val defaultPrimitiveSizes: Map<String, SizeAndScale> = mapOf(
    "BIT" to sizeAndScale1,
    "BOOLEAN" to sizeAndScale1,
    "CHAR" to sizeAndScale1
  )

  inner class MsCreatingGenerator(task: ScriptingTask) : CreatingGenerator(task) {
    // MsTrigger must be tested before MsSourceAware, because a trigger is also source-aware and
    // would otherwise skip the disable step in generateTrigger.
    override fun generateElement(element: BasicElement) {
      when (element) {
        is MsAliasType -> generateAliasType(element)
        is MsTableType -> generateTableType(element)
        is MsTrigger -> generateTrigger(element)
        is MsSourceAware -> generateSourceAware(element)
        else -> super.generateElement(element)
      }
    }

    private fun generateAliasType(aliasType: MsAliasType) {
      val name = currentScopeName(aliasType)
      val type = aliasType.dataType.specification
      // For example, a not-null alias over int yields "create type <name> from int not null".
      var statement = "create type $name from $type"
      if (aliasType.isNotNull) statement += " not null"
      coding { builder.append(statement) }
    }

    private fun generateTableType(tableType: MsTableType) {
      val name = currentScopeName(tableType)
      // Only the header is appended here, and the block runs in the IN_TABLE script context.
      coding(ScriptContext.IN_TABLE) {
        builder.append("create type $name as table")
      }
    }

    override fun getSingleColumnElements(column: BasicColumn): Iterable<BasicElement> =
      super.getSingleColumnElements(column)

    override fun makeColumnSpecification(column: BasicColumn): String? {
      var s = super.makeColumnSpecification(column)
      column.sequenceIdentity?.let {
        // A start and increment of 1 give the short form " identity". A start of 100 with
        // increment 5 gives " identity(100, 5)".
        val q = if (it.min == BigInteger.ONE && it.increment == BigInteger.ONE)
          " identity"
        else " identity(${it.min}, ${it.increment})"
        s += q
      }
      return s
    }

    override fun makeKeyWord(key: BasicKey): String {
      // Primary keys get "primary key" or "primary key nonclustered", and unique keys get "unique
      // clustered" or "unique", depending on whether the key is clustering.
      if (key !is MsKey) return super.makeKeyWord(key)
      return if (key.isPrimary)
        if (ModelFun.isClustering(key)) "primary key" else "primary key nonclustered"
      else
        if (ModelFun.isClustering(key)) "unique clustered" else "unique"
    }

    override fun makeIndexWord(index: BasicIndex): String {
      // The cast throws if the index is not an MsIndex.
      index as MsIndex
      if (index.isUnique) {
        val table = index.table
        val primaryKey = table?.primaryKey
        val underlyingIndexName = primaryKey?.underlyingIndexName
        // A unique index counts as primary when it backs the table's primary key. Such an index
        // states clustered and nonclustered explicitly, while other unique indexes state only clustered.
        val primary = underlyingIndexName == index.name
        if (primary) {
          if (index.isClustering) return "unique clustered index"
          return "unique nonclustered index"
        }
        if (index.isClustering) return "unique clustered index"
        return "unique index"
      } else {
        if (index.isClustering) return "clustered index"
        return "index"
      }
    }

    override fun generateTableComment(table: BasicLikeTable) {
      val name = quoteNameAsString(table.name)
      // Nothing is emitted when the table has no comment, or when it is neither a table nor a
      // view.
      val rawComment = table.comment ?: return
      val comment = quoteNameAsString(rawComment)
      val tableWord = when (table.kind) {
        ObjectKind.TABLE -> "TABLE"
        ObjectKind.VIEW -> "VIEW"
        else -> return
      }

      // The current schema is read into @sn at run time, so the property attaches to whatever
      // schema the script executes in. The N prefix turns each quoted literal into a Unicode
      // string.
      val s = """
                |declare @sn nvarchar(30)
                |set @sn = schema_name()
                |execute sp_addextendedproperty N'MS_Description', N$comment, N'SCHEMA', @sn, N'$tableWord', N$name
              """.trimMargin()
      coding { builder.append(s) }
    }

    override fun generateColumnComment(column: BasicColumn) {
      // If the table, either real name or the comment is missing, the method returns without
      // output.
      val table = column.table ?: return
      val tableName = quoteNameAsString(table.realName ?: return)
      val columnName = quoteNameAsString(column.realName ?: return)
      val comment = quoteNameAsString(column.comment ?: return)
      val tableWord = when (table.kind) {
        ObjectKind.TABLE -> "TABLE"
        ObjectKind.VIEW -> "VIEW"
        else -> return
      }
      val s = """
                |declare @sn nvarchar(30)
                |set @sn = schema_name()
                |execute sp_addextendedproperty N'MS_Description', N$comment, N'SCHEMA', @sn, N'$tableWord', N$tableName, N'COLUMN', N$columnName
              """.trimMargin()
      coding { builder.append(s) }
    }

    private fun generateTrigger(trigger: MsTrigger) {
      // The creation statement comes first, so that the disable statement that follows refers to
      // an existing trigger.
      if (trigger.isEncrypted)
        generateEncryptedTrigger(trigger)
      else
        generateSourceAware(trigger)
      if (trigger.isDisabled)
        generateDisableTrigger(trigger)
    }

    private fun generateEncryptedTrigger(trigger: MsTrigger) {
      coding {
        with (builder) {
          append("create trigger ${currentScopeName(trigger)}")
          indent {
            // The table's scoped name is used when it resolves; otherwise the raw tableName stands
            // in.
            append("on ${trigger.table?.let { currentScopeName(it) } ?: trigger.tableName}")
            append("with encryption")
            append("for ${trigger.events.joinToString(separator = ", ")}")
          }
          append("as")
          // The body is a placeholder because the source text cannot be read back.
          append("select null -- the original source text was encrypted")
        }
      }
    }

    override fun generateDisableTrigger(trigger: BasicTrigger) {
      val triggerName = getScr(trigger.name)
      // The cast throws if the trigger's table is missing or is not an MsLikeTable.
      val tableName = currentScopeName(trigger.table as MsLikeTable)
      coding { builder.append("disable trigger $triggerName on $tableName") }
    }

    private fun generateSourceAware(element: MsSourceAware) {
      // An encrypted element that is not a trigger produces no output.
      if (element.isEncrypted) {
        if (element is MsTrigger) generateEncryptedTrigger(element)
      } else {
        generateUnspecificSourceAwareElement(element, quote = true)
      }
    }

    // Each single quote is doubled, and the result is wrapped in quotes to form an SQL string
    // literal, so it's becomes 'it''s'.
    fun quoteNameAsString(text: String) =
      "'${text.replace("'", "''")}'"
  }
}
