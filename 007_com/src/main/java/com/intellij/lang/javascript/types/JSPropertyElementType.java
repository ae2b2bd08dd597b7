/*
 * Maps AST nodes of the composite element type labelled PROPERTY to their PSI elements.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;

public class JSPropertyElementType extends JSCompositeElementType {

    public JSPropertyElementType() {
        super("PROPERTY");
    }

    @Override
    public JSElement construct(ASTNode node) {
        // Each call wraps the given node in a new JSPropertyImpl; nothing is cached between calls.
        return new JSPropertyImpl(node);
    }
}
