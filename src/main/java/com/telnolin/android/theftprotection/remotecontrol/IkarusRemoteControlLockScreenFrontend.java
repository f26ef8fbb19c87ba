package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.storage.Storage;
import com.telnolin.android.theftprotection.IkarusLockScreen;
import com.telnolin.android.theftprotection.IkarusPassword;

/**
 * A lock screen frontend that unlocks with the IKARUS password and notifies
 * the sender of the remote control command by SMS.
 */
public final class IkarusRemoteControlLockScreenFrontend extends IkarusLockScreen.Frontend {
	/**
	 * Lockout length: the controls are re-enabled 10000 ms (10 s) after each failed attempt from
	 * the limit on.
	 */
	private static final int PASSWORD_BRUTEFORCE_DELAY_MILLISECONDS = 10000;

	/**
	 * On the fifth wrong password the warning SMS is sent once. Every failure from the fifth on
	 * disables input again.
	 */
	private static final int PASSWORD_BRUTEFORCE_LIMIT = 5;

	/**
	 * Counts failed attempts for this frontend instance. It is never reset, so once the limit is
	 * reached every further wrong password starts another lockout.
	 */
	private int passwordRetryCount = 0;

	private final Parameters parameters;

	/**
	 * Constructs a new lock screen frontend for @{@link IkarusLockScreen}.
	 *
	 * @param parameters parameters needed to initialize the frontend (usually a
	 *                   holder for resource ids)
	 * @throws NullPointerException if the parameters are null
	 */
	public IkarusRemoteControlLockScreenFrontend(final Parameters parameters) {
		if (parameters == null) {
			throw new NullPointerException("layoutParameters must not be null");
		}

		this.parameters = parameters;
	}

	/**
	 * The released SMS is queued before the lock screen ends. Sending runs on its own thread, so
	 * the unlock does not wait for it.
	 */
	private void onPasswordEntered(final IkarusLockScreen lockScreen) {
		if (hasCorrectPasswordBeenEntered(lockScreen)) {
			sendLockReleasedSms(lockScreen);
			endLockScreen(lockScreen);
		} else {
			// The attempt is counted before the shake, so the attempt that reaches the limit
			// already disables the controls.
			checkForPasswordBruteforcing(lockScreen);
			final EditText passwordText = (EditText) findViewInCustomLayout(lockScreen, this.parameters.passwordTextBoxId);
			assert (passwordText != null);
			// The field defaults to -1, which equals NO_TEXT_BOX_ANIMATION, so an unset animation
			// id means no shake.
			if (this.parameters.shakeAnimationId != Parameters.NO_TEXT_BOX_ANIMATION) {
				final Animation shake = AnimationUtils.loadAnimation(lockScreen, this.parameters.shakeAnimationId);
				passwordText.startAnimation(shake);
			}
		}
	}

