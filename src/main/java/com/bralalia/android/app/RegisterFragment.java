package com.bralalia.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * User Registration provides the user a way to fill out their user information and submit it to
 * the web service for processing.
 */
public class RegisterFragment extends Fragment {

	private static final String TAG = "RegisterFragment";

	private EditText mEditEmail;
	private EditText mEditPassword;
	private EditText mEditChannel;
	private Button mSubmitButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_register, container, false);

		mEditEmail = (EditText) rootView.findViewById(R.id.edit_email);
		mEditPassword = (EditText) rootView.findViewById(R.id.edit_password);
		mEditChannel = (EditText) rootView.findViewById(R.id.edit_channel);
		mSubmitButton = (Button) rootView.findViewById(R.id.btn_submit);

		mEditEmail.setText(AppSettings.getUserEmail(getActivity()));

		final String channel = AppSettings.getUserChannel(getActivity());
		Log.d(TAG, "Channel = " + channel);
		mEditChannel.setText(channel);

		// Channel EditText Listener.  This listener enforces the policy of displaying only
		// characters that can be sent with the email address such as '.', '_' etc..
		mEditChannel.addTextChangedListener(new TextWatcher() {

			private String mPreviousText;

			@Override
			public void afterTextChanged(Editable s) {
				// Only growth is checked, so deletions are never reverted, and empty text is
				// skipped. beforeTextChanged always runs first, so mPreviousText is set.
				if(s.length() > 0 && s.length() > mPreviousText.length()) {
					// Keep a copy of the new text drawn to EditText.
					String text = s.toString();
					if(!text.matches("[A-Za-z0-9_.]+")) { // If it has any special chars, clean up the EditText.
						// The whole edit is rolled back, so a paste containing any other character
						// is discarded entirely. The nested callback then sees shorter text and
						// does not revert again.
						s.replace(0, s.length(), mPreviousText);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				mPreviousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Email EditText Listener.
		mEditEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Used as a shortcut to make debugging easier.
				String text = s.toString();
				if(text.equals("@@@")) {
					s.replace(0, s.length(), "test@testmail.example");
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Submit Register Info button click listener.
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final String userEmail = mEditEmail.getText().toString();
				final String userPass = mEditPassword.getText().toString();
				final String channelName = mEditChannel.getText().toString();

				boolean isValidEmail = AppSettings.isEmailValid(userEmail);
				boolean isValidPassword = AppSettings.isPasswordValid(userPass);
				boolean isValidChannel = AppSettings.isChannelValid(channelName);

				if(isValidEmail && isValidPassword && isValidChannel) {
					RegisterTask task = new RegisterTask(userEmail, userPass, channelName);
					task.execute();
				} else {
					// Only the first invalid field is reported, checked in the order email,
					// password, channel.
					if(!isValidEmail) {
						Toast.makeText(getActivity(), R.string.advise_valid_email_address, Toast.LENGTH_SHORT).show();
					} else if(!isValidPassword) {
						Toast.makeText(getActivity(), R.string.advise_valid_password, Toast.LENGTH_SHORT).show();
					} else if(!isValidChannel) {
						Toast.makeText(getActivity(), R.string.advise_valid_channel, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		return rootView;
	}

	/**
	 * This class handles a web API registration
	 */
	private class RegisterTask extends SimpleTask {
		private final String TAG = "RegisterTask";
		private final String mUserEmail;
		private final String mUserPass;
		private final String mChannelName;
		private WebHttpResponse mHttpResponse;

		public RegisterTask(String userEmail, String userPass, String channelName) {
			super(
					getActivity(),
					getResources().getString(R.string.progress_dlg_registering)
			);
			// Validation in onClick sees the untrimmed text, while the trimmed values are what
			// gets sent.
			mUserEmail = userEmail.trim();
			mUserPass = userPass.trim();
			mChannelName = channelName.trim();
			mHttpResponse = null;
		}

		@Override
		protected void onStart() {
			// Save the email address that the user provided to the server for later when
            // the user wants to know the email address he/she used to register with.
			AppSettings.setUserEmail(getActivity(), mUserEmail);
		}

		@Override
		protected void onProcess() {
			// Send the registration to the server
			mHttpResponse = WebAPI.register(mUserEmail, mUserPass, mChannelName);
		}

		@Override
		protected void onFinish() {
			// A fragment detached meanwhile (the activity was rebuilt) has no activity to report to.
			if (getActivity() == null) {
				return;
			}
			if (mHttpResponse.isResponseCodeOK()) {
				final String jsonResponse = mHttpResponse.getContent();
				final WebLoginResult loginResult = new WebLoginResult();
				loginResult.parse(jsonResponse);

				if (loginResult.isOK()) {
					// We've successfully logged in
					AppSettings.setAuthToken(getActivity(), loginResult.getToken());
					// The channel is taken from the server's response rather than the text the
					// user typed.
					AppSettings.setUserChannel(getActivity(), loginResult.getChannel());

					Intent intent = new Intent(getActivity(), MainActivity.class);
					startActivity(intent);

				} else {
					// We've failed to log in
					final int resultCode = loginResult.getResultCode();
					// A 401 result also clears the stored login before the error is shown.
					if (resultCode == WebResult.RESULT_AUTH_INVALID) {
						AppSettings.logoutUser(getActivity());
					}
					MarFormatter.showErrorMessage(
						getActivity(),
						loginResult,
						null
					);
				}
			} else {
				MarFormatter.showErrorMessage(getActivity(), mHttpResponse);
			}
		}
	}
}
