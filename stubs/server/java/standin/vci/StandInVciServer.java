package standin.vci;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the VCI box's network side (not the real device): puts a StandInVci on a TCP port, as a Wi-Fi VCI is reached: one link at a time, bytes in are
 * fed to the VCI and its answers written back. The host and port come from the caller (tests and
 * the start command use 127.0.0.1 and the port the app's Wi-Fi detection dials, 9999).
 * dropLink() ends the current link from the VCI's side, as a VCI that lost power does.
 */
public class StandInVciServer {

    private final StandInVci vci;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private volatile Socket link;
    private volatile boolean running = true;

    public StandInVciServer(StandInVci vci, String host, int port) throws IOException {
        this.vci = vci;
        this.serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "StandInVciServer");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public StandInVci getVci() {
        return vci;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * True while an app link is connected.
     */
    public boolean hasLink() {
        Socket s = link;
        return s != null && !s.isClosed();
    }

    public void dropLink() {
        Socket s = link;
        link = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void close() {
        running = false;
        dropLink();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            dropLink();
            link = s;
            serve(s);
        }
    }

    private void serve(final Socket s) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    s.setTcpNoDelay(true);
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        byte[] answer = vci.receive(buffer, 0, count);
                        if (answer.length > 0) {
                            out.write(answer);
                            out.flush();
                        }
                    }
                } catch (IOException ignored) {
                } finally {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "StandInVciLink");
        thread.setDaemon(true);
        thread.start();
    }
}
