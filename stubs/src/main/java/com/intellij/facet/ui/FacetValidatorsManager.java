// Stand-in for the host: runs the validators of a facet editor.
package com.intellij.facet.ui;

public interface FacetValidatorsManager {
}
