/*
 * Read access to a base verification result's state, token, expiry, errors and validity flag.
 */
package ru.obretec.ebs.sdk;

public interface EbsVerificationResultView {

  VerificationState getState();

  String getEbsToken();

  String getEbsTokenExpired();

  String[] getErrors();

  boolean isValid();
}
