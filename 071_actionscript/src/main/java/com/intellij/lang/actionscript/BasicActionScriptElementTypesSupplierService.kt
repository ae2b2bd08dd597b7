package com.intellij.lang.actionscript

import com.intellij.lang.javascript.BasicElementTypeFactory

/**
 * The application service that supplies the ActionScript element types of [BasicActionScriptElementTypes] by name.
 */
interface BasicActionScriptElementTypesSupplierService : BasicElementTypeFactory.ElementTypesSupplier
