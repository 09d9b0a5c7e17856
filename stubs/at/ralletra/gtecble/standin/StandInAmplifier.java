/*
 * A stand-in for the Bluetooth LE EEG amplifier that GtecBLE drives. It is no firmware and no
 * device: it plays the amplifier through Robolectric's Bluetooth shadows, so that the library's
 * example and tests run where no amplifier is. It advertises, serves the device information,
 * battery and EEG services, sends its configuration records and streams packets, every byte
 * computed from the configuration that its caller gives. It answers each request from its own
 * thread after a short delay, as a radio link does.
 */
package at.ralletra.gtecble.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import at.ralletra.gtecble.GtecBLE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Builder setters fill the configuration before connecting: channel types, payload entries, and
 * three lists of little-endian configuration records keyed by characteristic UUID. powerOn must
 * come before device(), powerOff and any connection, since it sets the device and the radio
 * thread. When the phone connects, a Link puts itself in place of the app's gatt callback and
 * hands answers on after RADIO_DELAY_MS. The stream and scheduled tasks run on the single radio
 * thread. The device information and the amplifier configuration record are fixed when the Link is
 * made. Channel, payload and filter records are read from their lists when their notifications are
 * switched on, and all of them are then sent at once. Switching on EEG notifications starts a
 * stream with one packet per rowsPerPacket() / samplingRate seconds: for example, payload rows 0
 * to 4 at 250 Hz give 5 rows and a 20 ms period. losePackets and setCounterBack take effect from
 * the next packet.
 */
public class StandInAmplifier {

    /** The raw 24-bit value of a channel at a sample number, counted from 0 on each link. */
    public interface Signal {
        int value(int channelId, int sample);
    }

    private static final long RADIO_DELAY_MS = 20;
    private static final long ADVERTISING_PERIOD_MS = 50;
    private static final UUID CLIENT_CONFIGURATION = uuid("2902");
    private static final UUID EEG = uuid(GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_EEG);
    private static final UUID BATTERY = uuid(GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL);
    private static final UUID CHANNELS = uuid(GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_CHANNEL_CONFIGURATION);
    private static final UUID PAYLOAD = uuid(GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_PAYLOADCHANNEL_CONFIGURATION);
    private static final UUID FILTERS = uuid(GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_FILTER_CONFIGURATION);
    private static final AtomicInteger addresses = new AtomicInteger();

    private final String name;
    private final String address;
    private String[] deviceInformation = {"", "", "", "", ""};
    private int samplingRate = 250;
    private final Map<Integer, Integer> channelTypes = new HashMap<>();
    private final List<int[]> payloadEntries = new ArrayList<>();
    private final Map<UUID, List<byte[]>> records = new HashMap<>();
    private Signal signal = (channelId, sample) -> 0;
    private volatile int batteryLevel = 100;
    private final AtomicInteger packetsToLose = new AtomicInteger();
    private final AtomicInteger counterSetBack = new AtomicInteger();

    private BluetoothDevice device;
    private ScheduledExecutorService radio;
    private volatile Link link;

    public StandInAmplifier(String name) {
        this.name = name;
        int number = addresses.incrementAndGet();
        address = String.format("00:11:22:33:%02X:%02X", (number >> 8) & 0xff, number & 0xff);
        for (UUID id : Arrays.asList(CHANNELS, PAYLOAD, FILTERS))
            records.put(id, new ArrayList<>());
    }

    public StandInAmplifier deviceInformation(String model, String serial, String firmware, String hardware, String manufacturer) {
        deviceInformation = new String[] {model, serial, firmware, hardware, manufacturer};
        return this;
    }

    public StandInAmplifier samplingRate(int hertz) {
        samplingRate = hertz;
        return this;
    }

    public StandInAmplifier channel(int id, int type, int adcChannel, float gain) {
        channelTypes.put(id, type);
        records.get(CHANNELS).add(record(8).putShort((short) id).put((byte) type).put((byte) adcChannel).putFloat(gain).array());
        return this;
    }

    /** Adds the next 3-byte entry of every packet: the value of a channel at a row of the packet. */
    public StandInAmplifier payload(int channelId, int sampleRow) {
        payloadEntries.add(new int[] {channelId, sampleRow});
        records.get(PAYLOAD).add(record(4).putShort((short) channelId).putShort((short) sampleRow).array());
        return this;
    }

