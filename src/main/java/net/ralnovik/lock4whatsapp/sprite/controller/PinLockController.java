/*
 * Wires every child of the keypad to this controller. Each tap appends the button's text and shows
 * one dot per character. At four characters the entry is checked with Utils.isPinMatch and cleared
 * either way, and unlock is called on a match.
 */
package net.ralnovik.lock4whatsapp.sprite.controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.utils.Utils;

/**
 * Takes a 4-digit PIN from the keypad and unlocks the overlay when it matches the stored one.
 */
public class PinLockController extends BaseLockController {

    private static final int PIN_LENGTH = 4;
    private static final String PIN_DOTS = "\u25CF\u25CF\u25CF\u25CF";

    protected TextView mPinText;
    protected StringBuilder mPin = new StringBuilder();

    @Override
    public void setView(View view) {
        super.setView(view);
        mPinText = view.findViewById(R.id.text_pin);
        ViewGroup keypad = view.findViewById(R.id.keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            // Every keypad child must be a Button, because onClick casts the clicked view to one.
            keypad.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        mPin.append(((Button) v).getText());
        // Example: after the second tap the text shows the first two of the four dots.
        mPinText.setText(PIN_DOTS.substring(0, mPin.length()));
        if (mPin.length() == PIN_LENGTH) {
            String pin = mPin.toString();
            clearPin();
            if (Utils.isPinMatch(mContext, pin)) {
                unlock();
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        clearPin();
    }

    private void clearPin() {
        mPin.setLength(0);
        mPinText.setText("");
    }

    protected void unlock() {
        SpriteManager.getInstance(mContext).pauseLockSprite();
    }
}
