/*
 * Opens the byte channel to usbmuxd: on Windows a TCP connection to a fixed loopback port,
 * elsewhere the UnixSocketChannel on the usbmuxd socket path.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

class UsbmuxChannelFactory
{
  private static final int USBMUXD_PORT = 27015;
  private static final String LOCALHOST = "127.0.0.1";
  private static final String USBMUXD_SOCKET = "/var/run/usbmuxd";

  static SelectableChannel openChannel() throws IOException
  {
    SelectableChannel channel;
    if (OS.isWindows())
    {
      InetSocketAddress addr = new InetSocketAddress(LOCALHOST, USBMUXD_PORT);
      // SocketChannel.open with an address connects before returning, so a refused connection
      // surfaces here as an IOException.
      channel = SocketChannel.open(addr);
    }
    else
    {
      channel = UnixSocketChannel.open(USBMUXD_SOCKET);
    }

    return channel;
  }
}
