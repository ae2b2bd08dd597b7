package com.intellij.lang.typescript.editing

/**
 * Inlay hints that a TypeScript language service computes for an editor. Written from its callers:
 * only the request and its state, which the request consumer sets.
 */
class TypeScriptServiceInlayHintsService {
  /** One request to render the service's hints; its state is null until a consumer takes it. */
  class RenderHintsRequest {
    @Volatile
    var state: RenderHintsRequestState? = null
  }

  enum class RenderHintsRequestState {
    InProgress,
  }
}
