// Stand-in for the host: shared checks of DOM inspections.
package com.intellij.util.xml.highlighting;

public interface DomHighlightingHelper {
}
