/*
 * Stand-in for the Shine activity tracker (the hardware) behind Robolectric's Bluetooth shadows,
 * for the tests and the start run. See the class comment.
 */
package com.evlaria.ble.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evlaria.ble.obfuscated.ShineUuids;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the Shine activity tracker (the hardware), for the tests and the start run. It sits
 * behind Robolectric's Bluetooth shadows: it advertises its name, family and serial number to the
 * LE scanner, and when the app opens a GATT link to its address it offers the tracker's service and
 * answers every write on it from its own state, speaking the layouts of
 * com.evlaria.ble.obfuscated (package-info): battery, goal, animation, set time, and the sync of the
 * recorded minutes, which it serves as the packets of its activity file.
 *
 * <p>It also takes a firmware upload (OTA): it reports its speed and version, holds the chunks it
 * is sent, verifies the uploaded image against the image's own header and checksum, and on the end
 * request runs that image ({@link #firmware}). {@link #failVerification} makes it reject the image.</p>
 */
public class SimulatedTracker {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String CONTROL = "3dda0002-957f-7d4a-34a6-74696673696d";
    private static final String FILE = "3dda0003-957f-7d4a-34a6-74696673696d";
    private static final int MINUTES_PER_PACKET = 60;
    private static final int NOTIFICATION_PAYLOAD = 19;
    private static final long ROUND_TRIP_MILLIS = 50;

    public final String address;
    public final String name;
    public final String serialNumber;
    public final int family;

    public int batteryLevel = 80;
    public long goal = 10000;
    /**
     * Recorded minutes, oldest first: start (UTC seconds), steps, activity points.
     */
    public final List<long[]> minutes = new ArrayList<>();
    /**
     * False: the tracker takes writes but answers none.
     */
    public boolean answering = true;
    /**
     * True: the activity file is damaged in transfer, each packet's checksum not matching its records.
     */
    public boolean damagedFile;

    public int animationsPlayed;
    /**
     * The clock as last set: UTC seconds, milliseconds, time-zone offset in minutes; null until set.
     */
    public int[] clock;

    /**
     * OTA: the version it reports, the firmware it runs (null until an upload ends), and true to
     * reject the uploaded image at verification.
     */
    public byte[] version = {1, 0};
    public byte[] firmware;
    public boolean failVerification;
    /**
     * The upload: its bytes (the first uploadHeld of them received, kept for a resume), whether it
     * is open, where the chunk being sent goes and how much of it is still to come.
     */
    private byte[] upload = new byte[0];
    private int uploadHeld;
    private boolean uploadOpen;
    private boolean uploadVerified;
    private int chunkPosition;
    private int chunkRemaining;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private List<byte[]> servedPackets = new ArrayList<>();
    private int packetsAcked;

    public SimulatedTracker(String address, String name, String serialNumber, int family) {
        this.address = address;
        this.name = name;
        this.serialNumber = serialNumber;
        this.family = family;
    }

    public void record(long startSeconds, int steps, int points) {
        minutes.add(new long[]{startSeconds, steps, points});
    }

    /**
     * Starts advertising: the phone's LE scanner hears it at once if it scans, or when it starts.
     * Also makes the tracker answer a GATT link opened to its address.
     */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert()), -60, SystemClock.elapsedRealtimeNanos());
        shadowScanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            if (scan.scanFilters() != null) {
                for (ScanFilter filter : scan.scanFilters()) {
                    matches |= filter.matches(result);
                }
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    /**
     * The link drops, as when the tracker goes out of range.
     */
    public void disconnect() {
        if (gatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.notifyDisconnection(address);
        }
    }

    /**
     * Flags, the service UUID, the service data (family, then the serial number) and the name.
     */
    private byte[] advert() {
        UUID service = ShineUuids.SERVICE_UUIDS[0];
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        out.write(uuid.array(), 0, 16);
        out.write(18 + serial.length);
        out.write(0x21);
        out.write(uuid.array(), 0, 16);
        out.write(family);
        out.write(serial, 0, serial.length);
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(ShineUuids.SERVICE_UUIDS[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : new String[]{CONTROL, FILE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowGatt.allowCharacteristicNotification(characteristic);
        }
        shadowGatt.addDiscoverableService(service);
        app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic characteristic, int status) {
                final byte[] request = characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                if (answering) {
                    // The answer comes a link round trip after the write, as from the hardware.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            answer(characteristic, request);
                        }
                    }, ROUND_TRIP_MILLIS);
                }
            }
        });
        shadowGatt.notifyConnection(address);
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    private void answer(BluetoothGattCharacteristic characteristic, byte[] request) {
        String uuid = characteristic.getUuid().toString();
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        if (CONTROL.equals(uuid) && request.length == 2 && request[0] == 1) {
            if (request[1] == 8) {
                notify(characteristic, new byte[]{3, 8, (byte) batteryLevel});
            } else if (request[1] == 5) {
                notify(characteristic, new byte[]{3, 5, (byte) goal, (byte) (goal >> 8), (byte) (goal >> 16)});
            }
        } else if (CONTROL.equals(uuid) && request.length == 3 && request[0] == 2 && request[1] == (byte) 0xF1) {
            if (request[2] == 5) {
                animationsPlayed++;
            }
        } else if (CONTROL.equals(uuid) && request.length == 10 && request[0] == 2 && request[1] == 4) {
            clock = new int[]{in.getInt(2), in.getShort(6), in.getShort(8)};
            notify(characteristic, new byte[]{3, 4, 0});
        } else if (FILE.equals(uuid) && request.length >= 2 && (request[0] == 0x0A || request[0] == 0x0C
                || (request[0] == 6 && request.length == 3 && in.getShort(1) == 0x5A5B))) {
            answerOta(characteristic, request);
        } else if (FILE.equals(uuid) && request.length >= 3) {
            int handle = in.getShort(1) & 0xffff;
            switch (request[0]) {
                case 1: // sync status
                    servedPackets = packets();
                    packetsAcked = 0;
                    int bytes = 0;
                    for (byte[] packet : servedPackets) {
                        bytes += packet.length;
                    }
                    notify(characteristic, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 0x81).put((byte) 0).putShort((short) servedPackets.size()).putInt(bytes).array());
                    break;
                case 2: // read packet
                    int index = handle - 0x0101;
                    boolean known = index >= 0 && index < servedPackets.size();
                    byte[] packet = known ? servedPackets.get(index) : new byte[0];
                    notify(characteristic, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 0x82).put((byte) (known ? 0 : 1)).putShort((short) handle).putShort((short) packet.length).array());
                    for (int offset = 0; offset < packet.length; offset += NOTIFICATION_PAYLOAD) {
                        int length = Math.min(NOTIFICATION_PAYLOAD, packet.length - offset);
                        byte[] chunk = new byte[length + 1];
                        chunk[0] = (byte) 0x8E;
                        System.arraycopy(packet, offset, chunk, 1, length);
                        notify(characteristic, chunk);
                    }
                    break;
                case 3: // acknowledge
                    boolean pending = packetsAcked < servedPackets.size();
                    if (pending) {
                        packetsAcked++;
                    }
                    notify(characteristic, new byte[]{(byte) 0x83, (byte) (pending ? 0 : 1)});
                    break;
                case 4: // finish: the acknowledged minutes are dropped
                    int served = 0;
                    for (int i = 0; i < packetsAcked; i++) {
                        served += (servedPackets.get(i).length - 16) / 4;
                    }
                    minutes.subList(0, served).clear();
                    servedPackets = new ArrayList<>();
                    packetsAcked = 0;
                    notify(characteristic, new byte[]{(byte) 0x84, 0});
                    break;
                case 5: // end
                    notify(characteristic, new byte[]{(byte) 0x85, 0});
                    break;
                default: // cancel, abort, erase: no answer
                    break;
            }
        }
    }

    /**
     * The OTA requests, data packets and the cancel of the OTA file handle.
     */
    private void answerOta(BluetoothGattCharacteristic characteristic, byte[] request) {
        ByteBuffer in = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x8A).put(request[1]);
        if (request[0] == 6) { // cancel: the upload closes, what is held stays
            uploadOpen = false;
            chunkRemaining = 0;
            return;
        }
        if (request[0] == 0x0C) { // data
            int length = Math.min(request.length - 1, chunkRemaining);
            System.arraycopy(request, 1, upload, chunkPosition, length);
            chunkPosition += length;
            chunkRemaining -= length;
            uploadHeld = Math.max(uploadHeld, chunkPosition);
            if (length > 0 && chunkRemaining == 0) {
                notify(characteristic, new byte[]{(byte) 0x8A, 7, 0});
            }
            return;
        }
        switch (request[1]) {
            case 1: // device info: 48.75 packets a second
                notify(characteristic, Arrays.copyOf(out.put((byte) 0).putShort((short) 4875).array(), 5));
                break;
            case 2: // version
                notify(characteristic, Arrays.copyOf(out.put((byte) 0).put(version).array(), 5));
                break;
            case 3: // start: the held bytes are the resume offset
                boolean otaFile = in.getShort(2) == 0x5A5B;
                uploadOpen |= otaFile;
                uploadVerified = false;
                notify(characteristic, out.put((byte) (otaFile ? 0 : 1)).putInt(uploadHeld).array());
                break;
            case 4: // seek: the held bytes before the offset must match the checksum
                int seekTo = in.getInt(2);
                CRC32 crc = new CRC32();
                crc.update(upload, 0, Math.min(seekTo, uploadHeld));
                boolean match = seekTo <= uploadHeld && (int) crc.getValue() == in.getInt(10);
                notify(characteristic, Arrays.copyOf(out.put((byte) (match ? 0 : 3)).array(), 3));
                break;
            case 5: // resume: never beyond what is held
                notify(characteristic, out.put((byte) 0).putInt(Math.min(in.getInt(2), uploadHeld)).array());
                break;
            case 6: // chunk: ready unless no upload is open or it would leave a gap
                int offset = in.getInt(2);
                int status = !uploadOpen ? 4 : offset > uploadHeld ? 1 : 0;
                if (status == 0) {
                    upload = Arrays.copyOf(upload, in.getInt(10));
                    uploadHeld = offset;
                    chunkPosition = offset;
                    chunkRemaining = in.getInt(6);
                }
                notify(characteristic, Arrays.copyOf(out.put((byte) status).array(), 3));
                break;
            case 8: // verify the image received against its header and checksum
                uploadVerified = !failVerification && uploadHeld == upload.length && imageChecks(upload);
                notify(characteristic, Arrays.copyOf(out.put((byte) (uploadVerified ? 0 : 1)).array(), 3));
                break;
            case 9: // end: a verified image is run; no answer
                if (uploadVerified) {
                    firmware = upload.clone();
                }
                uploadOpen = false;
                break;
            default:
                break;
        }
    }

    /**
     * 5B 5A 01 00, payload length n, n bytes, CRC-32 of all that (package-info).
     */
    private static boolean imageChecks(byte[] image) {
        if (image.length < 12 || image[0] != 0x5B || image[1] != 0x5A || image[2] != 1 || image[3] != 0) {
            return false;
        }
        ByteBuffer in = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        int n = in.getInt(4);
        if (n < 0 || 12L + n != image.length) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(image, 0, 8 + n);
        return (int) crc.getValue() == in.getInt(8 + n);
    }

    /**
     * The activity file: runs of consecutive minutes, at most MINUTES_PER_PACKET to a packet.
     */
    private List<byte[]> packets() {
        List<byte[]> packets = new ArrayList<>();
        int first = 0;
        while (first < minutes.size()) {
            int count = 1;
            while (first + count < minutes.size() && count < MINUTES_PER_PACKET
                    && minutes.get(first + count)[0] == minutes.get(first)[0] + 60L * count) {
                count++;
            }
            ByteBuffer packet = ByteBuffer.allocate(16 + 4 * count).order(ByteOrder.LITTLE_ENDIAN);
            packet.putShort(0, (short) (0x0101 + packets.size()));
            packet.put(2, (byte) 1);
            packet.putShort(4, (short) count);
            packet.putLong(8, minutes.get(first)[0]);
            int sum = 0;
            for (int i = 0; i < count; i++) {
                long[] minute = minutes.get(first + i);
                packet.putShort(16 + 4 * i, (short) minute[1]);
                packet.putShort(18 + 4 * i, (short) minute[2]);
            }
            for (int i = 16; i < packet.capacity(); i++) {
                sum += packet.get(i) & 0xff;
            }
            packet.putShort(6, (short) (damagedFile ? sum + 1 : sum));
            packets.add(packet.array());
            first += count;
        }
        return packets;
    }
}
