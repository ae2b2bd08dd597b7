/*
 * Ties a Producer to one model element: produce runs the optional delegate with this producer, and
 * getPreliminaryOrder builds a sortable key. The key is made from the element and its ancestors up
 * to the nearest major object. Parts are joined by dots with the outermost first, so elements
 * under the same parent share a prefix.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicArrangedElement
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIdentifiedElement
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.database.model.basic.BasicOverloadable
import com.intellij.database.util.BasicPaths

open class ElementProducer<T : BasicElement>(type: OperationType, val element: T, val delegate: ((ElementProducer<T>) -> Unit)? = null) : Producer(type) {
  @Suppress("UNCHECKED_CAST")
  private fun <U : BasicElement> cast(e: U): ElementProducer<U> {
    assert(e == element)
    return this as ElementProducer<U>
  }

  /**
   * With a null delegate, produce does nothing.
   */
  override fun produce() = delegate?.invoke(this) ?: Unit

  /**
   * The walk stops after the first BasicMajorObject, or at the root if there is none. A column
   * inside a table gives "tablePart.columnPart".
   */
  override fun getPreliminaryOrder(): String {
    val b = StringBuilder(60)
    var e: BasicElement? = element
    while (e != null) {
      if (b.isNotEmpty()) b.insert(0, '.')
      b.insert(0, getPreliminaryOrderPart(e))
      if (e is BasicMajorObject) break
      e = e.parent
    }
    return b.toString()
  }

  /**
   * A part is the kind's order string, an underscore, then a suffix chosen by the first matching
   * type: a fixed-width position, an object id, or a "?_" name prefix. An identity suffix then
   * separates elements that tie, and an element of none of these types gets "?????".
   */
  fun getPreliminaryOrderPart(element: BasicElement): String {
    val kind = element.kind
    val kindOrder = kind.orderString()
    val elementOrder = when (element) {
      is BasicArrangedElement -> "#${toFixedOrderString(element.position)}#${element.identity()}"
      is BasicIdentifiedElement -> "${toOrderString(element.objectId)}#${element.identity()}"
      is BasicOverloadable -> "?_${element.identity()}"
      is BasicNamedElement -> {
        val realName = element.realName ?: "???"
        "?_${realName}#${element.identity()}"
      }
      else -> "?????"
    }
    return "${kindOrder}_$elementOrder"
  }


  /**
   * The short text is the operation type's debug name plus the element's kind code, and toString
   * adds the element's display path.
   */
  override fun shortText() = "${type.debugName} ${element.kind.code()}"
  override fun toString() = shortText() + ' ' + BasicPaths.of(element).displayName
}
