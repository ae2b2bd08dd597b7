/*
 * Generates DDL text for model objects into one shared buffer while recording markup offsets
 * alongside it. Each plain append marks a plain-text fragment end, and elements that carry stored
 * source text are copied fragment by fragment with their own kinds. The constructor picks a
 * dialect from the model's RDBMS family and fixes the starting database and schema. useDatabase
 * and assumeCurrentSchema then keep database and currentSchema in step. makeScript calls
 * accumulate output until clearScript empties it, and script or getScriptText read what has
 * accumulated.
 */
package com.intellij.database.scripting

import com.intellij.database.dataSource.srcStorage.PersistentMarkup
import com.intellij.database.dialects.DatabaseDialects
import com.intellij.database.introspection.GenericIntrospectorLegacyModelUtils
import com.intellij.database.model.DasObject
import com.intellij.database.model.ModelFun
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicScriptable
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.util.CharOut
import com.intellij.database.util.DdlBuilder
import com.intellij.util.containers.FactoryMap
import org.jetbrains.dekaf.Rdbms

class LegacyScriptingService(
  model: BasicModel,
  database: BasicDatabase?
) : ScriptingService {

  override var database: BasicDatabase
    private set
  override var currentSchema: BasicSchema? = null
    private set
  override var options: ScriptingOptions = DefaultScriptingOptions.INSTANCE
  val builder: DdlBuilder
  private val markupBuilder = PersistentMarkup.Builder()
  /**
   * Starts with room for 4096 characters and grows as needed.
   */
  private val buffer: StringBuilder = StringBuilder(4096)
  val model: BasicModel

  /**
   * Maps every RDBMS to PerObjectVersion.DEFAULT; FactoryMap calls create for a key not yet
   * present and keeps the result.
   */
  object VERSIONS : FactoryMap<Rdbms, PerObjectVersion>() {
    override fun create(rdbms: Rdbms?): PerObjectVersion {
      return PerObjectVersion.DEFAULT
    }
  }

  init {
    builder = object : DdlBuilder(object : CharOut {
      override fun append(seq: CharSequence): CharOut {
        buffer.append(seq)
        // Called after the append, so the offset recorded is the end of the text just written.
        markupBuilder.add(CompositeText.Kind.PLAIN_TEXT, buffer.length)
        return this
      }

      override fun length(): Long {
        return buffer.length.toLong()
      }

      override fun <T: Any> tryCast(clazz: Class<T>?): T? {
        return null
      }

    }) {
      // stored source text is copied as is, keeping its markup fragments
      override fun element(element: DasObject): DdlBuilder {
        val src = if (element is BasicSourceAware) element.getSourceText() else null
        // Elements without stored source text fall back to the DDL generated by DdlBuilder.
        if (src == null) return super.element(element)
        for (f in src.getFragments()) {
          buffer.append(f.text)
          markupBuilder.add(f.kind, buffer.length)
        }
        return this
      }
    }

    val rdbms = model.rdbms
    // Construction fails with an error when the RDBMS has no family or the family has no dialect.
    val id = GenericIntrospectorLegacyModelUtils.findFamily(rdbms) ?: error("No Family for RDBMS " + rdbms)
    val dialect = DatabaseDialects.findByFamily(id) ?: error("No Dialect for DB Family " + id)
    builder.withDialect(dialect)
    this.model = model
    // An explicit database wins; otherwise the model root's current database is used, and
    // construction fails if neither exists.
    this.database = database ?: model.root.currentDatabase ?: error("No current database")
    currentSchema = ModelFun.getCurrentSchema(this.database)
  }

  override fun useDatabase(database: BasicDatabase) {
    // Re-selecting the same database keeps whatever currentSchema was set, including one set by
    // assumeCurrentSchema.
    if (this.database == database) return
    this.database = database
    currentSchema = ModelFun.getCurrentSchema(database)
  }

  override fun assumeCurrentSchema(schema: BasicSchema?) {
    if (currentSchema == schema) return
    currentSchema = schema
    // Setting a schema also moves database to that schema's parent, and the cast throws if the
    // parent is not a BasicDatabase; setting null leaves database unchanged.
    if (schema != null) database = schema.dbParent as BasicDatabase
  }

  override fun makeScript(task: ScriptingTask, schema: BasicSchema?) {
    // A null schema writes nothing.
    if (schema == null) return
    // Casing is taken from the schema before its DDL is written.
    builder.withCasing(schema)
    builder.element(schema)
  }

  override fun makeScript(task: ScriptingTask, schemata: List<BasicSchema>) {
    for (schema in schemata) {
      makeScript(task, schema)
    }
  }

  override fun makeScript(task: ScriptingTask, objects: Collection<BasicScriptable>, recursive: Boolean) {
    // Casing comes from currentSchema, or from database when no schema is current, and applies to
    // every object written in this call.
    builder.withCasing(currentSchema ?: database)
    for (o in objects) {
      builder.element(o)
    }
  }

  override fun getScriptStatements(): Array<String> = TODO("not implemented yet")

  override fun getScriptText(): String {
    return buffer.toString()
  }

  /**
   * Each read builds a new CompositeText from the current buffer and the recorded offsets.
   */
  override val script: CompositeText
  get(){ return markupBuilder.build(buffer) }

  override fun clearScript() {
    // Buffer and markup are cleared together so the recorded offsets stay aligned with the text.
    buffer.delete(0, buffer.length)
    markupBuilder.clear()
  }

}
