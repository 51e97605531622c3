/*
 * Drives the login screen: it inflates the login layout, prefills the email from AppSettings and
 * wires four buttons. Login and forgot-password first check the email format and show a toast if
 * it fails, then run a SimpleTask subclass whose onProcess makes the WebAPI call and whose
 * onFinish parses the JSON reply and either moves on or shows an error through MarFormatter. Skip
 * opens MainActivity with no login, and register hands off to the host activity, which onAttach
 * requires to implement RegisterListener. A successful login stores the token and channel before
 * MainActivity starts.
 */
package com.bralalia.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class LoginFragment extends Fragment {

    private Button mLoginButton;
    private EditText mEditEmail;
    private Button mSkipButton;
    private Button mRegisterButton;
    private RegisterListener mRegisterCallback;
    private EditText mEditPassword;
    private Button mForgotPasswordButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        mLoginButton = (Button) rootView.findViewById(R.id.btn_login);
        mEditEmail = (EditText) rootView.findViewById(R.id.edit_email);
        mSkipButton = (Button) rootView.findViewById(R.id.btn_skip);
        mRegisterButton = (Button) rootView.findViewById(R.id.btn_register);

        mEditPassword = (EditText) rootView.findViewById(R.id.edit_password);

        mEditEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Typing exactly "@@@" replaces the field with a fixed address; setText fires this
                // listener again, but the new text no longer equals "@@@", so it does not loop.
                if (charSequence.toString().equals("@@@")) {
                    mEditEmail.setText("test@company.example");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        // Set after the watcher is attached, so the stored email passes through the same check.
        mEditEmail.setText(AppSettings.getUserEmail(getActivity()));

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                startActivity(intent);
            }
        });


        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userEmail = mEditEmail.getText().toString();
                // The format check and the save below both use the untrimmed text; LoginTask then
                // trims the email and its onStart saves the trimmed form over it.
                if (AppSettings.isEmailValid(userEmail)) {
                    AppSettings.setUserEmail(getActivity(), userEmail);

                    String userPass = mEditPassword.getText().toString();
                    // Nothing stops a second click from starting a second task while the first is
                    // still running.
                    LoginTask task = new LoginTask(userEmail, userPass);
                    task.execute();

                } else {
                    Toast.makeText(getActivity(), R.string.warn_invalid_email_format, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRegisterCallback != null) {
                    mRegisterCallback.onRegister();
                }
            }
        });

        mForgotPasswordButton = (Button) rootView.findViewById(R.id.btn_forgot_password);
        mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userEmail = mEditEmail.getText().toString();
                if (AppSettings.isEmailValid(userEmail)) {

                    ForgotPasswordTask task = new ForgotPasswordTask(userEmail);
                    task.execute();

                } else {
                    Toast.makeText(getActivity(), R.string.warn_invalid_email_format, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host activity without RegisterListener fails here at attach time with a
            // ClassCastException naming the activity, rather than later when register is clicked.
            mRegisterCallback = (RegisterListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RegisterListener");
        }
    }

    public interface RegisterListener {
        void onRegister();
    }

    /**
     * Logs in with the trimmed email and password; the response is kept in a field because
     * onProcess produces it and onFinish reads it.
     */
    private class LoginTask extends SimpleTask {
        private final String mUserEmail;
        private final String mUserPass;
        private WebHttpResponse mHttpResponse;

        public LoginTask(String userEmail, String userPass) {
            // Fragment.getResources throws when the fragment is not attached, so this task can
            // only be built while it is attached, as it is from the click handlers.
            super(getActivity(), getResources().getString(R.string.progress_dlg_logging_in));
            mUserEmail = userEmail.trim();
            mUserPass = userPass.trim();
            mHttpResponse = null;
        }

        @Override
        protected void onStart() {
            AppSettings.setUserEmail(getActivity(), mUserEmail);
        }

        @Override
        protected void onProcess() {
            mHttpResponse = WebAPI.login(mUserEmail, mUserPass);
        }

        @Override
        protected void onFinish() {
            // A fragment detached meanwhile (the activity was rebuilt) has no activity to report to.
            if (getActivity() == null) {
                return;
            }
            // mHttpResponse is whatever WebAPI.login returned in onProcess; the JSON body is
            // parsed only when the HTTP status is OK, and any other status goes to the generic
            // HTTP error message.
            if (mHttpResponse.isResponseCodeOK()) {
                String jsonResponse = mHttpResponse.getContent();
                WebLoginResult loginResult = new WebLoginResult();
                loginResult.parse(jsonResponse);
                if (loginResult.isOK()) {
                    // Save the token and user channel in user settings
                    AppSettings.setAuthToken(getActivity(), loginResult.getToken());
                    // Both values come from the parsed login result and are stored before
                    // MainActivity starts, so the next screen can read them from AppSettings.
                    AppSettings.setUserChannel(getActivity(), loginResult.getChannel());

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                } else {
                    // Unauthorized: clear the stored login
                    if (loginResult.getResultCode() == WebResult.RESULT_AUTH_INVALID) {
                        // An invalid-auth result also clears the stored login through logoutUser
                        // before the error message is shown.
                        AppSettings.logoutUser(getActivity());
                    }

                    MarFormatter.showErrorMessage(getActivity(), loginResult, null);
                }
            } else {
                // If the response code from the post to the web was not OK
                // then process accordingly.
                MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
            }
        }
    }

    /**
     * Asks the server to send a password-reset email for the trimmed address; unlike LoginTask it
     * stores nothing in AppSettings and leaves onStart empty.
     */
    private class ForgotPasswordTask extends SimpleTask {
        private final String mUserEmail;
        private WebHttpResponse mHttpResponse;

        public ForgotPasswordTask(String userEmail) {
            super(getActivity(), getResources().getString(R.string.progress_dlg_forgot_password));
            mUserEmail = userEmail.trim();
            mHttpResponse = null;
        }

        @Override
        protected void onStart() {
        }

        @Override
        protected void onProcess() {
            mHttpResponse = WebAPI.forgotPassword(mUserEmail);
        }

        @Override
        protected void onFinish() {
            // Same detach check as in LoginTask.onFinish: with no activity there is nothing to
            // show a toast or error on.
            if (getActivity() == null) {
                return;
            }
            if (mHttpResponse.isResponseCodeOK()) {
                String jsonResponse = mHttpResponse.getContent();
                WebForgotResult forgotResult = new WebForgotResult();
                forgotResult.parse(jsonResponse);
                if (forgotResult.isOK()) {
                    // The email is appended directly after the resource text, so any space or
                    // punctuation between them must be part of the string resource.
                    String msg = getResources().getString(R.string.inform_reset_password_email) + mUserEmail;
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    MarFormatter.showErrorMessage(getActivity(), forgotResult, null);
                }
            } else {
                // If the response code from the post to the web was not OK
                // then process accordingly.
                MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
            }
        }
    }
}
