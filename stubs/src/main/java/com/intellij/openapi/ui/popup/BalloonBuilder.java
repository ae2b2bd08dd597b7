// Stand-in for the host: builds a balloon popup.
package com.intellij.openapi.ui.popup;

public interface BalloonBuilder {
  BalloonBuilder setFadeoutTime(long fadeoutTime);

  Balloon createBalloon();

  /** Nothing is tied to the disposable here. */
  default BalloonBuilder setDisposable(@org.jetbrains.annotations.NotNull com.intellij.openapi.Disposable anotherDisposable) {
    return this;
  }
}
