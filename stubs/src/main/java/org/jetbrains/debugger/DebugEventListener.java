// Stand-in for the host: hears the events of a debugged virtual machine.
package org.jetbrains.debugger;

public interface DebugEventListener {
}
