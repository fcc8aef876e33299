/*
 * Bridges native USB calls to a SelectableChannel per device, addressed by the native index. init
 * finds the hardware-id file and starts the native library, then addDevices sorts the enumerated
 * indices into two shared static lists. Indices reported as accessories become channels in devices
 * and get OPEN_MESG; the others wait in pending. hotPlugCallback keeps both lists current and
 * reports ATTACHED and DETACHED to listener. I/O, readiness polling, closing and reconnecting all
 * go through the native functions, and doWork is pumped in loops while a device still reports
 * itself active.
 */
package com.pellabex.tether;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.List;

public class UsbChannel extends SelectableChannel implements ByteChannel
{
  private static final byte[] OPEN_MESG  = new byte[]{0x00, 0x00, 0x00, 0x00, 2, 0x00, 0x00};
  private static final byte[] CLOSE_MESG = new byte[]{0x00, 0x00, 0x00, 0x00, 2, 0x00, (byte) 0xFF};

  /**
   * Static registry shared by addDevices, refreshDevices and hotPlugCallback: devices holds
   * channels for accessory-mode indices, pending holds indices seen but not in accessory mode.
   */
  private static List<UsbChannel> devices = new ArrayList<UsbChannel>();
  private static List<Integer> pending = new ArrayList<Integer>();
  /**
   * When null, hotPlugCallback only logs and leaves both lists untouched.
   */
  static DeviceListener.EventListener listener;

  private final int index;
  private final String name;

  //SelectableChannel methods
  private UsbSelectionKey selectionKey;

  private boolean isRegistered;
  private boolean isClosed;

  private native static void initLibUsb(String hwSpec);

  private static native int[] getDevicesNative();

  private static native boolean isAccessory(int index);

  private static native boolean isActive(int index);

  private static native int write(int index, byte[] buffer, int pos, int len);

  private static native int read(int index, byte[] buffer, int pos, int len);

  private static native boolean canRead(int index);

  private static native boolean canWrite(int index);

  private static native String getDescription(int index);

  private static native void dealloc(int index);

  public static native boolean doWork();

  public static native void deallocLibUsb();

  static void init()
  {
    Logger.info("init android usb");

    File hwSpecFile;

    // On Windows the file is read from a usb folder next to the parent of the launcher directory,
    // e.g. launcher dir X/bin gives X/usb/hardware_ids.txt; elsewhere it is hardware_ids.txt in
    // the working directory.
    if (OS.isWindows())
    {
      String jreDir = System.getProperty("java.launcher.path");

      if (jreDir == null)
      {
        throw new RuntimeException("System property \"java.launcher.path\" is missing");
      }

      File launcherDir = new File(jreDir);
      File baseDir = launcherDir.getParentFile();
      hwSpecFile = new File(baseDir, "usb" + File.separatorChar + "hardware_ids.txt");
    }
    else
    {
      String userDir = System.getProperty("user.dir");
      File baseDir = new File(userDir);
      Logger.info("base dir " + baseDir.getAbsolutePath());

      hwSpecFile = new File(baseDir, "hardware_ids.txt");
    }

    // A missing file stops init with a RuntimeException before the native library is touched.
    if (!hwSpecFile.exists())
    {
      throw new RuntimeException("hardware ids is missing: " + hwSpecFile.getAbsolutePath());
    }

    initLibUsb(hwSpecFile.getAbsolutePath());

    addDevices();
  }

  static void addDevices()
  {
    // Each enumerated index goes into exactly one list; calling this again without clearing would
    // add duplicates.
    for (int index : getDevicesNative())
    {
      if (isAccessory(index))
      {
        UsbChannel device = new UsbChannel(index, getDescription(index));
        devices.add(device);

        //make the device active
        write(index, OPEN_MESG, 0, OPEN_MESG.length);
      }
      else
      {
        pending.add(index);
      }
    }
  }

