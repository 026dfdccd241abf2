package fr.galvirio.flegtWatch.app.view.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;
import fr.galvirio.flegtWatch.app.view.fragment.ChooseAccountFragment;
import fr.galvirio.flegtWatch.app.view.fragment.LoginFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The account screen. It shows the stored account when there is one, the login form otherwise,
 * and runs the login task that both of them start.
 */
public class AccountActivity extends AppCompatActivity {

    /**
     * Told by the login task when the login failed.
     */
    public interface LoginListener {
        void onError();
    }

    /**
     * The running login task, null when none runs. The fragments start no other task while it is
     * set.
     */
    public UserLoginTask mAuthTask = null;

    private View mLoginFormView;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        mLoginFormView = findViewById(R.id.login_container);
        mProgressView = findViewById(R.id.login_progress);

        // On recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            Fragment fragment = SharedPreferencesManager.getInstance(this).wasLogged()
                    ? new ChooseAccountFragment()
                    : new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_container, fragment)
                    .commit();
        }
    }

    /**
     * Fades the progress view in and the fragment container out, or the reverse.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Logs in then reads the user's description off the main thread. Success opens the main
     * screen and closes the account screen; failure calls the listener. Static, holding the
     * activity only through a WeakReference, so the running task does not keep it alive.
     */
    public static class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final WeakReference<AccountActivity> activity;
        private final String username;
        private final String password;
        private final LoginListener listener;

        public UserLoginTask(Context context, AccountActivity activity, String username, String password, LoginListener listener) {
            this.context = context.getApplicationContext();
            this.activity = new WeakReference<>(activity);
            this.username = username;
            this.password = password;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // describeUser stores the user's names and email next to the credentials.
                return URLConnectionWrapper.login(context, username, password)
                        && URLConnectionWrapper.describeUser(context);
            } catch (IOException e) {
                Log.e("AccountActivity", "Login failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            AccountActivity accountActivity = activity.get();
            if (accountActivity != null) {
                accountActivity.mAuthTask = null;
                accountActivity.showProgress(false);
            }

            if (success) {
                if (accountActivity != null) {
                    accountActivity.startActivity(new Intent(accountActivity, MainActivity.class));
                    accountActivity.finish();
                }
            } else {
                listener.onError();
            }
        }

        @Override
        protected void onCancelled() {
            AccountActivity accountActivity = activity.get();
            if (accountActivity != null) {
                accountActivity.mAuthTask = null;
                accountActivity.showProgress(false);
            }
        }
    }
}
