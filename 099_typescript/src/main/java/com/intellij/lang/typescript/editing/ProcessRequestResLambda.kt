/*
 * Chooses, from the enabled flag, between two suspending result chains for one inlay hints
 * request: asking the service for the target text range and mapping it through
 * ProcessRequestResLambda1, or applying an empty hint list and mapping through
 * ProcessRequestResLambda2; the constructor fields carry what both chains need.
 */
package com.intellij.lang.typescript.editing

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.pointers.VirtualFilePointer

internal class ProcessRequestResLambda(
private val service: TypeScriptServiceInlayHintsService,
private val editor: Editor,
private val request: TypeScriptServiceInlayHintsService.RenderHintsRequest,
private val beforeTimeStamp: Long,
private val filePointer: VirtualFilePointer,
)
{
    suspend operator fun invoke(enabled: Boolean) : MyResult<Unit>
    {
        // When hints are disabled, an empty hint list is applied instead of querying the service
        return if (enabled)
        service.getTargetTextRange(editor,request.wholeFile,beforeTimeStamp).map(ProcessRequestResLambda1(filePointer,editor,service,beforeTimeStamp))
        else
        service.applyInlayData(editor, beforeTimeStamp, service, filePointer, TypeScriptServiceInlayHintsService.serviceSourceId, emptyList()).map(ProcessRequestResLambda2(editor,beforeTimeStamp,service,filePointer))
    }
}
