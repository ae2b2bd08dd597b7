package com.intellij.lang.ecmascript6.psi.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Module names for a TypeScript element imported into a JavaScript (ES6) file: named the way TypeScript names them
 * (path mappings of the config, then the typings in node_modules, then the plain paths).
 */
public class TypeScriptInES6ImportPathBuilder extends TypeScriptImportPathBuilder {
  public TypeScriptInES6ImportPathBuilder(@NotNull JSImportPathConfiguration configuration) {
    super(configuration);
  }
}
