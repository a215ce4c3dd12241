/*
 * Shows a data-privacy consent screen that callers start for a result; it returns one of three
 * caller-chosen codes as the result code. Agreeing needs the box ticked. The box is an image span
 * over the first five characters of a text view; that view's tag holds the ticked state, and
 * ticking also enables the agree button. A link swaps the consent layout for a WebView showing the
 * policy page, and back swaps it back. Disagreeing asks for confirmation first, and back on the
 * consent layout returns the cancel code.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity2;
import com.example.commondataprivacy.util.PrivacyUrlProvider;

public class DataPrivacyActivity extends BaseActivity2 {
    private WebView privacyWebView;
    private AlertDialog confirmDialog;
    /**
     * Read from the "nextActivity" extra, which neither start method sets; when present, agreeing
     * opens it and forwards its result instead of returning agreeCode.
     */
    private Class nextActivity;
    /**
     * These codes go straight to setResult as result codes, not as extras.
     */
    private int agreeCode;
    private int disagreeCode;
    private int cancelCode;
    private LinearLayout privacyLayout;
    private TextView agreeTextView;
    private TextView agreeCheckText;

    /**
     * Both start overloads send the same extras; the chosen code arrives in onActivityResult of
     * the calling activity or, in the second form, of the fragment.
     */
    public static void start(Activity activity, int requestCode, int agreeCode, int disagreeCode, int cancelCode) {
        Intent intent = new Intent(activity, DataPrivacyActivity.class);
        intent.putExtra("agreeCode", agreeCode);
        intent.putExtra("disagreeCode", disagreeCode);
        intent.putExtra("cancelCode", cancelCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Fragment fragment, int requestCode, int agreeCode, int disagreeCode, int cancelCode) {
        Intent intent = new Intent(fragment.getActivity(), DataPrivacyActivity.class);
        intent.putExtra("agreeCode", agreeCode);
        intent.putExtra("disagreeCode", disagreeCode);
        intent.putExtra("cancelCode", cancelCode);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_privacy);

        readIntentExtras();
        setupToolbar();
        setupWebView();

        initViews();
    }

    private void initViews() {
        privacyLayout = (LinearLayout) findViewById(R.id.data_privacy_ly);
        agreeTextView = (TextView) findViewById(R.id.agree_tv);
        agreeCheckText = (TextView) findViewById(R.id.data_privacy_two_tv);
        setPrivacyOneText();
        // Consent starts unticked, so the tag is false until the span is tapped.
        setCheckIcon(R.drawable.check_box_uncheck);
        setupPrivacyThreeLink();
    }

    private void setPrivacyOneText() {
        TextView privacyOneTv = (TextView) findViewById(R.id.data_privacy_one_tv);
        String string = getResources().getString(R.string.id_data_privacy1);
        privacyOneTv.setText(string);
    }

    private void setCheckIcon(int iconId) {
        // The first five characters are a placeholder replaced by the checkbox image
        String string = "hello" + getResources().getString(R.string.id_data_privacy2);
        SpannableString ss = new SpannableString(string);

        Drawable drawable = getResources().getDrawable(iconId);
        // A square 20 dp on each side; at density 2.0 that is 40 by 40 pixels.
        drawable.setBounds(0, 0, dpToPx(20), dpToPx(20));
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        // Both spans cover characters 0 to 5, exactly the "hello" prefix, so the image hides it
        // and the same spot takes taps.
        ss.setSpan(span, 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AgreeToggleSpan(), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, a ClickableSpan in a TextView receives no taps.
        agreeCheckText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeCheckText.setText(ss);
        // The tag mirrors the drawn icon and is what AgreeToggleSpan and agreeClick read, because
        // the text is rebuilt on every toggle.
        if (iconId == R.drawable.check_box) {
            agreeCheckText.setTag(true);
        } else {
            agreeCheckText.setTag(false);
        }
    }
    /**
     * Toggles the tick by rebuilding the text with the other icon. Ticking enables the agree
     * button on a blue background; unticking disables it on a grey one.
     */
    class AgreeToggleSpan extends ClickableSpan{
        public AgreeToggleSpan() {
            super();
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            // Keeps the checkbox spot free of the link underline that a ClickableSpan draws by
            // default.
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {
            if (agreeCheckText.getTag() instanceof Boolean) {
                if((boolean)agreeCheckText.getTag()){//check,to uncheck
                    setCheckIcon(R.drawable.check_box_uncheck);
                    agreeTextView.setBackground(ContextCompat.getDrawable(DataPrivacyActivity.this,R.drawable.grey_grey_re));
                    agreeTextView.setClickable(false);
                    agreeTextView.setEnabled(false);
                } else {//uncheck,to check
                    setCheckIcon(R.drawable.check_box);
                    agreeTextView.setBackground(ContextCompat.getDrawable(DataPrivacyActivity.this,R.drawable.blue_blue_re));
                    agreeTextView.setClickable(true);
                    agreeTextView.setEnabled(true);
                }
            }
        }
    }
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5,
     * plus 0.5 is 53.
     */
    public int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private void setupPrivacyThreeLink() {
        TextView privacy2Tv = (TextView) findViewById(R.id.data_privacy_three_tv);
        String linkString = getResources().getString(R.string.id_data_privacy3);
        int firstIndexOf = linkString.indexOf(" ");
        firstIndexOf = linkString.indexOf(" ", firstIndexOf + 1);
        SpannableString ss = new SpannableString(linkString);
        // The whole string is underlined and clickable, so a tap anywhere on it opens the policy.
        ss.setSpan(new UnderlineSpan(), 0, linkString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Switches only when the WebView is hidden; onBackPressed reverses the switch.
                if (privacyWebView.getVisibility() == View.GONE) {
                    privacyWebView.setVisibility(View.VISIBLE);
                    privacyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }
        };
        ss.setSpan(clickableSpan, 0, linkString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        privacy2Tv.setMovementMethod(LinkMovementMethod.getInstance());
        privacy2Tv.setText(ss);
    }

    private void readIntentExtras() {
        Intent intent = this.getIntent();
        nextActivity = (Class) intent.getSerializableExtra("nextActivity");
        // Missing extras default to -1 for agree, which equals Activity.RESULT_OK, and to 0 for
        // the others, which equals RESULT_CANCELED.
        agreeCode = intent.getIntExtra("agreeCode", -1);
        disagreeCode = intent.getIntExtra("disagreeCode", 0);
        cancelCode = intent.getIntExtra("cancelCode", 0);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.data_privacy_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }

    private void setupWebView() {
        privacyWebView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = privacyWebView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        // 设置支持缩放
        webSettings.setSupportZoom(true);
        // 设置出现缩放工具
        webSettings.setBuiltInZoomControls(true);
        // 隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        // 设置此属性，让webView能够缩放比例，使页面全屏显示
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        // content charset encoding
        webSettings.setDefaultTextEncodingName("UTF-8");

        String url = PrivacyUrlProvider.getUrl(this);
        privacyWebView.loadUrl(url);

        privacyWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links go to an email app through ACTION_SENDTO and are dropped if none is
                // installed; every other link loads inside this WebView.
                if (url.startsWith("mailto:")) {
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // no app available to handle the mail link
                    }
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    public void disAgreeClick(View view) {
        showDisagreeDialog();
    }

    private void showDisagreeDialog() {
        // The dialog is built once and reused on later taps; onDestroy dismisses it.
        if (confirmDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_data_privacy, null);
            TextView messageTv = (TextView) view.findViewById(R.id.message);
            Button negativeBtn = (Button) view.findViewById(R.id.negativeButton);
            Button positiveBtn = (Button) view.findViewById(R.id.positiveButton);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                }
            });
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming finishes with disagreeCode; the negative button only closes the
                    // dialog.
                    DataPrivacyActivity.this.setResult(disagreeCode);
                    finish();
                }
            });
            AlertDialog.Builder builder;
            // Below API 21 the builder uses the default dialog theme; from API 21 on it uses the
            // AppCompat light alert style.
            if (Build.VERSION.SDK_INT < 21) {
                builder = new AlertDialog.Builder(this);
            } else {
                builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            }
            builder.setView(view);
            confirmDialog = builder.create();
        }
        confirmDialog.show();
    }

    public void agreeClick(View view) {
        // With a Boolean tag, agreeing does nothing until the box is ticked; with no Boolean tag,
        // it returns agreeCode at once.
        if(agreeCheckText.getTag() instanceof Boolean){
            if((boolean)agreeCheckText.getTag()){
                if (nextActivity != null) {
                    Intent intent = new Intent(DataPrivacyActivity.this, nextActivity);
                    // Request code 1 is matched in onActivityResult, which passes the next
                    // activity's result code on and finishes.
                    startActivityForResult(intent,1);
                } else {
                    this.setResult(agreeCode);
                    finish();
                }
            }
        }else {
            this.setResult(agreeCode);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the WebView from the layout before destroying it, so the view tree no longer
        // holds a destroyed view.
        if (privacyWebView != null) {
            ViewParent parent = privacyWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(privacyWebView);
            }
            privacyWebView.stopLoading();
            privacyWebView.getSettings().setJavaScriptEnabled(false);
            privacyWebView.clearHistory();
            privacyWebView.clearView();
            privacyWebView.removeAllViews();
            privacyWebView.destroy();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1, from the next activity, are forwarded; others are
        // ignored.
        if(requestCode==1){
            this.setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the policy WebView if it is open; only from the consent layout does it
        // return cancelCode and close.
        if (privacyLayout.getVisibility() == View.GONE &&
                privacyWebView.getVisibility() == View.VISIBLE) {
            privacyLayout.setVisibility(View.VISIBLE);
            privacyWebView.setVisibility(View.GONE);
        } else {
            this.setResult(cancelCode);
            super.onBackPressed();
        }
    }
}
