/*
 * Collects a payment card through the Monri card widget, together with the owner's name, email,
 * address, city and zip code, then tokenizes the card and stores it locally. onCreate fills fields
 * from Settings and loads the stored card list. The save button validates the form, checks for
 * duplicates and starts tokenization with the Monri SDK. A successful token goes to the server
 * through SendMessageTask, and onResponse either saves the card, opens 3DS authentication or
 * reports an error; the 3DS result comes back in onActivityResult. The monriPaymentCard field
 * carries the card model between these callbacks, and saveCardButton stays disabled while a
 * request is in flight.
 */
package com.solteno.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solteno.Globals;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.payment.MonriPayment;
import com.solteno.requests.GenerateMonriPaymentCardPanTokenRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GenerateMonriPaymentCardPanTokenResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AppSettings;
import com.monri.android.Monri;
import com.monri.android.MonriTextUtils;
import com.monri.android.TokenCallback;
import com.monri.android.TokenRequest;
import com.monri.android.model.Card;
import com.monri.android.model.MonriApiOptions;
import com.monri.android.model.Token;
import com.monri.android.view.CardMultilineWidget;
import com.monri.android.view.MonriEditText;
import com.netinformatika.netcab.R;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Implements the SendMessageTask listener so the server's reply to the PAN-token request arrives
 * in onResponse on this activity.
 */
