package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the Spring Integration support; each icon is one shared constant, so callers may
 * compare them by identity.
 */
public class SpringIntegrationIcons {
  private static Icon load(final String path) {
    return IconLoader.getIcon(path, SpringIntegrationIcons.class);
  }

  public static final Icon SpringIntegration = load("/icons/springIntegration.png");

  public static class Diagram {
    public static final Icon Channel = load("/icons/diagram/channel.png");
    public static final Icon InboundAdapter = load("/icons/diagram/inboundAdapter.png");
    public static final Icon OutboundAdapter = load("/icons/diagram/outboundAdapter.png");
    public static final Icon OutboundGateway = load("/icons/diagram/outboundGateway.png");
  }
}
