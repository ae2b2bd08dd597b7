package com.intellij.lang.javascript.psi;

/**
 * An element whose indexing data (the implicit elements it declares) is computed from the element
 * itself by a {@link JSElementIndexingDataCalculator}.
 */
public interface JSIndexingDataHolder {
}
