@file:JvmName("ProducerKt")

package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement

/** What an operation does (create, drop, alter, ...); operations are told apart by identity. */
class OperationType(val debugName: String) {
  override fun toString() = debugName
}

/**
 * Writes the statements of one operation. Operations are generated in their dependency order and,
 * where that leaves a choice, in the order of their preliminary order strings.
 */
abstract class Producer(val type: OperationType) {
  abstract fun produce()

  /** The operation that carries this producer (set when the operation is made). */
  var scenarioOperation: Operation? = null

  /** The generator whose scenario holds this producer. */
  open val generator: AbstractCodeGenerator? get() = scenarioOperation?.generator

  /** The operations nested in this producer's operation. */
  val nestedOperations: List<Operation> get() = scenarioOperation?.children.orEmpty()

  open fun getPreliminaryOrder(): String = ""

  open fun shortText(): String = type.debugName

  override fun toString() = shortText()
}

/** A producer that is no element's, running the given block on itself. */
class SimpleProducer(type: OperationType, private val block: SimpleProducer.() -> Unit) : Producer(type) {
  override fun produce() = block()
}

/**
 * Kinds in the order their objects are created; a kind not listed sorts last.
 */
private val KIND_ORDER = listOf(
  ObjectKind.ROOT, ObjectKind.DATABASE, ObjectKind.SCHEMA, ObjectKind.SEQUENCE, ObjectKind.OBJECT_TYPE,
  ObjectKind.TABLE, ObjectKind.COLUMN, ObjectKind.KEY, ObjectKind.INDEX, ObjectKind.FOREIGN_KEY, ObjectKind.CHECK,
  ObjectKind.VIEW, ObjectKind.MAT_VIEW, ObjectKind.MAT_LOG, ObjectKind.ROUTINE, ObjectKind.ARGUMENT, ObjectKind.PACKAGE,
  ObjectKind.BODY, ObjectKind.TRIGGER, ObjectKind.RULE, ObjectKind.SCHEDULED_EVENT)

/** Two digits, so that kinds compare as strings in creation order. */
fun ObjectKind.orderString(): String {
  val i = KIND_ORDER.indexOf(this)
  return toFixedOrderString(if (i < 0) 99 else i, 2)
}

/** A non-negative number in fixed width, so that numbers compare as strings. */
fun toFixedOrderString(n: Int, width: Int = 6): String = n.toString().padStart(width, '0')

/** An object id in fixed width (negative ids sort first). */
fun toOrderString(id: Long): String = if (id < 0) "-" + (-id).toString().padStart(19, '0') else id.toString().padStart(19, '0')

/** Tells apart elements of equal name and kind within one run. */
fun BasicElement.identity(): String = Integer.toHexString(System.identityHashCode(this))
