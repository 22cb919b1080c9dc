package standin.vci;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Stand-in for the VCI box (the vehicle interface), at the byte level the native engine sees
 * through the app's comm classes (SocketComm, UsbComm, BluetoothComm). It keeps its identity
 * (serial number, hardware type, firmware version), the vehicle it is plugged into (its VIN,
 * battery voltage and the pin voltages the box measures) and the firmware images downloaded to it,
 * and answers the engine's frames. StandInVciServer puts it on a TCP port.
 *
 * <pre>
 * Frame (both ways): A5 5A | cmd | length (2, big-endian) | payload | sum8 of cmd..payload
 * Answer: cmd | 0x80, payload = status (0 ok) [+ data]
 *   01 IDENTIFY        -> type (1), firmware version (2, BE), serial number (ASCII)
 *   02 VOLTAGE         -> vehicle mV (2, BE), pin count (1), pin mV (2, BE each)
 *   03 DOWNLOAD_BEGIN  target (1: 0 firmware, 1 zoo), type (1), size (4, BE) -> status
 *                      (2: the firmware is for another hardware type)
 *   04 DOWNLOAD_DATA   offset (4, BE), bytes -> status (1: not in order or beyond the size)
 *   05 DOWNLOAD_END    -> status (1: incomplete); a complete firmware image becomes the running
 *                      firmware, its version being the little-endian word at offset 4098
 *   06 READ_VIN        -> the vehicle's VIN (ASCII); status 1 when the vehicle gives none
 *   other command      -> status FF; a bad checksum -> status FE
 * </pre>
 */
public class StandInVci {

    public static final int CMD_IDENTIFY = 0x01;
    public static final int CMD_VOLTAGE = 0x02;
    public static final int CMD_DOWNLOAD_BEGIN = 0x03;
    public static final int CMD_DOWNLOAD_DATA = 0x04;
    public static final int CMD_DOWNLOAD_END = 0x05;
    public static final int CMD_READ_VIN = 0x06;

    private static final int HEAD_1 = 0xA5;
    private static final int HEAD_2 = 0x5A;
    private static final int VERSION_OFFSET = 4098;

    private final String serialNo;
    private final int hardwareType;
    private int firmwareVersion;
    private String vin = "";
    private int vehicleMillivolts;
    private short[] pinMillivolts = new short[0];

    private int downloadTarget = -1;
    private byte[] downloadImage;
    private int downloadReceived;
    private byte[] zooImage;

    private final ByteBuf input = Unpooled.buffer();

    public StandInVci(String serialNo, int hardwareType, int firmwareVersion) {
        this.serialNo = serialNo;
        this.hardwareType = hardwareType & 0xFF;
        this.firmwareVersion = firmwareVersion & 0xFFFF;
    }

    /**
     * Plugs the box into a vehicle: its VIN (empty when it gives none), battery and pin voltages.
     */
    public synchronized void plugInto(String vin, int vehicleMillivolts, short[] pinMillivolts) {
        this.vin = vin == null ? "" : vin;
        this.vehicleMillivolts = vehicleMillivolts;
        this.pinMillivolts = pinMillivolts == null ? new short[0] : pinMillivolts.clone();
    }

    public synchronized int getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized byte[] getZooImage() {
        return zooImage;
    }

