/*
 * Walks a JSType tree: each kind-specific visit method falls through to visitJSTypeBaseImpl and
 * then visitJSType, which hands this visitor to the type's children. Subclasses override the hooks
 * they need and call super to keep descending.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

public class JSRecursiveTypeVisitor {
    /** Whether the visitor also goes into the types that typeof types stand for. */
    protected final boolean myExpandTypeOfType;

    /**
     * Defaults to not expanding typeof types.
     */
    public JSRecursiveTypeVisitor() {
        this(false);
    }

    public JSRecursiveTypeVisitor(boolean expandTypeOfType) {
        myExpandTypeOfType = expandTypeOfType;
    }

    public void visitJSTypeImpl(final JSType type) {
        visitJSTypeBaseImpl(type);
    }

    public void visitJSRecordType(final JSType type) { visitJSTypeBaseImpl(type); }

    public void visitJSCompositeBaseType(final JSType type) { visitJSTypeBaseImpl(type); }

    public void visitJSFunctionType(final JSType type) { visitJSTypeBaseImpl(type); }

    public void visitJSDecoratedType(final JSType type) { visitJSTypeBaseImpl(type); }

    public void visitJSGenericType(final JSType type) { visitJSTypeBaseImpl(type); }

    /**
     * Every kind-specific method routes here, so overriding this one intercepts all kinds at once.
     */
    public void visitJSTypeBaseImpl(final JSType type) { visitJSType(type); }

    /**
     * An override that skips acceptChildren stops the descent below this type.
     */
    public void visitJSType(final JSType type) {
        type.acceptChildren(this);
    }

    public void visitJSTypeOf(final JSType type) { visitJSTypeBaseImpl(type); }

    public void visitJSGenericParameter(final JSType type) { visitJSTypeBaseImpl(type); }

    public void visitTypeScriptThisGenericType(final JSType type) { visitJSTypeBaseImpl(type); }


}