    public StandInAmplifier filter(int id, int type, float arg1, float arg2, float arg3) {
        records.get(FILTERS).add(record(15).putShort((short) id).put((byte) type).putFloat(arg1).putFloat(arg2).putFloat(arg3).array());
        return this;
    }

    public StandInAmplifier signal(Signal signal) {
        this.signal = signal;
        return this;
    }

    /** Sets the battery level, and notifies it while battery notifications are on. */
    public StandInAmplifier batteryLevel(int level) {
        batteryLevel = level;
        Link current = link;
        if (current != null)
            current.later(current::batteryChanged, 0);
        return this;
    }

    /** The next packets are counted but not sent, as when the radio loses them. */
    public void losePackets(int count) {
        packetsToLose.addAndGet(count);
    }

    /** From the next packet on, the counter is this much lower, as after a reset. */
    public void setCounterBack(int by) {
        counterSetBack.addAndGet(by);
    }

    /** Starts advertising under its name to the scans of the phone's adapter, and takes connections. */
    public void powerOn(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> link = new Link(gatt));
        radio = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "radio of " + name);
            thread.setDaemon(true);
            return thread;
        });
        radio.scheduleAtFixedRate(() -> advertise(adapter), 0, ADVERTISING_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /** The phone's handle of this amplifier, once it is powered on. */
    public BluetoothDevice device() {
        return device;
    }

    /** Stops advertising and sending; a connected phone learns that the link is lost. */
    public void powerOff() {
        Link current = link;
        link = null;
        shadowOf(device).setGattConnectionInterceptor(null);
        if (current != null)
            shadowOf(current.gatt).notifyDisconnection(address);
        // Answers already on their way still arrive.
        radio.shutdown();
    }

    private void advertise(BluetoothAdapter adapter) {
        // No scanner while the phone's Bluetooth is off.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        ScanResult result = new ScanResult(device, null, -60, System.nanoTime());
        try {
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        } catch (ConcurrentModificationException e) {
            // The phone started a scan meanwhile; the next advertisement reaches it.
        }
    }

    private int rowsPerPacket() {
        int rows = 1;
        for (int[] entry : payloadEntries)
            rows = Math.max(rows, entry[1] + 1);
        return rows;
    }

    private byte[] amplifierConfiguration() {
        int channelCount = 0;
        for (int type : channelTypes.values())
            if (type != GtecBLE.ChannelTypes.CNT && type != GtecBLE.ChannelTypes.BAT && type != GtecBLE.ChannelTypes.VALID)
                channelCount++;
        return record(16)
                .putShort((short) samplingRate)
                .putShort((short) channelCount)
                .putFloat(rowsPerPacket() * 1000f / samplingRate)  // one packet each connection interval, in ms
                .putShort((short) (payloadEntries.size() * 3))
                .putShort((short) channelTypes.size())
                .putShort((short) payloadEntries.size())
                .putShort((short) records.get(FILTERS).size())
                .array();
    }

    private static ByteBuffer record(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static UUID uuid(String id) {
        return id.length() == 4 ? UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb") : UUID.fromString(id);
    }

    /**
     * One connection. Robolectric's gatt answers each request at once, inside the call; it is
     * given this callback instead of the app's, and this hands every answer on to the app's from
     * the radio thread after a delay.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
        private final Set<UUID> notifying = new HashSet<>();
        private Future<?> stream;
        private int counter = 0;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            app = shadowGatt.getGattCallback();
            shadowGatt.setGattCallback(this);

            BluetoothGattService information = new BluetoothGattService(uuid(GtecBLE.GTEC_BLUETOOTHLE_SERVICE_DEVICE_INFORMATION), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            String[] ids = {GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_MODEL_NUMBER, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_SERIAL_NUMBER,
                    GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_FIRMWARE_REVISION, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_HARDWARE_REVISION,
                    GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_MANUFACTURER_NAME};
            for (int i = 0; i < ids.length; i++)
                add(information, ids[i], deviceInformation[i].getBytes(StandardCharsets.US_ASCII), false);

            BluetoothGattService battery = new BluetoothGattService(uuid(GtecBLE.GTEC_BLUETOOTHLE_SERVICE_BATTERY_LEVEL), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(battery, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL, new byte[] {(byte) batteryLevel}, true);

            BluetoothGattService eeg = new BluetoothGattService(uuid(GtecBLE.GTEC_BLUETOOTHLE_SERVICE_EEG), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(eeg, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_EEG, null, true);
            add(eeg, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_AMPLIFIER_CONFIGURATION, amplifierConfiguration(), false);
            add(eeg, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_CHANNEL_CONFIGURATION, null, true);
            add(eeg, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_PAYLOADCHANNEL_CONFIGURATION, null, true);
            add(eeg, GtecBLE.GTEC_BLUETOOTHLE_CHARACTERISTIC_FILTER_CONFIGURATION, null, true);

            for (BluetoothGattService service : Arrays.asList(information, battery, eeg))
                shadowGatt.addDiscoverableService(service);

            later(() -> shadowGatt.notifyConnection(device.getAddress()), RADIO_DELAY_MS);
        }

        private void add(BluetoothGattService service, String id, byte[] value, boolean notifies) {
            int properties = (value != null ? BluetoothGattCharacteristic.PROPERTY_READ : 0)
                    | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id), properties, BluetoothGattCharacteristic.PERMISSION_READ);
            characteristic.setValue(value);
            if (notifies) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
            service.addCharacteristic(characteristic);
            characteristics.put(characteristic.getUuid(), characteristic);
        }

        void later(Runnable task, long delayMs) {
            try {
                radio.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // A powered-off amplifier answers nothing.
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                later(() -> {
                    notifying.clear();
                    switchNotifications(EEG, false);
                }, 0);
            later(() -> app.onConnectionStateChange(gatt, status, newState), RADIO_DELAY_MS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            later(() -> app.onMtuChanged(gatt, mtu, status), RADIO_DELAY_MS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status), RADIO_DELAY_MS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later(() -> app.onCharacteristicRead(gatt, characteristic, value, status), RADIO_DELAY_MS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            UUID id = descriptor.getCharacteristic().getUuid();
            later(() -> {
                app.onDescriptorWrite(gatt, descriptor, status);
                switchNotifications(id, on);
            }, RADIO_DELAY_MS);
        }

        private void switchNotifications(UUID id, boolean on) {
            if (on)
                notifying.add(id);
            else
                notifying.remove(id);

            if (id.equals(EEG)) {
                if (stream != null)
                    stream.cancel(false);
                stream = null;
                long period = rowsPerPacket() * 1_000_000L / samplingRate;
                if (on)
                    stream = radio.scheduleAtFixedRate(this::sendPacket, period, period, TimeUnit.MICROSECONDS);
            } else if (on && records.containsKey(id)) {
                for (byte[] record : records.get(id))
                    notify(id, record);
            }
        }

        private void sendPacket() {
            counter++;
            if (packetsToLose.get() > 0) {
                packetsToLose.decrementAndGet();
                return;
            }
            int sentCounter = counter - counterSetBack.get();
            int rows = rowsPerPacket();
            byte[] payload = new byte[payloadEntries.size() * 3];
            for (int i = 0; i < payloadEntries.size(); i++) {
                int channelId = payloadEntries.get(i)[0];
                int value = channelTypes.get(channelId) == GtecBLE.ChannelTypes.CNT
                        ? sentCounter
                        : signal.value(channelId, (counter - 1) * rows + payloadEntries.get(i)[1]);
                // 24-bit big-endian two's complement
                payload[i * 3] = (byte) (value >> 16);
                payload[i * 3 + 1] = (byte) (value >> 8);
                payload[i * 3 + 2] = (byte) value;
            }
            notify(EEG, payload);
        }

        private void batteryChanged() {
            byte[] value = {(byte) batteryLevel};
            characteristics.get(BATTERY).setValue(value);
            if (notifying.contains(BATTERY))
                notify(BATTERY, value);
        }

        private void notify(UUID id, byte[] value) {
            BluetoothGattCharacteristic characteristic = characteristics.get(id);
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
