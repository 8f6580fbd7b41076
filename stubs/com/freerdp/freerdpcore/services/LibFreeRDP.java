/*
 * Stand-in for the native FreeRDP engine, which can't be had here. It speaks no RDP: its "remote
 * desktop" is a plain TCP peer at the bookmark's host and port (the gateway's when the bookmark
 * enables it, the URI's for URI sessions), e.g. `nc -lk 127.0.0.1 3389`. It writes what the app
 * sends as text lines to the peer, paints updated areas in one solid colour, and reports through
 * the same listeners as the engine.
 */
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.velnerex.freerdpshrinked.bookmark.BookmarkBase;
import com.velnerex.freerdpshrinked.bookmark.ManualBookmark;
import com.velnerex.freerdpshrinked.lib.EventListener;
import com.velnerex.freerdpshrinked.lib.UIEventListener;
import com.velnerex.freerdpshrinked.session.SessionState;
import com.velnerex.freerdpshrinked.session.SessionStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class LibFreeRDP
{
    private static final int DEFAULT_PORT = 3389;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int PICTURE_COLOR = Color.rgb(0, 120, 215);

    private static final AtomicLong lastInstance = new AtomicLong();
    private static final Map<Long, Connection> connections = new ConcurrentHashMap<>();
    private static volatile SessionStorage sessionStorage;
    private static volatile EventListener eventListener;

    private static class Connection
    {
        String host;
        int port = DEFAULT_PORT;
        String username = "";
        String remoteProgram = "";
        int width = 1024;
        int height = 768;
        int bpp = 32;
        String gatewayPassword;
        boolean withXPerf;
        volatile Socket socket;
        volatile boolean connected;
        volatile boolean closing;
        // Sends leave the caller's thread at once; the UI thread may not touch the network.
        final ExecutorService writer = Executors.newSingleThreadExecutor();
    }

    public static void setSessionStorage(SessionStorage storage)
    {
        sessionStorage = storage;
    }

    public static void setEventListener(EventListener listener)
    {
        eventListener = listener;
    }

    /**
     * context is ignored in this stub, whereas FreeRDP's Android library hands it to its native
     * engine.
     */
    public static long newInstance(Context context)
    {
        long instance = lastInstance.incrementAndGet();
        connections.put(instance, new Connection());
        return instance;
    }

    public static void freeInstance(long inst)
    {
        Connection connection = connections.remove(inst);
        if (connection != null)
        {
            close(connection);
            connection.writer.shutdown();
        }
    }

    public static boolean setConnectionInfo(long inst, BookmarkBase bookmark, String gatewayPassword, boolean withXPerf)
    {
        Connection connection = connections.get(inst);
        if (connection == null)
        {
            return false;
        }
        if (bookmark instanceof ManualBookmark)
        {
            ManualBookmark manualBookmark = (ManualBookmark) bookmark;
            if (manualBookmark.getEnableGatewaySettings())
            {
                connection.host = manualBookmark.getGatewaySettings().getHostname();
                connection.port = manualBookmark.getGatewaySettings().getPort();
            } else
            {
                // A subclass may show the port in getHostname ("host:3390"); the port is kept apart.
                String hostname = manualBookmark.getHostname();
                int colon = hostname.lastIndexOf(':');
                connection.host = colon >= 0 ? hostname.substring(0, colon) : hostname;
                connection.port = manualBookmark.getPort();
            }
        }
        connection.username = bookmark.getUsername();
        connection.remoteProgram = bookmark.getAdvancedSettings().getRemoteProgram();
        connection.width = bookmark.getScreenSettings().getWidth();
        connection.height = bookmark.getScreenSettings().getHeight();
        connection.bpp = bookmark.getScreenSettings().getColors();
        connection.gatewayPassword = gatewayPassword;
        connection.withXPerf = withXPerf;
        return true;
    }

    public static boolean setConnectionInfo(long inst, Uri openUri, String gatewayPassword)
    {
        Connection connection = connections.get(inst);
        if (connection == null)
        {
            return false;
        }
        connection.host = openUri.getHost();
        connection.port = openUri.getPort() > 0 ? openUri.getPort() : DEFAULT_PORT;
        connection.username = openUri.getUserInfo() != null ? openUri.getUserInfo() : "";
        connection.gatewayPassword = gatewayPassword;
        return true;
    }

    /**
     * Blocks until the peer answers or refuses, as the engine does on the caller's worker thread.
     */
    public static boolean connect(long inst)
    {
        Connection connection = connections.get(inst);
        if (connection == null)
        {
            return false;
        }
        EventListener listener = eventListener;
        if (listener != null)
        {
            listener.OnPreConnect(inst);
        }
        Socket socket = new Socket();
        connection.socket = socket;
        try
        {
            socket.connect(new InetSocketAddress(connection.host, connection.port), CONNECT_TIMEOUT_MS);
        } catch (IOException | IllegalArgumentException e)
        {
            closeQuietly(socket);
            fireConnectionFailure(inst);
            return false;
        }
        connection.connected = true;
        send(connection, "session " + connection.username + " " + connection.remoteProgram + " "
                + connection.width + "x" + connection.height);
        listener = eventListener;
        if (listener != null)
        {
            listener.OnConnectionSuccess(inst);
        }
        UIEventListener uiListener = uiEventListener(inst);
        if (uiListener != null)
        {
            uiListener.OnGraphicsResize(connection.width, connection.height, connection.bpp);
            uiListener.OnGraphicsUpdate(0, 0, connection.width, connection.height);
        }
        Thread reader = new Thread(() -> read(inst, connection, socket), "LibFreeRDP-" + inst);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private static void read(long inst, Connection connection, Socket socket)
    {
        byte[] buffer = new byte[1024];
        try
        {
            InputStream in = socket.getInputStream();
            while (in.read(buffer) >= 0)
            {
                // What the peer sends is not a picture; it only keeps the connection alive.
            }
            if (!connection.closing)
            {
                close(connection);
                EventListener listener = eventListener;
                if (listener != null)
                {
                    listener.OnDisconnected(inst);
                }
            }
        } catch (IOException e)
        {
            if (!connection.closing)
            {
                close(connection);
                fireConnectionFailure(inst);
            }
        }
    }

    public static boolean disconnect(long inst)
    {
        Connection connection = connections.get(inst);
        if (connection == null || !connection.connected || connection.closing)
        {
            return false;
        }
        EventListener listener = eventListener;
        if (listener != null)
        {
            listener.OnDisconnecting(inst);
        }
        close(connection);
        listener = eventListener;
        if (listener != null)
        {
            listener.OnDisconnected(inst);
        }
        return true;
    }

    public static boolean cancelConnection(long inst)
    {
        Connection connection = connections.get(inst);
        if (connection == null)
        {
            return false;
        }
        // A connect still waiting for the peer fails at once.
        close(connection);
        return true;
    }

    /**
     * Fixed at false in this stub, whereas FreeRDP's Android library asks its native build whether
     * H.264 support is present.
     */
    public static boolean hasH264Support()
    {
        return false;
    }

    /**
     * Paints the area in one solid colour, standing in for the remote picture.
     */
    public static boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height)
    {
        if (!isConnected(inst) || width <= 0 || height <= 0)
        {
            return false;
        }
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, PICTURE_COLOR);
        bitmap.setPixels(pixels, 0, width, x, y, width, height);
        return true;
    }

    public static boolean sendCursorEvent(long inst, int x, int y, int flags)
    {
        return send(inst, "cursor " + x + " " + y + " " + flags);
    }

    public static boolean sendKeyEvent(long inst, int keyCode, boolean down)
    {
        return send(inst, "key " + keyCode + " " + (down ? "down" : "up"));
    }

    public static boolean sendUnicodeKeyEvent(long inst, int unicodeKey)
    {
        return send(inst, "unicode " + unicodeKey);
    }

    public static boolean sendClipboardData(long inst, String data)
    {
        return send(inst, "clipboard " + data);
    }

    private static boolean isConnected(long inst)
    {
        Connection connection = connections.get(inst);
        return connection != null && connection.connected && !connection.closing;
    }

    private static boolean send(long inst, String line)
    {
        if (!isConnected(inst))
        {
            return false;
        }
        send(connections.get(inst), line);
        return true;
    }

    private static void send(Connection connection, String line)
    {
        Socket socket = connection.socket;
        connection.writer.execute(() -> {
            try
            {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                out.write(line + "\n");
                out.flush();
            } catch (IOException e)
            {
                // The reader thread sees the broken connection and reports it.
            }
        });
    }

    private static UIEventListener uiEventListener(long inst)
    {
        SessionStorage storage = sessionStorage;
        SessionState session = storage != null ? storage.getSession(inst) : null;
        return session != null ? session.getUIEventListener() : null;
    }

    private static void fireConnectionFailure(long inst)
    {
        EventListener listener = eventListener;
        if (listener != null)
        {
            listener.OnConnectionFailure(inst);
        }
    }

    private static void close(Connection connection)
    {
        connection.closing = true;
        Socket socket = connection.socket;
        if (socket != null)
        {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket)
    {
        try
        {
            socket.close();
        } catch (IOException e)
        {
            // Nothing more to release.
        }
    }
}
