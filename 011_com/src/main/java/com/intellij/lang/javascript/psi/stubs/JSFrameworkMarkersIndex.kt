/*
 * Records string markers in a stub index and finds the PSI elements stored under a given marker.
 * Indexing code calls index to add an occurrence of a marker to the sink. Queries go through
 * processElements, which walks the elements under the marker within the given scope and passes on
 * only those of the requested class. getElements runs that walk and gathers the matches into a
 * list.
 */
package com.intellij.lang.javascript.psi.stubs

import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.IndexSink
import com.intellij.psi.stubs.StringStubIndexExtension
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.stubs.StubIndexKey
import com.intellij.util.Processor
import com.intellij.util.SmartList

class JSFrameworkMarkersIndex : StringStubIndexExtension<PsiElement>() {

  override fun getKey(): StubIndexKey<String, PsiElement> = KEY

  companion object {
    /**
     * The index is registered and queried under this one key, so the name must stay stable.
     */
    val KEY: StubIndexKey<String, PsiElement> = StubIndexKey.createIndexKey("JS.framework.markers.index")

    @JvmStatic
    fun <T : PsiElement> getElements(marker: String, elementClass: Class<T>, project: Project, scope: GlobalSearchScope?): Collection<T> {
      val result = SmartList<T>()
      processElements(marker, elementClass, project, scope, Processor { el: T ->
        ProgressManager.checkCanceled()
        result.add(el)
        true
      })
      return result
    }

    @JvmStatic
    fun <T : PsiElement> processElements(marker: String, elementClass: Class<T>, project: Project, scope: GlobalSearchScope?, processor: Processor<in T>): Boolean {
      // Elements of other classes are skipped by returning true, so the walk continues past them.
      return StubIndex.getInstance().processElements(KEY, marker, project, scope, null, PsiElement::class.java, Processor { it ->
        if (elementClass.isInstance(it)) processor.process(it as T) else true
      })
    }

    @JvmStatic
    fun index(marker: String, sink: IndexSink) {
      sink.occurrence(KEY, marker)
    }
  }
}
