// Stand-in for the host: the script debugger's keeper of the values of one suspended VM.
package org.jetbrains.debugger;

public abstract class ValueManager {
}
