package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicArgument
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicForeignKey
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicView
import com.intellij.openapi.util.Condition

/**
 * Creates elements. A table is created in one statement with its columns, keys and foreign keys,
 * followed by its indexes; an element of a table created on its own is added by an alter table.
 */
open class BaseCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context, task) {
  /** Each element's single create operation. */
  protected val prepared = LinkedHashMap<BasicElement, Operation>()

  override fun makeOperation(element: BasicElement): Operation? = prepareElement(element, scenario.root)

  override fun prepareScenario() {
    (task as ScriptingSingleModelTask).elements.forEach { prepareElement(it, scenario.root) }
  }

  /** A repeat request returns the operation made first. */
  open fun prepareElement(element: BasicElement, root: Operation): Operation? =
    prepared[element] ?: createProducer(element).register(root)

  protected open fun createProducer(element: BasicElement): CreateProducer<*> = when (element) {
    is BasicDatabase -> CreateDatabase(element)
    is BasicSchema -> CreateSchema(element)
    is BasicTable -> CreateTable(element)
    is BasicLikeColumn -> CreateLikeColumn(element)
    is BasicKey -> CreateKey(element)
    is BasicForeignKey -> CreateForeignKey(element)
    is BasicIndex -> CreateIndex(element)
    is BasicSequence -> CreateSequence(element)
    is BasicSourceAware -> CreateSourceAware(element)
    else -> CreateUnknown(element)
  }

  open inner class CreateProducer<T : BasicElement>(e: T) : ElementProducer<T>(CREATE, e) {
    override val generator: BaseCreatingGenerator get() = this@BaseCreatingGenerator

    var operation: Operation? = null
      private set

    /**
     * The created element exists in its final form afterwards; the elements it depends on must
     * exist before it.
     */
    open fun register(root: Operation): Operation {
      val op = Operation(this)
      op.parent = root
      operation = op
      prepared[element] = op
      op.provides(EffectType.Modified(element))
      element.predecessors.forEach { op.requires(matches(EffectType.Modified, it)) }
      return op
    }

    override fun produce() {
      coding { builder.appendErrorComment("unknown how to create ${element.kind.name} ${getScr(element.name)}") }
    }
  }

  open inner class CreateDatabase(element: BasicDatabase) : CreateProducer<BasicDatabase>(element) {
    override fun produce() = coding { builder.phrase("create database", getScr(element.name)) }
  }

  open inner class CreateSchema(element: BasicSchema) : CreateProducer<BasicSchema>(element) {
    override fun produce() = coding { builder.phrase("create schema", getScr(element.name)) }
  }

  open inner class CreateSequence(element: BasicSequence) : CreateProducer<BasicSequence>(element) {
    override fun produce() = coding { builder.phrase("create sequence", currentScopeName(element)) }
  }

  open inner class CreateUnknown(element: BasicElement) : CreateProducer<BasicElement>(element)

  open inner class CreateSourceAware(element: BasicSourceAware) : CreateProducer<BasicSourceAware>(element) {
    override fun produce() = generateSourceAwareUsingSources(element)
  }

  /**
   * The table's own elements are planned nested in it, so that they are written inside its
   * statement; one planned before on its own is written on its own.
   */
  open inner class CreateTable(element: BasicTable) : CreateProducer<BasicTable>(element) {
    override fun register(root: Operation): Operation {
      val op = super.register(root)
      element.children.forEach {
        val inline = it is BasicLikeColumn || it is BasicKey || it is BasicForeignKey || it is BasicIndex
        prepareElement(it, if (inline) op else root)
      }
      return op
    }

    override fun produce() {
      val inline = element.children.filter { prepared[it]?.parent == operation }
      val items = ArrayList<String>()
      inline.filterIsInstance<BasicLikeColumn>().sortedBy { it.position }.forEach { items.add(makeColumnDefinition(it)) }
      inline.filterIsInstance<BasicKey>().forEach { items.add(makeKeyDefinition(it)) }
      inline.filterIsInstance<BasicForeignKey>().forEach { items.add(makeForeignKeyDefinition(it)) }
      coding {
        builder.phrase("create table", currentScopeName(element))
        builder.append("\n(\n")
        val before = builder.text.length
        generateAdditionalTableItems(element)
        if (builder.text.length > before) builder.append("\n")
        builder.append(items.joinToString(",\n") { "    $it" })
        builder.append("\n)")
      }
      inline.filterIsInstance<BasicIndex>().forEach { index -> coding { createIndexBody(index) } }
    }
  }

  /** A column added to an existing table. */
  open inner class CreateLikeColumn(element: BasicLikeColumn) : CreateProducer<BasicLikeColumn>(element) {
    protected open fun appendColumnWord() = false

    override fun produce() = coding {
      alterTable(element.likeTable)
      builder.phrase("add", if (appendColumnWord()) "column" else null, makeColumnDefinition(element))
    }
  }

