/*
 * The example, run by: mvn -q -B test -Dtest=CursorBridgeExample
 * It stands for Unity's activity and the game's C# scripts, which are not to be had here: under
 * Robolectric (Android's host here) GameActivity plays Unity's activity, this method makes the
 * calls the scripts would, and key and joystick events dispatched through the windows stand for a
 * gamepad. It prints one line of what came back at each step.
 */
package game.inputcontrollers;

import static game.inputcontrollers.BridgeTestSupport.joystick;
import static game.inputcontrollers.BridgeTestSupport.key;
import static game.inputcontrollers.BridgeTestSupport.overlay;
import static game.inputcontrollers.BridgeTestSupport.pixel;
import static game.inputcontrollers.BridgeTestSupport.png;
import static game.inputcontrollers.BridgeTestSupport.step;

import android.view.KeyEvent;

import game.inputcontrollers.BridgeTestSupport.DialogActivity;
import game.inputcontrollers.BridgeTestSupport.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CursorBridgeExample {
    @Test
    public void run() {
        // Frames advance only through step(), so each printed line follows a known number of 16 ms
        // frames.
        ShadowChoreographer.setPaused(true);
        var unityController = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity unity = unityController.get();
        // Kept so the last line can show that shutdown put back Unity's own callback.
        var callback = unity.getWindow().getCallback();

        // init runs first here, then configure sets a 0.05-height cursor; three frames let the
        // overlay attach before it is checked.
        InputControllerCursorBridge.init(unity);
        InputControllerCursorBridge.configure(
            0.05f, 0.75f, 0.8f, 1.2f, 0.2f, 2f, 0.35f, 1.3f, 1f, 0f, 0.1f, true);
        step(3);
        print("init + configure", "overlay added " + (overlay(unity) != null)
            + ", window callback wrapped " + (unity.getWindow().getCallback() != callback));

        byte[] png = png();
        // Anchor (0, 0) places the image's top-left corner on the cursor point.
        InputControllerCursorBridge.setCursorImage(png, 0f, 0f);
        step(1);
        print("setCursorImage", png.length + " bytes of a red 10x20 PNG, anchor at its top left");

        // as the game's scripts do each frame
        InputControllerCursorBridge.setCursor(0.25f, 0.75f, true, false);
        step(1);
        print("setCursor(0.25, 0.75, visible)", "getCursorX/Y = " + position()
            + ", the overlay's color just right of and below it #" + Integer.toHexString(pixel(unity, 2f, 2f)));
        InputControllerCursorBridge.clearCursorImage();
        step(1);
        print("clearCursorImage", "the circle's color at the cursor #" + Integer.toHexString(pixel(unity, 0f, 0f)));

        // Phases 0, 1 and 2 become DOWN, MOVE and UP on the next frame; touchList prints them in
        // content pixels.
        InputControllerCursorBridge.sendTouch(0, 0.5f, 0.5f);
        InputControllerCursorBridge.sendTouch(1, 0.6f, 0.5f);
        InputControllerCursorBridge.sendTouch(2, 0.6f, 0.5f);
        step(1);
        print("sendTouch began, moved, ended", "Unity's view received " + unity.touchList());

        key(unity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(unity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        joystick(unity, 0f, 0f, 0f, -1f);
        // Hat Y of -1 is up. By the flags the tests check, poll prints 1 | 16 | 4 = 21, and Unity
        // still receives the keys and the joystick event.
        print("left, A and hat up held in Unity", "poll() = " + InputControllerCursorBridge.poll()
            + ", keys the game still got " + unity.keys + ", joystick events " + unity.motions);
        // Everything is released before Unity pauses, so nothing stays held.
        key(unity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        key(unity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        joystick(unity, 0f, 0f, 0f, 0f);

        // the game opens a dialog
        unityController.pause();
        var dialog = Robolectric.buildActivity(DialogActivity.class).setup().get();
        step(3);
        print("second activity", "overlay added " + (overlay(dialog) != null));

        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Thirty frames keep the arrow speed ramping from 0.35 toward 1.3 heights a second, a ramp
        // that the ninth argument stretches over 1 s.
        step(30);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        step(1);
        print("right arrow held 30 frames", "cursor at " + position());

        // Negative stick Y moves the cursor up. Length 0.9 gives ((0.9 − 0.2) / 0.8)² × 1.2 ≈ 0.92
        // heights a second.
        joystick(dialog, 0f, -0.9f, 0f, 0f);
        step(20);
        joystick(dialog, 0f, 0f, 0f, 0f);
        step(1);
        print("stick up held 20 frames", "cursor at " + position());

        // The cursor is already shown, so A clicks. Ten frames after release pass the 0.1 s delay,
        // so the dialog records DOWN then UP and no keys.
        key(dialog, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        step(2);
        key(dialog, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        step(10);
        print("A pressed and released", "cursor at " + position() + ", poll() = "
            + InputControllerCursorBridge.poll() + ", the dialog's view received " + dialog.touchList()
            + ", keys it got " + dialog.keys);

        // shutdown removes both overlays and restores Unity's callback, as the printed line
        // reports.
        InputControllerCursorBridge.shutdown();
        step(1);
        print("shutdown", "overlays left " + (overlay(unity) != null || overlay(dialog) != null)
            + ", Unity's callback restored " + (unity.getWindow().getCallback() == callback));
    }

    /**
     * Normalised coordinates, to three decimals.
     */
    private static String position() {
        return String.format("(%.3f, %.3f)",
            InputControllerCursorBridge.getCursorX(), InputControllerCursorBridge.getCursorY());
    }

    /**
     * One line per step, in the order the calls ran.
     */
    private static void print(String step, String result) {
        System.out.println(step + ": " + result);
    }
}
