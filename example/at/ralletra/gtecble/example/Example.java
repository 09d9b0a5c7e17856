/*
 * Runs the library from start to finish on Robolectric's Bluetooth. It enables the shadow adapter,
 * configures two StandInAmplifier objects and powers them on so they advertise. It then
 * initializes GtecBLE, scans, opens one amplifier by serial, prints its information and eight
 * sample rows, and releases everything. The order is required: Initialize comes before
 * StartScanning, the amplifiers must be advertising during the scan, and a scan must have found
 * the serial before the GtecBLE constructor can open it. Nothing is asserted; the results go to
 * standard output.
 */
package at.ralletra.gtecble.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import at.ralletra.gtecble.GtecBLE;
import at.ralletra.gtecble.standin.StandInAmplifier;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it: find the amplifiers, open one, read its information and take a
 * few samples. The phone is Robolectric's and the two amplifiers are stand-ins from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        // Without this the adapter hands out no LE scanner, so StandInAmplifier.advertise returns
        // early and the scan finds nothing.
        shadowOf(adapter).setEnabled(true);

        // Four EEG channels and the counter at 250 Hz, two samples a packet; raw values of a
        // 10 Hz sine, 1000 units high on channel 1, 2000 on channel 2 and so on.
        StandInAmplifier eight = new StandInAmplifier("U8-2026.07.01")
                .deviceInformation("U8", "U8-2026.07.01", "1.4.2", "C", "Stand-in Amplifiers")
                .samplingRate(250)
                .signal((channel, sample) -> (int) Math.round(1000 * channel * Math.sin(2 * Math.PI * 10 * sample / 250.0)))
                .batteryLevel(87);
        for (int channel = 1; channel <= 4; channel++)
            eight.channel(channel, GtecBLE.ChannelTypes.EXG, channel - 1, 0.5f);
        eight.channel(5, GtecBLE.ChannelTypes.CNT, 0, 1f);
        // The payload is rows 0 and 1 of channels 1 to 4, then the counter once: nine entries, or
        // 27 bytes a packet. At 250 Hz, two rows a packet gives one packet every 8 ms.
        for (int row = 0; row < 2; row++)
            for (int channel = 1; channel <= 4; channel++)
                eight.payload(channel, row);
        eight.payload(5, 0);
        // StandInAmplifier only sends this filter as a configuration record; it never changes the
        // samples.
        eight.filter(1, 2, 0.5f, 1f, 30f);

        // At 500 Hz with one row a packet, this amplifier streams a packet every 2 ms. It sets no
        // signal, so its channel values stay 0.
        StandInAmplifier four = new StandInAmplifier("U4-2026.07.02")
                .deviceInformation("U4", "U4-2026.07.02", "1.1.0", "A", "Stand-in Amplifiers")
                .samplingRate(500)
                .channel(1, GtecBLE.ChannelTypes.EXG, 0, 1f)
                .channel(2, GtecBLE.ChannelTypes.CNT, 0, 1f)
                .payload(1, 0)
                .payload(2, 0);

        eight.powerOn(adapter);
        four.powerOn(adapter);

        GtecBLE.Initialize(application);
        System.out.println("API version: " + GtecBLE.GetApiVersion());

        GtecBLE.StartScanning();
        // Each amplifier advertises every 50 ms, so this wait lets the scan see each one about ten
        // times.
        Thread.sleep(500);
        System.out.println("Amplifiers found: " + Arrays.toString(GtecBLE.GetAvailableDevices()));
        GtecBLE.StopScanning();

        GtecBLE amplifier = new GtecBLE("U8-2026.07.01");
        GtecBLE.DeviceInformation info = amplifier.GetDeviceInfo();
        System.out.println("Model: " + info.GetModelNumber());
        System.out.println("Serial: " + info.GetSerialNumber());
        System.out.println("Firmware: " + info.GetFirmwareRevision());
        System.out.println("Hardware: " + info.GetHardwareRevision());
        System.out.println("Manufacturer: " + info.GetManufacturerName());
        System.out.println("Sampling rate: " + info.GetSamplingRate() + " Hz");
        System.out.println("Channel types: " + Arrays.toString(info.GetChannelTypes()));
        // This counts the four EXG channels, the counter, and the battery and valid columns that
        // are appended: 7.
        System.out.println("Acquired channels: " + info.GetNumberOfAcquiredChannels());

        amplifier.StartAcquisition();
        // The eight rows come from four packets. In each row, channel 1 at sample 1 is 0.5 times
        // round(1000·sin(2π·10/250)) = 0.5 × 249 = 124.5, and the battery column is 87.
        for (int i = 0; i < 8; i++)
            System.out.println("Sample: " + Arrays.toString(amplifier.GetData()));
        amplifier.StopAcquisition();
        amplifier.close();

        eight.powerOff();
        four.powerOff();
    }
}
