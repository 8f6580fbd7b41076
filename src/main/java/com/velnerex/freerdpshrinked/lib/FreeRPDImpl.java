/*
 * Implements the session interface by forwarding each call to the static LibFreeRDP methods, keyed
 * by the session's native instance handle. Sessions are created through the storage given to the
 * constructor, and connect first loads the session's bookmark or URI into its instance before
 * starting the connection.
 */
package com.velnerex.freerdpshrinked.lib;

import android.graphics.Bitmap;
import android.net.Uri;

import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.velnerex.freerdpshrinked.bookmark.BookmarkBase;
import com.velnerex.freerdpshrinked.session.SessionState;
import com.velnerex.freerdpshrinked.session.SessionStorage;

public class FreeRPDImpl implements FreeRDP
{
    private SessionStorage mSessionStorage;

    public FreeRPDImpl(SessionStorage sessionStorage)
    {
        mSessionStorage = sessionStorage;
        // The same storage is also passed to LibFreeRDP through a static call, so the library side
        // works from this store and not one tied to this object.
        LibFreeRDP.setSessionStorage(sessionStorage);
    }

    @Override
    public SessionState createSession(BookmarkBase bookmark)
    {
        return mSessionStorage.createSession(bookmark);
    }

    @Override
    public SessionState createSession(Uri openUri)
    {
        return mSessionStorage.createSession(openUri);
    }

    @Override
    public void connect(SessionState state, String gatewayPassword, boolean withXPerf)
    {
        // A session with a bookmark always connects from the bookmark; the open URI is used only
        // when no bookmark is set.
        if (state.getBookmark() != null)
        {
            LibFreeRDP.setConnectionInfo(state.getInstance(), state.getBookmark(), gatewayPassword, withXPerf);
        } else
        {
            // The URI overload takes no withXPerf argument, so that flag has no effect for
            // URI-based sessions.
            LibFreeRDP.setConnectionInfo(state.getInstance(), state.getOpenUri(), gatewayPassword);
        }

        // Connection info is set before connect on the same instance handle.
        LibFreeRDP.connect(state.getInstance());
    }

    @Override
    public boolean hasH264Support()
    {
        return LibFreeRDP.hasH264Support();
    }

    @Override
    public void setEventListener(EventListener eventListener)
    {
        // The call takes no instance handle, so the listener is set on LibFreeRDP as a whole
        // rather than per session.
        LibFreeRDP.setEventListener(eventListener);
    }

    @Override
    public boolean disconnect(long inst)
    {
        return LibFreeRDP.disconnect(inst);
    }

    @Override
    public boolean cancelConnection(long inst)
    {
        return LibFreeRDP.cancelConnection(inst);
    }

    @Override
    public boolean updateGraphics(long inst, Bitmap bitmap, int x, int y, int width, int height)
    {
        return LibFreeRDP.updateGraphics(inst, bitmap, x, y, width, height);
    }

    @Override
    public boolean sendCursorEvent(long inst, int x, int y, int flags)
    {
        return LibFreeRDP.sendCursorEvent(inst, x, y, flags);
    }

    @Override
    public boolean sendKeyEvent(long inst, int keyCode, boolean down)
    {
        return LibFreeRDP.sendKeyEvent(inst, keyCode, down);
    }

    @Override
    public boolean sendUnicodeKeyEvent(long inst, int unicodeKey)
    {
        return LibFreeRDP.sendUnicodeKeyEvent(inst, unicodeKey);
    }

    @Override
    public boolean sendClipboardData(long inst, String data)
    {
        return LibFreeRDP.sendClipboardData(inst, data);
    }
}
