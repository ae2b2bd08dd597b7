// Stand-in for the host: a named variable shown by the script debugger.
package org.jetbrains.debugger;

public interface Variable {
}
