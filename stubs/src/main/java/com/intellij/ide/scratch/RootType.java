// Stand-in for the host: a kind of root under which the IDE keeps its own files (scratches, consoles).
package com.intellij.ide.scratch;

public abstract class RootType {
}
