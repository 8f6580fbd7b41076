package com.velnerex.freerdpshrinked.lib;

import android.graphics.Bitmap;
import android.net.Uri;

import com.velnerex.freerdpshrinked.bookmark.BookmarkBase;
import com.velnerex.freerdpshrinked.session.SessionState;

/**
 * Интерфейс описывает методы, необходимые для работы с сессией RDP
 */
public interface FreeRDP
{
    /**
     * Allocates a native instance and registers the session under it. That instance is the inst
     * value the other methods take.
     */
    SessionState createSession(BookmarkBase bookmark);

    /**
     * Same as the bookmark variant, but connect then takes its settings from the URI.
     */
    SessionState createSession(Uri openUri);

    /**
     * Подключается к сессии RDP
     * @param state состояние сессии, полученное после создания сессии
     * @param gatewayPassword опциональный пароль для подключения через Gateway
     */
    void connect(SessionState state, String gatewayPassword, boolean withXPerf);

    boolean hasH264Support();

    void setEventListener(EventListener eventListener);

    /**
     * Send a request to a session to disconnect.
     * @param inst session instance
     * @return true if called without errors.
     */
    boolean disconnect(long inst);

    /**
     * Cancels the  connection process of a session
     * @param inst session instance
     * @return true if called without errors.
     */
    boolean cancelConnection(long inst);


    boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height);

    boolean sendCursorEvent(long inst, int x, int y, int flags);

    boolean sendKeyEvent(long inst, int keyCode, boolean down);

    boolean sendUnicodeKeyEvent(long inst, int unicodeKey);

    boolean sendClipboardData(long inst, String data);
}
