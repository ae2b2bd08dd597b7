/*
 * Generates create and drop DDL for schemas and objects into one text buffer, keeping a parallel
 * markup of text kinds so the script can be read as plain text or as CompositeText. All output
 * passes through a DdlBuilder whose sink appends to the buffer and records end offsets in the
 * markup. Repeated makeScript calls append to the same script until clearScript, and the assumed
 * database or schema decides identifier casing.
 */
package com.intellij.database.scripting

import com.intellij.database.dataSource.srcStorage.PersistentMarkup
import com.intellij.database.dialects.DatabaseDialectEx
import com.intellij.database.dialects.GenericDialect
import com.intellij.database.introspection.GenericIntrospectorLegacyModelUtils
import com.intellij.database.model.DasObject
import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicMultiDatabaseRoot
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicScriptable
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.util.CharOut
import com.intellij.database.util.DbImplUtil
import com.intellij.database.util.DdlBuilder
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.FactoryMap
import org.jetbrains.dekaf.Rdbms

internal class LegacyScriptingService(
  val model: BasicModel,
  database: BasicDatabase?
) : ScriptingService {
  /**
   * Resolved at construction from the given database or else the model root; a model with neither
   * makes the constructor throw IllegalStateException.
   */
  override var currentDatabase = database ?: model.root.anyDatabase ?: throw IllegalStateException("Model ($model) has no databases")
    private set
  override var currentSchema: BasicSchema? = ModelFun.getCurrentSchema(currentDatabase)
    private set

  override var options: ScriptingOptions = DefaultScriptingOptions

  override var considerOrderHeuristic: Boolean = false

  /**
   * A multi-database root yields its current database, else its first, else null; a root that is
   * itself a database is returned as is.
   */
  private val BasicRoot.anyDatabase: BasicDatabase?
    get() = when (this) {
      is BasicDatabase -> this
      is BasicMultiDatabaseRoot -> this.currentDatabase as BasicDatabase? ?: this.databases.firstOrNull() as BasicDatabase?
      else -> this.currentDatabase
    }

  /**
   * Switching databases also resets the schema to the new database's current one; assuming the
   * same database keeps any assumed schema.
   */
  override fun assumeCurrentDatabase(database: BasicDatabase) {
    if (currentDatabase != database) {
      currentDatabase = database
      currentSchema = ModelFun.getCurrentSchema(database)
    }
  }

  /**
   * A non-null schema moves the current database to its parent, which must be a BasicDatabase or
   * the cast throws; null keeps the database.
   */
  override fun assumeCurrentSchema(schema: BasicSchema?) {
    if (currentSchema != schema) {
      currentSchema = schema
      if (schema != null) {
        currentDatabase = schema.dasParent as BasicDatabase
      }
    }
  }

  override var nativeDefinitionsRetriever: ((List<BasicElement>) -> Map<BasicElement, Array<String>>)? = null

  /**
   * Each markup entry pairs a text kind with the buffer length where that kind ends, so buffer and
   * markup must change together, as clearScript does.
   */
  private val markupBuilder = PersistentMarkup.Builder()
  private val buffer = StringBuilder(4096)

  val builder = object : DdlBuilder(object : CharOut {
    override fun append(seq: CharSequence): CharOut {
      buffer.append(seq)
      // Appending CREATE to an empty buffer records PLAIN_TEXT ending at offset 6.
      markupBuilder.add(CompositeText.Kind.PLAIN_TEXT, buffer.length)
      return this
    }

    override fun length(): Long = buffer.length.toLong()

    override fun <T : Any?> tryCast(clazz: Class<T>?): T? = null
  }) {
    // elements that carry their own source text are written out as is, with its markup
    override fun element(element: DasObject): DdlBuilder {
      // Objects that are not BasicSourceAware or lack source text get the default DdlBuilder
      // rendering.
      val src = element as? BasicSourceAware<*>
      val t = src?.sourceText
      if (t == null) {
        return super.element(element)
      }
      // Fragments keep their own kinds in the markup, not the PLAIN_TEXT the sink records.
      for (f in t.fragments) {
        buffer.append(f.text)
        markupBuilder.add(f.kind, buffer.length)
      }
      return this
    }
  }.apply { withDialect(getDialect(model.rdbms)) }

  private fun makeCreateSchemasScript(schemas: Collection<BasicSchema>) {
    for (schema in schemas) {
      builder.withCasing(schema)
      builder.element(schema)
      ensureEoln()
    }
  }

  private fun isCreateTask(category: ScriptCategory): Boolean =
    category == ScriptCategory.CREATE_DEFINITION
    || category == ScriptCategory.CREATE_COMPLETE
    || category == ScriptCategory.CREATE_BEFORE_IMPORT
    || category == ScriptCategory.CREATE_AFTER_IMPORT

  /**
   * Adds one newline, marked as an SQL delimiter, only after non-empty text not already ending in
   * one, so repeated calls add nothing.
   */
  private fun ensureEoln() {
    if (buffer.isNotEmpty() && buffer[buffer.length - 1] != '\n') {
      buffer.append('\n')
      markupBuilder.add(CompositeText.Kind.SQL_DELIMITER, buffer.length)
    }
  }


  /**
   * A null schema writes nothing; any category other than create or complete drop writes an
   * unsupported comment instead of throwing.
   */
  override fun makeScript(category: ScriptCategory, schema: BasicSchema?) {
    if (schema == null) return

    when {
      isCreateTask(category) -> makeCreateSchemasScript(listOf(schema))
      category == ScriptCategory.DROP_COMPLETE -> makeDropScript(listOf(schema))
      else -> unknownTask()
    }
  }

  override fun makeScript(category: ScriptCategory, schemata: List<BasicSchema>) {
    when {
      isCreateTask(category) -> makeCreateSchemasScript(schemata)
      category == ScriptCategory.DROP_COMPLETE -> makeDropScript(schemata)
      else -> unknownTask()
    }
  }

  override fun makeScript(category: ScriptCategory, objects: Collection<BasicScriptable>, recursive: Boolean) {
    when {
      isCreateTask(category) -> makeCreateScript(objects)
      category == ScriptCategory.DROP_COMPLETE -> makeDropScript(objects)
      else -> unknownTask()
    }
  }

  override fun makeRefactoringScript(elementPairsToProcess: Iterable<Pair<BasicElement, BasicElement>>, schema: BasicSchema?) {}

  private fun unknownTask() {
    builder.comment("-- unsupported :(")
    ensureEoln()
  }

  private fun makeCreateScript(objects: Collection<BasicScriptable>) {
    builder.withCasing(currentSchema ?: currentDatabase)

    for (o in objects) {
      builder.element(o)
    }
    ensureEoln()
  }

  /**
   * Statements come from LegacyDeleteGenerator for the model's dialect; each non-empty one is
   * written as plain text and ends the statement.
   */
  private fun makeDropScript(objects: Collection<BasicScriptable>) {
    val dialect = getDialect(model.rdbms)
    val deleteGenerator = LegacyDeleteGenerator(dialect, model, objects)

    builder.withCasing(currentSchema ?: currentDatabase)

    val statements = deleteGenerator.generateQueries(ContainerUtil.newArrayList()).statements

    for (statement in statements) {
      if (statement.isNotEmpty()) {
        builder.plain(statement).newStatement()
      }
    }

    // An empty builder after the loop gets a comment in place of statements.
    if (builder.isEmpty) builder.comment("unable to generate drop :(")
    ensureEoln()
  }

  override fun getScriptStatements(): Array<String> {
    TODO("not implemented yet")
  }

  override fun getScriptText(): String = buffer.toString()

  override fun getScript(): CompositeText = markupBuilder.build(buffer)

  override fun clearScript() {
    buffer.delete(0, buffer.length)
    markupBuilder.clear()
  }

  companion object {
    /**
     * Guesses the dialect from the RDBMS family, using GenericDialect when no guess is made.
     */
    private fun getDialect(rdbms: Rdbms): DatabaseDialectEx {
      return DbImplUtil.guessDatabaseDialect(GenericIntrospectorLegacyModelUtils.findFamily(rdbms)) ?: GenericDialect
    }

    fun canDrop(rdbms: Rdbms, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return LegacyDeleteGenerator.canDeleteElement(getDialect(rdbms), kind, context)
    }
  }

  object VERSIONS {
    /**
     * FactoryMap fills in PerObjectVersion.DEFAULT for any RDBMS on lookup.
     */
    val map: Map<Rdbms, PerObjectVersion> = FactoryMap.create { PerObjectVersion.DEFAULT }

    operator fun get(key: Rdbms?): PerObjectVersion? = map[key]
  }
}
