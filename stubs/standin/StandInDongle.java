/*
 * Robolectric's shadows carry the radio side: poll(), run by the host on the main thread, answers
 * scans and pairing and releases the app's blocked connect, after which a thread of its own reads
 * the app's bytes from the socket's pipe, answers each whole frame and pushes subscription
 * streams, until the link ends and the next poll hands out a fresh socket.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CCDT Bluetooth interface device, hardware that no machine here has. It shows
 * up in the app's scans, pairs with the app's PIN and answers, over Robolectric's RFCOMM socket,
 * every request frame the app builds. Each answer is computed from the request and from a small
 * vehicle state that a run or a test sets: values by parameter name (packed with the app's own
 * CCDT_SubscribeData.json), faults, snapshots, versions and whether the car is online.
 */
public class StandInDongle {
    public static final String NAME = "CCDT-StandIn";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String PIN = "1210";
    static final int OK = 0x01, CAR_NOT_CONNECTED = 0x05, BAD_COMMAND = 0x0C;

    /** Vehicle values by parameter name: a number in the layout's unit, or text. */
    public final Map<String, Object> values = new ConcurrentHashMap<>();
    /** Fault code to {total count, count since reset}; the codes in activeFaults are active. */
    public final Map<Integer, int[]> faultCounts = new ConcurrentHashMap<>();
    public final List<Integer> activeFaults = new CopyOnWriteArrayList<>();
    /** Fault-attribute and snapshot values by label; snapshots are {days, ms} in log order. */
    public final Map<String, Object> faultDetails = new ConcurrentHashMap<>();
    public final List<int[]> snapshots = new CopyOnWriteArrayList<>();
    /** Every frame the device received, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Status sent back to subscribes: OK, or a failure such as 2, which then starts no stream. */
    public volatile int subscribeStatus = OK;
    public volatile byte[] dongleVersion = {1, 8, 16};
    public volatile int hardwareVersion = 3, sessionId = 0x0101, securityVersion = 0;
    /** Write statuses sent back: 1 accepts each parameter. */
    public volatile int writeStatus = 1;
    /** How many more requests are answered before the rest wait, as with a busy device; -1 for all. */
    public volatile int repliesUntilHold = -1;
    /** Status of the whole write reply: anything but OK refuses the write as a whole. */
    public volatile int writeReplyStatus = OK;

    /** A header NACK id (25 same image, 26 newer image, 28 image already held) for the next upgrade, 0 for none. */
    public volatile int headerNack;
    /** ECU error codes to end the next ECU upgrade with instead of completing it, null for none. */
    public volatile byte[] ecuError;
    public volatile boolean cancelAccepted = true;
    /** Every image an upgrade delivered completely: its header type and its bytes. */
    public final List<Image> images = new CopyOnWriteArrayList<>();

    public static class Image {
        public int type;
        public byte[] version = new byte[20];
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int size, crc;
    }

    private Image upgrade;
    /** Frames the device sends after its answer, one at a time, as it works on: an ECU flash. */
    private final List<byte[]> flashing = new CopyOnWriteArrayList<>();
    private final Context context;
    private final JsonObject subscribeLayout, attributeLayout, snapshotLayout;
    private final BluetoothDevice device;
    private volatile boolean inRange = true, carOnline = true, carStatusChanged, linkEnded, refusing;
    private BluetoothSocket socket;
    private Thread link;
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private int nextSubscriptionId = 1;
    private volatile int pendingBytes;

    private static class Subscription {
        int id, period;
        byte[] header;
        int[] registers;
        long due;
    }

    public StandInDongle(Context context) {
        this.context = context;
        subscribeLayout = layout("CCDT_SubscribeData.json").getAsJsonObject("DataID").getAsJsonObject("subscribedata");
        attributeLayout = layout("FaultAttribute.json").getAsJsonObject("LI").getAsJsonObject("FAULTATTRIBUTE");
        snapshotLayout = layout("Snapshot.json").getAsJsonObject("LI").getAsJsonObject("FAULTSNAPSHOT");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setCreatedBond(true);
        // a LiG car whose modules run the versions the app recommends
        values.put("BMS Software Version", 306);
        values.put("Vehicle Version Software", 0x060403);
        values.put("MCU SW APP", 0x08000003);
        values.put("Vehicle Serial Number DateCode", 2601);
        values.put("Vehicle Serial Number Serialized", 1234);
        values.put("Vehicle Type", "ZT");
        values.put("ESS Type", "LG-Gen1 Lithium");
        values.put("Vehicle Configuration", "LTFF");
        values.put("Finalize", "Finalized");
    }

