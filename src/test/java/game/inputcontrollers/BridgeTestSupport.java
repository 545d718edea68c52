/*
 * Shared by the tests and the example, which run under Robolectric as Android's host. GameActivity
 * stands for Unity's activity and DialogActivity for any other activity the game opens; events
 * are dispatched through their windows' decor views, as Android's input system passes on those of
 * a gamepad, and Choreographer frames are stepped one at a time.
 */
package game.inputcontrollers;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

abstract class BridgeTestSupport {
    /**
     * Its content is a plain view that records the touches it receives; the activity records the
     * key and joystick events that get through to it.
     */
    public static class GameActivity extends Activity {
        final List<MotionEvent> touches = new ArrayList<>();
        final List<Integer> keys = new ArrayList<>();
        int motions;
        View content;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new View(this) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    touches.add(MotionEvent.obtain(event));
                    return true;
                }
            };
            setContentView(content);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event.getKeyCode());
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            motions++;
            return super.dispatchGenericMotionEvent(event);
        }

        String touchList() {
            var text = new StringBuilder();
            for (var touch : touches) {
                text.append(String.format(" %s(%.0f,%.0f)",
                    MotionEvent.actionToString(touch.getActionMasked()), touch.getX(), touch.getY()));
            }
            return text.toString().trim();
        }
    }

    public static class DialogActivity extends GameActivity {}

    ActivityController<GameActivity> unityController;
    GameActivity unity;

    @Before
    public void startBridge() {
        ShadowChoreographer.setPaused(true);
        unityController = Robolectric.buildActivity(GameActivity.class).setup();
        unity = unityController.get();
        // the bridge's state is static: set all that a test relies on
        configureDefaults(0f, true);
        InputControllerCursorBridge.clearCursorImage();
        InputControllerCursorBridge.init(unity);
        InputControllerCursorBridge.setCursor(0.5f, 0.5f, false, false);
        step(3);
        InputControllerCursorBridge.poll();
    }

    @After
    public void stopBridge() {
        InputControllerCursorBridge.shutdown();
        step(3);
    }

    /** The tests' settings: the bridge's defaults but a cursor of 0.2 heights at full opacity. */
    static void configureDefaults(float hideDelay, boolean firstPressOnlyShowsCursor) {
        InputControllerCursorBridge.configure(
            0.2f, 0.5f, 1f, 1.2f, 0.2f, 2f, 0.35f, 1.3f, 1f, hideDelay, 0.1f, firstPressOnlyShowsCursor);
    }

    /** Runs the main looper for that many 16 ms steps, each at most one Choreographer frame. */
    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Pauses the Unity activity and brings up another one, as the game opening a dialog. */
    DialogActivity openDialog() {
        unityController.pause();
        var dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        step(3);
        return dialog;
    }

    static boolean key(Activity activity, int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        var event = new KeyEvent(now, now, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
        return activity.getWindow().getDecorView().dispatchKeyEvent(event);
    }

    static void press(Activity activity, int keyCode) {
        key(activity, KeyEvent.ACTION_DOWN, keyCode);
        key(activity, KeyEvent.ACTION_UP, keyCode);
    }

    /** A gamepad's joystick event with the left stick and the hat at the given values. */
    static boolean joystick(Activity activity, float x, float y, float hatX, float hatY) {
        var properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        var coordinates = new MotionEvent.PointerCoords();
        coordinates.setAxisValue(MotionEvent.AXIS_X, x);
        coordinates.setAxisValue(MotionEvent.AXIS_Y, y);
        coordinates.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coordinates.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        long now = SystemClock.uptimeMillis();
        var event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[]{properties},
            new MotionEvent.PointerCoords[]{coordinates},
            0, 0, 1f, 1f, 1, 0, InputDevice.SOURCE_JOYSTICK, 0);
        return activity.getWindow().getDecorView().dispatchGenericMotionEvent(event);
    }

    /** A real finger touch, as the touchscreen delivers it to the window, at content pixels. */
    static void touch(GameActivity activity, int action, float x, float y) {
        int[] location = new int[2];
        activity.content.getLocationInWindow(location);
        long now = SystemClock.uptimeMillis();
        var event = MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    /** The bridge's overlay in that activity's decor view, or null. */
    static View overlay(Activity activity) {
        var decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).getClass().getSimpleName().equals("CursorView")) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The overlay drawn alone, then read at content pixels from the normalized cursor point: its
     * ARGB color, 0 where nothing is drawn.
     */
    static int pixel(GameActivity activity, float dx, float dy) {
        var view = overlay(activity);
        var bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] location = new int[2];
        activity.content.getLocationInWindow(location);
        float x = location[0] + InputControllerCursorBridge.getCursorX() * activity.content.getWidth() + dx;
        float y = location[1] + InputControllerCursorBridge.getCursorY() * activity.content.getHeight() + dy;
        return bitmap.getPixel(Math.round(x), Math.round(y));
    }

    /** A solid red image, 10 by 20 pixels, encoded as PNG. */
    static byte[] png() {
        var image = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        var png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The actions of the recorded touches are these, in this order. */
    static void assertActions(List<MotionEvent> touches, int... actions) {
        var seen = new int[touches.size()];
        for (int i = 0; i < seen.length; i++) {
            seen[i] = touches.get(i).getActionMasked();
        }
        assertArrayEquals(actions, seen);
    }

    /** The drawn cursor's radius in pixels with the size that startBridge sets. */
    static float radius(GameActivity activity) {
        return 0.2f * activity.content.getHeight() / 2f;
    }
}