public class MonriPaymentAddCardActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
	private TextInputLayout monriCardOwnerName;
	private TextInputLayout monriCardOwnerEmail;
	private TextInputLayout monriCardOwnerAddress;
	private TextInputLayout monriCardOwnerCity;
	private TextInputLayout monriCardOwnerZipCode;
	private Button saveCardButton;
	/**
	 * Null until generateMonriPaymentCard runs just before the server request, so onResponse and
	 * onActivityResult null-check it before use.
	 */
	private MonriPaymentCardModel monriPaymentCard;
	private Settings settings;
	ProgressBar progressBar;
	/**
	 * Loaded once at the end of onCreate and read only by the duplicate-card check; it is not
	 * reloaded after saveMonriCard writes.
	 */
	List<MonriPaymentCardModel> previouslySavedCards;
	/**
	 * Set by requestEmailAddress even when the picker fails to start, so the focus listener opens
	 * the hint picker at most once per activity instance.
	 */
	private boolean emailAddressRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monri_payment_add_card);

		Toolbar toolbar = findViewById(R.id.toolbar);
		new CustomActionBar(this, toolbar).build(true);

		this.settings = Settings.getInstance(this);
		this.progressBar = findViewById(R.id.monriCardProgressBar);

		monriCardOwnerName = findViewById(R.id.monriCardOwnerName);
		monriCardOwnerEmail = findViewById(R.id.monriCardOwnerEmail);
		monriCardOwnerAddress = findViewById(R.id.monriCardOwnerAddress);
		monriCardOwnerCity = findViewById(R.id.monriCardOwnerCity);
		monriCardOwnerZipCode = findViewById(R.id.monriCardOwnerZipCode);

		// With a stored email the field is prefilled; otherwise focusing the still-empty field
		// offers the system email hint picker, whose result is handled under
		// REQUEST_EMAIL_ADDRESS.
		if(monriCardOwnerEmail.getEditText() != null) {
			if(!settings.getEmail().equals("")) {
				monriCardOwnerEmail.getEditText().setText(settings.getEmail());
			} else {
				monriCardOwnerEmail.getEditText().setOnFocusChangeListener((v, hasFocus) -> {
					if (hasFocus && monriCardOwnerEmail.getEditText().getText().toString().trim().equals("") && !emailAddressRequested) {
						requestEmailAddress();
					}
				});
			}
		}

		// Prefills only when both parts are non-empty, joined by one space: name "A" and surname
		// "B" give "A B".
		if(!settings.getName().equals("") && !settings.getSurname().equals("")) {
			String nameAndSurnameString = settings.getName() + " " + settings.getSurname();
			monriCardOwnerName.getEditText().setText(nameAndSurnameString);
		}

		final CardMultilineWidget cardMultilineWidget = findViewById(R.id.cardInputWidget);
		MonriEditText monriEditText = findViewById(R.id.et_add_source_cvc_ml);

		// Watches the CVC field; once it holds at least three characters and the widget can build
		// a Card, focus jumps to the owner-name field with the cursor at its end.
		monriEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() >= 3 && cardMultilineWidget.getCard() != null) {
					// In Visa-only mode a card of any other brand gets a non-cancelable dialog
					// whose close button clears the whole card widget and returns focus to it.
					if(AppSettings.getOnlyVisaCardsEnabledForMonriPayment()) {
						if(TextUtils.equals("Visa", cardMultilineWidget.getCard().getBrand())) {
							monriCardOwnerName.requestFocus();
							if(monriCardOwnerName.getEditText().getText() != null && monriCardOwnerName.getEditText().getText().length() > 0) {
								monriCardOwnerName.getEditText().setSelection(monriCardOwnerName.getEditText().getText().length());
							}
						} else {
							new AlertDialog.Builder(MonriPaymentAddCardActivity.this)
							.setTitle(getString(R.string.app_name))
							.setMessage(getString(R.string.payment_card_only_visa))
							.setPositiveButton(getString(R.string.close), (dialogInterface, i) -> {
								cardMultilineWidget.clear();
								cardMultilineWidget.requestFocus();
							}).setCancelable(false).create().show();
						}
					} else {
						monriCardOwnerName.requestFocus();
						if(monriCardOwnerName.getEditText().getText() != null && monriCardOwnerName.getEditText().getText().length() > 0) {
							monriCardOwnerName.getEditText().setSelection(monriCardOwnerName.getEditText().getText().length());
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		saveCardButton = findViewById(R.id.saveMonriCardButton);
		// Checks run in order: card present and all owner fields non-empty, then card validity,
		// then duplicates. Because && short-circuits, only the first empty field gets its error
		// shown.
		saveCardButton.setOnClickListener(view -> {
			Card cardToSave = cardMultilineWidget.getCard();
			if (cardToSave != null && validateName() && validateEmail() && validateAddress() && validateCity() && validateZipCode()) {
				if(!cardToSave.validateCard()) {
					Toast.makeText(MonriPaymentAddCardActivity.this, getResources().getString(R.string.payment_card_not_valid), Toast.LENGTH_SHORT).show();
				} else if(newCardIsInThePreviouslySavedMonriCardList(cardToSave.getNumber())) {
					new HapticDialog(MonriPaymentAddCardActivity.this).showHapticDialog(getResources().getString(R.string.app_name),
							getResources().getString(R.string.payment_card_is_already_saved), HapticDialog.HapticDialogButtonType.Close, (dialogResponse, dialogType, dialogDescription) -> {
								setResult(RESULT_OK);
								finish();
							}, HapticDialog.HapticDialogType.DoNothing);
				} else {
					// Disabled to block a second submission; each failure path below turns it back
					// on.
					saveCardButton.setEnabled(false);
					initiateMonriCardTokenization(cardToSave);
				}
			} else {
				Toast.makeText(MonriPaymentAddCardActivity.this, getResources().getString(R.string.payment_card_data_missing), Toast.LENGTH_SHORT).show();
			}
		});

		// Runs inside onCreate, so the list is loaded before any save click can be handled.
		getPreviouslySavedMonriCards();
	}

	/**
	 * All five validators follow one pattern: a trimmed-empty field gets its error text and
	 * returns false, and a filled one clears any earlier error and returns true.
	 */
	private boolean validateName() {
		if (monriCardOwnerName.getEditText().getText().toString().trim().isEmpty()) {
			monriCardOwnerName.setError(getResources().getString(R.string.payment_card_owner_valid_name));
			return false;
		} else {
			monriCardOwnerName.setError(null);
			return true;
		}
	}
	
	private boolean validateEmail() {
		if (monriCardOwnerEmail.getEditText().getText().toString().trim().isEmpty()) {
			monriCardOwnerEmail.setError(getResources().getString(R.string.payment_card_owner_valid_email));
			return false;
		} else {
			monriCardOwnerEmail.setError(null);
			return true;
		}
	}

	private boolean validateAddress() {
		if (monriCardOwnerAddress.getEditText().getText().toString().trim().isEmpty()) {
			monriCardOwnerAddress.setError(getResources().getString(R.string.payment_card_owner_valid_address));
			return false;
		} else {
			monriCardOwnerAddress.setError(null);
			return true;
		}
	}

	private boolean validateCity() {
		if (monriCardOwnerCity.getEditText().getText().toString().trim().isEmpty()) {
			monriCardOwnerCity.setError(getResources().getString(R.string.payment_card_owner_valid_city));
			return false;
		} else {
			monriCardOwnerCity.setError(null);
			return true;
		}
	}

	private boolean validateZipCode() {
		if (monriCardOwnerZipCode.getEditText().getText().toString().trim().isEmpty()) {
			monriCardOwnerZipCode.setError(getResources().getString(R.string.payment_card_owner_valid_zip_code));
			return false;
		} else {
			monriCardOwnerZipCode.setError(null);
			return true;
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}

	private void initiateMonriCardTokenization(Card card) {
		// Monri client built from the app's authenticity token; the request id, timestamp and
		// digest below must use the same uuid and nowAsISO values.
		Monri monri =  new Monri(this, MonriApiOptions.create(AppSettings.getMonriPaymentAuthenticityToken(), false));
		String uuid = UUID.randomUUID().toString();
		// The XXX pattern prints the zone offset; with the zone set to UTC it prints as "Z".
		@SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		TimeZone tz = TimeZone.getTimeZone("UTC");
		df.setTimeZone(tz);
		String nowAsISO = df.format(new Date());
		// SHA-512 of merchant key, random token id and UTC timestamp
		String digest = MonriTextUtils.sha512HashInput(AppSettings.getMonriPaymentMerchantKey() + uuid + nowAsISO);

		TokenRequest tokenRequest = new TokenRequest(uuid, digest, nowAsISO);
		progressBar.setVisibility(View.VISIBLE);
		// PAN tokenization is switched on before createToken, and the progress bar stays visible
		// until a failure path or saveMonriCard's listener hides it.
		card.setTokenizePan(true);
		// On success the Monri token goes to the server in generateCardPanToken. On error the
		// button is re-enabled and the progress bar hidden so the user can retry.
		monri.createToken(tokenRequest, card, new TokenCallback() {
			@Override
			public void onSuccess(Token token) {
				generateCardPanToken(card, token);
			}

			@Override
			public void onError(Exception e) {
				saveCardButton.setEnabled(true);
				Toast.makeText(MonriPaymentAddCardActivity.this, getResources().getString(R.string.payment_add_card_failed_status), Toast.LENGTH_SHORT).show();
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Builds the server request from the app user id and the card model; generateMonriPaymentCard
	 * also stores that model in the monriPaymentCard field, which later steps read. The task runs
	 * on the thread-pool executor and reports back through onResponse.
	 */
	private void generateCardPanToken(Card card, Token token) {
		SendMessageTask sendMessageTask = new SendMessageTask(this, this);
		GenerateMonriPaymentCardPanTokenRequest generateMonriPaymentCardPanTokenRequest = new GenerateMonriPaymentCardPanTokenRequest();
		generateMonriPaymentCardPanTokenRequest.setIdAppUser(settings.getIdAppUser());
		generateMonriPaymentCardPanTokenRequest.setMonriPaymentCard(generateMonriPaymentCard(card, token));
		sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, generateMonriPaymentCardPanTokenRequest);
	}

	@Override
	public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
		// A non-zero response code counts as a transport or server failure and shows the
		// UNKNOWN_ERROR message.
		if(response.getResponse() != 0) {
			saveCardButton.setEnabled(true);
			progressBar.setVisibility(View.GONE);
			Toast.makeText(this, getTransactionStatusMessage(MonriPayment.MonriTransactionStatus.UNKNOWN_ERROR.getValue()), Toast.LENGTH_SHORT).show();
		} else {
			if(response instanceof GenerateMonriPaymentCardPanTokenResponse) {
				GenerateMonriPaymentCardPanTokenResponse monriPaymentCardPanTokenResponse = (GenerateMonriPaymentCardPanTokenResponse) response;
				int transactionStatus = monriPaymentCardPanTokenResponse.getTransactionStatus();
				String panToken = monriPaymentCardPanTokenResponse.getPanToken();

				// Success needs a non-empty PAN token. A CVC that is null, "0" or shorter than
				// three characters is treated as an error, the same rule saveMonriCard applies, so
				// the card is never written.
				if(transactionStatus == MonriPayment.MonriTransactionStatus.TRANSACTION_SUCCESSFUL.getValue() && !panToken.isEmpty()) {
					if(monriPaymentCard == null || monriPaymentCard.getCVC() == null || monriPaymentCard.getCVC().equals("0") || monriPaymentCard.getCVC().length() < 3) {
						saveCardButton.setEnabled(true);
						progressBar.setVisibility(View.GONE);
						Toast.makeText(this, getTransactionStatusMessage(MonriPayment.MonriTransactionStatus.UNKNOWN_ERROR.getValue()), Toast.LENGTH_SHORT).show();
					} else {
						monriPaymentCard.setCardToken(panToken);
						Toast.makeText(this, getTransactionStatusMessage(transactionStatus), Toast.LENGTH_SHORT).show();
						saveMonriCard(monriPaymentCard);
					}
				} else if (transactionStatus == MonriPayment.MonriTransactionStatus.THREEDSAUTH_REQUIRED.getValue()) {
					Intent monriActivityIntent = new Intent(getBaseContext(), ActivityMonri3DSAuthentication.class);
					monriActivityIntent.putExtra("REDIRECTION_ACTION_URL", monriPaymentCardPanTokenResponse.getRedirectionActionUrl());
					monriActivityIntent.putExtra("PAREQ", monriPaymentCardPanTokenResponse.getPaReq());
					monriActivityIntent.putExtra("MD", monriPaymentCardPanTokenResponse.getMD());
					startActivityForResult(monriActivityIntent, Globals.REQUEST_MONRI_3DS_AUTHENTICATION);
				} else {
					saveCardButton.setEnabled(true);
					progressBar.setVisibility(View.GONE);
					Toast.makeText(this, getTransactionStatusMessage(transactionStatus), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After 3DS, an OK result with data and an existing card model stores the returned
		// PAN_TOKEN and saves the card; a cancel only unlocks the form.
		if (requestCode == Globals.REQUEST_MONRI_3DS_AUTHENTICATION) {
			if (resultCode == RESULT_OK && data != null && monriPaymentCard != null) {
				String panToken = data.getStringExtra("PAN_TOKEN");
				monriPaymentCard.setCardToken(panToken);
				Toast.makeText(this, getTransactionStatusMessage(MonriPayment.MonriTransactionStatus.TRANSACTION_SUCCESSFUL.getValue()), Toast.LENGTH_SHORT).show();
				saveMonriCard(monriPaymentCard);
			} else if (resultCode == RESULT_CANCELED) {
				saveCardButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
			}
		} else if (requestCode == Globals.REQUEST_EMAIL_ADDRESS) {
			// The picked credential's id is the email address; the cursor goes to its end and
			// focus moves on to the address field with the keyboard shown.
			if(resultCode == RESULT_OK) {
				Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
				monriCardOwnerEmail.getEditText().setText(credential.getId());
				monriCardOwnerEmail.getEditText().setSelection(monriCardOwnerEmail.getEditText().getText().length());
				monriCardOwnerAddress.requestFocus();
				showKeyboard();
			}
		}
	}

	private void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			// Toggles the soft keyboard forced on, so the address field is ready to type into
			// after the email is picked.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	/**
	 * Maps a transaction status to a user message; any status not matched here, including the
	 * UNKNOWN_ERROR value unless it coincides with one listed, falls through to the generic
	 * not-processed text.
	 */
	private String getTransactionStatusMessage(int status) {
		if(status == MonriPayment.MonriTransactionStatus.TRANSACTION_SUCCESSFUL.getValue()) {
			return getResources().getString(R.string.payment_card_added_successfully_status);
		} else if(status == MonriPayment.MonriTransactionStatus.NOT_ENOUGH_MONEY.getValue()) {
			return getResources().getString(R.string.payment_card_not_enough_money);
		} else if(status == MonriPayment.MonriTransactionStatus.CARD_EXPIRED.getValue()) {
			return getResources().getString(R.string.payment_card_expired_status);
		} else if(status == MonriPayment.MonriTransactionStatus.CARD_SUSPICIOUS.getValue()) {
			return getResources().getString(R.string.payment_card_suspicious_status);
		} else if(status == MonriPayment.MonriTransactionStatus.CARD_SUSPENDED.getValue()) {
			return getResources().getString(R.string.payment_card_suspended_status);
		} else if(status == MonriPayment.MonriTransactionStatus.CARD_STOLEN.getValue()) {
			return getResources().getString(R.string.payment_card_stolen_status);
		} else if(status == MonriPayment.MonriTransactionStatus.CARD_LOST.getValue()) {
			return getResources().getString(R.string.payment_card_lost_status);
		} else if(status == MonriPayment.MonriTransactionStatus.NOT_WHITELISTED.getValue()) {
			return getResources().getString(R.string.payment_card_brand_not_whitelisted);
		} else {
			return getResources().getString(R.string.payment_not_processed_status);
		}
	}
	
	/**
	 * The Monri token id and the trimmed owner fields go into the model. Assigning the field here
	 * is what lets onResponse and onActivityResult find the card later.
	 */
	private MonriPaymentCardModel generateMonriPaymentCard(Card card, Token token) {
		monriPaymentCard = new MonriPaymentCardModel(card, token.getId(), monriCardOwnerName.getEditText().getText().toString().trim(),
				monriCardOwnerAddress.getEditText().getText().toString().trim(), monriCardOwnerCity.getEditText().getText().toString().trim(),
				monriCardOwnerZipCode.getEditText().getText().toString().trim(), monriCardOwnerEmail.getEditText().getText().toString().trim());
		return monriPaymentCard;
	}

	private void saveMonriCard(MonriPaymentCardModel monriPaymentCard) {
		// Returns without storing anything when the CVC is null, "0" or shorter than three
		// characters.
		if(monriPaymentCard.getCVC() == null || monriPaymentCard.getCVC().equals("0") || monriPaymentCard.getCVC().length() < 3) return;
		SharedPreferences sharedPreferences = getSharedPreferences("MonriPaymentCards", Context.MODE_PRIVATE);
		// Hides the progress bar, returns RESULT_OK and finishes once the list key changes. It is
		// registered before apply and removed right after, so it relies on apply's change
		// notification arriving before the unregister call.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> {
		    if(key.equals("MonriPaymentCardsList")) {
				progressBar.setVisibility(View.GONE);
				setResult(RESULT_OK);
				finish();
			}
		};
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
		Gson gson = new Gson();
		Type type = new TypeToken<List<MonriPaymentCardModel>>(){}.getType();
		String json = sharedPreferences.getString("MonriPaymentCardsList", "");
		List<MonriPaymentCardModel> cardList;
		// An empty string means no list was stored yet, so a new list is started instead of
		// parsing.
		if(!json.equals("")) {
			cardList = gson.fromJson(json, type);
		} else {
			cardList = new ArrayList<>();
		}
		// Only the first stored card becomes the default: an empty list gives true, and a list
		// already holding two cards gives false.
		monriPaymentCard.setDefaultPaymentCard(cardList.size() == 0);
		cardList.add(monriPaymentCard);
		// The whole list is written back as one JSON string under the same key, and that write
		// triggers the listener above.
		sharedPreferences.edit().putString("MonriPaymentCardsList", gson.toJson(cardList)).apply();
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Reads the same preferences file, key and list type that saveMonriCard writes; a missing
	 * value gives an empty list.
	 */
	private void getPreviouslySavedMonriCards() {
		SharedPreferences sharedPreferences = getSharedPreferences("MonriPaymentCards", Context.MODE_PRIVATE);
		Gson gson = new Gson();
		Type type = new TypeToken<List<MonriPaymentCardModel>>(){}.getType();
		String json = sharedPreferences.getString("MonriPaymentCardsList", "");
		if(!json.equals("")) {
			previouslySavedCards = gson.fromJson(json, type);
		} else {
			previouslySavedCards = new ArrayList<>();
		}
	}

	/**
	 * A linear scan comparing card numbers with exact string equality; a null or empty list means
	 * no duplicate.
	 */
	private boolean newCardIsInThePreviouslySavedMonriCardList(String cardNumber) {
		if(previouslySavedCards != null && previouslySavedCards.size() > 0) {
			for(MonriPaymentCardModel monriPaymentCardModel : previouslySavedCards) {
				if (monriPaymentCardModel.getNumber().equals(cardNumber)) {
					return true;
				}
			}
		}
		return false;
	}

	private void requestEmailAddress() {
		HintRequest hintRequest = new HintRequest.Builder().setEmailAddressIdentifierSupported(true).build();

		// Hint request limited to email addresses; the returned PendingIntent opens the system
		// account picker.
		PendingIntent intent = Credentials.getClient(getApplicationContext()).getHintPickerIntent(hintRequest);
		try {
			startIntentSenderForResult(intent.getIntentSender(), Globals.REQUEST_EMAIL_ADDRESS, null, 0, 0, 0, new Bundle());
		} catch (Exception e) {
			// A failure to start the picker is only logged, and the email field stays available
			// for manual entry.
			e.printStackTrace();
		}

		emailAddressRequested = true;
	}

}
