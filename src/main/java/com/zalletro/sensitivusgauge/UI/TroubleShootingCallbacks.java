/*
 * Carries troubleshooting state-machine events onto TroubleShootingActivity. Options go to the
 * stimulus adapter and messages go to messageText. States that block for input show the comment
 * field and its label along with the keyboard. On leaving such a state the typed comment is logged
 * into that state, and when the machine goes idle the activity finishes.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalletro.sensitivusgauge.UI.troubleguide.GuideBase;
import com.zalletro.sensitivusgauge.UI.statemachine.ButtonOption;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateMachine;

/** Implements callbacks from the state machine */
class TroubleShootingCallbacks implements StateMachine.StateMachineListener {
    final TroubleShootingActivity activity;

    TroubleShootingCallbacks(final TroubleShootingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void showOptions(final ButtonOption[] array) {
        activity.adapter.setStimuli(array);
    }

    private boolean requiresInput(final State state) {
        // Only GuideBase states that report blocking ask for a typed comment.
        return (state instanceof GuideBase) && ((GuideBase)state).isBlocking();
    }

    @Override
    public void onStateEnter(final State state) {
        final boolean requiresInput = requiresInput(state);
        final int newVisibility = requiresInput ? View.VISIBLE : View.GONE;

        if (activity.commentText != null) {
            final int prevVisibility = activity.commentText.getVisibility();
            activity.commentText.setVisibility(newVisibility);
            if (requiresInput) {
                // Each blocking state refills the field with its own description.
                activity.commentText.setText(((GuideBase) state).getDescription());
            }

            // The keyboard is changed only when visibility actually changes, because
            // toggleSoftInput flips the keyboard and would close it again when moving between two
            // blocking states.
            if (prevVisibility != newVisibility) {
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (requiresInput) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    } else {
                        imm.hideSoftInputFromWindow(activity.commentText.getWindowToken(), 0);
                    }
                }
            }
        }

        if (activity.commentLabel != null) {
            activity.commentLabel.setVisibility(newVisibility);
            if (requiresInput) {
                final CharSequence name = ((GuideBase)state).getTitle(activity);
                activity.commentLabel.setText(name);
            }
        }

        Log.d("TroubleShooting", "Enter " + state.toString());
    }

    @Override
    public void showTextResource(final int id) {
        if (activity.messageText != null) {
            // A resource id of 0 is never valid and setText would throw on it, so 0 clears the
            // text instead.
            if (id != 0) {
                activity.messageText.setText(id);
            } else {
                activity.messageText.setText(null);
            }
        }
    }

    @Override
    public void showText(final String text) {
        if (activity.messageText != null) {
            activity.messageText.setText(text);
        }
    }

    @Override
    public void onStateExit(final State state) {
        // Only blocking GuideBase states receive the text; an empty field is logged as an empty
        // string.
        if (activity.commentText != null && requiresInput(state)) {
            final Editable content = activity.commentText.getText();
            // Log the user input text if any
            ((GuideBase)state).log(content.toString());
        }
    }

    @Override
    public void onIdle() {
        // Going idle ends the guide by closing the screen.
        activity.finish();
    }
}
