// Stand-in for the host: its Netty helpers for a client connection to a local helper process.
package org.jetbrains.io;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.channel.socket.oio.OioSocketChannel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.InetSocketAddress;

@SuppressWarnings("deprecation")
public final class NettyKt {
  private static final int CONNECT_ATTEMPTS = 3;

  private NettyKt() {
  }

  /** A client bootstrap on blocking sockets, each connection with an event loop group of its own. */
  @NotNull
  public static Bootstrap oioClientBootstrap() {
    return new Bootstrap().group(new OioEventLoopGroup(1)).channel(OioSocketChannel.class);
  }

  /** Connects, trying a few times; null when no attempt succeeds (the bootstrap's event loops are then shut down). */
  @Nullable
  public static Channel connect(@NotNull Bootstrap bootstrap, @NotNull InetSocketAddress address) {
    for (int attempt = 0; attempt < CONNECT_ATTEMPTS; attempt++) {
      ChannelFuture future = bootstrap.connect(address).awaitUninterruptibly();
      if (future.isSuccess()) {
        return future.channel();
      }
    }
    EventLoopGroup group = bootstrap.config().group();
    if (group != null) {
      group.shutdownGracefully();
    }
    return null;
  }

  /** Closes the channel and shuts down the event loop group it runs on. */
  public static void closeAndShutdownEventLoop(@NotNull Channel channel) {
    EventLoopGroup group = channel.eventLoop().parent();
    try {
      channel.close().awaitUninterruptibly();
    }
    finally {
      group.shutdownGracefully();
    }
  }
}
