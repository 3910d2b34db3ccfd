/*
 * Frame that inflates a layout holding a KeyboardView and loads its keys from the qwerty XML
 * resource. It turns key events into three listener callbacks: the cancel key calls onFinish, the
 * delete key calls onDeleteKey, and any other key code is sent to onTextKey as one character.
 * showKeyboard and hideKeyboard switch the frame's visibility. The listener is optional and set
 * later, and every callback checks it for null, so key presses made before one is set are dropped.
 */
package com.aldezo.selfpay.custom;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.aldezo.selfpay.R;

public class CustomKeyboardView extends FrameLayout implements KeyboardView.OnKeyboardActionListener {

    private KeyboardView mKeyboardView;
    private KeyboardListener mKeyboardListener;

    public interface KeyboardListener {
        void onFinish();
        void onTextKey(String text);
        void onDeleteKey();
    }

    public CustomKeyboardView(Context context) {
        super(context);
        initViews(null);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }

    public CustomKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }

    /**
     * The constructors pass attrs in, but this method does not read it.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true adds the layout's views as children of this frame and
        // returns the frame itself, so the lookup below searches inside it.
        View root = inflater.inflate(R.layout.view_keyboardview, this, true);

        mKeyboardView = root.findViewById(R.id.keyboard_view);

        Keyboard keyboard = new Keyboard(getContext(), R.xml.qwerty);
        mKeyboardView.setKeyboard(keyboard);
        mKeyboardView.setEnabled(true);
        // With the preview off, a pressed key does not pop up an enlarged key bubble.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(this);
    }

    public void showKeyboard() {
        // Changes visibility only when hidden, whether GONE or INVISIBLE, so calling it while
        // visible does nothing.
        if (getVisibility() == GONE || getVisibility() == INVISIBLE) {
            setVisibility(VISIBLE);
        }
    }

    public void hideKeyboard() {
        // GONE, not INVISIBLE, so the hidden keyboard takes up no layout space; a frame already
        // INVISIBLE is left that way.
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            if (mKeyboardListener != null) {
                mKeyboardListener.onFinish();
            }
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            if (mKeyboardListener != null) {
                mKeyboardListener.onDeleteKey();
            }
        } else {
            // The key code is cast straight to a char, so a key with code 49 sends "1" and code 65
            // sends "A".
            String key = Character.toString((char) primaryCode);
            if (mKeyboardListener != null) {
                mKeyboardListener.onTextKey(key);
            }
        }
    }

    /**
     * The remaining callbacks do nothing, so keys that emit text through onText, and all swipes,
     * produce no listener call.
     */
    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeUp() {

    }

    @Override
    public void swipeDown() {

    }

    /**
     * Passing null turns off all callbacks.
     */
    public void setKeyboardListener(KeyboardListener keyboardListener) {
        mKeyboardListener = keyboardListener;
    }
}
