package game.inputcontrollers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the bridge's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeRulesTest extends BridgeTestSupport {
    @Test
    public void thePressThatRevealsTheCursorClicksOnlyWhenNotSetToJustShowIt() {
        // The cursor starts hidden, so with firstPressOnlyShowsCursor true this A press only draws
        // it and injects no touch.
        var dialog = openDialog();
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        step(1);
        assertNotEquals(0, pixel(dialog, 0f, 0f));
        assertTrue(dialog.touches.isEmpty());
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // Now visible, a second press clicks immediately, with no frame needed.
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertActions(dialog.touches, MotionEvent.ACTION_DOWN);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // Ten frames let the released press send its UP before the settings change.
        step(10);

        // With the flag false, a real touch still hides the cursor. Its own records are cleared so
        // the next check sees only the injected DOWN.
        configureDefaults(0f, false);
        touch(dialog, MotionEvent.ACTION_DOWN, 1f, 1f);
        touch(dialog, MotionEvent.ACTION_UP, 1f, 1f);
        step(1);
        assertEquals(0, pixel(dialog, 0f, 0f));
        dialog.touches.clear();
        // The cursor is hidden, yet A clicks straight away under the false setting.
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertActions(dialog.touches, MotionEvent.ACTION_DOWN);
    }

    @Test
    public void aPressInsideTheReleaseDelayContinuesTheSameTouch() {
        var dialog = openDialog();
        // The up arrow press only reveals the cursor, so the following A press clicks.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // Two frames, 32 ms, stay inside the 0.1 s release delay, so the next press continues the
        // same touch: no UP and no second DOWN.
        step(2);
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        step(10);
        assertActions(dialog.touches, MotionEvent.ACTION_DOWN);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        // 160 ms after the final release, the single UP arrives.
        step(10);
        assertActions(dialog.touches, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    @Test
    public void aRealTouchHidesTheCursorAndCancelsTheInjectedPress() {
        var dialog = openDialog();
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // The real touch cancels the injected press before its own DOWN reaches the view, and it
        // hides the cursor.
        touch(dialog, MotionEvent.ACTION_DOWN, 1f, 1f);
        step(1);
        assertActions(dialog.touches,
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN);
        assertEquals(0, pixel(dialog, 0f, 0f));
        // Bit 32 reports the real touch.
        assertEquals(32, InputControllerCursorBridge.poll() & 32);
        // Releasing A after the cancel injects nothing, so 3 records remain.
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        step(10);
        assertEquals(3, dialog.touches.size());
    }

    @Test
    public void hideDelayHidesAnIdleCursorAndZeroNeverDoes() {
        // Hide delay 0.1 s: after 4 frames, 64 ms, the cursor still shows; after 8 frames, 128 ms,
        // it is hidden.
        configureDefaults(0.1f, true);
        var dialog = openDialog();
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        step(4);
        assertNotEquals(0, pixel(dialog, 0f, 0f));
        step(4);
        assertEquals(0, pixel(dialog, 0f, 0f));

        // A zero delay keeps the cursor shown through 60 frames, about 0.96 s.
        configureDefaults(0f, true);
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        step(60);
        assertNotEquals(0, pixel(dialog, 0f, 0f));
    }

    @Test
    public void theStickMovesOnlyOutsideTheDeadZoneAlongTheResponseCurve() {
        InputControllerCursorBridge.configure(
            0.2f, 0.5f, 1f, 2.4f, 0.2f, 2f, 0.35f, 1.3f, 1f, 0f, 0.1f, true);
        var dialog = openDialog();
        // Stick length √(0.1² + 0.1²) ≈ 0.141 is below the 0.2 dead zone. The event is consumed,
        // but nothing is shown or moved.
        assertTrue(joystick(dialog, 0.1f, 0.1f, 0f, 0f));
        step(10);
        assertEquals(0, pixel(dialog, 0f, 0f));
        // the arrow key shows the cursor and runs the frames, the stick still adds nothing
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        step(10);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        step(2);
        // Y is still exactly 0.5: the arrow moved only X, and the stick's 0.1 Y stayed inside the
        // dead zone.
        assertEquals(0.5f, InputControllerCursorBridge.getCursorY(), 0f);

        // length 0.6: ((0.6 - 0.2) / 0.8)² × 2.4 = 0.6 heights a second, for ten 16 ms frames
        joystick(dialog, 0f, 0.6f, 0f, 0f);
        step(11);
        // Positive stick Y moves the cursor down the screen, 0.096 heights here.
        assertEquals(0.5f + 0.6f * 0.16f, InputControllerCursorBridge.getCursorY(), 1e-4f);
    }

    @Test
    public void diagonalsMoveAtUnitSpeedAndXStepsAreInHeights() {
        InputControllerCursorBridge.configure(
            0.2f, 0.5f, 1f, 1.2f, 0.2f, 2f, 0.5f, 0.5f, 1f, 0f, 0.1f, true);
        var dialog = openDialog();
        // A diagonal hat gets a unit-length direction. The seventh and eighth arguments are equal
        // at 0.5, so there is no ramp: 0.5 × 0.16 = 0.08 heights, or about 0.0566 on each axis.
        joystick(dialog, 0f, 0f, 1f, 1f);
        step(11);
        float step = 0.5f * 0.16f / (float) Math.sqrt(2);
        float aspect = dialog.content.getWidth() / (float) dialog.content.getHeight();
        assertEquals(0.5f + step, InputControllerCursorBridge.getCursorY(), 1e-4f);
        // X is normalised to the width, so a step measured in heights is divided by width/height.
        // An aspect of 2 would halve it to about 0.028.
        assertEquals(0.5f + step / aspect, InputControllerCursorBridge.getCursorX(), 1e-4f);
    }

    @Test
    public void centeringTheHatKeepsAHeldArrowKey() {
        key(unity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        joystick(unity, 0f, 0f, 1f, -1f);
        // Left arrow 1, hat X of 1 gives 2, hat Y of -1 gives 4, so the total is 7.
        assertEquals(1 | 2 | 4, InputControllerCursorBridge.poll());
        joystick(unity, 0f, 0f, 0f, 0f);
        // Centring the hat clears 2 and 4, but the arrow key is still held, so 1 remains.
        assertEquals(1, InputControllerCursorBridge.poll());
    }

    @Test
    public void pausingAnActivityCancelsItsPressAndClearsHeldInput() {
        InputControllerCursorBridge.setCursor(0.5f, 0.5f, true, false);
        InputControllerCursorBridge.sendTouch(0, 0.5f, 0.5f);
        InputControllerCursorBridge.setCursor(0.5f, 0.5f, true, true);
        step(1);
        key(unity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        // Pausing Unity cancels the injected press and clears the held left arrow, so poll returns
        // 0.
        unityController.pause();
        assertActions(unity.touches, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        assertEquals(0, InputControllerCursorBridge.poll());

        // The controller is kept so this dialog can be paused and resumed.
        var dialog = Robolectric.buildActivity(DialogActivity.class).setup();
        step(3);
        key(dialog.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        key(dialog.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        step(3);
        // Pausing with A and right held ends the injected touch with CANCEL.
        dialog.pause();
        var touches = dialog.get().touches;
        assertEquals(MotionEvent.ACTION_CANCEL, touches.get(touches.size() - 1).getActionMasked());
        int count = touches.size();
        float x = InputControllerCursorBridge.getCursorX();
        // After resume, neither held key survives: ten frames leave X unchanged and the later A
        // release adds no touch.
        dialog.resume();
        step(10);
        key(dialog.get(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        step(10);
        assertEquals(x, InputControllerCursorBridge.getCursorX(), 0f);
        assertEquals(count, touches.size());
    }

    @Test
    public void unreadableImageBytesFallBackToTheCircle() {
        InputControllerCursorBridge.setCursor(0.5f, 0.5f, true, false);
        // Anchor (1, 1) puts the image's bottom-right corner on the cursor, so the point right of
        // the cursor is empty.
        InputControllerCursorBridge.setCursorImage(png(), 1f, 1f);
        step(1);
        assertEquals(0, pixel(unity, 0.8f * radius(unity), 0f));
        // Bytes that do not decode as an image bring back the circle.
        InputControllerCursorBridge.setCursorImage(new byte[] {1, 2, 3}, 1f, 1f);
        step(1);
        assertNotEquals(0, pixel(unity, 0.8f * radius(unity), 0f));
    }
}
