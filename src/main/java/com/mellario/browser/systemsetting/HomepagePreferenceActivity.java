/*
 * Lets the user pick a homepage through a three-entry spinner: start page, blank page or a custom
 * address. The text field always holds the address that will be saved, and it is editable only for
 * the custom entry. setSpinnerValueFromPreferences maps the stored value back to a spinner
 * position. onOk saves whatever text is in the field.
 */
package com.mellario.browser.systemsetting;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mellario.browser.R;
import com.mellario.browser.config.ConfigManager;

public class HomepagePreferenceActivity extends BaseSpinnerCustomPreferenceActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    protected int getSpinnerPromptId() 
    {
        return R.string.HomepagePreferenceActivity_Prompt;
    }

    protected int getSpinnerValuesArrayId() 
    {
        return R.array.HomepageValues;
    }

    protected void onOk() 
    {
        // The field's text is saved as-is, so an empty custom field stores an empty string.
        ConfigManager.setGeneralHomePage(mCustomEditText.getText().toString());
    }

    protected void onSpinnerItemSelected(int pos)
    {
        switch (pos) 
        {
            case 0:
                mCustomEditText.setEnabled(false);
                mCustomEditText.setText("about:start");
                break;

            case 1:
                mCustomEditText.setEnabled(false);
                mCustomEditText.setText("about:blank");
                break;

            case 2:
                mCustomEditText.setEnabled(true);
                // Switching to custom clears the preset address so the user starts with an empty
                // field. An address typed earlier is kept.
                if (mCustomEditText.getText().toString().equals("about:start")
                    || mCustomEditText.getText().toString().equals("about:blank")) 
                {
                    mCustomEditText.setText(null);
                }
                break;

            // Any other position is treated like position 0, the start page.
            default:
                mCustomEditText.setEnabled(false);
                mCustomEditText.setText("about:start");
                break;
        }
    }

    protected void setSpinnerValueFromPreferences() 
    {
        String currentHomepage = PreferenceManager.getDefaultSharedPreferences(this).getString("GeneralHomePage", "about:start");

        if (currentHomepage.equals("about:start")) 
        {
            mSpinner.setSelection(0);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:start");
        } 
        else if (currentHomepage.equals("about:blank")) 
        {
            mSpinner.setSelection(1);
            mCustomEditText.setEnabled(false);
            mCustomEditText.setText("about:blank");
        } 
        else 
        {
            mSpinner.setSelection(2);
            mCustomEditText.setEnabled(true);
            mCustomEditText.setText(currentHomepage);
        }
    }
}
