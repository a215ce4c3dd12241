/*
 * Runs the sign-up form. It keeps the typed account name and passwords in public fields and checks
 * them against length and character rules. It asks AccountModel whether the name is taken, and
 * once everything passes it opens the screen for choosing e-mail or phone validation. The
 * constructor attaches text watchers that reset hints and mark the name as unchecked on each edit.
 * The focus listeners validate a field when it loses focus, and the register click runs every
 * check in order. Two flags are shared across these paths: needsAccountCheck lets a submit skip
 * the server query for a name already reported free, and submitting blocks repeated submits.
 */
package com.cyrero.movetime.common.models.account.viewmodel;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.cyrero.movetime.R;
import com.cyrero.movetime.common.binding.BaseObservableModel;
import com.cyrero.movetime.common.input.PatternTextWatcher;
import com.cyrero.movetime.common.models.account.act.RegisterActivity;
import com.cyrero.movetime.common.models.account.databinding.RegisterBinding;
import com.cyrero.movetime.common.models.account.fragment.SelectValidateLinkFragment;
import com.cyrero.smartings.data.callback.DefaultSubscriber;
import com.cyrero.smartings.data.entity.tmp.HaveRegisterEntity;
import com.cyrero.smartings.data.model.AccountModel;
import com.cyrero.smartings.util.TextUtil;

import java.util.regex.Pattern;

import com.cyrero.movetime.common.navigation.ActivityLauncher;

public class RegisterPresenter extends BaseObservableModel {
    public static final String TAG = "p";
    /**
     * Last values read from the fields after trimming. The watchers, focus listeners and register
     * click refresh them, and gotoValidateAccount passes password and accountName on.
     */
    public String accountName = "";
    public String password = "";
    public String confirmPassword = "";
    /**
     * Stays true until the server reports the current name as unregistered, and any edit of the
     * name sets it back. A submit that finds it false skips checkAccountRegistered and opens
     * validation directly.
     */
    private boolean needsAccountCheck = true;
    /**
     * Set on entry to the register click and cleared on each path that ends without opening
     * validation. gotoValidateAccount leaves it true, so later clicks return at once.
     */
    public boolean submitting = false;
    private Object lock = new Object();

    private RegisterActivity activity;
    private RegisterBinding views;

    public RegisterPresenter(RegisterActivity activity, RegisterBinding views) {
        this.activity = activity;
        this.views = views;

        // All three fields get a PatternTextWatcher with the same pattern: letters, digits, dot,
        // underscore or whitespace, 0 to 16 characters. The stricter 8-to-16 checks come later, on
        // focus loss and on submit.
        this.views.accountNameEdit.addTextChangedListener(new PatternTextWatcher("[a-zA-Z0-9\\._\\s]{0,16}", this.views.accountNameEdit));
        this.views.accountNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change, even retyping the same name, forces a fresh server check on the next
                // submit.
                needsAccountCheck = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.views.registerPasswordEdit.addTextChangedListener(new PatternTextWatcher("[a-zA-Z0-9\\._\\s]{0,16}", this.views.registerPasswordEdit));
        this.views.registerPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both fields are read again here because the confirm field may already hold text
                // typed before the password was changed.
                password = RegisterPresenter.this.views.registerPasswordEdit.getText().toString().trim();
                confirmPassword = RegisterPresenter.this.views.registerConfirmEt.getText().toString().trim();
                RegisterPresenter.this.views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(RegisterPresenter.this.views.registerConfirmHintTv.getContext(), R.color.grey));
                RegisterPresenter.this.views.registerPasswordHintTv.setText(R.string.register_confirm_hint);

