// Stand-in for the host: a light tree that a parser hands back without building the full syntax tree.
package com.intellij.util.diff;

public interface FlyweightCapableTreeStructure<T> {
}
