/*
 * Names the modes SetInspectMode takes, each holding its protocol string.
 */
package org.jetbrains.wip.protocol.dom

public enum class InspectMode(private val protocolValue: String) {
    SEARCH_FOR_NODE("searchForNode"),
    SEARCH_FOR_UA_SHADOW_DOM("searchForUAShadowDOM"),
    NONE("none");

    /**
     * Yields the protocol string, not the constant name.
     */
    public override fun toString(): String = protocolValue
}
