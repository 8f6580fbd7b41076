/*
 * Keeps live RDP sessions in a synchronized map keyed by native instance handle. Each create call
 * allocates a native instance from LibFreeRDP, wraps it in a SessionState and registers it, and
 * freeSession removes the entry and releases that instance.
 */
package com.velnerex.freerdpshrinked.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.freerdp.freerdpcore.services.LibFreeRDP;
import com.velnerex.freerdpshrinked.bookmark.BookmarkBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SessionStorageImpl implements SessionStorage
{
    private Map<Long, SessionState> mSessionMap;
    private Context mContext;

    @SuppressLint("UseSparseArrays")
    public SessionStorageImpl(Context context)
    {
        // Single get, put and remove calls on this view are synchronized, but iterating it is not.
        mSessionMap = Collections.synchronizedMap(new HashMap<Long, SessionState>());
        mContext = context;
    }

    @Override
    public SessionState createSession(BookmarkBase bookmark)
    {
        long newInstance = LibFreeRDP.newInstance(mContext);
        SessionState session = new SessionState(newInstance, bookmark);
        // The key is the handle just allocated, which later lookups and frees use.
        mSessionMap.put(session.getInstance(), session);
        return session;
    }

    @Override
    public SessionState createSession(Uri uri)
    {
        long newInstance = LibFreeRDP.newInstance(mContext);
        SessionState session = new SessionState(newInstance, uri);
        mSessionMap.put(session.getInstance(), session);
        return session;
    }

    @Override
    public SessionState getSession(long instance)
    {
        return mSessionMap.get(instance);
    }

    @Override
    public Collection<SessionState> getSessions()
    {
        // Returns a copy: the ArrayList constructor calls toArray, which the synchronized view
        // runs under its lock, so later changes to the map do not reach the returned list.
        return new ArrayList<>(mSessionMap.values());
    }

    @Override
    public void freeSession(long instance)
    {
        // Unknown or already freed instances are ignored, so freeing twice does not reach
        // freeInstance again. The check is the remove itself, so two threads can't both pass it.
        if (mSessionMap.remove(instance) != null)
        {
            LibFreeRDP.freeInstance(instance);
        }
    }
}
