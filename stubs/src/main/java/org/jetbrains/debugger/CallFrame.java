// Stand-in for the host: a stack frame of the script debugger.
package org.jetbrains.debugger;

public interface CallFrame {
}
