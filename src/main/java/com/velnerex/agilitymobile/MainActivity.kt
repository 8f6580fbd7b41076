/*
 * Runs one remote desktop session. Once the session view has a real size, it loads the saved
 * connection settings, creates a session through the FreeRDP wrapper and connects on a background
 * thread. Engine callbacks draw into a bitmap surface and send view changes through runOnUiThread.
 * View gestures and keys from the KeyboardMapper become cursor and key events for the same session
 * instance. If the link is lost after something was drawn, a reconnection starts with a 60 second
 * deadline; failures on a blank screen, and disconnects, go back to SetupActivity in
 * adjust-settings mode.
 */
package com.velnerex.agilitymobile

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velnerex.freerdpshrinked.lib.EventListener
import com.velnerex.freerdpshrinked.lib.FreeRDP
import com.velnerex.freerdpshrinked.lib.FreeRPDImpl
import com.velnerex.freerdpshrinked.lib.UIEventListener
import com.velnerex.freerdpshrinked.session.SessionState
import com.velnerex.freerdpshrinked.session.SessionStorage
import com.velnerex.freerdpshrinked.session.SessionStorageImpl
import com.velnerex.freerdpshrinked.ui.KeyboardMapper
import com.velnerex.freerdpshrinked.ui.Mouse
import com.velnerex.freerdpshrinked.ui.SessionView
import android.view.inputmethod.InputMethodManager
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import java.util.concurrent.ArrayBlockingQueue
import kotlinx.android.synthetic.main.activity_main.*

abstract class MainActivity : AppCompatActivity() {

