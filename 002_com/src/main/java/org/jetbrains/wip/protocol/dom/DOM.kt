/*
 * Builds request objects for the DOM domain: each top-level function creates a WipRequest named by
 * a "DOM.*" method string, writes its arguments into it as named fields in a fixed order, and
 * returns it without sending it. The type argument of WipRequest names the result type the caller
 * expects back, and Unit marks requests that return no data. The functions share no state, so they
 * can be called in any order, and every call yields a new request. Many optional arguments are
 * nullable or default to -1 or false, and several of those defaults are also passed to the writer
 * as a third argument.
 */
package org.jetbrains.wip.protocol.dom

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeEnum
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest

/**
 * Requests with no parameters are built in one expression and write no fields.
 */
public fun Enable(): WipRequest<Unit> = WipRequest<Unit>("DOM.enable")

public fun Disable(): WipRequest<Unit> = WipRequest<Unit>("DOM.disable")

/**
 * depth goes through the two-argument writeInt, but pierce passes its default false as a third
 * argument; GetDocument() hands depth -1 and pierce false to the writers.
 */
public fun GetDocument(depth: Int = -1, pierce: Boolean = false): WipRequest<GetDocumentResult> {
    val m = WipRequest<GetDocumentResult>("DOM.getDocument")
    m.writeInt("depth", depth)
    m.writeBoolean("pierce", pierce, false)
    return m
}

/**
 * Writes the same depth and pierce fields as GetDocument; only the method name and result type
 * differ.
 */
public fun GetFlattenedDocument(depth: Int = -1, pierce: Boolean = false): WipRequest<GetFlattenedDocumentResult> {
    val m = WipRequest<GetFlattenedDocumentResult>("DOM.getFlattenedDocument")
    m.writeInt("depth", depth)
    m.writeBoolean("pierce", pierce, false)
    return m
}

public fun CollectClassNamesFromSubtree(nodeId: Int): WipRequest<CollectClassNamesFromSubtreeResult> {
    val m = WipRequest<CollectClassNamesFromSubtreeResult>("DOM.collectClassNamesFromSubtree")
    m.writeInt("nodeId", nodeId)
    return m
}

/**
 * Writes nodeId first, then the same depth and pierce pair as GetDocument.
 */
public fun RequestChildNodes(nodeId: Int, depth: Int = -1, pierce: Boolean = false): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.requestChildNodes")
    m.writeInt("nodeId", nodeId)
    m.writeInt("depth", depth)
    m.writeBoolean("pierce", pierce, false)
    return m
}

/**
 * QuerySelector and QuerySelectorAll write identical fields and differ only in method name and
 * result type.
 */
public fun QuerySelector(nodeId: Int, selector: CharSequence): WipRequest<QuerySelectorResult> {
    val m = WipRequest<QuerySelectorResult>("DOM.querySelector")
    m.writeInt("nodeId", nodeId)
    m.writeString("selector", selector)
    return m
}

public fun QuerySelectorAll(nodeId: Int, selector: CharSequence): WipRequest<QuerySelectorAllResult> {
    val m = WipRequest<QuerySelectorAllResult>("DOM.querySelectorAll")
    m.writeInt("nodeId", nodeId)
    m.writeString("selector", selector)
    return m
}

public fun SetNodeName(nodeId: Int, name: CharSequence): WipRequest<SetNodeNameResult> {
    val m = WipRequest<SetNodeNameResult>("DOM.setNodeName")
    m.writeInt("nodeId", nodeId)
    m.writeString("name", name)
    return m
}

/**
 * value goes through writeNullableString rather than writeString, although the parameter type here
 * is non-null.
 */
public fun SetNodeValue(nodeId: Int, value: CharSequence): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setNodeValue")
    m.writeInt("nodeId", nodeId)
    m.writeNullableString("value", value)
    return m
}

public fun RemoveNode(nodeId: Int): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.removeNode")
    m.writeInt("nodeId", nodeId)
    return m
}

public fun SetAttributeValue(nodeId: Int, name: CharSequence, value: CharSequence): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setAttributeValue")
    m.writeInt("nodeId", nodeId)
    m.writeString("name", name)
    m.writeNullableString("value", value)
    return m
}

/**
 * name is optional: its default null is also handed to writeString as the third argument, while
 * text uses the two-argument form.
 */
public fun SetAttributesAsText(
    nodeId: Int,
    text: CharSequence,
    name: CharSequence? = null
): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setAttributesAsText")
    m.writeInt("nodeId", nodeId)
    m.writeString("text", text)
    m.writeString("name", name, null)
    return m
}

public fun RemoveAttribute(nodeId: Int, name: CharSequence): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.removeAttribute")
    m.writeInt("nodeId", nodeId)
    m.writeString("name", name)
    return m
}

