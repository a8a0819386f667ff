/*
 * Holds one EBS verification request as a value whose fields never change once it is built, made
 * through the nested Builder. Callers get a Builder from builder(), then set the info system,
 * session ID and optional title in any order. build() passes these values to the private
 * constructor. The info system and session ID are checked with EbsSdkUtils.requireNotNull only in
 * that constructor, so the setters themselves accept null.
 */
package ru.obretec.ebs.sdk;

/**
 * EBS verification request.
 */
public class EbsVerificationRequest implements EbsVerificationRequestView {

    private final String infoSystem;
    private final String sessionId;
    private final String title;

    /**
     * The title is not checked and may stay null.
     */
    private EbsVerificationRequest(String infoSystem, String sessionId, String title) {
        
        EbsSdkUtils.requireNotNull("infoSystem", infoSystem);
        EbsSdkUtils.requireNotNull("sessionId", sessionId);

        this.infoSystem = infoSystem;
        this.sessionId = sessionId;
        this.title = title;
    }

    /**
     * Create request builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Info system ID.
     */
    @Override
    public String getInfoSystem() {
        return infoSystem;
    }

    /**
     * Request session ID.
     */
    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Request title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Builder.
     */
    public static class Builder implements EbsVerificationRequestBuilderApi {

        /**
         * Fields start as null, so build() without infoSystem and sessionId calls reaches the
         * constructor's checks with null values.
         */
        private String infoSystem = null;
        private String sessionId = null;
        private String title = null;

        private Builder() {
        }

        /**
         * Build and return EbsVerificationRequest.
         */
        @Override
        public EbsVerificationRequest build() {
            // Each call makes a new request from the Builder's current values, so one Builder can
            // produce several requests, and later setter calls do not affect requests already
            // built.
            return new EbsVerificationRequest(infoSystem, sessionId, title);
        }

        /**
         * Set request info system.
         */
        @Override
        public Builder infoSystem(String value) {
            this.infoSystem = value;
            return this;
        }

        /**
         * Set request session ID.
         */
        @Override
        public Builder sessionId(String value) {
            this.sessionId = value;
            return this;
        }

        /**
         * Set request title.
         */
        @Override
        public Builder title(String value) {
            this.title = value;
            return this;
        }
    }
}
