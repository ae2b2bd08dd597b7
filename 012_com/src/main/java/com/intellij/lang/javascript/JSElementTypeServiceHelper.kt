/*
 * Prepares a mock application for tests by registering implementations of JavaScript, TypeScript,
 * JSDoc, Flow and ActionScript services for element types, element factories, parsing context and
 * the JSDoc lexer. A single static entry point performs every registration and passes the caller's
 * disposable to each one, so all registrations share that disposable's lifetime.
 */
package com.intellij.lang.javascript

import com.intellij.lang.actionscript.ActionScriptElementTypesSupplierService
import com.intellij.lang.actionscript.BasicActionScriptElementTypesSupplierService
import com.intellij.lang.javascript.flow.BasicFlowJSElementTypesSupplierService
import com.intellij.lang.javascript.flow.FlowJSElementTypesSupplierService
import com.intellij.lang.javascript.parsing.JSParsingContextService
import com.intellij.lang.javascript.parsing.JSParsingContextServiceImpl
import com.intellij.lang.javascript.types.JSBlockStatementElementTypeFactory
import com.intellij.lang.javascript.types.JSBlockStatementElementTypeFactoryImpl
import com.intellij.lang.typescript.BasicTypeScriptElementTypesSupplierService
import com.intellij.lang.typescript.TypeScriptElementTypesSupplierService
import com.intellij.mock.MockApplication
import com.intellij.openapi.Disposable
import kotlin.jvm.JvmStatic

object JSElementTypeServiceHelper {
  @JvmStatic
  fun registerJSElementTypeServices(application: MockApplication, testRootDisposable: Disposable) {
    // Each call keys the service by a Basic-prefixed class and supplies an instance of a different
    // class, so a lookup by the Basic type returns that supplied object.
    application.registerService(BasicJavaScriptFileElementTypeFactory::class.java, JavaScriptFileElementTypeFactory(), testRootDisposable)
    application.registerService(BasicJavaScriptElementFactory::class.java, JavaScriptElementFactory(), testRootDisposable)
    application.registerService(BasicJSDocElementTypesSupplierService::class.java, JSDocElementTypesSupplierService(), testRootDisposable)
    application.registerService(BasicTypeScriptElementTypesSupplierService::class.java, TypeScriptElementTypesSupplierService(), testRootDisposable)
    application.registerService(BasicJavaScriptElementTypesSupplierService::class.java, JavaScriptElementTypesSupplierService(), testRootDisposable)
    application.registerService(BasicFlowJSElementTypesSupplierService::class.java, FlowJSElementTypesSupplierService(), testRootDisposable)
    application.registerService(BasicActionScriptElementTypesSupplierService::class.java, ActionScriptElementTypesSupplierService(), testRootDisposable)

    // The parsing-context and block-statement factory keys are paired with their Impl classes. The
    // JSDoc lexer factory below uses the same Basic-key pairing as the group above.
    application.registerService(JSParsingContextService::class.java, JSParsingContextServiceImpl(), testRootDisposable)
    application.registerService(JSBlockStatementElementTypeFactory::class.java, JSBlockStatementElementTypeFactoryImpl(), testRootDisposable)
    application.registerService(BasicJSDocLexerFactory::class.java, JSDocLexerFactory(), testRootDisposable)
  }
}