    /**
     * Takes bytes as they arrive on the link and returns the answers to every frame they
     * completed (empty when none). Bytes before a frame head are skipped.
     */
    public synchronized byte[] receive(byte[] data, int offset, int length) {
        input.writeBytes(data, offset, length);
        ByteBuf output = Unpooled.buffer();
        while (true) {
            while (input.readableBytes() >= 2
                    && !(input.getUnsignedByte(input.readerIndex()) == HEAD_1
                    && input.getUnsignedByte(input.readerIndex() + 1) == HEAD_2))
                input.skipBytes(1);
            if (input.readableBytes() < 6)
                break;
            int start = input.readerIndex();
            int length2 = input.getUnsignedShort(start + 3);
            if (input.readableBytes() < 6 + length2)
                break;
            int cmd = input.getUnsignedByte(start + 2);
            int sum = 0;
            for (int i = 0; i < 3 + length2; i++)
                sum += input.getUnsignedByte(start + 2 + i);
            boolean valid = (sum & 0xFF) == input.getUnsignedByte(start + 5 + length2);
            ByteBuf payload = input.slice(start + 5, length2);
            input.skipBytes(6 + length2);
            answer(output, cmd, valid ? handle(cmd, payload) : status(0xFE));
        }
        input.discardReadBytes();
        byte[] result = new byte[output.readableBytes()];
        output.readBytes(result);
        output.release();
        return result;
    }

    /**
     * Builds a frame as the engine sends it (used by tests and tools that play the engine).
     */
    public static byte[] frame(int cmd, byte[] payload) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(HEAD_1).writeByte(HEAD_2).writeByte(cmd).writeShort(payload.length).writeBytes(payload);
        int sum = 0;
        for (int i = 2; i < buf.writerIndex(); i++)
            sum += buf.getUnsignedByte(i);
        buf.writeByte(sum);
        byte[] result = new byte[buf.readableBytes()];
        buf.readBytes(result);
        buf.release();
        return result;
    }

    private ByteBuf handle(int cmd, ByteBuf payload) {
        switch (cmd) {
            case CMD_IDENTIFY: {
                ByteBuf out = status(0);
                out.writeByte(hardwareType).writeShort(firmwareVersion);
                out.writeBytes(serialNo.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                return out;
            }
            case CMD_VOLTAGE: {
                ByteBuf out = status(0);
                out.writeShort(vehicleMillivolts).writeByte(pinMillivolts.length);
                for (short pin : pinMillivolts)
                    out.writeShort(pin);
                return out;
            }
            case CMD_READ_VIN: {
                if (vin.isEmpty())
                    return status(1);
                return status(0).writeBytes(vin.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
            case CMD_DOWNLOAD_BEGIN: {
                if (payload.readableBytes() < 6)
                    return status(1);
                int target = payload.readUnsignedByte();
                int type = payload.readUnsignedByte();
                long size = payload.readUnsignedInt();
                if (target == 0 && type != hardwareType)
                    return status(2);
                if (target > 1 || size > Integer.MAX_VALUE)
                    return status(1);
                downloadTarget = target;
                downloadImage = new byte[(int) size];
                downloadReceived = 0;
                return status(0);
            }
            case CMD_DOWNLOAD_DATA: {
                if (downloadImage == null || payload.readableBytes() < 4)
                    return status(1);
                long offset = payload.readUnsignedInt();
                int count = payload.readableBytes();
                if (offset != downloadReceived || downloadReceived + count > downloadImage.length)
                    return status(1);
                payload.readBytes(downloadImage, downloadReceived, count);
                downloadReceived += count;
                return status(0);
            }
            case CMD_DOWNLOAD_END: {
                if (downloadImage == null || downloadReceived != downloadImage.length)
                    return status(1);
                if (downloadTarget == 0) {
                    if (downloadImage.length >= VERSION_OFFSET + 2)
                        firmwareVersion = (downloadImage[VERSION_OFFSET] & 0xFF)
                                | ((downloadImage[VERSION_OFFSET + 1] & 0xFF) << 8);
                } else {
                    zooImage = downloadImage;
                }
                downloadImage = null;
                downloadTarget = -1;
                return status(0);
            }
            default:
                return status(0xFF);
        }
    }

    private static ByteBuf status(int value) {
        return Unpooled.buffer().writeByte(value);
    }

    private static void answer(ByteBuf output, int cmd, ByteBuf payload) {
        byte[] body = new byte[payload.readableBytes()];
        payload.readBytes(body);
        payload.release();
        output.writeBytes(frame(cmd | 0x80, body));
    }
}
