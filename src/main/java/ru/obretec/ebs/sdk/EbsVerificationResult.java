/*
 * Carries the outcome of an EBS verification: a state, an EBS token, its expiry text and error
 * codes. These are set on a nested Builder whose build() hands all four to the private
 * constructor. Only the state is checked there with EbsSdkUtils.requireNotNull, so the other three
 * may be null. isValid() reduces state and token to one yes/no answer. toString() renders all four
 * values as a JSON-like string.
 */
package ru.obretec.ebs.sdk;

import java.util.Arrays;

/**
 * EBS verification result.
 */
public class EbsVerificationResult implements EbsVerificationResultView {

    private final String ebsToken;
    private final String ebsTokenExpired;
    /**
     * Stored as given, so the Builder, this result and callers of getErrors all refer to one
     * array.
     */
    private final String[] errors;
    private final VerificationState state;

    private EbsVerificationResult(VerificationState state, String ebsToken, String ebsTokenExpired, String[] errors) {

        EbsSdkUtils.requireNotNull("state", state);

        this.state = state;
        this.ebsToken = ebsToken;
        this.ebsTokenExpired = ebsTokenExpired;
        this.errors = errors;
    }

    /**
     * Create result builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * EBS token.
     */
    @Override
    public String getEbsToken() {
        return ebsToken;
    }

    /**
     * The time when the token expires.
     */
    @Override
    public String getEbsTokenExpired() {
        return ebsTokenExpired;
    }

    /**
     * Error codes array.
     */
    @Override
    public String[] getErrors() {
        return errors;
    }

    /**
     * The result of the verification.
     *
     * @return see {@link VerificationState}.
     */
    @Override
    public VerificationState getState() {
        return state;
    }

    /**
     * Is validate result.
     */
    @Override
    public boolean isValid() {

        // Valid only when the state is SUCCESS and the token is non-null and non-empty. For
        // example, SUCCESS with token "" gives false, and CANCEL with any token also gives false.
        // The expiry and errors play no part.
        if (state == VerificationState.SUCCESS) {
            if (ebsToken != null && !ebsToken.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Null token, expiry or errors print as empty quotes, and the state prints as its enum
        // name. Errors go through Arrays.toString, so {"E1","E2"} prints as "[E1, E2]", while an
        // empty array prints as "".
        sb.append("{")
            .append("\"state\": \"")
            .append(state)
            .append("\",")
            .append("\"ebsToken\": \"")
            .append(ebsToken == null ? "" : ebsToken)
            .append("\",")
            .append("\"ebsTokenExpired\": \"")
            .append(ebsTokenExpired == null ? "" : ebsTokenExpired)
            .append("\",")
            .append("\"errors\": \"")
            .append(errors != null && errors.length > 0 ? Arrays.toString(errors) : "")
            .append("\"")
            .append("}");

        return sb.toString();
    }

    /**
     * Builder.
     */
    public static class Builder implements EbsVerificationResultBuilderApi {

        private String ebsToken = null;
        private String ebsTokenExpired = null;
        private String[] errors = null;
        /**
         * Defaults to FAILURE, so a result built without calling state() is a failure whose
         * isValid() returns false. Passing null to state() reaches the constructor's check.
         */
        private VerificationState state = VerificationState.FAILURE;

        private Builder() {
        }

        /**
         * Build and return EbsVerificationResult.
         */
        @Override
        public EbsVerificationResult build() {
            // Each call builds a new result from the current values, but the errors array is
            // handed over as is.
            return new EbsVerificationResult(state, ebsToken, ebsTokenExpired, errors);
        }

        /**
         * Set ebs token.
         */
        @Override
        public Builder ebsToken(String value) {
            this.ebsToken = value;
            return this;
        }

        /**
         * Set ebs token expired.
         */
        @Override
        public Builder ebsTokenExpired(String value) {
            this.ebsTokenExpired = value;
            return this;
        }

        /**
         * Set errors.
         */
        @Override
        public Builder errors(String[] errors) {
            this.errors = errors;
            return this;
        }

        /**
         * Set verification state.
         */
        @Override
        public Builder state(VerificationState state) {
            this.state = state;
            return this;
        }
    }
}
