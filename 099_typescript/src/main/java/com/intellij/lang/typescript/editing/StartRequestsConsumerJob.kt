package com.intellij.lang.typescript.editing

/**
 * The job that consumes render-hints requests. Written from its callers: marks requests with a state.
 */
internal object StartRequestsConsumerJob {
  fun setRequestsState(requests: List<TypeScriptServiceInlayHintsService.RenderHintsRequest>,
                       state: TypeScriptServiceInlayHintsService.RenderHintsRequestState) {
    for (request in requests) {
      request.state = state
    }
  }
}
