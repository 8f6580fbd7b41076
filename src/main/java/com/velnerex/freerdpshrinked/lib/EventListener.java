package com.velnerex.freerdpshrinked.lib;

/**
 * Класс описывает интерфейс слушателя состояний сессии.
 */
public interface EventListener
{
    /**
     * A preconnect operation is starting. Called from
     * worker thread before lbiFreeRDP::connect is called.
     */
    void OnPreConnect(long instance);

    /**
     * Called when connection was established.
     */
    void OnConnectionSuccess(long instance);

    /**
     * Called when connection failed.
     */
    void OnConnectionFailure(long instance);

    /**
     * Called when a disconnect was requested by calling disconnect.
     * The disconnection itself is pending. Called from thread that
     * called disconnect.
     */
    void OnDisconnecting(long instance);

    /**
     * Called when a session have been disconnected. Called from working
     * thread.
     */
    void OnDisconnected(long instance);
}
