package com.util;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellerix.xiteng.R;

import java.util.ArrayList;

/**
 * The six-digit pay password keypad: the keys of R.xml.keyboard_num on a KeyboardView fill the
 * boxes (the TextViews inside the given layout, six of them) with dots. The sixth digit hands the
 * six digits to the listener; the caller decides what they mean and clears the keypad.
 */
public class KeyboardUtil {

	public static final int PWD_LENGTH = 6;

	private KeyboardView keyboardView;
	private ArrayList<TextView> boxes = new ArrayList<TextView>();
	private InputFinishListener listener;
	private String str_input = "";

	public interface InputFinishListener {
		void inputFinish(String str);
	}

	public KeyboardUtil(Activity activity, KeyboardView keyboardView, LinearLayout layout_boxes,
			InputFinishListener listener) {
		this.keyboardView = keyboardView;
		this.listener = listener;
		for (int i = 0; i < layout_boxes.getChildCount(); i++) {
			if (layout_boxes.getChildAt(i) instanceof TextView)
				boxes.add((TextView) layout_boxes.getChildAt(i));
		}
		keyboardView.setKeyboard(new Keyboard(activity, R.xml.keyboard_num));
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(actionListener);
	}

	public void showKeyboard() {
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
	}

	/**
	 * Empties the entry and the boxes.
	 */
	public void clear() {
		str_input = "";
		updateBoxes();
	}

	private void updateBoxes() {
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).setText(i < str_input.length() ? "●" : "");
		}
	}

	private KeyboardView.OnKeyboardActionListener actionListener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (str_input.length() > 0) {
					str_input = str_input.substring(0, str_input.length() - 1);
					updateBoxes();
				}
			} else if (primaryCode >= '0' && primaryCode <= '9' && str_input.length() < PWD_LENGTH) {
				str_input += (char) primaryCode;
				updateBoxes();
				if (str_input.length() == PWD_LENGTH) {
					listener.inputFinish(str_input);
				}
			}
		}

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
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};
}
