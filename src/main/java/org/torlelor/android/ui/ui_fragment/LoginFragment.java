/*
 * Runs a four-digit PIN screen that creates, checks or changes a PIN kept in shared preferences. A
 * status value decides what the single action button does. initView loads the stored PIN and the
 * fail count, resumes any running lockout, wires the four fields to this class's text, key and
 * focus listeners, then applies the status through changeStatus. The listeners move focus from
 * field to field through focusNumber and whoHasFocus, and enable the button once the last digit is
 * typed. Each wrong PIN raises a saved fail count; past three failures the fields lock for
 * loginRetryTime seconds, and the saved start time keeps the wait going if the screen is rebuilt.
 */
package org.torlelor.android.ui.ui_fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.torlelor.android.C1.R;
import org.torlelor.android.LocaleHelper;
import org.torlelor.android.service.util.Prefs;
import org.torlelor.android.ui.LogicalCallBack;
import org.torlelor.android.ui.LoginCallBack;
import org.torlelor.android.util.ViewUtil;

public class LoginFragment extends Fragment implements TextWatcher, View.OnKeyListener, View.OnFocusChangeListener {

    private Context context;
    private View view;
    private EditText edtPassword1, edtPassword2, edtPassword3, edtPassword4;
    /**
     * Index 1 to 4 of the field that setEditTextFocus last targeted. The listeners step it up or
     * down by one, and every status change sets it back to 1.
     */
    private int focusNumber = 1;
    /**
     * Set by onFocusChange and read by afterTextChanged to tell which field's text just changed;
     * it is 0 until a field first reports a focus change.
     */
    private int whoHasFocus;
    /**
     * loginFailNumber is the 1-based number of the next wrong attempt, mirrored in the
     * LoginFailNumber preference; loginRetryTime is the lockout length in seconds, set in
     * initView.
     */
    private int loginFailNumber = 1, loginRetryTime;
    private TextView txtLabelPage, txtRequest, alertLoginMessage;
    private Button btnAction;
    /**
     * Holds a Status ordinal; the default 0 is LOGIN_CREATEPASS.
     */
    private int status;
    private SharedPreferences prefs;
    private LoginCallBack loginCallBack;
    private LogicalCallBack logicalCallBack;

    /**
     * Both enums are passed around and compared as ordinals, so reordering their constants changes
     * which branch each int selects.
     */
    public enum Status {LOGIN_CREATEPASS, LOGIN, CHANGEPASS_LOGIN, CHANGEPASS}

    public enum Position {LOGIN, CHANGEPASS}

    public LoginFragment() {
        this(Position.LOGIN.ordinal());
    }

