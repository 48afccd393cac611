/*
 * Shows one preference screen chosen by the caller through intent extras, keeps list and text
 * summaries showing their current values, and offers buttons to reset the screen, pick an image
 * and pick one or two colors. onCreate reads the extras, wires each button found on the screen and
 * prepares a ColorPickerDialog per color button. A dialog's OK listener only records what was
 * confirmed in diaType and bOk, and onDismiss then writes the color. The image button starts
 * ImageSelector, and onActivityResult stores its result code under the image key.
 */
package com.eltera.brel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.eltera.brel.colorpick.ColorPickerDialog;

public class GetPreferences extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, DialogInterface.OnDismissListener {
    /**
     * Result returned after the defaults are restored, telling the caller to redisplay; any other
     * exit keeps the RESULT_OK set in onCreate.
     */
    public static final int RESULT_RESHOW = 1;

    /**
     * Request code that onActivityResult matches to recognise the ImageSelector result.
     */
    private final static int GET_IMAGE = 5;
    /**
     * Preference keys taken from the extras; the two below stay null when their button is absent,
     * which resetDefaults checks.
     */
    private String sColorPref;
    private String sColorBPref;
    private String sImagePref;

    /**
     * Last confirm button pressed in a color dialog, read by onDismiss together with bOk.
     */
    private DIALOG_TYPE diaType = DIALOG_TYPE.UNDEFINED;
    /**
     * Set only by a confirm button and cleared after every dismissal, so a cancelled or backed-out
     * dialog saves nothing.
     */
    boolean bOk = false;
    ColorPickerDialog cpdColor;
    ColorPickerDialog cpdBColor;

    private enum DIALOG_TYPE {
        UNDEFINED, OKONLY, COLORPICK, COLORBPICK, COLORNONE, COLORBNONE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        Bundle bndPref = getIntent().getExtras();
        // ScreenId carries an XML resource id as a string; Integer.parseInt throws if it is not
        // numeric.
        final int riScreen = Integer.parseInt(bndPref.getString("ScreenId"));
        addPreferencesFromResource(riScreen);
        String newList = bndPref.getString("NewList");
        // NewList must be present; an empty string means no list gets the BBElements entries.
        if (newList.length() > 0) {
            final ListPreference lpList = (ListPreference) findPreference(newList);
            if (lpList != null) {
                setTopList(lpList);
            }
        }
        // Set the defaults.
        PreferenceManager.setDefaultValues(this, riScreen, true);

        // Set summary to be the user-description for the selected value
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            // Categories are walked recursively by initSummary, so nested list and text
            // preferences get summaries too.
            initSummary(getPreferenceScreen().getPreference(i));
        }