                // Clears a mismatch message on the confirm hint once the two values agree again.
                // For example, confirm "abc12345" agrees after the password is changed back to
                // "abc12345". An empty confirm field leaves that hint as it is.
                if (!TextUtil.isEmpty(confirmPassword) && password.equals(confirmPassword)) {
                    RegisterPresenter.this.views.registerConfirmHintTv.setTextColor(ContextCompat.getColor(RegisterPresenter.this.views.registerConfirmHintTv.getContext(), R.color.grey));
                    RegisterPresenter.this.views.registerConfirmHintTv.setText(R.string.register_confirm_hint);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.views.registerConfirmEt.addTextChangedListener(new PatternTextWatcher("[a-zA-Z0-9\\._\\s]{0,16}", this.views.registerConfirmEt));
        this.views.registerConfirmEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the confirm field resets its hint to the grey default, which clears a
                // red mismatch left by a previous submit. Equality itself is checked again only on
                // submit.
                password = RegisterPresenter.this.views.registerPasswordEdit.getText().toString().trim();
                RegisterPresenter.this.views.registerConfirmHintTv.setTextColor(ContextCompat.getColor(RegisterPresenter.this.views.registerConfirmHintTv.getContext(), R.color.grey));
                RegisterPresenter.this.views.registerConfirmHintTv.setText(R.string.register_confirm_hint);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public View.OnFocusChangeListener getAccountFocusListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Validation runs only when the field loses focus, not while typing.
                if (hasFocus == false) {
                    accountName = views.accountNameEdit.getText().toString().trim();

                    // The trimmed name must be 8 to 16 characters from the same set the watcher
                    // allows. "john_doe1" (9 characters) passes, while "john" fails and shows the
                    // fail icon without contacting the server.
                    if (!accountName.matches("[a-zA-Z0-9\\._\\s]{8,16}")) {
                        views.registerAccountOkBt.setVisibility(View.GONE);
                        views.registerAccountFailBt.setVisibility(View.VISIBLE);
                        views.registerAccountHintTv.setText(R.string.register_account_hint);
                        views.registerAccountHintTv.setTextColor(ContextCompat.getColor(views.registerAccountHintTv.getContext(), R.color.grey));
                    } else {
                        // nextStep is false here, so a free name only updates the icons and
                        // needsAccountCheck and does not open validation.
                        checkAccountRegistered(accountName, false);
                    }
                }
            }
        };
    }

    /**
     * On focus loss, the hint turns red only for an 8-to-16 alphanumeric password made of digits
     * alone or letters alone; other values keep the grey general hint. On focus gain, the grey
     * confirm hint is shown.
     */
    public View.OnFocusChangeListener getPasswordFocusListener() {
        return (v, hasFocus) -> {
            if (!hasFocus) {
                password = views.registerPasswordEdit.getText().toString().trim();

                // Unlike the watcher pattern, this allows no dot, underscore or space. So
                // "abc_1234" falls to the else branch and gets the grey hint.
                if (password.matches("[a-zA-Z0-9]{8,16}")) {
                    if (isAllDigits(password) || isAllLetters(password)) {
                        views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(views.registerPasswordHintTv.getContext(), R.color.red));
                        views.registerPasswordHintTv.setText(R.string.str_register_password_error1);
                    } else {
                        views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(views.registerPasswordHintTv.getContext(), R.color.grey));
                        views.registerPasswordHintTv.setText(R.string.register_account_hint);
                    }
                } else {
                    views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(views.registerPasswordHintTv.getContext(), R.color.grey));
                    views.registerPasswordHintTv.setText(R.string.register_account_hint);
                }
            } else {
                // Only focus gain on the password field itself changes the hint; for any other
                // view nothing happens.
                if (v.getId() == views.registerPasswordEdit.getId()) {
                    views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(views.registerConfirmHintTv.getContext(), R.color.grey));
                    views.registerPasswordHintTv.setText(R.string.register_confirm_hint);
                }
            }
        };
    }

    /**
     * The * also matches the empty string. Both callers first require 8 to 16 characters, so the
     * input is never empty here.
     */
    private boolean isAllDigits(String str) {
        return Pattern.compile("^[0-9]*$").matcher(str).matches();
    }

    private boolean isAllLetters(String str) {
        return Pattern.compile("^[A-Za-z]*$").matcher(str).matches();
    }

    /**
     * Queries AccountModel and updates the account icons and hint from the reply; with nextStep
     * true, a free name continues to gotoValidateAccount. The parameter shadows the field, so
     * comparisons use the name that was sent.
     */
    private void checkAccountRegistered(String accountName, boolean nextStep) {
        AccountModel.getInstance().checkAccountRegistered(accountName, new DefaultSubscriber<HaveRegisterEntity>() {
            @Override
            public void onNext(HaveRegisterEntity response) {
                if (response.isRegistered()) {
                    views.registerAccountOkBt.setVisibility(View.GONE);
                    views.registerAccountFailBt.setVisibility(View.VISIBLE);
                    views.registerAccountHintTv.setText(R.string.account_used);
                    views.registerAccountHintTv.setTextColor(ContextCompat.getColor(views.registerAccountHintTv.getContext(), R.color.red));
                    needsAccountCheck = true;
                    submitting = false;
                } else {
                    // The name may have been edited while the request was in flight, so only a
                    // reply for the name still in the field clears needsAccountCheck. A reply for
                    // "john_doe1" after the field became "john_doe12" leaves it true.
                    if (accountName.equals(views.accountNameEdit.getText().toString().trim())) {
                        needsAccountCheck = false;
                    }
                    views.registerAccountOkBt.setVisibility(View.VISIBLE);
                    views.registerAccountFailBt.setVisibility(View.GONE);
                    views.registerAccountHintTv.setText(R.string.register_account_hint);
                    views.registerAccountHintTv.setTextColor(ContextCompat.getColor(views.registerAccountHintTv.getContext(), R.color.grey));

                    // Only the register click passes true; a check started by the focus listener
                    // stops after updating the icons.
                    if (nextStep) {
                        gotoValidateAccount();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failed request resets both flags, so the user can submit again and the name is
                // queried once more.
                Toast.makeText(activity, "Check Account failed!", Toast.LENGTH_SHORT).show();
                submitting = false;
                needsAccountCheck = true;
            }
        });
    }

    /**
     * Opens the choice of e-mail or phone validation with the current password and name under the
     * keys "strPassword" and "strName"; SelectValidateLinkListeners passes them on with the
     * InterfaceType chosen.
     */
    private void gotoValidateAccount() {
        Intent intent = new Intent(activity, SelectValidateLinkFragment.class);
        intent.putExtra("strPassword", password);
        intent.putExtra("strName", accountName);
        ActivityLauncher.startActivityWithIntent(SelectValidateLinkFragment.class, intent);
        // submitting stays true after navigating, so a second tap on register returns before any
        // check.
        submitting = true;
    }

    /**
     * This listener and getHidePasswordListener undo each other. This one hides the name clear
     * button, shows the toggle and sets the bare password variation. The other sets
     * TYPE_CLASS_TEXT with the password variation and swaps the buttons back.
     */
    public View.OnClickListener getShowPasswordListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterPresenter.this.views.registerNameClearBt.setVisibility(View.GONE);
                RegisterPresenter.this.views.registerPasswordToggleBt.setVisibility(View.VISIBLE);
                RegisterPresenter.this.views.registerPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        };
    }

    public View.OnClickListener getHidePasswordListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterPresenter.this.views.registerPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                RegisterPresenter.this.views.registerNameClearBt.setVisibility(View.VISIBLE);
                RegisterPresenter.this.views.registerPasswordToggleBt.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Same pairing as the password show/hide listeners, applied to the confirm field with the
     * password-clear and confirm-clear buttons.
     */
    public View.OnClickListener getShowConfirmListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterPresenter.this.views.registerPasswordClearBt.setVisibility(View.GONE);
                RegisterPresenter.this.views.registerConfirmClearBt.setVisibility(View.VISIBLE);
                RegisterPresenter.this.views.registerConfirmEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        };
    }

    public View.OnClickListener getHideConfirmListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterPresenter.this.views.registerConfirmEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                RegisterPresenter.this.views.registerPasswordClearBt.setVisibility(View.VISIBLE);
                RegisterPresenter.this.views.registerConfirmClearBt.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Runs the local checks in this order: agreement, name, password format, password mix,
     * confirmation match. It stops at the first failure with submitting cleared, and only when all
     * pass does it open validation or ask the server first.
     */
    public View.OnClickListener getRegisterClickListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                // Quick exit before taking the lock; the check is repeated after the lock is
                // taken, before submitting is set.
                if (submitting)
                    return;

                synchronized (RegisterPresenter.class) {
                    if (submitting)
                        return;

                    submitting = true;

                    // Terms must be accepted first; nothing else is read or validated until the
                    // box is checked.
                    if (!views.registerAccountAgreeCheck.isChecked()) {
                        Toast.makeText(activity, R.string.id_agree_term, Toast.LENGTH_SHORT).show();
                        submitting = false;
                        return;
                    }

                    accountName = views.accountNameEdit.getText().toString().trim();

                    if (!accountName.matches("[a-zA-Z0-9\\._\\s]{8,16}")) {
                        views.registerAccountOkBt.setVisibility(View.GONE);
                        views.registerAccountFailBt.setVisibility(View.VISIBLE);
                        views.registerAccountHintTv.setText(R.string.register_account_hint);
                        views.registerAccountHintTv.setTextColor(ContextCompat.getColor(views.registerAccountHintTv.getContext(), R.color.grey));
                        submitting = false;
                        return;
                    }

                    password = views.registerPasswordEdit.getText().toString().trim();

                    // The password must be 8 to 16 letters or digits after trimming; failure shows
                    // the general hint in red.
                    if (!password.matches("[a-zA-Z0-9]{8,16}")) {
                        views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(views.registerPasswordHintTv.getContext(), R.color.red));
                        views.registerPasswordHintTv.setText(R.string.register_account_hint);
                        submitting = false;
                        return;
                    }

                    // Rejects a single character class, such as "12345678" or "abcdefgh";
                    // "abc12345" passes.
                    if (isAllDigits(password) || isAllLetters(password)) {
                        views.registerPasswordHintTv.setTextColor(ContextCompat.getColor(views.registerPasswordHintTv.getContext(), R.color.red));
                        views.registerPasswordHintTv.setText(R.string.str_register_password_error1);
                        submitting = false;
                        return;
                    }

                    password = views.registerPasswordEdit.getText().toString().trim();
                    confirmPassword = views.registerConfirmEt.getText().toString().trim();

                    // Both values are compared after trimming, so "abc12345 " and "abc12345" count
                    // as equal.
                    if (!password.equals(confirmPassword)) {
                        views.registerConfirmHintTv.setTextColor(ContextCompat.getColor(views.registerConfirmHintTv.getContext(), R.color.red));
                        views.registerConfirmHintTv.setText(R.string.password_not_same);
                        submitting = false;
                        return;
                    }

                    // A name the server already reported free, and not edited since, needs no
                    // second query.
                    if (!needsAccountCheck) {
                        gotoValidateAccount();
                    } else {
                        checkAccountRegistered(accountName, true);
                    }
                }
            }
        };
    }

    /**
     * Back is delegated to the activity's own back handling.
     */
    public View.OnClickListener getBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        };
    }
}
