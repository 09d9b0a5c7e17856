/*
 * Connects to a g.tec Bluetooth LE amplifier, reads its configuration, and turns its notification
 * stream into rows of scaled channel values. Static methods set the Android context, scan for
 * devices by advertised name and list them. The constructor finds one device, connects, raises the
 * MTU, discovers characteristics and reads the device information and the amplifier, channel,
 * payload and filter configuration. After StartAcquisition, the GATT callback parses each EEG
 * notification into the shared sample matrix and queues copies of its rows; GetData takes them out
 * one at a time. A single static lock guards the discovered-device list and the row queue. Each
 * blocking step waits by polling a flag that the matching callback clears.
 */
package at.ralletra.gtecble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Closeable so callers can use try-with-resources; close stops any running acquisition and
 * releases the GATT client.
 */
public class GtecBLE implements Closeable {

    // BlueTooth LE uuid's
    public static final String GTEC_BLUETOOTHLE_SERVICE_DEVICE_INFORMATION = "180A";
    /**
     * The 4-character ids are 16-bit short UUIDs; UUIDfromString expands them before they are
     * compared with what the device reports.
     */
    public static final String GTEC_BLUETOOTHLE_SERVICE_GENERIC_ACCESS = "1800";
    public static final String GTEC_BLUETOOTHLE_SERVICE_BATTERY_LEVEL = "180F";
    /**
     * The EEG service and its characteristics use full 128-bit UUIDs, which UUIDfromString passes
     * to UUID.fromString unchanged.
     */
    public static final String GTEC_BLUETOOTHLE_SERVICE_EEG = "B5211405-449F-4BA0-A651-B887924B81E8";

    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_DEVICE_NAME = "2A00";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_MODEL_NUMBER = "2A24";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_SERIAL_NUMBER = "2A25";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_FIRMWARE_REVISION = "2A26";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_HARDWARE_REVISION = "2A27";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_MANUFACTURER_NAME = "2A29";

    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL = "2A19";

    /**
     * Value parsed by ParsePayload on every notification while acquisition runs.
     */
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_EEG = "B5211406-449F-4BA0-A651-B887924B81E8";
    /**
     * Read once in the constructor as a 16-byte record whose sizes say how many records each of
     * the next three characteristics will notify.
     */
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_AMPLIFIER_CONFIGURATION = "B5211407-449F-4BA0-A651-B887924B81E8";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_PAYLOADCHANNEL_CONFIGURATION = "B5211408-449F-4BA0-A651-B887924B81E8";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_CHANNEL_CONFIGURATION = "B5211409-449F-4BA0-A651-B887924B81E8";
    public static final String GTEC_BLUETOOTHLE_CHARACTERISTIC_FILTER_CONFIGURATION = "B521140A-449F-4BA0-A651-B887924B81E8";

    /**
     * Client Characteristic Configuration descriptor, written to turn notifications on or off; it
     * is already a full UUID, so no expansion happens.
     */
    private static final String NOTIFY_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Requested in RequestMTU right after connecting; onMtuChanged also treats an MTU of exactly
     * this value as success.
     */
    private static final int BCICORE_MTU = 247;

    /**
     * Counts iterations of a SLEEP_MS sleep rather than wall time, so the real wait is at least
     * this many milliseconds.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Shared limit for MTU, service discovery, characteristic reads, descriptor writes and
     * configuration streams, counted the same way as CONNECTION_TIMEOUT.
     */
    private static final int READWRITE_TIMEOUT = 3000;

    private static final int SLEEP_MS = 1;

    /**
     * Only sizes the initial capacity of the row queue; an ArrayDeque grows past it.
     */
    private static final int BUFFERSIZE_IN_SECONDS = 10;

    /**
     * Each payload value takes three bytes; payload record i starts at byte i * 3.
     */
    private static final int BYTES_PER_CHANNEL = 3;

    /**
     * GATT status compared in onConnectionStateChange; the error it raises is reported by the next
     * GetData.
     */
    private static final int INVALID_CONNECTION_INTERVAL = 59;

    /**
     * Channel type which is used to identify the channels and to get the correct number of channels and samples for each type.
     *
     * <ul>
     *     <li>ExG (EXG): 1</li>
     *     <li>Accelerometer (ACC): 2</li>
     *     <li>Gyroscope (GYR): 3</li>
     *     <li>Battery (BAT): 4</li>
     *     <li>Counter (CNT): 5</li>
     *     <li>Link quality (LINK): 6</li>
     *     <li>ADC saturation (SATURATION): 7</li>
     *     <li>Flag channel (FLAG): 8</li>
     *     <li>Valid flag (VALID): 9</li>
     *     <li>Other channel (OTHE): 10</li>
     * </ul>
     */
    public static class ChannelTypes
    {
        /**
         * These numbers are compared with the channel type byte parsed from each channel
         * configuration record and with the entries of DeviceInformation.ChannelTypes.
         */
        public static final int EXG = 1;
        public static final int ACC = 2;
        public static final int GYR = 3;
        public static final int BAT = 4;
        public static final int CNT = 5;
        public static final int LINK = 6;
        public static final int SATURATION = 7;
        public static final int FLAG = 8;
        public static final int VALID = 9;
        public static final int OTHE = 10;
    };


    /**
     * DeviceInformation holds important device info.
     */
    public static class DeviceInformation
    {
        // string    ModelNumber - The device hardware model number.
        String ModelNumber;
        // string    SerialNumber - The device hardware serial number.
        String SerialNumber;
        // string    FirmwareRevision - The device software revision.
        String FirmwareRevision;
        // string    HardwareRevision - The device hardware revision.
        String HardwareRevision;
        // string    ManufacturerName - The manufacturer name of the device.
        String ManufacturerName;
        // int32       SamplingRate - The sampling rate of the device.
        int SamplingRate;
        // int32[]     ChannelTypes - The channel types, one of ChannelTypes each.
        List<Integer> ChannelTypes;
        // int32       NumberOfAcquiredChannels - The total number of acquired channels.
        int NumberOfAcquiredChannels;

        /**
         * The device hardware model number.
         * @return model number.
         */
        public String GetModelNumber() {
            // The fields are package-private and filled by the GtecBLE constructor, so they are
            // only set on an instance that opened successfully.
            return this.ModelNumber;
        }

