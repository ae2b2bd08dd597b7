/*
 * Keeps a per-thread record of the PSI element at which JavaScript types are being evaluated, and
 * whether gists are being calculated, and derives the applicable tsconfig and its file from it on
 * demand. Scoped wrappers put a State into a ThreadLocal, run the callback, and then remove or
 * restore it in finally. Poly symbol query and reference-provider listeners set state around those
 * operations and tag it with a Source, so each after-callback clears only what its before-callback
 * installed. A coroutine context element carries a captured state into child tasks, stacking
 * entries through prevState.
 */
package com.intellij.lang.javascript.evaluation

import com.intellij.concurrency.IntelliJContextElement
import com.intellij.concurrency.currentThreadContext
import com.intellij.concurrency.installThreadContext
import com.intellij.javascript.JSBuiltInTypeEngineEvaluation
import com.intellij.javascript.jsPsiContext
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.model.Symbol
import com.intellij.model.psi.PsiExternalReferenceHost
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.Logger
import com.intellij.polySymbols.query.PolySymbolQueryExecutorListener
import com.intellij.polySymbols.query.PolySymbolQueryParams
import com.intellij.polySymbols.references.PsiPolySymbolReferenceProviderListener
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.util.application
import java.util.function.Supplier
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmStatic

object JSTypeEvaluationLocationProvider {

  @JvmStatic
  fun <T> withTypeEvaluationLocation(location: PsiElement?, supplier: () -> T): T {
    // A null location runs the supplier with no state change and no engine forcing.
    if (location == null) return supplier()

    val currentState = evaluationLocation.get()

    // Only the outermost call installs a location. If an enclosing call set A and this call passes
    // B, the supplier still sees A.
    if (currentState == null) {
      evaluationLocation.set(State(location = location, calculatingGists = false))
    }

    try {
      if (currentState != null) {
        // The location is already set by an enclosing call
        return supplier()
      }
      else {
        // Whether to force the built-in type engine is decided only by the outermost call, from
        // its own location.
        return if (forceBuiltInTypeEngine(location)) {
          JSBuiltInTypeEngineEvaluation.forceTypeEngine(supplier)
        }
        else {
          supplier()
        }
      }
    }
    finally {
      // Only the call that installed the state removes it, so nested calls leave the enclosing
      // state in place.
      if (currentState == null) {
        evaluationLocation.remove()
      }
    }
  }

  @JvmStatic
  fun withTypeEvaluationLocation(location: PsiElement?, runnable: Runnable) {
    if (location == null) {
      runnable.run()
      return
    }

    val currentState = evaluationLocation.get()

    if (currentState == null) {
      evaluationLocation.set(State(location = location, calculatingGists = false))
    }

    try {
      if (currentState != null) {
        // The location is already set by an enclosing call
        runnable.run()
      }
      else {
        if (forceBuiltInTypeEngine(location)) {
          JSBuiltInTypeEngineEvaluation.forceTypeEngine { runnable.run() }
        }
        else {
          runnable.run()
        }
      }
    }
    finally {
      if (currentState == null) {
        evaluationLocation.remove()
      }
    }
  }

  /**
   * Asks the dialect handler under read access, taking a blocking read action only when the thread
   * does not already hold one.
   */
  private fun forceBuiltInTypeEngine(location: PsiElement) =
    if (application.isReadAccessAllowed) {
      JSDialectSpecificHandlersFactory.forElement(location).shouldForceBuiltInTypeEngine(location)
    }
    else {
      runReadActionBlocking {
        JSDialectSpecificHandlersFactory.forElement(location).shouldForceBuiltInTypeEngine(location)
      }
    }

  /**
   * Unlike withTypeEvaluationLocation, this overrides any enclosing location for the duration and
   * then restores the previous state. It never consults engine forcing.
   */
  @JvmStatic
  fun <T> withTypeEvaluationLocationForced(location: PsiElement?, supplier: () -> T): T {
    if (location == null) return supplier()

    val currentState = evaluationLocation.get()

    evaluationLocation.set(State(location = location, calculatingGists = false))

    try {
      return supplier()
    }
    finally {
      if (currentState == null) {
        evaluationLocation.remove()
      }
      else {
        evaluationLocation.set(currentState)
      }
    }
  }

