package com.intellij.lang.javascript.psi.resolve;

/**
 * The result of resolving a type name through the imports in scope (see
 * {@link JSImportHandler#resolveTypeNameUsingImports}).
 */
public class JSImportedElementResolveResult {
}