        /**
         * The device hardware serial number.
         * @return serial number.
         */
        public String GetSerialNumber() {
            return SerialNumber;
        }


        /**
         * The device software revision.
         * @return firmware revision.
         */
        public String GetFirmwareRevision() {
            return FirmwareRevision;
        }

        /**
         * The device hardware revision.
         * @return the hardware revision.
         */
        public String GetHardwareRevision() {
            return HardwareRevision;
        }

        /**
         * The manufacturer name of the device.
         * @return the manufacturer name.
         */
        public String GetManufacturerName() {
            return ManufacturerName;
        }

        /**
         * The sampling rate of the device.
         * @return sampling rate. 
         */
        public int GetSamplingRate() {
            // Taken from the amplifier configuration, in Hz.
            return SamplingRate;
        }

        /**
         * The channel types, one of ChannelTypes each.
         * @return channel types. 
         */
        public int[] GetChannelTypes() {
            // Builds a fresh int array from the list, so a caller changing the array does not
            // change the stored list; the order is channel ids 1..n, then BAT, then VALID.
            int[] intarr = new int[ChannelTypes.size()];
            for(int i = 0; i < ChannelTypes.size(); i++)
                intarr[i] = ChannelTypes.get(i);
            return  intarr;
        }

        /**
         * The total number of acquired channels.
         * @return the number of channels.
         */
        public int GetNumberOfAcquiredChannels() { return NumberOfAcquiredChannels; }
    };

    /**
     * Get the API version
     * @return The current API version.
     * @throws Exception on unexpected errors during method execution.
     */
    public static float GetApiVersion() throws Exception {
        // Fixed value; nothing is read from the device.
        return 1.0f;
    }

    /**
     * Shared by every instance and by the scan callback; it guards _bluetoothDevices and each
     * instance's _payloadBuffer.
     */
    private static ReentrantLock _lock = new ReentrantLock();
    /**
     * Set by Initialize and kept for the life of the process, shared by all instances.
     */
    private static BluetoothManager _bluetoothManager = null;
    private static BluetoothAdapter _bluetoothAdapter = null;
    private static BluetoothLeScanner _bluetoothLeScanner = null;
    /**
     * Stays null until the first matching scan result; after that it only grows and is never
     * cleared.
     */
    private static List<BluetoothDevice> _bluetoothDevices = null;

    // Expands 16 bit short UUIDs to the Bluetooth base UUID.
    private static UUID UUIDfromString(String UUIDstring)
    {
        UUID UUIDTmp = null;
        // Only 4-character strings are treated as short UUIDs; anything else must be in full UUID
        // form or UUID.fromString throws.
        if(UUIDstring.length() == 4)
        {
            long shortUUIdTmp = Long.parseLong(UUIDstring, 16);
            // Example: "180A" parses to 0x180A, shifts to 0x0000180A00000000, and OR with 0x1000
            // gives the high half 0x0000180A00001000, so the result is
            // 0000180a-0000-1000-8000-00805f9b34fb.
            shortUUIdTmp = shortUUIdTmp << 32;
            long msb = 0x1000L | shortUUIdTmp;
            long lsb = 0x800000805F9B34FBL;
            UUIDTmp = new UUID( msb, lsb);
        }
        else
            UUIDTmp = UUID.fromString(UUIDstring);
        return UUIDTmp;
    }

    private static class ContextManager
    {
        /**
         * Lazily created single instance; it holds the Context that Initialize stores.
         */
        public static ContextManager Instance()
        {
            if(_instance == null)
                _instance = new ContextManager();
            return _instance;
        }
        private static ContextManager _instance = null;
        private Context _context = null;
        public void SetContext(Context context)
        {
            _context = context;
        }
        /**
         * Throws when Initialize has not stored a context, so callers that check for null on its
         * result get this exception instead.
         */
        public Context GetContext() throws Exception {
            if(_context == null)
                throw new Exception("Set Context first.");
            return _context;
        }
    }

    /**
     * Inner (non-static) classes, so they can only be created from a GtecBLE instance; the parse
     * methods fill them from little-endian records of the stated sizes.
     */
    private class GtecBleAmplifierConfiguration
    { // size: 16 Bytes
        /**
         * Sampling rate in Hz.
         */
        int SamplingRate;
        /**
         * The overall number of channels (Not including counter, valid flag or battery channel).
         */
        int ChannelCount;
        /**
         * The connection interval.
         */
        float ConnectionInterval;
        /**
         * The size of the raw payload in bytes packed into the BLE characteristic as defined by the payload channel descriptions.
         */
        int RawPayloadSize;
        /**
         * The size of the channel configuration.
         */
        int ChannelConfigurationSize;
        /**
         * The size of the payload channel configuration describing
         * <ul>
         * <li>the samples in the packet</li>
         * <li>the channel of a sample</li>
         * <li>the order of the channels in the BLE packet.</li>
         * </ul>
         */
        int PayloadConfigurationSize;
        /**
         * The size of the filter configuration.
         */
        int FilterConfigurationSize;
    }

    /**
     * Parsed from one channel configuration notification; Id also picks the column, Id - 1, in the
     * sample matrix.
     */
    private class GtecBleChannelConfiguration  // size: 8 Bytes
    {
        /**
         * The id of one channel.
         */
        int Id;
        /**
         * The channel type, one of ChannelTypes.
         */
        int ChannelType;
        /**
         * The ADC channel.
         */
        int ADCChannel;
        /** The Gain of one channel
         */
        float Gain;
    }

    /**
     * Maps a payload slot to a channel Id and a row (Sample) in the sample matrix; its position in
     * the list is the slot index in the raw payload.
     */
    private class GtecBlePayloadChannelConfiguration  // size: 4 Bytes
    {
        /**
         * The id of one channel.
         */
        int Id;
        /**
         *  The sample id of one payload channel. (count)
         */
        int Sample;

    }

    /**
     * Parsed and stored by Id; nothing in acquisition reads these values.
     */
    private class GtecBleFilterChannelConfiguration //size: 15 Bytes
    {
        /**
         * The id of one filter channel.
         */
        int Id;

        /**
         * The type of the filter channel.
         */
        int Type;

        /**
         * The first Argument of one filter channel. (e.g.: cutoff )
         */
        float Arg1;

