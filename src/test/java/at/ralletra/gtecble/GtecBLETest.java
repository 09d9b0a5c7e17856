/*
 * Drives GtecBLE through the calls an app makes, against StandInAmplifier objects on Robolectric's
 * shadow adapter. It covers initialization, scanning, opening, device information, sample
 * decoding, gap filling, counter jumps, timeouts and close. Helpers share state across a test:
 * amplifier() records each amplifier it builds, and open() powers one on, scans until its name is
 * listed and records the resulting GtecBLE. The @After step then closes every opened GtecBLE
 * before powering the amplifiers off. Answers arrive from each amplifier's radio thread after a
 * delay, so tests poll in bounded loops rather than assume timing.
 */
package at.ralletra.gtecble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;

import at.ralletra.gtecble.standin.StandInAmplifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * GtecBLE as an app calls it, with stand-in amplifiers from stubs/. GtecBLE keeps its device list
 * for the life of its class, so every test powers on amplifiers under names of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GtecBLETest {

    // Columns of a sample: channel 1 (EXG), channel 2 (ACC), channel 3 (counter), battery, valid.
    private static final int COUNTER = 2;
    private static final int BATTERY = 3;
    private static final int VALID = 4;

    private final Application application = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private final List<StandInAmplifier> amplifiers = new ArrayList<>();
    private final List<GtecBLE> opened = new ArrayList<>();

    @Before
    public void turnBluetoothOn() {
        adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void powerOff() throws Exception {
        for (GtecBLE amplifier : opened)
            amplifier.close();
        for (StandInAmplifier amplifier : amplifiers)
            amplifier.powerOff();
    }

    /** Two samples a packet; channel 1 gain 2, channel 2 gain 0.5, channel 3 the counter. */
    private StandInAmplifier amplifier(String name) {
        // Five payload entries make 15 bytes a packet. Rows 0 and 1 make two rows a packet, so at
        // 250 Hz a packet arrives every 8 ms. The row columns are EXG, ACC, counter, then battery
        // and valid.
        StandInAmplifier amplifier = new StandInAmplifier(name)
                .samplingRate(250)
                .channel(1, GtecBLE.ChannelTypes.EXG, 0, 2f)
                .channel(2, GtecBLE.ChannelTypes.ACC, 1, 0.5f)
                .channel(3, GtecBLE.ChannelTypes.CNT, 0, 1f)
                .payload(1, 0).payload(2, 0).payload(1, 1).payload(2, 1).payload(3, 0);
        amplifiers.add(amplifier);
        return amplifier;
    }

    private void scanUntilFound(String... names) throws Exception {
        // This is called again on every scan because the test order is not fixed; calling
        // Initialize more than once is accepted.
        GtecBLE.Initialize(application);
        GtecBLE.StartScanning();
        // This waits at most 100 × 20 ms = 2 s for all names. It does not fail on a timeout; a
        // later open or assertion does.
        for (int i = 0; i < 100 && !Arrays.asList(GtecBLE.GetAvailableDevices()).containsAll(Arrays.asList(names)); i++)
            Thread.sleep(20);
        GtecBLE.StopScanning();
    }

    private GtecBLE open(StandInAmplifier amplifier, String name) throws Exception {
        // Powering on before the scan lets the amplifier's advertisements reach the scan.
        amplifier.powerOn(adapter);
        scanUntilFound(name);
        GtecBLE opened = new GtecBLE(name);
        // The GtecBLE is recorded only once construction succeeded; a constructor that throws
        // leaves nothing to close.
        this.opened.add(opened);
        return opened;
    }

    private static Exception readUntilThrown(GtecBLE amplifier) {
        // This fails unless one of up to 500 reads throws, which is about 2 s of rows at 250 Hz.
        // It returns the first exception thrown.
        return assertThrows(Exception.class, () -> {
            for (int i = 0; i < 500; i++)
                amplifier.GetData();
        });
    }

    @Test
    public void initializeTakesTheContextAndRefusesNullOrAPhoneWithoutBluetooth() throws Exception {
        // The first call, with a working context and Bluetooth, must not throw.
        GtecBLE.Initialize(application);

        Exception noContext = assertThrows(Exception.class, () -> GtecBLE.Initialize(null));
        assertEquals("Context must not be null.", noContext.getMessage());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Exception noBluetooth = assertThrows(Exception.class, () -> GtecBLE.Initialize(application));
        assertEquals("Device does not support Bluetooth.", noBluetooth.getMessage());
    }

    @Test
    public void apiVersionIsOne() throws Exception {
        assertEquals(1.0f, GtecBLE.GetApiVersion(), 0f);
    }

    @Test
    public void scanningListsEachAmplifierOnceAndOnlyNamesWithU8OrU4() throws Exception {
        amplifier("U8-scan.1").powerOn(adapter);
        amplifier("U4-scan.2").powerOn(adapter);
        // The UX name must be filtered out. Each StandInAmplifier gets its own address from the
        // static counter, so the three are distinct devices.
        amplifier("UX-scan.3").powerOn(adapter);

        // This waits only for the two names that should appear; waiting for the UX name would
        // always run out the 2 s.
        scanUntilFound("U8-scan.1", "U4-scan.2");
        // Let every amplifier advertise a few more times.
        GtecBLE.StartScanning();
        Thread.sleep(300);
        GtecBLE.StopScanning();

        List<String> found = Arrays.asList(GtecBLE.GetAvailableDevices());
        // indexOf equals lastIndexOf only when a name occurs once or not at all, which is why
        // presence is checked separately below.
        assertEquals(found.indexOf("U8-scan.1"), found.lastIndexOf("U8-scan.1"));
        assertEquals(found.indexOf("U4-scan.2"), found.lastIndexOf("U4-scan.2"));
        assertTrue(found.contains("U8-scan.1"));
        assertFalse(found.contains("UX-scan.3"));
    }

    @Test
    public void openingConnectsAndReadsTheAmplifier() throws Exception {
        // This samplingRate(500) call comes after the 250 set in amplifier(), and the later call
        // wins.
        StandInAmplifier standIn = amplifier("U8-open").deviceInformation("U8", "U8-open", "1.0", "A", "Maker").samplingRate(500);
        GtecBLE amplifier = open(standIn, "U8-open");

        // get(0) is the first gatt the phone opened to this device, which is the one the GtecBLE
        // constructor made.
        assertTrue(shadowOf(shadowOf(standIn.device()).getBluetoothGatts().get(0)).isConnected());
        assertEquals("U8-open", amplifier.GetDeviceInfo().GetSerialNumber());
        assertEquals(500, amplifier.GetDeviceInfo().GetSamplingRate());
    }

    @Test
    public void anUnknownSerialEndsInCouldNotFindDevice() throws Exception {
        // A scan has run and listed something, so the failure below comes from the serial alone.
        amplifier("U8-known").powerOn(adapter);
        scanUntilFound("U8-known");

        Exception unknown = assertThrows(Exception.class, () -> new GtecBLE("U8-unknown"));
        assertEquals("Could not find device", unknown.getMessage());
    }

    @Test
    public void aFailedOpenReleasesItsLink() throws Exception {
        StandInAmplifier standIn = amplifier("U8-away");
        standIn.powerOn(adapter);
        scanUntilFound("U8-away");
        // Powering off after the scan removes the connection interceptor, so the connect attempt
        // gets no answer from the amplifier.
        standIn.powerOff();

        Exception away = assertThrows(Exception.class, () -> new GtecBLE("U8-away"));
        assertEquals("Couldn't connect to U8-away", away.getMessage());
        // Even though the constructor threw, the gatt it opened must end closed.
        assertTrue(shadowOf(shadowOf(standIn.device()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void deviceInformationHoldsTheDevicesStringsAndChannelTypesInIdOrder() throws Exception {
        // The channel records come in the order 3, 1, 2.
        StandInAmplifier standIn = new StandInAmplifier("U4-info")
                .deviceInformation("U4 ", "U4-info", "2.1.0-rc", "B", "Stand-in Amplifiers")
                .channel(3, GtecBLE.ChannelTypes.CNT, 0, 1f)
                .channel(1, GtecBLE.ChannelTypes.EXG, 0, 1f)
                .channel(2, GtecBLE.ChannelTypes.ACC, 1, 1f)
                .payload(1, 0).payload(2, 0).payload(3, 0)
                .filter(1, 2, 0.5f, 1f, 30f);
        // This amplifier is built directly instead of through amplifier(), so it is added here for
        // @After.
        amplifiers.add(standIn);

        GtecBLE.DeviceInformation info = open(standIn, "U4-info").GetDeviceInfo();

        // The trailing space is kept: the strings come back exactly as the amplifier sent them,
        // untrimmed.
        assertEquals("U4 ", info.GetModelNumber());
        assertEquals("U4-info", info.GetSerialNumber());
        assertEquals("2.1.0-rc", info.GetFirmwareRevision());
        assertEquals("B", info.GetHardwareRevision());
        assertEquals("Stand-in Amplifiers", info.GetManufacturerName());
        // The channel records arrived in the order 3, 1, 2, but the types come back in id order,
        // with BAT and VALID appended. That gives five acquired channels.
        assertArrayEquals(new int[] {GtecBLE.ChannelTypes.EXG, GtecBLE.ChannelTypes.ACC, GtecBLE.ChannelTypes.CNT,
                GtecBLE.ChannelTypes.BAT, GtecBLE.ChannelTypes.VALID}, info.GetChannelTypes());
        assertEquals(5, info.GetNumberOfAcquiredChannels());
    }

    @Test
    public void samplesAreGainTimesTheSignedValueWithCounterBatteryAndValidFlag() throws Exception {
        StandInAmplifier standIn = amplifier("U8-data")
                .signal((channel, sample) -> channel == 1 ? -1000 * (sample + 1) : 0x7FFFFF - sample)
                .batteryLevel(90);
        GtecBLE amplifier = open(standIn, "U8-data");
        amplifier.StartAcquisition();

        for (int sample = 0; sample < 4; sample++) {
            float[] row = amplifier.GetData();
            assertEquals(-2000f * (sample + 1), row[0], 0f);
            assertEquals(0.5f * (0x7FFFFF - sample), row[1], 0f);
            // The amplifier sends one counter value a packet, yet the counter column is expected
            // to rise by one every row, starting at 1.
            assertEquals(sample + 1, row[COUNTER], 0f);
            assertEquals(90f, row[BATTERY], 0f);
            assertEquals(1f, row[VALID], 0f);
        }

        // The new level reaches the phone as a notification, so the loop reads rows until it shows
        // up. It gives up after 500 rows, about 2 s.
        standIn.batteryLevel(42);
        float[] row = amplifier.GetData();
        for (int i = 0; i < 500 && row[BATTERY] != 42f; i++)
            row = amplifier.GetData();
        assertEquals(42f, row[BATTERY], 0f);
    }

    @Test
    public void lostPacketsAreFilledWithInvalidCopiesInTheGap() throws Exception {
        StandInAmplifier standIn = amplifier("U8-lost");
        GtecBLE amplifier = open(standIn, "U8-lost");
        amplifier.StartAcquisition();
        float[] previous = amplifier.GetData();
        // The next packet is counted but never sent, which leaves a gap of one packet in the
        // counter.
        standIn.losePackets(1);

        float[] row = amplifier.GetData();
        // previous ends as the last valid row before the gap, which is the second row of its
        // packet.
        for (int i = 0; i < 500 && row[VALID] == 1f; i++) {
            previous = row;
            row = amplifier.GetData();
        }

        // Two rows a packet: two copies of the last sample before the gap, then the next packet.
        assertEquals(0f, row[VALID], 0f);
        // For example, with previous counter 10, the lost packet's two rows appear as two invalid
        // copies with counter 10, and the next packet's first row has counter 13.
        assertEquals(previous[COUNTER], row[COUNTER], 0f);
        float[] second = amplifier.GetData();
        assertEquals(0f, second[VALID], 0f);
        assertEquals(previous[COUNTER], second[COUNTER], 0f);
        float[] next = amplifier.GetData();
        assertEquals(1f, next[VALID], 0f);
        assertEquals(previous[COUNTER] + 3, next[COUNTER], 0f);
    }

    @Test
    public void aCounterThatGoesBackIsThrownOnceByTheNextGetData() throws Exception {
        StandInAmplifier standIn = amplifier("U8-back");
        GtecBLE amplifier = open(standIn, "U8-back");
        amplifier.StartAcquisition();
        // These 100 rows, about 50 packets, make the counter large enough that lowering it by 40
        // keeps it positive.
        for (int i = 0; i < 100; i++)
            amplifier.GetData();
        float before = amplifier.GetData()[COUNTER];
        standIn.setCounterBack(40);

        // The thrown exception wraps another one; the "Unknown error" message is on the cause.
        assertEquals("Unknown error", readUntilThrown(amplifier).getCause().getMessage());
        // Reported once: the samples go on from the lower counter.
        float[] row = amplifier.GetData();
        // Rows that were queued before the jump may still carry higher counters, so the loop reads
        // on until the counter drops below its earlier value.
        for (int i = 0; i < 100 && row[COUNTER] >= before; i++)
            row = amplifier.GetData();
        assertTrue(row[COUNTER] < before);
        assertEquals(1f, row[VALID], 0f);
    }

    @Test
    public void getDataIsRefusedBeforeStartAndTimesOutWithoutSamples() throws Exception {
        StandInAmplifier standIn = amplifier("U8-timeout");
        GtecBLE amplifier = open(standIn, "U8-timeout");

        Exception notStarted = assertThrows(Exception.class, amplifier::GetData);
        assertEquals("Data acquisition must be started first.", notStarted.getMessage());

        amplifier.StartAcquisition();
        // One row read proves the stream ran before powerOff cuts it.
        amplifier.GetData();
        standIn.powerOff();
        assertEquals("Acquisition timed out. Could not read data.", readUntilThrown(amplifier).getMessage());
    }

    @Test
    public void closeStopsAcquisitionAndDisconnectsAndClosingAgainDoesNoHarm() throws Exception {
        StandInAmplifier standIn = amplifier("U4-close");
        GtecBLE amplifier = open(standIn, "U4-close");
        amplifier.StartAcquisition();
        amplifier.GetData();

        amplifier.close();

        BluetoothGatt gatt = shadowOf(standIn.device()).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(shadowOf(gatt).isConnected());
        // After close, GetData gives the same refusal as before StartAcquisition, which shows
        // close stopped acquisition.
        Exception stopped = assertThrows(Exception.class, amplifier::GetData);
        assertEquals("Data acquisition must be started first.", stopped.getMessage());

        // A second close on the same GtecBLE must not throw, and @After closes it a third time.
        amplifier.close();
    }

    @Test
    public void closeReleasesTheLinkOfAnAmplifierThatWentAway() throws Exception {
        StandInAmplifier standIn = amplifier("U4-gone");
        GtecBLE amplifier = open(standIn, "U4-gone");
        amplifier.StartAcquisition();
        // The link is lost while acquisition runs. Close must still release the gatt, shown by the
        // isClosed check below.
        standIn.powerOff();

        amplifier.close();

        assertTrue(shadowOf(shadowOf(standIn.device()).getBluetoothGatts().get(0)).isClosed());
    }
}
