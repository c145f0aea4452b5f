package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's serial port ("comm:" URLs, which MicroEmulator does not serve; it finds
 * this class by its name). A port exists when the system property microedition.commports lists
 * it (for example -Dmicroedition.commports=at5); it is wired to the GPS stand-in's TCP feed on
 * 127.0.0.1, port gps.port (default 10110). The baud rate is only kept.
 */
public class Connection implements ClosedConnection, CommConnection {

    private Socket socket;

    private int baudRate = 9600;

    public javax.microedition.io.Connection open(final String name) throws IOException {
        String port = name.substring(name.indexOf(':') + 1);
        if (port.indexOf(';') != -1) {
            port = port.substring(0, port.indexOf(';'));
        }
        final String ports = "," + System.getProperty("microedition.commports", "") + ",";
        if (port.length() == 0 || ports.indexOf("," + port + ",") == -1) {
            throw new IOException("no serial port " + port);
        }
        final Connection c = new Connection();
        c.socket = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("gps.port", "10110")));
        return c;
    }

    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    /** Closing this stream leaves the port open for reading. */
    public OutputStream openOutputStream() throws IOException {
        return new FilterOutputStream(socket.getOutputStream()) {
            public void close() throws IOException {
                flush();
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(final int baudrate) {
        final int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
