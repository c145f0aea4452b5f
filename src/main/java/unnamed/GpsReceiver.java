package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Class representing a GPS data source / receiver.
 * The data is read from a stream connection or a serial connection.
 */
public final class GpsReceiver implements Runnable
{
                     
    /**
     * Base delay for the read loop: 200 ms per pass, 1000 ms while paused, 400 ms after an error
     * and 2000 ms after end of stream.
     */
    private static long       retryDelay = 200; // sleep for a moment until buffer is ready
    
    private static int bufferSize = 500;
    
    /**
     * The stream connection to the GPS device
     */
    private StreamConnection connection;

    /**
     * Serial port connection
     */
    private CommConnection comm_connection;
    
    /**
     * The url to connect to
     */
    public String url;

    /**
     * The thread, holding the data source
     */
    private Thread source;

    /**
     * This is the stream the actual GPS data is coming over
     */
    private InputStream in;

    private OutputStream outs;

    /** The buffer to store the input data */
    private byte[] buffer = new byte[bufferSize];

    /** When bytesRead is -1 we've arrive at the end of the stream */
    private int bytesRead = 0;

    private LineBuffer lBuffer;

    private boolean running = false;
    
    private boolean paused;

    private boolean connecting;

    /** The parser object responsible for parsing the NMEA messages */
    private NmeaParser parser = null;

    private String line;    

    private int index;

    // pointers to other apps modules
    private MainApp app;
        
    public GpsReceiver(final MainApp a)
    {
        app = a;
        lBuffer = new LineBuffer();
        parser = new NmeaParser();
        parser.mapCanvas = app.mapCanvas;        
    }
    
    /**
     * Tries to connect to the the data url
     */
    private void connect()
    {
      // With GPS disabled the receiver pauses instead of connecting. The loop then idles until
      // start() clears paused.
      if (!app.gpsEnabled) {
         paused = true;                 
         return;
      }
      
      // Guards against overlapping connects. The flag is cleared at the end whatever was caught.
      if (connecting)
         return;
      connecting = true;
      try
      {
          paused = false;
          // Over a serial link the start command is sent and only the output stream is closed. The
          // input stream stays open for reading. Should sending fail, close() closes the output.
          if (app.useCommConnection) {
              comm_connection = (CommConnection) Connector.open(url);
              in = comm_connection.openInputStream();
              outs = comm_connection.openOutputStream();

              // Send the start command
              outs.write("$START\r\n".getBytes());
	      outs.flush();
	      outs.close();
	      outs = null;
          }
          else {
              connection = (StreamConnection) Connector.open(url);
              in = connection.openInputStream();
          }
          // Resets an earlier -1 so the loop does not treat the new connection as already ended.
          bytesRead = 0; // is no error before it starts
          if (app.mapCanvas.mapModel.autoFollow) {            
            app.mapCanvas.followGps = true;
          }
          else {
             app.dialog.
                show(1, 0, "Es wurde eine Verbindung mit dem GPS Gerät hergestellt", false);
             app.mapCanvas.followGps(false);
          }
          app.mapCanvas.mapModel.autoFollow = false;
          app.mapCanvas.updateGpsState();
      }
      catch (IOException e)
      {            
          close(true);
      }
      catch (SecurityException  e) 
      {
           // A refused permission pauses the receiver instead of retrying on every pass.
           MapCanvas.logMessage(" not Allowed: " + e.toString());
           paused = true;          
      }
      catch (Exception e)
      {
          close(true);
      }
      connecting = false;
    }

    /**
     * Starts the data flow
     */
    public void start()
    {
      paused = false;
      running = true;
      // Only one reader thread is created. stop() clears source so a later start() makes a new
      // one.
      if(source == null)
      {
         source = new Thread(this);
         source.start();
      }
    }

    /**
     * Pauses the GPSReceiver
     */
    public void suspend(boolean error)
    {            
        paused = true;
        bytesRead = 0;
        close(error);
    }
    
    /**
     * Stops the data flow
     */
    public void stop()
    {
        running = false;
        close(false);
        source = null;
    }
    
    /**
     * Tries to fill the internal buffer
     */
    private void fillBuffer()
    {
        try
        {
            // Reads until a whole line is buffered or the stream ends. Any exception is turned
            // into -1, so the loop handles it like end of stream.
            while(!lBuffer.hasLine() && bytesRead != -1)
            {
                bytesRead = in.read(buffer);        
                if(bytesRead != -1)
                {                    
                    lBuffer.append(buffer, bytesRead);
                }
            }
        }
        catch (Exception e)
        {
            MapCanvas.logMessage(" fillbuffer: " + e.toString());
            bytesRead = -1;
        }
    }

