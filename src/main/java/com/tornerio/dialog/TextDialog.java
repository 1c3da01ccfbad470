/*
 * Shows a line of text with a confirm button that dismisses the dialog.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tortador.mr100.R;

/**
 * 显示一段文字的对话框
 */
public class TextDialog extends DialogFragment {

	private TextView textView, confirmView;
	private String text;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.text, container, false);
		initViews();
		// Text given to setText before the view is built is applied here; a null text leaves the
		// view empty.
		textView.setText(text);
		return rootView;
	}
	
	public void setText(String text){
		this.text = text;
	}

	private void initViews() {
		textView = (TextView) rootView.findViewById(R.id.tv_text_app);
		confirmView = (TextView) rootView.findViewById(R.id.tv_confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	/**
	 * Works only after onCreateView, because textView is null before it and an earlier call throws
	 * NullPointerException; showConfirm has the same requirement.
	 */
	public void setDisplayedText(String message) {
		textView.setText(message);
	}

	public void showConfirm(){
		confirmView.setVisibility(View.VISIBLE);
	}
}
