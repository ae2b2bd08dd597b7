package org.jetbrains.wip.protocol.dom

/**
 * The reply of the CollectClassNamesFromSubtree command.
 */
interface CollectClassNamesFromSubtreeResult
