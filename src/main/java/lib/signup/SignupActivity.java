package lib.signup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rendatro.R;

/**
 * The sign-up screen: email and password, or continue as a guest. Subclasses handle the go button
 * and receive identities verified elsewhere through onVerified.
 */
public class SignupActivity extends AppCompatActivity {
    protected View button_go;
    protected TextView text_info;
    protected View text_guest;
    protected EditText text_email;
    protected EditText text_password;
    protected View text_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        button_go = findViewById(R.id.button_go);
        text_info = (TextView) findViewById(R.id.text_info);
        text_guest = findViewById(R.id.text_guest);
        text_email = (EditText) findViewById(R.id.text_email);
        text_password = (EditText) findViewById(R.id.text_password);
        text_message = findViewById(R.id.text_message);

        text_guest.setOnClickListener(v -> finish());
    }

    /**
     * Called with the identity that a sign-in service verified.
     */
    protected void onVerified(String email, String name, String photo) {
    }

    /**
     * Marks each empty field with an error; true when both are filled.
     */
    protected boolean validateInputs() {
        boolean valid = true;
        if (TextUtils.isEmpty(text_email.getText())) {
            text_email.setError("Enter your email");
            valid = false;
        }
        if (TextUtils.isEmpty(text_password.getText())) {
            text_password.setError("Enter a password");
            valid = false;
        }
        return valid;
    }
}
