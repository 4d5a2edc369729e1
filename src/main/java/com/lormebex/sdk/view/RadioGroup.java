/*
 * Keeps a single RadioButton checked among buttons placed at any depth inside this layout. After
 * inflation it attaches one shared listener to each RadioButton it finds. When a button becomes
 * checked, the group unchecks the previously checked id, records the new id and tells the outside
 * listener.
 */
package com.lormebex.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose buttons may sit in nested rows: checking one unchecks the others.
 */
public class RadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {

		void onCheckedChanged(RadioGroup group, int checkedId);
	}

	/**
	 * -1 means that no button has been checked yet.
	 */
	private int checkedId = -1;
	private OnCheckedChangeListener listener;

	private final CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (isChecked) {
				// Unchecking also fires this listener. Only checked events move the selection, so
				// unchecking the old button causes no loop.
				setChecked(button.getId());
			}
		}
	};

	public RadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Buttons are found only once, after inflation, so buttons added later get no listener.
		watchButtons(this);
	}

	private void watchButtons(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				((RadioButton) child).setOnCheckedChangeListener(buttonListener);
			} else if (child instanceof ViewGroup) {
				watchButtons((ViewGroup) child);
			}
		}
	}

	public void check(int id) {
		// findViewById searches the whole subtree, so nested buttons are found. Checking one goes
		// through the shared listener and setChecked.
		View button = findViewById(id);
		if (button instanceof RadioButton) {
			((RadioButton) button).setChecked(true);
		}
	}

	private void setChecked(int id) {
		// Checking the same id again skips the uncheck step but still notifies the outside
		// listener.
		if (checkedId != -1 && checkedId != id) {
			View old = findViewById(checkedId);
			if (old instanceof RadioButton) {
				((RadioButton) old).setChecked(false);
			}
		}
		checkedId = id;
		if (listener != null) {
			listener.onCheckedChanged(this, id);
		}
	}

	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}
}
