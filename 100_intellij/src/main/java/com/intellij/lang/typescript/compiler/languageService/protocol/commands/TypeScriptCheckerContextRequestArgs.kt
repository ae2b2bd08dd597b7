package com.intellij.lang.typescript.compiler.languageService.protocol.commands

import com.intellij.lang.typescript.tsc.gen.TypeScriptServerTypeCheckerContext

/** Request arguments that carry the ids of the project and type checker they are asked in. */
abstract class TypeScriptCheckerContextRequestArgs(typeCheckerContext: TypeScriptServerTypeCheckerContext) {
  val ideProjectId: Int = typeCheckerContext.ideProjectId
  val ideTypeCheckerId: Int = typeCheckerContext.ideTypeCheckerId
}
