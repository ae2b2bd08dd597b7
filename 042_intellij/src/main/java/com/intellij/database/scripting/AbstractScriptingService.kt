package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.delta.ElementAlteration
import org.jetbrains.dekaf.Rdbms

/**
 * The scripting service of one dialect: picks the generator for a task, lets it write the
 * statements and joins them into a script with the dialect's statement delimiter.
 */
abstract class AbstractScriptingService(val rdbms: Rdbms) : ScriptingService {
  abstract val VERSION: PerObjectVersion

  open val statementDelimiterStr: String = ";"

  /** The delimiter is put on a line of its own. */
  open val statementDelimiterOwnsLine: Boolean = false

  abstract fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean

  fun scriptingVersion(kind: ObjectKind): Int = VERSION.get(kind)

  open fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): BaseCreatingGenerator =
    BaseCreatingGenerator(context, task)

  open fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): BaseDropGenerator =
    BaseDropGenerator(context, task)

  /** The alter generator creates and drops through this service's own generators. */
  open fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): AbstractCodeGenerator {
    val creating = createCreatingGenerator(context, task)
    val dropping = createDropGenerator(context, task)
    return object : BaseAlterGenerator(context, task) {
      override val creator = creating
      override val dropper = dropping
    }
  }

  open fun createEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator =
    BaseEnableDisableGenerator(context, task)

  open fun createRefreshingGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator =
    BaseRefreshMatViewGenerator(context, task)

  open fun createExecuteGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator =
    BaseExecuteGenerator(context, task)

  open fun createNativeDefinitionsGenerator(context: ScriptingContext, task: ScriptingNativeDefinitionTask): AbstractCodeGenerator =
    BaseNativeDefinitionsGenerator(context, task)

  protected open fun createGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator = when (task) {
    is ScriptingAlterTask -> createAlterGenerator(context, task)
    is ScriptingNativeDefinitionTask -> createNativeDefinitionsGenerator(context, task)
    is ScriptingSingleModelTask -> when (task.category) {
      ScriptCategory.CREATE_DEFINITION -> createCreatingGenerator(context, task)
      ScriptCategory.DROP_COMPLETE -> createDropGenerator(context, task)
      ScriptCategory.ENABLE_CONSTRAINTS, ScriptCategory.DISABLE_CONSTRAINTS -> createEnableDisableGenerator(context, task)
      ScriptCategory.REFRESH -> createRefreshingGenerator(context, task)
      ScriptCategory.EXECUTE -> createExecuteGenerator(context, task)
      ScriptCategory.NATIVE_DEFINITION ->
        createNativeDefinitionsGenerator(context, ScriptingNativeDefinitionTask(task.model, task.elements, null, task.currentDatabase,
                                                                                task.currentSchema, task.options))
    }
  }

  override fun makeScript(task: ScriptingTask): ScriptingResult {
    val context = ScriptingContext(task)
    context.options = task.options
    createGenerator(context, task).generate()
    return makeResult(context.script)
  }

  /** Scripts each pair as the alteration of the first element into the second. */
  override fun makeRefactoringScript(elementPairsToProcess: Iterable<Pair<BasicElement, BasicElement>>, schema: BasicSchema?): ScriptingResult {
    val pairs = elementPairsToProcess.toList()
    val first = pairs.firstOrNull() ?: return makeResult(emptyList())
    val task = ScriptingAlterTask(first.first.model!!, first.second.model!!, pairs.map { ElementAlteration(it.first, it.second) },
                                  currentSchema = schema)
    return makeScript(task)
  }

  /**
   * Each statement is followed by the delimiter, unless it holds comments only or already ends
   * with it, and by a blank line.
   */
  protected fun makeResult(script: List<CompositeText>): ScriptingResult {
    val statements = script.map { it.text.toString() }
    val b = StringBuilder()
    for ((i, stmt) in script.withIndex()) {
      val text = statements[i]
      b.append(text)
      val hasCode = (stmt as? CodeTextBuilder)?.hasCode() ?: true
      if (hasCode && !text.trimEnd().endsWith(statementDelimiterStr)) {
        if (statementDelimiterOwnsLine) b.append('\n')
        b.append(statementDelimiterStr)
      }
      b.append("\n\n")
    }
    return ScriptingResult(statements, if (b.isEmpty()) "" else b.toString().trimEnd() + "\n")
  }
}
