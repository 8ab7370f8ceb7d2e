/*
 * Waits for an NFC tag tap and then runs one tag operation chosen by the launching intent: write
 * NDEF records, lock or unlock read and write access, erase, set up a counter or GPO, or read a
 * locked NDEF file. onCreate reads the action, passwords and records from the intent extras.
 * onResume turns on foreground dispatch so a tap comes back to this same activity through
 * onNewIntent, which calls dispatchAction. Each operation acts on the application's current tag
 * and passes its outcome to reportResult, which stores it in the application object. A write that
 * needs a password keeps the activity open, asks for the password, and retries on the next tap.
 */
package com.telrovia.demo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcActivity;
import com.telrovia.NFC.NfcTag;
import com.telrovia.ndef.MessageWriter;
import com.telrovia.ndef.MultipleRecord;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.TagWriteStatus;
import com.telrovia.util.ConfirmDialogFragment;
import com.telrovia.util.LabelIndexPair;
import com.telrovia.util.PasswordDialog;
import com.telrovia.util.TagAccessCommand;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class WaitForNFCTapActivity extends NfcActivity implements ConfirmDialogFragment.ConfirmDialogListener,
		PasswordDialog.PasswordCallback {
	/**
	 * nfcState holds which of these onResume found; UNKNOWN is only the initial value, because
	 * onCreate sets ENABLED before the first onResume check.
	 */
	public enum NfcState {STATE_NFC_UNKNOWN, STATE_NFC_NOT_AVAILABLE, STATE_NFC_NOT_ENABLED, STATE_NFC_ENABLED}

	;
	private NfcState nfcState = NfcState.STATE_NFC_UNKNOWN;
	private String logTag = "Wait4TapActivity";

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	private List<Map<String, String>> tagRecords = null;

	/**
	 * Set when records arrive from the phonebook screen, or when a write found no usable tag;
	 * writeRecords clears it once a write has actually been attempted.
	 */
	private boolean pendingWrite = false;
	/**
	 * Result of the last write attempt; it starts as the IO error and is overwritten by each
	 * writeMessage call.
	 */
	TagWriteStatus writeStatus = TagWriteStatus.WRITE_STATUS_ERR_IO;

	private String defaultKeyText = "ABCD";
	/**
	 * dispatchAction finishes after a write only while this is true; writeRecords clears it when
	 * it opens the password dialog, so the activity stays open for the retry tap.
	 */
	private boolean finishAfterWrite = true;

	/**
	 * Notification stream volume, read once in onCreate.
	 */
	int streamVolume = 0;

	/**
	 * Records from the "arrayToWrite" extra; onCreate sets this only when the intent comes from
	 * the phonebook screen, and writeRecords reads it.
	 */
	private List<NdefRecordBase> recordsToWrite;

	private Boolean fromPhonebook;

	//Intent parameters
	private String password;
	/**
	 * Read-access password from the "rightAccess" extra; handleIntent pads it into
	 * readPasswordBytes.
	 */
	private String rightAccess;


	//Global variables:
	private byte[] paddedPassword;
	/**
	 * Same padding applied to rightAccess; used by the lockRead and unlockRead calls.
	 */
	private byte[] readPasswordBytes;

	/**
	 * Operation that dispatchAction runs on the next tap, taken from the WAIT_FOR_TAP_ACTION
	 * extra.
	 */
	private TagAccessCommand.Action tapAction;
	/**
	 * counterValue, gpoConfig and gpoEnabled come from intent extras, with the defaults 0, 0 and
	 * false.
	 */
	private int counterValue;
	private int gpoConfig;
	private boolean gpoEnabled;

	/**
	 * Unpadded UTF-8 bytes of password; only the part-number branch in lockNdefWrite and
	 * unlockNdefWrite sends these instead of the padded form.
	 */
	byte[] passwordBytes;

	/**
	 * 16-byte key passed as the last argument to every generic lock and unlock call in this class.
	 */
	static final byte[] zeroKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Set by onPasswordEntered and null until then; writeRecords uses this to choose between
	 * prompting for a password and retrying with it.
	 */
	private String enteredPassword;

	/**
	 * beep 1 marks the current tag's last result as good, 0 marks it failed, and any other value
	 * leaves the flag as it was. Whatever the tag state, writing is re-enabled, the title goes to
	 * setLastUid and the message to setLastTagId. beep is returned unchanged so callers can pass
	 * it on.
	 */
	private int reportResult(String title, String message, int beep) {
		NFCApplication app = (NFCApplication) getApplication();

		if (app.getCurrentTag() == null) {
			// No tag was delivered, so there is none to mark.
		} else if (beep == 0) {
			NFCApplication.getInstance().getCurrentTag().lastResultOk = false;
		} else if (beep == 1) {
			NFCApplication.getInstance().getCurrentTag().lastResultOk = true;

		}
		app.setWriteEnabled(true);
		app.setLastUid(title);
		app.setLastTagId(message);

		return beep;
	}

	/**
	 * Runs the operation chosen by tapAction on the application's current tag and then finishes
	 * the activity. Only WRITE_NDEF_FILE can leave it open, when writeRecords has asked for a
	 * password and cleared finishAfterWrite.
	 */
	private void dispatchAction(Intent intent) {
		switch (tapAction) {
			case UNDEFINED_ACTION:
				finish();
				break;
			case LOCK_WRITE_ACCESS:
				lockNdefWrite();
				finish();
				break;
			case UNLOCK_WRITE_ACCESS:
				unlockNdefWrite();
				finish();
				break;
			case LOCK_READ_ACCESS:
				lockNdefRead();
				finish();
				break;
			case UNLOCK_READ_ACCESS:
				unlockNdefRead();
				finish();
				break;
			case LOCK_READWRITE_ACESS:
				lockReadWrite();
				finish();
				break;
			case UNLOCK_READWRITE_ACESS:
				unlockReadWrite();
				finish();
				break;
			case SETSTATE_GPO:
				toggleGpo();
				finish();
				break;
			case ERASE_NDEF:
				eraseNdef();
				finish();
				break;
			case SETUP_COUNTER:
				setupCounter(counterValue);
				finish();
				break;
			case SETSTATE_CFGGPO:
				setupConfigGpo(gpoConfig);
				finish();
				break;
			case UNLOCK_READ_NDEF_FILE:
				readLockedNdef();
				finish();
				break;
			case WRITE_NDEF_FILE:
				writeNdef();
				// After the password dialog has been shown this is false, so the next tap comes
				// back through this case and writeRecords retries with the entered password.
				if (finishAfterWrite) finish();
				break;
			default:
				finish();
		}
	}


	/**
	 * Writes recordsToWrite as one message to the current tag and reports the outcome. If the tag
	 * says a password is required and none has been entered yet, it shows the password dialog and
	 * returns without reporting. On the following tap enteredPassword is set and the write is
	 * repeated with it.
	 */
	private void writeRecords() {
		String noFragmentMessage = getString(R.string.ndef_simple_msg_write_no_fragment);
		String writeErrorTitle = getString(R.string.ndef_write_error);

		// The MessageWriter is sized to the record count, so recordsToWrite must be non-null here,
		// which holds on the phonebook path.
		MultipleRecord multipleRecord = new MultipleRecord(new MessageWriter(recordsToWrite.size()), recordsToWrite);

		if (multipleRecord != null) {
			final NfcTag tag = ((NFCApplication) getApplication()).getCurrentTag();

			// A missing tag, or one without NDEF support, skips the write and goes to the else
			// branch, which reports a failure.
			if (tag != null && tag.isNdefSupported()) {

				String title = writeErrorTitle;
				String message = noFragmentMessage;
				int beep = 0;

				boolean passwordUsed = false;

				if (tag != null) {
					// The first attempt is always made without a password.
					writeStatus = tag.writeMessage(multipleRecord);
					if (writeStatus == TagWriteStatus.WRITE_STATUS_ERR_PASSWORD_REQUIRED) {
						// Ask for the password first; the write is retried once it has been entered
						if(enteredPassword == null) {
							PasswordDialog dialog = PasswordDialog
									.newInstance(getString(R.string.pw_title),
											getString(R.string.pw_writemsg),
											getString(R.string.pw_button_ok),
											getString(R.string.pw_button_cancel));
							dialog.show(getSupportFragmentManager(), "write_password_dialog");

							finishAfterWrite = false;
							return;
						}

						// Retry with the password the user typed; finishAfterWrite is restored so
						// the activity closes after this attempt whatever its result.
						writeStatus = NFCApplication.getInstance().getCurrentTag().writeMessageWithPassword(multipleRecord, enteredPassword);
						finishAfterWrite = true;
						passwordUsed = true;

					}
				}

				// Any attempt that reaches this point counts as done, so the pending flag is
				// cleared.
				if (pendingWrite) {
					pendingWrite = false;
				}

				// Only WRITE_STATUS_OK sets beep to 1; every other status keeps 0, so reportResult
				// marks the tag's last result as failed.
				switch (writeStatus) {
					case WRITE_STATUS_OK:
						beep = 1;
						// After a successful password write the tag is also unlocked with the same
						// password, and the session is marked active.
						if (passwordUsed) {
							NFCApplication.getInstance().getCurrentTag().unlockWithPassword(enteredPassword);
							NFCApplication.getInstance().setSessionActive(true);
						}

						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_ok);
						break;

					case WRITE_STATUS_ERR_PASSWORD_REQUIRED:

						title = getString(R.string.ndef_write_LockReq);
						message = getString(R.string.ndef_simple_msg_write_locked);

						break;
					case WRITE_STATUS_ONGOING:

						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_ongoing);
						break;

					case WRITE_STATUS_ERR_TAG_LOST:

						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_err_tag_lost);
						break;
					case WRITE_STATUS_ERR_IO:

						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_err_io);
						break;
					case WRITE_STATUS_ERR_MALFORMED_STRUCTURE:

						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_err_bad_msg);
						break;
					case WRITE_STATUS_ERR_READ_ONLY_TAG:
						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_err_ro_tag);
						break;
					case WRITE_STATUS_ERR_LOCKED_TAG_NOT_SUPPORTED:
						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_err_locked_not_supported);
						break;
					case WRITE_STATUS_ERR_NOT_SUPPORTED:

						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_err_not_supported);
						break;
					case WRTIE_STATUS_ERR_MEMORY_NOT_ENOUGH:
						title = "Tag memory not enough error";
						// For this status the message text comes from the tag object rather than
						// from string resources.
						message = NFCApplication.getInstance().getCurrentTag().memoryErrorMessage;
						break;
					default:
						title = getString(R.string.ndef_write_success);
						message = getString(R.string.ndef_simple_msg_write_cancel);
						break;
				}

				reportResult(title, message, beep);

			}
			else {
				String title = "Write on the Tag";
				String message = "Error on write or tag not supported";
				int beep = 0;

				beep = reportResult(title, message, beep);
				// The write stays pending so that a later tap can still carry it out.
				pendingWrite = true;
			}

		}

	}

	/**
	 * Stores the typed password in both password and enteredPassword. It does not write anything
	 * itself; the retry happens in writeRecords on the next tap.
	 */
	@Override
	public void onPasswordEntered(DialogFragment dialog) {
		String password = ((PasswordDialog)dialog).passwordText;
		this.password = password;
		this.enteredPassword = password;
		dialog.dismiss();
	}

	/**
	 * The tag argument is the fragment tag, which onResume looks up so that it does not show a
	 * second copy of the dialog.
	 */
	public void showTagDialog(String title, String message, String cancelButton, boolean isWriting, String tag) {

		ConfirmDialogFragment infoDialog = ConfirmDialogFragment.newInstance(title, message, cancelButton, isWriting);
		infoDialog.show(getSupportFragmentManager(), tag);


	}

	/**
	 * Cancel on a confirm dialog marks the current tag's last result as failed and closes the
	 * activity.
	 */
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

		Log.v(getClass().getName(), "onDialogPasswordNegativeClick()");

		NFCApplication.getInstance().getCurrentTag().lastResultOk = false;
		dialog.dismiss();

		finish();

	}

	/**
	 * Method that sets up the tag counter
	 *
	 * @param counterLimit counter value to set
	 * @return the result code of the operation
	 */
	public int setupCounter(int counterLimit) {


		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;


		// Each operation returns a label and an index. The index becomes the beep code for
		// reportResult and the label its message; the GPO, toggle and erase methods below work the
		// same way.
		labelIndexPair = tag.getOperations().setupCounter(tag, counterLimit);


		String titleSetup = "Set up counter";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;

	}

	/**
	 * Reads every tap parameter from the intent. Missing string extras come back as null, which
	 * leaves the matching padded array null; passwordBytes is assigned only when a password is
	 * present.
	 */
	public void handleIntent(Intent intent) {
		password = "";
		password = intent.getStringExtra("password");

		rightAccess = "";
		rightAccess = intent.getStringExtra("rightAccess");

		gpoEnabled = intent.getBooleanExtra("gpoEnabled", false);
		gpoConfig = intent.getIntExtra("gpoConfig", 0);
		counterValue = intent.getIntExtra("counterValue", 0);

		// Passwords are padded to 16 bytes with 0xFF
		paddedPassword = null;
		// A missing extra leaves the padded array null. The password dialog takes at most 16
		// characters, as a Type 4 password has 16 bytes. Example: "1234" gives 31 32 33 34
		// followed by twelve 0xFF bytes.
		if (password != null) {
			paddedPassword = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
			// For the copy to succeed, the UTF-8 form must fit in the 16-byte array.
			passwordBytes = password.getBytes(Charset.forName("UTF-8"));
			System.arraycopy(passwordBytes, 0, paddedPassword, 0, passwordBytes.length);
		}


		// rightAccess is padded the same way. It uses a local array, so the passwordBytes field
		// keeps the write password's bytes.
		readPasswordBytes = null;
		if (rightAccess != null) {
			readPasswordBytes = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
			byte[] passwordBytes = rightAccess.getBytes(Charset.forName("UTF-8"));
			System.arraycopy(passwordBytes, 0, readPasswordBytes, 0, passwordBytes.length);

		}
	}

	/**
	 * Dismissing the wait dialog cancels the pending operation and closes the activity.
	 */
	@Override
	public void onDialogDismissed(DialogFragment dialog) {

		Log.v(getClass().getName(), "onInforamDialogPositiveClick()");
		tapAction = TagAccessCommand.Action.UNDEFINED_ACTION;
		fromPhonebook = false;
		finish();

	}

	/**
	 * @param gpoMode GPO configuration to set
	 * @return the result code of the operation
	 */
	public int setupConfigGpo(int gpoMode) {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		// The GPO mode here is the gpoConfig extra passed in by dispatchAction.
		LabelIndexPair labelIndexPair = tag.getOperations().configureGpo(tag, gpoMode);

		String titleSetup = "Set up config GPO";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;


		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	public int lockNdefWrite() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;

		//NTAG tags use their specific protocol, others the generic one
		if (tag.getPartNumber().equals("NTAG213") || tag.getPartNumber().equals("NTAG210") || tag.getPartNumber().equals("NTAG212") || tag.getPartNumber().equals("NTAG215") || tag.getPartNumber().equals("NTAG216") ) {
			labelIndexPair = tag.getNtagOperations().lockTag(passwordBytes);
		}else{
			//We use the generic protocol
			labelIndexPair = tag.getOperations().lockWrite(tag, paddedPassword, zeroKey);
		}

		// A null result is reported as a failure with index 0, so reportResult marks the tag's
		// result as failed.
		if (labelIndexPair == null) {
			labelIndexPair = new LabelIndexPair("Tag detect error ,Please tap again !", 0);
		}

		String titleSetup = "NDEF lock write ";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	/**
	 * Mirrors lockNdefWrite, with the same part-number split, the same password choice and the
	 * same null handling.
	 */
	public int unlockNdefWrite() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;

		String titleSetup = "NDEF unlock write ";
		int beepSetup = 0;

		//NTAG tags use their specific protocol, others the generic one
		if (tag.getPartNumber().equals("NTAG213") || tag.getPartNumber().equals("NTAG210") || tag.getPartNumber().equals("NTAG212") || tag.getPartNumber().equals("NTAG215") || tag.getPartNumber().equals("NTAG216") ) {
			labelIndexPair = tag.getNtagOperations().unlockTag(passwordBytes);
		}else{
			//We use the generic protocol
			labelIndexPair = tag.getOperations().unlockWrite(tag, paddedPassword, zeroKey);

		}
		if (labelIndexPair == null) {
			labelIndexPair = new LabelIndexPair("Tag detect error ,Please tap again !", 0);
		}

		beepSetup = labelIndexPair.index;

		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	public int lockNdefRead() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;

		// Locking read passes both the write password and the read password, while unlocking read
		// below needs only the read password.
		labelIndexPair = tag.getOperations().lockRead(tag, paddedPassword, readPasswordBytes, zeroKey);

		if (labelIndexPair == null) {
			labelIndexPair = new LabelIndexPair("Tag detect error ,Please tap again !", 0);
		}

		String titleSetup = "NDEF lock read ";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	public int unlockNdefRead() {
		final NFCApplication app = (NFCApplication) getApplication();

		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;

		labelIndexPair = tag.getOperations().unlockRead(tag, readPasswordBytes, zeroKey);

		if (labelIndexPair == null) {
			labelIndexPair = new LabelIndexPair("Tag detect error ,please tap again !", 0);
		}

		String titleSetup = "NDEF unlock read ";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	/**
	 * Locks write first and locks read only if that step succeeded. An index of 0 from either step
	 * stops there and reports that step's own message; only when both indexes are non-zero is a
	 * combined success reported with beep 1. Example: lockWrite returns index 1 and lockRead
	 * returns 0, so the lockRead label is reported with beep 0.
	 */
	public int lockReadWrite() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;
		LabelIndexPair labelIndexPairPassword;

		labelIndexPair = tag.getOperations().lockWrite(tag, paddedPassword, zeroKey);

		int beep;
		String titleSetup;
		int beepSetup;
		String messageSetup;

		if (labelIndexPair == null) {
			titleSetup = "NDEF lock read and write ";
			messageSetup = "Tag detect error,please tap again !";
			beepSetup = 0;
			beep = reportResult(titleSetup, messageSetup, beepSetup);
		} else {
			if (labelIndexPair.index == 0) {
				titleSetup = "NDEF lock read and write ";
				beepSetup = labelIndexPair.index;
				messageSetup = labelIndexPair.label;
				beep = reportResult(titleSetup, messageSetup, beepSetup);

			} else {

				labelIndexPairPassword = tag.getOperations().lockRead(tag, paddedPassword, readPasswordBytes, zeroKey);
				if (labelIndexPairPassword.index == 0) {
					titleSetup = "NDEF lock read and write ";
					beepSetup = labelIndexPairPassword.index;
					messageSetup = labelIndexPairPassword.label;
					beep = reportResult(titleSetup, messageSetup, beepSetup);
				} else {
					titleSetup = "NDEF lock read and write ";
					beepSetup = 1;
					messageSetup = "Success in locking read and write";
					beep = reportResult(titleSetup, messageSetup, beepSetup);
				}
			}
		}

		return beep;
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_write_nfc);
		// Below Android O the screen is held in portrait.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		PackageManager pm = this.getPackageManager();

		Intent intent = getIntent();

		if (intent == null) {
			finish();
		}


		// Only the phonebook path supplies records to write, and it also marks the write as
		// pending.
		fromPhonebook = intent.getBooleanExtra("fromMenuphonebookScreen", false);

		if (fromPhonebook) {
			pendingWrite = true;
			recordsToWrite = (List<NdefRecordBase>) intent.getSerializableExtra("arrayToWrite");
		}

		tapAction = TagAccessCommand.Action.UNDEFINED_ACTION;

		// An absent extra leaves tapAction null and replaces the UNDEFINED_ACTION set just above.
		tapAction = (TagAccessCommand.Action) intent.getSerializableExtra("WAIT_FOR_TAP_ACTION");

		handleIntent(intent);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Assumed enabled until onResume checks the hardware and the adapter.
		nfcState = NfcState.STATE_NFC_ENABLED;

		// Taps come back to this activity as a single-top intent, so an instance already on top
		// receives them in onNewIntent instead of a new copy being started.
		Intent tapIntent = new Intent(this, WaitForNFCTapActivity.class);
		tapIntent.putExtra("tab_number", 0);
		pendingIntent = PendingIntent.getActivity(this, 0, tapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each tag tap delivered by foreground dispatch arrives here and runs the chosen operation.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		dispatchAction(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Android requires foreground dispatch to be disabled before the activity pauses. Only
		// onResume's enabled state turned it on; without NFC there is no adapter.
		if (nfcState == NfcState.STATE_NFC_ENABLED) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final NFCApplication app = (NFCApplication) getApplication();
		// The checks run in order: no NFC hardware, then adapter switched off, then enabled. Only
		// the enabled case turns on foreground dispatch, so only then can taps reach onNewIntent.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) == false) {
			nfcState = NfcState.STATE_NFC_NOT_AVAILABLE;
		} else if (nfcAdapter.isEnabled() == false) {
			nfcState = NfcState.STATE_NFC_NOT_ENABLED;
		} else {
			nfcState = NfcState.STATE_NFC_ENABLED;
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}

		String title = null;
		String message = null;
		boolean isWriting = false;

		switch (nfcState) {
			case STATE_NFC_NOT_AVAILABLE:
				title = "Write on NFC tag";
				message = "NFC feature not available on your mobile";
				break;
			case STATE_NFC_NOT_ENABLED:
				title = "Write on NFC tag";
				message = "NFC feature not yet enable, please enable it.";
				break;
			case STATE_NFC_ENABLED:
				title = "Write on NFC tag";
				message = "Place tag under mobile.";
				// Only the enabled case opens the dialog in its writing mode; the other two just
				// show why no tap can be read.
				isWriting = true;
				break;
			default:
				title = null;
				message = null;
				break;
		}

		// The wait dialog is looked up by its fragment tag, so a repeated onResume does not stack
		// a second copy.
		ConfirmDialogFragment writeTagDialog = (ConfirmDialogFragment) getSupportFragmentManager().findFragmentByTag("write_tag_dialog");
		if (writeTagDialog == null) {
			showTagDialog(title, message, "CANCEL", isWriting, "write_tag_dialog");
		}
	}

	/**
	 * Method that sets gpo mode to gpo,
	 * gpo mode can be set to enabled or disabled
	 *
	 * @return the result code of the operation
	 */
	public int toggleGpo() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		// The state to set comes from the gpoEnabled extra.
		LabelIndexPair labelIndexPair = tag.getOperations().setGpoState(tag, gpoEnabled);

		String titleSetup = "Toggle GPO";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	public int eraseNdef() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair = tag.getOperations().eraseNdef(tag);

		String titleSetup = "Erase NDEF ";
		int beepSetup = labelIndexPair.index;
		String messageSetup = labelIndexPair.label;

		int beep = reportResult(titleSetup, messageSetup, beepSetup);

		return beep;
	}

	/**
	 * Unlocks read first, then write, the reverse of the order in lockReadWrite. Each step is
	 * judged by its label text rather than its index: the write step runs only if the read label
	 * contains the read-success phrase, and a combined success with beep 1 needs the write label
	 * to contain the write-success phrase.
	 */
	public int unlockReadWrite() {
		final NFCApplication app = (NFCApplication) getApplication();
		final NfcTag tag = app.getCurrentTag();

		LabelIndexPair labelIndexPair;
		LabelIndexPair labelIndexPairPassword;

		labelIndexPair = tag.getOperations().unlockRead(tag, readPasswordBytes, zeroKey);

		String titleSetup;
		int beepSetup;
		String messageSetup;
		int beep;

		if (labelIndexPair == null) {
			titleSetup = "NDEF Unlock read and write ";
			messageSetup = "Tag detect error,please tap again !";
			beepSetup = 0;
			beep = reportResult(titleSetup, messageSetup, beepSetup);
		} else {
			if (labelIndexPair.label.contains("Successfully unLocked in read") == false) {

				titleSetup = "NDEF Unlock read and write ";
				beepSetup = labelIndexPair.index;
				messageSetup = labelIndexPair.label;
				beep = reportResult(titleSetup, messageSetup, beepSetup);

			} else {

				labelIndexPairPassword = tag.getOperations().unlockWrite(tag, paddedPassword, zeroKey);
				if (labelIndexPairPassword.label.contains("Successfully unLocked in write") != true) {
					titleSetup = "NDEF Unlock read and write ";
					beepSetup = labelIndexPairPassword.index;
					messageSetup = labelIndexPairPassword.label;
					beep = reportResult(titleSetup, messageSetup, beepSetup);
				} else {
					titleSetup = "NDEF Unlock read and write ";
					beepSetup = 1;
					messageSetup = "Success in unlocking read and write";
					beep = reportResult(titleSetup, messageSetup, beepSetup);
				}
			}
		}


		return beep;
	}

	/**
	 * Unlocks the current tag with the plain password string. A return of 1 counts as success,
	 * marks the session active and reports beep 1; any other value reports beep 0.
	 */
	public void readLockedNdef() {
		String title;
		String message;
		int beep = 0;


		if (1 == NFCApplication.getInstance().getCurrentTag().unlockWithPassword(password))
		{

			NFCApplication.getInstance().setSessionActive(true);
			title = "Read locked NDEF file";
			message = "Success in reading NDEF file ";
			beep = 1;
		}
		else {
			title = "Read locked NDEF file";
			message = "Fail in reading NDEF File";
		}

		reportResult(title, message, beep);

	}

	/**
	 * Entry point for WRITE_NDEF_FILE; dispatchAction decides afterwards whether to finish.
	 */
	public void writeNdef() {

		writeRecords();


	}
}
