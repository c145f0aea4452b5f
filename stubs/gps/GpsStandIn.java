package gps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for the Bluetooth GPS device (a device that can't be had here): an emulated Bluetooth
 * device of BlueCove's emulator stack (address 0B1000000007, named "BT-GPS 300" by
 * stubs/gps/bluecove.emulator.properties) offering a serial port (SPP) service, and the same feed
 * on a localhost TCP port (system property gps.port, default 10110) for the serial port
 * stand-in org.microemu.cldc.comm.Connection.
 * Each connection gets the track (Track) once, a $GPGGA and a $GPRMC sentence a second, and is
 * then closed, as when the device is switched off; a new connection starts the track again.
 *
 * In the program's JVM: GpsStandIn.start() with -Dbluecove.emu.rmiRegistryPort=0 (the device then
 * runs on its own thread-local Bluetooth stack). On its own: java gps.GpsStandIn with
 * -Dbluecove.emu.rmiRegistry=true -Dbluecove.emu.rmiRegistryPort=PORT, and the program with the
 * same port.
 */
public final class GpsStandIn {

    /** The open feeds, so that hangUp can end them. */
    private static final List<OutputStream> feeds = new ArrayList<OutputStream>();

    private static boolean started;

    public static void main(final String[] args) throws Exception {
        start();
        System.out.println("GPS stand-in: Bluetooth device 0B1000000007, TCP port " + port());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts the Bluetooth device and the TCP feed; returns when both accept connections. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // BlueCove then keeps a stack per thread: the program's threads share the default one,
        // the device's thread below gets its own.
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
        if (System.getProperty("bluecove.emulator.properties") == null) {
            System.setProperty("bluecove.emulator.properties", "stubs/gps/bluecove.emulator.properties");
        }
        final Track track = Track.load();
        final ServerSocket server = new ServerSocket(port(), 5, InetAddress.getByName("127.0.0.1"));
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = server.accept();
                        feed(track, s.getOutputStream(), s);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        final Object[] ready = new Object[1];
        daemon(new Runnable() {
            public void run() {
                StreamConnectionNotifier notifier;
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
                    BlueCoveImpl.setConfigProperty("bluecove.deviceID", "7");
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                        "btspp://localhost:" + new UUID(0x1101) + ";name=GPS Serial Port");
                    ready[0] = "ok";
                } catch (Exception e) {
                    ready[0] = e;
                    notifier = null;
                }
                synchronized (ready) {
                    ready.notifyAll();
                }
                while (notifier != null) {
                    try {
                        final StreamConnection c = notifier.acceptAndOpen();
                        feed(track, c.openOutputStream(), c);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        synchronized (ready) {
            while (ready[0] == null) {
                ready.wait();
            }
        }
        if (ready[0] instanceof Exception) {
            System.out.println("GPS stand-in: no Bluetooth device: " + ready[0]);
        }
    }

    /** Ends every open feed, as when the device is switched off; new connections are taken. */
    public static void hangUp() {
        synchronized (feeds) {
            for (OutputStream out : feeds) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already closed
                }
            }
            feeds.clear();
        }
    }

    private static int port() {
        return Integer.parseInt(System.getProperty("gps.port", "10110"));
    }

    /** Plays the track once on out, then closes out and the link. */
    private static void feed(final Track track, final OutputStream out, final Object link) {
        synchronized (feeds) {
            feeds.add(out);
        }
        daemon(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < track.size(); i++) {
                        out.write(track.nmea(i, System.currentTimeMillis()).getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // the reader went away or hangUp ended the feed
                }
                synchronized (feeds) {
                    feeds.remove(out);
                }
                try {
                    out.close();
                    if (link instanceof Socket) {
                        ((Socket) link).close();
                    } else {
                        ((StreamConnection) link).close();
                    }
                } catch (IOException e) {
                    // already closed
                }
            }
        });
    }

    private static void daemon(final Runnable r) {
        final Thread t = new Thread(r, "gps-stand-in");
        t.setDaemon(true);
        t.start();
    }
}
