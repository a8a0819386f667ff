/*
 * Fluent setters for a base verification request's info system, session id and title, ending in
 * build().
 */
package ru.obretec.ebs.sdk;

public interface EbsVerificationRequestBuilderApi {

  EbsVerificationRequest build();

  EbsVerificationRequest.Builder infoSystem(String infoSystem);

  EbsVerificationRequest.Builder sessionId(String sessionId);

  EbsVerificationRequest.Builder title(String title);
}
