/*
 * Caches JSType values for a project, keyed by a pair of type checker id and type id. Every read
 * and write first clears the whole cache if the project's PSI modification count has changed. Each
 * write moves its key to the end of the map, then trims the oldest-put entries from the front
 * until the size fits the registry limit.
 */
package com.intellij.lang.typescript.tsc

import com.intellij.lang.javascript.psi.JSType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.util.PsiModificationTracker

class JsTypeCache(val project: Project) {
  private val myCachedTypes = LinkedHashMap<Pair<Int, Int>, JSType>()
  private var myCurrentPsiModificationCount: Long = 0

  @Synchronized
  fun getType(ideTypeCheckerId: Int, typeId: Int): JSType? {
    cleanIfPsiModified()
    return myCachedTypes[Pair(ideTypeCheckerId, typeId)]
  }

  fun putType(ideTypeCheckerId: Int, typeId: Int, jsType: JSType) {
    val cacheMaxSize = Registry.intValue("typescript.compiler.typeCacheSize")

    synchronized(this) {
      cleanIfPsiModified()
      myCachedTypes.remove(Pair(ideTypeCheckerId, typeId)) //put in the end of the map
      myCachedTypes[Pair(ideTypeCheckerId, typeId)] = jsType
      // With a limit of 100 and 103 entries after the put, the three entries put longest ago are
      // removed; reads by getType do not change this order.
      val toRemove = myCachedTypes.size - cacheMaxSize
      if (toRemove > 0) {
        val itr = myCachedTypes.iterator()
        for (i in 1..toRemove) {
          if (!itr.hasNext()) break
          itr.next()
          itr.remove()
        }
      }
    }
  }

  private fun cleanIfPsiModified() {
    val modificationCount = PsiModificationTracker.getInstance(project).modificationCount
    if (myCurrentPsiModificationCount != modificationCount) {
      myCachedTypes.clear()
      myCurrentPsiModificationCount = modificationCount
    }
  }
}
