package ru.talrefen.protectednotes.module.help;

import app.host.BaseActivity;
import app.util.DateTimeUtils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ru.talrefen.protectednotes.R;

/**
 * Help screen: a fixed list of collapsible FAQ entries followed by a feedback button, all added
 * into the root container at runtime.
 */
public class HelpActivity extends BaseActivity {

    private ViewGroup container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 702 is the request code passed to startActivityForResult in sendFeedbackEmail; the
        // thanks dialog shows on any result for it, including when the email client was cancelled,
        // since resultCode is not checked.
        if (requestCode == 702) showThanksDialog();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        container = findViewById(R.id.root_container);

        addHelpItems();
        addFeedbackButton();
    }

    /**
     * Appended after the FAQ items, so it sits at the bottom of the container. The 32dp value is
     * the vertical margin and horizontal padding; the 12dp value is the side margin and vertical
     * padding.
     */
    private void addFeedbackButton() {
        Button button = new Button(this);

        int border = DateTimeUtils.dpToPx(getResources(), 32);
        int margin = DateTimeUtils.dpToPx(getResources(), 12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, border, margin, border);
        // Gravity in LinearLayout.LayoutParams only centres the button if the container is a
        // vertical LinearLayout.
        params.gravity = Gravity.CENTER_HORIZONTAL;

        button.setLayoutParams(params);
        button.setText(R.string.send_feedback);
        button.setPadding(border, margin, border, margin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedbackEmail();
            }
        });
        container.addView(button);
    }

    /**
     * The order of these calls is the order on screen; each pair adds a question row and its
     * answer, so a new entry needs both a question and an answer string.
     */
    private void addHelpItems() {
        addHelpItem(R.string.faq_q1, R.string.faq_a1);
        addHelpItem(R.string.faq_q2, R.string.faq_a2);
        addHelpItem(R.string.faq_q3, R.string.faq_a3);
        addHelpItem(R.string.faq_q4, R.string.faq_a4);
        addHelpItem(R.string.faq_q5, R.string.faq_a5);
        addHelpItem(R.string.faq_q6, R.string.faq_a6);
        addHelpItem(R.string.faq_q7, R.string.faq_a7);
        addHelpItem(R.string.faq_q8, R.string.faq_a8);
        addHelpItem(R.string.faq_q9, R.string.faq_a9);
        addHelpItem(R.string.faq_q10, R.string.faq_a10);
        addHelpItem(R.string.faq_q11, R.string.faq_a11);
        addHelpItem(R.string.faq_q12, R.string.faq_a12);
    }

    private void addHelpItem(int question, int answer) {
        // getText keeps any styling in the answer resource, while the question goes through
        // getString as plain text.
        addExpandableItem(getString(question), getText(answer));
    }

    /**
     * Adds two sibling views, the question row and then the answer, straight into the container.
     * The answer's starting visibility comes from item_faq_answer; clicks only toggle it.
     */
    private void addExpandableItem(String question, CharSequence answer) {
        // FAQ item
        View view = getLayoutInflater().inflate(R.layout.item_faq, container, false);
        TextView textViewQ = view.findViewById(R.id.tv_question);
        textViewQ.setText(question);
        textViewQ.setTypeface(null, Typeface.BOLD);
        container.addView(view);

        // FAQ answer
        final TextView answerTextView = (TextView)
                getLayoutInflater().inflate(R.layout.item_faq_answer, container, false);
        answerTextView.setText(answer);
        // Turns web URLs in the answer into clickable links; any styling from getText that Linkify
        // does not replace is kept.
        Linkify.addLinks(answerTextView, Linkify.WEB_URLS);
        container.addView(answerTextView);

        // Expand/collapse answer on click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAnswerVisible(answerTextView)) {
                    answerTextView.setVisibility(View.GONE);
                } else {
                    answerTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isAnswerVisible(TextView answerTextView) {
        return answerTextView.getVisibility() == View.VISIBLE;
    }

    private void sendFeedbackEmail() {
        try {
            // The locked state is passed into the feedback intent. If no app can take the intent,
            // a toast is shown and nothing is started.
            startActivityForResult(dataStore.createEmailIntent(isLocked()), 702);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please, install some email client", Toast.LENGTH_SHORT).show();
        }
    }

    private void showThanksDialog() {
        AlertDialog dialog = newAlertBuilder()
                .setTitle(R.string.dialog_thanks_title)
                .setMessage(R.string.dialog_thanks_text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                })
                .create();
        dialog.show();
    }

    public static abstract class HelpLauncher {
        public static void launch(Context context) {
            Intent intent = new Intent(context, HelpActivity.class);
            context.startActivity(intent);
        }
    }
}
