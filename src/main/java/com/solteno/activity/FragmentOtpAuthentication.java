/*
 * Collects a six-digit one-time code and reports it to the host activity, which must implement
 * FragmentOtpAuthenticationListener or attaching fails. The code can be typed into either of two
 * fields or pushed in through fillOtpCode, and reaching six characters calls otpCodeEntered unless
 * the autoVerified flag is set. A 60-second countdown keeps the resend text inert. When it ends,
 * the text becomes clickable, and one click calls resendVerificationCode and disables the click
 * again. setPhoneNumber must run before the view is created for the number to appear in the
 * prompt.
 */
package com.solteno.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.firebase.ui.auth.ui.phone.SpacedEditText;
import com.firebase.ui.auth.util.ui.BucketedTextChangeListener;
import com.netinformatika.netcab.R;

public class FragmentOtpAuthentication extends Fragment implements View.OnClickListener {
    private FragmentOtpAuthenticationListener listener;
    private EditText authOtpCode;
    private SpacedEditText mConfirmationCodeEditText;
    private CountDownTimer resendCodeTimer;
    private TextView resendCodeTimerTextView;
    private TextView enterPhoneNumberInfo;
    /**
     * Once fillOtpCode sets this to true, both text listeners stop reporting codes, including any
     * typed later, until fillOtpCode sets it back to false.
     */
    private boolean autoVerified=false;
    private ProgressBar otpAuthProgressBar;
    /**
     * Read only once, in onViewCreated, so calling setPhoneNumber after the view exists does not
     * change the prompt.
     */
    private String phoneNumber="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_otp_authentication, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        authOtpCode = view.findViewById(R.id.authOtpCode);
        authOtpCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared only when the field is empty on gaining focus, and nothing
                // here restores it.
                if(hasFocus) {
                    if(authOtpCode.getText().toString().length()==0){
                        authOtpCode.setHint("");
                    }
                }
            }
        });
        // The id must exist in this layout, or the later setup fails with a null view.
        mConfirmationCodeEditText=view.findViewById(R.id.confirmation_code);
        setupConfirmationCodeEditText();
        authOtpCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!s.toString().isEmpty()){
                    // This runs after every edit, so any change that leaves exactly six characters
                    // reports again, while shorter or longer text is ignored.
                    if(s.toString().length()==6 && !autoVerified){
                        listener.otpCodeEntered(s.toString());
                    }
                }
            }
        });
        resendCodeTimerTextView=view.findViewById(R.id.resendCodeTimerTextView);
        enterPhoneNumberInfo=view.findViewById(R.id.enterPhoneNumberInfo);
        // Built once, for example the prompt text followed by a space and "+15551234567", or
        // followed by nothing extra if no number was set.
        String phoneNumberInfoString=getString(com.firebase.ui.auth.R.string.fui_enter_confirmation_code)+" "+phoneNumber;
        enterPhoneNumberInfo.setText(phoneNumberInfoString);
        otpAuthProgressBar=view.findViewById(R.id.otpAuthProgressBar);
        startResendCodeTimer();
    }

    private void setupConfirmationCodeEditText() {
        // Six dashes act as placeholder slots that the bucketed listener below replaces as digits
        // arrive.
        mConfirmationCodeEditText.setText("------");

        // With a length of 6 and a "-" placeholder, whenComplete fires only when all six slots
        // hold real characters.
        mConfirmationCodeEditText.addTextChangedListener(new BucketedTextChangeListener(
                mConfirmationCodeEditText, 6, "-",
                new BucketedTextChangeListener.ContentChangeCallback() {
                    @Override
                    public void whenComplete() {
                        if(!autoVerified){
                            // The progress bar is shown before reporting and is hidden only
                            // through authenticationFailed.
                            otpAuthProgressBar.setVisibility(View.VISIBLE);
                            // getUnspacedText drops the spacing added by SpacedEditText, so the
                            // listener receives only the bare characters.
                            listener.otpCodeEntered(mConfirmationCodeEditText.getUnspacedText().toString());
                        }
                    }

                    @Override
                    public void whileIncomplete() {}
                }));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus and the soft keyboard are requested on every start, so returning to the fragment
        // reopens the keyboard.
        mConfirmationCodeEditText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mConfirmationCodeEditText, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Between attach and detach the listener is non-null, because any other host throws here.
        if(context instanceof FragmentOtpAuthenticationListener){
            listener=(FragmentOtpAuthenticationListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement FragmentOtpAuthenticationListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Cancelling stops onTick and onFinish from calling getString or getResources after
        // detach, which would throw.
        cancelResendCodeTimer();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.resendCodeTimerTextView:
                listener.resendVerificationCode();
                // Removing the click listener allows only one resend request per countdown, and
                // onFinish restores it.
                resendCodeTimerTextView.setOnClickListener(null);

                break;
            default:
                break;
        }
    }

    public void fillOtpCode(String code, boolean autoVerified){
        // Set before the text so the bucketed listener sees the new flag. With true, whenComplete
        // skips reporting, and with false, a full six-digit code is reported like a typed one.
        this.autoVerified=autoVerified;
        mConfirmationCodeEditText.setText(code);
    }

    public void authenticationFailed(){
        // Guards against a call before onViewCreated has assigned the progress bar.
        if(otpAuthProgressBar!=null){
            otpAuthProgressBar.setVisibility(View.GONE);
        }
    }

    public void startResendCodeTimer(){
        resendCodeTimerTextView.setTextColor(getResources().getColor(R.color.secondary_text));
        // Runs 60000 ms with 1000 ms ticks, and each tick shows whole seconds left, for example
        // 59999 ms becomes 59.
        resendCodeTimer=new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendCodeTimerTextView.setText(String.format(getString(R.string.fui_resend_code_in), millisUntilFinished/1000));
            }

            public void onFinish() {
                resendCodeTimerTextView.setText(getString(com.firebase.ui.auth.R.string.fui_resend_code));
                resendCodeTimerTextView.setOnClickListener(FragmentOtpAuthentication.this);
                resendCodeTimerTextView.setTextColor(getResources().getColor(R.color.blue));

            }

        }.start();
    }

    public void cancelResendCodeTimer(){
        // The field is null if the timer was never started.
        if(resendCodeTimer!=null)
        resendCodeTimer.cancel();
    }

    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber=phoneNumber;
    }

    public interface FragmentOtpAuthenticationListener {
        void resendVerificationCode();
        void otpCodeEntered(String otpCode);
    }
}
