/*
 * Read access to an ESIA verification result's state, code, ESIA state, errors and validity flag.
 */
package ru.obretec.ebs.sdk;

public interface EsiaVerificationResultView {

  VerificationState getState();

  String getEsiaCode();

  String getEsiaState();

  String[] getErrors();

  boolean isValid();
}
