package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.delta.ElementDelta

/**
 * What a scripting service is asked to script. The database and schema, when given, are the ones
 * the script assumes as current; otherwise the model's current ones are assumed.
 */
sealed class ScriptingTask {
  abstract val currentDatabase: BasicDatabase?
  abstract val currentSchema: BasicSchema?
  abstract val options: ScriptingOptions
}

/** Scripts the given elements of one model in the given category. */
class ScriptingSingleModelTask(
  val category: ScriptCategory,
  val model: BasicModel,
  val elements: List<BasicElement>,
  override val currentDatabase: BasicDatabase? = null,
  override val currentSchema: BasicSchema? = null,
  override val options: ScriptingOptions = DefaultScriptingOptions
) : ScriptingTask()

/** Writes the definitions the server itself reports for the elements, fetched by the retriever. */
class ScriptingNativeDefinitionTask(
  val model: BasicModel,
  val elements: List<BasicElement>,
  val nativeDefinitionsRetriever: ((List<BasicElement>) -> Map<BasicElement, List<String>>)?,
  override val currentDatabase: BasicDatabase? = null,
  override val currentSchema: BasicSchema? = null,
  override val options: ScriptingOptions = DefaultScriptingOptions
) : ScriptingTask()

/** Turns the source model into the target model, element by element as the correspondence pairs them. */
class ScriptingAlterTask(
  val sourceModel: BasicModel,
  val targetModel: BasicModel,
  val correspondence: List<ElementDelta<*>>,
  override val currentDatabase: BasicDatabase? = null,
  override val currentSchema: BasicSchema? = null,
  override val options: ScriptingOptions = DefaultScriptingOptions
) : ScriptingTask()
