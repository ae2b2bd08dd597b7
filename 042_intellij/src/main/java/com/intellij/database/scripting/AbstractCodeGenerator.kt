package com.intellij.database.scripting

import com.intellij.database.model.DataType
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicSchemaObject
import com.intellij.database.util.BasicPaths
import com.intellij.util.containers.JBIterable
import org.jetbrains.dekaf.Mysql
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms
import org.jetbrains.dekaf.Redshift

/** What writes one statement, given the generator it writes with. */
class CodingAction(private val block: AbstractCodeGenerator.() -> Unit) {
  fun write(generator: AbstractCodeGenerator) = generator.block()
}

/** The operations a generator plans, under one root. */
class Scenario(generator: AbstractCodeGenerator) {
  val root: Operation = Operation(generator)
}

/**
 * How names are written in a script: as they are when the dialect reads them back unchanged,
 * otherwise quoted.
 */
open class ScriptNaming(private val openQuote: Char, private val closeQuote: Char, private val foldsToLowerCase: Boolean) {
  open fun nameToScript(name: String): String =
    if (isPlain(name)) name
    else openQuote + name.replace(closeQuote.toString(), "$closeQuote$closeQuote") + closeQuote

  private fun isPlain(name: String): Boolean {
    if (name.isEmpty() || !(name[0].isLetter() || name[0] == '_')) return false
    if (!name.all { it.isLetterOrDigit() || it == '_' }) return false
    return !foldsToLowerCase || name == name.lowercase()
  }

  companion object {
    fun of(rdbms: Rdbms): ScriptNaming = when (rdbms) {
      Postgres.RDBMS, Redshift.RDBMS -> ScriptNaming('"', '"', true)
      Mysql.RDBMS -> ScriptNaming('`', '`', false)
      else -> ScriptNaming('"', '"', false)
    }
  }
}

/**
 * Plans a scenario of operations for a task (prepareScenario), orders them by what each needs
 * done before it, and lets each top-level operation write its statements (coding) into the
 * context's script.
 */
abstract class AbstractCodeGenerator(val context: ScriptingContext, open val task: ScriptingTask) {
  val scenario = Scenario(this)

  val naming: ScriptNaming = ScriptNaming.of(context.rdbms)

  val category: ScriptCategory? get() = (task as? ScriptingSingleModelTask)?.category

  /** The statement being written. */
  var builder: CodeTextBuilder = CodeTextBuilder()
    private set

  open fun prepareScenario() {
    (task as? ScriptingSingleModelTask)?.elements?.forEach { makeOperation(it) }
  }

  /** Plans the operation of one element under the scenario's root. */
  open fun makeOperation(element: BasicElement): Operation? = null

  open fun getEdgeFixers(): List<EdgeFixer> = emptyList()

  open fun generate() {
    prepareScenario()
    for (op in resolveOrder()) op.producer.produce()
  }

  /** Writes one statement: what the block puts into the builder. */
  fun coding(block: () -> Unit) {
    val outer = builder
    val b = CodeTextBuilder()
    builder = b
    try {
      block()
    }
    finally {
      builder = outer
    }
    if (!b.isEmpty()) context.script.add(b)
  }

  /** Writes one statement by an action made apart from this generator (e.g. bound to a producer's element). */
  fun coding(action: CodingAction) = coding { action.write(this) }

