/*
 * Offers a one-tap login with the account stored in shared preferences, showing its first and last
 * name. A tap on that entry starts AccountActivity.UserLoginTask with the stored username and
 * password. The other entry swaps in LoginFragment. The host must be an AccountActivity, whose
 * mAuthTask field is shared so that only one login task is started from here at a time. As the
 * task's LoginListener, the fragment gets onError, which appends an error line to the layout.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.view.activity.AccountActivity;

public class ChooseAccountFragment extends Fragment implements AccountActivity.LoginListener {

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Fetched in onCreate because onCreateView reads the stored names from it.
        sharedPreferencesManager = SharedPreferencesManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_choose_account, container, false);
        ((TextView) rootView.findViewById(R.id.firstname)).setText(sharedPreferencesManager.getFirstName());
        ((TextView) rootView.findViewById(R.id.lastname)).setText(sharedPreferencesManager.getLastName());

        LinearLayout ll = rootView.findViewById(R.id.layout);
        // Without an internet connection it shows a toast instead. A non-null mAuthTask means a
        // login is already under way, and the tap is ignored. The fragment passes itself as
        // listener so that a failed login reaches onError.
        ll.setOnClickListener(view -> {
            String username = sharedPreferencesManager.getUsername();
            String password = sharedPreferencesManager.getPassword();
            AccountActivity accountActivity = (AccountActivity) getActivity();
            if (null != accountActivity) {
                if (Tools.isInternetConnected(getContext())) {
                    if (null == accountActivity.mAuthTask) {
                        accountActivity.mAuthTask = new AccountActivity.UserLoginTask(getContext(), (AccountActivity) getActivity(), username, password, this);
                        accountActivity.mAuthTask.execute(new Void[0]);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayout llConnectOther = rootView.findViewById(R.id.layout_connect_other);
        // Adding to the back stack lets back return from the login form to this fragment.
        llConnectOther.setOnClickListener(view -> {
            LoginFragment loginFragment = new LoginFragment();

            FragmentActivity activity = getActivity();
            if (null != activity) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.login_container, loginFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        return rootView;
    }

    @Override
    public void onError() {
        // Returns without change when the view or activity is gone. Each call adds a new TextView,
        // so repeated failures stack several messages. The padding is 20 pixels top and bottom.
        // The text is login_error with login_another_account formatted into it.
        if (null != getView() && null != getActivity()) {
            TextView errorMessage = new TextView(getContext());
            errorMessage.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            errorMessage.setPadding(0, 20, 0, 20);

            String errorMsg = String.format(getString(R.string.login_error), getString(R.string.login_another_account));
            errorMessage.setText(errorMsg);
            LinearLayout mainLayout = getView().findViewById(R.id.main_layout);
            mainLayout.addView(errorMessage);
        }
    }
}