  static void refreshDevices()
  {
    Logger.info("Refresh devices: " + devices.size() + "   pending: " + pending.size());

    // Existing channels are dropped from the list without being closed, then the lists are rebuilt
    // from a fresh enumeration.
    devices.clear();
    pending.clear();

    addDevices();
  }

  private UsbChannel(int index, String name)
  {
    this.index = index;
    this.name = name;
  }

  static boolean hasDevices()
  {
    return devices.size() > 0 || pending.size() > 0;
  }

  boolean isClosed()
  {
    return isClosed;
  }

  private static void hotPlugCallback(boolean arrived, int index, String name)
  {
    Logger.info("hot plug index " + index + "   " + (arrived ? " arrived" : " detached"));

    if (arrived)
    {
      Logger.info(getDescription(index) + "  connected");
    }

    if (listener == null)
    {
      return;
    }

    Logger.info("device listener active");

    // A detach is matched by stored name, not by index, so it finds the channel even if its index
    // differs from the one reported now.
    if (!arrived)
    {
      UsbChannel device = null;

      for (UsbChannel channel : devices)
      {
        if (channel.getName().equals(name))
        {
          device = channel;
          break;
        }
      }

      if (device != null)
      //it is attached
      {
        devices.remove(device);
        listener.onEvent(UsbmuxMessage.Type.DETACHED, new AndroidDevicePipe(device));
      }
      else
      {
        // The Integer cast selects List.remove(Object), removing the index value itself rather
        // than the element at that position.
        pending.remove((Integer) index);
      }
    }
    else
    {
      // The listener is told about the new channel before OPEN_MESG is written to it.
      if (isAccessory(index))
      {
        UsbChannel channel = new UsbChannel(index, name);
        devices.add(channel);
        listener.onEvent(UsbmuxMessage.Type.ATTACHED, new AndroidDevicePipe(channel));

        write(index, OPEN_MESG, 0, OPEN_MESG.length);
      }
      else
      {
        //not in accessory mode yet, keep it pending
        Logger.info("attempt connect");
        pending.add(index);
      }
    }
  }

  boolean isAttached()
  {
    try
    {
      // Attached means the native description for this index still equals the name captured at
      // creation; any exception, for example from a null description, counts as not attached.
      return getDescription(index).equals(name);
    }
    catch (Exception e)
    {}

    return false;
  }

  String getName()
  {
    return name;
  }

  /**
   * Both connect and isConnected only ask whether the index is in accessory mode; neither sends
   * anything.
   */
  boolean connect()
  {
    return isAccessory(index);
  }

  boolean isConnected()
  {
    return isAccessory(index);
  }

  @Override
  public int read(ByteBuffer dst) throws IOException
  {
    // Nonzero offset or position is only logged; the read still proceeds from arrayOffset plus
    // position.
    if (dst.arrayOffset() != 0)
    {
      Logger.info("ARRAY OFFSET IS NOT ZERO");
    }

    if (dst.position() != 0)
    {
      Logger.info("ARRAY POSITION NOT 0");
    }

    int remaining = dst.remaining();
    // At most Pipe.BUF_LEN bytes are moved per call, so a larger request needs several reads;
    // position advances by the count actually read.
    int toRead = Math.min(remaining, Pipe.BUF_LEN);
    int read = read(index, dst.array(), dst.arrayOffset() + dst.position(), toRead);

    if (read < 0)
    {
      throw new IOException("Could not read from usb device");
    }

    dst.position(dst.position() + read);

    return read;
  }

  @Override
  public int write(ByteBuffer src) throws IOException
  {
    int remaining = src.remaining();
    // Same cap as read: a source with more than Pipe.BUF_LEN bytes remaining is written over
    // several calls, and a negative native result becomes an IOException.
    int toWrite = Math.min(remaining, Pipe.BUF_LEN);
    int written = write(index, src.array(), src.arrayOffset() + src.position(), toWrite);

    if (written < 0)
    {
      throw new IOException("Unable to write to usb device");
    }

    src.position(src.position() + written);
    return written;
  }

