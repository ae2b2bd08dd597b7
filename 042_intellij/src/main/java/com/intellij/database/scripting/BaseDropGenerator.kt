/*
 * Builds a tree of drop operations for database elements and records each one in `prepared`, so
 * that dependency wiring can later find it. `prepareScenario` passes every task element through
 * `prepareElement`, which reuses an existing operation or registers a new one through a producer.
 * After that, `fillDependencies` makes each prepared predecessor's operation wait until the
 * dependent element no longer exists. A registered operation needs its children to be gone first
 * and provides its own element's non-existence. An edge fixer lifts foreign key drops to the root,
 * and shared helpers write the common drop statement text.
 */
package com.intellij.database.scripting

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicForeignKey
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSynonym
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.basic.BasicView
import com.intellij.openapi.util.text.StringUtil

@Suppress("MemberVisibilityCanBePrivate")
open class BaseDropGenerator(context: ScriptingContext,
                             task: ScriptingTask) : AbstractCodeGenerator(context, task) {
  /**
   * Written only by `DropProducer.register`, so a key means an operation already exists; insertion
   * order fixes the order `fillDependencies` walks.
   */
  protected val prepared = LinkedHashMap<BasicElement, Operation>()

  override fun makeOperation(element: BasicElement): Operation? {
    val res = makeDropOperation(element, scenario.root)
    // Every element of the model is walked, not just this one, so a newly registered operation
    // picks up requirements from any element that lists it as a predecessor; a null model skips
    // wiring.
    element.model?.traverser(true)?.forEach {
      fillDropDependants(it)
    }
    return res
  }

  override fun prepareScenario() {
    (task as ScriptingSingleModelTask).elements.forEach {
      prepareElement(it, scenario.root)
    }
    // Wiring runs only once every element is prepared, so requirements can point at operations
    // created later in the loop.
    fillDependencies()
  }

  fun fillDependencies() {
    for (e in prepared.keys) {
      fillDropDependants(e)
    }
  }

  fun fillDropDependants(e: BasicElement) {
    e.predecessors.forEach {
      // Predecessors with no prepared drop operation are skipped.
      val opPred = prepared[it]
      opPred?.let {
        opPred.requires(matches(EffectType.Unexistent, e))
      }
    }
  }

  open fun prepareElement(element: BasicElement, root: Operation, forceRoot: Boolean = false): Operation? {
    // Duplicates reuse one operation; with `forceRoot` the existing operation is moved under the
    // given root, otherwise its parent stays as first set.
    val prev = prepared[element]

    return if (prev != null) {
      if (forceRoot) {
        prev.parent = root
      }
      prev
    }
    else {
      makeDropOperation(element, root)
    }
  }

  protected open fun createDropProducer(element: BasicElement): DropProducer<*> =
    DropUnknown(element)

  /**
   * Produces first drop operation for an element.
   * This method does not check if operation for given element is already prepared
   */
  open fun makeDropOperation(element: BasicElement,
                        root: Operation) = createDropProducer(element).register(root)

  open inner class DropProducer<T : BasicElement>(e: T) : ElementProducer<T>(DROP, e) {
    open fun register(root: Operation): Operation {
      val operation = Operation(this)
      operation.parent = root
      // Stored before any child is prepared, so a child that reaches this element again through
      // `prepareElement` reuses this operation instead of creating a second one.
      prepared[element] = operation

      // All descendants should be dropped before me
      operation.requires(children(EffectType.Unexistent, element))
      operation.provides(EffectType.Unexistent(element))

      return operation
    }
  }

  open inner class DropDatabase(element: BasicDatabase) : DropProducer<BasicDatabase>(element)

  open inner class DropIndex(element: BasicIndex) : DropProducer<BasicIndex>(element)

  open inner class DropSequence(element: BasicSequence) : DropProducer<BasicSequence>(element)

  open inner class DropSynonym(element: BasicSynonym) : DropProducer<BasicSynonym>(element)

  open inner class DropTrigger(element: BasicTrigger) : DropProducer<BasicTrigger>(element)

  open inner class DropTable(element: BasicTable) : DropProducer<BasicTable>(element) {
    override fun register(root: Operation): Operation {
      val op = super.register(root)
      // Children are prepared under the table's operation, so an already prepared child keeps its
      // old parent because `forceRoot` is false.
      element.children.forEach {
        prepareElement(it, op)
      }
      return op
    }
  }

  open inner class DropSchema(element: BasicSchema) : DropProducer<BasicSchema>(element)

  open inner class DropView(element: BasicView) : DropProducer<BasicView>(element)

  open inner class DropRoutine(element: BasicRoutine) : DropProducer<BasicRoutine>(element)

  open inner class DropTableColumn(element: BasicTableColumn) : DropProducer<BasicTableColumn>(element)

  open inner class DropKey(element: BasicKey) : DropProducer<BasicKey>(element)

  open inner class DropForeignKey(element: BasicForeignKey) : DropProducer<BasicForeignKey>(element)

  inner class DropUnknown(element: BasicElement) : DropProducer<BasicElement>(element) {
    /**
     * Writes an error comment instead of a statement.
     */
    override fun produce() {
      unknownHowToDrop(element)
    }
  }

  companion object {
    val DROP = OperationType("drop")

    // Moves a foreign key drop to the root when the table it references is dropped as well
    private val DROP_FK_FIXER = object : EdgeFixer {
      override fun isBackward() = true

      override fun fix(root: Operation, op1: Operation, op2: Operation): Boolean {
        // Operations already at the root are left alone; true is returned only when a foreign key
        // drop was moved.
        if (op1.parent == root) return false
        val t = if (op2.type == DROP) op2.element as? BasicLikeTable else null
        if (t != null) {
          val fk = if (op1.type == DROP) op1.element as? BasicForeignKey else null
          if (fk != null) {
            // Example: a drop of a foreign key on A that references B, paired with a drop of table
            // B, moves the key's drop under the root; a key that references another table is not
            // moved.
            if (fk.refTable != t) return false
            op1.parent = root
            return true
          }
        }
        return false
      }
    }

    internal val DROP_FIXERS = listOf(DROP_FK_FIXER)
  }

  override fun getEdgeFixers(): List<EdgeFixer> {
    return DROP_FIXERS
  }

  /**
   * Applies the same check as `DROP_FK_FIXER`, with the foreign key operation and the target
   * operation named.
   */
  private fun breakDropFkEdge(root: Operation, opFk: Operation, opTgt: Operation): Boolean {
    if (opFk.parent == root) return false
    val t = if (opTgt.type == DROP) opTgt.element as? BasicLikeTable else null
    if (t != null) {
      val fk = if (opFk.type == DROP) opFk.element as? BasicForeignKey else null
      if (fk != null) {
        if (fk.refTable != t) return false
        opFk.parent = root
        return true
      }
    }
    return false
  }

  protected open fun generateUnspecifiedMajorObject(element: BasicMajorObject) {
    // For example, a kind named TABLE gives the statement "drop table" followed by the scoped
    // name.
    val kind = StringUtil.toLowerCase(element.kind.name)
    val name = currentScopeName(element)
    coding {
      builder.phrase("drop", kind, name)
    }
  }

  protected fun unknownHowToDrop(element: BasicElement) {
    val kind = element.kind.name
    val name = element.name.let(naming::nameToScript)
    coding {
      builder.appendErrorComment("unknown how to drop $kind $name :(")
    }
  }

  /**
   * Null when the option is off; the same holds for `cascade`.
   */
  fun ifExists(): String? = if (context.options[ScriptingOptionStatic.IF_EXISTS]) "if exists" else null

  fun cascade(): String? = if (context.options[ScriptingOptionStatic.DROP_CASCADE]) "cascade" else null

  fun restrictCascade() = cascade()

  /**
   * Gives "cascade constraints" only when the cascade option is on, otherwise null.
   */
  fun cascadeConstraints() = cascade()?.let { "cascade constraints" }

  // The plain drop statements the dialects share; each writes into the statement being coded.

  fun dropSchemaBody(producer: DropProducer<out BasicSchema>) {
    // The schema name comes from `getScr`, not `currentScopeName` as in the other bodies.
    builder.phrase("drop schema", ifExists(), getScr(producer.element.name), cascade())
  }

  fun dropRoutineBody(producer: DropProducer<out BasicRoutine>) {
    val routine = producer.element
    // Every kind other than PROCEDURE is dropped as a function.
    val type = if (routine.routineKind == DasRoutine.Kind.PROCEDURE) "procedure" else "function"
    builder.phrase("drop", type, ifExists(), currentScopeName(routine))
  }

  fun dropIndexBody(producer: DropProducer<out BasicIndex>) {
    builder.phrase("drop index", ifExists(), currentScopeName(producer.element))
  }

  fun dropTriggerBody(producer: DropProducer<out BasicTrigger>) {
    builder.phrase("drop trigger", ifExists(), currentScopeName(producer.element))
  }

  fun dropViewBody(producer: DropProducer<out BasicView>) {
    builder.phrase("drop view", ifExists(), currentScopeName(producer.element), cascade())
  }
}
