/*
 * Wraps a UnixSocket opened on a filesystem path as a SelectableChannel and ByteChannel, so it can
 * be registered with a PipeSelector and read or written through ByteBuffers. open builds the
 * socket, and register creates the single selection key, which adds itself to the selector. That
 * key computes readiness by polling the socket on every readyOps call. Reads and writes go
 * straight to the socket's byte-array calls, and closing closes the socket and clears the
 * registered flag.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.SelectorProvider;

public class UnixSocketChannel extends SelectableChannel implements ByteChannel
{
  private final UnixSocket socket;
  /**
   * Only one key is held; each register call replaces it, so keyFor answers only for the selector
   * passed most recently.
   */
  private UnixSocketSelectionKey selectionKey;


  private boolean isClosed;
  private boolean isRegistered;

  private UnixSocketChannel(UnixSocket socket)
  {
    this.socket = socket;
  }

  static UnixSocketChannel open(String socketFile) throws IOException
  {
    UnixSocket socket = new UnixSocket(socketFile);

    return new UnixSocketChannel(socket);
  }

  @Override
  public SelectorProvider provider()
  {
    return SelectorProvider.provider();
  }

  @Override
  public int validOps()
  {
    return (SelectionKey.OP_WRITE | SelectionKey.OP_READ);
  }

  @Override
  public boolean isRegistered()
  {
    return isRegistered;
  }

  @Override
  public SelectionKey keyFor(Selector sel)
  {
    SelectionKey result = null;
    if (selectionKey != null && selectionKey.selector() == sel)
    {
      result = selectionKey;
    }
    return result;
  }

  @Override
  public SelectionKey register(Selector sel, int ops, Object att) throws ClosedChannelException
  {
    if (isClosed)
    {
      throw new ClosedChannelException();
    }

    // The cast means only a PipeSelector is accepted, and any other Selector fails with
    // ClassCastException; constructing the key adds it to that selector.
    selectionKey = new UnixSocketSelectionKey((PipeSelector) sel);
    selectionKey.interestOps(ops);
    selectionKey.attach(att);

    isRegistered = true;
    return selectionKey;
  }

  @Override
  public SelectableChannel configureBlocking(boolean block) throws IOException
  {
    socket.setBlocking(block);

    return this;
  }

  @Override
  public boolean isBlocking()
  {
    return socket.isBlocking();
  }

  @Override
  public Object blockingLock()
  {
    return this;
  }

  /**
   * Invoked once by the inherited close(); after it, register throws ClosedChannelException and
   * isRegistered reports false.
   */
  @Override
  protected void implCloseChannel() throws IOException
  {
    Logger.info("close channel");

    socket.close();

    isClosed = true;
    isRegistered = false;
  }

  @Override
  public int read(ByteBuffer dst) throws IOException
  {
    // Uses the buffer's backing array, so dst must be a writable heap buffer; the offset is
    // arrayOffset plus position, and position then advances by the count, e.g. position 10 with 5
    // bytes read leaves it at 15.
    int len = socket.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
    // A negative count becomes an IOException without a message instead of being returned as
    // end-of-stream.
    if (len < 0)
    {
      throw new IOException();
    }
    else
    {
      dst.position(dst.position() + len);
    }

    return len;
  }

  @Override
  public int write(ByteBuffer src) throws IOException
  {
    int len = socket.write(src.array(), src.arrayOffset() + src.position(), src.remaining());
    if (len < 0)
    {
      throw new IOException();
    }
    else
    {
      src.position(src.position() + len);
    }

    return len;
  }

  private class UnixSocketSelectionKey extends AbstractSelectionKey
  {
    private final PipeSelector selector;
    private int interestOps;

    private UnixSocketSelectionKey(PipeSelector selector)
    {
      this.selector = selector;
      this.selector.addKey(this);
    }

    @Override
    public SelectableChannel channel()
    {
      return UnixSocketChannel.this;
    }

    @Override
    public Selector selector()
    {
      return selector;
    }

    @Override
    public int interestOps()
    {
      return interestOps;
    }

    @Override
    public SelectionKey interestOps(int ops)
    {
      interestOps = ops;

      return this;
    }

    @Override
    public int readyOps()
    {
      try
      {
        // Readiness is asked of the socket on each call rather than stored from a select pass; an
        // IOException is logged and reported as no ops ready.
        int readyOps = 0;

        if (UnixSocket.isReadable(socket))
        {
          readyOps |= SelectionKey.OP_READ;
        }
        if (UnixSocket.isWriteable(socket))
        {
          readyOps |= SelectionKey.OP_WRITE;
        }


        return readyOps;
      }
      catch (IOException e)
      {
        Logger.err(e);
        return 0;
      }
    }
  }
}
