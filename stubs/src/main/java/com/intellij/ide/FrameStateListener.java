// Stand-in for the host: told when the IDE frame gains or loses focus.
package com.intellij.ide;

public interface FrameStateListener {
  default void onFrameDeactivated() {
  }

  abstract class Adapter implements FrameStateListener {
  }
}
