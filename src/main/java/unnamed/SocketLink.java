/*
 * Wraps a socket connection as a ByteSink with blocking reads that fill the requested length,
 * flushed writes and byte counters; open must run before read or write.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public final class SocketLink implements ByteSink {
   public SocketConnection socket;
   public InputStream input;
   public OutputStream output;
   public int bytesWritten = 0;
   public int bytesRead = 0;

   public final void open(SocketConnection connection) throws IOException, Exception {
      this.socket = connection;
      this.output = this.socket.openOutputStream();
      this.input = this.socket.openInputStream();
   }

   public final void read(byte[] buffer, int offset, int length) throws IOException {
      int count = 0;
      int total = 0;
      // The requested length is counted before reading. The loop repeats because one read may
      // return fewer bytes, and a return of 0 or -1 ends it with an IOException.
      this.bytesRead += length;

      while (total < length) {
         count = this.input.read(buffer, total + offset, length - total);
         if (count > 0) {
            total += count;
         } else {
            throw new IOException("End of File reached");
         }
      }

   }

   public final void write(byte[] buffer, int offset, int length) throws IOException {
      this.bytesWritten += length;
      this.output.write(buffer, offset, length);
      // Flushed on each call so the bytes leave at once.
      this.output.flush();
   }

   public final boolean isOpen() {
      return this.socket == null || this.input == null || this.output == null ? false : true;
   }

   public final void close() {
      try {
         if (this.input != null) {
            this.input.close();
         }

         if (this.output != null) {
            this.output.close();
         }

         if (this.socket != null) {
            this.socket.close();
         }
      } catch (Exception e) {
         MapCanvas.logMessage(" closeConn ");
      }

      // Cleared even after a failed close, so isOpen reports false afterwards.
      this.input = null;
      this.output = null;
      this.socket = null;
   }
}
