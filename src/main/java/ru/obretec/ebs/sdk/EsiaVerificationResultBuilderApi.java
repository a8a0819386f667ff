/*
 * Fluent setters for an ESIA verification result's state, ESIA code, ESIA state and errors, ending
 * in build().
 */
package ru.obretec.ebs.sdk;

public interface EsiaVerificationResultBuilderApi {

  EsiaVerificationResult build();

  EsiaVerificationResult.Builder state(VerificationState state);

  EsiaVerificationResult.Builder esiaCode(String esiaCode);

  EsiaVerificationResult.Builder esiaState(String esiaState);

  EsiaVerificationResult.Builder errors(String[] errors);
}
