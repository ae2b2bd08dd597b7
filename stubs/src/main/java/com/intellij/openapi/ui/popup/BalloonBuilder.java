// Stand-in for the host: builds a balloon popup.
package com.intellij.openapi.ui.popup;

public interface BalloonBuilder {
  BalloonBuilder setFadeoutTime(long fadeoutTime);

  Balloon createBalloon();
}
