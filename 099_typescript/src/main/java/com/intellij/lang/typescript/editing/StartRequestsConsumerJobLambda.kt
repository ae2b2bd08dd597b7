/*
 * Wraps a fixed list of requests in a no-argument function, so the switch to the InProgress state
 * happens only when it is invoked.
 */
package com.intellij.lang.typescript.editing

/**
 * Marks the given requests as in progress.
 */
internal class StartRequestsConsumerJobLambda(private val requests: List<TypeScriptServiceInlayHintsService.RenderHintsRequest>) : Function0<Unit>
{
    override fun invoke()
    {
        StartRequestsConsumerJob.setRequestsState(requests, TypeScriptServiceInlayHintsService.RenderHintsRequestState.InProgress)
    }
}
