// Stand-in for the host: what a facet editor is opened for.
package com.intellij.facet.ui;

import com.intellij.openapi.module.Module;

public interface FacetEditorContext {
  Module getModule();
}
