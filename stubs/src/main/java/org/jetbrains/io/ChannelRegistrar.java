// Stand-in for the host: keeps the open channels of a pipeline, so that they can be closed together.
package org.jetbrains.io;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import org.jetbrains.annotations.NotNull;

@ChannelHandler.Sharable
public final class ChannelRegistrar extends ChannelInboundHandlerAdapter {
  private final ChannelGroup myOpenChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

  @Override
  public void channelActive(ChannelHandlerContext context) throws Exception {
    // a closed channel leaves the group by itself
    myOpenChannels.add(context.channel());
    super.channelActive(context);
  }

  public boolean isEmpty() {
    return myOpenChannels.isEmpty();
  }

  public void add(@NotNull Channel channel) {
    myOpenChannels.add(channel);
  }

  public void close() {
    myOpenChannels.close().awaitUninterruptibly();
  }
}
