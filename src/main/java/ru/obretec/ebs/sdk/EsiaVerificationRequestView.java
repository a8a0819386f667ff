/*
 * Read-only view of an ESIA verification request: info system, verification URI and title.
 */
package ru.obretec.ebs.sdk;

public interface EsiaVerificationRequestView {

  String getInfoSystem();

  String getEsiaVerificationUri();

  String getTitle();
}
