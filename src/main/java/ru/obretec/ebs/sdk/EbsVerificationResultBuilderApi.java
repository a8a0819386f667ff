/*
 * Fluent setters for a base verification result's state, token, token expiry and errors, ending in
 * build().
 */
package ru.obretec.ebs.sdk;

public interface EbsVerificationResultBuilderApi {

  EbsVerificationResult build();

  EbsVerificationResult.Builder state(VerificationState state);

  EbsVerificationResult.Builder ebsToken(String ebsToken);

  EbsVerificationResult.Builder ebsTokenExpired(String ebsTokenExpired);

  EbsVerificationResult.Builder errors(String[] errors);
}