        /**
         * The second Argument of one filter channel. (e.g.: lowerBand )
         */
        float Arg2;

        /**
         * The third Argument of one filter channel. (e.g.: upperBand)
         */
        float Arg3;
    }


    /**
     * Initialize the context for the BLE communication.
     * @param context Context gained in the android apps main activity.
     * @throws Exception on unexpected errors during method execution.
     */
    public static void Initialize(Context context) throws Exception {
        // The context must be set before any other static or instance method, since GetContext
        // throws until it is.
        if(context == null)
            throw new Exception("Context must not be null.");
        ContextManager.Instance().SetContext(context);

    
        // Looked up through the stored context so a missing context fails in GetContext before the
        // service lookup.
        _bluetoothManager = ContextManager.Instance().GetContext().getSystemService(BluetoothManager.class);

        _bluetoothAdapter = _bluetoothManager.getAdapter();

        // A null adapter means the hardware has no Bluetooth, and every later call relies on the
        // adapter.
        if (_bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            throw new Exception("Device does not support Bluetooth.");
        }
    }

    /**
     * Start scanning for available Bluetooth devices.
     * @throws Exception on unexpected errors during method execution.
     */
    @SuppressLint("MissingPermission")
    public static void StartScanning() throws Exception {
        if(ContextManager.Instance().GetContext() == null)
            throw new Exception("Call Initialize first");

        // Fetched again on each call; StopScanning uses the scanner from the most recent
        // StartScanning.
        _bluetoothLeScanner = _bluetoothAdapter.getBluetoothLeScanner();

        // A new callback is made on every call. StopScanning must hand stopScan this same object,
        // because the scan is identified by its callback, so a scan started before is stopped first.
        if(scanningCallback != null)
            _bluetoothLeScanner.stopScan(scanningCallback);
        // Runs once per advertisement, so the same device arrives many times while scanning.
        scanningCallback = new ScanCallback() {
            @Override
            @SuppressLint("MissingPermission")
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                try {
                    // The shared lock is created with the class, so every path takes the same one.
                    if(_lock == null)
                        _lock = new ReentrantLock();
                    _lock.lock();
                    if(_bluetoothDevices == null)
                        _bluetoothDevices = new ArrayList<>();

                    BluetoothDevice device = result.getDevice();
                    String name = device.getName();
                    // Only named devices whose names contain one of these two fragments are kept;
                    // unnamed devices are skipped, which is why the constructor can call getName
                    // on list entries without a null check.
                    if (name != null && (name.contains("U8-") || name.contains("U4-"))) {
                        // BluetoothDevice equality is by address, so repeated advertisements of
                        // one device add it only once.
                        if (!_bluetoothDevices.contains(device))
                            _bluetoothDevices.add(device);
                    }
                }
                finally {
                    _lock.unlock();
                }
            }
        };
        _bluetoothLeScanner.startScan(scanningCallback);
    }

    /**
     * Held so StopScanning and the next StartScanning can pass the same callback that started the
     * scan.
     */
    private static ScanCallback scanningCallback;

    /**
     * Stop scanning for available Bluetooth devices.
     * @throws Exception on unexpected errors during method execution.
     */
    @SuppressLint("MissingPermission")
    public static void StopScanning() throws Exception {

        if(ContextManager.Instance().GetContext() == null)
            throw new Exception("Call Initialize first");
        // Stops the scan started with the last callback; if StartScanning never ran, the scanner
        // is still null.
        _bluetoothLeScanner.stopScan(scanningCallback);
    }

    /**
     * Get available devices serials.
     * @return String array of available devices serials.
     */
    @SuppressLint("MissingPermission")
    public static String[] GetAvailableDevices() {
        // Returns the advertised names, which the constructor then matches exactly; an empty array
        // means nothing matched yet.
        List<String> serials = new ArrayList<String>();
        try {
            if(_lock == null)
                _lock = new ReentrantLock();
            // Taken so the list is not read while the scan callback is adding to it.
            _lock.lock();
            if(_bluetoothDevices != null) {
                for (BluetoothDevice device : _bluetoothDevices) {
                    serials.add(device.getName());
                }
            }
        }
        finally {
            _lock.unlock();
        }
        return serials.toArray(new String[0]);
    }

    //==============================================================================================
    // gtecBLE data members
    //==============================================================================================

    private BluetoothDevice _device = null;
    /**
     * Set both by connectGatt in Connect and by the connected callback; Disconnect sets it to null
     * after closing.
     */
    private BluetoothGatt _bluetoothGatt = null;
    private List<BluetoothGattService> _services = null;
    private List<BluetoothGattCharacteristic> _characteristics = null;

    private DeviceInformation _deviceInformation = null;

    /**
     * FIFO of copied sample rows; the GATT callback adds under _lock and GetData polls under
     * _lock.
     */
    private Queue<float[]> _payloadBuffer = null;

    private GtecBleAmplifierConfiguration _amplifierConfiguration = null;
    /**
     * Keyed by channel Id so a repeated notification for the same Id replaces an entry instead of
     * adding one.
     */
    private Map<Integer,GtecBleChannelConfiguration> _channelConfiguration = null;
    private boolean _readingChannelConfiguration = false;
    /**
     * A list, not a map: the position of each record is its slot in the raw payload.
     */
    private List<GtecBlePayloadChannelConfiguration> _payloadChannelConfiguration = null;
    private boolean _readingPayloadChannelConfiguration = false;
    private Map<Integer, GtecBleFilterChannelConfiguration> _filterConfiguration = null;
    private boolean _readingFilterConfiguration = false;

    /**
     * The following flags are set by a waiting method before its request and cleared by the
     * matching callback, which stores its result first, so the waiter sees the result once the
     * flag drops.
     */
    private boolean _connected = false;
    private boolean _connecting = false;
    private boolean _discoveringServices = false;
    private byte[] _characteristicBuffer = null;
    private boolean _readingCharacteristic = false;
    private boolean _writingDescriptor = false;
    private boolean _writingDescriptorSuccess = false;
    private boolean _writingMTU = false;
    private boolean _writingMTUSuccess = false;
    private boolean _attachedAcuisitionEvents = false;
    /**
     * Replaced by the battery characteristic's first byte at open and on every battery
     * notification; ParsePayload copies it into the battery column.
     */
    private float _currentBatteryLevel = 100.0f;

    /**
     * Last row of the previous packet; it starts all zero, so the first packet is measured against
     * a counter of 0.
     */
    private float[] _prevSample = null;
    /**
     * Reused for every packet: one row per sample in a payload and one column per entry of
     * DeviceInformation.ChannelTypes.
     */
    private float[][] _samples = null;

    /**
     * Errors raised inside callbacks are parked here; GetData wraps and throws it, then clears it.
     */
    private Exception _exception = null;

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state other than connected and disconnected leaves _connected unchanged.
            if(newState == BluetoothProfile.STATE_CONNECTED)
            {
                // Stores the gatt passed in, so Connect's null check reflects the client that
                // actually connected.
                _bluetoothGatt = gatt;
                _connected = true;
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED)
            {

                _connected = false;
            }

            if (status == INVALID_CONNECTION_INTERVAL){
                _exception = new Exception("Invalid connection interval set.");
            }

            // Cleared on every state change, including failures, so Connect stops waiting and then
            // checks _connected.
            _connecting = false;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The status is not kept; DiscoverServicesAndCharacteristics fails instead when
            // getServices returns an empty list.
            _discoveringServices = false;
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt,
                                                   BluetoothGattCharacteristic characteristic,
                                                   int status) {
            // On failure the buffer stays null, which ReadCharacteristic treats as a failed read.
            if( status == BluetoothGatt.GATT_SUCCESS)
                _characteristicBuffer = characteristic.getValue();

            _readingCharacteristic=false;
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt,
                                                BluetoothGattDescriptor descriptor,
                                                int status) {
            if( status == BluetoothGatt.GATT_SUCCESS)
                _writingDescriptorSuccess=true;

            _writingDescriptor=false;
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Success is recorded if the status is GATT_SUCCESS or the granted MTU equals the one
            // requested.
            if(status == BluetoothGatt.GATT_SUCCESS)
                _writingMTUSuccess=true;

            if(mtu == BCICORE_MTU)
                _writingMTUSuccess=true;

            _writingMTU=false;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            try
            {
                if(_lock == null)
                    _lock = new ReentrantLock();
                _lock.lock();

                // Each configuration notification carries one record; records collect until their
                // count reaches the size from the amplifier configuration, and clearing the flag
                // ends the wait in the matching Read method.
                if(characteristic.getUuid().equals(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_CHANNEL_CONFIGURATION)))
                {
                    GtecBleChannelConfiguration cfg = ParseChannelConfiguration(characteristic.getValue());
                    _channelConfiguration.put(cfg.Id, cfg);
                    if(_channelConfiguration.size() >= _amplifierConfiguration.ChannelConfigurationSize)
                        _readingChannelConfiguration = false;
                }

                if(characteristic.getUuid().equals(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_PAYLOADCHANNEL_CONFIGURATION)))
                {
                    GtecBlePayloadChannelConfiguration cfg = ParsePayloadChannelConfiguration(characteristic.getValue());
                    _payloadChannelConfiguration.add(cfg);
                    if(_payloadChannelConfiguration.size() >= _amplifierConfiguration.PayloadConfigurationSize)
                        _readingPayloadChannelConfiguration = false;
                }

                if(characteristic.getUuid().equals(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_FILTER_CONFIGURATION)))
                {
                    GtecBleFilterChannelConfiguration cfg = ParseFilterChannelConfiguration(characteristic.getValue());
                    _filterConfiguration.put(cfg.Id, cfg);
                    if (_filterConfiguration.size() >= _amplifierConfiguration.FilterConfigurationSize)
                        _readingFilterConfiguration = false;
                }

                // Stored as a float; the value is used for every row of the packets that follow.
                if(characteristic.getUuid().equals(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL)))
                    _currentBatteryLevel = characteristic.getValue()[0];

                if(characteristic.getUuid().equals(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_EEG))) {
                    ParsePayload(characteristic.getValue());

                    // Example for the gap fill below: prevCnt 10 and cnt 14 give 14 - 10 - 1 = 3
                    // copies of the previous row, valid column 0, queued ahead of the new rows;
                    // with cnt 11 no copy is made.
                    int cntIdx = -1;
                    for(int c = 0; c < _deviceInformation.ChannelTypes.size(); c++)
                        if (_deviceInformation.ChannelTypes.get(c) == ChannelTypes.CNT) {
                            cntIdx = c;
                            break;
                        }

                    int cnt = (int)_samples[0][cntIdx];
                    int prevCnt = (int)_prevSample[cntIdx];

                    // Fill gaps in the counter with copies of the previous sample marked as invalid,
                    // queued before the rows of the new packet
                    for(int i = 0; i < cnt - prevCnt - 1; i++)
                    {
                        // Copied so each queued row is a separate array that later packets do not
                        // overwrite.
                        float[] sampleTmp = Arrays.copyOf(_prevSample, _prevSample.length);
                        int validIdx = -1;
                        for(int c = 0; c < _deviceInformation.ChannelTypes.size(); c++)
                            if (_deviceInformation.ChannelTypes.get(c) == ChannelTypes.VALID) {
                                validIdx = c;
                                break;
                            }
                        sampleTmp[validIdx] = 0;
                        _payloadBuffer.add(sampleTmp);
                    }

                    // Rows are copied because _samples is overwritten by the next packet.
                    for(int i = 0; i < _samples.length; i++)
                        _payloadBuffer.add(Arrays.copyOf(_samples[i], _samples[i].length));

                    // Saved after queuing so the next packet's gap check compares against this
                    // packet's last counter.
                    _prevSample = Arrays.copyOf(_samples[_samples.length - 1], _samples[_samples.length - 1].length);

                    // The counter may only stay equal or rise between packets. A drop is thrown
                    // here, after the packet's rows are queued and saved so that later packets
                    // are measured against the new counter, and caught below, so it reaches the
                    // caller through the next GetData.
                    if(cnt < prevCnt)
                        throw new Exception("Unknown error");
                }
            }
            catch (Exception e)
            {
                // Errors here cannot reach a caller directly; GetData throws them on its next
                // call.
                _exception = e;
            }
            finally {
                _lock.unlock();
            }
        }

    };

    @SuppressLint("MissingPermission")
    private void  Connect(String serial) throws Exception {
        // Both flags are reset before connecting so the wait below does not see a result from an
        // earlier attempt.
        _connected = false;
        _connecting = true;

        // autoConnect is false, so this is a direct connection attempt; LE transport and a
        // preference for the 2M PHY are requested.
        _bluetoothGatt = _device.connectGatt(ContextManager.Instance().GetContext(), false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_2M_MASK);

        // Ends when onConnectionStateChange clears _connecting or after the timeout; on timeout
        // _connected is still false and the check below throws.
        for(int timestamp = 0; _connecting && timestamp < CONNECTION_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        if(!_connected || _device == null || _bluetoothGatt == null)
        {
            throw new Exception(String.format("Couldn't connect to %s", serial));
        }

        //Set High Priority
        _bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    @SuppressLint("MissingPermission")
    private void Disconnect() throws  Exception {
        // Disconnect only works on an instance that is connected or still holds its GATT client,
        // as after the link dropped; close swallows this exception.
        if (!_connected && _bluetoothGatt == null) {
            throw new Exception("Device is not connected yet.");
        }

        if (_bluetoothGatt != null)
        {
            try
            {
                // disconnect and close both run, and the reference is dropped so a second
                // Disconnect sees no GATT client.
                _bluetoothGatt.disconnect();
                _bluetoothGatt.close();
                _bluetoothGatt = null;
            }
            catch (Exception e)
            {

            }
        }

        if (_device != null)
            _device = null;
    }

    @SuppressLint("MissingPermission")
    private void  RequestMTU() throws Exception {
        int timestamp = 0;
        // Both flags are set before the request so a fast callback cannot be overwritten
        // afterwards.
        _writingMTU = true;
        _writingMTUSuccess = false;

        _bluetoothGatt.requestMtu(BCICORE_MTU);

        for(timestamp = 0; _writingMTU && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        // Either a failed callback or no callback within the timeout ends in an exception.
        if (!_writingMTUSuccess || timestamp >= READWRITE_TIMEOUT)
        {
            throw new Exception("Could not update MTU.");
        }
    }

    @SuppressLint("MissingPermission")
    private void DiscoverServicesAndCharacteristics() throws Exception {
        // Cleared first so a failed discovery leaves no list from an earlier call.
        _services = null;
        _characteristics = null;

        int timestamp = 0;
        _discoveringServices = true;

        _bluetoothGatt.discoverServices();

        //Wait until service discovery has finished
        // Waits for onServicesDiscovered. The service list is read only after that callback or the
        // timeout.
        for(timestamp = 0; _discoveringServices && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        // The loop ends with timestamp equal to the limit only when the callback never came.
        if (timestamp >= READWRITE_TIMEOUT)
            throw new Exception( "Service discovery timed out");

        _services = _bluetoothGatt.getServices();

        // Characteristics from every service are flattened into one list that GetCharacteristic
        // searches.
        if(_services.size() > 0 )
        {
            _characteristics = new ArrayList<>();
            //Store Characteristics in _characteristics
            for(int i = 0; i < _services.size(); i++)
            {
                BluetoothGattService service = _services.get(i);
                _characteristics.addAll(service.getCharacteristics());
            }
        }
        else
            throw new Exception( "Could not discover services");
    }

    @SuppressLint("MissingPermission")
    private BluetoothGattCharacteristic GetCharacteristic(UUID characteristicUUID) throws Exception {
        BluetoothGattCharacteristic characteristic = null;
        // Linear search of the flattened list; the first characteristic with a matching UUID is
        // used.
        for(int i = 0; i < _characteristics.size(); i++)
        {
            if (_characteristics.get(i).getUuid().equals(characteristicUUID)) {
                characteristic = _characteristics.get(i);
                break;
            }
        }

        if(characteristic == null) {
            throw new Exception("Could not find the requested characteristic.");
        }

        return characteristic;
    }

    @SuppressLint("MissingPermission")
    private byte[] ReadCharacteristic(UUID characteristicUUID) throws Exception {

        BluetoothGattCharacteristic characteristic = GetCharacteristic(characteristicUUID);

        // Reset before the request so a stale value cannot pass as this read's result.
        _characteristicBuffer = null;
        _readingCharacteristic = true;

        _bluetoothGatt.readCharacteristic(characteristic);

        int timestamp;
        for (timestamp = 0; _readingCharacteristic && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        // A null buffer means the callback reported failure or never came.
        if (_characteristicBuffer == null || timestamp >= READWRITE_TIMEOUT)
            throw new Exception("Could not read characteristic.");

        // Returns a copy so the next read, which replaces _characteristicBuffer, does not change
        // what the caller holds.
        return Arrays.copyOf(_characteristicBuffer, _characteristicBuffer.length);
    }

    @SuppressLint("MissingPermission")
    private void ReadGeneralDeviceInformation() throws Exception {
        _deviceInformation = new DeviceInformation();

        // Each read waits for its callback before the next starts, since they all share
        // _characteristicBuffer and _readingCharacteristic; bytes are decoded as US-ASCII.
        _deviceInformation.ModelNumber = new String(ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_MODEL_NUMBER)), StandardCharsets.US_ASCII);

        _deviceInformation.SerialNumber = new String(ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_SERIAL_NUMBER)), StandardCharsets.US_ASCII);

        _deviceInformation.FirmwareRevision = new String(ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_FIRMWARE_REVISION)), StandardCharsets.US_ASCII);

        _deviceInformation.HardwareRevision = new String(ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_HARDWARE_REVISION)), StandardCharsets.US_ASCII);

        _deviceInformation.ManufacturerName = new String(ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_MANUFACTURER_NAME)), StandardCharsets.US_ASCII);
    }

    private GtecBleAmplifierConfiguration ParseAmplifierConfiguration(byte[] bytearray) {
        GtecBleAmplifierConfiguration cfg = new GtecBleAmplifierConfiguration();

        // Layout, little-endian: rate u16, channel count u16, interval f32, payload size u16, then
        // three config sizes u16, which is 2+2+4+2+2+2+2 = 16 bytes.
        if (bytearray.length != 16)
            throw new IllegalArgumentException("Invalid data length");

        ByteBuffer buffer = ByteBuffer.wrap(bytearray);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Example: the first two bytes 0xFA 0x00 read as 0x00FA, a rate of 250; toUnsignedInt
        // keeps values above 32767 positive.
        cfg.SamplingRate                = Short.toUnsignedInt(buffer.getShort());
        cfg.ChannelCount                = Short.toUnsignedInt(buffer.getShort());
        cfg.ConnectionInterval          = buffer.getFloat();
        cfg.RawPayloadSize              = Short.toUnsignedInt(buffer.getShort());
        cfg.ChannelConfigurationSize    = Short.toUnsignedInt(buffer.getShort());
        cfg.PayloadConfigurationSize    = Short.toUnsignedInt(buffer.getShort());
        cfg.FilterConfigurationSize     = Short.toUnsignedInt(buffer.getShort());


        return cfg;
    }

    private GtecBleChannelConfiguration ParseChannelConfiguration(byte[] bytearray) {
        GtecBleChannelConfiguration cfg = new GtecBleChannelConfiguration();

        // Layout, little-endian: id u16, type u8, ADC channel u8, gain f32, which is 2+1+1+4 = 8
        // bytes.
        if (bytearray.length != 8)
            throw new IllegalArgumentException("Invalid data length");

        ByteBuffer buffer = ByteBuffer.wrap(bytearray);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        cfg.Id             = Short.toUnsignedInt(buffer.getShort());
        cfg.ChannelType    = Byte.toUnsignedInt(buffer.get());
        cfg.ADCChannel     = Byte.toUnsignedInt(buffer.get());
        cfg.Gain           = buffer.getFloat();

        return cfg;
    }

    private GtecBlePayloadChannelConfiguration ParsePayloadChannelConfiguration(byte[] bytearray) {
        GtecBlePayloadChannelConfiguration cfg = new GtecBlePayloadChannelConfiguration();

        // Layout, little-endian: channel id u16 and sample row u16.
        if (bytearray.length != 4)
            throw new IllegalArgumentException("Invalid data length");

        ByteBuffer buffer = ByteBuffer.wrap(bytearray);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        cfg.Id = Short.toUnsignedInt(buffer.getShort());
        cfg.Sample = Short.toUnsignedInt(buffer.getShort());

        return cfg;
    }

    private GtecBleFilterChannelConfiguration ParseFilterChannelConfiguration(byte[] bytearray) {
        GtecBleFilterChannelConfiguration cfg = new GtecBleFilterChannelConfiguration();

        // Layout, little-endian: id u16, type u8, then three f32 arguments, which is 2+1+4+4+4 =
        // 15 bytes.
        if (bytearray.length != 15)
            throw new IllegalArgumentException("Invalid data length");

        ByteBuffer buffer = ByteBuffer.wrap(bytearray);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        cfg.Id   = Short.toUnsignedInt(buffer.getShort());
        cfg.Type = Byte.toUnsignedInt(buffer.get());
        cfg.Arg1 = buffer.getFloat();
        cfg.Arg2 = buffer.getFloat();
        cfg.Arg3 = buffer.getFloat();

        return cfg;
    }

    private void  ParsePayload(byte[] payloadRaw) throws Exception
    {
        // Each notification must match the configured raw payload length exactly; any other length
        // throws and is parked by the callback.
        if(payloadRaw.length != _amplifierConfiguration.RawPayloadSize)
            throw  new Exception("Invalid payload size.");

        // Payload slot i is bytes 3i to 3i+2 and fills row Sample of the record at position i, in
        // the column of its channel Id.
        for(int i = 0; i < _payloadChannelConfiguration.size(); i++)
        {
            GtecBleChannelConfiguration channelConfig = _channelConfiguration.get(_payloadChannelConfiguration.get(i).Id);

            // 24 bit big endian two's complement value
            int val = ((payloadRaw[i * BYTES_PER_CHANNEL] & 0xff) << 16) | ((payloadRaw[i * BYTES_PER_CHANNEL + 1] & 0xff) << 8) | (payloadRaw[i * BYTES_PER_CHANNEL + 2] & 0xff);
            if ((val & 0x00800000) != 0)
                val |= 0xFF000000;
            // Channel ids are 1-based, so column Id - 1 lines up with the ChannelTypes order that
            // the constructor builds from ids 1..n.
            _samples[_payloadChannelConfiguration.get(i).Sample][channelConfig.Id - 1] = val * channelConfig.Gain;
        }

        // Only the first row's counter is adjusted from the packet; the search stops at the first
        // CNT column.
        for(int c = 0; c < _deviceInformation.ChannelTypes.size(); c++)
        {
            if(_deviceInformation.ChannelTypes.get(c) == ChannelTypes.CNT)
            {
                _samples[0][c] = _samples[0][c] * _samples.length - 1;
                break;
            }
        }

        // Later rows get consecutive counters, each one more than the row above, such as 40, 41,
        // 42 for three rows.
        for(int r = 1; r < _samples.length; r++)
        {
            for(int c = 0; c < _deviceInformation.ChannelTypes.size(); c++)
            {
                if(_deviceInformation.ChannelTypes.get(c) == ChannelTypes.CNT)
                {
                    _samples[r][c] = _samples[r - 1][c] + 1;
                    break;
                }
            }
        }

        // The battery column is not in the payload; every row gets the latest battery level.
        for(int r = 0; r < _samples.length; r++)
        {
            for(int c = 0; c < _deviceInformation.ChannelTypes.size(); c++)
            {
                if(_deviceInformation.ChannelTypes.get(c) == ChannelTypes.BAT)
                {
                    _samples[r][c] = _currentBatteryLevel;
                    break;
                }
            }
        }

        // Rows parsed from a packet are valid (1); only the gap rows queued by the callback are
        // set to 0.
        for(int r = 0; r < _samples.length; r++)
        {
            for(int c = 0; c < _deviceInformation.ChannelTypes.size(); c++)
            {
                if(_deviceInformation.ChannelTypes.get(c) == ChannelTypes.VALID)
                {
                    _samples[r][c] = 1;
                    break;
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void ReadChannelConfiguration() throws Exception {
        int timestamp = 0;
        // The flag is set before notifications are enabled, so a stream that completes quickly is
        // not overwritten with true afterwards.
        _readingChannelConfiguration = true;

        ListenToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_CHANNEL_CONFIGURATION));

        for(timestamp = 0; _readingChannelConfiguration && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        // Success needs both the full record count and no timeout; notifications are turned off
        // only on success.
        if (_channelConfiguration.size() >= _amplifierConfiguration.ChannelConfigurationSize && timestamp < READWRITE_TIMEOUT)
            StopListeningToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_CHANNEL_CONFIGURATION));
        else
            throw new Exception("Could not read channel configuration.");
    }

    @SuppressLint("MissingPermission")
    private void ReadPayloadChannelConfiguration() throws Exception {
        int timestamp = 0;
        _readingPayloadChannelConfiguration = true;

        ListenToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_PAYLOADCHANNEL_CONFIGURATION));

        for(timestamp = 0; _readingPayloadChannelConfiguration && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);


        // Same wait-and-check pattern as ReadChannelConfiguration, with the payload record count
        // as target.
        if (_payloadChannelConfiguration.size() >= _amplifierConfiguration.PayloadConfigurationSize && timestamp < READWRITE_TIMEOUT)
            StopListeningToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_PAYLOADCHANNEL_CONFIGURATION));
        else
            throw new Exception("Could not read payload channel configuration.");
    }

    @SuppressLint("MissingPermission")
    private void ReadFilterConfiguration() throws Exception {
        int timestamp = 0;
        _readingFilterConfiguration = true;

        ListenToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_FILTER_CONFIGURATION));

        for(timestamp = 0; _readingFilterConfiguration && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        // Same pattern again, with the filter record count as target.
        if (_filterConfiguration.size() >= _amplifierConfiguration.FilterConfigurationSize && timestamp < READWRITE_TIMEOUT)
            StopListeningToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_FILTER_CONFIGURATION));
        else
            throw new Exception("Could not read filter configuration.");
    }

    @SuppressLint("MissingPermission")
    private void ListenToNotifications(UUID characteristicUUID) throws  Exception {
        BluetoothGattCharacteristic characteristic = GetCharacteristic(characteristicUUID);

        // Enables local delivery first, then writes the descriptor that asks the device to send
        // notifications.
        _bluetoothGatt.setCharacteristicNotification(characteristic, true);

        UUID uuidNotifyDescriptor = UUIDfromString(NOTIFY_DESCRIPTOR_UUID);
        // A characteristic without this descriptor returns null here, and setValue then throws.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidNotifyDescriptor);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        int timestamp = 0;
        _writingDescriptor = true;
        _writingDescriptorSuccess = false;
        _bluetoothGatt.writeDescriptor(descriptor);

        // The flags are set before writeDescriptor so the callback's result is not overwritten.
        for(timestamp = 0; _writingDescriptor && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        if (!_writingDescriptorSuccess || timestamp >= READWRITE_TIMEOUT)
            throw new Exception("Could not write descriptor.");
    }

    @SuppressLint("MissingPermission")
    private void StopListeningToNotifications(UUID characteristicUUID) throws  Exception {

        BluetoothGattCharacteristic characteristic = GetCharacteristic(characteristicUUID);

        UUID uuidNotifyDescriptor = UUIDfromString(NOTIFY_DESCRIPTOR_UUID);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuidNotifyDescriptor);
        // Reverse order of ListenToNotifications: the device is told to stop first, and local
        // delivery is turned off only after that write succeeds.
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        int timestamp = 0;
        _writingDescriptor = true;
        _writingDescriptorSuccess = false;
        _bluetoothGatt.writeDescriptor(descriptor);

        for(timestamp = 0; _writingDescriptor && timestamp < READWRITE_TIMEOUT; timestamp++)
            Thread.sleep(SLEEP_MS);

        if (_writingDescriptorSuccess && timestamp < READWRITE_TIMEOUT)
            _bluetoothGatt.setCharacteristicNotification(characteristic, false);
        else
            throw new Exception("Could not write descriptor.");
    }

    //==============================================================================================
    // gtecBLE data acquisition related methods
    //==============================================================================================

    /**
     * Constructor of the gtecBLE class. The constructor will assign the serial and open the device specified by the serial.
     *
     * @param serial The serial (advertised name) of the device to open.
     */
    @SuppressLint("MissingPermission")
    public GtecBLE(String serial) throws Exception {
        // Acquisition is not running until StartAcquisition subscribes to the EEG and battery
        // characteristics.
        _attachedAcuisitionEvents = false;

        if(_lock == null)
            _lock = new ReentrantLock();

        // A scan runs only if no device list exists yet; a list kept from an earlier scan is
        // searched as it is, and scanning is stopped below in either case.
        if(_bluetoothDevices == null)
            StartScanning();

        Instant tstart = Instant.now();
        //Wait for device to be discovered
        long timestamp = 0;
        // Unlike the other waits, this one measures wall time: up to 10 s for a device whose name
        // equals the serial exactly.
        while(timestamp < 10000 && _device == null)
        {
            _lock.lock();
            try {
                if (_bluetoothDevices != null) {
                    for (BluetoothDevice device : _bluetoothDevices) {
                        if(device.getName().equals(serial)) {
                            _device = device;
                            break;
                        }
                    }
                }
            }
            finally {
                _lock.unlock();
            }
            if(_device != null)
                break;

            // Only updated when no device matched, so a found device always leaves timestamp below
            // 10000.
            timestamp = Duration.between(tstart, Instant.now()).toMillis();
            Thread.sleep(SLEEP_MS);
        }

        StopScanning();

        if(timestamp >= 10000)
            throw new Exception("Could not find device");

        try {
            // Order matters: connect, raise the MTU, discover characteristics, then read values,
            // since every read and subscription looks up a characteristic found by discovery.
            Connect(serial);
            RequestMTU();

            DiscoverServicesAndCharacteristics();

            ReadGeneralDeviceInformation();
        
            byte[] characteristicbytes = ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_AMPLIFIER_CONFIGURATION));
            // Its sizes set how many records the three configuration streams below wait for.
            _amplifierConfiguration = ParseAmplifierConfiguration(characteristicbytes);

            _deviceInformation.SamplingRate = _amplifierConfiguration.SamplingRate;
            // Two extra columns, battery and valid, are appended to ChannelTypes below.
            _deviceInformation.NumberOfAcquiredChannels = _amplifierConfiguration.ChannelConfigurationSize + 2;

            if(_channelConfiguration == null)
                _channelConfiguration = new HashMap<>();
            // A size of 0 skips that stream, leaving an empty collection.
            if (_amplifierConfiguration.ChannelConfigurationSize > 0) {
                ReadChannelConfiguration();
            }

            if(_payloadChannelConfiguration == null)
                _payloadChannelConfiguration = new ArrayList<>();
            if (_amplifierConfiguration.PayloadConfigurationSize > 0)
                ReadPayloadChannelConfiguration();

            if(_filterConfiguration == null)
                _filterConfiguration = new HashMap<>();
            if (_amplifierConfiguration.FilterConfigurationSize > 0)
                ReadFilterConfiguration();

            // Channel ids must run from 1 to the number of records, since the types are fetched by
            // id i + 1 in ascending order.
            _deviceInformation.ChannelTypes = new ArrayList<>();
            for (int i = 0; i < _channelConfiguration.size(); i++)
                _deviceInformation.ChannelTypes.add(_channelConfiguration.get(i + 1).ChannelType);
            _deviceInformation.ChannelTypes.add(ChannelTypes.BAT);
            _deviceInformation.ChannelTypes.add(ChannelTypes.VALID);

            // Initial battery level, so rows parsed before the first battery notification still
            // carry a value.
            characteristicbytes = ReadCharacteristic(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL));
            _currentBatteryLevel = characteristicbytes[0];

            // Rows per packet is the highest Sample index plus one; for example Samples 0, 1 and 2
            // give 3 rows.
            int numberOfSamplesPerPayload = 0;
            for(int i = 0; i < _payloadChannelConfiguration.size(); i++)
                if(_payloadChannelConfiguration.get(i).Sample >= numberOfSamplesPerPayload)
                    numberOfSamplesPerPayload = _payloadChannelConfiguration.get(i).Sample + 1;

            _samples = new float[numberOfSamplesPerPayload][_deviceInformation.ChannelTypes.size()];
            _prevSample = new float[_deviceInformation.ChannelTypes.size()];

            // Initial room for 10 seconds of rows at the configured sampling rate.
            _payloadBuffer = new ArrayDeque<>(_deviceInformation.SamplingRate*BUFFERSIZE_IN_SECONDS);

            Arrays.fill(_prevSample, 0.0f);
        }
        catch (Exception e)
        {
            // The caller gets no instance to close, so a failed open releases its GATT client here.
            close();
            throw e;
        }
    }

    /**
     * Starts the data acquisition of the device.
     */
    public void StartAcquisition() throws Exception
    {
        // Guarded by the flag so repeated calls do not subscribe twice; if the battery
        // subscription throws, the flag stays false and a retry subscribes to EEG again.
        if(_attachedAcuisitionEvents == false) {
            ListenToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_EEG));
            ListenToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL));

            _attachedAcuisitionEvents = true;
        }
    }

    /**
     * Stops the data acquisition of the device.
     */
    public void StopAcquisition() throws  Exception
    {
        // Only unsubscribes when StartAcquisition completed; otherwise it does nothing, which
        // close relies on.
        if(_attachedAcuisitionEvents == true) {
            StopListeningToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_EEG));
            StopListeningToNotifications(UUIDfromString(GTEC_BLUETOOTHLE_CHARACTERISTIC_BATTERY_LEVEL));

            _attachedAcuisitionEvents = false;
        }
    }

    /**
     * Get available data from the communication device. The data acquisition must be started with StartAcquisition first.
     * The method will wait max 5 seconds in order to return a maximum of 1 sample. Thus get data should be called periodically (at least equal to the samplingrate).
     * Received samples are buffered until they are read.
     *
     * @return Returns a 1 dimensional array holding one sample.
     */
    public float[] GetData() throws Exception {
        float[] dataTmp = null;
        int acquisitionTimeoutMs = 5000;

        // The buffer only fills after StartAcquisition has subscribed.
        if (!_attachedAcuisitionEvents)
            throw new Exception("Data acquisition must be started first.");

        // An error parked by a callback is thrown before waiting, wrapped so its cause is kept,
        // and cleared so it is reported once.
        if (_exception != null)
        {
            Exception ex = new Exception(_exception);
            _exception = null;
            throw ex;
        }

        long start = System.currentTimeMillis();
        int samplesAvailable = 0;
        long dT = 0;

        // Checks the queue size under the lock, then sleeps outside it so the callback can add
        // rows, for at most 5 s.
        do
        {
            _lock.lock();
            samplesAvailable = _payloadBuffer.size();
            _lock.unlock();

            Thread.sleep(SLEEP_MS);

            dT = (System.currentTimeMillis()-start);

        }while(samplesAvailable <= 0 && dT < acquisitionTimeoutMs);

        // Checked again because the callback may have parked an error while this method waited.
        if (_exception != null)
        {
            Exception ex = new Exception(_exception);
            _exception = null;
            throw ex;
        }

        if (dT > acquisitionTimeoutMs || samplesAvailable <= 0)
            throw new Exception("Acquisition timed out. Could not read data.");

        _lock.lock();
        try {
            // Returns the oldest queued row; one row per call, so callers must poll at least at
            // the sampling rate to keep the queue from growing.
            dataTmp = _payloadBuffer.poll();
        }
        finally {
            _lock.unlock();
        }

        return dataTmp;
    }

    /**
     * Get some device information.
     * @return The device info.
     */
    public DeviceInformation GetDeviceInfo() {
        // Returns the stored object, not a copy.
        return _deviceInformation;
    }

    /**
     * Finalize.
     * Disconnects from the device.
     */
    @Override
    protected void finalize() {
        try {
            // Relies on close swallowing its errors, so finalization never throws.
            close();
        } catch (IOException e) {
        }
    }

    /**
     * Disconnects from the device.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void close() throws IOException {
        try {
            // Errors are swallowed, so closing an instance that is not connected has no visible
            // effect. Disconnect runs even when stopping the acquisition fails.
            try {
                // Runs before Disconnect because unsubscribing writes descriptors over the GATT
                // client that Disconnect closes.
                StopAcquisition();
            }
            finally {
                Disconnect();
            }
        } catch (Exception e) {

        }
    }
}
