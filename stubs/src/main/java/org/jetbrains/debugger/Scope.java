// Stand-in for the host: a scope of variables of the script debugger.
package org.jetbrains.debugger;

public interface Scope {
}
