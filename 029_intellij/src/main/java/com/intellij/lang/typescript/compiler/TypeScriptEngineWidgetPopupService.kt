/*
 * Project-level signal that the engine widget should show its tooltip. showTooltip pushes Unit
 * into a shared flow that replays one value, so a collector that subscribes later still gets the
 * most recent request.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.openapi.components.Service
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.jetbrains.annotations.ApiStatus

@Service(Service.Level.PROJECT)
@ApiStatus.Internal
class TypeScriptEngineWidgetPopupService {

  private val _showTooltipFlow = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val showTooltipFlow: Flow<Unit> = _showTooltipFlow.asSharedFlow()

  /**
   * With DROP_OLDEST overflow, tryEmit does not suspend and reports success; check throws if it
   * ever returns false.
   */
  fun showTooltip() = check(_showTooltipFlow.tryEmit(Unit))
}
