package com.intellij.lang.typescript.compiler

/** Type evaluation through the TypeScript language service. */
interface TypeScriptServiceEvaluationSupport {
  /** The context of the document update a command runs after. */
  interface UpdateContextInfo
}
