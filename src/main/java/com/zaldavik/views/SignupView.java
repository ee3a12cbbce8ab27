/*
 * Wires the sign-up form's buttons: OK checks the terms box and queues a sign-up request with the
 * typed fields, Cancel leaves the form, and the terms link opens the terms page in a browser. The
 * activity must implement SignUpRequestListener, which gets the request's answer.
 */
package com.zaldavik.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavik.R;
import com.zaldavik.SearchActivity;
import com.zaldavik.SignUpRequestListener;
import com.zaldavik.network.IbwsUrl;
import com.zaldavik.network.SignupRequest;
import com.zaldavik.utils.ApplicationState;

/**
 * Drives the sign-up form (form_signup) that LoginView's sign-up button shows.
 */
public class SignupView {

	/**
	 * The fields are looked up once here, and their text is read only when OK is pressed.
	 */
	public SignupView(View signupView, final BetterViewFlipper viewFlipper, final Activity activity) {
		final EditText firstName = (EditText) signupView.findViewById(R.id.firstname_edit);
		final EditText lastName = (EditText) signupView.findViewById(R.id.lastname_edit);
		final EditText password = (EditText) signupView.findViewById(R.id.password_edit);
		final EditText email = (EditText) signupView.findViewById(R.id.email_edit);
		final EditText phone = (EditText) signupView.findViewById(R.id.phone_edit);
		final CheckBox terms = (CheckBox) signupView.findViewById(R.id.CheckBoxTerms);

		Button btnOk = (Button) signupView.findViewById(R.id.btn_signup_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without the tick no request is queued; only the refusal dialog shows.
				if (!terms.isChecked()) {
					activity.showDialog(ApplicationState.DIALOG_NOT_ACCEPTED_TERMS);
					return;
				}
				// The progress dialog opens before the request is queued, so it is up before any
				// answer arrives from the work thread.
				activity.showDialog(ApplicationState.DIALOG_SIGNUP);
				SignupRequest signupReq = new SignupRequest((SignUpRequestListener) activity,
						firstName.getText().toString(), lastName.getText().toString(),
						password.getText().toString(), email.getText().toString(), phone.getText().toString());
				// The request runs on the app's work thread, not inside this click.
				ApplicationState.getInstance().pendingWorkTask(signupReq);
			}
		});

		Button cancel = (Button) signupView.findViewById(R.id.btn_signup_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On the search tab, cancelling is reported as a cancelled login instead of
				// flipping views.
				if (activity instanceof SearchActivity) {
					((SearchActivity) activity).loginRequestDone(ApplicationState.STATE_CANCEL_LOGIN, null);
				} else {
					// Flips back first, then removes the last child, where the sign-up form was
					// pushed, so the form is no longer the shown view when it goes.
					viewFlipper.showPrevious();
					viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);
				}
			}
		});

		TextView termsLink = (TextView) signupView.findViewById(R.id.txtTermsLink);
		termsLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IbwsUrl.TERMS_URL)));
			}
		});
	}
}
