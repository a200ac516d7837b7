/*
 * Runs the first-run tutorial. A ViewFlow shows the pages supplied by TutorialViewFlowAdapter, and
 * the same adapter gives the page titles to the indicator. The two public methods are the pages'
 * ways out: browsing with ServerFindActivity, or typing the server's IP. Both end in the adapter's
 * finishParent.
 */
package com.cybevex.barcodr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.cybevex.barcodr.R;
import com.cybevex.barcodr.adapter.TutorialViewFlowAdapter;
import com.cybevex.barcodr.util.IsValid;
import com.cybevex.barcodr.util.Preferences;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * The first-run pages. It ends with RESULT_OK once a server is found or its IP typed in.
 */
public class TutorialActivity extends AppCompatActivity {

    /**
     * One adapter supplies the pages and the titles and also ends the activity, so every path out
     * goes through it.
     */
    private TutorialViewFlowAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        adapter = new TutorialViewFlowAdapter(this);
        TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic);
        // The adapter doubles as title provider, so the indicator shows each page's title, such as
        // "1 de 3".
        indicator.setTitleProvider(adapter);
        ViewFlow viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        viewFlow.setAdapter(adapter);
        viewFlow.setFlowIndicator(indicator);
    }

    public void showStartDiscoveryActivity() {
        // MainActivity's request code is reused so onActivityResult below can tell this result
        // apart.
        startActivityForResult(new Intent(this, ServerFindActivity.class), MainActivity.SERVICE_DISCOVER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as Back in the finder, leaves the tutorial open.
        if (requestCode == MainActivity.SERVICE_DISCOVER_REQUEST && resultCode == RESULT_OK) {
            adapter.finishParent();
        }
    }

    /**
     * Asks for the server's IP. The dialog stays open with an error on the field until the text is
     * a valid IPv4; it is then saved with the server's port 31987.
     */
    public void showConfigPrompt() {
        final EditText inputTxt = new EditText(this);
        // Only digits and dots can be typed. The full IPv4 check is left to the OK button.
        inputTxt.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        inputTxt.setHint("Example: 192.168.0.42");

        // The positive button gets a null listener here because a builder listener closes the
        // dialog on every click. The real listener is attached in onShow.
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.configuration)
                .setMessage(R.string.message_configuration)
                .setView(inputTxt)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog is shown, which is why this
                // runs in the OnShowListener.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String value = inputTxt.getText().toString();
                        if (IsValid.ipv4(value)) {
                            Preferences prefs = new Preferences(TutorialActivity.this);
                            prefs.setHost(value);
                            prefs.setPort("31987");
                            // The dialog is dismissed before finishParent so it is not left open
                            // on a finishing activity.
                            d.dismiss();
                            adapter.finishParent();
                        } else {
                            inputTxt.setError(getString(R.string.message_invalid_ip));
                        }
                    }
                });
            }
        });
        d.show();
    }
}
