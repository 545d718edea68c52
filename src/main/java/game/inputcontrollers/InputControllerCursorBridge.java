/*
 * Draws a software cursor over the activity in front and steers it from gamepad and arrow-key
 * input. The static methods may be called from any thread: they store shared values in volatile
 * fields or atomics and post every view or lifecycle change to the main-thread Handler, where one
 * Impl does the work. Impl follows activity lifecycle callbacks and gives each resumed activity an
 * Attachment, which adds a CursorView to the decor view and wraps the window callback in a
 * CallbackInterceptor proxy. Key and joystick events reach Impl through that proxy. In the Unity
 * activity they only set bits for poll(); elsewhere they drive a Choreographer frame loop that
 * moves the normalized cursor and injects finger touches through dispatchTouchEvent. Posted calls
 * run in order, so a call made after init finds the Impl; one made before it does nothing on the
 * main thread, though configure and setCursorImage still store their values.
 */
package game.inputcontrollers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Software cursor for the Unity activity and any other activity of the app.
 * Each resumed activity gets a transparent overlay view that draws the cursor,
 * and its Window.Callback is wrapped to watch key and joystick events.
 *
 * In the Unity activity the cursor state comes from the C# side (setCursor,
 * sendTouch); key and hat input is only recorded for poll(). In other
 * activities the bridge moves the cursor itself from stick, hat and arrow
 * keys and injects touch events at the cursor position while the click key
 * is held.
 *
 * All state changes run on the main thread.
 */
public final class InputControllerCursorBridge {
    private InputControllerCursorBridge() {}

    // direction and click bits returned by poll()
    private static final int KEY_LEFT = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_UP = 4;
    private static final int KEY_DOWN = 8;
    /**
     * The five key bits fill bits 0 to 4, so any mix of them stays below 32 and never overlaps the
     * flags that poll() adds.
     */
    private static final int KEY_CLICK = 16;

    // touch phases passed to sendTouch()
    private static final int PHASE_BEGAN = 0;
    private static final int PHASE_MOVED = 1;
    private static final int PHASE_ENDED = 2;
    /**
     * toMotionAction also maps any value other than 0 to 2 to ACTION_CANCEL, not only this one.
     */
    private static final int PHASE_CANCELED = 3;

    // Flags merged into the value poll() returns.
    private static final int FLAG_REAL_TOUCH = 1 << 5; // a real (non-injected) touch since the last poll
    /**
     * Both flags sit above the key bits, so a caller can mask them apart: for example 65 (binary
     * 1000001) is FLAG_NATIVE_MOVED together with KEY_LEFT.
     */
    private static final int FLAG_NATIVE_MOVED = 1 << 6; // the software cursor moved since the last poll

    // colors of the default cursor look
    private static final int DEFAULT_FILL_COLOR = 0xE6FFFFFF;
    /**
     * Both are ARGB ints as Paint.setColor takes them; the opacity setting is applied on top of
     * them through saveLayerAlpha in onDraw.
     */
    private static final int DEFAULT_OUTLINE_COLOR = 0xA6000000;

    // outline width as a fraction of the cursor radius
    private static final float DEFAULT_OUTLINE_WIDTH = 0.16f;

    // upper bound for one frame's time step, in seconds
    private static final float MAX_DELTA_TIME = 0.1f;

    /**
     * Every change to Impl and the views goes through this main-looper handler, so Impl's plain
     * fields need no locking; it also runs the delayed click release.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    // set on a real touch, read by poll()
    private static final AtomicBoolean sRealTouch = new AtomicBoolean();

    // set by native frame ticks, read by poll()
    private static final AtomicBoolean sNativeMoved = new AtomicBoolean();

    // normalized cursor position and shared cursor state
    private static volatile float sCursorX = 0.5f;
    private static volatile float sCursorY = 0.5f;
    /**
     * Settings is replaced as a whole object and never changed after it is published, so readers
     * that copy the reference once, as doFrame and onDraw do, see one consistent set.
     */
    private static volatile Settings sSettings = new Settings();
    /**
     * null means the default circle look.
     */
    private static volatile CursorImage sImage;
    /**
     * Key bits and hat bits are kept apart so that centering the hat does not clear a held arrow
     * key; poll() ORs the two.
     */
    private static volatile int sUnityKeys;
    private static volatile int sUnityHatKeys;

    /**
     * Touched only on the main thread: set by the task that init posts and cleared by the one that
     * shutdown posts.
     */
    private static Impl sImpl;

    /**
     * Attaches the bridge to the given (Unity) activity. All later activities
     * (dialogs etc.) are picked up automatically.
     */
    public static void init(Activity unityActivity) {
        // Posting lets init be called from any thread; a second init while an Impl exists is
        // ignored, even if it passes another activity.
        sMain.post(() -> {
            if (sImpl == null) {
                sImpl = new Impl(unityActivity);
            }
        });
    }