        Preference btnPref = findPreference("btnDefaultPref");
        if (btnPref != null) {
            btnPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference myPref) {
                            resetDefaults(riScreen);
                            // quit activity in order to get main activity to
                            // redisplay.
                            setResult(RESULT_RESHOW);
                            // Finishing right after the reset lets the caller show the restored
                            // values.
                            finish();
                            return true;
                        }

                    });
        }

        final Preference iconPref = findPreference("btnImagePref");
        if (iconPref != null) {
            // Extras for the image picker are read only when the image button exists on this
            // screen.
            sImagePref = bndPref.getString("ImageField");
            final String sColl = bndPref.getString("Collection");
            final float fDens = bndPref.getFloat("fDensity");
            final int pxWidth = bndPref.getInt("WpWidth");
            final int pxHeight = bndPref.getInt("WpHeight");

            final Intent inStart = new Intent(this, ImageSelector.class);
            iconPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference myPref) {
                    // The ImageSelector is another activity, so the values
                    // are passed to it through the intent.
                    Toast.makeText(getBaseContext(), getString(R.string.loading_im),
                            Toast.LENGTH_SHORT).show();
                    Bundle bndStart = new Bundle();
                    // Image and color values are stored as decimal strings, with "0" used when the
                    // key has no value yet.
                    int riImagePref = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString(sImagePref, "0"));
                    int iBorderCol = Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString(sColorPref, "0"));
                    bndStart.putInt("riImage", riImagePref);
                    bndStart.putInt("iBorderCol", iBorderCol);
                    bndStart.putString("sCollection", sColl);
                    bndStart.putFloat("fDensity", fDens);
                    bndStart.putInt("WpWidth", pxWidth);
                    bndStart.putInt("WpHeight", pxHeight);
                    inStart.putExtras(bndStart);
                    // The chosen image comes back through onActivityResult with request code
                    // GET_IMAGE.
                    startActivityForResult(inStart, GET_IMAGE);
                    return true;
                }
            });
        }

        final Preference colPref = findPreference("btnColorPref");
        // The key of the color preference is kept as a field so the
        // listeners and onDismiss know where to store the color.
        sColorPref = bndPref.getString("ColorPrefField");
        if (colPref != null) {
            cpdColor = new ColorPickerDialog(this, 0);
            cpdColor.setTitle(getString(R.string.colorpicktitle));
            cpdColor.setAlphaSliderVisible(false);

            colPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference myPref) {
                    // The picker opens on the color currently stored under sColorPref.
                    cpdColor.setColor(Integer.parseInt(getPreferenceScreen()
                            .getSharedPreferences().getString(sColorPref, "0")));
                    cpdColor.show();
                    return true;
                }
            });
            cpdColor.setButton(DialogInterface.BUTTON1, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Only marks the choice; the dialog is dismissed after the click and
                            // onDismiss writes the color.
                            diaType = DIALOG_TYPE.COLORPICK;
                            bOk = true;
                        }
                    });
            setupDial(cpdColor);
        }

        final Preference colBPref = findPreference("btnColorBPref");
        if (colBPref != null) {
            sColorBPref = bndPref.getString("ColorPrefBField");

            cpdBColor = new ColorPickerDialog(this, 0);
            // ShowAlpha selects the mode: SLIDER shows the alpha slider, BUTTON adds a third
            // button that saves the color with alpha cleared, anything else gives a plain picker;
            // the extra must not be null.
            if (bndPref.getString("ShowAlpha").equals("SLIDER")) {
                cpdBColor.setTitle(getString(R.string.colorpickbttitle));
                cpdBColor.setAlphaSliderVisible(true);
            } else if (bndPref.getString("ShowAlpha").equals("BUTTON")) {
                cpdBColor.setTitle(getString(R.string.colorpickbtitle));
                cpdBColor.setAlphaSliderVisible(false);
                cpdBColor.setButton(DialogInterface.BUTTON3, getString(R.string.none),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Tells onDismiss to store the color with its alpha bits cleared.
                                diaType = DIALOG_TYPE.COLORBNONE;
                                bOk = true;
                            }
                        });
            } else {
                cpdBColor.setTitle(getString(R.string.colorpickbtitle));
                cpdBColor.setAlphaSliderVisible(false);
            }
            colBPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference myPref) {
                            cpdBColor.setColor(Integer.parseInt(getPreferenceScreen()
                                    .getSharedPreferences().getString(sColorBPref, "0")));
                            cpdBColor.show();
                            return true;
                        }
                    });
            cpdBColor.setButton(DialogInterface.BUTTON1, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            diaType = DIALOG_TYPE.COLORBPICK;
                            bOk = true;
                        }
                    });
            setupDial(cpdBColor);
        }
    }

    /**
     * Shared by both pickers: onDismiss is this activity's, and the cancel button does nothing, so
     * bOk stays false and nothing is stored.
     */
    private void setupDial(ColorPickerDialog cpdCol) {
        cpdCol.setIcon(R.drawable.palette_grey);
        cpdCol.setOnDismissListener(this);
        cpdCol.setButton(DialogInterface.BUTTON2, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to store; onDismiss only saves after OK
                    }
                });
    }

    /**
     * Used to set preferences values back to their defaults
     */
    public void resetDefaults(int ResId) {
        // Clears the stored values of every preference on the screen, so later reads fall back to
        // their defaults.
        SharedPreferences.Editor edPM = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext()).edit();

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            removeKey(edPM, getPreferenceScreen().getPreference(i));
        }

        // Color and image values live under keys from the extras, not under the button keys
        // removed above, so they are removed separately.
        if (sColorPref != null) {
            edPM.remove(sColorPref);
        }

        if (sColorBPref != null) {
            edPM.remove(sColorBPref);
        }

        if (sImagePref != null) {
            edPM.remove(sImagePref);
        }

        // commit writes synchronously, so the values are cleared before the activity finishes.
        edPM.commit();
        Toast.makeText(this, getString(R.string.todefault), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register the listener to update summaries whenever a key changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume, so summaries are only updated while the screen
        // is in front.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // findPreference returns null for keys not on this screen, such as the color keys;
        // updatePrefSummary then does nothing because neither instanceof test matches null.
        updatePrefSummary(findPreference(key));
    }

    /**
     * Updates the summary for the preference
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    /**
     * Removes the stored key of the preference and of any preferences nested in it
     */
    private void removeKey(SharedPreferences.Editor ed, Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                removeKey(ed, pCat.getPreference(i));
            }
        } else {
            // Leaf preferences, buttons included, lose their stored value under their own key.
            ed.remove(p.getKey());
        }
    }

    /**
     * Updates a particular preference with information on what value they have
     * selected
     */
    private void updatePrefSummary(Preference p) {
        // LISTPREFERENCES
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // getEntry gives the display label of the selected value, so the summary shows the
            // label rather than the stored value.
            p.setSummary(updatedSummary(p.getSummary(), listPref.getEntry()));
        }
        // EDITTEXTPREFERENCES
        else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(updatedSummary(p.getSummary(), editTextPref.getText()));
        }
    }

    /**
     * Used to update the summary for a particular preference
     *
     * CharSequence currentSummary - The current value of the summary for the
     * preferences <br />
     * CharSequence newValue - The new value that you want to append or replace
     * to the new summary <br />
     * return CharSequence - The computed preference summary
     */
    private CharSequence updatedSummary(CharSequence currentSummary,
                                        CharSequence newValue) {
        int cIndex = 0;

        // Update the summary and return it
        if ((cIndex = TextUtils.indexOf(currentSummary, ':')) >= 0) {
            if (newValue == null) {
                currentSummary = TextUtils.concat(currentSummary.subSequence(0,
                        cIndex + 1), " ", getString(R.string.undefined));
            } else {
                currentSummary = TextUtils.concat(currentSummary.subSequence(0,
                        cIndex + 1), " ", newValue);
            }
        }
        return currentSummary;
    }

    /**
     * Replaces the list's entries and values with the BBElements arrays, used for the list named
     * by NewList.
     */
    private void setTopList(ListPreference lpPref) {
        lpPref.setEntries(BBElements.entries);
        lpPref.setEntryValues(BBElements.entryValues);
    }

    /**
     * Called for every dismissal, whether by a button or by back, so bOk decides whether anything
     * is saved; diaType keeps its last value.
     */
    public void onDismiss(DialogInterface diPrefDialog) {
        switch (diaType) {
            case COLORPICK:
                if (bOk) {
                    SharedPreferences.Editor edPM = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    // Colors are stored as signed decimal strings, e.g. opaque white 0xFFFFFFFF is
                    // stored as "-1".
                    edPM.putString(sColorPref, "" + cpdColor.getColor());
                    edPM.commit();
                }
                break;
            case COLORBPICK:
                if (bOk) {
                    SharedPreferences.Editor edPM = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    edPM.putString(sColorBPref, "" + cpdBColor.getColor());
                    edPM.commit();
                }
                break;
            case COLORNONE:
                if (bOk) {
                    SharedPreferences.Editor edPM = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    edPM.putString(sColorPref, ""
                            + (cpdColor.getColor() & 0x00FFFFFF));
                    edPM.commit();
                }
                break;
            // Keeps the RGB part with alpha 00, e.g. 0xFF112233 is stored as "1122867".
            case COLORBNONE:
                if (bOk) {
                    SharedPreferences.Editor edPM = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    // Here alpha is 00
                    edPM.putString(sColorBPref, ""
                            + (cpdBColor.getColor() & 0x00FFFFFF));
                    edPM.commit();
                }
                break;
            default:

        }
        // Reset after each dismissal so the next dialog starts unconfirmed.
        bOk = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent resultData) {
        switch (requestCode) {
            case GET_IMAGE:
                // RESULT_OK is what ImageSelector returns when left without a choice, so the
                // stored image is kept.
                if (resultCode != RESULT_OK) {
                    SharedPreferences.Editor edPM = PreferenceManager
                            .getDefaultSharedPreferences(getBaseContext())
                            .edit();
                    // The first icon is stored as "0", the same value used when no image has been
                    // stored.
                    if (resultCode == R.drawable.icon00) {
                        edPM.putString(sImagePref, "0");
                    } else {
                        edPM.putString(sImagePref, "" + resultCode);
                    }
                    edPM.commit();
                }
                break;
            default:
                break;
        }
    }
}
