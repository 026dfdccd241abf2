/*
 * Collects an email and a password, checks them locally, and starts AccountActivity's
 * UserLoginTask. The task is stored in the activity's mAuthTask field, and a non-null value there
 * blocks further attempts. The fragment passes itself to the task as a LoginListener, so onError
 * can mark both fields as wrong. Both the sign-in button and the keyboard's done action on the
 * password field lead to attemptLogin.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.view.activity.AccountActivity;

public class LoginFragment extends Fragment implements AccountActivity.LoginListener {

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        mEmailView = (AutoCompleteTextView) rootView.findViewById(R.id.email);

        mPasswordView = (EditText) rootView.findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key of a hardware keyboard, alongside the soft
                // keyboard's done action. Returning true consumes the event.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) rootView.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(view -> attemptLogin());
        return rootView;
    }

    @Override
    public void onError() {
        // The error can arrive after the fragment is detached; in that case no field is marked.
        final AccountActivity activity = (AccountActivity) getActivity();
        if (activity != null) {
            mEmailView.setError(activity.getString(R.string.error_login_password));
            mEmailView.requestFocus();
            mPasswordView.setError(activity.getString(R.string.error_login_password));
        }
    }

    private void attemptLogin() {
        final AccountActivity activity = (AccountActivity) getActivity();
        // Without a connection, the attempt stops with a toast. A task already held in mAuthTask
        // means an attempt is running, so a second press returns silently.
        if (!Tools.isInternetConnected(activity)) {
            Toast.makeText(getActivity(), R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
            return;
        } else if (activity.mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty password passes this check.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The email is checked after the password, so when both are wrong the email field is the
        // one that receives focus.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Shows progress and starts the task with the context, the activity, the credentials
            // and this fragment as the listener.
            activity.showProgress(true);
            activity.mAuthTask = new AccountActivity.UserLoginTask(getContext(), (AccountActivity) getActivity(), email, password, this);
            activity.mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        // The only requirement for an email is that it contains "@".
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

}
