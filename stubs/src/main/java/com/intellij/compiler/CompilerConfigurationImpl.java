// Stand-in for the host: the project's compiler settings (no compiler chosen here).
package com.intellij.compiler;

import com.intellij.compiler.impl.javaCompiler.BackendCompiler;

public class CompilerConfigurationImpl extends CompilerConfiguration {
  public BackendCompiler getDefaultCompiler() {
    return null;
  }
}
