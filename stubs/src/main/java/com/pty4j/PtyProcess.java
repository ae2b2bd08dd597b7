// Stand-in for the maker's pty library, for the callers that tell a process on a pseudo-terminal from a plain one.
package com.pty4j;

public abstract class PtyProcess extends Process {
}
