/*
 * Carries the outcome of an ESIA verification: a state, an ESIA code, an ESIA state string and
 * error codes. These are set on a nested Builder whose build() hands all four to the private
 * constructor. Only the state is checked there with EbsSdkUtils.requireNotNull, so the code, state
 * string and errors may be null. isValid() reduces the state and both strings to one yes/no
 * answer. toString() renders all four values as a JSON-like string.
 */
package ru.obretec.ebs.sdk;

import java.util.Arrays;

/**
 * ESIA verification result.
 */
public class EsiaVerificationResult implements EsiaVerificationResultView {

    private final String esiaCode;
    private final String esiaState;
    /**
     * Stored as given, so the Builder, this result and callers of getErrors all refer to one
     * array.
     */
    private final String[] errors;
    private final VerificationState state;

    private EsiaVerificationResult(VerificationState state, String esiaCode, String esiaState, String[] errors) {

        EbsSdkUtils.requireNotNull("state", state);

        this.state = state;
        this.esiaCode = esiaCode;
        this.esiaState = esiaState;
        this.errors = errors;
    }

    /**
     * Create result builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Error codes array.
     */
    @Override
    public String[] getErrors() {
        return errors;
    }

    /**
     * ESIA code.
     */
    @Override
    public String getEsiaCode() {
        return esiaCode;
    }

    /**
     * ESIA state.
     */
    @Override
    public String getEsiaState() {
        return esiaState;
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

        // All three conditions must hold: the state is SUCCESS, and both esiaCode and esiaState
        // are non-null and non-empty. For example, SUCCESS with code "abc" and esiaState "" gives
        // false, and FAILURE with both strings set also gives false.
        if (state == VerificationState.SUCCESS) {

            if (esiaCode != null && !esiaCode.isEmpty()) {

                if (esiaState != null && !esiaState.isEmpty()) {

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Null code, ESIA state or errors print as empty quotes, and the verification state prints
        // as its enum name. Errors go through Arrays.toString, so {"E1"} prints as "[E1]", while
        // an empty array prints as "".
        sb.append("{")
                .append("\"state\": \"")
                .append(state)
                .append("\",")
                .append("\"esiaCode\": \"")
                .append(esiaCode == null ? "" : esiaCode)
                .append("\",")
                .append("\"esiaState\": \"")
                .append(esiaState == null ? "" : esiaState)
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
    public static class Builder implements EsiaVerificationResultBuilderApi {

        private String esiaCode = null;
        private String esiaState = null;
        private String[] errors = null;
        /**
         * Defaults to FAILURE, so a result built without calling state() is a failure whose
         * isValid() returns false. Passing null to state() reaches the constructor's check.
         */
        private VerificationState state = VerificationState.FAILURE;

        private Builder() {
        }

        /**
         * Build and return EsiaVerificationResult.
         */
        @Override
        public EsiaVerificationResult build() {
            // The argument order here must match the constructor: verification state, code, ESIA
            // state, then errors. Code and ESIA state are both Strings, so a swap would not show
            // up when compiling.
            return new EsiaVerificationResult(state, esiaCode, esiaState, errors);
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
         * Set esia code.
         */
        @Override
        public Builder esiaCode(String esiaCode) {
            this.esiaCode = esiaCode;
            return this;
        }

        /**
         * Set esia state.
         */
        @Override
        public Builder esiaState(String esiaState) {

            this.esiaState = esiaState;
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
