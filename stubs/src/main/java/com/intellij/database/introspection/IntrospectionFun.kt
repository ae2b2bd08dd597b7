// Stand-in for the host: helper functions of the introspectors.
package com.intellij.database.introspection

import com.intellij.database.model.basic.BasicIdentifiedElement
import gnu.trove.TLongHashSet

/** Removes from [children] the objects whose ids are among the dropped [ids]. */
fun removeDroppedChildren(ids: TLongHashSet, children: MutableCollection<out BasicIdentifiedElement>) {
  children.removeIf { ids.contains(it.objectId) }
}