  /**
   * The root's children in an order that puts every operation after those providing what it (or
   * an operation nested in it) requires; ties keep the preliminary order. Where the requirements
   * go round in a circle the edge fixers may rewrite the scenario, which is then ordered again;
   * a circle no fixer breaks is left in preliminary order.
   */
  protected fun resolveOrder(): List<Operation> {
    val fixers = getEdgeFixers()
    var attempts = 0
    while (true) {
      val tops = scenario.root.children.sortedBy { it.producer.getPreliminaryOrder() }
      val topOf = LinkedHashMap<Operation, Operation>()
      for (t in tops) subtree(t).forEach { topOf[it] = t }
      val providers = topOf.keys.flatMap { op -> op.effects.map { it to op } }
      val edges = ArrayList<Pair<Operation, Operation>>()
      for ((op, top) in topOf) {
        for (r in op.requirements) {
          for ((effect, provider) in providers) {
            if (topOf[provider] != top && r.isMatchedBy(effect)) edges.add(provider to op)
          }
        }
      }
      val before = HashMap<Operation, MutableSet<Operation>>()
      for ((p, o) in edges) before.getOrPut(topOf[o]!!) { LinkedHashSet() }.add(topOf[p]!!)

      val done = LinkedHashSet<Operation>()
      var progress = true
      while (progress) {
        progress = false
        for (t in tops) {
          if (t !in done && before[t].orEmpty().all { it in done }) {
            done.add(t)
            progress = true
            break
          }
        }
      }
      val cyclic = tops.filter { it !in done }
      val candidates = edges.filter { (p, o) -> topOf[p] in cyclic && topOf[o] in cyclic }
      if (attempts < 100) {
        val forward = fixers.filter { !it.isBackward() }
        val backward = fixers.filter { it.isBackward() }
        val fixed = edges.any { (p, o) -> forward.any { it.fix(scenario.root, p, o) } } ||
                    candidates.any { (p, o) -> backward.any { it.fix(scenario.root, p, o) } }
        if (fixed) {
          attempts++
          continue
        }
      }
      return done.toList() + cyclic
    }
  }

  private fun subtree(op: Operation): List<Operation> = listOf(op) + op.children.flatMap { subtree(it) }

  /** Whether the element's name may be prefixed with its schema. */
  open fun canQualify(element: BasicElement): Boolean = element is BasicSchemaObject || element is BasicIndex

  /**
   * The element's name as the script refers to it: with its schema unless that is the current
   * one. The given name, when there is one, stands for the element's own.
   */
  fun currentScopeName(element: BasicElement, name: String? = null): String {
    val n = naming.nameToScript(name ?: element.name)
    if (!canQualify(element)) return n
    var p = element.parent
    while (p != null && p !is BasicSchema) p = p.parent
    val schema = p as? BasicSchema ?: return n
    if (isCurrentSchema(schema)) return n
    return naming.nameToScript(schema.name) + "." + n
  }

  /** The current schema, or its namesake in the other model of an alter task. */
  private fun isCurrentSchema(schema: BasicSchema): Boolean {
    val current = context.currentSchema ?: return false
    return schema == current || BasicPaths.of(schema).displayName == BasicPaths.of(current).displayName
  }

  fun getScr(name: String): String = naming.nameToScript(name)

  @JvmName("scrOf")
  fun String.getScr(): String = naming.nameToScript(this)

  val String.scr: String
    @JvmName("scrPropertyOf") get() = naming.nameToScript(this)

  @JvmName("currentScopeNameOf")
  fun BasicElement.currentScopeName(name: String? = null): String = currentScopeName(this, name)

  fun String.naming(): String = naming.nameToScript(this)

  /** The text as an SQL string literal. */
  fun getSqlString(s: String): String = "'" + s.replace("'", "''") + "'"

  @JvmName("sqlStringOfText")
  fun String.getSqlString(): String = getSqlString(this)

  val String.sqlString: String
    @JvmName("sqlStringOf") get() = getSqlString(this)

  open fun script(dataType: DataType): String = dataType.specification

  @JvmName("scriptOf")
  fun DataType.script(): String = script(this)

  fun <T> Iterable<T>.jbi(): JBIterable<T> = JBIterable.from(this)

  fun words(builder: CodeTextBuilder, vararg words: String?) = builder.words(*words)

  /** Starts an "alter table" statement on the table. */
  fun alterTable(table: BasicLikeTable?) {
    builder.phrase("alter table", table?.let { currentScopeName(it) } ?: "???")
  }
}
