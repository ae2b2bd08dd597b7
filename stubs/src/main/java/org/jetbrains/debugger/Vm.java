// Stand-in for the host: a debugged virtual machine.
package org.jetbrains.debugger;

public interface Vm {
}
