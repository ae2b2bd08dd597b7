package com.intellij.lang.typescript.lsp

import com.intellij.lang.javascript.library.typings.TypeScriptPackageName

/**
 * Describes the npm package that holds an LSP server.
 */
interface LspServerPackageDescriptor {
  fun getServerPackage(): TypeScriptPackageName
}
