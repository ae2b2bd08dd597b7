/*
 * Supplies indexing data for JS PSI elements, taking it from the element's green stub when one
 * exists and computing it from the PSI tree otherwise. getIndexingData returns null at once for a
 * stub that carries no indexing data. Every other request goes through a stub-build-optimized
 * cached value named "js.implicitElement.indexingData", whose provider reuses the stub's data or
 * runs JSElementIndexingDataCalculator when there is no green stub.
 */
package com.intellij.lang.javascript.psi

import com.intellij.extapi.psi.StubBasedPsiElementBase
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData
import com.intellij.lang.javascript.psi.stubs.JSImplicitElementProviderStub
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.stubs.StubBuildCachedValuesManager
import com.intellij.psi.util.CachedValueProvider

class BackendJSIndexingDataHolderSupport : JSIndexingDataHolderSupport {
  override fun getIndexingData(indexingDataHolder: JSIndexingDataHolder): JSElementIndexingData? {
    // The cast assumes every holder is a StubBasedPsiElementBase; greenStub is null when the
    // element is not backed by a stub.
    val stub: JSImplicitElementProviderStub<*>? = (indexingDataHolder as StubBasedPsiElementBase<*>).greenStub as JSImplicitElementProviderStub<*>?

    // a stub without an indexing data structure has nothing to index
    return if (stub != null && stub.indexingData == null) null else calcAndCacheIndexingData(indexingDataHolder)
  }

  companion object {
    private fun calcAndCacheIndexingData(indexingDataHolder: JSIndexingDataHolder): JSElementIndexingData? {
      return StubBuildCachedValuesManager.getCachedValueStubBuildOptimized(indexingDataHolder, INDEXING_DATA_PROVIDER)
    }

    private val INDEXING_DATA_PROVIDER: StubBuildCachedValuesManager.StubBuildCachedValueProvider<JSElementIndexingData, JSIndexingDataHolder> = StubBuildCachedValuesManager.StubBuildCachedValueProvider(
      "js.implicitElement.indexingData"
    ) { holder ->
      val stub: JSImplicitElementProviderStub<*>? = (holder as StubBasedPsiElementBase<*>).greenStub as JSImplicitElementProviderStub<*>?
      var jsIndexingData: JSElementIndexingData? = stub?.indexingData
      // Only a missing stub triggers calculation; a present stub's indexingData is used as is.
      if (stub == null) {
        jsIndexingData = JSElementIndexingDataCalculator.calculateIndexingData(holder)
      }
      // The holder is the dependency, so the cached value follows that element's changes.
      CachedValueProvider.Result.create(jsIndexingData, holder)
    }
  }
}
