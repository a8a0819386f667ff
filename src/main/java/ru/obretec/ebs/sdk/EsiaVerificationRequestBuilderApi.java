/*
 * Fluent setters for an ESIA verification request's info system, verification URI and title,
 * ending in build().
 */
package ru.obretec.ebs.sdk;

public interface EsiaVerificationRequestBuilderApi {

  EsiaVerificationRequest build();

  EsiaVerificationRequest.Builder infoSystem(String infoSystem);

  EsiaVerificationRequest.Builder esiaVerificationUri(String esiaVerificationUri);

  EsiaVerificationRequest.Builder title(String title);
}
