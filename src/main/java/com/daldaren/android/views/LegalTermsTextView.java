/*
 * A TextView that shows the agreement sentence with the terms and privacy-policy names as tappable
 * links. build() formats the sentence from string resources, finds each name in the result with
 * indexOf and spans those ranges with ClickableSpans. Each span opens the matching legal page in a
 * browser through IntentURLHelper. The page URL includes the app_lang string. The two static
 * methods can also be called from elsewhere with any Context.
 */
package com.daldaren.android.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.daldaren.android.R;
import com.daldaren.android.helpers.IntentURLHelper;

public class LegalTermsTextView extends AppCompatTextView {
    /**
     * Kept so the click handlers can build URLs and intents after construction.
     */
    Context context;

    public LegalTermsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        build();
    }

    private void build() {
        String termsText = context.getString(R.string.agreement_and_terms);
        String privacyText = context.getString(R.string.privacy_policy);
        String appName = context.getString(R.string.app_name_sio);
        // The sentence gets both names as format arguments, so the names appear in it exactly as
        // passed.
        String text = context.getString(R.string.by_using_sio_you_agree_to_item, termsText, privacyText, appName);

        // indexOf finds the first match, and each name must appear in the sentence, because
        // setSpan rejects a start of -1. For example, in "By using X you agree to Terms", "Terms"
        // starts at 24 and ends at 29.
        int termsStart = text.indexOf(termsText);
        int termsEnd = termsStart + termsText.length();
        int privacyStart = text.indexOf(privacyText);
        int privacyEnd = privacyStart + privacyText.length();

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        spannable.setSpan(getTermsClickableSpan(), termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(getPrivacyClickableSpan(), privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what makes ClickableSpans respond to taps; without it the spans
        // would not be clickable.
        this.setMovementMethod(LinkMovementMethod.getInstance());
        this.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    private ClickableSpan getTermsClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                goToAgreementAndTerms(context);
            }
        };
    }

    private ClickableSpan getPrivacyClickableSpan() {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                goToPrivacyPolicy(context);
            }
        };
    }

    public static void goToAgreementAndTerms(Context context) {
        IntentURLHelper urlHelper = new IntentURLHelper(context);
        // The app_lang string supplies the language path segment between the site root and
        // /legal/terms.
        String link = "https://www.legal-site.example/" + context.getString(R.string.app_lang) + "/legal/terms";
        urlHelper.openURLInWebBrowser(link);
    }

    public static void goToPrivacyPolicy(Context context) {
        IntentURLHelper urlHelper = new IntentURLHelper(context);
        String link = "https://www.legal-site.example/" + context.getString(R.string.app_lang) + "/legal/privacy";
        urlHelper.openURLInWebBrowser(link);
    }
}
