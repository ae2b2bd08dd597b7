package com.intellij.lang.typescript.tsconfig.graph;

import com.intellij.openapi.diagnostic.Logger;

/** The cache of tsconfig import graphs; its log also reports how the graphs are built and updated. */
public class TypeScriptConfigGraphCache {
  public static final Logger LOG = Logger.getInstance(TypeScriptConfigGraphCache.class);
}
