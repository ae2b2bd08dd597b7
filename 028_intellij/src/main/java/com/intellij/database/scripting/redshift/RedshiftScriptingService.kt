/*
 * Generates Redshift DDL by extending the Postgres-based scripting service and swapping in
 * Redshift-specific create and drop generators. The creating generator sends users and external
 * schemas to dedicated emitters and passes every other element to the parent. It shapes table
 * output through a header and footer pair plus per-column suffixes. External table footers read
 * serde property strings to choose between a delimited and a serde row format. The provider object
 * builds the service from a generic model and restricts complete-drop support by asking
 * RedshiftDropGenerator.canDrop.
 */
package com.intellij.database.scripting.redshift

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.model.properties.RedshiftExternalTableStorageType
import com.intellij.database.model.properties.RedshiftTableBackupMode
import com.intellij.database.model.properties.RedshiftTableDistStyle
import com.intellij.database.model.redshift.RedshiftDatabase
import com.intellij.database.model.redshift.RedshiftExternalSchema
import com.intellij.database.model.redshift.RedshiftExternalTable
import com.intellij.database.model.redshift.RedshiftExternalTableColumn
import com.intellij.database.model.redshift.RedshiftModel
import com.intellij.database.model.redshift.RedshiftSchema
import com.intellij.database.model.redshift.RedshiftTable
import com.intellij.database.model.redshift.RedshiftTableColumn
import com.intellij.database.model.redshift.RedshiftUser
import com.intellij.database.model.redshift.hasInterleavedSortKey
import com.intellij.database.model.redshift.isDefaultEncoding
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.phrase
import com.intellij.database.scripting.postgres.PostgresBaseScriptingService
import com.intellij.openapi.util.text.StringUtil

class RedshiftScriptingService(model: RedshiftModel, database: RedshiftDatabase) : PostgresBaseScriptingService<RedshiftModel, RedshiftDatabase, RedshiftSchema>(model, database) {

  override fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator = RedshiftCreatingGenerator(context, category)

  override fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator = RedshiftDropGenerator(context, category)