  open inner class CreateKey(element: BasicKey) : CreateProducer<BasicKey>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      builder.phrase("add", makeKeyDefinition(element))
    }
  }

  open inner class CreateForeignKey(element: BasicForeignKey) : CreateProducer<BasicForeignKey>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      builder.phrase("add", makeForeignKeyDefinition(element))
    }
  }

  open inner class CreateIndex(element: BasicIndex) : CreateProducer<BasicIndex>(element) {
    override fun produce() = coding { createIndexBody(element) }
  }

  /**
   * Writes the table's items other than columns and constraints (e.g. a distribution clause), each
   * followed by a comma, first in the table's item list.
   */
  open fun generateAdditionalTableItems(table: BasicTable) {}

  /** The column's name and its specification. */
  open fun makeColumnDefinition(column: BasicLikeColumn): String = getScr(column.name) + " " + makeColumnSpecification(column)

  /** The column's specification as the dialect writes it. */
  open fun makeColumnSpecification(column: BasicLikeColumn): String =
    makeNormalColumnSpecification(column) ?: generalColumnSpecification(column)

  /** The specification of a column the dialect adds nothing to; a dialect may add to it (e.g. an identity clause). */
  open fun makeNormalColumnSpecification(column: BasicLikeColumn): String? = generalColumnSpecification(column)

  /** Type, default and nullability of the column, e.g. "integer default 0 not null". */
  open fun generalColumnSpecification(column: BasicLikeColumn): String =
    phrase(script(column.dataType), column.defaultExpression?.let { "default $it" }, if (column.isNotNull) "not null" else null)!!

  protected fun columnList(names: List<String>): String = names.joinToString(", ", "(", ")") { getScr(it) }

  open fun makeKeyDefinition(key: BasicKey): String =
    phrase("constraint", getScr(key.name), if (key.isPrimary) "primary key" else "unique", columnList(key.colNames))!!

  open fun makeForeignKeyDefinition(fk: BasicForeignKey): String =
    phrase("constraint", getScr(fk.name), "foreign key", columnList(fk.colNames),
           "references", fk.refTable?.let { currentScopeName(it) } ?: "???", columnList(fk.refColNames),
           fk.onUpdate?.let { "on update $it" }, fk.onDelete?.let { "on delete $it" })!!

  protected fun createIndexBody(index: BasicIndex) {
    val cols = index.colNames.joinToString(", ", "(", ")") { if (it in index.reverseColNames) getScr(it) + " desc" else getScr(it) }
    builder.phrase("create", if (index.isUnique) "unique" else null, "index", currentScopeName(index),
                   "on", index.likeTable?.let { currentScopeName(it) } ?: "???", cols)
  }

  /** The arguments written in a routine's parameter list: all but its return value. */
  val argumentFilter: Condition<BasicArgument> = Condition { !it.argumentDirection.isReturnOrResult }

  /** Routines and views may be replaced in place. */
  fun ObjectKind.createOrReplace(): String =
    if (this == ObjectKind.ROUTINE || this == ObjectKind.VIEW) "create or replace" else "create"

  @JvmName("createOrReplaceFor")
  fun createOrReplace(kind: ObjectKind): String = kind.createOrReplace()

  /** "if not exists" where the script is asked to tolerate existing objects. */
  fun ifNotExists(kind: ObjectKind): String? = if (context.options[ScriptingOptionStatic.IF_EXISTS]) "if not exists" else null

  /** The source text as one fragment of the given kind. */
  fun CharSequence.first(kind: CompositeText.Kind): CompositeText.Fragment = CompositeText.Fragment(toString(), kind)

  /** The element's source as the server gave it. */
  protected open fun generateSourceAwareUsingSources(element: BasicSourceAware) {
    val text = element.sourceText
    coding {
      if (text != null) builder.append(text, CompositeText.Kind.ORIGINAL_TEXT)
      else builder.appendErrorComment("missing source code for " + currentScopeName(element))
    }
  }

  /** Writes "create <type> name(args) <ret>" and the routine's source. */
  fun createRoutineBody(producer: CreateProducer<out BasicRoutine>, type: String, args: String, ret: String?) {
    val routine = producer.element
    builder.phrase(routine.kind.createOrReplace(), type, currentScopeName(routine) + "(" + args + ")", ret)
    val text = routine.sourceText
    if (text != null) builder.append(text, CompositeText.Kind.ORIGINAL_TEXT)
    else builder.appendErrorComment("missing source code for " + currentScopeName(routine))
  }

  /** Writes "create view name as" and the view's query. */
  fun createViewBody(producer: CreateProducer<out BasicView>) {
    val view = producer.element
    builder.phrase(view.kind.createOrReplace(), "view", currentScopeName(view), "as")
    val text = view.sourceText
    if (text != null) builder.append(text, CompositeText.Kind.ORIGINAL_TEXT)
    else builder.appendErrorComment("missing source code for " + currentScopeName(view))
  }

  companion object {
    val CREATE = OperationType("create")
  }
}
