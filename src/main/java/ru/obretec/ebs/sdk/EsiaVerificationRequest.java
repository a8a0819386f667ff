/*
 * Holds one ESIA verification request, an info system, a verification URI and an optional title,
 * as a value whose fields never change once it is built. Callers take a Builder from builder(),
 * set the values in any order and call build(), which passes them to the private constructor. Only
 * there are the info system and URI checked with EbsSdkUtils.requireNotNull, so the setters accept
 * null.
 */
package ru.obretec.ebs.sdk;

/**
 * ESIA verification request.
 */
public class EsiaVerificationRequest implements EsiaVerificationRequestView {

    private final String esiaVerificationUri;
    private final String infoSystem;
    private final String title;

    /**
     * The info system comes first and the URI second, and build() passes them in that order. Both
     * are Strings, so swapping the order on one side only would silently exchange the values. The
     * title is not checked.
     */
    private EsiaVerificationRequest(String infoSystem, String esiaVerificationUri, String title) {

        EbsSdkUtils.requireNotNull("infoSystem", infoSystem);
        EbsSdkUtils.requireNotNull("esiaVerificationUri", esiaVerificationUri);

        this.infoSystem = infoSystem;
        this.esiaVerificationUri = esiaVerificationUri;
        this.title = title;
    }

    /**
     * Create request builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * ESIA request URI.
     */
    @Override
    public String getEsiaVerificationUri() {
        return esiaVerificationUri;
    }

    /**
     * Info system ID.
     */
    @Override
    public String getInfoSystem() {
        return infoSystem;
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
    public static class Builder implements EsiaVerificationRequestBuilderApi {

        /**
         * Fields start as null, so leaving out esiaVerificationUri or infoSystem sends null to the
         * constructor's checks.
         */
        private String esiaVerificationUri = null;
        private String infoSystem = null;
        private String title = null;

        private Builder() {
        }

        /**
         * Build and return EsiaVerificationRequest.
         */
        @Override
        public EsiaVerificationRequest build() {
            // Each call makes a new request from the current values, so one Builder can produce
            // several requests.
            return new EsiaVerificationRequest(infoSystem, esiaVerificationUri, title);
        }

        /**
         * Set request verification URI.
         */
        @Override
        public Builder esiaVerificationUri(String verificationUri) {

            esiaVerificationUri = verificationUri;
            return this;
        }

        /**
         * Set request info system.
         */
        @Override
        public Builder infoSystem(String value) {

            infoSystem = value;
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