  /**
   * The location may be null here, so inside the runnable typeEvaluationLocation can be null while
   * isCalculatingGists is true.
   */
  @JvmStatic
  fun withGistCalculation(location: PsiElement?, runnable: Runnable) {
    val currentState = evaluationLocation.get()
    evaluationLocation.set(State(location = location, calculatingGists = true))
    try {
      runnable.run()
    }
    finally {
      if (currentState == null) {
        evaluationLocation.remove()
      }
      else {
        evaluationLocation.set(currentState)
      }
    }
  }

  /**
   * The cache is keyed on the tsconfig file when the state resolves one, otherwise on the
   * containing file. If an enclosing location is already set, it is not replaced, so the config
   * comes from that enclosing location.
   */
  fun <T> getCachedValueOnCurrentTsConfig(location: PsiElement, provider: CachedValueProvider<T>): T {
    val file = location.containingFile
    return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(file) {
      CachedValuesManager.getManager(location.project).getCachedValue(typeEvaluationConfigFile ?: file, provider)
    }
  }

  /**
   * A null or absent value means no location is set. The wrappers save the previous value in a
   * local variable rather than in prevState.
   */
  private val evaluationLocation: ThreadLocal<State?> = ThreadLocal()

  private const val LOCATION_NOT_SET_MESSAGE = "JS type evaluation location is not set"

  /**
   * Logs an error instead of throwing, and reports to the caller whether a location is set.
   */
  fun checkLocationIsSet(): Boolean {
    val isSet = typeEvaluationLocation != null
    if (!isSet) {
      Logger.getInstance(JSTypeEvaluationLocationProvider::class.java).error(LOCATION_NOT_SET_MESSAGE)
    }
    return isSet
  }

  @JvmStatic
  fun assertLocationIsSet() {
    // Has an effect only when JVM assertions are enabled.
    assert(typeEvaluationLocation != null) { LOCATION_NOT_SET_MESSAGE }
  }

  @JvmStatic
  val typeEvaluationLocation: PsiElement?
    get() = evaluationLocation.get()?.location

  @JvmStatic
  val typeEvaluationConfig: TypeScriptConfig?
    get() = evaluationLocation.get()?.tsConfig

  @JvmStatic
  val typeEvaluationConfigFile: PsiFile?
    get() = evaluationLocation.get()?.tsConfigFile

  @JvmStatic
  val isCalculatingGists: Boolean
    get() = evaluationLocation.get()?.calculatingGists ?: false

  /**
   * Captures the calling thread's state at the moment of the call, so that work started under the
   * installed context sees it even on other threads.
   */
  @JvmStatic
  fun <T> withTypeEvaluationLocationThreadContext(supplier: () -> T): T {
    val evaluationLocationElement = JSTypeEvaluationLocationContextElement(evaluationLocation.get())
    return installThreadContext(currentThreadContext() + evaluationLocationElement, true, supplier)
  }

  /**
   * prevState forms a stack, used only by the context element and the reference listener.
   */
  private data class State(
    val location: PsiElement?,
    val calculatingGists: Boolean,
    val source: Source = Source.REGULAR,
    val prevState: State? = null,
  ) {
    /**
     * Computed on first access. In publication mode, racing threads may each compute it, but only
     * one result is kept. A null or invalid location gives null.
     */
    val tsConfig: TypeScriptConfig? by lazy(LazyThreadSafetyMode.PUBLICATION) {
      location?.takeIf { it.isValid }?.containingFile?.let {
        TypeScriptConfigUtil.getConfigForPsiFile(it, false)
      }
    }

    /**
     * Resolves the config's file to a PsiFile through the location's manager, and is null when no
     * config was found.
     */
    val tsConfigFile: PsiFile? by lazy(LazyThreadSafetyMode.PUBLICATION) {
      tsConfig?.configFile?.let {
        location?.manager?.findFile(it)
      }
    }
  }

  /**
   * Records which mechanism installed a state, so that after-callbacks leave states they did not
   * create.
   */
  private enum class Source {
    REGULAR,
    POLY_SYMBOL_QUERY,
    POLY_SYMBOL_REFERENCES
  }