public fun GetOuterHTML(nodeId: Int): WipRequest<GetOuterHTMLResult> {
    val m = WipRequest<GetOuterHTMLResult>("DOM.getOuterHTML")
    m.writeInt("nodeId", nodeId)
    return m
}

public fun SetOuterHTML(nodeId: Int, outerHTML: CharSequence): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setOuterHTML")
    m.writeInt("nodeId", nodeId)
    m.writeString("outerHTML", outerHTML)
    return m
}

/**
 * The search flag defaults to false, and that false is repeated as the writer's third argument.
 */
public fun PerformSearch(
    query: CharSequence,
    includeUserAgentShadowDOM: Boolean = false
): WipRequest<PerformSearchResult> {
    val m = WipRequest<PerformSearchResult>("DOM.performSearch")
    m.writeString("query", query)
    m.writeBoolean("includeUserAgentShadowDOM", includeUserAgentShadowDOM, false)
    return m
}

/**
 * fromIndex and toIndex are written unchanged, with no range check here, so keeping them in order
 * and within the search's size is up to the caller.
 */
public fun GetSearchResults(
    searchId: CharSequence,
    fromIndex: Int,
    toIndex: Int
): WipRequest<GetSearchResultsResult> {
    val m = WipRequest<GetSearchResultsResult>("DOM.getSearchResults")
    m.writeString("searchId", searchId)
    m.writeInt("fromIndex", fromIndex)
    m.writeInt("toIndex", toIndex)
    return m
}

/**
 * Takes the same searchId string that GetSearchResults uses.
 */
public fun DiscardSearchResults(searchId: CharSequence): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.discardSearchResults")
    m.writeString("searchId", searchId)
    return m
}

public fun RequestNode(objectId: CharSequence): WipRequest<RequestNodeResult> {
    val m = WipRequest<RequestNodeResult>("DOM.requestNode")
    m.writeString("objectId", objectId)
    return m
}

/**
 * mode is written through writeEnum, while the optional highlightConfig goes to writeMessage with
 * no default argument.
 */
public fun SetInspectMode(
    mode: InspectMode,
    highlightConfig: HighlightConfig? = null
): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setInspectMode")
    m.writeEnum("mode", mode)
    m.writeMessage("highlightConfig", highlightConfig)
    return m
}

/**
 * The four geometry ints are always written; the two optional colors each go through writeMessage.
 */
public fun HighlightRect(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    color: RGBA? = null,
    outlineColor: RGBA? = null
): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.highlightRect")
    m.writeInt("x", x)
    m.writeInt("y", y)
    m.writeInt("width", width)
    m.writeInt("height", height)
    m.writeMessage("color", color)
    m.writeMessage("outlineColor", outlineColor)
    return m
}

/**
 * The whole quad array is written as one field, and its length is not checked here.
 */
public fun HighlightQuad(
    quad: DoubleArray,
    color: RGBA? = null,
    outlineColor: RGBA? = null
): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.highlightQuad")
    m.writeDoubleArray("quad", quad)
    m.writeMessage("color", color)
    m.writeMessage("outlineColor", outlineColor)
    return m
}

/**
 * The node can be named by nodeId, backendNodeId or objectId, each defaulting to -1 or null, and
 * that same default is passed as the writer's third argument; HighlightNode(cfg, nodeId = 5)
 * passes 5 and -1 for backendNodeId.
 */
public fun HighlightNode(
    highlightConfig: HighlightConfig,
    nodeId: Int = -1,
    backendNodeId: Int = -1,
    objectId: CharSequence? = null
): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.highlightNode")
    m.writeMessage("highlightConfig", highlightConfig)
    m.writeInt("nodeId", nodeId, -1)
    m.writeInt("backendNodeId", backendNodeId, -1)
    m.writeString("objectId", objectId, null)
    return m
}

public fun HideHighlight(): WipRequest<Unit> = WipRequest<Unit>("DOM.hideHighlight")

/**
 * frameId is required, and both content colors are optional messages.
 */
public fun HighlightFrame(
    frameId: CharSequence,
    contentColor: RGBA? = null,
    contentOutlineColor: RGBA? = null
): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.highlightFrame")
    m.writeString("frameId", frameId)
    m.writeMessage("contentColor", contentColor)
    m.writeMessage("contentOutlineColor", contentOutlineColor)
    return m
}

/**
 * The path string is written as given, with no parsing here.
 */
public fun PushNodeByPathToFrontend(path: CharSequence): WipRequest<PushNodeByPathToFrontendResult> {
    val m = WipRequest<PushNodeByPathToFrontendResult>("DOM.pushNodeByPathToFrontend")
    m.writeString("path", path)
    return m
}

