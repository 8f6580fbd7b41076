/*
 * Bundles what one RDP session needs: a native instance handle, the target it connects to and,
 * once available, its picture and UI listener. The two constructors exclude each other. A session
 * made from a bookmark has a null open URI, and one made from a URI has a null bookmark, so
 * callers must check which one is set.
 */
package com.velnerex.freerdpshrinked.session;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.velnerex.freerdpshrinked.bookmark.BookmarkBase;
import com.velnerex.freerdpshrinked.lib.UIEventListener;

/**
 * One RDP session: its native instance, what it connects to, its picture and its UI listener.
 */
public class SessionState
{
    private long instance;
    private BookmarkBase bookmark;
    private Uri openUri;
    /**
     * Null until setSurface is called; SessionView reads it through onSurfaceChange.
     */
    private BitmapDrawable surface;
    private UIEventListener uiEventListener;

    public SessionState(long instance, BookmarkBase bookmark)
    {
        this.instance = instance;
        this.bookmark = bookmark;
    }

    public SessionState(long instance, Uri openUri)
    {
        this.instance = instance;
        this.openUri = openUri;
    }

    public long getInstance()
    {
        return instance;
    }

    public BookmarkBase getBookmark()
    {
        return bookmark;
    }

    public Uri getOpenUri()
    {
        return openUri;
    }

    public BitmapDrawable getSurface()
    {
        return surface;
    }

    public void setSurface(BitmapDrawable surface)
    {
        this.surface = surface;
    }

    public UIEventListener getUIEventListener()
    {
        return uiEventListener;
    }

    public void setUIEventListener(UIEventListener uiEventListener)
    {
        this.uiEventListener = uiEventListener;
    }
}
