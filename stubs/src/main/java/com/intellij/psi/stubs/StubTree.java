// Stand-in for the host: the tree of stubs a file is loaded from.
package com.intellij.psi.stubs;

public class StubTree {
}