    /**
     * Sets the cursor look and movement settings. The cursor size is a fraction
     * of the content height; speeds are in content heights per second.
     */
    public static void configure(
        float cursorSize,
        float pressedScale,
        float opacity,
        float stickSpeed,
        float stickDeadZone,
        float stickExponent,
        float dpadSpeed,
        float dpadMaxSpeed,
        float dpadAccelerationTime,
        float hideDelay,
        float clickReleaseDelay,
        boolean firstPressOnlyShowsCursor
    ) {
        // A fresh object is filled and then published with one volatile write, so a frame never
        // sees half of the new values.
        var settings = new Settings();
        settings.cursorSize = cursorSize;
        settings.pressedScale = pressedScale;
        settings.opacity = opacity;
        settings.stickSpeed = stickSpeed;
        settings.stickDeadZone = stickDeadZone;
        settings.stickExponent = stickExponent;
        settings.dpadSpeed = dpadSpeed;
        settings.dpadMaxSpeed = dpadMaxSpeed;
        // The floor of 0.01 s keeps the hold-time division in doFrame finite when zero or a
        // negative time is given.
        settings.dpadAccelerationTime = Math.max(0.01f, dpadAccelerationTime);
        settings.hideDelay = hideDelay;
        settings.clickReleaseDelay = clickReleaseDelay;
        settings.firstPressOnlyShowsCursor = firstPressOnlyShowsCursor;
        sSettings = settings;
        // Only the redraw is posted, because views may only be touched on the main thread; the new
        // settings are already visible before it runs.
        sMain.post(() -> {
            var impl = sImpl;
            if (impl != null) {
                impl.invalidateCursor();
            }
        });
    }