    /**
     * LOGIN starts in LOGIN_CREATEPASS, which initView turns into LOGIN if a PIN is stored;
     * CHANGEPASS starts by asking for the old PIN. Any other value leaves status at its default 0,
     * which is LOGIN_CREATEPASS.
     */
    public LoginFragment(int position) {
        if (position == Position.LOGIN.ordinal()) {
            this.status = Status.LOGIN_CREATEPASS.ordinal();
        } else if (position == Position.CHANGEPASS.ordinal()) {
            this.status = Status.CHANGEPASS_LOGIN.ordinal();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the preferences, toasts, drawables and keyboard service used once the view is
        // built.
        this.context = context;

        // Each lifecycle callback passes ViewUtil.lifecycleLog a stage number in callback order,
        // from 1 here to 11 in onDetach.
        ViewUtil.lifecycleLog(1);
        // Each callback field stays null unless the host implements that interface; login and
        // create use loginCallBack, and the change step uses logicalCallBack.
        if (context instanceof LogicalCallBack) logicalCallBack = (LogicalCallBack) context;
        if (context instanceof LoginCallBack) loginCallBack = (LoginCallBack) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.lifecycleLog(2);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewUtil.lifecycleLog(3);
        view = inflater.inflate(R.layout.fragment_login, container, false);
        initView();

        return view;
    }

    private void initView() {
        prefs = Prefs.getSharedPrefs(this.context.getApplicationContext());
        // Must be set before checkFailedPassword, which subtracts the elapsed seconds from it.
        loginRetryTime = 60;
        // Read before checkFailedPassword, which resets it when an earlier wait has already ended
        // with the count above 3.
        loginFailNumber = prefs.getInt("LoginFailNumber", 1);
        txtLabelPage = view.findViewById(R.id.txtLabelPage);
        txtRequest = view.findViewById(R.id.txtًRequest);
        edtPassword1 = view.findViewById(R.id.edtPassword1);
        edtPassword2 = view.findViewById(R.id.edtPassword2);
        edtPassword3 = view.findViewById(R.id.edtPassword3);
        edtPassword4 = view.findViewById(R.id.edtPassword4);
        alertLoginMessage = view.findViewById(R.id.txtMessage);
        if(LocaleHelper.getLocale().equals("fa")) {
            Typeface typeface = getResources().getFont(R.font.iran_sans_num);
            alertLoginMessage.setTypeface(typeface);
        }
        btnAction = view.findViewById(R.id.btnAction);

        // Runs before the status is applied; if a lockout is still running, it disables the fields
        // and restarts the countdown with the remaining seconds.
        checkFailedPassword();

        setListners();
        final String currentPassword = getStoredPassword();
        // A saved PIN turns first-run creation into a normal login; a CHANGEPASS start is never
        // altered here.
        if(this.status==Status.LOGIN_CREATEPASS.ordinal() && !currentPassword.isEmpty()){
            this.status=Status.LOGIN.ordinal();
        }
        changeStatus(this.status);
        // The handler reads status at click time, so later changeStatus calls change what the same
        // button does.
        btnAction.setOnClickListener(view -> {
            if (status == Status.LOGIN.ordinal()) {
                login();
            } else if (status == Status.LOGIN_CREATEPASS.ordinal()) {
                createPassword();
            } else if (status == Status.CHANGEPASS_LOGIN.ordinal()) {
                loginChange();
            }else if (status == Status.CHANGEPASS.ordinal()) {
                changePassword();
            }
        });
    }

    private void login() {
        final String realPass = getStoredPassword();
        // With no PIN stored, only an error is logged and the screen stays as it is.
        if (realPass.isEmpty()) {
            Log.e("login", "Password is not saved.");
        } else if (isStoredPassword(mergeEditPassword())) {
            // Success sets the count back to 1, so another lockout needs three new failures.
            resetCounter();
            alertLoginMessage.setText("");
            hiddenKeyboard();
            loginCallBack.goToMainActivity();
        } else {
            // The message shows the count before it is raised. The first wrong PIN shows 1 and
            // stores 2; the third shows 3 and stores 4, which passes the > 3 check and starts the
            // 60-second lockout.
            alertLoginMessage.setText(loginFailNumber + " " + getString(R.string.number_invalid_password));
            enableBtnAction(false);
            setLoginFailNumber(loginFailNumber + 1);
            // Re-applying LOGIN clears the four fields and moves focus back to the first.
            changeStatus(Status.LOGIN.ordinal());
            if (loginFailNumber > 3) {
                enableEditTexts(false);
                // The start time is saved so that checkFailedPassword can resume the wait if the
                // screen is rebuilt.
                setTimeCounter();
                showHandler(loginRetryTime);
            }
        }
    }

    private void createPassword() {
        // Only a four-character entry is saved; otherwise savePassword shows a length toast and
        // the screen stays.
        if (savePassword() == 1) {
            hiddenKeyboard();
            loginCallBack.goToMainActivity();
        }
    }

    private void loginChange() {
        final String currentPassword = mergeEditPassword();
        if (isStoredPassword(currentPassword)) {
            changeStatus(Status.CHANGEPASS.ordinal());
            hiddenKeyboard();
            alertLoginMessage.setText("");
        } else {
            enableBtnAction(false);
            alertLoginMessage.setText(loginFailNumber + " " + getString(R.string.number_invalid_password));
            setLoginFailNumber(loginFailNumber + 1);
            if (loginFailNumber > 3) {
                enableEditTexts(false);
                setTimeCounter();
                showHandler(loginRetryTime);
                // Here the count goes back to 1 as soon as the lockout starts, not only when the
                // countdown ends.
                resetCounter();
            }
            // Stays on the old-PIN step, with the fields cleared and focus on the first one.
            changeStatus(Status.CHANGEPASS_LOGIN.ordinal());
        }
    }

    private void changePassword() {
        if (savePassword() == 1) {
            logicalCallBack.showHome();
            // The view is hidden rather than removed; getView is non-null here because the click
            // came from the inflated view.
            getView().setVisibility(View.GONE);
            hiddenKeyboard();
            Toast.makeText(context, getString(R.string.save_password), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewUtil.lifecycleLog(4);
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtil.lifecycleLog(5);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtil.lifecycleLog(6);
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtil.lifecycleLog(7);
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtil.lifecycleLog(8);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ViewUtil.lifecycleLog(9);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ViewUtil.lifecycleLog(10);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        ViewUtil.lifecycleLog(11);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Moves focus to the next digit field once the current one is filled
        switch (whoHasFocus) {
            // The focus move is posted 100 ms later, and focusNumber is only incremented when it
            // runs. Clearing a field also fires this watcher, but empty text never advances, so
            // clearEditTexts doesn't move focus.
            case 1:
                if (!edtPassword1.getText().toString().isEmpty()) {
                    new Handler().postDelayed(() -> setEditTextFocus(++focusNumber), 100);
                }
                break;
            case 2:
                if (!edtPassword2.getText().toString().isEmpty()) {
                    new Handler().postDelayed(() -> setEditTextFocus(++focusNumber), 100);
                }
                break;
            case 3:
                if (!edtPassword3.getText().toString().isEmpty()) {
                    new Handler().postDelayed(() -> setEditTextFocus(++focusNumber), 100);
                }
                break;
            case 4:
                // The last field gates the button: a digit enables it and hides the keyboard,
                // while an empty field, as after a clear, disables it.
                if (!edtPassword4.getText().toString().isEmpty()) {
                    enableBtnAction(true);
                    hiddenKeyboard();
                } else {
                    enableBtnAction(false);
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Records the field on any focus change, gained or lost, so whoHasFocus names the field
        // that most recently reported one.
        switch (view.getId()) {
            case R.id.edtPassword1:
                whoHasFocus = 1;
                break;
            case R.id.edtPassword2:
                whoHasFocus = 2;
                break;
            case R.id.edtPassword3:
                whoHasFocus = 3;
                break;
            case R.id.edtPassword4:
                whoHasFocus = 4;
                break;
        }
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // Any backspace disables the button first, because the PIN is no longer complete.
                enableBtnAction(false);
                switch (view.getId()) {
                    case R.id.edtPassword1:
                        break;
                    case R.id.edtPassword2:
                        // Backspace in an already empty field clears the previous field and moves
                        // focus back one; the first field has no previous one, so nothing extra
                        // happens there.
                        if (edtPassword2.getText().toString().isEmpty()) {
                            edtPassword1.setText("");
                            setEditTextFocus(--focusNumber);
                        }
                        break;
                    case R.id.edtPassword3:
                        if (edtPassword3.getText().toString().isEmpty()) {
                            edtPassword2.setText("");
                            setEditTextFocus(--focusNumber);
                        }
                        break;
                    case R.id.edtPassword4:
                        if (edtPassword4.getText().toString().isEmpty()) {
                            edtPassword3.setText("");
                            setEditTextFocus(--focusNumber);
                        } else {
                            // A filled last field is cleared here and focus stays on it.
                            edtPassword4.setText("");
                            whoHasFocus = 4;
                        }
                        break;
                }
            }
        }
        // Returning false lets the field still handle the key itself.
        return false;
    }

    private void setListners() {
        edtPassword1.addTextChangedListener(this);
        edtPassword2.addTextChangedListener(this);
        edtPassword3.addTextChangedListener(this);
        edtPassword4.addTextChangedListener(this);

        edtPassword1.setOnKeyListener(this);
        edtPassword2.setOnKeyListener(this);
        edtPassword3.setOnKeyListener(this);
        edtPassword4.setOnKeyListener(this);

        edtPassword1.setOnFocusChangeListener(this);
        edtPassword2.setOnFocusChangeListener(this);
        edtPassword3.setOnFocusChangeListener(this);
        edtPassword4.setOnFocusChangeListener(this);
    }

    public void setFocusNumber(int focusNumber) {
        this.focusNumber = focusNumber;
    }

    /**
     * Maps 1 to 4 to the fields; any other number gives null, so setEditTextFocus must only
     * receive 1 to 4.
     */
    public EditText getFocusObject(int number) {
        switch (number) {
            case 1:
                return edtPassword1;
            case 2:
                return edtPassword2;
            case 3:
                return edtPassword3;
            case 4:
                return edtPassword4;
        }

        return null;
    }

    /**
     * Resets both the counter and the real focus to field 1, so the two agree.
     */
    private void resetFocusNumber() {
        setFocusNumber(1);
        setEditTextFocus(1);
    }

    private void resetCounter() {
        setLoginFailNumber(1);
    }

    // Kept in the preferences, so that closing the screen doesn't clear the count of wrong PINs
    private void setLoginFailNumber(int number) {
        loginFailNumber = number;
        prefs.edit().putInt("LoginFailNumber", number).apply();
    }

    /**
     * Every branch clears the fields and refocuses the first one. The create and change steps show
     * the digits and reset the fail count, while the two login steps mask them. Only
     * CHANGEPASS_LOGIN sets the page label.
     */
    private void changeStatus(int newStatus) {
        status = newStatus;
        if (status == Status.LOGIN.ordinal()) {
            txtRequest.setText(R.string.enter_password);
            btnAction.setText(R.string.login);
            changeInputType(false);
            clearEditTexts();
            resetFocusNumber();
        } else if (status == Status.LOGIN_CREATEPASS.ordinal()) {
            txtRequest.setText(R.string.select_password);
            btnAction.setText(R.string.save);
            changeInputType(true);
            clearEditTexts();
            resetFocusNumber();
            resetCounter();
        }  else if (status == Status.CHANGEPASS_LOGIN.ordinal()) {
            txtLabelPage.setText(R.string.change_password);
            txtRequest.setText(R.string.old_password);
            btnAction.setText(R.string.next);
            changeInputType(false);
            clearEditTexts();
            resetFocusNumber();
        }else if (status == Status.CHANGEPASS.ordinal()) {
            txtRequest.setText(R.string.new_password);
            btnAction.setText(R.string.save);
            changeInputType(true);
            clearEditTexts();
            resetFocusNumber();
            resetCounter();
        }
    }

    // The PIN is kept as the Base64 of its SHA-256 hash
    private String getStoredPassword() {
        return prefs.getString("Password", "");
    }

    /**
     * getBytes uses the platform default charset, and Base64.DEFAULT adds a trailing line break,
     * so saving and checking must both go through this method to produce equal strings.
     */
    private static String hashPassword(String password) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-256").digest(password.getBytes());
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is not
            // expected to run.
            throw new IllegalStateException(e);
        }
    }

    private boolean isStoredPassword(String password) {
        final String stored = getStoredPassword();
        // A current hash matches by exact string equality.
        if (stored.equals(hashPassword(password))) {
            return true;
        }
        // A PIN saved before hashing is the Base64 of the PIN itself; it is saved again as a hash
        byte[] data = Base64.decode(stored, Base64.DEFAULT);
        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The non-empty check keeps an empty preference from being replaced by a hash.
        if (password.equals(text) && !stored.isEmpty()) {
            prefs.edit().putString("Password", hashPassword(password)).apply();
        }
        return password.equals(text);
    }

    private int savePassword() {
        String tmpPassword = mergeEditPassword();
        // The merged text must be exactly four characters; for example, digits in only three
        // fields give length 3 and a toast.
        if (tmpPassword.length() == 4) {
            String result = hashPassword(tmpPassword);
            prefs.edit().putString("Password", result).apply();
            return 1;
        } else {
            Toast toast = Toast.makeText(context, getString(R.string.error_len_password), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return 0;
    }

    /**
     * Joins the fields in order 1 to 4; an empty field adds nothing.
     */
    private String mergeEditPassword() {
        String tmpPassword = edtPassword1.getText().toString();
        tmpPassword += edtPassword2.getText().toString();
        tmpPassword += edtPassword3.getText().toString();
        tmpPassword += edtPassword4.getText().toString();
        return tmpPassword;
    }

    private void clearEditTexts() {
        edtPassword1.setText("");
        edtPassword2.setText("");
        edtPassword3.setText("");
        edtPassword4.setText("");
    }

    private void enableEditTexts(boolean status) {
        edtPassword1.setEnabled(status);
        edtPassword2.setEnabled(status);
        edtPassword3.setEnabled(status);
        edtPassword4.setEnabled(status);
    }

    private void changeEditTextsFocus(boolean status) {
        edtPassword1.setFocusable(status);
        edtPassword2.setFocusable(status);
        edtPassword3.setFocusable(status);
        edtPassword4.setFocusable(status);
    }

    /**
     * All fields become unfocusable first, then only the target is made focusable before focus is
     * requested, so a touch can't move the cursor to another field.
     */
    private void setEditTextFocus(int whoHasFocus) {
        changeEditTextsFocus(false);
        getFocusObject(whoHasFocus).setFocusable(true);
        getFocusObject(whoHasFocus).setFocusableInTouchMode(true);
        getFocusObject(whoHasFocus).requestFocus();
    }

    /**
     * true shows the typed digits (create and change steps); false masks them (login steps).
     */
    private void changeInputType(boolean status) {
        if (status) {
            edtPassword1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            edtPassword2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            edtPassword3.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            edtPassword4.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            edtPassword1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            edtPassword2.setTransformationMethod(PasswordTransformationMethod.getInstance());
            edtPassword3.setTransformationMethod(PasswordTransformationMethod.getInstance());
            edtPassword4.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * The background is swapped along with the enabled flag, so a disabled button looks grey.
     */
    private void enableBtnAction(boolean status) {
        if (status) {
            btnAction.setBackground(ContextCompat.getDrawable(context, R.drawable.app_btn_back_fill));
            btnAction.setEnabled(true);
        } else {
            btnAction.setBackground(ContextCompat.getDrawable(context, R.drawable.app_btn_back_gray_fill));
            btnAction.setEnabled(false);
        }
    }

    /**
     * Saves the current time, in epoch milliseconds, as a string under StartTimeCounter; callers
     * ignore the returned 0.
     */
    private int setTimeCounter() {
        final Long currentTime = (new Date()).getTime();
        prefs.edit().putString("StartTimeCounter", currentTime.toString()).apply();
        return 0;
    }

    // Keeps the inputs locked if the retry wait from an earlier lockout hasn't passed yet
    private void checkFailedPassword() {
        String startTimeString = prefs.getString("StartTimeCounter", "");
        if (!startTimeString.isEmpty()) {
            Long startTime = Long.parseLong(startTimeString);
            Long endTime = (new Date()).getTime();
            // Counts whole seconds since the lockout began. For example, a start 45.9 s ago gives
            // 45, so the countdown resumes at 60 − 45 = 15 seconds.
            long diff = (endTime - startTime) / 1000;
            if (diff < loginRetryTime) {
                enableEditTexts(false);
                showHandler(loginRetryTime - diff);
            } else if (loginFailNumber > 3) {
                // The wait ended while the screen was closed, so its timer never reset the count
                resetCounter();
            }
        }
    }

    /**
     * Counts down the given seconds in one-second ticks, showing the remaining whole seconds in
     * the message. At the end it re-enables the fields, sets the fail count back to 1 and clears
     * the message. The button stays disabled until the last digit is typed again.
     */
    private void showHandler(final long time) {
        new CountDownTimer((time * 1000), 1000) {
            public void onTick(long millisUntilFinished) {
                alertLoginMessage.setText("زمان انتظار برای تلاش مجدد (" + (millisUntilFinished / 1000) + ")");
            }

            public void onFinish() {
                enableEditTexts(true);
                resetCounter();
                alertLoginMessage.setText("");
            }
        }.start();
    }

    /**
     * Uses the inflated view's window token, so it needs onCreateView to have run.
     */
    public void hiddenKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

}