	private void checkForPasswordBruteforcing(final IkarusLockScreen lockScreen) {
		++this.passwordRetryCount;

		// This uses == rather than >= so the warning goes out only once, even though the counter
		// keeps growing.
		if (this.passwordRetryCount == PASSWORD_BRUTEFORCE_LIMIT) {
			sendBruteforceWarningSms(lockScreen);
		}

		if (this.passwordRetryCount >= PASSWORD_BRUTEFORCE_LIMIT) {
			((Button) findViewInCustomLayout(lockScreen, this.parameters.passwordButtonId)).setEnabled(false);
			((EditText) findViewInCustomLayout(lockScreen, this.parameters.passwordTextBoxId)).setEnabled(false);

			// Created inside a click handler, so the Handler uses the main looper and the
			// re-enable runs on the UI thread.
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							((Button) findViewInCustomLayout(lockScreen, IkarusRemoteControlLockScreenFrontend.this.parameters.passwordButtonId)).setEnabled(true);
							((EditText) findViewInCustomLayout(lockScreen, IkarusRemoteControlLockScreenFrontend.this.parameters.passwordTextBoxId)).setEnabled(true);
						}
					},
					PASSWORD_BRUTEFORCE_DELAY_MILLISECONDS
			);
		}
	}

	private void sendLockReleasedSms(final Context context) {
		if (this.parameters.unlockMessage != null) {
			// Failures are only logged, so the unlock goes ahead even if the SMS cannot be sent.
			try {
				// The stored sender defaults to "", and SmsSender sends nothing to an empty
				// number.
				String sender = Storage.getInstance().getString(context, RemoteControlStorageKeys.REMOTE_CONTROL_SENDER);
				SmsSender.sendSms(
						sender,
						this.parameters.unlockMessage,
						true
				);
			} catch (Exception e) {
				Log.e("Cannot send SMS to phone number where lock request originated", e);
			}
		}
	}

	private void sendBruteforceWarningSms(final Context context) {
		if (this.parameters.bruteforceMessage != null) {
			// Failures are only logged, so the lockout still applies if the warning cannot be
			// sent.
			try {
				String sender = Storage.getInstance().getString(context, RemoteControlStorageKeys.REMOTE_CONTROL_SENDER);
				SmsSender.sendSms(
						sender,
						this.parameters.bruteforceMessage,
						true
				);
			} catch (Exception e) {
				Log.e("Cannot send SMS to phone number where lock request originated", e);
			}
		}
	}

	private boolean hasCorrectPasswordBeenEntered(final IkarusLockScreen lockScreen) {
		final EditText passwordText = (EditText) findViewInCustomLayout(lockScreen, this.parameters.passwordTextBoxId);
		assert (passwordText != null);
		// If no password is saved, any input unlocks, including empty input.
		return (!IkarusPassword.isPasswordSaved(lockScreen)) ||
				(IkarusPassword.equalsSavedPassword(lockScreen, passwordText.getText().toString()));
	}

	@Override
	protected int doGetLayoutId(final Context context) {
		return this.parameters.layoutId;
	}

	@Override
	protected void doSetEventHandlers(final IkarusLockScreen lockScreen) {
		// pressing the emergency button will lead to the emergency call activity
		((Button) findViewInCustomLayout(lockScreen, this.parameters.emergencyCallButtonId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startEmergencyCallActivity(lockScreen);
			}
		});

		// pressing the password button will unlock the phone if the correct password is
		// entered (or no password has been set)
		((Button) findViewInCustomLayout(lockScreen, this.parameters.passwordButtonId)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPasswordEntered(lockScreen);
			}
		});
	}

	/**
	 * Represents the parameters needed to initialize a frontend for
	 * an @{@link IkarusLockScreen}.
	 *
	 */
	public static final class Parameters implements Parcelable {
		/**
		 * Specifies that no animation is present for incorrect password
		 * attempts.
		 *
		 */
		public static final int NO_TEXT_BOX_ANIMATION = -1;

		/**
		 * A parcelable creator for this parameters instance (required for android).
		 *
		 */
		public static final Parcelable.Creator<Parameters> CREATOR = new Parcelable.Creator<Parameters>() {
			@Override
			public Parameters createFromParcel(Parcel parcel) {
				return new Parameters(parcel);
			}

			@Override
			public Parameters[] newArray(int size) {
				return new Parameters[size];
			}
		};

		/**
		 * The resource id of the custom layout for the lock screen
		 * as given by R.layout.X. This must be set.
		 *
		 */
		public int layoutId = -1;

		/**
		 * The resource id of the custom emergency call button in the
		 * custom layout.
		 *
		 */
		public int emergencyCallButtonId = -1;

		/**
		 * The resource id of the custom password text box in the
		 * custom layout.
		 *
		 */
		public int passwordTextBoxId = -1;

		/**
		 * The resource id of the custom unlock button in the
		 * custom layout.
		 *
		 */
		public int passwordButtonId = -1;

		/**
		 * The resource id of the custom animation played
		 * when an incorrect password is entered into the
		 * password text box (must use R.anim.X) or
		 * @{@link #NO_TEXT_BOX_ANIMATION}.
		 *
		 */
		public int shakeAnimationId = -1;

		/**
		 * Optional text message to send to the phone number the remote
		 * command came from after the correct password has been entered
		 * and the "unlock" button pushed.
		 *
		 */
		public String unlockMessage = null;

		/**
		 * Optional text message to send to the phone number the remote
		 * command came from after {@code PASSWORD_BRUTEFORCE_LIMIT} incorrect
		 * password attempts to unlock the phone have been entered.
		 *
		 */
		public String bruteforceMessage = null;

		// required for serialization
		private Parameters(final Parcel parcel) {
			// Fields must be read in exactly the order writeToParcel writes them.
			this.layoutId = parcel.readInt();
			this.emergencyCallButtonId = parcel.readInt();
			this.passwordTextBoxId = parcel.readInt();
			this.passwordButtonId = parcel.readInt();
			this.shakeAnimationId = parcel.readInt();
			this.unlockMessage = parcel.readString();
			// "" is the marker written for null, so an empty message and a missing one both come
			// back as null.
			if (this.unlockMessage.equals("")) this.unlockMessage = null;
			this.bruteforceMessage = parcel.readString();
			if (this.bruteforceMessage.equals("")) this.bruteforceMessage = null;
		}

		/**
		 * Creates a new instance of the parameters.
		 *
		 */
		public Parameters() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel parcel, final int flags) {
			parcel.writeInt(this.layoutId);
			parcel.writeInt(this.emergencyCallButtonId);
			parcel.writeInt(this.passwordTextBoxId);
			parcel.writeInt(this.passwordButtonId);
			parcel.writeInt(this.shakeAnimationId);
			// A null message is written as "", and the reading constructor maps it back to null.
			if (this.unlockMessage != null) parcel.writeString(this.unlockMessage); else parcel.writeString("");
			if (this.bruteforceMessage != null) parcel.writeString(this.bruteforceMessage); else parcel.writeString("");
		}
	}
}
