/*
 * Asks the user to accept a privacy policy and remembers the acceptance as a timestamp in
 * preferences. showIfNeeded runs the callback at once when isAgreed finds a current acceptance.
 * Otherwise it builds the dialog texts from resources and calls showDialog. In that dialog, OK
 * with the box ticked stores the time, runs the callback and closes the dialog. OK without the
 * tick opens a second notice and leaves the first dialog open, and the neutral button opens the
 * policy link. Cancel does not run the callback.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public abstract class PrivacyPolicyDialog {
    /**
     * Acceptances older than this 90-day period no longer count.
     */
    public static final long VALIDITY_PERIOD = TimeUtils.fromDays(90.0);
    /**
     * Acceptances stored before this time count as not given, so moving it later makes every user
     * agree again.
     */
    public static final long POLICY_DATE = DateUtils.parseDate("01.05.2026").getTime();

    public static void showIfNeeded(final Context context, final Callback callback) {
        // check if the policy has been accepted within the validity period
        if (isAgreed(context)) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }

        // otherwise show dialog
        final Resources res = context.getResources();
        final String privacyPolicy = res.getString(StringIds.dialogTitle);
        final String acceptance = res.getString(StringIds.messageFormat, res.getString(StringIds.privacyPolicy), res.getString(StringIds.agreementPrompt));
        final String linkTitle = res.getString(StringIds.agreeCheckboxFormat, res.getString(StringIds.privacyPolicy));
        final String title2 = res.getString(StringIds.notAgreedTitle);
        final String message2 = res.getString(StringIds.messageFormat, res.getString(StringIds.privacyPolicy), res.getString(StringIds.notAgreedDetail));

        showDialog(context, privacyPolicy, acceptance, linkTitle, title2, message2, callback);
    }

    /**
     * All three checks must hold. The stored timestamp must be above 0, since 0 is the default
     * when nothing was saved. It must be at or after POLICY_DATE. Less than VALIDITY_PERIOD must
     * have passed since then. An acceptance 100 days old fails the last check.
     */
    public static boolean isAgreed(final Context context) {
        final PreferenceStore.PreferencesAccess preferencesAccess = PreferenceStore.get(context);

        long timestampStored = preferencesAccess.getLong("privacyPolicyAgreedTimestamp", 0L);
        final long now = System.currentTimeMillis();
        return (timestampStored > 0) &&
            (timestampStored >= POLICY_DATE) &&
            ((now - timestampStored) < VALIDITY_PERIOD);
    }

    public static void showDialog(final Context context,
                                     final String title,
                                     final String message,
                                     final String linkTitle,
                                     final String title2,
                                     final String message2,
                                     final Callback callback) {

        final Resources res = context.getResources();
        final View view = LayoutInflater.from(context).inflate(LayoutIds2.privacyPolicyDialog, null);
        final TextView textView = view.findViewById(ViewIds.messageText);
        textView.setText(message);
        final CheckBox checkBox = view.findViewById(ViewIds.agreeCheckBox);
        checkBox.setText(linkTitle);

        // OK and the neutral button get null listeners here and their real listeners after the
        // dialog is shown. Listeners given to the builder dismiss the dialog on click, which would
        // close it when the box is unticked or the link is opened.
        final AlertDialog.Builder builder = new DialogBuilder(context)
                                        .setTitle(title)
                                        .setView(view)
                                        .setPositiveButton(res.getString(StringIds.okLabel), null)
                                        .setNegativeButton(res.getString(StringIds.cancelLabel), DialogListeners.DISMISS);

        builder.setNeutralButton(res.getString(StringIds.privacyPolicy), null);
        final AlertDialog dialog = builder.create();

        // getButton returns the buttons only once the dialog is showing, so when
        // DialogActions.showDialog reports false, no listeners are attached.
        final boolean valid = DialogActions.showDialog(dialog, context);
        if (! valid) {
            return;
        }

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPolicy(context);
            }
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (checkBox.isChecked()) {  // agreed, now store to preferences
                    final PreferenceStore.PreferencesAccess preferencesAccess = PreferenceStore.get(context);
                    final PreferenceStore.PreferencesAccess.Editor editor = preferencesAccess.edit();
                    // isAgreed later checks this stored time against POLICY_DATE and
                    // VALIDITY_PERIOD.
                    editor.putLong("privacyPolicyAgreedTimestamp", System.currentTimeMillis());
                    editor.apply();
                    if (callback != null) {
                        callback.onComplete();
                    }
                    dialog.dismiss();
                } else { // not agreed, show error dialog
                    final AlertDialog.Builder builder = new DialogBuilder(context)
                            .setTitle(title2)
                            .setIcon(ResourceIds.alertIcon)
                            .setMessage(message2)
                            .setPositiveButton(res.getString(StringIds.okLabel), DialogListeners.DISMISS);

                    DialogActions.show(builder, context);
                }
            }
        });
    }

    public static void openPolicy(final Context context) {
        final Resources res = context.getResources();
        // The link resource holds an encoded form. AppFlags.codec.decode turns it into bytes,
        // which are read with the platform default charset.
        String url = res.getString(StringIds.policyLink);
        url = new String(AppFlags.codec.decode(url));

        DialogActions.openLink(context, url);
    }
}
