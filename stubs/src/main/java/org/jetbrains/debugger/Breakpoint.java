// Stand-in for the host: a breakpoint of the script debugger.
package org.jetbrains.debugger;

public interface Breakpoint {
}