    private JsonObject layout(String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("CCDT");
        } catch (Exception e) {
            throw new IllegalStateException(asset, e);
        }
    }

    public BluetoothDevice device() {
        return device;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** Connects to the device fail, as when it is switched off, until acceptConnect. */
    public void refuseConnect() {
        refusing = true;
    }

    public void acceptConnect() {
        refusing = false;
    }

    public boolean linked() {
        Thread running = link;
        return running != null && running.isAlive();
    }

    public void setCarOnline(boolean online) {
        carOnline = online;
        carStatusChanged = true;
    }

    /** Ends the link from the device's side, as when it goes out of range. */
    public void dropLink() {
        Thread running = link;
        linkEnded = true; // the app's socket, still open, is no new connect
        link = null;
        if (running != null) {
            running.interrupt();
        }
    }

    public List<Integer> commandsReceived() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : received) {
            commands.add(frame[0] & 0xFF);
        }
        return commands;
    }

    /** The registers of the last subscribe request, in request order. */
    public int[] lastSubscribedRegisters() {
        byte[] frame = null;
        for (byte[] request : received) {
            frame = request[0] == 3 ? request : frame;
        }
        int[] registers = new int[frame[10]];
        for (int i = 0; i < registers.length; i++) {
            registers[i] = (frame[12 + 2 * i] & 0xFF) | (frame[13 + 2 * i] & 0xFF) << 8;
        }
        return registers;
    }

    /** True while a request has come in and is not yet answered, or an answer is not yet read by the app. */
    boolean answering() {
        try {
            return linked() && (repliesUntilHold != 0 && (pendingBytes > 0 || !flashing.isEmpty() || shadowOf(socket).getOutputStreamSink().available() > 0)
                    || socket.getInputStream().available() > 0);
        } catch (IOException e) {
            return false;
        }
    }

    private BluetoothSocket socket() {
        if (socket == null) {
            try {
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                // a connect waits until the device has paired and accepted it
                shadowOf(socket).blockConnect();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return socket;
    }

    /**
     * What the radio does between two looks at the app, on the main thread: answers a scan that
     * the app started, pairs and opens the link when the app connected. True when it did anything
     * or while a request or an answer is on its way.
     */
    boolean poll() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean busy = false;
        if (adapter.isDiscovering()) {
            // All three discovery broadcasts go out in one poll and discovery is cancelled at
            // once, where a phone's scan lasts seconds.
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            if (inRange) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                context.sendBroadcast(found);
            }
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            adapter.cancelDiscovery();
            busy = true;
        }
        BluetoothSocket connecting = socket();
        if (link == null && !linkEnded && connecting.isConnected()) { // the app's connect waits on the device
            if (!refusing && inRange && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                shadowOf(device).setCreatedBond(true);
                // The request lacks EXTRA_PAIRING_VARIANT, which Android puts in it, and no
                // ACTION_BOND_STATE_CHANGED broadcast is sent for any bond change here.
                Intent pairing = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
                pairing.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                context.sendOrderedBroadcast(pairing, null);
                shadowOf(context.getMainLooper()).idle();
                byte[] pin = shadowOf(device).getPin();
                if (pin == null || !PIN.equals(new String(pin))) {
                    shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
                }
            }
            if (!refusing && inRange && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                link = new Thread(this::serve, "stand-in device");
                link.start();
                shadowOf(connecting).unblockConnect();
            } else {
                shadowOf(connecting).setConnectException(new IOException("no answer from the device"));
                linkEnded = true;
                try {
                    connecting.close();
                } catch (IOException ignored) {
                }
            }
            busy = true;
        }
        if (linkEnded && !connecting.isConnected()) {
            // a closed socket stays closed: the next connect gets a new one
            linkEnded = false;
            link = null;
            socket = null;
            ShadowBluetoothDevice.reset();
        }
        shadowOf(adapter).setBondedDevices(device.getBondState() == BluetoothDevice.BOND_BONDED
                ? Collections.singleton(device) : Collections.emptySet());
        return busy;
    }

    /** The device's side of the link: reads whole frames, answers them, streams subscriptions. */
    private void serve() {
        BluetoothSocket linkSocket = socket;
        PipedInputStream fromApp = shadowOf(linkSocket).getOutputStreamSink();
        PipedOutputStream toApp = shadowOf(linkSocket).getInputStreamFeeder();
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        long lastByte = System.currentTimeMillis();
        try {
            while (link == Thread.currentThread() && linkSocket.isConnected()) {
                int available = fromApp.available();
                if (available > 0) {
                    byte[] chunk = new byte[available];
                    int count = fromApp.read(chunk);
                    partial.write(chunk, 0, count);
                    lastByte = System.currentTimeMillis();
                }
                if (!flashing.isEmpty() && repliesUntilHold != 0) {
                    Thread.sleep(10);
                    toApp.write(flashing.remove(0));
                    toApp.flush();
                    if (repliesUntilHold > 0) {
                        repliesUntilHold--;
                    }
                    continue;
                }
                byte[] buffered = partial.toByteArray();
                pendingBytes = buffered.length;
                if (buffered.length >= 10 && repliesUntilHold != 0) {
                    int length = 12 + (buffered[8] & 0xFF) + ((buffered[9] & 0xFF) << 8);
                    if (buffered.length >= length) {
                        byte[] frame = java.util.Arrays.copyOf(buffered, length);
                        partial.reset();
                        partial.write(buffered, length, buffered.length - length);
                        pendingBytes = buffered.length;
                        Thread.sleep(10);
                        byte[] reply = answer(frame);
                        if (repliesUntilHold > 0) {
                            repliesUntilHold--;
                        }
                        if (reply != null) {
                            toApp.write(reply);
                            toApp.flush();
                        }
                        pendingBytes = partial.size();
                        continue;
                    }
                } else if (buffered.length > 0 && buffered.length < 10 && System.currentTimeMillis() - lastByte > 200) {
                    partial.reset();
                }
                if (carStatusChanged) {
                    carStatusChanged = false;
                    toApp.write(frame(0x6A, OK, new byte[5], new byte[]{(byte) (carOnline ? 0 : 2)}));
                    toApp.flush();
                }
                long now = System.currentTimeMillis();
                for (Subscription s : subscriptions) {
                    if (s.period > 0 && now >= s.due && carOnline) {
                        s.due = now + s.period * 1000L;
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        data.write(s.id & 0xFF);
                        data.write(s.id >> 8);
                        data.writeBytes(pack(s.registers));
                        toApp.write(frame(0x69, OK, s.header, data.toByteArray()));
                        toApp.flush();
                    }
                }
                Thread.sleep(5);
            }
            if (link == null) {
                // Closing the pipe, here or when interrupted below, makes the app's read return
                // -1, where a dropped link on Android makes BluetoothSocket's read throw
                // IOException.
                toApp.close();
            }
        } catch (InterruptedException e) {
            try {
                toApp.close();
            } catch (IOException ignored) {
            }
        } catch (IOException e) {
            // the app closed its side
        }
        subscriptions.clear();
        linkEnded = true;
    }

    /** The reply to one request frame, or null for none. */
    byte[] answer(byte[] request) throws IOException {
        received.add(request);
        byte[] header = java.util.Arrays.copyOfRange(request, 3, 8);
        int command = request[0] & 0xFF;
        if (crc(request, request.length - 2) != ((request[request.length - 2] & 0xFF) | (request[request.length - 1] & 0xFF) << 8)) {
            return null;
        }
        boolean toVehicle = command == 3 || (command >= 6 && command <= 11) || command == 27;
        if (toVehicle && !carOnline) {
            return frame(command, CAR_NOT_CONNECTED, header, new byte[0]);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        switch (command) {
            case 1: // session: dongle version, seed, security version
                data.write(dongleVersion, 0, 3);
                data.write(new byte[]{0, 0, 0x12, 0x34, (byte) securityVersion, 0, 0, 0x56, 0x78});
                break;
            case 2: // access level: hardware version at [26..27], session id at [30..31]
                byte[] access = new byte[22];
                access[16] = (byte) hardwareVersion;
                access[17] = (byte) (hardwareVersion >> 8);
                access[20] = (byte) sessionId;
                access[21] = (byte) (sessionId >> 8);
                data.writeBytes(access);
                break;
            case 3: { // subscribe: one answer now, then every period seconds
                if (subscribeStatus != OK) {
                    return frame(command, subscribeStatus, header, new byte[0]);
                }
                int count = request[10] & 0xFF;
                int[] registers = new int[count];
                for (int i = 0; i < count; i++) {
                    registers[i] = (request[12 + 2 * i] & 0xFF) | (request[13 + 2 * i] & 0xFF) << 8;
                }
                Subscription s = new Subscription();
                s.id = nextSubscriptionId++;
                s.period = request[11] & 0xFF;
                s.header = header;
                s.registers = registers;
                s.due = System.currentTimeMillis() + s.period * 1000L;
                subscriptions.clear(); // one stream at a time: a new subscription replaces the last
                if (s.period > 0) {
                    subscriptions.add(s);
                }
                data.write(request[10]);
                data.write(s.period > 0 ? 2 : 1); // 2: a periodic subscription

                data.write(s.id & 0xFF);
                data.write(s.id >> 8);
                data.writeBytes(pack(registers));
                break;
            }
            case 4: { // unsubscribe: id 0 stops every stream
                int id = (request[10] & 0xFF) | (request[11] & 0xFF) << 8;
                subscriptions.removeIf(s -> id == 0 || s.id == id);
                break;
            }
            case 6:
            case 7: { // fault list of one set of 30 codes: counts and the active bitmap
                int set = request[10] & 0xFF, count = request[11] & 0xFF;
                boolean sinceReset = command == 7;
                boolean anySinceReset = faultCounts.values().stream().anyMatch(c -> c[1] > 0);
                if (sinceReset && !anySinceReset) {
                    count = 0;
                }
                byte[] bitmap = new byte[8];
                ByteArrayOutputStream counts = new ByteArrayOutputStream();
                for (int i = 0; i < count; i++) {
                    int code = (set - 1) * 30 + i + 1;
                    if (activeFaults.contains(code)) {
                        bitmap[i / 8] |= (byte) (1 << (i % 8));
                    }
                    int[] c = faultCounts.getOrDefault(code, new int[2]);
                    counts.writeBytes(le(c[0], 4));
                    counts.writeBytes(le(c[1], 4));
                }
                data.write(set);
                data.write(count);
                data.writeBytes(bitmap);
                data.writeBytes(counts.toByteArray());
                break;
            }
            case 8: { // one fault's attributes, laid out by FaultAttribute.json
                Map<String, Object> attributes = new ConcurrentHashMap<>(faultDetails);
                int code = request[10] & 0xFF;
                int[] c = faultCounts.getOrDefault(code, new int[2]);
                attributes.put("Fault Code", code);
                attributes.put("Total Occurrence Count", c[0]);
                attributes.put("Occurrence Count Since Reset", c[1]);
                data.writeBytes(packByIndex(attributeLayout, attributes));
                break;
            }
            case 9: // snapshot list: count, then days LE16 and ms LE32 of each
                data.write(snapshots.size());
                data.write(0);
                for (int[] snapshot : snapshots) {
                    data.writeBytes(le(snapshot[0], 2));
                    data.writeBytes(le(snapshot[1], 4));
                }
                break;
            case 11: { // one snapshot, laid out by Snapshot.json
                Map<String, Object> snapshot = new ConcurrentHashMap<>(faultDetails);
                snapshot.put("Snap Shot index", request[10] & 0xFF);
                data.writeBytes(packByIndex(snapshotLayout, snapshot));
                break;
            }
            case 10: { // write: stores each value and answers its register with a status
                if (writeReplyStatus != OK) {
                    return frame(command, writeReplyStatus, header, new byte[0]);
                }
                int count = request[10] & 0xFF, at = 12;
                data.write(count);
                data.write(0);
                for (int i = 0; i < count && at + 2 <= request.length - 2; i++) {
                    int register = (request[at] & 0xFF) | (request[at + 1] & 0xFF) << 8;
                    String name = nameOf(register);
                    int length = name == null ? 1 : number(subscribeLayout.getAsJsonObject(name), "Length", 1).intValue();
                    long raw = 0;
                    for (int b = length - 1; b >= 0; b--) {
                        raw = raw << 8 | (request[at + 2 + b] & 0xFF);
                    }
                    if (name != null && writeStatus == 1) {
                        JsonObject field = subscribeLayout.getAsJsonObject(name);
                        values.put(name, !"string".equals(text(field, "Type")) ? engineering(field, raw)
                                : new StringBuilder(new String(request, at + 2, length, StandardCharsets.UTF_8)).reverse().toString());
                        if (name.equals("Faults Clear Faults")) {
                            faultCounts.clear();
                        } else if (name.equals("Faults_ClearFaultCounts")) {
                            faultCounts.values().forEach(counts -> counts[1] = 0);
                        }
                    }
                    at += 2 + length;
                    data.write(register & 0xFF);
                    data.write(register >> 8);
                    data.write(writeStatus);
                }
                break;
            }
            case 20: // upgrade initiate
                upgrade = new Image();
                break;
            case 21: { // image header: type, version, size, CRC, and a CRC of the header itself
                int headerCrc = (request[44] & 0xFF) | (request[45] & 0xFF) << 8;
                if (upgrade == null || crc(java.util.Arrays.copyOfRange(request, 10, 44), 34) != headerCrc) {
                    return frame(command, 0x02, header, le(0, 2));
                }
                int nack = headerNack;
                headerNack = 0;
                if (nack != 0 && nack != 26) {
                    return frame(command, 0x02, header, le(nack, 2));
                }
                upgrade.type = (request[10] & 0xFF) | (request[11] & 0xFF) << 8;
                upgrade.version = java.util.Arrays.copyOfRange(request, 12, 32);
                upgrade.size = (int) le32(request, 34);
                upgrade.crc = (request[42] & 0xFF) | (request[43] & 0xFF) << 8;
                if (nack == 26) { // a newer image: the device keeps the header and takes the image
                    return frame(command, 0x02, header, le(nack, 2));
                }
                break;
            }
            case 22: // one packet of the image; with no upgrade open (cancelled) the frame is dropped
                if (upgrade == null) {
                    return null;
                }
                upgrade.data.write(request, 10, request.length - 12);
                break;
            case 23: { // image complete: checked, then the ECU is flashed with progress reports
                Image image = upgrade;
                if (image == null) {
                    return null;
                }
                byte[] bytes = image.data.toByteArray();
                boolean whole = bytes.length == image.size && (image.type == 1 || crc(bytes, bytes.length) == image.crc);
                byte[] error = whole ? ecuError : new byte[]{1, 0};
                if (image.type == 1) {
                    images.add(image);
                    break;
                }
                if (error != null) {
                    ecuError = null;
                    return frame(command, 0x0E, header, concat(le(0x23, 2), error, le(0, 4)));
                }
                images.add(image);
                flashing.add(frame(command, 0x0E, header, concat(le(0x24, 2), le(100, 2))));
                flashing.add(frame(command, OK, header, new byte[0]));
                return frame(command, 0x0E, header, concat(le(0x24, 2), le(50, 2)));
            }
            case 25: // cancel
                if (!cancelAccepted) {
                    return frame(command, 0x0F, header, new byte[0]);
                }
                upgrade = null;
                break;
            case 27: // drive-unit pass-code reset accepted
                data.write(0);
                data.write(1);
                break;
            default:
                return frame(command, BAD_COMMAND, header, new byte[0]);
        }
        return frame(command, OK, header, data.toByteArray());
    }

    private String nameOf(int register) {
        Iterator<String> names = subscribeLayout.keySet().iterator();
        while (names.hasNext()) {
            String name = names.next();
            if (number(subscribeLayout.getAsJsonObject(name), "Register", -1).intValue() == register) {
                return name;
            }
        }
        return null;
    }

    /** The values of the registers, back to back in request order, as the layout sizes them. */
    byte[] pack(int[] registers) {
        values.put("Active Fault Count", activeFaults.size());
        for (int slot = 1; slot <= 16; slot++) {
            values.put("Active Fault " + slot, slot <= activeFaults.size() ? activeFaults.get(slot - 1) : 0);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int register : registers) {
            Iterator<String> names = subscribeLayout.keySet().iterator();
            int bitsByte = -1, bits = 0;
            while (names.hasNext()) {
                String name = names.next();
                JsonObject field = subscribeLayout.getAsJsonObject(name);
                if (number(field, "Register", -1).intValue() != register) {
                    continue;
                }
                if ("bits".equals(text(field, "Mode"))) {
                    int source = number(field, "ByteIndex", 0).intValue();
                    if (bitsByte != -1 && bitsByte != source) {
                        out.write(bits);
                        bits = 0;
                    }
                    bitsByte = source;
                    bits |= (int) (raw(field, values.get(name)) & ((1 << number(field, "BitsLength", 1).intValue()) - 1)) << number(field, "BitIndex", 0).intValue();
                    continue;
                }
                if (bitsByte != -1) {
                    out.write(bits);
                    bitsByte = -1;
                    bits = 0;
                }
                out.writeBytes(encode(field, values.get(name)));
            }
            if (bitsByte != -1) {
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    /** Fields placed at their own ByteIndex, as fault attributes and snapshots are laid out. */
    private byte[] packByIndex(JsonObject layout, Map<String, Object> fieldValues) {
        byte[] out = new byte[0];
        Iterator<String> names = layout.keySet().iterator();
        while (names.hasNext()) {
            String name = names.next();
            JsonObject field = layout.getAsJsonObject(name);
            byte[] bytes = encode(field, fieldValues.get(name));
            int index = number(field, "ByteIndex", 0).intValue();
            if (out.length < index + bytes.length) {
                out = java.util.Arrays.copyOf(out, index + bytes.length);
            }
            System.arraycopy(bytes, 0, out, index, bytes.length);
        }
        return out;
    }

    private static byte[] encode(JsonObject field, Object value) {
        int length = number(field, "Length", 1).intValue();
        if ("string".equals(text(field, "Type"))) {
            byte[] text = java.util.Arrays.copyOf(String.valueOf(Objects.requireNonNullElse(value, "")).getBytes(StandardCharsets.UTF_8), length);
            byte[] reversed = new byte[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = text[length - 1 - i];
            }
            return reversed;
        }
        if ("float".equals(text(field, "Type"))) {
            return le(Float.floatToIntBits(value == null ? 0f : ((Number) value).floatValue()), length);
        }
        return le(raw(field, value), length);
    }

    /** The raw number for a value in the layout's unit: offset taken off, then divided by the factor. */
    private static long raw(JsonObject field, Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof String && field.has("Enum")) {
            JsonObject enums = field.getAsJsonObject("Enum");
            for (String key : enums.keySet()) {
                if (enums.get(key).getAsString().equals(value)) {
                    return Long.parseLong(key);
                }
            }
        }
        double number = ((Number) value).doubleValue() - number(field, "Offset", 0).doubleValue();
        double factor = number(field, "Factor", 0).doubleValue();
        return Math.round(factor != 0 ? number / factor : number);
    }

    private static Object engineering(JsonObject field, long raw) {
        double factor = number(field, "Factor", 0).doubleValue(), offset = number(field, "Offset", 0).doubleValue();
        if (factor == 0 && offset == 0) {
            return raw;
        }
        return raw * (factor == 0 ? 1 : factor) + offset;
    }

    private static Number number(JsonObject field, String name, Number absent) {
        JsonElement value = field.get(name);
        return value == null ? absent : value.getAsNumber();
    }

    private static String text(JsonObject field, String name) {
        JsonElement value = field.get(name);
        return value == null ? "" : value.getAsString();
    }

    private static long le32(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL) | (bytes[at + 1] & 0xFFL) << 8 | (bytes[at + 2] & 0xFFL) << 16 | (bytes[at + 3] & 0xFFL) << 24;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static byte[] le(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /** A reply: command, status, the request's sequence and session bytes, length, data, CRC-16. */
    static byte[] frame(int command, int status, byte[] header, byte[] data) {
        byte[] frame = new byte[12 + data.length];
        frame[0] = (byte) command;
        frame[1] = (byte) status;
        System.arraycopy(header, 0, frame, 3, 5);
        frame[8] = (byte) data.length;
        frame[9] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 10, data.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16 with polynomial 0x1021, start value 0, no reflection and no final XOR. */
    static int crc(byte[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
