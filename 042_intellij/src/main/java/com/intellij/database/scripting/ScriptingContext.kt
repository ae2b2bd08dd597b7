/*
 * Holds the mutable state of one scripting run: the options, the growing list of script texts, and
 * the current database and schema. Both start from the task, or else from the model root. The
 * setters keep them consistent: setting a schema also moves the database to the schema's parent.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ModelFun
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import org.jetbrains.dekaf.Rdbms

class ScriptingContext(val task : ScriptingTask) {
  val rdbms : Rdbms get() = task.rdbms
  val model : BasicModel get() = task.anyModel

  var options: ScriptingOptions = DefaultScriptingOptions
  val script = mutableListOf<CompositeText>()

  private var database: BasicDatabase? = null
  private var schema: BasicSchema? = null

  init {
    database = task.currentDatabase ?: model.root.currentDatabase
    // With no schema in the task, the schema is derived from the chosen database, and stays null
    // if no database was found.
    schema = task.currentSchema ?: database?.let { ModelFun.getCurrentSchema(it) }
  }

  /**
   * Current database is initialized either from task.currentDatabase or from model.root.currentDatabase.
   * Changing the current database resets the current schema.
   */
  var currentDatabase: BasicDatabase?
    get() = database
    set(db) {
      if (db != null) {
        assert(db.model == model)
        // Assigning the same database again keeps the current schema; only a real change clears
        // it, and it is cleared before the field changes.
        if (database != db) {
          currentSchema = null
          database = db
        }
      }
      else {
        currentSchema = null
        database = null
      }
    }

  var currentSchema: BasicSchema?
    get() = schema
    set(s) {
      if (s != null) {
        assert(s.model == model)
        // This goes through the database setter, which clears the schema when the database
        // changes, so the new schema must be stored after this call.
        currentDatabase = s.database
        schema = s
      }
      else {
        schema = null
      }
    }
}
