/*
 * Asks for an institute code, saves it in the session store and then opens LoginScreenActivity.
 * Whether the user submits a code or backs out, this screen replaces itself with the login screen,
 * passing on the IS_CART_READY and BOOK_ENTITY_FLAG extras it received.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

/**
 * Institute login: the user gives the institute (publisher) code, which is kept as the pub id that
 * every login sends as "pubId"; then the ordinary login screen opens with the same cart extras.
 */
public class InstituteUserLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_institute_user_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.institute_login));
        }
        final EditText codeEditText = findViewById(R.id.institute_code);
        // Fills in the code saved on an earlier visit so the user can confirm or change it.
        codeEditText.setText(SessionUtility.getInstance(this).getInstituteLoginPubId());
        findViewById(R.id.institute_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are removed; a blank code is refused and nothing is saved.
                String code = codeEditText.getText().toString().trim();
                if (code.isEmpty()) {
                    Toast.makeText(InstituteUserLoginActivity.this, getString(R.string.enter_institute_code), Toast.LENGTH_SHORT).show();
                    return;
                }
                SessionUtility.getInstance(InstituteUserLoginActivity.this).saveInstituteLoginPubId(code);
                openLogin();
            }
        });
    }

    /**
     * Finishes after starting the login screen so this screen is not left under it on the back
     * stack.
     */
    private void openLogin() {
        Intent login = new Intent(this, LoginScreenActivity.class);
        login.putExtra("IS_CART_READY", getIntent().getStringExtra("IS_CART_READY"));
        login.putExtra("BOOK_ENTITY_FLAG", getIntent().getBooleanExtra("BOOK_ENTITY_FLAG", false));
        startActivity(login);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back, and Up through onOptionsItemSelected, both open the login screen instead of returning
     * to the previous one, and leave the saved code unchanged.
     */
    @Override
    public void onBackPressed() {
        openLogin();
    }
}
