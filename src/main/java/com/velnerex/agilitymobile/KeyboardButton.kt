/*
 * Wraps a keyboard ImageButton in a FrameLayout so the user can tap it or drag it sideways along
 * the bottom edge. onInterceptTouchEvent watches each gesture and takes it over once a horizontal
 * drag starts on the button. onTouchEvent then moves the button by changing its right margin.
 * onLayout keeps the button's hit rectangle current for that check, and click listeners go
 * straight to the inner button.
 */
package com.velnerex.agilitymobile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageButton
import kotlin.math.abs

class KeyboardButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    
    /**
     * The suppression covers the hard-coded Gravity.RIGHT, against which the right margin below
     * positions the button.
     */
    @SuppressLint("RtlHardcoded")
    private val btn: ImageButton
    private val btnHitRect = Rect()
    private val touchSlop: Int
    private var isInTouch = false
    private var downX = 0f
    private var downY = 0f

    init {
        btn = ImageButton(context).apply {
            setImageResource(R.drawable.ic_keyboard_black_24dp)
            setBackgroundResource(R.drawable.bg_btn_keyboard)
        }
        
        addView(btn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.RIGHT or Gravity.BOTTOM
        })
        
        // Halving the system slop lets a drag start after a shorter movement.
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop / 2
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) {
            return false
        }
        
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                false
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isInTouch = false
                false
            }
            MotionEvent.ACTION_MOVE -> {
                if (isInTouch) {
                    true
                } else {
                    // Only horizontal travel counts, and only if the press began inside the
                    // button. Returning true hands the rest of the gesture to onTouchEvent and
                    // sends the button a cancel, so the drag fires no click.
                    if (abs(downX - ev.x) >= touchSlop && btnHitRect.contains(downX.toInt(), downY.toInt())) {
                        isInTouch = true
                        true
                    } else {
                        false
                    }
                }
            }
            else -> false
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The hit rect is in this layout's coordinates, the same space as the event x and y used
        // during interception.
        btn.getHitRect(btnHitRect)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (!isInTouch) {
            super.onTouchEvent(event)
        } else {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // Centres the button under the finger: with a width of 1000, x at 700 and a
                    // button 100 wide, the margin is 1000 - 700 - 50 = 250. Results not strictly
                    // between paddingRight and 900 are ignored, which keeps the button inside the
                    // layout.
                    val newRightMargin = measuredWidth - event.x.toInt() - btn.measuredWidth / 2
                    if (newRightMargin > paddingRight && newRightMargin < measuredWidth - btn.measuredWidth) {
                        (btn.layoutParams as LayoutParams).rightMargin = newRightMargin
                        requestLayout()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    isInTouch = false
                    true
                }
                else -> super.onTouchEvent(event)
            }
        }
    }

    /**
     * Forwards to the inner button, so only taps on the button itself reach the listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        btn.setOnClickListener(l)
    }
}
