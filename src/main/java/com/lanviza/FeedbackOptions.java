package com.lanviza;

import java.io.Serializable;

/**
 * Settings of the feedback form, set through LanviZa.setFeedbackOptions. They travel to the form
 * inside its intent; the callback does not (it is handed to the form statically).
 */
public class FeedbackOptions implements Serializable {

    /**
     * Outcome of one feedback form.
     */
    public interface Callback {
        void onFeedbackSent(FeedbackContent content);

        void onFeedbackCancelled();

        void onFeedbackFailed(int code, FeedbackContent content);
    }

    private boolean emailVisible = true;
    private boolean emailMandatory = false;
    private String email;
    private String feedbackUrl;
    private transient Callback callback;

    private FeedbackOptions() {
    }

    public boolean isEmailVisible() {
        return emailVisible;
    }

    public boolean showsEmailField() {
        return emailVisible;
    }

    public boolean isEmailMandatory() {
        return emailMandatory;
    }

    public boolean requiresEmail() {
        return emailMandatory;
    }

    /** The e-mail the form starts with, or null. */
    public String getEmail() {
        return email;
    }

    /** A web page that takes the feedback instead of the built-in form, or null. */
    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public Callback getCallback() {
        return callback;
    }

    public static class Builder {

        private final FeedbackOptions options = new FeedbackOptions();

        public Builder() {
            options.callback = new Callback() {
                public void onFeedbackSent(FeedbackContent content) {
                }

                public void onFeedbackCancelled() {
                }

                public void onFeedbackFailed(int code, FeedbackContent content) {
                }
            };
        }

        public Builder setEmailVisible(boolean visible) {
            options.emailVisible = visible;
            return this;
        }

        public Builder setEmailMandatory(boolean mandatory) {
            options.emailMandatory = mandatory;
            return this;
        }

        public Builder setEmail(String email) {
            options.email = email;
            return this;
        }

        public Builder setFeedbackUrl(String feedbackUrl) {
            options.feedbackUrl = feedbackUrl;
            return this;
        }

        public Builder setCallback(Callback callback) {
            options.callback = callback;
            return this;
        }

        public FeedbackOptions build() {
            return options;
        }
    }
}