    /**
     * Sets the custom cursor image (encoded image bytes) and the position of its
     * anchor point within the image.
     */
    public static void setCursorImage(byte[] pngBytes, float anchorX, float anchorY) {
        // Decoding runs on the caller's thread. Unreadable bytes give a null bitmap, which falls
        // back to the default look. The anchor values are fractions of the image size, as onDraw
        // uses them: 0.5, 0.5 centers the image on the cursor point.
        Bitmap bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);
        sImage = bitmap != null ? new CursorImage(bitmap, anchorX, anchorY) : null;
        sMain.post(() -> {
            var impl = sImpl;
            if (impl != null) {
                impl.invalidateCursor();
            }
        });
    }

    /**
     * Removes the custom image and returns to the default look.
     */
    public static void clearCursorImage() {
        sImage = null;
        sMain.post(() -> {
            var impl = sImpl;
            if (impl != null) {
                impl.invalidateCursor();
            }
        });
    }

    /**
     * Sets the cursor state from the Unity side: the position, whether the
     * cursor is shown and whether it is drawn pressed.
     */
    public static void setCursor(float x, float y, boolean visible, boolean pressed) {
        // Position and flags are applied together in one main-thread task, so onDraw never mixes a
        // new position with old visibility.
        sMain.post(() -> {
            var impl = sImpl;
            if (impl != null) {
                impl.setUnityCursor(x, y, visible, pressed);
            }
        });
    }

    /**
     * Injects a touch event into the Unity activity; phase is one of the PHASE_*
     * codes, normalized coordinates (top-left origin).
     */
    public static void sendTouch(int phase, float x, float y) {
        // The injected touch only arrives while the Unity activity is current; sendUnityTouch
        // drops it otherwise.
        sMain.post(() -> {
            var impl = sImpl;
            if (impl != null) {
                impl.sendUnityTouch(phase, x, y);
            }
        });
    }

    /**
     * Returns the KEY_* bits held in the Unity activity (keys and hat axes),
     * plus FLAG_REAL_TOUCH and FLAG_NATIVE_MOVED, which are cleared by this call.
     */
    public static int poll() {
        // Held key bits are reported on every poll until they are released, while the two flags
        // are one-shot.
        int result = sUnityKeys | sUnityHatKeys;
        // getAndSet reads and clears in one step, so a touch flagged between two polls is reported
        // exactly once and never lost.
        if (sRealTouch.getAndSet(false)) {
            result |= FLAG_REAL_TOUCH;
        }
        if (sNativeMoved.getAndSet(false)) {
            result |= FLAG_NATIVE_MOVED;
        }
        return result;
    }

    /**
     * The current normalized cursor position.
     */
    public static float getCursorX() {
        // A volatile read, so it may be called off the main thread; it does not yet reflect a
        // setCursor task that is still waiting in the queue.
        return sCursorX;
    }

    /**
     * @see #getCursorX
     */
    public static float getCursorY() {
        return sCursorY;
    }

    /**
     * Detaches the bridge and removes all pieces from the activities.
     */
    public static void shutdown() {
        // Afterwards the posted entry points find no Impl and do nothing until init runs again.
        sMain.post(() -> {
            var impl = sImpl;
            if (impl != null) {
                impl.shutdown();
                sImpl = null;
            }
        });
    }

    private static float clamp01(float value) {
        // Example: -0.2 becomes 0, 1.3 becomes 1, and 0.4 stays as it is.
        return Math.max(0f, Math.min(1f, value));
    }

    // A hat direction as its arrow keys - a diagonal sets two bits.
    private static int hatBits(float hatX, float hatY) {
        // The ±0.5 thresholds give each axis at most one bit, and negative Y means up as on
        // screen. Example: hatX 1 and hatY -1 give KEY_RIGHT | KEY_UP = 6.
        int bits = 0;
        if (hatX < -0.5f) {
            bits |= KEY_LEFT;
        } else if (hatX > 0.5f) {
            bits |= KEY_RIGHT;
        }
        if (hatY < -0.5f) {
            bits |= KEY_UP;
        } else if (hatY > 0.5f) {
            bits |= KEY_DOWN;
        }
        return bits;
    }

    // Maps a key code to its direction or click bit, 0 for other keys.
    private static int keyBit(int keyCode) {
        // Several confirm keys share KEY_CLICK, so while two of them are held, releasing either
        // one clears the bit.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return KEY_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return KEY_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP: return KEY_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return KEY_DOWN;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return KEY_CLICK;
            default: return 0;
        }
    }

    // touch phase -> MotionEvent action
    private static int toMotionAction(int phase) {
        switch (phase) {
            case PHASE_BEGAN: return MotionEvent.ACTION_DOWN;
            case PHASE_MOVED: return MotionEvent.ACTION_MOVE;
            case PHASE_ENDED: return MotionEvent.ACTION_UP;
            default: return MotionEvent.ACTION_CANCEL;
        }
    }

    private static final class Settings {
        float cursorSize = 0.045f;
        float pressedScale = 0.75f;
        float opacity = 0.6f;
        float stickSpeed = 1.2f;
        float stickDeadZone = 0.2f;
        float stickExponent = 2f;
        float dpadSpeed = 0.35f;
        float dpadMaxSpeed = 1.3f;
        float dpadAccelerationTime = 1f;
        /**
         * Zero turns auto-hide off, because doFrame only checks the timeout when this value is
         * positive.
         */
        float hideDelay = 0f;
        /**
         * Seconds that the injected press stays down after the click key is released; a new press
         * inside that time continues the same touch.
         */
        float clickReleaseDelay = 0.1f;
        /**
         * When true, a click key held at the moment the cursor appears only reveals it and does
         * not press.
         */
        boolean firstPressOnlyShowsCursor = true;
    }

    /**
     * The pivot values are fractions of the drawn width and height that land on the cursor
     * position.
     */
    private static final class CursorImage {
        final Bitmap bitmap;
        final float pivotX;
        final float pivotY;

        CursorImage(Bitmap bitmap, float pivotX, float pivotY) {
            this.bitmap = bitmap;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }
    }

    /**
     * Holds all main-thread state. It treats the most recently resumed activity as current, keeps
     * one Attachment per activity in a WeakHashMap so destroyed activities can be collected, and
     * acts as the Choreographer frame callback that moves the cursor in non-Unity activities.
     */
    private static final class Impl implements
        Application.ActivityLifecycleCallbacks,
        Choreographer.FrameCallback
    {
        private final Application _application;
        private final WeakReference<Activity> _unityActivity;
        private final Map<Activity, Attachment> _attachments = new WeakHashMap<>();
        /**
         * A buffer reused by getLocationInWindow, so a draw or an injected event does not allocate
         * one.
         */
        private final int[] _location = new int[2];

        /**
         * A paused activity stays current until another one resumes, because onActivityPaused does
         * not change this reference.
         */
        private WeakReference<Activity> _current = new WeakReference<>(null);

        // native state, valid while the focused activity is native
        private boolean _nativeVisible;
        private boolean _nativePressed;
        /**
         * Set when the cursor appeared while click was held, so that press does not click; any
         * click release clears it.
         */
        private boolean _waitForClickRelease;
        private float _stickX;
        private float _stickY;
        private float _hatX;
        private float _hatY;
        private int _nativeKeys;
        /**
         * Seconds a dpad direction has been held without a break; it drives the speed ramp.
         */
        private float _dpadHoldTime;
        /**
         * Zero marks the first tick after scheduling, which moves nothing and only sets the time
         * base.
         */
        private long _lastFrameTime;
        /**
         * Uptime in ms of the last key, stick input, movement or release, compared against
         * hideDelay.
         */
        private long _lastInputTime;
        /**
         * Keeps the frame callback from being posted twice.
         */
        private boolean _frameScheduled;
        private long _nativeDownTime;
        /**
         * A delayed ACTION_UP waiting out clickReleaseDelay; while it is non-null the injected
         * press is still down although the key is already up.
         */
        private Runnable _pendingRelease;

        // Unity state
        private boolean _unityVisible;
        private boolean _unityPressed;
        /**
         * The down time from the last PHASE_BEGAN; later phases reuse it, so all events of one
         * gesture share the same down time.
         */
        private long _unityDownTime;

        /**
         * True only while an injected event is being dispatched, so CursorView can tell injected
         * touches from real ones.
         */
        private boolean _injecting;

        Impl(Activity unityActivity) {
            _application = unityActivity.getApplication();
            _unityActivity = new WeakReference<>(unityActivity);
            _application.registerActivityLifecycleCallbacks(this);
            // Attached here rather than waiting for onActivityResumed, because the callbacks only
            // report resumes that happen after registration.
            attach(unityActivity);

            // Events and drawing go to the Unity activity until another activity resumes.
            _current = new WeakReference<>(unityActivity);
        }

        void shutdown() {
            _application.unregisterActivityLifecycleCallbacks(this);
            // Stops a frame tick that is already posted, then restores each window's callback and
            // removes each overlay view.
            Choreographer.getInstance().removeFrameCallback(this);
            // An injected press, held or waiting out its release, is cancelled while the
            // attachment can still deliver it, as a pause does.
            var current = _current.get();
            if (current != null) {
                cancelNativeTouch(current);
            }
            for (var attachment : _attachments.values()) {
                attachment.detach();
            }
            _attachments.clear();
        }

        // ---- Unity side ----

        void setUnityCursor(float x, float y, boolean visible, boolean pressed) {
            // Unity's position overwrites the shared one, which is also where a non-Unity activity
            // starts moving the cursor from.
            sCursorX = x;
            sCursorY = y;
            _unityVisible = visible;
            _unityPressed = pressed;
            invalidateCursor();
        }

        void sendUnityTouch(int phase, float x, float y) {
            var activity = _unityActivity.get();
            if (activity == null || activity != _current.get()) {
                // Touches are only delivered while the Unity activity is in front.
                return;
            }

            // A new down time is taken only for PHASE_BEGAN; moved, ended and canceled events
            // carry the last one, which is 0 before any began.
            if (phase == PHASE_BEGAN) {
                _unityDownTime = SystemClock.uptimeMillis();
            }
            inject(activity, toMotionAction(phase), _unityDownTime, x, y);
        }

        // ---- key and motion events of the focused activity, on its dispatch path ----

        /**
         * @return true if the event must not get any further
         */
        boolean onKey(Activity activity, KeyEvent event) {
            // Keys other than cursor keys, and ACTION_MULTIPLE events, pass on unchanged.
            int bit = keyBit(event.getKeyCode());
            if (bit == 0 || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                return false;
            }
            // Auto-repeats also arrive as ACTION_DOWN. They set the bit again and refresh the
            // input time, but they do not toggle the click, because the bit does not change.
            boolean down = event.getAction() == KeyEvent.ACTION_DOWN;

            if (isUnity(activity)) {
                // In Unity the key still goes on to the game; only the bit is recorded for poll().
                sUnityKeys = down ? (sUnityKeys | bit) : (sUnityKeys & ~bit);
                return false;
            }

            // A non-Unity activity that is not current gets the event consumed with no effect.
            if (activity != _current.get()) {
                return true;
            }

            int previousKeys = _nativeKeys;
            _nativeKeys = down ? (previousKeys | bit) : (previousKeys & ~bit);
            _lastInputTime = SystemClock.uptimeMillis();

            // any pressed cursor key shows the cursor and starts the frame ticks
            if (down) {
                onNativeInput();
            }

            // Only a real change of the click bit presses or releases. A second confirm key
            // pressed while one is held does nothing.
            if (bit == KEY_CLICK && (previousKeys & KEY_CLICK) != (_nativeKeys & KEY_CLICK)) {
                onNativeClick(activity, down);
            }
            // Consumed, so the activity does not also handle the arrow or confirm key.
            return true;
        }

        boolean onGenericMotion(Activity activity, MotionEvent event) {
            // only joystick movement is handled here
            boolean isGamepad = (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            // Only ACTION_MOVE from a joystick source counts; other generic motion passes on.
            if (!isGamepad || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                return false;
            }

            if (isUnity(activity)) {
                // In Unity the hat is only reported as key bits.
                sUnityHatKeys = hatBits(
                    event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y));
                // Stick axes are not recorded in Unity, and the event continues to the game.
                return false;
            }

            if (activity != _current.get()) {
                return true;
            }

            // The latest axis values replace the old ones. The frame loop reads them on every
            // tick, so a stick held still needs no further events.
            _stickX = event.getAxisValue(MotionEvent.AXIS_X);
            _stickY = event.getAxisValue(MotionEvent.AXIS_Y);
            _hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            _hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);

            // Only a stick outside the dead zone or a pressed hat wakes the cursor, but centering
            // still stores zeros, which stops the movement.
            if (stickMagnitude() > 0f || _hatX != 0f || _hatY != 0f) {
                onNativeInput();
            }
            return true;
        }

        void onRealTouch(Activity activity) {
            // Set for Unity as well, so poll() reports real touches there.
            sRealTouch.set(true);
            if (!isUnity(activity) && _nativeVisible) {
                // A real touch hides the cursor and cancels an injected press.
                cancelNativeTouch(activity);
                _nativeVisible = false;
                invalidateCursor();
            }
        }

        // ---- native state machine ----

        private void onNativeInput() {
            _lastInputTime = SystemClock.uptimeMillis();
            if (!_nativeVisible) {
                _nativeVisible = true;
                // A click held while the cursor appears only shows it and
                // must be released before it can click.
                _waitForClickRelease = (_nativeKeys & KEY_CLICK) != 0
                    && sSettings.firstPressOnlyShowsCursor;
                invalidateCursor();
            }
            // Each input makes sure frames run; the loop stops on its own when nothing moves and
            // no hide delay is set.
            scheduleFrame();
        }

        private void onNativeClick(Activity activity, boolean down) {
            if (down) {
                if (_pendingRelease != null) {
                    // Inside the release delay: the press simply continues.
                    sMain.removeCallbacks(_pendingRelease);
                    _pendingRelease = null;
                    return;
                }
                // onKey runs onNativeInput first, so a press that reveals the cursor gets here
                // already visible. With firstPressOnlyShowsCursor it is stopped by the wait flag;
                // otherwise it clicks at once.
                if (!_nativeVisible || _waitForClickRelease) {
                    return;
                }

                _nativePressed = true;
                // This down time is kept for every later MOVE, UP or CANCEL of the injected
                // gesture.
                _nativeDownTime = SystemClock.uptimeMillis();
                inject(activity,
                    MotionEvent.ACTION_DOWN, _nativeDownTime, sCursorX, sCursorY);
                invalidateCursor();
            } else {
                // Any release ends the reveal-only wait, even when no press was injected.
                _waitForClickRelease = false;
                if (_nativePressed) {
                    // Seconds become milliseconds: the default 0.1 gives 100 ms, and anything
                    // under 1 ms truncates to 0 and releases at once.
                    long delayMs = (long) (sSettings.clickReleaseDelay * 1000f);
                    if (delayMs > 0) {
                        // The runnable captures this activity, so the UP goes to the activity that
                        // received the DOWN.
                        _pendingRelease = () -> {
                            _pendingRelease = null;
                            releaseNativeTouch(activity);
                        };
                        sMain.postDelayed(_pendingRelease, delayMs);
                    } else {
                        releaseNativeTouch(activity);
                    }
                }
            }
        }

        private void releaseNativeTouch(Activity activity) {
            // Returns early when no injected press is open, for example after a cancel has already
            // ended it.
            if (!_nativePressed) {
                return;
            }
            _nativePressed = false;
            // A release counts as input and restarts the hide timer.
            _lastInputTime = SystemClock.uptimeMillis();
            inject(activity, MotionEvent.ACTION_UP, _nativeDownTime, sCursorX, sCursorY);
            invalidateCursor();
        }

        private void cancelNativeTouch(Activity activity) {
            // The pending release is dropped first, so the gesture ends with this CANCEL instead
            // of a later UP; callers redraw themselves.
            if (_pendingRelease != null) {
                sMain.removeCallbacks(_pendingRelease);
                _pendingRelease = null;
            }
            if (!_nativePressed) {
                return;
            }
            _nativePressed = false;
            inject(activity, MotionEvent.ACTION_CANCEL, _nativeDownTime, sCursorX, sCursorY);
        }

        private void resetNativeInput() {
            // Clears held input only; visibility, press state and cursor position stay as they
            // are.
            _nativeKeys = 0;
            _stickX = _stickY = _hatX = _hatY = 0f;
            _dpadHoldTime = 0f;
            _waitForClickRelease = false;
        }

        // ---- frame ticks (native activities) ----

        private void scheduleFrame() {
            if (_frameScheduled) {
                return;
            }
            // Resetting the frame time makes the first tick a zero-length step, so an idle pause
            // before this input is not turned into movement.
            _lastFrameTime = 0;
            continueFrames();
        }

        private void continueFrames() {
            _frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            // Cleared first, so an early return below leaves the loop stopped until scheduleFrame
            // runs again.
            _frameScheduled = false;

            var activity = _current.get();
            if (activity == null || isUnity(activity) || !_nativeVisible) {
                // nothing to move: no native activity in front or cursor hidden
                return;
            }

            var settings = sSettings;
            // Example: ticks 16.7 ms apart give a step of 0.0167 s, and a 500 ms stall is capped
            // at 0.1 s, so the cursor cannot jump far.
            float deltaTime = _lastFrameTime == 0
                ? 0f
                : Math.min((frameTimeNanos - _lastFrameTime) / 1_000_000_000f, MAX_DELTA_TIME);
            _lastFrameTime = frameTimeNanos;

            // arrow keys and hat axes merge into one dpad
            float dpadX = Math.signum(_hatX);
            float dpadY = Math.signum(_hatY);
            if ((_nativeKeys & KEY_LEFT) != 0) {
                dpadX = -1f;
            }
            if ((_nativeKeys & KEY_RIGHT) != 0) {
                dpadX = 1f;
            }
            if ((_nativeKeys & KEY_UP) != 0) {
                dpadY = -1f;
            }
            if ((_nativeKeys & KEY_DOWN) != 0) {
                dpadY = 1f;
            }

            // The hold time drops to 0 as soon as no direction is held, so acceleration starts
            // over on the next press.
            _dpadHoldTime = (dpadX == 0f && dpadY == 0f) ? 0f : _dpadHoldTime + deltaTime;

            float length = (float) Math.hypot(dpadX, dpadY);
            // Diagonals are scaled to unit length so they move no faster than straight moves: (1,
            // 1) becomes about (0.707, 0.707).
            if (length > 1f) {
                dpadX /= length;
                dpadY /= length;
            }
            // The speed ramps linearly from dpadSpeed to dpadMaxSpeed over dpadAccelerationTime.
            // With the defaults, after 0.5 s it is 0.35 + 0.95 × 0.5 = 0.825.
            float dpadSpeed = settings.dpadSpeed
                + (settings.dpadMaxSpeed - settings.dpadSpeed)
                * Math.min(1f, _dpadHoldTime / settings.dpadAccelerationTime);

            // stick with dead zone and response curve (screen-y down)
            float stickFactor = 0f;
            // The speed is a power of the travel past the dead zone, divided by stickLength so
            // that multiplying by the raw axes keeps the direction. With the defaults, length 0.6
            // gives (0.6 − 0.2) / 0.8 = 0.5, and 0.5² × 1.2 = 0.3 content heights per second.
            float stickLength = (float) Math.hypot(_stickX, _stickY);
            if (stickLength > settings.stickDeadZone) {
                float normalized = Math.min(1f,
                    (stickLength - settings.stickDeadZone) / (1f - settings.stickDeadZone));
                stickFactor = (float) Math.pow(normalized, settings.stickExponent)
                    / stickLength * settings.stickSpeed;
            }

            // Stick and dpad velocities add, so using both at once moves faster than either alone.
            float velocityX = _stickX * stickFactor + dpadX * dpadSpeed;
            float velocityY = _stickY * stickFactor + dpadY * dpadSpeed;

            boolean moving = velocityX != 0f || velocityY != 0f;
            if (moving && deltaTime > 0f) {
                var attachment = _attachments.get(activity);
                // The X step is divided by width over height, so both axes move in content
                // heights. On a 16:9 rectangle a speed of 1 covers 9/16 of the width per second.
                float aspect = attachment != null ? attachment.contentAspect() : 1f;
                float x = clamp01(sCursorX + velocityX * deltaTime / aspect);
                float y = clamp01(sCursorY + velocityY * deltaTime);

                // Only a real change counts as movement and refreshes the hide timer; a step
                // clamped at the edge does not.
                if (x != sCursorX || y != sCursorY) {
                    sCursorX = x;
                    sCursorY = y;
                    sNativeMoved.set(true);
                    _lastInputTime = SystemClock.uptimeMillis();
                    // While pressed, every step is injected as a MOVE, which turns cursor motion
                    // into a drag.
                    if (_nativePressed) {
                        inject(activity, MotionEvent.ACTION_MOVE, _nativeDownTime, x, y);
                    }
                    invalidateCursor();
                }
            }

            // auto-hide after inactivity - a held button keeps it visible
            if (settings.hideDelay > 0f && !_nativePressed
                && SystemClock.uptimeMillis() - _lastInputTime > settings.hideDelay * 1000f)
            {
                // Hiding returns without rescheduling; the next input shows the cursor and starts
                // the frames again.
                _nativeVisible = false;
                invalidateCursor();
                return;
            }

            // With hideDelay set, frames keep running while idle so the timeout can be checked;
            // otherwise the loop stops once nothing moves.
            if (moving || settings.hideDelay > 0f) {
                continueFrames();
            }
        }

        private float stickMagnitude() {
            // The same dead zone as doFrame, used only to decide whether a stick event wakes the
            // cursor.
            float length = (float) Math.hypot(_stickX, _stickY);
            return length > sSettings.stickDeadZone ? length : 0f;
        }

        // ---- injection ----

        private void inject(Activity activity, int action, long downTime, float x, float y) {
            // Activities without an Attachment get no injected events.
            var attachment = _attachments.get(activity);
            if (attachment == null) {
                return;
            }
            // The rectangle is refreshed for every event, so normalized coordinates follow the
            // current layout: with content top 80 and height 1000, y 0.5 lands at 580 px in the
            // window.
            attachment.updateContentRect();

            var properties = new MotionEvent.PointerProperties[1];
            properties[0] = new MotionEvent.PointerProperties();
            properties[0].id = 0;
            properties[0].toolType = MotionEvent.TOOL_TYPE_FINGER;

            var coordinates = new MotionEvent.PointerCoords[1];
            coordinates[0] = new MotionEvent.PointerCoords();
            coordinates[0].x = attachment.contentLeft + x * attachment.contentWidth;
            coordinates[0].y = attachment.contentTop + y * attachment.contentHeight;
            coordinates[0].pressure = 1f;
            coordinates[0].size = 1f;

            // One pointer with id 0, finger tool and touchscreen source, carrying the given down
            // time and the current uptime as event time.
            var event = MotionEvent.obtain(
                downTime,
                SystemClock.uptimeMillis(),
                action,
                1,
                properties,
                coordinates,
                0,
                0,
                1f,
                1f,
                0,
                0,
                InputDevice.SOURCE_TOUCHSCREEN,
                0);
            // The flag is set only for the synchronous dispatch, so CursorView skips these events
            // instead of reporting a real touch.
            _injecting = true;
            try {
                activity.dispatchTouchEvent(event);
            } finally {
                _injecting = false;
                // The event goes back to MotionEvent's pool even if the dispatch throws.
                event.recycle();
            }
        }

        boolean isInjecting() {
            return _injecting;
        }

        // ---- drawing ----

        void invalidateCursor() {
            // Only the current activity's overlay is redrawn; the others draw nothing anyway,
            // since isCursorVisibleIn is false for them.
            var activity = _current.get();
            var attachment = activity != null ? _attachments.get(activity) : null;
            if (attachment != null) {
                attachment.invalidate();
            }
        }

        boolean isCursorVisibleIn(Activity activity) {
            // An activity that is not current never draws the cursor, so an overlay left in a
            // paused activity stays empty.
            if (activity != _current.get()) {
                return false;
            }
            return isUnity(activity) ? _unityVisible : _nativeVisible;
        }

        boolean isCursorPressedIn(Activity activity) {
            return isUnity(activity) ? _unityPressed : _nativePressed;
        }

        // ---- lifecycle ----

        private void attach(Activity activity) {
            // Keeps a single overlay and callback wrapper per activity when it resumes again.
            if (_attachments.containsKey(activity)) {
                return;
            }
            _attachments.put(activity, new Attachment(this, activity));
        }

        private boolean isUnity(Activity activity) {
            // An identity comparison; it is false once the Unity activity has been collected.
            return activity != null && activity == _unityActivity.get();
        }

        /**
         * Only resume, pause and destroy need handling.
         */
        @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

        @Override
        public void onActivityResumed(Activity activity) {
            var previous = _current.get();
            _current = new WeakReference<>(activity);
            attach(activity);

            // Resuming the same activity again keeps held input; only a switch clears it.
            if (previous != activity) {
                // Held input does not carry over to another activity.
                resetNativeInput();
                sUnityKeys = 0;
                sUnityHatKeys = 0;
                if (!isUnity(activity)) {
                    // A native activity takes over the Unity cursor's visibility.
                    _nativeVisible = _unityVisible;
                    // Any press belonged to the previous activity, where onActivityPaused already
                    // cancelled it.
                    _nativePressed = false;
                }
            }

            var attachment = _attachments.get(activity);
            if (attachment != null) {
                // The overlay is raised above children added to the decor view after it.
                attachment.bringToFront();
            }
            invalidateCursor();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The pause of an activity that is no longer current changes nothing.
            if (activity != _current.get()) {
                return;
            }

            // A cursor press must not get stuck while the activity is
            // away.
            if (isUnity(activity)) {
                // The Unity press is cancelled with its gesture's down time, and the flag is
                // cleared so the overlay stops drawing it pressed.
                if (_unityPressed) {
                    _unityPressed = false;
                    inject(activity,
                        MotionEvent.ACTION_CANCEL, _unityDownTime, sCursorX, sCursorY);
                }
            } else {
                cancelNativeTouch(activity);
            }

            sUnityKeys = 0;
            sUnityHatKeys = 0;
            resetNativeInput();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Removing the entry also restores the window callback and removes the view, so the
            // bridge no longer holds this activity's pieces.
            var attachment = _attachments.remove(activity);
            if (attachment != null) {
                attachment.detach();
            }
        }
    }

    /**
     * Per-activity pieces: the overlay view, the intercepting callback, and a cached content
     * rectangle in window pixels that maps normalized cursor coordinates for both drawing and
     * injection.
     */
    private static final class Attachment {
        private final Impl _impl;
        private final WeakReference<Activity> _activity;
        private final Window _window;
        private final CursorView _view;
        private final CallbackInterceptor _callback;

        float contentLeft;
        float contentTop;
        float contentWidth;
        float contentHeight;

        Attachment(Impl impl, Activity activity) {
            _impl = impl;
            _activity = new WeakReference<>(activity);
            _window = activity.getWindow();

            _view = new CursorView(activity, this);
            var decor = (ViewGroup) _window.getDecorView();
            // The overlay goes into the decor view at full size, so it spans the whole window
            // above the content.
            decor.addView(_view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            var existing = _window.getCallback();
            // With no existing callback nothing is wrapped, and that activity's key and joystick
            // events never reach Impl.
            _callback = existing != null ? new CallbackInterceptor(impl, activity, existing) : null;
            if (_callback != null) {
                _window.setCallback(_callback.proxy);
            }
        }

        void detach() {
            if (_callback != null) {
                _callback.detached = true;
                // The original is restored only if the window still holds this proxy; if another
                // callback has replaced it since, that one stays, and the detached flag makes this
                // proxy pass every call through.
                if (_window.getCallback() == _callback.proxy) {
                    _window.setCallback(_callback.original);
                }
            }
            var parent = (ViewGroup) _view.getParent();
            if (parent != null) {
                parent.removeView(_view);
            }
        }

        void bringToFront() {
            var parent = (ViewGroup) _view.getParent();
            // Reorders only when the view is not already the last child, so a redraw does not move
            // it each time.
            if (parent != null && parent.getChildAt(parent.getChildCount() - 1) != _view) {
                _view.bringToFront();
            }
        }

        void invalidate() {
            bringToFront();
            _view.invalidate();
        }

        Activity activity() {
            return _activity.get();
        }

        float contentAspect() {
            updateContentRect();
            // Falls back to 1 when the height is 0.
            return contentHeight > 0f ? contentWidth / contentHeight : 1f;
        }

        void updateContentRect() {
            var activity = _activity.get();
            View content = activity != null ? activity.findViewById(android.R.id.content) : null;
            // The content view's rectangle is used once it is laid out; before that, the overlay's
            // full size with a zero origin is used.
            if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
                var location = _impl._location;
                content.getLocationInWindow(location);
                contentLeft = location[0];
                contentTop = location[1];
                contentWidth = content.getWidth();
                contentHeight = content.getHeight();
            } else {
                contentLeft = 0f;
                contentTop = 0f;
                contentWidth = _view.getWidth();
                contentHeight = _view.getHeight();
            }
        }
    }

    // The cursor as a transparent layer inside the activity's view
    // hierarchy. Touch events fall through untouched.
    private static final class CursorView extends View {
        private final Attachment _attachment;
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF _rect = new RectF();

        CursorView(Context context, Attachment attachment) {
            super(context);
            _attachment = attachment;

            // Makes sure onDraw is called for this plain View.
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

            // no outline shadow; drawn above the other children
            setOutlineProvider(null);
            setTranslationZ(100_000f);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only a real ACTION_DOWN counts; injected events arrive while the injecting flag is
            // set, so the bridge's own clicks do not hide the cursor.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !_attachment._impl.isInjecting()) {
                var activity = _attachment.activity();
                if (activity != null) {
                    _attachment._impl.onRealTouch(activity);
                }
            }

            // we never take the event - the game gets it untouched
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            var activity = _attachment.activity();
            if (activity == null || !_attachment._impl.isCursorVisibleIn(activity)) {
                return;
            }

            var settings = sSettings;
            _attachment.updateContentRect();

            // A pressed cursor is drawn smaller, by default at 0.75 of its size.
            float scale = _attachment._impl.isCursorPressedIn(activity) ? settings.pressedScale : 1f;
            // The size is a fraction of the content height in every orientation: with the defaults
            // and a height of 1080 px, 0.045 × 1080 = 48.6 px.
            float size = settings.cursorSize * _attachment.contentHeight * scale;
            float x = _attachment.contentLeft + sCursorX * _attachment.contentWidth;
            float y = _attachment.contentTop + sCursorY * _attachment.contentHeight;
            var image = sImage;

            // the layer covers the cursor's bounds, so the opacity applies
            // to the whole cursor at once
            if (image == null) {
                float radius = size * 0.5f;
                _rect.set(x - radius, y - radius, x + radius, y + radius);
            } else {
                // The height equals size and the width keeps the bitmap's aspect ratio; the pivot
                // fractions place the anchor on the cursor point.
                float width = size * image.bitmap.getWidth() / image.bitmap.getHeight();
                float left = x - image.pivotX * width;
                float top = y - image.pivotY * size;
                _rect.set(left, top, left + width, top + size);
            }

            // Drawing into one layer with alpha makes the outline and fill fade as one, so the
            // outline does not show through the translucent fill.
            int saveCount = canvas.saveLayerAlpha(_rect, Math.round(255 * settings.opacity));
            if (image == null) {
                float radius = size * 0.5f;
                _paint.setColor(DEFAULT_OUTLINE_COLOR);
                // The outline is a full circle; the fill circle drawn on top leaves a ring 16% of
                // the radius wide.
                canvas.drawCircle(x, y, radius, _paint);

                _paint.setColor(DEFAULT_FILL_COLOR);
                float fillRadius = radius * (1f - DEFAULT_OUTLINE_WIDTH);
                canvas.drawCircle(x, y, fillRadius, _paint);
            } else {
                // Alpha is reset to full because setColor above leaves its own alpha in the shared
                // Paint, while the layer already applies the opacity.
                _paint.setAlpha(255);
                canvas.drawBitmap(image.bitmap, null, _rect, _paint);
            }
            canvas.restoreToCount(saveCount);
        }
    }

    // Watches key and motion events on their way through the window's
    // Window.Callback; all other calls are passed through unchanged.
    private static final class CallbackInterceptor implements InvocationHandler {
        private final Impl _impl;
        private final WeakReference<Activity> _activity;
        final Window.Callback original;
        final Window.Callback proxy;

        // set on detach so a callback kept on the window stops intercepting
        volatile boolean detached;

        CallbackInterceptor(Impl impl, Activity activity, Window.Callback original) {
            _impl = impl;
            _activity = new WeakReference<>(activity);
            this.original = original;
            // A dynamic Proxy implements every Window.Callback method at once, so all calls the
            // window makes pass through invoke.
            proxy = (Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class},
                this);
        }

        @Override
        public Object invoke(Object target, Method method, Object[] args) throws Throwable {
            var activity = _activity.get();
            // Only single-argument dispatchKeyEvent and dispatchGenericMotionEvent calls are
            // checked; everything else, and every call after detach, goes straight to the
            // original.
            if (!detached && activity != null && args != null && args.length == 1) {
                if (args[0] instanceof KeyEvent && method.getName().equals("dispatchKeyEvent")) {
                    if (_impl.onKey(activity, (KeyEvent) args[0])) {
                        // Returning TRUE ends the dispatch: the original callback and the activity
                        // never see a consumed event.
                        return Boolean.TRUE;
                    }
                } else if (args[0] instanceof MotionEvent && method.getName().equals("dispatchGenericMotionEvent")) {
                    if (_impl.onGenericMotion(activity, (MotionEvent) args[0])) {
                        return Boolean.TRUE;
                    }
                }
            }

            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException exception) {
                // The original's exception is unwrapped, so callers see the same exception they
                // would get without the proxy.
                throw exception.getCause();
            }
        }
    }
}