  /**
   * Inner class, so it works against the enclosing service's context and the builder helpers
   * inherited from PgBaseCreatingGenerator.
   */
  inner class RedshiftCreatingGenerator(context: ScriptingContext, category: ScriptCategory) : PgBaseCreatingGenerator(context, category) {

    override fun generateElement(element: BasicElement) {
      // Checked before delegating, so users and external schemas never reach the parent's
      // generateElement.
      if (element is RedshiftUser) {
        generateUser(element)
        return
      }
      if (element is RedshiftExternalSchema) {
        generateExternalSchema(element)
        return
      }
      super.generateElement(element)
    }

    // Lowercases the enum name of the volatility kind; yields null when the routine has none.
    override fun getVolatilityKind(f: PostgresBaseRoutine) = f.volatilityKind?.name?.toLowerCase()

    private fun generateExternalSchema(schema: RedshiftExternalSchema) {
      // Schemas without a database or an IAM role produce no script at all, so the iamRole!!
      // further down cannot throw.
      if (schema.database == null) return
      if (schema.iamRole == null) return
      coding {
        builder.phrase("create", elementKindNameForCreate(schema), ifNotExists(ObjectKind.EXTERNAL_SCHEMA), getScr(schema.name))
        // schema kind 2 is a Hive metastore
        builder.append("from", multiline = schema.schemaKind != 2)
        if (schema.schemaKind == 2) {
          builder.phrase(" ", "hive", "metastore")
        }
        builder.phrase("database", getSqlString(schema.databaseName!!))
        builder.indent()
        // The finally block unindents even if a builder call throws, which keeps indentation
        // balanced for later statements.
        try {
          schema.region?.let {
            builder.phrase("region", getSqlString(it))
          }
          schema.uri?.let {
            builder.append("uri ", multiline = false)
            // A line break follows the quoted URI only when there is no port, so a port clause
            // stays on the same line as its URI.
            builder.append(getSqlString(it), multiline = schema.port == null)
            if (schema.port != null) {
              builder.phrase("port", schema.port)
            }
          }
        }
        finally {
          builder.unindent()
        }
        builder.phrase("iam_role", getSqlString(schema.iamRole!!))
      }
    }

    private fun generateUser(role: RedshiftUser) {
      coding {
        // The user is always created with its password disabled; the options below are appended as
        // indented lines.
        builder.phrase("create", "user", getScr(role.name), "password", "disable")
        builder.indent()
        try {
          if (role.isCreateDb) builder.append("createdb")
          if (role.isSuperUser) builder.append("createuser")
          // A negative limit emits nothing, while zero is written as "connection limit 0".
          if (role.connectionLimit >= 0) builder.append("connection limit ${role.connectionLimit}")
          role.validUntil?.let { builder.append("valid until ${getSqlString(it)}") }
        }
        finally {
          builder.unindent()
        }
      }
      // Each config entry becomes its own alter user … set statement in a separate coding block,
      // emitted after the create statement.
      for (param in role.config) {
        coding {
          builder.phrase("alter", "user", getScr(role.name), "set", param)
        }
      }
    }

    override fun elementKindNameForCreate(element: BasicElement): String? {
      val kind = element.kind
      return when (kind) {
        ObjectKind.FOREIGN_TABLE -> "external table"
        ObjectKind.EXTERNAL_SCHEMA -> "external schema"
        else -> super.elementKindNameForCreate(element)
      }
    }

    // Header and footer are computed independently; non-external tables keep the parent's header.
    override fun makeTableHeaderFooter(table: BasicTable) = HeaderFooter(tableHeader(table), tableFooter(table))

    private fun tableHeader(table: BasicTable) =
      when (table) {
        is RedshiftExternalTable -> externalTableHeader(table)
        else -> super.makeTableHeaderFooter(table).header
      }

    private fun externalTableHeader(table: RedshiftExternalTable): String {
      // Always schema-qualified; schemaName!! throws when the external table has no schema name.
      return phrase(createOrReplace(table.kind), elementKindNameForCreate(table), "" + naming.nameToScript(table.schemaName!!) + '.' + naming.nameToScript(table.name))
    }

    // Tables that are neither local nor external Redshift tables get an empty footer.
    private fun tableFooter(table: BasicTable) =
      when (table) {
        is RedshiftTable -> localTableFooter(table)
        is RedshiftExternalTable -> externalTableFooter(table)
        else -> {
          ""
        }
      }

    private fun localTableFooter(table: RedshiftTable): String {
      val sb = StringBuilder()

      // Any mode other than ON writes "backup no".
      if (table.backupMode != RedshiftTableBackupMode.ON) {
        sb.append("backup no\n")
      }

      val style = table.distStyle
      // EVEN is left implicit; other styles are written in lowercase, for example KEY becomes
      // "diststyle key".
      if (style != RedshiftTableDistStyle.EVEN) {
        val s = style.name
        val s1 = s.toLowerCase()
        sb.append("diststyle ").append(s1).append('\n')
      }

      // A zero order means the column is not in the sort key; the sign is ignored when ordering,
      // so orders 2, -1 and 0 give the sequence -1, 2.
      val sortedColumns = table.columns.filter { it.sortKeyOrder != 0 }.sortedBy { kotlin.math.abs(it.sortKeyOrder) }
      // Without sort key columns the footer holds only the backup and diststyle lines, possibly
      // nothing.
      if (sortedColumns.isEmpty()) return sb.toString()

      if (table.hasInterleavedSortKey()) sb.append("interleaved ")

      sb.append("sortkey(")
      for ((index, col) in sortedColumns.withIndex()) {
        if (index != 0) sb.append(", ")
        sb.append(getScr(col.name))
      }
      sb.append(")\n")
      return sb.toString()
    }

    private fun externalTableFooter(table: RedshiftExternalTable): String {
      val unknownStorage = table.storageType == RedshiftExternalTableStorageType.UNKNOWN
      val hasNullStorageFormats = listOf(table.inputFormat, table.outputFormat, table.location).any { it == null }
      // Unknown storage must be spelled out with input format, output format and location, so if
      // any is missing a SQL comment replaces the whole footer.
      if (unknownStorage && hasNullStorageFormats) return "-- unable to generate footer: broken storage attributes"
      val sb = StringBuilder()
      // Partition columns are listed here with their types because generateColumn drops them from
      // the column list.
      val partitionKeys = table.columns.filter { it.partitionKeyOrder != 0 }.sortedBy { it.partitionKeyOrder }
      if (partitionKeys.isNotEmpty()) {
        sb.append("partitioned by (").append(partitionKeys.joinToString(", ") { "${getScr(it.name)} ${script(it.dataType)}" }).append(")\n")
      }
      val fieldDelimiter = findProperty(table.serdeProperties, "field.delim")
      val serializationFormat = findProperty(table.serdeProperties, "serialization.format")
      // The delimited form is used only for LazySimpleSerDe when field.delim is present and equals
      // serialization.format; otherwise the serde form is written.
      sb.append(if (table.serializationLib == "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe" && fieldDelimiter != null &&
                    fieldDelimiter == serializationFormat) generateRowFormat(table, fieldDelimiter)
                else generateSerDeRowFormat(table)
      ).append("stored as\n")
      // The early return above guarantees that all three attributes are non-null in this branch.
      if (unknownStorage) {
        sb.append("inputformat ").append(getSqlString(table.inputFormat!!)).append('\n')
        sb.append("outputformat ").append(getSqlString(table.outputFormat!!)).append('\n')
        sb.append("location ").append(getSqlString(table.location!!)).append('\n')
      }
      else {
        sb.append(table.storageType.sqlDefinition + '\n')
      }
      if (table.props.isNotEmpty()) {
        sb.append("table properties (${table.props.joinToString()})")
      }
      return sb.toString()
    }

    // Delimiter values are placed between single quotes exactly as found, with no escaping.
    private fun generateRowFormat(table: RedshiftExternalTable, fieldDelimiter: String): String {
      val sb = StringBuffer()
      val lineDelimiter = findProperty(table.serdeProperties, "line.delim")
      sb.append("row format delimited\n").append("fields terminated by '$fieldDelimiter'\n")
      if (lineDelimiter != null) {
        sb.append("lines terminated by '$lineDelimiter'\n")
      }
      return sb.toString()
    }

    private fun generateSerDeRowFormat(table: RedshiftExternalTable): String {
      val sb = StringBuilder()
      sb.append("row format serde '${table.serializationLib}'\n")
      if (!table.serdeProperties.isEmpty()) {
        sb.append("with serdeproperties(${table.serdeProperties.joinToString()})\n")
      }
      return sb.toString()
    }

    // Each entry is split on '=' while honoring quotes, and each part is trimmed and stripped of
    // single quotes; only two-part entries count and the first matching key wins, so
    // "'field.delim'='|'" gives "|".
    private fun findProperty(properties: List<String>, key: String): String? {
      return properties
        .map { StringUtil.splitHonorQuotes(it, '=').map { part -> StringUtil.unquoteString(part.trim(), '\'') } }
        .filter { it.size == 2 }
        .firstOrNull { it.first() == key }
        ?.last()
    }

    override fun generateColumn(column: BasicLikeColumn) {
      // Partition key columns of external tables are skipped here to avoid duplicating the
      // partitioned by clause.
      if (column !is RedshiftExternalTableColumn || column.partitionKeyOrder == 0) {
        super.generateColumn(column)
      }
    }

    override fun makeColumnDefinition(column: BasicLikeColumn): String? {
      val def = super.makeColumnDefinition(column) ?: return null
      val b = StringBuilder()
      // b is still empty at this point, so columns other than RedshiftTableColumn get the parent
      // definition unchanged.
      if (column !is RedshiftTableColumn) return def + b
      // The suffixes combine in a fixed order, for example " encode <encoding> distkey".
      if (!column.isDefaultEncoding()) {
        b.append(" encode " + column.encoding)
      }
      if (column.isDistKey) {
        b.append(" distkey")
      }
      return def + b
    }

  }

  object PROVIDER : AbstractScriptingService.Provider {
    /**
     * Holds the per-kind scripting version returned by scriptingVersion.
     */
    private val VERSION = PerObjectVersion()

    /**
     * The casts fail for a non-Redshift model or for a database that is null or of another type.
     */
    override fun create(model: BasicModel, database: BasicDatabase?): RedshiftScriptingService =
      RedshiftScriptingService(model as RedshiftModel, database as RedshiftDatabase)

    override fun scriptingVersion(kind: ObjectKind): Int = VERSION[kind]

    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return when (category) {
        // Only complete drops are checked against the kind and its context; every other category
        // is reported as supported.
        ScriptCategory.DROP_COMPLETE -> RedshiftDropGenerator.canDrop(kind, context)
        else -> true
      }
    }
  }
}
