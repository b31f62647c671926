package net.sf.peldarel.util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Runs the action on a rightward swipe of at least 60px with no more than 50px vertical drift.
 * During the drag the view follows the finger by growing its left padding.
 */
public class ContactFieldEditTrigger implements View.OnTouchListener {
    final Runnable action;

    // the following constants require at least 60px horizontal slide with a skew up to 50px vertical
    final float minValidDistanceX = 60;
    final float maxValidDistanceY = 50;
    float inX,startX,startY,endX; // inX is the last x position
    boolean valid = false;
    /**
     * padL of -1 means the original padding is not captured yet. It is captured once and restored
     * by setInvalid().
     */
    int padL = -1, padR, padT, padB;

    public static void addListener(View view, Runnable action) {
        addListener(view, new ContactFieldEditTrigger(action));
    }
    public static void addListener(View view, ContactFieldEditTrigger trigger) {
        view.setOnTouchListener(trigger);
    }

    public ContactFieldEditTrigger(Runnable action) {
        this.action = action;
    }

    /**
     * Before the first capture there is no original padding to restore.
     */
    private void setInvalid(View view) {
        valid = false;
        if (-1 == padL) { return; }
        view.setPadding(padL, padT, padR, padB);
    }

    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        float dragRight;
        switch (motionEvent.getAction()) {
        // A first down returns false so the view's own touch handling still sees it. A second down
        // while still valid resets the gesture.
        case MotionEvent.ACTION_DOWN:
            // if the contact area was touched the 1st time
            if (! valid) {
                startX = inX = motionEvent.getX();
                startY = motionEvent.getY();
                valid = true;
                // the view follows the drag to the right by adding it to the left padding
                if (-1 == padL) {
                    padL = view.getPaddingLeft();
                    padR = view.getPaddingRight();
                    padT = view.getPaddingTop();
                    padB = view.getPaddingBottom();
                }
                return false; // let other listeners work
            }
            // otherwise this is a 2nd down touch. Reset and invalidate.
            // fall through to set invalid
        case MotionEvent.ACTION_CANCEL:
            setInvalid(view);
            return true;
        case MotionEvent.ACTION_MOVE:
            // if earlier down was invalid, no move is required to invalidate
            if (! valid) {
                return true;
            } else {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // invalidate on slide left and skew (according to maxValidDistanceY)
                if (x < inX || Math.abs(y - startY) > maxValidDistanceY) {
                    setInvalid(view);
                } else {
                    // total drag to the right from start to current position
                    dragRight = x - startX;
                    inX = x;
                    // For example, starting at x=100 and now at x=160, the left padding becomes
                    // padL+60.
                    view.setPadding(padL + (int) dragRight, padT, padR, padB);
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
            // if earlier down was invalid, no up is required to invalidate
            if (! valid) {
                return true;
            }
            endX = motionEvent.getX();

            dragRight = endX - startX;
            // For example, a down at 100 and an up at 150 gives 50, below 60, so no action runs. A
            // toast is still shown for any drag of 20px or more.
            valid = dragRight >= minValidDistanceX;
            if (dragRight >= 20) {
                Prefs.showToast("slide " + Math.round(dragRight) + "px");
            }
            // The flag is copied because setInvalid() clears valid and restores the padding before
            // the action runs.
            boolean wasValid = valid; // turn off immediately
            setInvalid(view);
            if (wasValid) {
                action.run();
                return true;
            }
            return false;
        }
        return true; // other events are consumed
    }
}