/**
 * All ids go into a single field through writeIntArray.
 */
public fun PushNodesByBackendIdsToFrontend(backendNodeIds: IntArray): WipRequest<PushNodesByBackendIdsToFrontendResult> {
    val m = WipRequest<PushNodesByBackendIdsToFrontendResult>("DOM.pushNodesByBackendIdsToFrontend")
    m.writeIntArray("backendNodeIds", backendNodeIds)
    return m
}

public fun SetInspectedNode(nodeId: Int): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setInspectedNode")
    m.writeInt("nodeId", nodeId)
    return m
}

/**
 * objectGroup defaults to null, and null is also the third argument to writeString.
 */
public fun ResolveNode(
    nodeId: Int,
    objectGroup: CharSequence? = null
): WipRequest<ResolveNodeResult> {
    val m = WipRequest<ResolveNodeResult>("DOM.resolveNode")
    m.writeInt("nodeId", nodeId)
    m.writeString("objectGroup", objectGroup, null)
    return m
}

public fun GetAttributes(nodeId: Int): WipRequest<GetAttributesResult> {
    val m = WipRequest<GetAttributesResult>("DOM.getAttributes")
    m.writeInt("nodeId", nodeId)
    return m
}

/**
 * CopyTo and MoveTo share one shape: insertBeforeNodeId defaults to -1, and that -1 is repeated as
 * the writer's third argument.
 */
public fun CopyTo(
    nodeId: Int,
    targetNodeId: Int,
    insertBeforeNodeId: Int = -1
): WipRequest<CopyToResult> {
    val m = WipRequest<CopyToResult>("DOM.copyTo")
    m.writeInt("nodeId", nodeId)
    m.writeInt("targetNodeId", targetNodeId)
    m.writeInt("insertBeforeNodeId", insertBeforeNodeId, -1)
    return m
}

public fun MoveTo(
    nodeId: Int,
    targetNodeId: Int,
    insertBeforeNodeId: Int = -1
): WipRequest<MoveToResult> {
    val m = WipRequest<MoveToResult>("DOM.moveTo")
    m.writeInt("nodeId", nodeId)
    m.writeInt("targetNodeId", targetNodeId)
    m.writeInt("insertBeforeNodeId", insertBeforeNodeId, -1)
    return m
}

/**
 * Undo, Redo and MarkUndoableState carry no parameters.
 */
public fun Undo(): WipRequest<Unit> = WipRequest<Unit>("DOM.undo")

public fun Redo(): WipRequest<Unit> = WipRequest<Unit>("DOM.redo")

public fun MarkUndoableState(): WipRequest<Unit> = WipRequest<Unit>("DOM.markUndoableState")

public fun Focus(nodeId: Int): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.focus")
    m.writeInt("nodeId", nodeId)
    return m
}

/**
 * The files list is handed to writeStringList unchanged, so an empty list is passed through as it
 * is.
 */
public fun SetFileInputFiles(nodeId: Int, files: List<String>): WipRequest<Unit> {
    val m = WipRequest<Unit>("DOM.setFileInputFiles")
    m.writeInt("nodeId", nodeId)
    m.writeStringList("files", files)
    return m
}

public fun GetBoxModel(nodeId: Int): WipRequest<GetBoxModelResult> {
    val m = WipRequest<GetBoxModelResult>("DOM.getBoxModel")
    m.writeInt("nodeId", nodeId)
    return m
}

/**
 * Coordinates come first, then the flag, which defaults to false and repeats false as the third
 * argument.
 */
public fun GetNodeForLocation(
    x: Int,
    y: Int,
    includeUserAgentShadowDOM: Boolean = false
): WipRequest<GetNodeForLocationResult> {
    val m = WipRequest<GetNodeForLocationResult>("DOM.getNodeForLocation")
    m.writeInt("x", x)
    m.writeInt("y", y)
    m.writeBoolean("includeUserAgentShadowDOM", includeUserAgentShadowDOM, false)
    return m
}

public fun GetRelayoutBoundary(nodeId: Int): WipRequest<GetRelayoutBoundaryResult> {
    val m = WipRequest<GetRelayoutBoundaryResult>("DOM.getRelayoutBoundary")
    m.writeInt("nodeId", nodeId)
    return m
}

/**
 * Like GetBoxModel, this writes only nodeId.
 */
public fun GetHighlightObjectForTest(nodeId: Int): WipRequest<GetHighlightObjectForTestResult> {
    val m = WipRequest<GetHighlightObjectForTestResult>("DOM.getHighlightObjectForTest")
    m.writeInt("nodeId", nodeId)
    return m
}
