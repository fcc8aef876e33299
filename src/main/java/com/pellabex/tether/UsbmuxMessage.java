/*
 * Builds and parses usbmux messages, which all start with a 16-byte little-endian header of total
 * length, reserved/version, message type and tag. write produces the plist form, with 1 in the
 * reserved field, 8 in the type field and an XML plist body built by writePList. writeBin produces
 * the binary form, with 0 reserved, the Type's integer code and optional 32-bit port values.
 * readPlistXml reads one plist reply from a channel and returns its XML text. The static getters
 * then pull out the message type, result code, device ID or Value by plain substring search.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.util.Map;

public class UsbmuxMessage
{
  static final String PLIST_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" + "<plist version=\"1.0\">\n" + "<dict>";

  static final String PLIST_END = "\n</dict>\n" + "</plist>\n";

  private final Type messageType;
  private final int tag;

  UsbmuxMessage(Type type, int tag)
  {
    this.messageType = type;
    this.tag = tag;
  }

  public int write(final byte[] buffer)
  {
    return write(buffer, null);
  }

  /**
   * The caller's buffer must hold 16 header bytes plus the plist; the length field is filled last
   * because it depends on the plist size.
   */
  public int write(final byte[] buffer,
                   final Map<String, Object> params)
  {
    //reserved

    buffer[4] = 1;
    buffer[5] = 0;
    buffer[6] = 0;
    buffer[7] = 0;

    //plist
    buffer[8] = 8;
    buffer[9] = 0;
    buffer[10] = 0;
    buffer[11] = 0;

    //tag
    buffer[12] = (byte) (tag & 0xFF);
    buffer[13] = (byte) (tag >> 8 & 0xFF);
    buffer[14] = (byte) (tag >> 16 & 0xFF);
    buffer[15] = (byte) (tag >> 24 & 0xFF);

    byte[] plistBytes = writePList(params);

    // The length counts the header too, e.g. a 300-byte plist gives 316.
    int len = 16 + plistBytes.length;

    //len
    buffer[0] = (byte) (len & 0xFF);
    buffer[1] = (byte) (len >> 8 & 0xFF);
    buffer[2] = (byte) (len >> 16 & 0xFF);
    buffer[3] = (byte) (len >> 24 & 0xFF);


    for (int i = 0; i < plistBytes.length; i++)
    {
      buffer[16 + i] = plistBytes[i];
    }

    return len;
  }

  public int writeBin(final byte[] buffer,
                      final int... ports)
  {
    //reserved

    buffer[4] = 0;
    buffer[5] = 0;
    buffer[6] = 0;
    buffer[7] = 0;

    //message type
    buffer[8] = (byte) (messageType.intVal & 0xFF);
    buffer[9] = (byte) (messageType.intVal >> 8 & 0xFF);
    buffer[10] = (byte) (messageType.intVal >> 16 & 0xFF);
    buffer[11] = (byte) (messageType.intVal >> 24 & 0xFF);

    //tag
    buffer[12] = (byte) (tag & 0xFF);
    buffer[13] = (byte) (tag >> 8 & 0xFF);
    buffer[14] = (byte) (tag >> 16 & 0xFF);
    buffer[15] = (byte) (tag >> 24 & 0xFF);

    int len = 16;

    // Each port adds four little-endian bytes, so two ports give a length of 16 + 8 = 24.
    if (ports != null)
    {
      for (int i = 0; i < ports.length; i++)
      {
        int port = ports[i];

        buffer[len++] = (byte) (port & 0xFF);
        buffer[len++] = (byte) (port >> 8 & 0xFF);
        buffer[len++] = (byte) (port >> 16 & 0xFF);
        buffer[len++] = (byte) (port >> 24 & 0xFF);
      }
    }

    //len
    buffer[0] = (byte) (len & 0xFF);
    buffer[1] = (byte) (len >> 8 & 0xFF);
    buffer[2] = (byte) (len >> 16 & 0xFF);
    buffer[3] = (byte) (len >> 24 & 0xFF);

    return len;
  }

  private byte[] writePList(final Map<String, Object> params)
  {
    StringBuilder bldr = new StringBuilder();
    bldr.append(PLIST_START);

    bldr.append("\n\t<key>MessageType</key>");
    bldr.append("\n\t<string>");
    bldr.append(messageType.value);
    bldr.append("</string>");

    // Keys appear in the map's iteration order after MessageType; only String and Integer values
    // are accepted, and any other type throws.
    if (params != null)
      for (Map.Entry<String, Object> param : params.entrySet())
      {
        bldr.append("\n\t<key>");
        bldr.append(param.getKey());
        bldr.append("</key>");

        Object val = param.getValue();

        if (val instanceof String)
        {
          bldr.append("\n\t<string>");
          bldr.append(val);
          bldr.append("</string>");
        }
        else if (val instanceof Integer)
        {
          bldr.append("\n\t<integer>");
          bldr.append(val);
          bldr.append("</integer>");
        }
        else
        {
          throw new RuntimeException("Unsupported object type");
        }
      }

    bldr.append(PLIST_END);

    // getBytes uses the platform default charset.
    return bldr.toString().getBytes();
  }

  //static methods for handling result

  static Type getMsgType(String result)
  {
    final String TYPE = "<key>MessageType</key>";
    int msg = result.indexOf(TYPE);
    if (msg < 0)
    {
      throw new RuntimeException("Could not find message type key: " + result);
    }

    final String openString = "<string>";
    final String closeString = "</string>";
    int openStr = result.indexOf(openString, msg);

    if (openStr < 0)
    {
      throw new RuntimeException("Could not final opening string tag: " + result);
    }
    else
    {
      openStr += openString.length();
    }

    int closeStr = result.indexOf(closeString, openStr);

    if (closeStr < 0)
    {
      throw new RuntimeException("Could not find closing string tag: " + result);
    }

    String msgTypeStr = result.substring(openStr, closeStr);
    Logger.info("got " + msgTypeStr + " usbmux message");

    final Type msgType;

    // Matching uses contains and is tried in this order, so the first Type whose text occurs in
    // the string wins; unrecognised text throws.
    if (msgTypeStr.contains(Type.RESULT.value))
    {
      msgType = Type.RESULT;
    }
    else if (msgTypeStr.contains(Type.ATTACHED.value))
    {
      msgType = Type.ATTACHED;
    }
    else if (msgTypeStr.contains(Type.DETACHED.value))
    {
      msgType = Type.DETACHED;
    }
    else if (msgTypeStr.contains(Type.PAIRED.value))
    {
      msgType = Type.PAIRED;
    }
    else
    {
      throw new RuntimeException("Unknown message type: " + msgTypeStr);
    }

    return msgType;
  }

  static int getMessageResult(String result)
  {
    final Type type = getMsgType(result);
    if (type != Type.RESULT)
    {
      throw new RuntimeException("Wrong type: " + type);
    }

    final String openInt = "<integer>";
    final String closeInt = "</integer>";

    // Takes the first integer element anywhere in the reply, not one tied to a particular key.
    int openNum = result.indexOf(openInt);
    if (openNum < 0)
    {
      throw new RuntimeException("Could not find opening integer tag: " + result);
    }
    else
    {
      openNum += openInt.length();
    }

    int closeNum = result.indexOf(closeInt, openNum);
    if (closeNum < 0)
    {
      throw new RuntimeException("Could not find closing integer tag: " + result);
    }

    String numStr = result.substring(openNum, closeNum).trim();

    int ret = Integer.parseInt(numStr);

    Logger.info("got message type result: " + ret);

    return ret;
  }

  static int getDeviceId(String result)
  {
    final Type type = getMsgType(result);
    if (type != Type.ATTACHED && type != Type.DETACHED)
    {
      throw new RuntimeException("Wrong type: " + type);
    }

    final String openInt = "<integer>";
    final String closeInt = "</integer>";

    final String DEVICE_ID = "<key>DeviceID</key>";
    final int devId = result.indexOf(DEVICE_ID);

    // If DeviceID is absent, devId is -1, which indexOf treats as 0, so the first integer in the
    // reply is used.
    int openNum = result.indexOf(openInt, devId);
    if (openNum < 0)
    {
      throw new RuntimeException("Could not find opening integer tag: " + result);
    }
    else
    {
      openNum += openInt.length();
    }

    int closeNum = result.indexOf(closeInt, openNum);
    if (closeNum < 0)
    {
      throw new RuntimeException("Could not find closing integer tag: " + result);
    }

    String numStr = result.substring(openNum, closeNum).trim();

    return Integer.parseInt(numStr);
  }

  static String getValue(String result)
  {
    final String KEY = "<key>Value</key>";
    final int valKey = result.indexOf(KEY);

    if (valKey < 0)
    {
      throw new RuntimeException("Could not find value");
    }

    final String openString = "<string>";
    final String closeString = "</string>";
    int openStr = result.indexOf(openString, valKey);

    if (openStr < 0)
    {
      throw new RuntimeException("Could not final opening string tag: " + result);
    }
    else
    {
      openStr += openString.length();
    }

    int closeStr = result.indexOf(closeString, openStr);

    if (closeStr < 0)
    {
      throw new RuntimeException("Could not find closing string tag: " + result);
    }

    return result.substring(openStr, closeStr);
  }

  static String readPlistXml(ByteChannel channel) throws IOException
  {
    ByteBuffer resultBuf = ByteBuffer.allocate(1024 * 1024);
    ByteBuffer lenBuf = ByteBuffer.allocate(4);

    resultBuf.order(ByteOrder.LITTLE_ENDIAN);
    lenBuf.order(ByteOrder.LITTLE_ENDIAN);

    int read;

    // Loops until the 4-byte length is complete; on a non-blocking channel that returns 0 this
    // keeps spinning.
    while ((read = channel.read(lenBuf)) >= 0)
    {
      if (!lenBuf.hasRemaining())
      {
        break;
      }
    }

    if (read < 0)
    {
      throw new IOException("Could not read result");
    }

    lenBuf.flip();

    // The length includes its own 4 bytes, so len - 4 bytes remain: reserved, type, tag and the
    // XML.
    int len = lenBuf.getInt();

    if (len < 0)
    {
      throw new IOException("Got negative length");
    }


    // A length above the 1 MiB buffer plus 4 makes limit throw IllegalArgumentException.
    resultBuf.limit(len - 4);

    while ((read = channel.read(resultBuf)) >= 0)
    {
      if (!resultBuf.hasRemaining())
      {
        break;
      }
    }

    if (read < 0)
    {
      throw new IOException("Socket ended prematurely");
    }

    resultBuf.flip();

    int reserved = resultBuf.getInt();
    if (reserved != 1)
    {
      throw new IOException("Bad Message version!!!!");
    }

    int msgType = resultBuf.getInt();

    Logger.info("reserved " + reserved + " len " + len);

    if (msgType != 8)
    {
      throw new IOException("Bad Message type!!!!");
    }

    // The XML starts after reserved, type and tag (12 bytes) and is len - 16 long, e.g. len 300
    // gives 284 characters from offset 12.
    return new String(resultBuf.array(), 12, len - 16);
  }

  public enum Type
  {
    LISTEN("Listen", 3),
    CONNECT("Connect", 2),
    RESULT("Result", 1),
    ATTACHED("Attached", 4),
    PAIRED("Paired", -1),
    DETACHED("Detached", 5);

    final String value;
    final int intVal;

    private Type(String value, int intVal)
    {
      this.value = value;
      this.intVal = intVal;
    }

    /**
     * PAIRED's code -1 has no case here, so from throws for it, as for any unlisted code.
     */
    public static Type from(int intVal)
    {
      switch (intVal)
      {
        case 1:
          return RESULT;
        case 2:
          return CONNECT;
        case 3:
          return LISTEN;
        case 4:
          return ATTACHED;
        case 5:
          return DETACHED;
      }

      throw new RuntimeException("invalid type: " + intVal);
    }
  }
}
