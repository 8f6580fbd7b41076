package com.velnerex.freerdpshrinked.session;

import android.net.Uri;

import com.velnerex.freerdpshrinked.bookmark.BookmarkBase;

import java.util.Collection;

/**
 * Интерфейс хранилища сессий.
 *
 * Так как может создаваться много сессий то рекомендуется хранить их в Hash-таблице.
 */
public interface SessionStorage
{
    SessionState createSession(BookmarkBase bookmark);
    SessionState createSession(Uri uri);
    /**
     * The key is the native instance handle from which the session was created.
     */
    SessionState getSession(long instance);
    Collection<SessionState> getSessions();
    void freeSession(long instance);
}