    /**
     * Checks if we are connected to an data source
     * Is the stream here?
     * @return <code>true</code>
     */
    public synchronized boolean isConnected()
    {                    
        boolean connected;
        if(app.useCommConnection)
           connected = comm_connection != null;
        else
           connected = connection != null;
        return connected && in != null;
    }

    /**
     * Is the receiver started and not paused?
     * @return <code>true</code> while the read loop tries to get data
     */
    public boolean isRunning()
    {
        return running && !paused;
    }
    
    /**
     * Closes the connection so that the next pass connects again on its own
     */
    private void reconnect()
    {
        app.mapCanvas.mapModel.autoFollow = true;
        close(false);
    }

    /**
     * Releases all resources
     */
    private void close(boolean showError) {
        // The alert appears only when an error was requested, auto-follow is off and
        // autoGpsReconnect is off.
        if (!app.mapCanvas.mapModel.autoFollow && (showError) &&
	    !app.autoGpsReconnect) {       
            app.dialog. 
              show(1, 0, "Es besteht keine Verbindung mit dem GPS Gerät: " 
              + app.deviceName, false);   
        }        
        // Fields are cleared whether or not closing succeeds, so isConnected() reports false
        // afterwards. A connection whose input stream never opened is closed too.
        if(connection != null || comm_connection != null)
        {
            try
            {
                if(in != null)
                {
                    in.close();
                }
                if(outs != null)
                {
                    outs.close();
                }
                if(connection != null)
                {
                    connection.close();
                }
                if(comm_connection != null)
                {
                    comm_connection.close();
                }
                in = null;
                outs = null;
                connection = null;
                comm_connection = null;
            }
            catch (Exception e)
            {
                in = null;
                outs = null;
                connection = null;
                comm_connection = null;
                MapCanvas.logMessage(" GPS disconnect " + e.toString());
            }
            app.mapCanvas.updateGpsState();                        
        }    
        MapCanvas.appendDebug(" GPS disconnect ");
    }
    
    /**
     * Connects to the data source and fills the internal input buffer
     */
    public void run()
    {
        try
        {
            // A thread that stop() released, or that a later start() replaced, ends here.
            while(running && source == Thread.currentThread())
            {
                if (!paused) {
                    try
                    {
                        if(!isConnected())
                        {
                            connect();
                        }
                        fillBuffer();
                        while (lBuffer.hasLine())
                        {
                            line = (lBuffer.nextLine());
                            // Keeps the text from the first '$' after the start. Example:
                            // "xx$GPRMC,..." becomes "$GPRMC,...", and "$GPRMC,..$GPGGA,.." keeps
                            // only "$GPGGA,..".
                            index = line.indexOf("$", 1);
                            if(index != -1) 
                            {
                               line = line.substring(index);
                            }
                            // Only RMC and GGA sentences are parsed. All others are dropped.
                            if(line.startsWith("$GPRMC")
                                    || line.startsWith("$GPGGA"))
                            {                        
                                parser.parse(line);
                            }
                        }
                    }
                    catch (Exception e)
                    {                    
                        MapCanvas.logMessage(" GPS: " + e.toString());
                        // With autoGpsReconnect the connection is only closed, so the next pass
                        // reconnects. Otherwise the receiver pauses and may alert.
                        if (app.autoGpsReconnect) reconnect();
                        else suspend(true);
                        try {
                            Thread.sleep(retryDelay * 2);
                        }
                        catch (InterruptedException ine) {}
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(retryDelay * 5);
                    }
                    catch (InterruptedException ie) {}
                }
                
                if (bytesRead != -1)    
                    try
                    {
                        Thread.sleep(retryDelay);
                    }                  
                    catch (InterruptedException ie) {}
                // End of stream or a read error: disconnect, then wait 2000 ms before the next
                // pass.
                if (bytesRead == -1)
                {
                    if (app.autoGpsReconnect) reconnect();
                    else suspend(true);
                    try {
                        Thread.sleep(retryDelay * 10);
                    }
                    catch (InterruptedException ie) {}
                }
            }
        }
        finally
        {
            // Releases the streams whenever the thread leaves the loop, including on an exception,
            // unless a later start() made a new thread, which keeps the connection.
            if (source == null || source == Thread.currentThread())
                close(false);
        }
    }    
}
