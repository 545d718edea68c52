package game.inputcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** One test for each job the bridge does for the game. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeJobsTest extends BridgeTestSupport {
    @Test
    public void initAttachesEachResumedActivityAndShutdownRestoresThem() {
        // startBridge already ran init while Unity was resumed, so Unity's window callback is a
        // wrapper and its decor view holds the overlay; the dialog, resumed later, gets the same.
        assertNotSame(unity, unity.getWindow().getCallback());
        assertNotNull(overlay(unity));
        var dialog = openDialog();
        assertNotSame(dialog, dialog.getWindow().getCallback());
        assertNotNull(overlay(dialog));

        // After shutdown, setCursor changes nothing: X stays at the 0.5 that startBridge set
        // rather than 0.25. Both windows get their own activity back as callback and lose the
        // overlay.
        InputControllerCursorBridge.shutdown();
        InputControllerCursorBridge.setCursor(0.25f, 0.25f, true, false);
        step(1);
        assertSame(unity, unity.getWindow().getCallback());
        assertSame(dialog, dialog.getWindow().getCallback());
        assertNull(overlay(unity));
        assertNull(overlay(dialog));
        assertEquals(0.5f, InputControllerCursorBridge.getCursorX(), 0f);

        // init works again after shutdown, even with Unity paused behind the dialog; the overlay
        // returns one frame later.
        InputControllerCursorBridge.init(unity);
        step(1);
        assertNotNull(overlay(unity));
    }

    @Test
    public void setCursorPlacesShowsAndPressesUnitysCursor() {
        // With the 0.2-height size from configureDefaults, the radius is a tenth of the content
        // height; pixel offsets below are measured from the cursor point.
        float radius = radius(unity);
        InputControllerCursorBridge.setCursor(0.25f, 0.75f, true, false);
        step(1);
        assertEquals(0.25f, InputControllerCursorBridge.getCursorX(), 0f);
        assertEquals(0.75f, InputControllerCursorBridge.getCursorY(), 0f);
        assertNotEquals(0, pixel(unity, 0f, 0f));
        assertNotEquals(0, pixel(unity, 0.8f * radius, 0f));

        // Pressed, the centre is still drawn but the point at 0.8 radius is empty, so the pressed
        // look is drawn smaller than the full radius.
        InputControllerCursorBridge.setCursor(0.25f, 0.75f, true, true);
        step(1);
        assertNotEquals(0, pixel(unity, 0f, 0f));
        assertEquals(0, pixel(unity, 0.8f * radius, 0f));

        InputControllerCursorBridge.setCursor(0.25f, 0.75f, false, false);
        step(1);
        assertEquals(0, pixel(unity, 0f, 0f));
    }

    @Test
    public void configureSetsTheLookAndTheSpeeds() {
        // Size 0.1 heights. The alpha check below expects half of 246, matching the 0.5 passed
        // third. The ramp runs from the seventh argument to the eighth over the ninth, 0.16 s. The
        // hide delay is zero.
        InputControllerCursorBridge.configure(
            0.1f, 0.75f, 0.5f, 1.2f, 0.2f, 2f, 0.1f, 1.1f, 0.16f, 0f, 0.1f, true);
        InputControllerCursorBridge.setCursor(0.5f, 0.5f, true, false);
        step(1);
        // For example, a content height of 800 pixels would give a 40-pixel radius.
        float radius = 0.1f * unity.content.getHeight() / 2f;
        // the fill over the outline covers 246 of 255 at full opacity
        assertEquals(246 / 2, Color.alpha(pixel(unity, 0f, 0f)), 2);
        // 0.6 radius lies inside the disc and 1.2 radius past its edge, so the drawn size follows
        // the first argument.
        assertNotEquals(0, pixel(unity, 0.6f * radius, 0f));
        assertEquals(0, pixel(unity, 1.2f * radius, 0f));

        var dialog = openDialog();
        // Unity is paused now, so the arrow key goes to the dialog, which shows the cursor and
        // moves it down.
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        step(11);
        // the first frame only sets the time base; over the next ten 16 ms frames the speed ramps
        // from 0.1 to 1.1 heights a second: 0.016 × (0.2 + 0.3 + ... + 1.1)
        assertEquals(0.5f + 0.016f * 6.5f, InputControllerCursorBridge.getCursorY(), 1e-4f);
    }

    @Test
    public void setCursorImageDrawsTheImageAtItsAnchorUntilCleared() {
        InputControllerCursorBridge.setCursorImage(png(), 0f, 0f);
        InputControllerCursorBridge.setCursor(0.5f, 0.5f, true, false);
        step(1);
        // height = the cursor size, width by the image's aspect, top left on the cursor point
        float size = 2f * radius(unity);
        // The 10x20 image scales to height size and width size/2. So (0.4, 0.9)·size falls on it,
        // 0.6·size right is past its right edge, and 3 pixels up-left is outside it.
        assertEquals(Color.RED, pixel(unity, 0.4f * size, 0.9f * size));
        assertEquals(0, pixel(unity, 0.6f * size, 0.5f * size));
        assertEquals(0, pixel(unity, -3f, -3f));

        // Clearing brings back the circle, which covers 3 pixels up-left of the centre, while the
        // image's former area is empty again.
        InputControllerCursorBridge.clearCursorImage();
        step(1);
        assertNotEquals(0, pixel(unity, -3f, -3f));
        assertEquals(0, pixel(unity, 0.4f * size, 0.9f * size));
    }

    @Test
    public void sendTouchInjectsFingerTouchesIntoUnityWhileItIsInFront() {
        // Phases 0, 1 and 2 give DOWN, MOVE and UP, and the unrecognised phase 9 gives CANCEL.
        // Nothing is delivered until the next frame runs.
        InputControllerCursorBridge.sendTouch(0, 0.5f, 0.5f);
        InputControllerCursorBridge.sendTouch(1, 0.25f, 0.75f);
        InputControllerCursorBridge.sendTouch(9, 0.25f, 0.75f);
        InputControllerCursorBridge.sendTouch(0, 0.5f, 0.5f);
        InputControllerCursorBridge.sendTouch(2, 0.5f, 0.5f);
        step(1);
        assertActions(unity.touches, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        // Normalised points scale to the content view's pixels, within half a pixel.
        float width = unity.content.getWidth();
        float height = unity.content.getHeight();
        assertEquals(0.5f * width, unity.touches.get(0).getX(), 0.5f);
        assertEquals(0.5f * height, unity.touches.get(0).getY(), 0.5f);
        assertEquals(0.25f * width, unity.touches.get(1).getX(), 0.5f);
        assertEquals(0.75f * height, unity.touches.get(1).getY(), 0.5f);
        assertEquals(MotionEvent.TOOL_TYPE_FINGER, unity.touches.get(0).getToolType(0));

        // With Unity paused behind the dialog, the injected touch is dropped and the count stays
        // at 5.
        openDialog();
        InputControllerCursorBridge.sendTouch(0, 0.5f, 0.5f);
        step(1);
        assertEquals(5, unity.touches.size());
    }

    @Test
    public void pollReportsHeldKeysAndHatInUnityAndOneShotFlags() {
        key(unity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(unity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        joystick(unity, 0f, 0f, 0f, 1f);
        // Left arrow is 1, A is 16 and positive hat Y is 8. Held bits come back on every poll
        // until released, so reading them does not clear them.
        assertEquals(1 | 16 | 8, InputControllerCursorBridge.poll());
        assertEquals(1 | 16 | 8, InputControllerCursorBridge.poll());
        // Unity's activity still got both keys and the joystick event, so in Unity the bridge
        // watches gamepad input without taking it.
        assertEquals(List.of(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BUTTON_A), unity.keys);
        assertEquals(1, unity.motions);
        key(unity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        key(unity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        joystick(unity, 0f, 0f, 0f, 0f);
        assertEquals(0, InputControllerCursorBridge.poll());

        touch(unity, MotionEvent.ACTION_DOWN, 10f, 10f);
        // A real touch in Unity raises 32 once; the next poll is 0.
        assertEquals(32, InputControllerCursorBridge.poll());
        assertEquals(0, InputControllerCursorBridge.poll());

        var dialog = openDialog();
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        step(3);
        // A key in the other activity raises 64, and like 32 it is reported by one poll only.
        assertEquals(64, InputControllerCursorBridge.poll());
        assertEquals(0, InputControllerCursorBridge.poll());
    }

    @Test
    public void otherActivitiesGetTheCursorMovedAndClickedFromTheGamepad() {
        var dialog = openDialog();
        // true means the bridge consumed the key. Eleven frames move the cursor right, leave Y
        // alone, and draw it in the dialog.
        assertTrue(key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        step(11);
        assertTrue(key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        float x = InputControllerCursorBridge.getCursorX();
        assertTrue(x > 0.5f);
        assertEquals(0.5f, InputControllerCursorBridge.getCursorY(), 0f);
        assertNotEquals(0, pixel(dialog, 0f, 0f));

        // The arrow key already showed the cursor, so A clicks at once: DOWN at the cursor point
        // scaled to the dialog's content pixels.
        assertTrue(key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertActions(dialog.touches, MotionEvent.ACTION_DOWN);
        assertEquals(x * dialog.content.getWidth(), dialog.touches.get(0).getX(), 0.5f);
        assertEquals(0.5f * dialog.content.getHeight(), dialog.touches.get(0).getY(), 0.5f);
        // Moving the stick while A is held drags the injected touch, so MOVE events follow.
        assertTrue(joystick(dialog, 0f, 1f, 0f, 0f));
        step(3);
        joystick(dialog, 0f, 0f, 0f, 0f);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // Right after A is released, the last event is still MOVE because the UP waits for the 0.1
        // s release delay. Seven frames, 112 ms, pass it.
        assertEquals(MotionEvent.ACTION_MOVE, dialog.touches.get(dialog.touches.size() - 1).getActionMasked());
        step(7);
        assertEquals(MotionEvent.ACTION_UP, dialog.touches.get(dialog.touches.size() - 1).getActionMasked());
        // The dialog saw no keys and no joystick events, because the bridge consumed every gamepad
        // event there.
        assertTrue(dialog.keys.isEmpty());
        assertEquals(0, dialog.motions);
    }
}
