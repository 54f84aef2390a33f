/*
 * Collects a phone number through a country-code picker bound to an edit field and asks the host
 * activity, which must implement FragmentPhoneAuthenticationListener, to start phone
 * authentication. A button click or startAuthentication sends the picker's full "+"-prefixed
 * number only when the picker judges it valid, and otherwise puts an error on the field.
 * finalPhoneNumber remembers the last accepted number and is written back into the picker in
 * onResume through setPhoneNumber. setPhoneNumber routes numbers with country code 383 through
 * phoneWasProblematic instead of the picker's setFullNumber.
 */
package com.solteno.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.netinformatika.netcab.R;

public class FragmentPhoneAuthentication extends Fragment {
    private FragmentPhoneAuthenticationListener listener;
    private ProgressBar phoneAuthProgressBar;
    private EditText authPhoneNumber;
    private Spinner authPhoneNumberPrefix;
    TextInputLayout phoneAuthInputLayout;
    private Button authenticatePhoneNumberButton;
    private String finalPhoneNumber;

    CountryCodePicker ccp;

    private static final String TAG = "KOSOVO JE SRBIJA";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_authorization, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        phoneAuthInputLayout=view.findViewById(R.id.phoneAuthInputLayout);
        authPhoneNumber=view.findViewById(R.id.authPhoneNumber);
        ccp = view.findViewById(R.id.ccp);
        // After registration the picker combines its selected country code with the typed digits
        // for isValidFullNumber and getFullNumberWithPlus.
        ccp.registerCarrierNumberEditText(authPhoneNumber);
        ccp.showNameCode(false);

        authenticatePhoneNumberButton=view.findViewById(R.id.authenticatePhoneNumberButton);
        phoneAuthProgressBar=view.findViewById(R.id.phoneAuthProgressBar);
        authenticatePhoneNumberButton.setOnClickListener(v -> {
            if(ccp.isValidFullNumber()){
                // The progress bar is shown only on the valid path and is never hidden in this
                // class.
                phoneAuthProgressBar.setVisibility(View.VISIBLE);
                // Stored so onResume can refill the picker with the same number.
                finalPhoneNumber=ccp.getFullNumberWithPlus();
                listener.initiatePhoneAuthentication(ccp.getFullNumberWithPlus());
            }else{
                authPhoneNumber.setError(getString(R.string.fui_invalid_phone_number));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped until a valid number has been stored, so a fresh fragment keeps whatever the
        // picker shows.
        if(finalPhoneNumber!=null && !finalPhoneNumber.equals("")){
            setPhoneNumber(finalPhoneNumber);
        }
    }

    public void setPhoneNumber(String phoneNumber){
        // For code 383 the helper has already set the country and the digits, so setFullNumber is
        // skipped.
        if(!phoneWasProblematic(phoneNumber)){
            ccp.setFullNumber(phoneNumber);
        }
        // Validity is checked after either path. On success the stored number becomes the
        // normalized one, and on failure the previous value is kept and the field shows an error.
        if(ccp.isValidFullNumber()){
            finalPhoneNumber=ccp.getFullNumberWithPlus();
        }else{
            authPhoneNumber.setError(getString(R.string.fui_invalid_phone_number));

        }
    }

    public void startAuthentication(){
        // Does nothing until a number has been stored, and then sends the picker's current number
        // rather than finalPhoneNumber.
        if(finalPhoneNumber!=null && !finalPhoneNumber.equals("")){
            if(ccp.isValidFullNumber()){
                phoneAuthProgressBar.setVisibility(View.VISIBLE);
                listener.initiatePhoneAuthentication(ccp.getFullNumberWithPlus());
            }else{
                authPhoneNumber.setError(getString(R.string.fui_invalid_phone_number));
            }
        }
    }

    /**
     * Returns true only when the input parses with code 383. As a side effect it sets the picker
     * country and writes the rest of the number into the field. The empty region means input
     * without a leading "+" throws NumberParseException and returns false. For example,
     * "+38344123456" gives code 383, and removing "+383" leaves "44123456".
     */
    private boolean phoneWasProblematic(String phoneNumber) {
        Log.d(TAG, "phoneWasProblematic: received "+phoneNumber);
        PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsedNumber=phoneUtil.parse(phoneNumber, "");
            int countryCode=parsedNumber.getCountryCode();
            if(countryCode==383){
                Log.d(TAG, "phoneWasProblematic: true for"+countryCode);
                ccp.setCountryForPhoneCode(countryCode);
                phoneNumber=phoneNumber.replace("+"+countryCode,"");
                // Clearing and then appending leaves the cursor after the inserted digits.
                authPhoneNumber.setText("");
                authPhoneNumber.append(phoneNumber);
                return true;
            }

        } catch (NumberParseException e) {
            // Unparseable input is treated as not special, so the caller falls back to
            // setFullNumber.
            return false;
        }


        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener interface is rejected at attach time, so
        // listener is non-null until onDetach.
        if(context instanceof FragmentPhoneAuthenticationListener){
            listener=(FragmentPhoneAuthenticationListener) context;

        }else{
            throw new RuntimeException(context.toString()
                    + " must implement FragmentPhoneAuthenticationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private boolean phoneNumberIsValid(){
        String[] country=(String[])authPhoneNumberPrefix.getSelectedItem();
        if(country.length==2){
            if(country[0].equals("CS")&& country[1].equals("+381")){
                country[0]="RS";
            }
        }
        PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parsedNumber=phoneUtil.parse(authPhoneNumber.getText().toString(), country[0]);
            finalPhoneNumber="+"+parsedNumber.getCountryCode()+parsedNumber.getNationalNumber();
            if(!phoneUtil.isPossibleNumber(parsedNumber) || !phoneUtil.isValidNumber(parsedNumber)){

                if(authPhoneNumber.getText().toString().startsWith("0")){
                    Phonenumber.PhoneNumber secondParsedNumber=phoneUtil.parse(authPhoneNumber.getText().toString().substring(1), country[0]);
                    finalPhoneNumber="+"+secondParsedNumber.getCountryCode()+secondParsedNumber.getNationalNumber();
                    if(!phoneUtil.isPossibleNumber(secondParsedNumber)){
                        return false;
                    }

                    if(!phoneUtil.isValidNumber(secondParsedNumber)){
                        return false;
                    }

                }else{
                    return false;
                }
            }
        } catch (NumberParseException e) {
            return false;
        }

        return true;
    }


    public interface FragmentPhoneAuthenticationListener {
        void initiatePhoneAuthentication(String phoneNumber);
    }
}
