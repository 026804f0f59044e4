/*
 * Runs a debug-only local socket server that lets a shell or root process attach to the activity's
 * host engine. open reads the socket name and a shared secret from a bundled asset and starts a
 * daemon listener thread; each accepted connection must come from an allowed peer uid and send the
 * secret before it is handed to the activity on the UI thread. close sets a volatile flag and
 * closes the server, which ends the accept loop.
 */
package dev.oneo.nsgo;

import android.content.pm.ApplicationInfo;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class AndroidHostDev implements AutoCloseable {
    private final NsgoActivity activity;
    private final LocalServerSocket server;
    private final byte[] token;
    private volatile boolean closed;

    /**
     * Returns null on non-debuggable builds and when the asset is absent; a present but malformed
     * asset, or a socket that cannot be bound, throws IllegalStateException instead. The asset's
     * first line is the socket name and the second is a 32-hex-digit secret whose ASCII bytes
     * become the token.
     */
    static AndroidHostDev open(NsgoActivity activity) {
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return null;
        }
        try (BufferedReader input = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("__nsgo_android_host")))) {
            String path = input.readLine();
            String secret = input.readLine();
            if (path == null || !path.matches("nsgo-dev-[a-f0-9]{32}")
                    || secret == null || !secret.matches("[a-f0-9]{32}")) {
                throw new IOException("invalid development socket configuration");
            }
            return new AndroidHostDev(activity, path,
                    secret.getBytes(StandardCharsets.US_ASCII));
        } catch (FileNotFoundException missing) {
            return null;
        } catch (IOException error) {
            throw new IllegalStateException("cannot open the development socket", error);
        }
    }

    private AndroidHostDev(NsgoActivity activity, String path, byte[] token)
            throws IOException {
        this.activity = activity;
        this.token = token;
        server = new LocalServerSocket(path);
        Thread listener = new Thread(this::accept, "nsgo-dev-socket");
        listener.setDaemon(true);
        listener.start();
    }

    /**
     * Loops until closed; an accept failure after close is the expected way the loop ends and is
     * not logged. Rejected sockets are closed and the loop waits for the next connection.
     */
    private void accept() {
        while (!closed) {
            LocalSocket socket;
            try {
                socket = server.accept();
            } catch (IOException error) {
                if (!closed) {
                    Log.e("nsgo", "development socket stopped accepting connections", error);
                }
                return;
            }
            try {
                if (!authorized(socket)) {
                    closeSocket(socket);
                    continue;
                }
                // A one-byte reply is written only after authorization succeeds, before the socket
                // is passed to the UI thread.
                socket.getOutputStream().write(0xA7);
                activity.runOnUiThread(() -> {
                    // closed is checked again on the UI thread because close may run between
                    // posting this task and running it; without the check a socket could be
                    // attached after shutdown.
                    if (closed) {
                        closeSocket(socket);
                    } else {
                        activity.showHostEngine(socket);
                    }
                });
            } catch (IOException error) {
                if (!closed) {
                    Log.i("nsgo", "development process disconnected before attaching", error);
                }
                closeSocket(socket);
            }
        }
    }

    private boolean authorized(LocalSocket socket) throws IOException {
        int uid = socket.getPeerCredentials().getUid();
        // Only the shell (2000) and root (0) users may attach.
        if (uid != 2000 && uid != 0) {
            return false;
        }
        // Reads exactly as many bytes as the token with a one-second timeout, so a silent peer
        // cannot hold the listener thread; the timeout is cleared afterwards for the attached
        // session. MessageDigest.isEqual compares in time that does not depend on where the bytes
        // differ.
        byte[] proof = new byte[token.length];
        socket.setSoTimeout(1_000);
        new DataInputStream(socket.getInputStream()).readFully(proof);
        socket.setSoTimeout(0);
        return MessageDigest.isEqual(token, proof);
    }

    static void closeSocket(LocalSocket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        // closed is set before the server is closed so the listener sees it when accept throws and
        // exits without logging.
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
