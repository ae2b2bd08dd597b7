// Stand-in for the host: told when a move refactoring has finished.
package com.intellij.refactoring.move;

public interface MoveCallback {
}