    companion object {

        /**
         * Only ORIENTATION_PORTRAIT picks the portrait subclass; any other value, including an
         * undefined orientation, picks the landscape one, so callers always start a concrete
         * subclass of this abstract activity.
         */
        fun resolveActivityClass(orientation: Int): Class<out MainActivity> {
            return when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> MainActivityPortrait::class.java
                else -> MainActivityLandscape::class.java
            }
        }

    }

    // Session records are looked up and freed here by their native instance id; reconnect, finish
    // and onDestroy all free through this store.
    private val sessionStorage: SessionStorage by lazy {
        SessionStorageImpl(applicationContext)
    }

    // The lazy delegate matters: eventListener is declared further down, so building the wrapper
    // during construction would attach a still-null listener.
    internal val freeRDP: FreeRDP by lazy {
        val impl = FreeRPDImpl(sessionStorage)
        impl.setEventListener(eventListener)

        impl
    }

    // Its deviceId is stamped onto the bookmark before every session is created in connect.
    private val deviceIdWrapper: DeviceIdWrapper by lazy {

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        DeviceIdWrapper(preferences)
    }

    // Reassigned on every connect, including reconnections; finish and onDestroy check
    // isInitialized because no session exists until the first layout connects.
    internal lateinit var session: SessionState

    private val sessionViewListener = object: SessionView.SessionViewListener {

        // finish runs first so the native session is disconnected and freed before the settings
        // screen opens.
        override fun onSwipedToRightFromEdge() {
            finish()

            startActivity(
                Intent(
                    this@MainActivity,
                    SetupActivity::class.java
                ).putExtra(
                    SetupActivity.ADJUST_SETTINGS_MODE,
                    true
                )
            )
        }

        // Horizontal swipes become arrow keys: right sends Up, left sends Down.
        override fun onSwipedToRight() {
            keyboardMapper.sendUpArrow()
        }

        override fun onSwipedToLeft() {
            keyboardMapper.sendDownArrow()
        }

        // The pointer is moved to (x, y) first, then one wheel step is sent whose direction
        // follows down.
        override fun onScrolled(x: Int, y: Int, down: Boolean) {
            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getMoveEvent())
            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getScrollEvent(down))
        }

        // Press, move and release form a drag: the left button stays down from onCaptured until
        // onReleased.
        override fun onCaptured(x: Int, y: Int) {

            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getLeftButtonEvent(true))

        }

        override fun onMoved(x: Int, y: Int) {

            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getMoveEvent())

        }

        override fun onReleased(x: Int, y: Int) {

            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getLeftButtonEvent(false))

        }

        // A tap is a full left click, press and release at the same point.
        override fun onTapped(x: Int, y: Int) {

            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getLeftButtonEvent(true))
            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getLeftButtonEvent(false))

        }

        // A double tap is a right click, press and release.
        override fun onDoubleTapped(x: Int, y: Int) {

            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getRightButtonEvent(true))
            freeRDP.sendCursorEvent(session.instance, x, y, Mouse.getRightButtonEvent(false))

        }

    }

    // Holds the 3 second deadlines armed on a blank-screen failure or blank update; cleared on
    // success and in finish.
    private val timeoutHandler = Handler()
    // Holds only the 60 second reconnection deadline set in reconnect.
    private val reconnectionHandler = Handler()

    private val eventListener = object : EventListener {
        override fun OnPreConnect(instance: Long) {

        }

        // Pending deadlines are cancelled first, so a late success is not closed by a timer armed
        // during an earlier failure.
        override fun OnConnectionSuccess(instance: Long) {

            session.setUIEventListener(sessionUIEventListener)

            timeoutHandler.removeCallbacksAndMessages(null)
            reconnectionHandler.removeCallbacksAndMessages(null)

            // reconnecting is read before it is reset, so the overlay swap runs only when this
            // success ends a reconnection.
            if(reconnecting) {
                runOnUiThread {
                    reconnecting_view.visibility = View.GONE
                    loading_splash.visibility = View.VISIBLE
                }

            }
            reconnecting = false

            // The view's own queue runs this on the UI thread; the splash stays 2 seconds after
            // any successful connect.
            loading_splash.postDelayed({
                loading_splash.visibility = View.GONE
            }, 2000 )

            runOnUiThread {
                val sessionView = findViewById<SessionView>(R.id.session_view)
                sessionView.onSurfaceChange(session)
            }
        }

        // A surface still equal to the blank reference bitmap means nothing was ever drawn. A
        // drawn screen counts as a lost live session and triggers reconnect on the UI thread
        // because it touches views. A blank one sends the user back to settings after 3 seconds,
        // unless a reconnection is already running.
        override fun OnConnectionFailure(instance: Long) {

            val bitmap = session.surface!!.bitmap

            if(!bitmap.sameAs(emptyBitmap)) {
                runOnUiThread {
                    reconnect()
                }
            } else if (!reconnecting) {
                timeoutHandler.postDelayed({
                    finish()
                    startActivity(
                        Intent(
                            this@MainActivity,
                            SetupActivity::class.java
                        ).putExtra(
                            SetupActivity.ADJUST_SETTINGS_MODE,
                            true
                        )
                    )
                }, 3000)
            }

        }

        override fun OnDisconnecting(instance: Long) {

        }

        // During a reconnection, reconnect disconnects the old session itself, so the resulting
        // callback is ignored; any other disconnect leaves for the settings screen.
        override fun OnDisconnected(instance: Long) {

            if(!reconnecting) {
                runOnUiThread {
                    finish()
                    startActivity(
                        Intent(
                            this@MainActivity,
                            SetupActivity::class.java
                        ).putExtra(
                            SetupActivity.ADJUST_SETTINGS_MODE,
                            true
                        )
                    )
                }
            }
        }


    }

    // Attached to the session only after a successful connect, in OnConnectionSuccess.
    internal val sessionUIEventListener = object : UIEventListener {
        // Returns false without filling the builders, so no credentials are supplied from here.
        override fun OnAuthenticate(
            username: StringBuilder?,
            domain: StringBuilder?,
            password: StringBuilder?
        ): Boolean {
            return false
        }

        override fun OnGatewayAuthenticate(
            username: StringBuilder?,
            domain: StringBuilder?,
            password: StringBuilder?
        ): Boolean {
            return false
        }

        // On a mismatch the common name is first wrapped in the mismatch text, then formatted into
        // the untrusted-certificate message. The engine thread blocks until the user answers.
        override fun OnVerifiyCertificate(
            commonName: String?,
            subject: String?,
            issuer: String?,
            fingerprint: String?,
            mismatch: Boolean
        ): Int {
            val name = if (mismatch) getString(R.string.certificate_mismatch, commonName) else commonName
            return askCertificate(getString(R.string.certificate_untrusted, name, subject, issuer, fingerprint))
        }

        // Shows the new and the previously stored certificate details side by side, with the same
        // blocking answer as a first-time certificate.
        override fun OnVerifyChangedCertificate(
            commonName: String?,
            subject: String?,
            issuer: String?,
            fingerprint: String?,
            oldSubject: String?,
            oldIssuer: String?,
            oldFingerprint: String?
        ): Int {
            return askCertificate(getString(R.string.certificate_changed, commonName, subject, issuer, fingerprint,
                oldSubject, oldIssuer, oldFingerprint))
        }

        // The engine copies the changed rectangle into the surface bitmap. Every update clears
        // timeoutHandler, which also cancels a pending failure redirect. An update that leaves the
        // whole bitmap blank arms a 3 second finish, and any later update cancels it again.
        // Example: x=10, y=20, width=100, height=50 invalidates Rect(10, 20, 110, 70).
        override fun OnGraphicsUpdate(x: Int, y: Int, width: Int, height: Int) {

            freeRDP.updateGraphics(session.instance, session.surface!!.bitmap, x, y, width, height)

            timeoutHandler.removeCallbacksAndMessages(null)

            val bitmap = session.surface!!.bitmap

            if(bitmap.sameAs(emptyBitmap)) {
                timeoutHandler.postDelayed({
                    finish()
                }, 3000
                )
            }

            runOnUiThread {
                val sessionView = findViewById<SessionView>(R.id.session_view)
                sessionView.addInvalidRegion(Rect(x, y, width + x, height + y))
                sessionView.invalidateRegion()
            }
        }

        // New bitmaps replace the surface at the new size and depth, so the view is rebound and
        // laid out again.
        override fun OnGraphicsResize(width: Int, height: Int, bpp: Int) {

            updateSessionSurface(bpp, width, height)

            runOnUiThread {
                val sessionView = findViewById<SessionView>(R.id.session_view)
                sessionView.onSurfaceChange(session)
                sessionView.requestLayout()
            }

        }

        // Same surface rebuild as a resize, without forcing a new layout.
        override fun OnSettingsChanged(width: Int, height: Int, bpp: Int) {

            updateSessionSurface(bpp, width, height)

            runOnUiThread {
                val sessionView = findViewById<SessionView>(R.id.session_view)
                sessionView.onSurfaceChange(session)
            }
        }

        override fun OnRemoteClipboardChanged(data: String?) {

        }
    }

    // Replaced with a fresh, initialised mapper in onCreate.
    private var keyboardMapper = KeyboardMapper()

    // Printable input goes as Unicode, everything else as virtual key down/up, both to the current
    // session instance.
    private val keyboardMapperListener = object: KeyboardMapper.KeyProcessingListener {
        override fun processUnicodeKey(unicodeKey: Int) {
            freeRDP.sendUnicodeKeyEvent(session.instance, unicodeKey)
        }

        override fun processVirtualKey(virtualKeyCode: Int, down: Boolean) {
            freeRDP.sendKeyEvent(session.instance, virtualKeyCode, down)
        }

        override fun modifiersChanged() {

        }

        override fun switchKeyboard(keyboardType: Int) {

        }
    }

    // F2 leaves the session on key-up; its key-down is consumed in onKeyDown so only this release
    // acts.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        if(keyCode == KeyEvent.KEYCODE_F2) {
            finish()
            startActivity(
                Intent(
                    this@MainActivity,
                    SetupActivity::class.java
                ).putExtra(
                    SetupActivity.ADJUST_SETTINGS_MODE,
                    true
                )
            )
            return true
        }

        // Keys the mapper leaves go on to the activity, so Back reaches onBackPressed.
        return keyboardMapper.processAndroidKeyEvent(event) || super.onKeyUp(keyCode, event)
    }

    // Enter closes a shown soft keyboard but still falls through, so the remote side receives it
    // too.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if(keyCode == KeyEvent.KEYCODE_ENTER && keyboardShown) {
            hideKeyboard()
        }

        if(keyCode == KeyEvent.KEYCODE_F2) {
            return true
        }

        return keyboardMapper.processAndroidKeyEvent(event) || super.onKeyDown(keyCode, event)
    }

    // Repeated or multi-character events go only to the mapper, with no fallback to the activity.
    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        return keyboardMapper.processAndroidKeyEvent(event)
    }

    // A blank bitmap of the same size and config as the surface, rebuilt with it, so sameAs can
    // tell whether anything has been drawn.
    internal var emptyBitmap: Bitmap? = null
    // True from the first reconnect call until the next successful connect; it suppresses the
    // disconnect and blank-failure redirects and keeps the 60 second deadline from being re-armed.
    internal var reconnecting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        keyboard_btn.setOnClickListener {
            showKeyboard()
        }

        // Reinitialised here because the mapper needs this activity's context.
        keyboardMapper = KeyboardMapper()
        keyboardMapper.init(this);
        keyboardMapper.reset(keyboardMapperListener)

        session_view.setSessionViewListener(sessionViewListener)
        session_view.requestFocus()

        // Connecting waits for a layout with non-zero size because updateSessionSurface divides
        // the measured size by the remote size to get the zoom. The listener removes itself so
        // connect runs only once.
        session_view.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{

            override fun onGlobalLayout() {

                if(session_view.measuredWidth > 0 && session_view.measuredHeight > 0) {
                    session_view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    connect(null)
                }
            }
        })

    }

    override fun onResume() {
        super.onResume()
        // System bars are hidden immediately each time the activity returns to the foreground.
        hideSystemBars(false)
    }

    override fun onPause() {
        super.onPause()
        // A soft keyboard left open would lose its shown state across the pause, so it is closed
        // here.
        if(keyboardShown) {
            hideKeyboard()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A waiting engine thread gets its answer.
        certificateDialog?.dismiss()
        // finish has already disconnected and freed the session, so this runs only for destruction
        // without finish, such as a configuration change.
        if(!isFinishing && ::session.isInitialized) {
            //Ensure disconnect and cleanup are called if not called explicitly
            freeRDP.setEventListener(null)
            freeRDP.disconnect(session.instance)
            sessionStorage.freeSession(session.instance)
        }
    }

    // Back never closes the activity: it closes the soft keyboard, or sends Esc to the remote
    // side.
    override fun onBackPressed() {
        if (keyboardShown){
            hideKeyboard()
        } else {
            keyboardMapper.sendEsc()
        }
    }

    // Timers are cancelled so no delayed finish or redirect fires afterwards. The listener is
    // detached before disconnecting, so this disconnect raises no OnDisconnected that would start
    // SetupActivity a second time.
    override fun finish() {
        timeoutHandler.removeCallbacksAndMessages(null)
        reconnectionHandler.removeCallbacksAndMessages(null)
        freeRDP.setEventListener(null)
        // No session exists while no settings are saved or before the first layout connects.
        if (::session.isInitialized) {
            freeRDP.disconnect(session.instance)
            sessionStorage.freeSession(session.instance)
        }
        super.finish()
    }

    // Kept so onDestroy can dismiss it and release a waiting engine thread.
    private var certificateDialog: AlertDialog? = null

    /**
     * Called from the engine's worker thread: shows the certificate and waits for the user. OK gives 1,
     * which accepts the certificate and keeps it; Cancel or a dismissed dialog gives 0, which refuses it.
     */
    private fun askCertificate(message: String): Int {
        // Capacity 1 and a non-blocking offer keep only the first answer. Example: OK offers 1;
        // the dismiss that follows offers 0, which is dropped because the queue is full, so take
        // returns 1.
        val answer = ArrayBlockingQueue<Int>(1)
        runOnUiThread {
            certificateDialog = AlertDialog.Builder(this)
                .setTitle(R.string.verify_certificate)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> answer.offer(1) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> answer.offer(0) }
                .setOnDismissListener { answer.offer(0) }
                .setCancelable(false)
                .show()
        }
        // Blocks the calling thread until an answer arrives, so this must not run on the UI
        // thread, which has to stay free to show the dialog and handle its buttons.
        return answer.take()
    }

    // If no bookmark is saved, nothing is created or connected. Each call creates a new native
    // session. Passing oldSession reuses its surface, so a reconnection keeps the last picture and
    // still counts as drawn; without it, the splash shows and a fresh surface is sized from the
    // saved screen settings. The connect call runs on its own thread.
    private fun connect(oldSession: SessionState?) {

        val bookmarkBase = AgilityBookmark.getInstance(this)
        bookmarkBase?.let {

            it.deviceIdentifier = deviceIdWrapper.deviceId

            session = freeRDP.createSession(it)

            oldSession?.apply {
                session.surface = this.surface
            }?: run {
                loading_splash.visibility = View.VISIBLE

                updateSessionSurface( it.screenSettings.colors, it.screenSettings.width, it.screenSettings.height )
            }

            Thread {
                freeRDP.connect(session, "AgilityAndroid", false)
            }.start()

        }
    }

    // Depths above 16 bits get ARGB_8888, all others RGB_565; for example 24 or 32 give ARGB_8888
    // and 16 gives RGB_565. The zoom scales the remote screen to fill the view: a 1920x1080 view
    // showing 1280x720 gets 1.5 on both axes.
    internal fun updateSessionSurface( bpp: Int, width: Int, height: Int ) {

        if (bpp > 16) {
            session.surface =  BitmapDrawable( Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888 ) )
            emptyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888 )
        } else {
            session.surface =  BitmapDrawable( Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565 ) )
            emptyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565 )
        }

        runOnUiThread {

            session_view.setZoom(
                session_view.measuredWidth.toFloat() / width,
                session_view.measuredHeight.toFloat() / height
            )

        }
    }

    // Only the first call of a reconnection arms the 60 second return to settings. Repeated
    // failures call this again without re-arming, so that one deadline bounds all attempts.
    // reconnecting is set before the old session is disconnected, so its OnDisconnected is
    // ignored. The current session is passed to connect as the old one to keep its surface.
    internal fun reconnect() {
        if( !reconnecting ) {

            reconnectionHandler.removeCallbacksAndMessages(null)
            reconnectionHandler.postDelayed({
                finish()
                startActivity(
                    Intent(
                        this@MainActivity,
                        SetupActivity::class.java
                    ).putExtra(
                        SetupActivity.ADJUST_SETTINGS_MODE,
                        true
                    )
                )
            }, 60000)

            reconnecting = true
        }

        reconnecting_view.visibility = View.VISIBLE

        reconnecting_text.text = getString(R.string.reconnecting)

        sessionStorage.getSession(session.instance)?.let {
            freeRDP.disconnect(session.instance)
            sessionStorage.freeSession(session.instance)
        }
        connect(session)
    }

    private var keyboardShown = false

    // The system bars are shown after 500 ms so the keyboard can be reached.
    private fun showKeyboard() {
        if(!keyboardShown) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            showSystemBars(true)
            keyboardShown = true
        }
    }

    // isActive decides which flags toggleSoftInput gets; the fullscreen bars return through
    // uiHandler with a further 500 ms delay.
    private fun hideKeyboard() {

        if( keyboardShown ) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (inputMethodManager.isActive) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            } else {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            uiHandler.post {
                hideSystemBars(true)
            }
            keyboardShown = false
        }

    }

    // On KitKat and later, sticky immersive mode lets a swipe reveal the bars briefly without
    // clearing the flags.
    private val fullscreenFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
        SYSTEM_UI_FLAG_IMMERSIVE_STICKY or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_HIDE_NAVIGATION
    } else {
        SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    // The fullscreen flags are ORed into the current visibility, so other flags are kept; the
    // delayed form waits 500 ms.
    private fun hideSystemBars(delayed: Boolean){

        val decorView = window.decorView
        val visibility = decorView.systemUiVisibility or fullscreenFlags or SYSTEM_UI_FLAG_LAYOUT_STABLE

        if( delayed ) {
            window.decorView.postDelayed({
                decorView.systemUiVisibility = visibility
                window.decorView.requestLayout()
            }, 500)
        } else {
            decorView.systemUiVisibility = visibility
            window.decorView.requestLayout()
        }

    }

    // Like the other handlers, it is bound to the thread that constructs the activity.
    private val uiHandler = Handler()

    // Clears only the fullscreen flags and keeps the stable layout, so the content does not jump
    // when the bars appear.
    private fun showSystemBars(delayed: Boolean){

        val decorView = window.decorView
        val visibility = (decorView.systemUiVisibility and fullscreenFlags.inv()) or SYSTEM_UI_FLAG_LAYOUT_STABLE

        if( delayed ) {
            window.decorView.postDelayed({
                decorView.systemUiVisibility = visibility
                window.decorView.requestLayout()
            }, 500)
        } else {
            decorView.systemUiVisibility = visibility
            window.decorView.requestLayout()
        }

    }


}
