// Stand-in for the host: the stored stub of a Ruby call.
package org.jetbrains.plugins.ruby.ruby.lang.psi.stubs.calls;

import com.intellij.psi.stubs.StubElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;

public interface RPossibleCallStub<T extends RPossibleCall> extends StubElement<T> {
}
