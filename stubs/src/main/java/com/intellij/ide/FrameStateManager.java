// Stand-in for the host: tells listeners when the IDE frame gains or loses focus.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameStateManager {
  private static final FrameStateManager ourInstance = new FrameStateManager();
  private final List<FrameStateListener> myListeners = new CopyOnWriteArrayList<>();

  public static FrameStateManager getInstance() {
    return ourInstance;
  }

  public void addListener(@NotNull FrameStateListener listener) {
    myListeners.add(listener);
  }

  public void removeListener(@NotNull FrameStateListener listener) {
    myListeners.remove(listener);
  }

  /** The frame lost focus (the user switched to another window): the listeners are told. */
  public void frameDeactivated() {
    for (FrameStateListener listener : myListeners) listener.onFrameDeactivated();
  }
}
