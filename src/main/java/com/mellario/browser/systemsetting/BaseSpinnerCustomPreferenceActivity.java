package com.mellario.browser.systemsetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.mellario.browser.R;

/**
 * Screen for a setting chosen from a spinner of presets, with an edit field for a custom value.
 * Subclasses name the prompt and the preset list, fill both views from the stored value, react to
 * a preset being picked and save on Ok. Cancel closes without saving.
 */
public abstract class BaseSpinnerCustomPreferenceActivity extends Activity {

    protected Spinner mSpinner;
    protected EditText mCustomEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base_spinner_custom_preference_activity);

        mSpinner = (Spinner) findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
        mCustomEditText = (EditText) findViewById(R.id.BaseSpinnerCustomPreferenceEditText);

        mSpinner.setPromptId(getSpinnerPromptId());
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                getSpinnerValuesArrayId(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        // Filled before the listener is set; the spinner still reports its selection once after
        // layout, which the subclasses' onSpinnerItemSelected keeps consistent with the field.
        setSpinnerValueFromPreferences();

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSpinnerItemSelected(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button okButton = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOk();
                setResult(RESULT_OK);
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.BaseSpinnerCustomPreferenceCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** String resource shown as the spinner's prompt. */
    protected abstract int getSpinnerPromptId();

    /** String-array resource listing the presets, in the positions onSpinnerItemSelected gets. */
    protected abstract int getSpinnerValuesArrayId();

    /** Sets the spinner and the edit field from the stored value. */
    protected abstract void setSpinnerValueFromPreferences();

    /** Called when the user picks preset pos. */
    protected abstract void onSpinnerItemSelected(int pos);

    /** Stores the value; the screen closes afterwards. */
    protected abstract void onOk();
}
