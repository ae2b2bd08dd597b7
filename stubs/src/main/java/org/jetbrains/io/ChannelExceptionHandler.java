// Stand-in for the host: the last handler of a pipeline; logs what went wrong in a channel and closes it.
package org.jetbrains.io;

import com.intellij.openapi.diagnostic.Logger;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

@ChannelHandler.Sharable
public final class ChannelExceptionHandler extends ChannelInboundHandlerAdapter {
  private static final Logger LOG = Logger.getInstance(ChannelExceptionHandler.class);
  private static final ChannelExceptionHandler INSTANCE = new ChannelExceptionHandler();

  private ChannelExceptionHandler() {
  }

  @NotNull
  public static ChannelHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
    // a connection the other side dropped is no error of ours
    if (cause instanceof IOException) {
      LOG.debug(cause);
    }
    else {
      LOG.error(cause);
    }
    context.channel().close();
  }
}
