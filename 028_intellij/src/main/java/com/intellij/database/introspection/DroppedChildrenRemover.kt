/*
 * Walks a Postgres model database top-down, pruning foreign data wrappers, then each wrapper's
 * servers, then each server's user mappings against the given id set, but empties user mappings
 * entirely unless the retriever reports superuser.
 */
package com.intellij.database.introspection

import com.intellij.database.model.postgres.PostgresModDatabase

import gnu.trove.TLongHashSet

internal class DroppedChildrenRemover(
  private val retriever: PostgresIntrospector.MyDatabaseRetriever,
  private val ids: TLongHashSet
) : (PostgresModDatabase) -> Unit {
  override fun invoke(it: PostgresModDatabase) {
    // Wrappers are pruned before the loop, so servers of removed wrappers are never visited.
    removeDroppedChildren(ids, it.foreignDataWrappers)
    for (foreignDataWrapper in it.foreignDataWrappers) {
      removeDroppedChildren(ids, foreignDataWrapper.foreignServers)
      for (foreignServer in foreignDataWrapper.foreignServers) {
        // user mappings are kept only when introspecting as a superuser
        if (retriever.mySuper) {
          removeDroppedChildren(ids, foreignServer.userMappings)
        }
        else {
          foreignServer.userMappings.clear()
        }
      }
    }
  }
}
