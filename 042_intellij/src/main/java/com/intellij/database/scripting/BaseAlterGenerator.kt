/*
 * Turns a list of element deltas between a source and a target database model into a scenario of
 * operations for an alter script. The constructor indexes the deltas by source and target element.
 * prepareScenario then walks the deltas from shallowest to deepest. Creations go to the creator,
 * removals go to the dropper, and alterations go to an AlterProducer chosen by element type, each
 * registered as an Operation under the scenario root. Producers declare the effects they provide
 * and require through ScenarioOperations, and key-like objects are handled as a drop plus a
 * create. The extra edge fixer splits a rename into two steps through a temporary name, and SQL
 * text is written later by each producer's produce.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicColumniation
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicForeignKey
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.delta.ElementCreation
import com.intellij.database.model.delta.ElementDelta
import com.intellij.database.model.delta.ElementRemotion
import com.intellij.database.model.families.NamingFamily

abstract class BaseAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask) : AbstractCodeGenerator(context, task) {
  companion object {
    /**
     * Operation type given to every AlterProducer, so alter steps are tagged apart from create and
     * drop steps.
     */
    val ALTER = OperationType("alter")
  }

  /**
   * Maps each element to the delta that names it, as source here and as target below. If two
   * deltas share an element, HashMap.put keeps the later one.
   */
  protected val bySource: HashMap<BasicElement, ElementDelta<*>>
  protected val byTarget: HashMap<BasicElement, ElementDelta<*>>

  /**
   * Source element to the Operation its AlterProducer registered. Registering again for the same
   * element, as the rename fixer does, overwrites the entry.
   */
  protected val prepared: HashMap<BasicElement, Operation> = HashMap()

  init {
    bySource = HashMap()
    byTarget = HashMap()
    for (d in task.correspondence) {
      d.sourceElement?.let { bySource.put(it, d) }
      d.targetElement?.let { byTarget.put(it, d) }
    }
  }

  override val task: ScriptingAlterTask get() = super.task as ScriptingAlterTask

  protected abstract val creator: BaseCreatingGenerator

  protected abstract val dropper: BaseDropGenerator

  /**
   * Counts the element itself plus each ancestor, so null gives 0 and an element whose parent has
   * no parent gives 2.
   */
  private fun depth(e: BasicElement?): Int {
    var d = 0
    var t = e
    while (t != null) {
      t = t.getParent()
      d++
    }
    return d
  }

  override fun prepareScenario() {
    // The stable sort by ascending depth makes parent deltas, such as a schema's, get prepared
    // before the deltas of their children. Deltas at equal depth keep their order from the
    // correspondence.
    val downwards = task.correspondence.sortedWith(Comparator { a, b -> depth(anyElement(a)) compareTo depth(anyElement(b)) })
    for (delta in downwards) {
      prepareElement(delta, scenario.root)
    }
    // Runs only after every delta has been prepared, so the dropper sees all drop operations at
    // once.
    dropper.fillDependencies()
  }

  /**
   * The argument e only fixes T for the result type; its value is not read, and the cast itself is
   * not checked at run time.
   */
  protected fun <T : BasicElement> cast(alteration: ElementAlteration<*>, e: T): ElementAlteration<T> = alteration as ElementAlteration<T>

  private fun <T : BasicElement> anyElement(delta: ElementDelta<out T>): T? = delta.sourceElement ?: delta.targetElement

  /**
   * The base version sends every delta to makeAlterOperation under the given root.
   */
  protected open fun prepareElement(element: ElementDelta<*>, root: Operation,
                                    forceRoot: Boolean = false): Operation? = makeAlterOperation(element, root)

  /**
   * Returns null for a delta that is none of the three kinds, and also when the chosen producer
   * reports nothing to change.
   */
  open fun makeAlterOperation(delta: ElementDelta<*>, root: Operation): Operation? {
    if (delta is ElementCreation<*>) {
      return makeCreateOperation(delta.targetElement, root)
    }
    else if (delta is ElementRemotion<*>) {
      return makeDropOperation(delta.sourceElement, root)
    }
    else if (delta is ElementAlteration<*>) {
      val producer = createAlterProducer(delta)
      return producer?.register(root)
    }
    else {
      return null
    }
  }

  private fun makeDropOperation(element: BasicElement, root: Operation): Operation? = dropper.prepareElement(element, root)

  private fun makeCreateOperation(element: BasicElement, root: Operation): Operation? {
    val operation = creator.prepareElement(element, root)
    if (operation != null) {
      // A created element requires the Modified effect of its parents, so it waits on any
      // alteration of the table or schema it lives in.
      ScenarioOperations.requires(operation, ScenarioOperations.parents(EffectType.Modified, element))
    }
    return operation
  }

  protected open fun createAlterProducer(elements: ElementAlteration<*>) : AlterProducer<*>? {
    val element = elements.sourceElement
    // The when takes the first branch that matches the source element. An element matching several
    // of these types gets the earlier producer, and anything else gets AlterUnknown, which only
    // writes an error comment.
    return when (element) {
      is BasicDatabase    -> AlterDatabase(cast(elements, element))
      is BasicSchema      -> AlterSchema(cast(elements, element))
      is BasicTable       -> AlterTable(cast(elements, element))
      is BasicTableColumn -> AlterTableColumn(cast(elements, element))
      is BasicKey         -> AlterKey(cast(elements, element))
      is BasicIndex       -> AlterIndex(cast(elements, element))
      is BasicForeignKey  -> AlterForeignKey(cast(elements, element))
      else                -> AlterUnknown(elements)
    }
  }

  open inner class AlterProducer<T : BasicElement>(elements: ElementAlteration<out T>)
    : ElementProducer<T>(ALTER, elements.sourceElement)
  {
    val to: T
    val isRename: Boolean
    /**
     * Temporary-name step: first is the temporary name, second is true when this step renames from
     * it and false when it renames to it. Setting it makes isAnyRename true even when source and
     * target names are equal.
     */
    var tmpName: Pair<String, Boolean>? = null
    val isAlterComment: Boolean

    init {
      to = elements.targetElement
      // Only name and comment are compared here; subclasses add their own flags and widen isEmpty.
      isRename = element.name != to.getName()
      isAlterComment = element.comment != to.comment
    }

    open fun isEmpty() = !isAnyRename() && !isAlterComment

    open fun register(root: Operation): Operation? = if (isEmpty()) null else registerThis(root)

    /**
     * Declares RenamedFrom and RenamedTo effects for a rename. If the target name is already taken
     * by a sibling in the source family, it also requires that sibling's RenamedFrom effect first.
     * The final Modified effect of the target is provided only when this step does not end at a
     * temporary name.
     */
    protected fun registerThis(root: Operation): Operation {
      val operation = Operation(this)
      prepared.put(element, operation)
      operation.setParent(root)

      if (isAnyRename()) {
        ScenarioOperations.provides(operation,
                          ScenarioOperations.invoke(EffectType.RenamedFrom, ScenarioOperations.renamed(element, null, fromNameOpt())),
                          ScenarioOperations.invoke(EffectType.RenamedTo, ScenarioOperations.renamed(element, to, toNameOpt())))
        if (toNameOpt() == null) {
          (element.parentFamily as? NamingFamily<*>)?.let {
            if (it[to.getName()] != null) {
              ScenarioOperations.requires(operation, ScenarioOperations.matches(EffectType.RenamedFrom, ScenarioOperations.renamed(element, to, null)))
            }
          }
        }
      }
      ScenarioOperations.requires(operation, ScenarioOperations.children(EffectType.Unexistent, element))
      ScenarioOperations.requires(operation, ScenarioOperations.children(EffectType.Modified, to))
      if (toNameOpt() == null) ScenarioOperations.provides(operation, ScenarioOperations.invoke(EffectType.Modified, to))
      return operation
    }

    open override fun produce() {
      // Rename must come before the comment, because the comment and the subclass statements
      // address the object by toName(), the new name.
      if (isAnyRename()) produceRename()
      if (isAlterComment) produceAlterComment()
    }

    fun isAnyRename(): Boolean = isRename || tmpName != null

    protected open fun produceAlterComment() {
      genericAlterComment(this)
    }

    protected open fun produceRename() {
      genericRename(this)
    }

    /**
     * While renaming away from a temporary name, that name is the current one; otherwise the
     * source element's real name is used.
     */
    fun fromName(): String? = fromNameOpt() ?: element.realName

    fun toName(): String? = toNameOpt() ?: to.realName

    /**
     * Example: tmpName ("a_dg_tmp", true) gives "a_dg_tmp" here and null from toNameOpt, while
     * ("a_dg_tmp", false) gives the reverse.
     */
    fun fromNameOpt(): String? = tmpName?.let { if (it.second) it.first else null }

    fun toNameOpt(): String? = tmpName?.let { if (!it.second) it.first else null }

    override fun shortText(): String {
      val p = super.shortText()
      val tmpName = tmpName ?: return p
      // Shown as "(<-name)" for the step into the temporary name and "(->name)" for the step out
      // of it.
      val d = if (tmpName.second) "->" else "<-"
      return StringBuilder().append(p).append('(').append(d).append(tmpName.first).append(')').toString()
    }

    /**
     * Replaces the alteration with a drop of the source and a create of the target, where the
     * create requires the source to be gone. Null is returned and nothing is added to prepared, so
     * the producer itself never becomes an operation.
     */
    protected fun registerDropCreate(root: Operation): Operation? {
      makeDropOperation(element, root)
      makeCreateOperation(to, root)?.let {
          ScenarioOperations.requires(it, ScenarioOperations.matches(EffectType.Unexistent, element))
        }

      return null
    }
  }

  override fun getEdgeFixers(): List<EdgeFixer> = dropper.getEdgeFixers() + creator.getEdgeFixers() + cyclicRenameFixer

  /**
   * Handles an edge between two rename operations, such as a and b swapping names. The first
   * rename, a to b, is detached and re-registered as a to a_dg_tmp. A second step is then added
   * from a_dg_tmp to b, which requires the first step's RenamedTo effect. Returns true once the
   * split is made, and false when either producer is not an alteration, the first is already
   * split, or either is not a plain rename.
   */
  private val cyclicRenameFixer = object : EdgeFixer {
    override fun fix(root: Operation, op1: Operation, op2: Operation): Boolean {
      val r1 = op1.getProducer() as? AlterProducer<*>        ?: return false
      val r2 = op2.getProducer() as? AlterProducer<*>        ?: return false

      if (!r1.isRename || r1.tmpName != null || !r2.isRename) return false
      val tmp = r1.element.getName() + "_dg_tmp"
      val p = op1.getParent()!! as Operation
      op1.setParent(null)
      r1.tmpName = tmp to false
      r1.register(p)
      // Alteration from the target to itself has no name or comment difference, so only the
      // temporary name set next makes this producer non-empty.
      val producer4 = createAlterProducer(ElementAlteration(r1.to, r1.to))
      if (producer4 != null) {
        producer4.tmpName = tmp to true
        val operation1 = producer4.register(p)
        ScenarioOperations.requires(operation1 ?: return true,
                          ScenarioOperations.matches(EffectType.RenamedTo, ScenarioOperations.renamed(r1.element, null, tmp)))
      }
      return true
    }

    override fun isBackward(): Boolean = true

    override fun requiresResolve() = true
  }

  open inner class AlterDatabase<T : BasicDatabase>(columns: ElementAlteration<out T>) : AlterProducer<T>(columns)

  open inner class AlterSchema<T : BasicSchema>(columns: ElementAlteration<out T>) : AlterProducer<T>(columns)

  open inner class AlterTable<T : BasicTable>(tables: ElementAlteration<out T>) : AlterProducer<T>(tables)

  open inner class AlterTableColumn<T : BasicTableColumn>(columns: ElementAlteration<out T>) : AlterProducer<T>(columns) {
    /**
     * These flags compare the source and target column directly, so any change in data type, NOT
     * NULL or default expression is caught.
     */
    val isAlterType = element.dataType != to.dataType
    val isAlterNullable = element.isNotNull != to.isNotNull
    val isAlterDefault = element.defaultExpression != to.defaultExpression

    override fun isEmpty() = super.isEmpty()
                             && !isAlterType && !isAlterNullable && !isAlterDefault

    /**
     * Every statement after the rename addresses the column by toName(), which relies on the
     * rename having been written first.
     */
    override fun produce() {
      super.produce()
      if (isAlterType)     produceAlterType()
      if (isAlterNullable) produceAlterNullable()
      if (isAlterDefault)  produceAlterDefault()
    }

    /**
     * Writes "<alter table> rename column from to to", putting a "???" placeholder with a note
     * where a name is missing.
     */
    override fun produceRename() {
      coding {
        alterTable(element.table)
        builder.words(" rename column ")
        val from = fromName()?.naming()
        if (from == null) builder.append("???", null, false, "no column name") else builder.append(from)
        builder.append(" to ")
        val target = toName()?.naming()
        if (target == null) builder.append("???", null, false, "no column name") else builder.append(target)
      }
    }

    protected open fun produceAlterType() {
      coding {
        alterColumn(element, toName())
        builder.words(" type ")
        builder.append(to.dataType.toString())
      }
    }

    protected open fun produceAlterNullable() {
      coding {
        alterColumn(element, toName())
        builder.words(if (to.isNotNull) " set not null" else " drop not null")
      }
    }

    protected open fun produceAlterDefault() {
      coding {
        alterColumn(element, toName())
        val defaultExpression = to.defaultExpression
        // A null target default drops the default; any other value is written back as it is, after
        // "set default".
        if (defaultExpression == null) builder.words(" drop default")
        else builder.words(" set default $defaultExpression")
      }
    }
  }

  @Suppress("EXPOSED_SUPER_CLASS")
  inner open class AlterIndex<T : BasicIndex>(indices: ElementAlteration<out T>) : AlterColumniation<T>(indices) {
    /**
     * A change in uniqueness alone is enough to make the index non-empty, and then
     * AlterColumniation's register drops and recreates it.
     */
    val isAlterType = element.isUnique != to.isUnique

    override fun checkAlterColumns(): Boolean {
      val rev1 = element.reverseColNames
      val rev2 = to.reverseColNames
      if (rev1.size != rev2.size) return true
      val f1 = element.likeTable!!.columns
      val f2 = to.likeTable!!.columns
      return checkAlterColumnsImpl(f1, f2, element.colNames, to.colNames) { n1, n2 ->
        when {
          rev1.contains(n1) != rev2.contains(n2) -> true
          n1.startsWith('\u001b') || n2.startsWith('\u001b') -> n1 != n2
          else                                   -> null
        }
      }
    }

    override fun isEmpty() = super.isEmpty() && !isAlterType
  }

  protected open inner class AlterKey(indices: ElementAlteration<out BasicKey>) : AlterColumniation<BasicKey>(indices) {
    val isAlterPrimary = element.isPrimary != to.isPrimary

    override fun isEmpty() = super.isEmpty() && !isAlterPrimary
  }

  protected open inner class AlterForeignKey(indices: ElementAlteration<out BasicForeignKey>) : AlterColumniation<BasicForeignKey>(indices) {
    /**
     * Computed during construction, after the columns check in the base class has run.
     */
    val isAlterRef = checkAlterRef()
    val isAlterActions = element.onUpdate != to.onUpdate || element.onDelete != to.onDelete
                         || element.isDeferrable != to.isDeferrable || element.isInitiallyDeferred != to.isInitiallyDeferred

    /**
     * Same per-position test as checkAlterColumnsImpl without an extra rule: each source column
     * must correspond, through a delta, to the target column at the same index.
     */
    override fun checkAlterColumns(): Boolean {
      val f1 = element.likeTable!!.columns
      val f2 = to.likeTable!!.columns
      val cols1 = element.colNames
      val cols2 = to.colNames

      if (cols1.size != cols2.size) return true
      for (i in cols1.indices) {
        val n1 = cols1[i]
        val n2 = cols2[i]

        val c1 = f1[n1]
        val c2 = f2[n2]

        if (!isAlteredTo(c1, c2)) return true
      }
      return false
    }

    /**
     * The referenced schema, the referenced table and each referenced column at the same position
     * must all correspond through deltas. Otherwise the foreign key counts as changed.
     */
    private fun checkAlterRef(): Boolean {
      if (!isAlteredTo(element.refSchema, to.refSchema)) return true
      if (!isAlteredTo(element.refTable, to.refTable)) return true

      val f1 = element.refTable!!.columns
      val f2 = to.refTable!!.columns
      val cols1 = element.refColNames
      val cols2 = to.refColNames

      if (cols1.size != cols2.size) return true
      for (i in cols1.indices) {
        val n1 = cols1[i]
        val n2 = cols2[i]

        val c1 = f1[n1]
        val c2 = f2[n2]

        if (!isAlteredTo(c1, c2)) return true
      }
      return false
    }

    override fun isEmpty() = super.isEmpty() && !isAlterActions && !isAlterRef

  }

  protected open inner class AlterColumniation<T : BasicColumniation>(indices: ElementAlteration<out T>) : AlterProducer<T>(indices) {
    /**
     * Set while the base AlterProducer is already built, so element and to are available to
     * overrides.
     */
    val isAlterColumns = checkAlterColumns()

    protected open fun checkAlterColumns(): Boolean {
      val f1 = element.likeTable!!.columns
      val f2 = to.likeTable!!.columns
      return checkAlterColumnsImpl(f1, f2, element.colNames, to.colNames)
    }

    override fun isEmpty() = super.isEmpty() && !isAlterColumns

    /**
     * Any difference, including a plain rename, makes the object get dropped and recreated rather
     * than altered in place.
     */
    override fun register(root: Operation): Operation? = if (isEmpty()) null else registerDropCreate(root)
  }

  /**
   * Null when the kind has no code; the generic rename and comment then write an error comment
   * instead. A code "x-y" becomes "x y".
   */
  protected open fun getKindName(kind: ObjectKind): String? = kind.code()?.replace("-", " ")

  protected open fun <T : BasicElement> genericRename(producer: AlterProducer<T>) {
    coding {
      val type = getKindName(producer.element.kind)
      if (type == null) {
        builder.appendErrorComment("rename of ${producer.element.kind} not supported")
      } else {
        // Uses the current name, or the temporary one when renaming away from it, to address the
        // object, and writes "???" when no target name exists.
        builder.phrase("alter", type, currentScopeName(producer.element, producer.fromNameOpt()), "rename to", producer.toName()?.naming() ?: "???")
      }
    }
  }

  protected open fun <T : BasicElement> genericAlterComment(producer: AlterProducer<T>) {
    coding {
      val type = getKindName(producer.element.kind)
      if (type == null) {
        builder.appendErrorComment("comment on ${producer.element.kind} not supported")
      } else {
        val comment = producer.to.comment
        // Addresses the object by its new name, since produce writes the rename first. A null
        // comment is written as the literal null.
        builder.phrase("comment on", type, currentScopeName(producer.element, producer.toName()), "is", comment?.sqlString ?: "null")
      }
    }
  }

  protected open inner class AlterUnknown(elements: ElementAlteration<*>) : AlterProducer<BasicElement>(elements) {
    /**
     * Never empty, so every unknown alteration registers an operation and leaves an error comment
     * in the script.
     */
    override fun isEmpty(): Boolean = false

    override fun produce() {
      coding { builder.appendErrorComment("alter of ${element.kind} not supported") }
    }
  }

  /**
   * With rename given, the column is addressed by that name instead of its real name. A missing
   * name is written as "???" with the note "unknown column".
   */
  fun alterColumn(c: BasicLikeColumn, rename: String? = null) {
    alterTable(c.likeTable)
    builder.append(" alter column ")
    val name = (rename ?: c.realName)?.naming()
    if (name == null) builder.append("???", null, false, "unknown column") else builder.append(name)
  }

  /**
   * Compares two column lists position by position. A size difference means changed. At each
   * position, extra may decide: true means changed, false means skip that position, and null falls
   * through to the column lookup. Example: with deltas a to a and b to b, the lists [a, b] and [b,
   * a] return true at index 0, because a's target is not b. Reordering therefore counts as a
   * change.
   */
  protected fun checkAlterColumnsImpl(f1: NamingFamily<out BasicLikeColumn>,
                                      f2: NamingFamily<out BasicLikeColumn>,
                                      cols1: List<String>,
                                      cols2: List<String>,
                                      extra: (n1: String, n2:String) -> Boolean? = { _, _ -> null }): Boolean {
    if (cols1.size != cols2.size) return true
    for (i in cols1.indices) {
      val n1 = cols1[i]
      val n2 = cols2[i]
      val e = extra(n1, n2)
      if (e != null) {
        if (e) return true
        continue
      }

      val c1 = f1[n1]
      val c2 = f2[n2]

      if (!isAlteredTo(c1, c2)) return true
    }
    return false
  }

  /**
   * True when both sides are null, or when e1 is the source of a delta whose target is e2. An
   * element with no delta at all never counts as altered to anything.
   */
  protected fun isAlteredTo(e1: BasicElement?,
                            e2: BasicElement?): Boolean {
    if (e1 == null && e2 == null) return true
    if (e1 == null || e2 == null) return false
    val delta = bySource[e1] ?: return false
    return delta.targetElement == e2
  }
}
