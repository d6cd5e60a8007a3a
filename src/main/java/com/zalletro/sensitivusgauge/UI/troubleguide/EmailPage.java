/*
 * Makes sure the report holds a usable email before the guide moves to onDone. attach skips
 * straight ahead when the stored email is non-empty and contains both '@' and '.', and otherwise
 * shows a prompt. While input is still needed the page is blocking and offers OK and close
 * buttons, and any text logged to it is stored as the email. OK moves to onDone without checking
 * again, close sets a null state, and getDescription exposes the current email.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Context;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.data.ReportUser;

public class EmailPage extends GuideBase {

    private final State onDone;
    private final ButtonOption[] options;

    public EmailPage(State onDone) {
        this.onDone = onDone;
        options = new ButtonOption[]{
                new ButtonOption(R.string.troubleguide_ok, 0),
                new ButtonOption(R.string.troubleguide_close_guide, 1)
        };
    }

    /**
     * The result is recomputed on each call, so getOptions and isBlocking follow the email as the
     * user changes it.
     */
    private boolean needsEmailInput() {
        // The missing check runs first so that a null email never reaches isEmailInvalid()
        if (isEmailMissing() || isEmailInvalid())
            return true;

        return false;
    }

    /**
     * As a side effect, a report with no userInfo gets an empty ReportUser, so that a later log
     * call has somewhere to store the email. A null report counts as not missing.
     */
    private boolean isEmailMissing() {
        if (report == null)
            return false;

        ReportUser userInfo = report.userInfo;
        if (userInfo == null) {
            report.userInfo = new ReportUser();
            return true;
        }
        String s = userInfo.email;
        return s == null || s.length() == 0;
    }

    /**
     * Expects a non-null email whenever userInfo exists, which is why callers check isEmailMissing
     * first.
     */
    private boolean isEmailInvalid() {
        if (report == null)
            return false;

        ReportUser userInfo = report.userInfo;
        if (userInfo == null) {
            report.userInfo = new ReportUser();
            return true;
        }
        String s = userInfo.email;
        return ! (s.contains("@") && s.contains("."));
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        // The missing check must come first, because it both creates userInfo and rules out a null
        // email before isEmailInvalid reads it.
        if (isEmailMissing()) {
            context.showText("Please supply email for this support request");
        }
        else if (isEmailInvalid()) {
            context.showText("Please confirm your email address");
        }
        else {
            // With an acceptable email already present, the page moves on during attach and never
            // waits for input.
            context.setState(onDone);
        }
    }

    @Override
    public ButtonOption[] getOptions() {
        // Returns null once the email passes both checks.
        return needsEmailInput() ? options : null;
    }

    @Override
    public String getDescription() {
        if (report != null) {
            ReportUser userInfo = report.userInfo;
            if (userInfo != null)
                return userInfo.email;
        }
        return null;
    }

    @Override
    public boolean isBlocking() {
        return needsEmailInput();
    }

    @Override
    public void log(String message) {
        // The email is stored only if userInfo exists; isEmailMissing creates one during attach
        // when it is absent.
        if (report != null) {
            ReportUser userInfo = report.userInfo;
            if (userInfo != null) {
                userInfo.email = message;
            }
        }

        super.log(message);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.troubleguide_email_address);
    }

    @Override
    public void onButton(int index) {
        super.onButton(index);

        if (context == null)
            return;

        // OK proceeds whatever the email now holds, without checking it again.
        if (index == options[0].optionIndex) {
            context.setState(onDone);
        }
        else if (index == options[1].optionIndex) {
            context.setState(null);
        }
    }
}