  private class JSTypeEvaluationLocationContextElement(
    private val state: State?,
  ) : IntelliJContextElement {

    companion object Key : CoroutineContext.Key<JSTypeEvaluationLocationContextElement>

    @Suppress("DuplicatedCode")
    override fun produceChildElement(parentContext: CoroutineContext, isStructured: Boolean): IntelliJContextElement {
      // Child contexts share the same element
      return this
    }

    override fun beforeChildStarted(context: CoroutineContext) {
      // Pushes the captured state and links the thread's current state as prevState. A null
      // captured state leaves the slot null for the child.
      evaluationLocation.set(state?.copy(prevState = evaluationLocation.get()))
    }

    override fun afterChildCompleted(context: CoroutineContext) {
      // Pops back to the state that was current before the child started, or clears the slot when
      // nothing was stacked.
      val prevState = evaluationLocation.get()?.prevState
      if (prevState != null) {
        evaluationLocation.set(prevState)
      }
      else {
        evaluationLocation.remove()
      }
    }

    override val key: CoroutineContext.Key<*>
      get() = Key

  }

  /**
   * Depth of nested poly symbol queries on this thread. Only the outermost query sets and clears
   * state.
   */
  private val nestingLevel: ThreadLocal<Int> = ThreadLocal()

  class JSTypeEvaluationLocationSymbolQueryExecutorListener : PolySymbolQueryExecutorListener {

    override fun beforeQuery(queryParams: PolySymbolQueryParams) {
      // For query A running query B, the level goes 0→1→2 and then back 2→1→0. State is touched
      // only at 0.
      val curNestingLevel = nestingLevel.get() ?: 0
      if (curNestingLevel == 0) {
        val location = queryParams.queryExecutor.location
        val currentState = evaluationLocation.get()
        // Never overrides an existing state, whatever its source.
        if (location != null && currentState == null) {
          evaluationLocation.set(State(location = location, calculatingGists = false, source = Source.POLY_SYMBOL_QUERY))
        }
      }
      nestingLevel.set(curNestingLevel + 1)
    }

    override fun afterQuery(queryParams: PolySymbolQueryParams) {
      // This is the level after leaving the current query.
      val curNestingLevel = nestingLevel.get().also { assert(it != null) } - 1
      if (curNestingLevel == 0) {
        val location = queryParams.queryExecutor.location
        val currentState = evaluationLocation.get()
        // Clears the state only if it is still the one this listener installed for the same
        // location. Otherwise it is left in place.
        if (location != null && currentState?.source == Source.POLY_SYMBOL_QUERY && currentState.location == location) {
          evaluationLocation.remove()
        }
        // The counter is removed rather than stored as 0.
        nestingLevel.remove()
      }
      else {
        nestingLevel.set(curNestingLevel)
      }
    }
  }

  class JSTypeEvaluationLocationPolySymbolReferenceProviderListener : PsiPolySymbolReferenceProviderListener {
    override fun beforeProvideReferences(referenceHost: PsiExternalReferenceHost, targetSymbol: Symbol?) {
      // Both callbacks skip symbols without a JS PSI context, so their calls stay paired.
      targetSymbol?.jsPsiContext() ?: return
      val curState = evaluationLocation.get()
      // Unlike the query listener, this always overrides and keeps the prior state in prevState.
      // The host is cast to PsiElement.
      evaluationLocation.set(State(location = referenceHost as PsiElement, calculatingGists = false, source = Source.POLY_SYMBOL_REFERENCES, prevState = curState))
    }

    override fun afterProvideReferences(referenceHost: PsiExternalReferenceHost, targetSymbol: Symbol?) {
      targetSymbol?.jsPsiContext() ?: return
      val curState = evaluationLocation.get()
      // On a mismatch, an error is logged and the state is left untouched.
      if (curState != null && curState.source == Source.POLY_SYMBOL_REFERENCES && curState.location == referenceHost) {
        val prev = curState.prevState
        if (prev != null) {
          evaluationLocation.set(prev)
        }
        else {
          evaluationLocation.remove()
        }
      }
      else {
        Logger.getInstance(JSTypeEvaluationLocationPolySymbolReferenceProviderListener::class.java)
          .error("Expected state with $referenceHost, but got $curState")
      }
    }

  }

  /**
   * Adapts Java Supplier and Runnable callers to the Kotlin wrappers, with the same outermost-wins
   * behaviour.
   */
  class JSTypeEvaluationLocationProviderFacadeServiceImpl : JSTypeEvaluationLocationProviderFacade.Service {

    override fun <T> withTypeEvaluationLocation(location: PsiElement?, supplier: Supplier<T>): T {
      return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(location) {
        supplier.get()
      }
    }

    override fun withTypeEvaluationLocation(location: PsiElement?, runnable: Runnable) {
      return JSTypeEvaluationLocationProvider.withTypeEvaluationLocation(location) {
        runnable.run()
      }
    }
  }

}
