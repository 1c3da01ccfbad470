/*
 * Asks for the password of a named Wi-Fi network. The caller sets the network name and a listener
 * before showing the dialog, and onCreateView formats the name into the prompt. A text watcher on
 * the password field strips characters outside the allowed set. It enables the confirm button only
 * when the input reaches 8 characters. On confirm, the name and typed password go to the listener
 * and the dialog closes, while cancel just closes it. The fragment itself handles clicks for both
 * buttons, telling them apart by view id.
 */
package com.tornerio.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tortador.mr100.R;
import com.tortador.mr100.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiPasswordDialog extends DialogFragment implements View.OnClickListener {
    public static boolean shown = false;
    public TextView checkContent;
    private View rootView;
    private String wifiName;
    private TextView cancelButton;
    private TextView confirmButton;
    private OnPasswordConfirmListener listener;
    private EditText passwordInput;
    private boolean enabled = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.connect_wifi_fragment, container,
                false);
        bindViews();
        setClickListeners();
        String content = getResources().getString(R.string.wifi_name_password);
        // The name is substituted into the format placeholder of the string resource; if
        // setWifiName was never called, a %s placeholder renders the null name as "null".
        checkContent.setText(String.format(content, wifiName));
        return rootView;
    }

    public void setListener(OnPasswordConfirmListener listener) {
        this.listener = listener;
    }

    public void setWifiName(String name) {
        wifiName = name;
    }

    private void bindViews() {
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        checkContent = (TextView) rootView.findViewById(R.id.tv_check_content);
        passwordInput = (EditText) rootView.findViewById(R.id.password_et);
        confirmButton = (TextView) rootView.findViewById(R.id.tv_confirm);
        // The watcher is attached here, so the confirm button's state changes only after the first
        // edit; until then it keeps the state the layout gives it.
        passwordInput.addTextChangedListener(new PasswordTextWatcher(passwordInput));
    }

    private void setClickListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Unlike the other dialogs, the listener runs before dismiss, and it receives the
                // field's current text.
                if (listener != null) {
                    listener.onConfirm(wifiName, passwordInput.getText()
                            .toString());
                }
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Inner (non-static) class: it uses the enclosing fragment's confirmButton and getResources,
     * so it works only while the fragment is attached.
     */
    class PasswordTextWatcher implements TextWatcher {
        private EditText editText;

        public PasswordTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String input = editText.getText().toString();
            Logger.debug("wifiname", input + input.length());
            // The length check uses the unfiltered input: typing "abcdefg " (8 chars, ending in a
            // space) first enables confirm. Filtering then yields "abcdefg", and the re-run on
            // that 7-character text disables it again.
            if (input == null || input.length() < 8) {
                confirmButton.setEnabled(false);
                confirmButton.setClickable(false);
                confirmButton.setTextColor(getResources().getColor(R.color.wifi_text_bg));
            } else {
                confirmButton.setEnabled(true);
                confirmButton.setClickable(true);
                confirmButton.setTextColor(getResources().getColor(R.color.wifi_select_bg));
            }

            String res = filterPassword(input);
            // setText re-enters onTextChanged. On that second pass the text is already filtered,
            // so input equals res and the recursion stops. setSelection moves the cursor to the
            // end, because setText resets it.
            if (!input.equals(res)) {
                editText.setText(res);
                editText.setSelection(res.length());
            }
        }
    }

    public interface OnPasswordConfirmListener {
        void onConfirm(String name, String password);
    }

    // Removes every character outside the allowed password character set.
    public static String filterPassword(String password){
        String reg = "[^a-zA-Z0-9!#$%&'()*+\\-_,./:;<=>?@|{}^~]";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(password);
        return m.replaceAll("").trim();
    }
}