  @Override
  protected void implCloseChannel() throws IOException
  {
    Logger.info("closing android usb device");

    int count = 0;
    // Post-increment allows at most five rounds of waiting for the device to become writable; the
    // 100 ms pause happens only when doWork returns true.
    while (isActive(index) && !canWrite(index) && count++ < 5)
    {
      if (doWork())
      {
        Logger.info("implCloseChannel 1");
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {}
      }
    }


    // The close message and dealloc happen only for a device still active; an inactive one is just
    // marked closed.
    if (isActive(index))
    {
      write(index, CLOSE_MESG, 0, CLOSE_MESG.length);

      count = 0;
      Logger.info("implCloseChannel 2");


      // Pre-increment allows at most 29 pumping rounds, ending early when the device goes inactive
      // or doWork returns false.
      while (isActive(index) && ++count < 30)
      {
        if (!doWork())
        {
          break;
        }

        Logger.info("implCloseChannel 2.5");
        try
        {
          Thread.sleep(100);
        }
        catch (Exception e)
        {}
      }


      // Reaching 20 means about two seconds of pumping with the device still active (20 rounds of
      // 100 ms), so the user is asked to unplug it.
      if (count >= 20)
      {
        Dialog.show("", "Please unplug your Android device");
      }

      dealloc(index);
    }

    isClosed = true;
    isRegistered = false;
  }

  boolean attemptReconnect()
  {
    try
    {
      int count = 0;
      // Same bounded wait as in implCloseChannel before the close message is sent.
      while (!canWrite(index) && count++ < 5)
      {
        if (doWork())
        {
          try
          {
            Thread.sleep(100);
          }
          catch (Exception e)
          {}
        }
      }

      // Sends CLOSE_MESG, then OPEN_MESG, pumping doWork after each until the device goes inactive
      // or doWork returns false; true is returned whenever no exception is thrown.
      write(index, CLOSE_MESG, 0, CLOSE_MESG.length);


      while (isActive(index) && doWork())
      {}

      write(index, OPEN_MESG, 0, OPEN_MESG.length);

      while (isActive(index) && doWork())
      {}

      return true;
    }
    catch (Exception e)
    {
      Logger.err(e);
    }

    return false;
  }

  //SelectableChannel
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

    // As in register for any selector: the cast accepts only a PipeSelector, and the new key
    // replaces any earlier one.
    selectionKey = new UsbSelectionKey((PipeSelector) sel);
    selectionKey.interestOps(ops);
    selectionKey.attach(att);

    isRegistered = true;
    return selectionKey;
  }

  /**
   * The argument is ignored: the channel always reports non-blocking.
   */
  @Override
  public SelectableChannel configureBlocking(boolean block) throws IOException
  {
    return this;
  }

  @Override
  public boolean isBlocking()
  {
    return false;
  }

  @Override
  public Object blockingLock()
  {
    return this;
  }

  private static void showDeviceBusyMessage(String deviceName)
  {
    String title = "Another application is using "+deviceName;
    StringBuilder bldr = new StringBuilder();
    bldr.append("Please quit the other program in order to use ");
    bldr.append(Launcher.APP_NAME);

    Dialog.show(title, bldr.toString());
  }

  private class UsbSelectionKey extends AbstractSelectionKey
  {
    private final PipeSelector selector;
    private int interestOps;

    private UsbSelectionKey(PipeSelector selector)
    {
      this.selector = selector;
      this.selector.addKey(this);
    }

    @Override
    public SelectableChannel channel()
    {
      return UsbChannel.this;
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
        int readyOps = 0;

        // Readiness is polled live from the native side on each call.
        if (canRead(index))
        {
          readyOps |= SelectionKey.OP_READ;
        }
        if (canWrite(index))
        {
          readyOps |= SelectionKey.OP_WRITE;
        }

        return readyOps;
      }
      catch (Exception e)
      {
        // On a failed poll the channel is closed and both ops are reported ready, which hands the
        // key to whoever processes it for I/O.
        Logger.err(e);

        try
        {
          close();
        }
        catch (Exception e1)
        {}

        return (SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      }
    }
  }
}
