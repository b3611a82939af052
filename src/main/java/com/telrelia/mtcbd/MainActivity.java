package com.telrelia.mtcbd;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * Asks for the portal address when none is saved. The web view saves it once the page loads.
 */
public class MainActivity extends AppCompatActivity {

    private EditText inputText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        inputText = findViewById(R.id.inputText);
        MaterialButton submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(v -> submit());
    }

    private void submit() {
        String url = inputText.getText().toString().trim();
        if (url.isEmpty()) {
            inputText.setError("Please enter the portal address");
            return;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        finish();
    }
}
